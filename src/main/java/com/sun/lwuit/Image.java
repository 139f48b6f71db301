package com.sun.lwuit;

import com.sun.lwuit.impl.LWUITImplementation;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image around a native one of the port (getImage()). Subclasses (frames of a texture, lazy
 * references) override the drawing and pixel methods.
 */
public class Image {

    private Object m_image;
    private String m_path;

    /**
     * Wraps a native image; null is allowed for subclasses that keep their pixels elsewhere.
     */
    public Image(Object image) {
        m_image = image;
    }

    private static LWUITImplementation impl() {
        return Display.getInstance().getImplementation();
    }

    /**
     * Wraps a native image, or returns null when there is none.
     */
    private static Image wrap(Object image) {
        return image == null ? null : new Image(image);
    }

    // ---- factories ----

    /**
     * Loads an image bundled with the application.
     * @throws IOException when it is missing or can't be decoded
     */
    public static Image createImage(String path) throws IOException {
        InputStream in = impl().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        try {
            Image img = createImageFromFileStream(in);
            img.m_path = path;
            return img;
        } finally {
            in.close();
        }
    }

    /**
     * A mutable image, white as J2ME's.
     */
    public static Image createImage(int width, int height) {
        return createImage(width, height, 0xffffffff);
    }

    /**
     * A mutable image filled with the ARGB color.
     */
    public static Image createImage(int width, int height, int fillColor) {
        return wrap(impl().createMutableImage(width, height, fillColor));
    }

    /**
     * An image of ARGB pixels, rows of width.
     */
    public static Image createImage(int[] rgb, int width, int height) {
        return wrap(impl().createImage(rgb, width, height));
    }

    /**
     * Decodes encoded image bytes; null when they can't be decoded.
     */
    public static Image createImage(byte[] bytes, int offset, int length) {
        return wrap(impl().createImage(bytes, offset, length));
    }

    /**
     * Decodes an encoded image read from the stream, which stays open.
     * @throws IOException when reading fails or the data can't be decoded
     */
    public static Image createImageFromFileStream(InputStream in) throws IOException {
        Image img = wrap(impl().createImage(in));
        if (img == null) {
            throw new IOException("image can't be decoded");
        }
        return img;
    }

    // ---- properties ----

    /**
     * The native image.
     */
    public Object getImage() {
        return m_image;
    }

    /**
     * The resource path the image was loaded from, or null.
     */
    public String getPath() {
        return m_path;
    }

    public int getWidth() {
        return m_image == null ? 0 : impl().getImageWidth(m_image);
    }

    public int getHeight() {
        return m_image == null ? 0 : impl().getImageHeight(m_image);
    }

    public boolean isOpaque() {
        return impl().isOpaque(m_image);
    }

    /**
     * Plain images have no frames, so nothing changes.
     */
    public boolean animate() {
        return false;
    }

    // ---- drawing ----

    /**
     * Draws the image at x, y of the graphics (before its translation); Graphics.drawImage
     * calls this.
     */
    public void drawImage(Graphics g, Object nativeGraphics, int x, int y) {
        if (m_image != null) {
            impl().drawImage(nativeGraphics, m_image, x + g.getTranslateX(), y + g.getTranslateY());
        }
    }

    /**
     * A new graphics drawing onto this (mutable) image, clipped to it.
     */
    public Graphics getGraphics() {
        LWUITImplementation impl = impl();
        return new Graphics(impl, impl.getNativeGraphics(m_image), getWidth(), getHeight());
    }

    // ---- pixels ----

    /**
     * Copies the ARGB pixels of the rectangle into rgbData from offset, rows of width.
     */
    public void getRGB(int[] rgbData, int offset, int x, int y, int width, int height) {
        impl().getRGB(m_image, rgbData, offset, x, y, width, height);
    }

    /**
     * All ARGB pixels, rows of getWidth().
     */
    public int[] getRGB() {
        int width = getWidth();
        int height = getHeight();
        int[] rgb = new int[width * height];
        getRGB(rgb, 0, 0, 0, width, height);
        return rgb;
    }

    // ---- derived images ----

    /**
     * A new image of the rectangle; without processAlpha its pixels are made opaque.
     */
    public Image subImage(int x, int y, int width, int height, boolean processAlpha) {
        int[] rgb = new int[width * height];
        getRGB(rgb, 0, x, y, width, height);
        if (!processAlpha) {
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] |= 0xff000000;
            }
        }
        return createImage(rgb, width, height);
    }

    /**
     * A copy scaled to the size; this image itself when it has that size already.
     */
    public Image scaled(int width, int height) {
        if (width == getWidth() && height == getHeight()) {
            return this;
        }
        return wrap(impl().scale(getImage(), width, height));
    }

    /**
     * Scales this image in place.
     */
    public void scale(int width, int height) {
        if (width != getWidth() || height != getHeight()) {
            m_image = impl().scale(m_image, width, height);
        }
    }

    /**
     * A copy rotated clockwise by the degrees (a multiple of 90).
     */
    public Image rotate(int degrees) {
        return wrap(impl().rotate(m_image, degrees));
    }

    /**
     * A mirrored copy: top to bottom when vertically, else left to right.
     */
    public Image flip(boolean vertically) {
        return wrap(impl().flip(m_image, vertically, 0, 0, getWidth(), getHeight()));
    }
}
