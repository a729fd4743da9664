package com.oblaZo.oblaZo;

/**
 * A thin wrapper over a native editor instance.
 *
 * The document lives in the native editor; this class only holds its handle.
 * Every call on a closed editor returns a neutral value instead of reaching
 * the native side, except the read-only accessors.
 */
public final class Editor {

    /** Find flags, passed through to the native search. */
    public static final int WHOLE_WORD = 2;
    public static final int MATCH_CASE = 4;
    /**
     * The flags are separate bits and combine with |; for example, WHOLE_WORD | MATCH_CASE is 6.
     */
    public static final int REGEX = 0x200000;

    /**
     * Zero means closed; every method except the read-only pair checks it before calling native
     * code, because close() clears it after releasing the native editor.
     */
    private long handle;

    static {
        // Runs once when the class is initialized, before any native method can be reached. If the
        // library is missing, class initialization fails.
        System.loadLibrary("mlnt");
    }

    public Editor() {
        handle = nativeNew();
    }

    public synchronized void close() {
        // The check makes a second close() a no-op. Clearing the handle after release stops later
        // calls from passing a released handle to native code.
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
    }

    public boolean isOpen() { return handle != 0; }

    // ---------------------------------------------------------------------
    // Whole-document operations.
    // ---------------------------------------------------------------------

    /** Replace the whole document; null is treated as empty. */
    public void setText(String text) {
        if (handle != 0) nativeSetText(handle, text == null ? "" : text);
    }

    /** The whole document, or "" when closed. */
    public String getText() {
        if (handle == 0) return "";
        return nativeGetText(handle);
    }

    // ---------------------------------------------------------------------
    // Range operations.
    // ---------------------------------------------------------------------

    public String getRange(long start, long end) {
        if (handle == 0) return "";
        return nativeGetRange(handle, start, end);
    }

    /**
     * Insert {@code text} at {@code position}.
     *
     * @return the native result, or -1 when closed.
     */
    public long insert(long position, String text) {
        // -1 marks the closed case; values from the native side pass through untouched.
        if (handle == 0) return -1;
        return nativeInsert(handle, position, text == null ? "" : text);
    }

    public boolean delete(long start, long end) {
        // With a zero handle the && short-circuits, so native code is never reached and the result
        // is false.
        return handle != 0 && nativeDelete(handle, start, end);
    }

    /** Replace [start, end) with {@code text} in one step. */
    public long replace(long start, long end, String text) {
        if (handle == 0) return -1;
        return nativeReplace(handle, start, end, text == null ? "" : text);
    }

    /**
     * Replace every match of {@code find} with {@code replacement} under the
     * given flags. Returns how many were replaced.
     */
    public int replaceAll(String find, String replacement, int flags) {
        if (handle == 0) return 0;
        // Only replacement is mapped from null; find is passed through unchanged.
        return nativeReplaceAll(handle, find, replacement == null ? "" : replacement, flags);
    }

    public long lineFromPosition(long position) {
        // Closed returns 0, which is also a valid line number. Use isOpen() to tell the two apart.
        if (handle == 0) return 0;
        return nativeLineFromPosition(handle, position);
    }

    public long length() {
        if (handle == 0) return 0;
        return nativeLength(handle);
    }

    public long lineCount() {
        if (handle == 0) return 0;
        return nativeLineCount(handle);
    }

    /** The offset where line {@code line} begins. */
    public long lineStart(long line) {
        if (handle == 0) return 0;
        return nativeLineStart(handle, line);
    }

    // ---------------------------------------------------------------------
    // Undo/redo, kept by the native editor.
    // ---------------------------------------------------------------------

    public boolean canUndo() { return handle != 0 && nativeCanUndo(handle); }
    public boolean canRedo() { return handle != 0 && nativeCanRedo(handle); }

    /** Undo one step; returns the native result, or -1 when closed. */
    public long undo() {
        if (handle == 0) return -1;
        return nativeUndo(handle);
    }

    /** Redo one step; returns the native result, or -1 when closed. */
    public long redo() {
        if (handle == 0) return -1;
        return nativeRedo(handle);
    }

    // ---------------------------------------------------------------------
    // Document search.
    // ---------------------------------------------------------------------

    /**
     * Search for {@code find} in the range [{@code start}, {@code end}) with
     * the given flags. Returns the native result, or -1 when closed.
     */
    public long find(long start, long end, String find, int flags) {
        if (handle == 0) return -1;
        return nativeFind(handle, start, end, find, flags);
    }

    // ---------------------------------------------------------------------
    // Lexing.
    // ---------------------------------------------------------------------

    public boolean setLexer(String name) {
        // Returns false when closed; a null name reaches the native side as "".
        return handle != 0 && nativeSetLexer(handle, name == null ? "" : name);
    }

    /** Set keyword set {@code index} to the given list. */
    public void setKeywords(int index, String keywords) {
        if (handle != 0) nativeSetKeywords(handle, index, keywords == null ? "" : keywords);
    }

    /** Style ids for the range [{@code start}, {@code end}), in order. */
    public byte[] styles(long start, long end) {
        // Closed yields an empty array, never null, so callers can loop over the result without a
        // check.
        if (handle == 0) return new byte[0];
        return nativeStyles(handle, start, end);
    }

    /**
     * Static and independent of any handle, so this works before an Editor exists or after every
     * one is closed.
     */
    public static int lexerCount() { return nativeLexerCount(); }
    public static String lexerName(int index) { return nativeLexerName(index); }

    // ---------------------------------------------------------------------
    // View state.
    // ---------------------------------------------------------------------

    public void setReadOnly(boolean readOnly) { nativeSetReadOnly(handle, readOnly); }
    public boolean isReadOnly() { return nativeIsReadOnly(handle); }

    private static native long nativeNew();
    private static native void nativeRelease(long handle);
    private static native void nativeSetText(long handle, String text);
    private static native String nativeGetText(long handle);
    private static native String nativeGetRange(long handle, long start, long end);
    private static native long nativeInsert(long handle, long position, String text);
    private static native boolean nativeDelete(long handle, long start, long end);
    private static native long nativeReplace(long handle, long start, long end, String text);
    private static native int nativeReplaceAll(long handle, String find, String replacement, int flags);
    private static native long nativeLineFromPosition(long handle, long position);
    private static native long nativeLength(long handle);
    private static native long nativeLineCount(long handle);
    private static native long nativeLineStart(long handle, long line);
    private static native boolean nativeCanUndo(long handle);
    private static native boolean nativeCanRedo(long handle);
    private static native long nativeUndo(long handle);
    private static native long nativeRedo(long handle);
    private static native void nativeSetReadOnly(long handle, boolean readOnly);
    private static native boolean nativeIsReadOnly(long handle);
    private static native long nativeFind(long handle, long start, long end, String find, int flags);
    private static native boolean nativeSetLexer(long handle, String name);
    private static native void nativeSetKeywords(long handle, int set, String keywords);
    private static native byte[] nativeStyles(long handle, long start, long end);
    private static native int nativeLexerCount();
    private static native String nativeLexerName(int index);
}
