package com.sun.lwuit;

import com.sun.lwuit.impl.LWUITImplementation;

/**
 * Draws onto the screen or a mutable image through the port. It keeps the translation, the
 * clip, the color and the font; the port only sees absolute coordinates.
 */
public class Graphics {

    private final LWUITImplementation m_impl;
    private final Object m_nativeGraphics;

    private int m_translateX;
    private int m_translateY;

    /**
     * The clip, in absolute coordinates.
     */
    private int m_clipX;
    private int m_clipY;
    private int m_clipW;
    private int m_clipH;

    private int m_color;
    private Font m_font;

    /**
     * Created by Display for the screen and by Image for a mutable image, clipped to their size.
     */
    Graphics(LWUITImplementation impl, Object nativeGraphics, int width, int height) {
        m_impl = impl;
        m_nativeGraphics = nativeGraphics;
        m_font = Font.getDefaultFont();
        setClip(0, 0, width, height);
        m_impl.setColor(m_nativeGraphics, 0);
    }

    Object getNativeGraphics() {
        return m_nativeGraphics;
    }

    // ---- translation and clip ----

    public void translate(int x, int y) {
        m_translateX += x;
        m_translateY += y;
    }

    public int getTranslateX() {
        return m_translateX;
    }

    public int getTranslateY() {
        return m_translateY;
    }

    public int getClipX() {
        return m_clipX - m_translateX;
    }

    public int getClipY() {
        return m_clipY - m_translateY;
    }

    public int getClipWidth() {
        return m_clipW;
    }

    public int getClipHeight() {
        return m_clipH;
    }

    /**
     * Replaces the clip with the rectangle.
     */
    public void setClip(int x, int y, int width, int height) {
        m_clipX = x + m_translateX;
        m_clipY = y + m_translateY;
        m_clipW = Math.max(0, width);
        m_clipH = Math.max(0, height);
        m_impl.setClip(m_nativeGraphics, m_clipX, m_clipY, m_clipW, m_clipH);
    }

    /**
     * Narrows the clip to its intersection with the rectangle; no overlap leaves an empty clip.
     */
    public void clipRect(int x, int y, int width, int height) {
        int x1 = Math.max(m_clipX, x + m_translateX);
        int y1 = Math.max(m_clipY, y + m_translateY);
        int x2 = Math.min(m_clipX + m_clipW, x + m_translateX + width);
        int y2 = Math.min(m_clipY + m_clipH, y + m_translateY + height);
        setClip(x1 - m_translateX, y1 - m_translateY, x2 - x1, y2 - y1);
    }

    // ---- color and font ----

    public int getColor() {
        return m_color;
    }

    /**
     * Sets the 0xRRGGBB color; an alpha byte is ignored.
     */
    public void setColor(int rgb) {
        m_color = rgb & 0xffffff;
        m_impl.setColor(m_nativeGraphics, m_color);
    }

    public Font getFont() {
        return m_font;
    }

    public void setFont(Font font) {
        m_font = font;
    }

    // ---- shapes ----

    public void drawLine(int x1, int y1, int x2, int y2) {
        m_impl.drawLine(m_nativeGraphics, x1 + m_translateX, y1 + m_translateY, x2 + m_translateX, y2 + m_translateY);
    }

    public void fillRect(int x, int y, int width, int height) {
        m_impl.fillRect(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height);
    }

    /**
     * Fills the rectangle with the color at the given alpha (0-255 as an unsigned byte, so
     * (byte)0x7f is half transparent); 0 draws nothing.
     */
    public void fillRect(int x, int y, int width, int height, byte alpha) {
        int a = alpha & 0xff;
        if (a == 0) {
            return;
        }
        m_impl.setAlpha(m_nativeGraphics, a);
        fillRect(x, y, width, height);
        m_impl.setAlpha(m_nativeGraphics, 0xff);
    }

    public void drawRect(int x, int y, int width, int height) {
        m_impl.drawRect(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        m_impl.drawRoundRect(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        m_impl.fillRoundRect(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height, arcWidth, arcHeight);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        m_impl.drawArc(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        m_impl.fillArc(m_nativeGraphics, x + m_translateX, y + m_translateY, width, height, startAngle, arcAngle);
    }

    // ---- text ----

    /**
     * Draws the string with its top-left corner at x, y in the current font and color. A system
     * font draws natively; other fonts draw their chars themselves.
     */
    public void drawString(String str, int x, int y) {
        if (str == null || str.length() == 0) {
            return;
        }
        Font font = m_font != null ? m_font : Font.getDefaultFont();
        if (font instanceof SystemFont) {
            drawNativeString(((SystemFont) font).getNativeFont(), str, x, y);
        } else {
            font.drawChars(this, str.toCharArray(), 0, str.length(), x, y);
        }
    }

    public void drawChar(char ch, int x, int y) {
        drawString(String.valueOf(ch), x, y);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        drawString(new String(data, offset, length), x, y);
    }

    /**
     * Draws with a native font; SystemFont draws through here.
     */
    void drawNativeString(Object nativeFont, String str, int x, int y) {
        m_impl.setNativeFont(m_nativeGraphics, nativeFont);
        m_impl.drawString(m_nativeGraphics, str, x + m_translateX, y + m_translateY);
    }

    // ---- images ----

    /**
     * Draws the image with its top-left corner at x, y; the image decides how (a frame of a
     * texture clips itself).
     */
    public void drawImage(Image img, int x, int y) {
        if (img != null) {
            img.drawImage(this, m_nativeGraphics, x, y);
        }
    }

    /**
     * Draws the source rectangle of the image scaled into the destination rectangle. Returns
     * null: the scaled result is drawn, not kept.
     */
    public Object drawImage(Image img, int srcX, int srcY, int srcWidth, int srcHeight,
                            int dstX, int dstY, int dstWidth, int dstHeight) {
        if (img != null && img.getImage() != null) {
            m_impl.drawImage(m_nativeGraphics, img.getImage(), srcX, srcY, srcWidth, srcHeight,
                    dstX + m_translateX, dstY + m_translateY, dstWidth, dstHeight);
        }
        return null;
    }

    /**
     * Draws ARGB pixels, rows of width from offset; without processAlpha they are opaque.
     */
    public void drawRGB(int[] rgbData, int offset, int x, int y, int width, int height, boolean processAlpha) {
        m_impl.drawRGB(m_nativeGraphics, rgbData, offset, x + m_translateX, y + m_translateY, width, height, processAlpha);
    }
}
