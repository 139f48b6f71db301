/*
 * Implements LWUITImplementation for plain JVM tests. Display metrics are fixed, image and
 * resource calls return null or zero, and fonts are the token "font", 10 pixels high and 5 pixels
 * per character. Colour, alpha, clip, line, fill, string and unscaled image calls append an entry
 * to m_calls, which is how the graphics tests observe what reached the port. Every other drawing
 * call does nothing and is not logged.
 */
package com.sun.lwuit;

import com.sun.lwuit.impl.LWUITImplementation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A port for tests without Android: a 100x100 screen, no images, 5 pixel wide chars, 10 high.
 * It records the drawing calls.
 */
public class TestImplementation extends LWUITImplementation {

    /**
     * The calls received, as "name:arg,arg".
     */
    public final List<String> m_calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Produces "name:" followed by the arguments joined with commas, for example
     * "fill:16,17,30,40". With no arguments the entry is just "name:".
     */
    private void record(String name, Object... args) {
        StringBuilder b = new StringBuilder(name).append(':');
        for (int i = 0; i < args.length; i++) {
            b.append(i == 0 ? "" : ",").append(args[i]);
        }
        // The list is synchronized because EDT-driven tests add entries on the event thread while
        // the JUnit thread reads them.
        m_calls.add(b.toString());
    }
    public void init(Object context) { }
    public int getDisplayWidth() { return 100; }
    public int getDisplayHeight() { return 100; }
    /**
     * A placeholder token, which Graphics only passes back into the calls below.
     */
    public Object getNativeGraphics() { return "ng"; }
    public void flushGraphics(int x, int y, int width, int height) { }
    /**
     * With null from editString and false from isEditingText, no native text editing takes place.
     */
    public String editString(TextArea textArea, int constraint) { return null; }
    public boolean isEditingText() { return false; }
    public void setShowVirtualKeyboard(boolean show) { }
    public InputStream getResourceAsStream(String resourceName) { return null; }
    /**
     * The colour is logged as hex without leading zeros, so 0x00ff00 is logged as "ff00".
     */
    public void setColor(Object graphics, int rgb) { record("color", Integer.toHexString(rgb)); }
    public void setAlpha(Object graphics, int alpha) { record("alpha", alpha); }
    public void setNativeFont(Object graphics, Object font) { }
    public void setClip(Object graphics, int x, int y, int width, int height) { record("clip", x, y, width, height); }
    public void drawLine(Object graphics, int x1, int y1, int x2, int y2) { record("line", x1, y1, x2, y2); }
    public void fillRect(Object graphics, int x, int y, int width, int height) { record("fill", x, y, width, height); }
    /**
     * Outlines, rounded shapes and arcs are not logged, so tests can only assert on the logged
     * kinds.
     */
    public void drawRect(Object graphics, int x, int y, int width, int height) { }
    public void drawRoundRect(Object graphics, int x, int y, int width, int height, int aw, int ah) { }
    public void fillRoundRect(Object graphics, int x, int y, int width, int height, int aw, int ah) { }
    public void drawArc(Object graphics, int x, int y, int width, int height, int start, int arc) { }
    public void fillArc(Object graphics, int x, int y, int width, int height, int start, int arc) { }
    public void drawString(Object graphics, String str, int x, int y) { record("string", str, x, y); }
    /**
     * Only the unscaled image draw is logged; the scaled form and drawRGB are not.
     */
    public void drawImage(Object graphics, Object image, int x, int y) { record("image", image, x, y); }
    public void drawImage(Object graphics, Object image, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) { }
    public void drawRGB(Object graphics, int[] rgb, int offset, int x, int y, int w, int h, boolean alpha) { }
    /**
     * Image creation returns null and sizes are 0, so no test here can depend on image content.
     */
    public Object createMutableImage(int width, int height, int fillColor) { return null; }
    public Object createImage(int[] rgb, int width, int height) { return null; }
    public Object createImage(byte[] bytes, int offset, int length) { return null; }
    public Object createImage(InputStream in) { return null; }
    public int getImageWidth(Object image) { return 0; }
    public int getImageHeight(Object image) { return 0; }
    public boolean isOpaque(Object image) { return true; }
    public Object getNativeGraphics(Object image) { return null; }
    public void getRGB(Object image, int[] rgb, int offset, int x, int y, int width, int height) { }
    public Object scale(Object image, int width, int height) { return null; }
    public Object rotate(Object image, int degrees) { return null; }
    public Object flip(Object image, boolean v, int x, int y, int width, int height) { return null; }
    /**
     * The same token serves for every face, style and size.
     */
    public Object createFont(int face, int style, int size) { return "font"; }
    public Object getDefaultFont() { return "font"; }
    public int getHeight(Object font) { return 10; }
    public int charWidth(Object font, char ch) { return 5; }
    /**
     * This matches charWidth, so a string is 5 pixels per character, for example "abc" is 15.
     */
    public int stringWidth(Object font, String str) { return 5 * str.length(); }
}
