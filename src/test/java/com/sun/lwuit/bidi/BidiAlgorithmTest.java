/*
 * Checks how BidiAlgorithm turns logical text into visual order, where whether a string starts
 * with Hebrew or Latin decides which runs are reversed. convertString reorders whole strings,
 * swapBidiChars reverses one range of a char array in place, and getCharAline reports a
 * character's class.
 */
package com.sun.lwuit.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Visual order of right-to-left and mixed text. */
public class BidiAlgorithmTest {

    // shalom = \u05e9\u05dc\u05d5\u05dd, olam = \u05e2\u05d5\u05dc\u05dd
    private static final String SHALOM = "\u05e9\u05dc\u05d5\u05dd";
    /**
     * MOLASH holds the four characters of SHALOM in reverse order, as the word appears once laid
     * out visually.
     */
    private static final String MOLASH = "\u05dd\u05d5\u05dc\u05e9";

    @Test
    public void hebrewParagraphReversesButKeepsLatinWordsAndNumbersInOrder() {
        assertEquals("World 12.5 " + MOLASH, BidiAlgorithm.convertString(SHALOM + " World 12.5"));
        // brackets around right-to-left text are mirrored
        assertEquals("(Tel Aviv) " + MOLASH, BidiAlgorithm.convertString(SHALOM + " (Tel Aviv)"));
        // the number keeps its sign
        assertEquals("50% " + MOLASH, BidiAlgorithm.convertString(SHALOM + " 50%"));
    }

    @Test
    public void latinParagraphReversesOnlyTheHebrewRun() {
        assertEquals("Go to " + MOLASH + " now", BidiAlgorithm.convertString("Go to " + SHALOM + " now"));
        String latin = "Route 66";
        // Text with no right-to-left characters comes back as the same String instance, not as a
        // copy.
        assertSame(latin, BidiAlgorithm.convertString(latin));
    }

    @Test
    public void swapsOneLineInPlaceAndClassifiesCharacters() {
        char[] text = ("ab " + SHALOM + " 12").toCharArray();
        BidiAlgorithm.swapBidiChars(text, 3, 4, -1);
        assertEquals("ab " + MOLASH + " 12", new String(text));
        assertEquals(1, BidiAlgorithm.getCharAline('a'));
        assertEquals(3, BidiAlgorithm.getCharAline('\u05e9'));
        assertEquals(4, BidiAlgorithm.getCharAline('7'));
    }
}
