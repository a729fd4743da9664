/*
 * Drives one Editor per test through its text, edit, undo, search, line and lexer calls and checks
 * each answer by value. None of the failures shown here throw: they answer -1, false, 0 or empty
 * text, and many asserts add or join several answers so that one line checks many calls. Positions
 * and lengths count UTF-8 bytes. Edits answer the end of the new text, while undo and redo answer
 * where the change began.
 */
package com.oblaZo.oblaZo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like the other tests: libmlnt loads in one class loader only.
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own Editor.
     */
    private final Editor ed = new Editor();

    @Test
    public void aClosedEditorAnswersNeutralValues() {
        // Closing twice must do no harm, and every later call gives its neutral answer: three -1s
        // add up to -3, and the empty text joined to three zeros gives "000".
        ed.close();
        ed.close();
        ed.setReadOnly(true);
        assertFalse(ed.isReadOnly() || ed.delete(0, 1) || ed.setLexer("cpp"));
        assertEquals(-3, ed.insert(0, "x") + ed.find(0, 1, "x", 0) + ed.undo());
        assertEquals("000", ed.getText() + ed.length() + ed.replaceAll("x", "y", 0) + ed.styles(0, 1).length);
    }

    @Test
    public void setTextReplacesTheDocumentAndItsHistory() {
        ed.insert(0, "old");
        // é takes two bytes in UTF-8, so five characters give a length of 6, and setText leaves
        // nothing to undo.
        ed.setText("héllo");
        assertEquals("héllo 6 false", ed.getText() + " " + ed.length() + " " + ed.canUndo());
    }

    @Test
    public void editsAnswerTheEndOfTheNewText() {
        ed.setText("hello world");
        assertEquals(4, ed.insert(0, "Oh, "));
        assertTrue(ed.delete(0, 4));
        // On "hello world" this gives "goodbye world", and 7 is where "goodbye" ends.
        assertEquals(7, ed.replace(0, 5, "goodbye"));
        // A start past the end and an end before the start each answer -1.
        assertEquals(-2, ed.insert(99, "x") + ed.replace(3, 2, "x"));
        // An empty range deletes nothing and answers false.
        assertFalse(ed.delete(2, 2));
        assertEquals("bye world", ed.getRange(4, 13));
    }

    @Test
    public void undoAndRedoAnswerWhereTheChangeBegan() {
        ed.setText("abc");
        ed.insert(3, "def");
        ed.delete(0, 1);
        // The first undo restores the byte deleted at 0 and the second removes "def", inserted at
        // 3. The third finds nothing because setText cleared the history.
        assertEquals("0 3 -1", ed.undo() + " " + ed.undo() + " " + ed.undo());
        assertEquals(3, ed.redo());
        assertEquals("abcdef", ed.getText());
        // Any new edit drops what could be redone, so the redo after it answers -1.
        ed.insert(0, "x");
        assertEquals(-1, ed.redo());
    }

    @Test
    public void findHonoursTheRangeAndFlags() {
        ed.setText("Cat cat concat\ncat9");
        // Without MATCH_CASE, "Cat" at 0 is the first match. With it, the first match is "cat" at
        // 4.
        assertEquals(0, ed.find(0, 99, "cat", 0));
        assertEquals(4, ed.find(0, 99, "cat", Editor.MATCH_CASE));
        // In "Cat cat concat", the range 5 to 14 holds only the "cat" that ends "concat", at 11.
        // Ending the range at 13 cuts that match off, and WHOLE_WORD rejects it.
        assertEquals(11, ed.find(5, 14, "cat", 0));
        assertEquals(-2, ed.find(5, 13, "cat", 0) + ed.find(5, 14, "cat", Editor.WHOLE_WORD));
        // ^ and $ match at line ends, so the regex finds "cat9" at 15, where the second line
        // starts.
        assertEquals(15, ed.find(0, 99, "^c[a-z]+[0-9]$", Editor.REGEX | Editor.MATCH_CASE));
        // A regex that does not compile, an empty needle and a null needle each answer -1.
        assertEquals(-3, ed.find(0, 99, "(", Editor.REGEX) + ed.find(0, 99, "", 0) + ed.find(0, 99, null, 0));
    }

    @Test
    public void replaceAllIsOneStepUnderTheFlags() {
        ed.setText("a1 A1 a1b");
        // WHOLE_WORD without MATCH_CASE takes "a1" and "A1" but not the "a1" inside "a1b".
        assertEquals(2, ed.replaceAll("a1", "x", Editor.WHOLE_WORD));
        assertEquals(1, ed.replaceAll("[0-9]", "", Editor.REGEX));
        assertEquals("x x ab", ed.getText());
        // Each replaceAll is one undo step. Undoing the regex pass answers 5, where the "1" stood
        // in "x x a1b", and undoing the first pass answers 0.
        assertEquals("5 0", ed.undo() + " " + ed.undo());
        assertEquals("a1 A1 a1b", ed.getText());
    }

    @Test
    public void linesEndAtNewlines() {
        ed.setText("one\ntwo\n\nfour");
        assertEquals("4 1 9 -1", ed.lineCount() + " " + ed.lineFromPosition(4) + " " + ed.lineStart(3) + " " + ed.lineStart(4));
    }

    @Test
    public void lexersStyleEachByte() {
        assertEquals("3 cpp", Editor.lexerCount() + " " + Editor.lexerName(2));
        ed.setText("if x: 'y'\n# z");
        // While no lexer is set, every byte has style 0.
        assertEquals("0000000000000", styles());
        assertTrue(ed.setLexer("python"));
        // Keyword lists given after setLexer still count, and the refused "cobol" leaves python in
        // place, as the styles checked below show.
        ed.setKeywords(0, "if else");
        ed.setKeywords(1, "x");
        assertFalse(ed.setLexer("cobol"));
        assertEquals("4405603330111", styles());
        assertTrue(ed.setLexer("cpp"));
        // setText keeps the current lexer. This cpp text is 20 bytes, so it gets one style per
        // byte.
        ed.setText("a=1.5;/* b\n*/\"\\\"\"//c");
        assertEquals("06222611111113333111", styles());
    }

    private String styles() {
        StringBuilder s = new StringBuilder();
        // Styles are appended as decimal numbers with no separator, so the expected strings hold
        // exactly one digit per byte only while every style stays below 10.
        for (byte b : ed.styles(0, ed.length())) s.append(b);
        return s.toString();
    }

    @Test
    public void readOnlyRefusesChanges() {
        ed.setText("abc");
        ed.insert(0, "x");
        // From here on, setText is refused too, and so are undo and redo even though the insert
        // left history. The four -1s add up to -4, and the text stays "xabc".
        ed.setReadOnly(true);
        ed.setText("new");
        assertEquals(-4, ed.insert(0, "y") + ed.replace(0, 1, "y") + ed.undo() + ed.redo());
        assertFalse(ed.delete(0, 1));
        assertEquals(0, ed.replaceAll("a", "b", 0));
        assertEquals("xabc", ed.getText());
    }
}
