/*
 * Each paint call reads the component's current style and either lets a border that paints
 * backgrounds do everything, or fills the colour and then an image through paintImage, or a
 * gradient through paintGradient, whose colours blend computes channel by channel. The caller's
 * graphics colour is restored after painting.
 */
package com.sun.lwuit.painter;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Painter;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;

/**
 * Paints a component's background from its current style: a border that paints backgrounds
 * (round, image) does it all; otherwise the background colour at the style's transparency, then
 * the background image or gradient of the style's background type.
 */
public class BackgroundPainter implements Painter {
    private Component m_parent;

    public BackgroundPainter(Component parent) {
        m_parent = parent;
    }

    public void paint(Graphics g, Rectangle rect) {
        Style s = m_parent.getStyle();
        Border b = s.getBorder();
        // The border is given the component rather than rect, and nothing else is painted on this
        // path.
        if (b != null && b.isBackgroundPainter()) {
            b.paintBorderBackground(g, m_parent);
            return;
        }
        int x = rect.getX();
        int y = rect.getY();
        int w = rect.getWidth();
        int h = rect.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int oldColor = g.getColor();
        byte type = s.getBackgroundType();
        // Masking keeps the value in 0..255, so a transparency held as a negative byte such as -1
        // reads as 255, fully opaque.
        int alpha = s.getBgTransparency() & 0xff;
        if (type == Style.BACKGROUND_GRADIENT_LINEAR_VERTICAL || type == Style.BACKGROUND_GRADIENT_LINEAR_HORIZONTAL
                || type == Style.BACKGROUND_GRADIENT_RADIAL) {
            // Only zero transparency is checked here: any other value paints the gradient opaque,
            // since paintGradient takes no alpha.
            if (alpha != 0) {
                paintGradient(g, s, x, y, w, h);
            }
        } else {
            if (alpha != 0) {
                g.setColor(s.getBgColor());
                if (alpha == 255) {
                    g.fillRect(x, y, w, h);
                } else {
                    g.fillRect(x, y, w, h, (byte) alpha);
                }
            }
            Image img = s.getBgImage();
            // The colour is still filled for the no-background type; only the image is skipped.
            if (img != null && type != Style.BACKGROUND_NONE) {
                paintImage(g, img, type, s.getBackgroundAlignment(), x, y, w, h);
            }
        }
        g.setColor(oldColor);
    }

    private static void paintImage(Graphics g, Image img, byte type, byte align, int x, int y, int w, int h) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // Skipping a zero-size image also keeps the tiling loops from stepping by 0 forever.
        if (iw <= 0 || ih <= 0) {
            return;
        }
        switch (type) {
            case Style.BACKGROUND_IMAGE_SCALED:
                if (iw != w || ih != h) {
                    img = img.scaled(w, h);
                }
                g.drawImage(img, x, y);
                return;
            case Style.BACKGROUND_IMAGE_ALIGNED: {
                // Centred by default; each alignment overrides one axis only, so top keeps the
                // horizontal centre. With w 100 and an image 40 wide, ix is x + 30.
                int ix = x + (w - iw) / 2;
                int iy = y + (h - ih) / 2;
                if (align == Style.BACKGROUND_IMAGE_ALIGN_TOP) {
                    iy = y;
                } else if (align == Style.BACKGROUND_IMAGE_ALIGN_BOTTOM) {
                    iy = y + h - ih;
                } else if (align == Style.BACKGROUND_IMAGE_ALIGN_LEFT) {
                    ix = x;
                } else if (align == Style.BACKGROUND_IMAGE_ALIGN_RIGHT) {
                    ix = x + w - iw;
                }
                g.drawImage(img, ix, iy);
                return;
            }
            // Every other type is tiled; one not named as horizontal or vertical tiles both ways.
            default:
                break;
        }
        // tiled: both ways, or along one axis from the top left corner
        boolean tileX = type != Style.BACKGROUND_IMAGE_TILE_VERTICAL;
        boolean tileY = type != Style.BACKGROUND_IMAGE_TILE_HORIZONTAL;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Narrowing the clip cuts the partial tiles at the right and bottom edges; the saved clip
        // is put back afterwards.
        g.clipRect(x, y, w, h);
        // With h 50 and an image 20 high, rows start at y, y + 20 and y + 40, the last cut to 10.
        for (int j = y; j < y + h; j += ih) {
            for (int i = x; i < x + w; i += iw) {
                g.drawImage(img, i, j);
                if (!tileX) {
                    break;
                }
            }
            if (!tileY) {
                break;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Blends from the start colour to the end colour: down the area, across it, or outwards from
     * the relative centre in squares.
     */
    private static void paintGradient(Graphics g, Style s, int x, int y, int w, int h) {
        int start = s.getBackgroundGradientStartColor();
        int end = s.getBackgroundGradientEndColor();
        byte type = s.getBackgroundType();
        if (type == Style.BACKGROUND_GRADIENT_LINEAR_VERTICAL) {
            for (int i = 0; i < h; i++) {
                // Step i of h - 1 gives the first row the start colour and the last the end
                // colour; a one-row area has 0 steps, so blend returns the start.
                g.setColor(blend(start, end, i, h - 1));
                g.fillRect(x, y + i, w, 1);
            }
        } else if (type == Style.BACKGROUND_GRADIENT_LINEAR_HORIZONTAL) {
            for (int i = 0; i < w; i++) {
                g.setColor(blend(start, end, i, w - 1));
                g.fillRect(x + i, y, 1, h);
            }
        } else {
            // The end colour fills the corners the squares miss; squares go from largest to
            // smallest, so the centre nears the start colour. A relative x of 50 on width 200
            // centres them at x + 100.
            g.setColor(end);
            g.fillRect(x, y, w, h);
            int cx = x + w * s.getBackgroundGradientRelativeX() / 100;
            int cy = y + h * s.getBackgroundGradientRelativeY() / 100;
            int r = Math.max(w, h) / 2;
            for (int i = r; i > 0; i--) {
                g.setColor(blend(start, end, i, r));
                g.fillRect(cx - i, cy - i, i * 2, i * 2);
            }
        }
    }

    private static int blend(int from, int to, int step, int steps) {
        if (steps <= 0) {
            return from;
        }
        int color = 0;
        // Shifts 0, 8 and 16 blend blue, green and red, leaving the top byte 0. Halfway from 0x00
        // to 0xFF gives 127, as the division truncates.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            color |= (a + (b - a) * step / steps) << shift;
        }
        return color;
    }
}
