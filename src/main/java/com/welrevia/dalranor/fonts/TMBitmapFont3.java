/*
 * Loads a bitmap font from a ".dat" resource whose name is built from the font name, a size entry
 * and a style letter, then measures and draws text with it. init reads the font's ranges one after
 * another from one stream. It merges their metrics into font-wide maxima and sets up scratch
 * buffers and effect defaults. calcWidth and drawChars walk the text and hand each non-whitespace
 * character to the first range that covers it; the range methods advance a shared index array in
 * place. Spaces, tabs and line breaks are handled here using the first range's widths, and
 * characters with no range get fixed fallback widths.
 */
package com.welrevia.dalranor.fonts;

import com.sun.lwuit.Graphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMBitmapFont3 extends TMFont {

    /**
     * Size and style must be stored before init, because init reads them to choose the resource
     * file.
     */
    public TMBitmapFont3(int size, int style) {
        this.m_eSize = size;
        this.m_eStyle = style;

        init();
    }

    /**
     * Builds the resource name as name + "_" + size entry + "_" + style letter, so size 2 with
     * style 1 uses the entry keyed " m:" and the letter "b". An unknown size, a missing size entry
     * or a null resource source returns early and leaves the ranges unset.
     */
    public void init() {

        String strSize;
        // Any style other than 1 yields the plain letter "p".
        String strStyle = "p";

        switch (m_eSize) {
            case 0:
                strSize = getItemFromCsvBuffer(m_sFontSizes, " xs:");
                break;
            case 1:
                strSize = getItemFromCsvBuffer(m_sFontSizes, " s:");
                break;
            case 2:
                strSize = getItemFromCsvBuffer(m_sFontSizes, " m:");
                break;
            case 3:
                strSize = getItemFromCsvBuffer(m_sFontSizes, " l:");
                break;
            case 4:
                strSize = getItemFromCsvBuffer(m_sFontSizes, " xl:");
                break;
            default:
                LOG(false, "'Font-Size'=" + m_eSize + " param is unfamiliar!");
                return;
        }

        // A null result means the size key is absent from the size list.
        if (strSize == null) {
            LOG(false, "'Font-Size'=" + m_eSize + " param not found in: " + m_sFontSizes);
            return;
        }

        switch (m_eStyle) {
            case 0:
                strStyle = "p";
                break;
            case 1:
                strStyle = "b";
                break;
        }

        m_bitmapFontName = m_sFontName + "_" + strSize + "_" + strStyle;

        InputStream isDat = null;

        // If the resource source exists but the file is missing, isDat is null and the whole setup
        // block below is skipped without a log.
        if (m_resource != null) {
            isDat = m_resource.getFile("/fonts/" + m_bitmapFontName + ".dat");
        } else {
            LOG(false, "Font " + m_bitmapFontName + ".dat not found in /fonts/");
            return;
        }

        /* Reading Header */
        if (isDat != null) {
            DataInputStream dataInputStream = new DataInputStream(isDat);

            /* Initializing Ranges: one range per comma-separated name */
            int nItems = 0;
            int c = 0;

            // Counts commas plus one, e.g. "a,b,c": c=0 finds 1 (n=1), c=1 finds 3 (n=2), c=3
            // finds -1 (n=3).
            while (c >= 0) {
                c = m_sRangeNames.indexOf(',', c + 1);
                nItems++;
            }

            m_nNumOfRanges = nItems;

            m_fRanges = new FontRange[m_nNumOfRanges];
            // A one-element array lets FontRange.charsWidth move the shared character index
            // forward in place.
            m_ptrCharIndex = new int[1];//1 - for pointer

            m_baseline = 0;
            m_midline = 0;
            m_charMaxWidth = 0;
            m_charMaxHeight = 0;

            /* Driving ranges */
            int fMaxAscent = 0;
            int fMaxDescent = 0;

            m_kerningOnDevice = false;

            int i = 0;
            String rangeNameinTry = null;

            boolean loadStatus = false;

            try {
                // Ranges are parsed in order from the same stream, so their order must match the
                // file; an IOException stops the loop and leaves later slots null.
                for (i = 0; i < m_nNumOfRanges; i++) {
                    FontRange fontRange = new FontRange(dataInputStream, this);

                    rangeNameinTry = fontRange.m_rangeName;

                    m_fRanges[i] = fontRange;
                    // loadStatus becomes true as soon as at least one range parsed valid data.
                    loadStatus |= fontRange.m_datIsValid;

                    if (!fontRange.m_datIsValid) {
                        // An invalid range keeps its slot; when it sits at index 0, this kerning
                        // value sets the spacing drawChars gives to characters that cannot be
                        // drawn.
                        fontRange.m_kerningStatic = 1;

                        continue;	//Next range
                    }

                    // The list head is static, so ranges from every font instance, and from each
                    // reload, are appended to one chain.
                    addToLinkList(fontRange);

                    if (m_charMaxWidth < fontRange.m_fCharMaxWidth) {
                        m_charMaxWidth = fontRange.m_fCharMaxWidth;
                    }

                    if (m_charMaxHeight < fontRange.m_fCharMaxHeight) {
                        m_charMaxHeight = fontRange.m_fCharMaxHeight;
                    }

                    if (fMaxAscent < fontRange.m_ascent) {
                        fMaxAscent = fontRange.m_ascent;
                    }

                    if (fMaxDescent < fontRange.m_descent) {
                        fMaxDescent = fontRange.m_descent;
                    }

                    if (m_baseline < fontRange.m_baseline) {
                        m_baseline = fontRange.m_baseline;
                    }

                    if (m_midline < fontRange.m_midline) {
                        m_midline = fontRange.m_midline;
                    }

                    m_kerningOnDevice |= fontRange.m_kerningOnDevice;

                }

            } catch (IOException ex) {
                // Only an empty message suppresses the log; a null message is still logged.
                if (ex.getMessage() == null || ex.getMessage().length() != 0) {
                    LOG(false, "Font " + rangeNameinTry + "-.dat not found in /fonts/ or has a problem: " + (ex.getMessage() != null ? ex.getMessage() : null));
                }

                // i is the index being read when the exception arose; the slot is marked invalid
                // only if a range object was stored there.
                if (m_fRanges[i] != null) {
                    m_fRanges[i].m_datIsValid = false;
                }
            } finally {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }

            // Ascent and descent maxima may come from different ranges, so the height can exceed
            // any single range's height.
            m_height = fMaxAscent + fMaxDescent;

            // These padded maxima size the per-glyph pixel buffer allocated in drawChars.
            m_charMaxWidth += 2;
            m_charMaxHeight += 2;

            m_maxAscent = fMaxAscent;

            // With no valid range, fixed metrics keep the height, ascent and lines nonzero so
            // layout still works.
            if (!loadStatus) {
                m_charMaxHeight = 17;
                m_charMaxWidth = 8;
                m_height = 17;
                m_maxAscent = 13;
                m_baseline = 15;
                m_midline = 13;
            }

            // Draw cursor passed to the ranges: [0] start, [1] current index, [2] end, [3] pen x,
            // [4] pen y, [5] a value reset to 0 per draw.
            m_strData = new int[6];

            m_argbData = null;
            m_argbDataZero = null;


            m_objectForSynch = new java.lang.Object();

            // One entry per pixel row of the font height; drawChars refills all four tables from
            // the 999 template before each draw.
            if (m_kerningOnDevice) {
                m_kerningIndexPrevChar = new int[m_height];
                m_kerningIndexEnd = new int[m_height];
                m_kerningIndexStart = new int[m_height];
                m_kerningMaxValues = new int[m_height];

                for (i = 0; i < m_height; i++) {
                    m_kerningMaxValues[i] = 999;
                }
            }

            m_effects = 0;

            m_strokeColor = 0xFFFFFF;
            m_strokePower = 60;

            m_gradientFrom = 0;
            m_gradientTo = 0xFF;

            m_opacityDegree = 100;

            m_highLightColor = 0xFF0000;

            m_msLocalDurationPaint = 0;
            m_msGlobalDurationPaint = 0;

            m_underlinePos = 1;
        }

    }

    /**
     * Walks to the tail of the static chain and appends there.
     */
    private void addToLinkList(FontRange range) {
        FontRange runner = FontRange.m_sHeadRanges;

        if (FontRange.m_sHeadRanges == null) {
            FontRange.m_sHeadRanges = range;
        } else {
            while (runner.m_nextRange != null) {
                runner = runner.m_nextRange;
            }
            runner.m_nextRange = range;
        }
    }

    @Override
    public void reload() {
        // Re-runs the full load, which builds new range objects and appends them to the static
        // chain again.
        init();
    }
    
    @Override
    public void setGradientValues(int gradientFrom, int gradientTo){
        m_gradientFrom = gradientFrom;
        m_gradientTo = gradientTo;
    }
    
    @Override
    public void setOpacityDegree(int value){
        m_opacityDegree = value;
    }
    
    @Override
    public void setStrokeValues(int stroke, int strokePower) {
        m_strokeColor = stroke;
        m_strokePower = strokePower;
    }
    
    @Override
    public void setHightLightColor(int value){
        m_highLightColor = value;        
    }
    
    @Override
    void setEffect(int values) {
        // Bit 1 underlines spaces and bit 0x10 paints a highlight box in drawChars.
        m_effects = values;
    }
    
    @Override
    void addEffect(int values){
        m_effects |= values;
    }
    
    @Override
    void removeEffect(int values) {
        // Clears only the given bits, e.g. removing 1 from 0x11 leaves 0x10.
        m_effects &= (~values);
    }
    
    @Override
    public int getAscent() {
        return m_maxAscent;
    }

    @Override
    public int stringWidth(String str) {
        int nWidth = 0;

        if (str != null) {
            nWidth = charsWidth(str.toCharArray(), 0, str.length());
        }

        return nWidth;
    }

    @Override
    public int charWidth(char ch) {
        int nWidth = 0;

        // Reuses the one-element Char buffer instead of allocating a new array.
        Char[0] = ch;
        nWidth = charsWidth(Char, 0, 1);

        return nWidth;
    }

    @Override
    public int getKerning(char prevChar, char currChar) {
        int nKerning = 0;

        // Kerning comes from the range covering the previous character, and is 0 when no range
        // covers it.
        FontRange fr = getRangeByChar(prevChar);
        if (fr != null) {
            nKerning = fr.getKerningValue(prevChar, currChar);
        }

        return nKerning;
    }

    @Override
    public int charsWidthByPixels(char[] str, int offset, int len, int pixels) {

        // Returns a character index rather than a width: the point where the text stops fitting in
        // pixels.
        return calcWidth(str, offset, len, true, pixels);
    }

    @Override
    public int charsWidth(char[] str, int offset, int len) {

        return calcWidth(str, offset, len, false, 0);

    }

    /**
     * A range may consume a whole run of its characters in one call and move m_ptrCharIndex past
     * them. In pixel mode it is given the remaining budget, max_width - width. Characters with no
     * range count as 8 pixels.
     */
    private int calcWidth(char[] str, int offset, int len, boolean is_by_pixels, int max_width) {
        int width = 0;
        int endIndex = offset + len;

        m_ptrCharIndex[0] = offset;

        while (m_ptrCharIndex[0] < endIndex) {
            // Whitespace widths come from the first range, or 0 when that slot is null.
            switch (str[m_ptrCharIndex[0]]) {
                case ' ':
                    width += m_fRanges[0] != null ? m_fRanges[0].m_fSpaceWidth : 0;
                    m_ptrCharIndex[0] += 1;
                    break;
                case '\t':
                    width += m_fRanges[0] != null ? m_fRanges[0].m_fTabWidth : 0;
                    m_ptrCharIndex[0] += 1;
                    break;
                case '\n':
                case '\r':
                    m_ptrCharIndex[0] += 1;
                    break;
                default:
                    FontRange fontRange = getRangeByChar(str[m_ptrCharIndex[0]]);

                    if (fontRange != null) {
                        int ret = fontRange.charsWidth(str, m_ptrCharIndex, endIndex, is_by_pixels, max_width - width);
                        width += ret;

                        // A zero-width result in pixel mode means nothing more fits, so the loop
                        // end is pulled back to the current index.
                        if (ret == 0 && is_by_pixels) {
                            endIndex = m_ptrCharIndex[0];
                        }
                    } else {
                        width += 8;
                        m_ptrCharIndex[0] += 1;
                    }
            }

            // E.g. spaces of width 4, max 10, text "   " from offset 0: after the third space
            // width is 12, the index is 3, and 2 is returned.
            if (is_by_pixels && max_width < width) {
                return m_ptrCharIndex[0] - 1;
            }
        }

        return is_by_pixels ? m_ptrCharIndex[0] : width;
    }

    public FontRange getRangeByChar(char ch) {
        // Checks the last matched range first, so runs of characters from one range avoid the
        // linear scan.
        if (m_lastUsedRange != null && m_lastUsedRange.m_datIsValid && m_lastUsedRange.m_startRange <= ch && ch <= m_lastUsedRange.m_endRange) {
            // A strip index of -1 marks a code point inside the range's bounds that has no glyph.
            if (m_lastUsedRange.m_fCharStripIndex[ch - m_lastUsedRange.m_startRange] != -1) {
                return m_lastUsedRange;
            }
        }

        // Scans in file order; the first valid range that has a glyph for ch wins and becomes the
        // cached range.
        for (int i = 0; i < m_nNumOfRanges; i++) {
            if (m_fRanges[i] != null && m_fRanges[i].m_datIsValid && m_fRanges[i].m_startRange <= ch && ch <= m_fRanges[i].m_endRange && m_fRanges[i].m_fCharStripIndex[ch - m_fRanges[i].m_startRange] != -1) {
                m_lastUsedRange = m_fRanges[i];
                return m_fRanges[i];
            }
        }

        return null;
    }

    @Override
    public int getBaseline() {
        return m_baseline;
    }
    private int m_nNumOfRanges;
    private int m_height;
    protected int m_midline;
    public int m_baseline;
    public FontRange m_lastUsedRange;
    private FontRange[] m_fRanges;
    /**
     * One-character scratch buffer shared by charWidth and drawChar.
     */
    char[] Char = {' '};
    /* Font Ranges */
    private int m_charMaxWidth;
    private int m_charMaxHeight;
    /* Private Parameters of font ranges*/
    int[] m_ptrCharIndex;
    int[] m_kerningIndexPrevChar;
    int[] m_kerningIndexEnd;
    int[] m_kerningIndexStart;
    int[] m_kerningMaxValues;
    private boolean m_kerningOnDevice;
    /* Drawing data for font ranges */
    public String m_bitmapFontName;
    private Object m_objectForSynch;
    protected int m_underlinePos;
    private int[] m_strData;
    /**
     * Static, so one pixel buffer is shared by all instances; drawChars only grows it.
     */
    private static int[] m_argbData;
    static int[] m_argbDataZero;
    /* Effect Parameters */
    protected int m_effects;
    protected int m_maxAscent;
    protected int m_strokeColor;
    protected int m_strokePower;
    protected int m_gradientFrom;
    protected int m_gradientTo;
    protected int m_opacityDegree;
    protected int m_highLightColor;

    public long m_msLocalDurationPaint;
    public long m_msGlobalDurationPaint;

    /* End of effect parameters */
    /**DRAW Resource functions**/
    @Override
    public void drawChars(Graphics g, char[] data, int offset, int length, int x, int y) {
        // Forwards to the private overload, which takes the characters before the Graphics.
        drawChars(data, g, offset, length, x, y);
    }

    /**
     * Draws the specified characters using this Font and the current color of
     * the Graphics context. The x,y position is the upper left corner of the
     * bounding rectangle of the rendered text.
     *
     */
    private void drawChars(char[] fromPtr, Graphics graphics, int offset, int length, int x, int y) {
        // Start time, used at the end to record how long this draw took.
        m_msLocalDurationPaint = System.currentTimeMillis();

        FontRange fontRange;

        int trsX = graphics.getTranslateX();
        int trsY = graphics.getTranslateY();

        // Drawing uses absolute coordinates: the translation is removed here, folded into x and y,
        // and restored after the loop.
        graphics.translate(-trsX, -trsY);

        x += trsX;
        y += trsY;
        
        // The highlight box starts one pixel below y, is m_height - 2 tall and spans the measured
        // text width.
        if ((m_effects & 0x10) == 0x10) {
            int old_clr = graphics.getColor();
            
            graphics.setColor(m_highLightColor);
            
            graphics.fillRect(x, y + 1, charsWidth(fromPtr, offset, length), m_height - 2);
            graphics.setColor(old_clr);
        }

        synchronized (m_objectForSynch) {
            m_strData[0] = offset;
            m_strData[1] = offset;
            m_strData[2] = offset + length;
            m_strData[3] = x;
            m_strData[4] = y;
            m_strData[5] = 0;

            // Both buffers are reallocated only when the padded glyph area exceeds the current
            // size; they always have equal length.
            if (m_argbData == null || m_charMaxHeight * m_charMaxWidth > m_argbData.length) {
                m_argbData = new int[m_charMaxHeight * m_charMaxWidth];
                m_argbDataZero = new int[m_charMaxHeight * m_charMaxWidth];
            }

            if (m_kerningOnDevice) {
                // Resets the per-row kerning tables to the 999 template so no state carries over
                // from an earlier draw.
                System.arraycopy(m_kerningMaxValues, 0, m_kerningIndexStart, 0, m_height);
                System.arraycopy(m_kerningMaxValues, 0, m_kerningIndexEnd, 0, m_height);
                System.arraycopy(m_kerningMaxValues, 0, m_kerningIndexPrevChar, 0, m_height);
            }

            while (m_strData[1] < m_strData[2]) {
                char currChar = fromPtr[m_strData[1]];
                // Spaces advance by the first range's space width, or 0 when that slot is null.
                int currWidth = m_fRanges[0] != null ? m_fRanges[0].m_fSpaceWidth : 0;

                switch (currChar) {
                    case ' ':
                        // With effect bit 1, the space gets a line at baseline + m_underlinePos,
                        // in the current color.
                        if ((m_effects & 1) == 1
                                && currWidth > 0) {
                            graphics.drawLine(
                                    m_strData[3],
                                    m_strData[4] + m_baseline + m_underlinePos,
                                    m_strData[3] + currWidth,
                                    m_strData[4] + m_baseline + m_underlinePos);
                        }
                        m_strData[3] += currWidth;
                        m_strData[1]++;
                        break;
                    case '\t':
                        currWidth = m_fRanges[0] != null ? m_fRanges[0].m_fTabWidth : 0;
                        m_strData[3] += currWidth;
                        m_strData[1]++;
                        break;
                    case '\n':
                    case '\r':
                        m_strData[1]++;
                        break;
                    default:
                        fontRange = getRangeByChar(currChar);

                        if (fontRange != null) {
                            // The range draws from m_strData[1] and advances the index and pen x
                            // itself.
                            fontRange.drawChars(fromPtr, graphics, m_strData, m_argbData, m_charMaxWidth);
                        }

                        // For a character that cannot be drawn, x grows by kerningStatic + 4 and,
                        // unless it was the last character, by kerningStatic again. With
                        // kerningStatic 1 a middle character takes 6 pixels; with no first range
                        // it takes 5, or 4 when last.
                        if (fontRange == null || !fontRange.m_alphaIsValid) {
                            m_strData[3] += (m_fRanges[0] != null ? m_fRanges[0].m_kerningStatic : 0) + 4;
                            m_strData[3] += m_strData[1] >= m_strData[2] ? 0 : (m_fRanges[0] != null ? m_fRanges[0].m_kerningStatic : 1);
                            m_strData[1]++;

                            LOG(false, "Char \\u" + Integer.toHexString((int) currChar) + " is out of any range or doesn't have alpha data! ");
                            break;
                        }
                        
                }
            }
            
            // Records the elapsed time since the start of this draw.
            m_msGlobalDurationPaint = System.currentTimeMillis() - m_msLocalDurationPaint;
            graphics.translate(trsX, trsY);
        }
    }

    /**
     * Returns a constant representing the font's type.
     *
     * @return the type of the Font object
     */
    @Override
    public int getType() {
        // Constant type code 2 for this font kind.
        return 2;
    }

    /**
     * Draws specified character using this Font and the current color of the
     * Graphics context. The x,y position is the upper left corner of the
     * bounding rectangle of the rendered text.
     *
     * @param g the Graphics context.
     * @param ch the character to be drawn.
     */
    @Override
    public void drawChar(Graphics g, char ch, int x, int y) {
        // Reuses the Char buffer to draw a single character through the private overload.
        Char[0] = ch;
        drawChars(Char, g, 0, 1, x, y);
    }

    
    /**
     * Returns the height of this Font.
     *
     * @return the font's height
     */
    @Override
    public int getHeight() {
        return m_height;
    }

    @Override
    public String getId() {
        // The id is derived from the size and style codes only.
        return getDefaultId(m_eSize, m_eStyle);
    }
}
