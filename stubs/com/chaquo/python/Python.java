// Stand-in for Chaquopy's Python, which can't run on a desktop JVM: the members MainActivity calls,
// handing on to Jython 2.7. Modules are found on the class path.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.python.core.Py;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

public class Python {
    private static Python instance;

    public static synchronized boolean isStarted() { return instance != null; }

    // Like Chaquopy, HOME is the app's files folder.
    public static synchronized void start(AndroidPlatform platform) {
        PythonInterpreter.initialize(System.getProperties(), null, new String[0]);
        imp.importName("os", true).__getattr__("environ").__setitem__("HOME", Py.newUnicode(platform.home));
        instance = new Python();
    }

    /**
     * Before start this stub answers null, whereas Chaquopy's getInstance starts Python with a
     * default platform.
     */
    public static synchronized Python getInstance() { return instance; }

    public PyObject getModule(String name) { return new PyObject(imp.importName(name, true)); }
}
