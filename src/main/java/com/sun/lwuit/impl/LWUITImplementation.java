package com.sun.lwuit.impl;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.TextArea;

import java.io.IOException;
import java.io.InputStream;

// CONTRACT READY
/**
 * The porting layer behind Display, Graphics, Image and the fonts. A port fills the abstract
 * methods with the native screen, graphics, images and fonts; the toolkit never touches a native
 * object except through here.
 *
 * Native objects are opaque: a native graphics object (the screen's or a mutable image's), a
 * native image and a native font. All coordinates passed to the drawing methods are absolute on
 * the native graphics: Graphics has already added its translation. Colors are 0xRRGGBB; the
 * alpha (0-255) is set separately and applies to shapes, text and images drawn after it.
 * Strings and chars are drawn with their top-left corner at x, y.
 *
 * Display calls these on its EDT, except getResourceAsStream, the image and font methods, which
 * may be called from any thread.
 */
public abstract class LWUITImplementation {

    /**
     * Set by the developer screen to show memory debugging.
     */
    public static boolean DEBUG_MEMORY;

    /**
     * Alpha of the dark overlay Display paints over the screen while the app is idle; 0 means
     * no overlay.
     */
    public int m_overlayAlpha;

    // ---- life cycle and screen ----

    /**
     * Called once by Display.init with the object passed to it (the Android activity).
     */
    public abstract void init(Object context);

    /**
     * Width of the screen in pixels.
     */
    public abstract int getDisplayWidth();

    /**
     * Height of the screen in pixels.
     */
    public abstract int getDisplayHeight();

    /**
     * The native graphics of the screen buffer that forms are painted onto.
     */
    public abstract Object getNativeGraphics();

    /**
     * Makes the given screen area, just painted into the screen buffer, visible.
     */
    public abstract void flushGraphics(int x, int y, int width, int height);

    /**
     * Display holds this lock while it paints into the screen buffer, so a port can keep the
     * buffer from being swapped or copied mid-paint. The default is this object.
     */
    public Object getDrawingLock() {
        return this;
    }

    /**
     * The form Display shows now, or null.
     */
    public Form getCurrentForm() {
        return Display.getInstance().getCurrent();
    }

    /**
     * The port calls this when the screen becomes visible again; the current form is repainted.
     */
    protected void showNotify() {
        Display.getInstance().repaintCurrent();
    }

    /**
     * The port calls this when the screen is hidden.
     */
    protected void hideNotify() {
    }

    // ---- input the port hands to Display ----

    public void pointerPressed(int[] x, int[] y) {
        Display.getInstance().pointerPressed(x, y);
    }

    public void pointerReleased(int[] x, int[] y) {
        Display.getInstance().pointerReleased(x, y);
    }

    public void pointerDragged(int[] x, int[] y) {
        Display.getInstance().pointerDragged(x, y);
    }

    // ---- text editing ----

    /**
     * Edits the text of the text area natively and returns the edited text. Blocks until the
     * edit ends; Display calls it on a thread of its own, so the EDT keeps running while the
     * user types, and sets the returned text on the EDT.
     * @param constraint the text area's constraint (input type)
     */
    public abstract String editString(TextArea textArea, int constraint);

    /**
     * True while a native edit is shown.
     */
    public abstract boolean isEditingText();

    /**
     * Shows or hides the virtual keyboard.
     */
    public abstract void setShowVirtualKeyboard(boolean show);

    /**
     * Opens a resource bundled with the application, or returns null when there is none.
     */
    public abstract InputStream getResourceAsStream(String resourceName);

    // ---- drawing on a native graphics ----

    public abstract void setColor(Object graphics, int rgb);

    public abstract void setAlpha(Object graphics, int alpha);

    public abstract void setNativeFont(Object graphics, Object font);

    /**
     * Replaces the clip of the native graphics with the given rectangle.
     */
    public abstract void setClip(Object graphics, int x, int y, int width, int height);

    public abstract void drawLine(Object graphics, int x1, int y1, int x2, int y2);

    public abstract void fillRect(Object graphics, int x, int y, int width, int height);

    public abstract void drawRect(Object graphics, int x, int y, int width, int height);

    public abstract void drawRoundRect(Object graphics, int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract void fillRoundRect(Object graphics, int x, int y, int width, int height, int arcWidth, int arcHeight);

    /**
     * Angles are in degrees, counter-clockwise from 3 o'clock as in J2ME.
     */
    public abstract void drawArc(Object graphics, int x, int y, int width, int height, int startAngle, int arcAngle);

    public abstract void fillArc(Object graphics, int x, int y, int width, int height, int startAngle, int arcAngle);

    public abstract void drawString(Object graphics, String str, int x, int y);

    public abstract void drawImage(Object graphics, Object image, int x, int y);

    /**
     * Draws the source rectangle of the image scaled into the destination rectangle.
     */
    public abstract void drawImage(Object graphics, Object image, int srcX, int srcY, int srcWidth, int srcHeight,
                                   int dstX, int dstY, int dstWidth, int dstHeight);

    /**
     * Draws ARGB pixels; without processAlpha the pixels are drawn opaque.
     */
    public abstract void drawRGB(Object graphics, int[] rgbData, int offset, int x, int y, int width, int height,
                                 boolean processAlpha);

    // ---- images ----

    /**
     * A mutable image filled with the given ARGB color.
     */
    public abstract Object createMutableImage(int width, int height, int fillColor);

    /**
     * A mutable image holding the given ARGB pixels.
     */
    public abstract Object createImage(int[] rgb, int width, int height);

    /**
     * Decodes an encoded image (PNG, JPEG...).
     */
    public abstract Object createImage(byte[] bytes, int offset, int length);

    public abstract Object createImage(InputStream in) throws IOException;

    public abstract int getImageWidth(Object image);

    public abstract int getImageHeight(Object image);

    /**
     * True when the image has no transparent pixels.
     */
    public abstract boolean isOpaque(Object image);

    /**
     * The native graphics that draws onto a mutable image.
     */
    public abstract Object getNativeGraphics(Object image);

    /**
     * Copies ARGB pixels of the image rectangle into rgbData, one row of width after another.
     */
    public abstract void getRGB(Object image, int[] rgbData, int offset, int x, int y, int width, int height);

    /**
     * A new image scaled to the given size.
     */
    public abstract Object scale(Object image, int width, int height);

    /**
     * A new image rotated clockwise by the given degrees (a multiple of 90).
     */
    public abstract Object rotate(Object image, int degrees);

    /**
     * A new image of the given rectangle of the image, mirrored vertically (top to bottom) or
     * else horizontally.
     */
    public abstract Object flip(Object image, boolean vertically, int x, int y, int width, int height);

    // ---- fonts ----

    /**
     * A native font for the Font.FACE_*, STYLE_* and SIZE_* values.
     */
    public abstract Object createFont(int face, int style, int size);

    public abstract Object getDefaultFont();

    public abstract int getHeight(Object font);

    public abstract int charWidth(Object font, char ch);

    public abstract int stringWidth(Object font, String str);
}
