// Stand-in for Chaquopy's PyObject: a Jython object with the members that MainActivity calls.
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
    private final org.python.core.PyObject object;

    PyObject(org.python.core.PyObject object) { this.object = object; }

    /** Calls a method of the object; like Chaquopy, None comes back as null. */
    public PyObject callAttr(String name, Object... args) {
        org.python.core.PyObject result = object.invoke(name, Py.javas2pys(args));
        return result == Py.None ? null : new PyObject(result);
    }

    @Override
    public String toString() { return object.__unicode__().toString(); }
}
