package com.sun.lwuit.bidi;

/**
 * Puts right-to-left (Hebrew, Arabic) and mixed text into visual order, the order in
 * which the fonts draw it from left to right. Right-to-left runs are reversed while
 * left-to-right runs inside them, such as Latin words and numbers, keep their order,
 * and brackets inside right-to-left runs are mirrored. The paragraph direction is
 * that of the first strong (letter) character, as text alignment does.
 */
public class BidiAlgorithm {
    /**
     * Direction classes returned by getCharAline: the values of Component LEFT, RIGHT
     * and CENTER
     */
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 3;
    private static final int ALIGN_NEUTRAL = 4;

    // character types while resolving
    private static final byte L = 0;
    private static final byte R = 1;
    private static final byte EN = 2;
    private static final byte N = 3;

    /**
     * Separators kept inside a number when between digits (1,000 3.5 12:30 1/2)
     */
    private static final String NUMBER_SEPARATORS = ".,:/+-";
    /**
     * Signs that belong to a number next to them (50% 20$)
     */
    private static final String NUMBER_SIGNS = "#$%\u00a2\u00a3\u00a5\u00b0\u20ac\u2030";
    /**
     * Pairs of characters swapped when drawn right to left
     */
    private static final String MIRRORED = "()[]{}<>\u00ab\u00bb";

    /**
     * Returns the direction class of a character
     * @param c the character
     * @return Component.LEFT (1) for a left-to-right letter, Component.RIGHT (3) for a
     * right-to-left one, Component.CENTER (4) for digits, spaces and punctuation
     */
    public static int getCharAline(char c) {
        switch (getType(c)) {
            case L:
                return ALIGN_LEFT;
            case R:
                return ALIGN_RIGHT;
            default:
                return ALIGN_NEUTRAL;
        }
    }

    /**
     * Returns the text in visual order
     * @param text text in logical order
     * @return the text in visual order; the same string when it holds no right-to-left
     * character
     */
    public static String convertString(String text) {
        if (text == null || !hasRTL(text.toCharArray(), 0, text.length())) {
            return text;
        }
        char[] chars = text.toCharArray();
        swapBidiChars(chars, 0, chars.length, -1);
        return new String(chars);
    }

    /**
     * Puts the characters into visual order in place
     * @param chars text in logical order
     * @return the same array, now in visual order
     */
    public static char[] convertChars(char[] chars) {
        swapBidiChars(chars, 0, chars.length, -1);
        return chars;
    }

    /**
     * Puts a part of the characters, typically one line, into visual order in place
     * @param chars the text
     * @param start the offset of the part
     * @param length the number of characters of the part
     * @param direction Component.LEFT (1) or Component.RIGHT (3) for that paragraph
     * direction, -1 for the direction of the first letter
     */
    public static void swapBidiChars(char[] chars, int start, int length, int direction) {
        int end = start + length;
        if (direction != ALIGN_RIGHT && !hasRTL(chars, start, end)) {
            return;
        }
        byte base = L;
        if (direction == ALIGN_RIGHT) {
            base = R;
        } else if (direction != ALIGN_LEFT) {
            for (int i = start; i < end; i++) {
                byte t = getType(chars[i]);
                if (t == L || t == R) {
                    base = t;
                    break;
                }
            }
        }

        byte[] types = new byte[length];
        for (int i = 0; i < length; i++) {
            types[i] = getType(chars[start + i]);
        }
        resolveNumbers(chars, start, types);

        // a number after a left-to-right letter (or at the start of a left-to-right
        // paragraph) is part of the left-to-right text
        byte lastStrong = base;
        for (int i = 0; i < length; i++) {
            if (types[i] == L || types[i] == R) {
                lastStrong = types[i];
            } else if (types[i] == EN && lastStrong == L) {
                types[i] = L;
            }
        }

        // spaces and punctuation take the direction of the text around them when it is
        // the same on both sides, else the paragraph direction; numbers count as
        // right-to-left here
        for (int i = 0; i < length; i++) {
            if (types[i] != N) {
                continue;
            }
            int j = i;
            while (j < length && types[j] == N) {
                j++;
            }
            byte before = i == 0 ? base : strongOf(types[i - 1]);
            byte after = j == length ? base : strongOf(types[j]);
            byte resolved = before == after ? before : base;
            for (; i < j; i++) {
                types[i] = resolved;
            }
            i--;
        }

        // embedding levels: odd levels are drawn right to left
        byte[] levels = new byte[length];
        byte maxLevel = 0;
        for (int i = 0; i < length; i++) {
            if (base == L) {
                levels[i] = types[i] == L ? (byte) 0 : types[i] == R ? (byte) 1 : (byte) 2;
            } else {
                levels[i] = types[i] == R ? (byte) 1 : (byte) 2;
            }
            if (levels[i] > maxLevel) {
                maxLevel = levels[i];
            }
            if ((levels[i] & 1) != 0) {
                int m = MIRRORED.indexOf(chars[start + i]);
                if (m >= 0) {
                    chars[start + i] = MIRRORED.charAt(m ^ 1);
                }
            }
        }

        // reverse each run at or above each level, from the highest down to 1
        for (int level = maxLevel; level >= 1; level--) {
            for (int i = 0; i < length; i++) {
                if (levels[i] < level) {
                    continue;
                }
                int j = i;
                while (j < length && levels[j] >= level) {
                    j++;
                }
                reverse(chars, start + i, start + j - 1);
                reverse(levels, i, j - 1);
                i = j;
            }
        }
    }

    /**
     * Marks separators between digits and signs next to digits as part of the number
     */
    private static void resolveNumbers(char[] chars, int start, byte[] types) {
        int length = types.length;
        for (int i = 1; i < length - 1; i++) {
            if (types[i] == N && types[i - 1] == EN && types[i + 1] == EN
                    && NUMBER_SEPARATORS.indexOf(chars[start + i]) >= 0) {
                types[i] = EN;
            }
        }
        for (int i = 0; i < length; i++) {
            if (types[i] != N || NUMBER_SIGNS.indexOf(chars[start + i]) < 0) {
                continue;
            }
            int j = i;
            while (j < length && types[j] == N && NUMBER_SIGNS.indexOf(chars[start + j]) >= 0) {
                j++;
            }
            if ((i > 0 && types[i - 1] == EN) || (j < length && types[j] == EN)) {
                for (int k = i; k < j; k++) {
                    types[k] = EN;
                }
            }
            i = j - 1;
        }
    }

    private static byte strongOf(byte type) {
        return type == EN ? R : type;
    }

    private static byte getType(char c) {
        if ((c >= '0' && c <= '9') || (c >= '\u0660' && c <= '\u0669') || (c >= '\u06f0' && c <= '\u06f9')) {
            return EN;
        }
        if (isRTL(c)) {
            return R;
        }
        if (Character.isLetter(c)) {
            return L;
        }
        return N;
    }

    /**
     * Hebrew, Arabic and the other right-to-left scripts, with their presentation forms
     */
    private static boolean isRTL(char c) {
        return (c >= '\u0590' && c <= '\u08ff') || (c >= '\ufb1d' && c <= '\ufdff') || (c >= '\ufe70' && c <= '\ufefe');
    }

    private static boolean hasRTL(char[] chars, int start, int end) {
        for (int i = start; i < end; i++) {
            if (isRTL(chars[i])) {
                return true;
            }
        }
        return false;
    }

    private static void reverse(char[] chars, int from, int to) {
        for (; from < to; from++, to--) {
            char c = chars[from];
            chars[from] = chars[to];
            chars[to] = c;
        }
    }

    private static void reverse(byte[] levels, int from, int to) {
        for (; from < to; from++, to--) {
            byte b = levels[from];
            levels[from] = levels[to];
            levels[to] = b;
        }
    }
}
