package com.sun.lwuit;

/**
 * A bitmap font: its chars are cut out of one image strip. Only the alpha of the strip is used;
 * chars are drawn in the color of the graphics.
 */
class CustomFont extends Font {

    private final Image m_bitmap;
    private final int[] m_cutOffsets;
    private final int[] m_charWidth;
    private final String m_charsets;

    /**
     * The strip's pixels, read on first draw, and the strip colored in the last color drawn.
     */
    private int[] m_rgb;
    private Image m_colored;
    private int m_coloredColor;

    /**
     * @param bitmap the strip with all chars side by side
     * @param cutOffsets the x in the strip where each char starts
     * @param charWidth the width of each char
     * @param charsets the chars, in the order of the other arrays
     */
    public CustomFont(Image bitmap, int[] cutOffsets, int[] charWidth, String charsets) {
        m_bitmap = bitmap;
        m_cutOffsets = cutOffsets;
        m_charWidth = charWidth;
        m_charsets = charsets;
    }

    public int getHeight() {
        return m_bitmap.getHeight();
    }

    /**
     * A char missing from the font has width 0 and draws nothing.
     */
    public int charWidth(char ch) {
        int i = m_charsets.indexOf(ch);
        return i < 0 ? 0 : m_charWidth[i];
    }

    public void drawChar(Graphics g, char character, int x, int y) {
        int i = m_charsets.indexOf(character);
        if (i < 0) {
            return;
        }
        Image colored = getColoredBitmap(g.getColor());
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, m_charWidth[i], getHeight());
        g.drawImage(colored, x - m_cutOffsets[i], y);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private Image getColoredBitmap(int color) {
        color &= 0xffffff;
        if (m_colored == null || m_coloredColor != color) {
            if (m_rgb == null) {
                m_rgb = m_bitmap.getRGB();
            }
            int[] rgb = new int[m_rgb.length];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (m_rgb[i] & 0xff000000) | color;
            }
            m_colored = Image.createImage(rgb, m_bitmap.getWidth(), m_bitmap.getHeight());
            m_coloredColor = color;
        }
        return m_colored;
    }
}
