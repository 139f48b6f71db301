package com.sun.lwuit;

import com.sun.lwuit.util.Resources;

import java.util.Hashtable;

/**
 * Base class for fonts, either bitmap based fonts cut out of an image or
 * system fonts.
 *
 */
public abstract class  Font {

    /**
     * Faces, styles and sizes of system fonts, the J2ME values.
     */
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    /**
     * This is filled on the first call that finds a non-null system default, and reused after
     * that.
     */
    private static Font defaultFont;

    protected Font() {
    }

    /**
     * Shortcut for creating a bitmap font from Resources
     */
    public static Font getBitmapFont(String fontName) {
        // Hashtable rejects null keys, so a null name throws NullPointerException. On a miss,
        // Resources is tried before a font is built from null arguments.
        Font f = (Font)bitmapCache.get(fontName);
        if(f == null) {
            f = createBitmapFont(fontName, null, null, null, null);
        }
        return f;
    }

    /**
     * Hook for adding contrast to an image based font; the default
     * implementation does nothing.
     */
    public void addContrast(byte contrast) {
    }

    /**
     * This is shared by all callers and replaced per name on put.
     */
    public static Hashtable bitmapCache = new Hashtable();

    /**
     * Creates a bitmap font, will use the given name to load the font from the
     * resources and otherwise stores the newly created font in the cache.
     * @param name an arbitrary name used to store this font.
     * @param bitmap image chunk representing the different characters of the font
     * @param cutOffsets an array of offsets into the x-axis defining where to cut the bitmap to generate each character
     * @param charWidth an array that contains the width of each character
     * @param charsets contains the specific characters that are represented by the bitmap
     */
    public static Font createBitmapFont(String name, Image bitmap, int[] cutOffsets, int[] charWidth, String charsets) {
        // A font found in Resources is returned without being cached, so each later lookup by that
        // name asks Resources again.
        Font f = Resources.getInstance().getFont(name);
        if(f == null) {
            f = createBitmapFont(bitmap, cutOffsets, charWidth, charsets);
            // This replaces any font already cached under the same name.
            bitmapCache.put(name, f);
        }
        return f;
    }

    /**
     * Creates a bitmap font cut out of the given image
     * @param bitmap image chunk representing the different characters of the font
     * @param cutOffsets an array of offsets into the x-axis defining where to cut
     * the bitmap to generate each character
     * @param charWidth an array that contains the width of each character
     * @param charsets contains the specific characters that are represented
     * by the bitmap
     */
    public static Font createBitmapFont(Image bitmap, int[] cutOffsets,
            int[] charWidth, String charsets) {

        return new CustomFont(bitmap, cutOffsets, charWidth, charsets);
    }

    /**
     * Returns a system font depending on the given font requested.
     * @param face the font face
     * @param style the font style
     * @param size the font size
     */
    public static Font createSystemFont(int face, int style, int size){
        return new SystemFont(face,style,size);
    }

    /**
     * Returns the width required to render a char array
     * @param ch The array of characters
     * @param offset The offset index from the beginning of the array
     * @param len The length of the char array
     *
     * @return The width of the char array 
     */
    public int charsWidth(char[] ch, int offset, int len) {
        int retVal=0;
        // The total is a plain sum with no kerning, e.g. widths 5, 7 and 5 give 17. If offset +
        // len runs past the array, it throws.
        for (int i = 0; i < len; i++) {
          retVal = retVal + charWidth(ch[i + offset]);
        }
        return retVal;
    }

    /**
     * Returns the width required to render a substring
     * @param str The string we wish to know the width for
     * @param offset The offset index from the beginning of the string
     * @param len The length of the substring
     *
     * @return The width of the substring 
     */
    public int substringWidth(String str, int offset, int len){
        // Only the range [offset, offset + len) is measured, e.g. ("abc", 1, 2) measures 'b' and
        // 'c'.
        return charsWidth(str.toCharArray(),offset,len);
    }

    /**
     * Returns the width of the string in the current font
     *
     * @param str the string we wish to get the width of
     * @return the width of the string, this is an expensive call
     */
    public int stringWidth(String str) {
        // Null and empty strings return 0 without measuring anything.
        if(str == null || str.length() == 0) {
            return 0;
        }
        return substringWidth(str, 0, str.length());
    }

    /**
     * Returns a char index into the data up to which the accumulated width of
     * the characters, counted from index 1 of the array, doesn't exceed the
     * given maximum, bounded by offset + length.
     *
     * @param data The data as in string.toChar()
     * @param offset The offset into the data, used only for the upper bound
     * @param length The amount of characters to consider
     * @param maxLength The maximum allowable width to draw
     * @return the index reached without exceeding the max length
     */
    public int charsWidthByPixels(char[] data, int offset, int length, int maxLength) {
        int cur = 0;
        int sum = 0;
        // Scanning starts at data[1], so data[0] is never measured, and offset only raises the
        // bound. E.g. "abcd", every width 10, offset 0, length 4, max 25: b gives 10, c gives 20,
        // d would make 30, so the result is 2.
        while (cur + 1 < offset + length && charWidth(data[cur + 1]) + sum <= maxLength) {
          sum += charWidth(data[cur + 1]);
          cur++;
        }
        // The result is 0 when nothing fits or when offset + length is at most 1.
        return cur;
    }

    /**
     * Returns the height of the font
     *
     * return The distance between two baselines when the text is rendered on multiple lines
     */
    public abstract int getHeight();

    /**
     * Returns the width of the char
     * @param ch The character we wish to know the width of 
     * @return The width of the character 
     */
    public abstract int charWidth(char ch);
    
    /**
     * Returns the number of pixels that should be removed because of kerning, this
     * method is called for every character except the last with an index into the string
     * as the first argument and the next char in the string as the second argument.
     * Implementations should return a negative value for kerining to work properly.
     *
     * An example for kerning would be a character like W that has space where the next
     * letters could slip in.
     *
     * @return the offset for using kerning information or 0
     */
    public int getKerning (char currChar, char nextChar){
        // By default there is no kerning; drawChars in this class never calls this.
        return 0;
    }

    /**
     * Returns the default font, taken from the system font
     */
    public static Font getDefaultFont(){
        // While SystemFont.defaultFont is null, every call reads it again.
        if(defaultFont == null){
            defaultFont = SystemFont.defaultFont;
        }
        return defaultFont;
    }
    
    /**
     * Draws characters using the current font and color in the graphics object
     * 
     * @param g the Graphics object to draw onto
     * @param data contains the characters we wish to draw
     * @param offset Offset into the array we wish to start drawing from
     * @param length The amount of characters we wish to draw
     * @param x The x location where we should draw the characters
     * @param y The y location where we should draw the characters
     */
    public void drawChars(Graphics g, char[] data, int offset, int length, int x, int y) {
        // Each char is drawn at the running x, which then advances by its width with y fixed. E.g.
        // x=10 and widths 6, 8 place the chars at 10 and 16.
        for (int i = 0; i < length; i++) {
            char ch = data[offset + i];
            drawChar(g, ch, x, y);
            x += charWidth(ch);
        }
    }
    
    /**
     * Draw a single char using the current font and color.
     *
     * @param g the Graphics object to draw the char onto
     * @param character the char to be drawn
     * @param x The x location where we should draw the char
     * @param y The y location where we should draw the char
     */
    public abstract void drawChar(Graphics g, char character, int x, int y);
}
