package com.sun.lwuit;

import com.sun.lwuit.impl.LWUITImplementation;

/**
 * A font of the device, made by the port from a face, style and size (the Font.FACE_*,
 * STYLE_* and SIZE_* values).
 */
public class SystemFont extends Font {

    /**
     * The default font; Display.init sets it.
     */
    static Font defaultFont;

    private final int m_face;
    private final int m_style;
    private final int m_size;

    /**
     * The native font and the port that made it, made on first use, since fonts may be built
     * before Display.init.
     */
    private Object m_nativeFont;
    private LWUITImplementation m_nativeImpl;

    public SystemFont(int face, int style, int size) {
        m_face = face;
        m_style = style;
        m_size = size;
    }

    Object getNativeFont() {
        LWUITImplementation impl = Display.getInstance().getImplementation();
        if (m_nativeFont == null || m_nativeImpl != impl) {
            m_nativeFont = impl.createFont(m_face, m_style, m_size);
            m_nativeImpl = impl;
        }
        return m_nativeFont;
    }

    public int getHeight() {
        return Display.getInstance().getImplementation().getHeight(getNativeFont());
    }

    public int charWidth(char ch) {
        return Display.getInstance().getImplementation().charWidth(getNativeFont(), ch);
    }

    /**
     * Measured natively as a whole, so it includes the font's own spacing.
     */
    public int charsWidth(char[] ch, int offset, int len) {
        return stringWidth(new String(ch, offset, len));
    }

    public int substringWidth(String str, int offset, int len) {
        return stringWidth(str.substring(offset, offset + len));
    }

    public int stringWidth(String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        return Display.getInstance().getImplementation().stringWidth(getNativeFont(), str);
    }

    public void drawChar(Graphics g, char character, int x, int y) {
        g.drawNativeString(getNativeFont(), String.valueOf(character), x, y);
    }

    public void drawChars(Graphics g, char[] data, int offset, int length, int x, int y) {
        g.drawNativeString(getNativeFont(), new String(data, offset, length), x, y);
    }
}
