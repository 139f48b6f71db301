package com.sun.lwuit.plaf;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;

/**
 * The border drawn around a component: empty, line, round (and its pressed form), etched,
 * bevelled, or cut from images (nine pieces, or three pieces in a row). Round and image borders
 * also paint the component's background (isBackgroundPainter).
 *
 * A border made without colours takes them from the component's style when painted.
 */
public class Border {
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_LINE = 1;
    public static final int TYPE_ROUNDED = 2;
    public static final int TYPE_ROUNDED_PRESSED = 3;
    public static final int TYPE_ETCHED_LOWERED = 4;
    public static final int TYPE_ETCHED_RAISED = 5;
    public static final int TYPE_BEVEL_RAISED = 6;
    public static final int TYPE_BEVEL_LOWERED = 7;
    /**
     * Nine images: top, bottom, left, right, top left, top right, bottom left, bottom right,
     * center (ImageBorder uses the same order).
     */
    public static final int TYPE_IMAGE = 8;
    /**
     * Three images in a row: left, center (tiled), right.
     */
    public static final int TYPE_IMAGE_HORIZONTAL = 9;

    private static Border s_empty;

    /**
     * One of the TYPE_ constants.
     */
    public int type;
    /**
     * The pieces of an image border, in the order of TYPE_IMAGE or TYPE_IMAGE_HORIZONTAL.
     */
    public Image[] images;
    /**
     * When set, painting an image border also copies its pixels into m_argb (one int per pixel of
     * the component, row by row), so a caller can build an image of the border.
     */
    public boolean drawImageToRGB;
    public int[] m_argb;

    private int m_thickness;
    private int m_arc;
    /**
     * True when the colours come from the component's style at paint time.
     */
    private boolean m_themeColors = true;
    private int m_colorA;
    private int m_colorB;
    private int m_colorC;
    private int m_colorD;
    private Border m_pressed;

    protected Border() {
    }

    private static Border create(int type, int thickness) {
        Border b = new Border();
        b.type = type;
        b.m_thickness = thickness;
        return b;
    }

    private Border colors(int a, int b, int c, int d) {
        m_themeColors = false;
        m_colorA = a;
        m_colorB = b;
        m_colorC = c;
        m_colorD = d;
        return this;
    }

    /**
     * A border that paints nothing and takes no room.
     */
    public static Border createEmpty() {
        if (s_empty == null) {
            s_empty = create(TYPE_EMPTY, 0);
        }
        return s_empty;
    }

    /**
     * A line in the component's foreground colour.
     */
    public static Border createLineBorder(int thickness) {
        return create(TYPE_LINE, thickness);
    }

    public static Border createLineBorder(byte thickness, int color) {
        return create(TYPE_LINE, thickness).colors(color, 0, 0, 0);
    }

    /**
     * A rounded outline that also fills the background, in the component's colours.
     */
    public static Border createRoundBorder(byte thickness, byte arc) {
        Border b = create(TYPE_ROUNDED, Math.max(1, (int) thickness));
        b.m_arc = arc;
        return b;
    }

    public static Border createRoundBorder(byte thickness, byte arc, int color) {
        Border b = createRoundBorder(thickness, arc);
        return b.colors(color, 0, 0, 0);
    }

    /**
     * Etched borders: a shadow line with a highlight line one pixel inside it (lowered), or the
     * other way round (raised). Without colours they are derived from the background colour.
     */
    public static Border createEtchedLowered() {
        return create(TYPE_ETCHED_LOWERED, 2);
    }

    public static Border createEtchedLowered(int shadow, int highlight) {
        return create(TYPE_ETCHED_LOWERED, 2).colors(shadow, highlight, 0, 0);
    }

    public static Border createEtchedRaised() {
        return create(TYPE_ETCHED_RAISED, 2);
    }

    public static Border createEtchedRaised(int shadow, int highlight) {
        return create(TYPE_ETCHED_RAISED, 2).colors(shadow, highlight, 0, 0);
    }

    /**
     * Bevelled borders: two lines on each side; the light colours on top and left when raised, on
     * bottom and right when lowered.
     */
    public static Border createBevelRaised() {
        return create(TYPE_BEVEL_RAISED, 2);
    }

    public static Border createBevelRaised(int top, int bottom, int outerTop, int outerBottom) {
        return create(TYPE_BEVEL_RAISED, 2).colors(top, bottom, outerTop, outerBottom);
    }

    public static Border createBevelLowered() {
        return create(TYPE_BEVEL_LOWERED, 2);
    }

    public static Border createBevelLowered(int top, int bottom, int outerTop, int outerBottom) {
        return create(TYPE_BEVEL_LOWERED, 2).colors(top, bottom, outerTop, outerBottom);
    }

    /**
     * A border of three pieces in a row: left and right at the ends, center tiled between them.
     * A null right piece takes the left one.
     */
    public static Border createImageBorder(Image left, Image center, Image right) {
        Border b = create(TYPE_IMAGE_HORIZONTAL, 0);
        b.images = new Image[] {left, center, right != null ? right : left};
        return b;
    }

    /**
     * A border of nine pieces: corners at the corners, edges tiled between them, the center tiled
     * inside. Any piece may be null.
     */
    public static Border createImageBorder(Image top, Image bottom, Image left, Image right,
            Image topLeft, Image topRight, Image bottomLeft, Image bottomRight, Image center) {
        Border b = create(TYPE_IMAGE, 0);
        b.images = new Image[] {top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight, center};
        return b;
    }

    /**
     * The look while the component is pressed: a raised border turns lowered and a round one is
     * filled with the selection colour. Other borders look the same.
     */
    public Border createPressedVersion() {
        if (m_pressed != null) {
            return m_pressed;
        }
        int pressedType;
        switch (type) {
            case TYPE_ROUNDED:
                pressedType = TYPE_ROUNDED_PRESSED;
                break;
            case TYPE_ETCHED_RAISED:
                pressedType = TYPE_ETCHED_LOWERED;
                break;
            case TYPE_BEVEL_RAISED:
                pressedType = TYPE_BEVEL_LOWERED;
                break;
            default:
                return this;
        }
        Border b = create(pressedType, m_thickness);
        b.m_arc = m_arc;
        b.m_themeColors = m_themeColors;
        b.m_colorA = m_colorA;
        b.m_colorB = m_colorB;
        b.m_colorC = m_colorC;
        b.m_colorD = m_colorD;
        m_pressed = b;
        return b;
    }

    /**
     * True when the border paints the whole background (paintBorderBackground) instead of the
     * style's colour and image.
     */
    public boolean isBackgroundPainter() {
        return type == TYPE_ROUNDED || type == TYPE_ROUNDED_PRESSED || type == TYPE_IMAGE
                || type == TYPE_IMAGE_HORIZONTAL;
    }

    public int getThickness() {
        return m_thickness;
    }

    /**
     * The room the border takes on a side (Component.TOP, LEFT, BOTTOM or RIGHT): the thickness,
     * or for image borders the size of that side's piece.
     */
    public int getInset(int side) {
        if (type == TYPE_IMAGE) {
            Image img;
            if (side == Component.TOP) {
                img = images[0];
                return img != null ? img.getHeight() : 0;
            }
            if (side == Component.BOTTOM) {
                img = images[1];
                return img != null ? img.getHeight() : 0;
            }
            img = images[side == Component.LEFT ? 2 : 3];
            return img != null ? img.getWidth() : 0;
        }
        if (type == TYPE_IMAGE_HORIZONTAL) {
            if (side == Component.LEFT) {
                return images[0] != null ? images[0].getWidth() : 0;
            }
            if (side == Component.RIGHT) {
                return images[2] != null ? images[2].getWidth() : 0;
            }
            return 0;
        }
        return m_thickness;
    }

    /**
     * The smallest size that shows every piece once: for image borders the widest row and the
     * tallest column of pieces; otherwise twice the thickness each way.
     */
    public Dimension getPrefferedSize() {
        if (type == TYPE_IMAGE) {
            int w = Math.max(width(images[4]) + width(images[0]) + width(images[5]),
                    Math.max(width(images[2]) + width(images[8]) + width(images[3]),
                    width(images[6]) + width(images[1]) + width(images[7])));
            int h = Math.max(height(images[4]) + height(images[2]) + height(images[6]),
                    Math.max(height(images[0]) + height(images[8]) + height(images[1]),
                    height(images[5]) + height(images[3]) + height(images[7])));
            return new Dimension(w, h);
        }
        if (type == TYPE_IMAGE_HORIZONTAL) {
            return new Dimension(width(images[0]) + width(images[1]) + width(images[2]),
                    Math.max(height(images[0]), Math.max(height(images[1]), height(images[2]))));
        }
        return new Dimension(m_thickness * 2, m_thickness * 2);
    }

    private static int width(Image img) {
        return img != null ? img.getWidth() : 0;
    }

    private static int height(Image img) {
        return img != null ? img.getHeight() : 0;
    }

    /**
     * Paints the border around the component's bounds, after the component's content. Round
     * borders draw their outline here, image borders nothing (their pieces are the background).
     */
    public void paint(Graphics g, Component c) {
        if (type == TYPE_EMPTY || type >= TYPE_IMAGE) {
            return;
        }
        int x = c.getX();
        int y = c.getY();
        int w = c.getWidth();
        int h = c.getHeight();
        int oldColor = g.getColor();
        Style s = c.getStyle();
        switch (type) {
            case TYPE_LINE:
                g.setColor(m_themeColors ? s.getFgColor() : m_colorA);
                for (int i = 0; i < m_thickness; i++) {
                    g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
                }
                break;
            case TYPE_ROUNDED:
            case TYPE_ROUNDED_PRESSED:
                g.setColor(m_themeColors ? s.getFgColor() : m_colorA);
                for (int i = 0; i < m_thickness; i++) {
                    drawRound(g, x + i, y + i, w - i * 2, h - i * 2, Math.max(0, m_arc - i), false);
                }
                break;
            case TYPE_ETCHED_LOWERED:
            case TYPE_ETCHED_RAISED: {
                int shadow = m_themeColors ? darker(s.getBgColor()) : m_colorA;
                int highlight = m_themeColors ? brighter(s.getBgColor()) : m_colorB;
                boolean lowered = type == TYPE_ETCHED_LOWERED;
                g.setColor(lowered ? shadow : highlight);
                g.drawRect(x, y, w - 2, h - 2);
                g.setColor(lowered ? highlight : shadow);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                break;
            }
            case TYPE_BEVEL_RAISED:
            case TYPE_BEVEL_LOWERED: {
                int bg = s.getBgColor();
                int top = m_themeColors ? brighter(bg) : m_colorA;
                int bottom = m_themeColors ? darker(bg) : m_colorB;
                int outerTop = m_themeColors ? brighter(top) : m_colorC;
                int outerBottom = m_themeColors ? darker(bottom) : m_colorD;
                if (type == TYPE_BEVEL_LOWERED) {
                    int t = top;
                    top = bottom;
                    bottom = t;
                    t = outerTop;
                    outerTop = outerBottom;
                    outerBottom = t;
                }
                bevel(g, x, y, w, h, outerTop, outerBottom);
                bevel(g, x + 1, y + 1, w - 2, h - 2, top, bottom);
                break;
            }
            default:
                break;
        }
        g.setColor(oldColor);
    }

    private static void bevel(Graphics g, int x, int y, int w, int h, int light, int dark) {
        g.setColor(light);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(dark);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    private static int darker(int color) {
        return ((color >> 1) & 0x7f7f7f);
    }

    private static int brighter(int color) {
        return 0xffffff - darker(0xffffff - (color & 0xffffff));
    }

    /**
     * Paints the background of the component: round borders fill their shape with the
     * background colour (the selection colour when pressed); image borders tile their pieces.
     */
    public void paintBorderBackground(Graphics g, Component c) {
        int x = c.getX();
        int y = c.getY();
        int w = c.getWidth();
        int h = c.getHeight();
        switch (type) {
            case TYPE_ROUNDED:
            case TYPE_ROUNDED_PRESSED: {
                Style s = c.getStyle();
                int oldColor = g.getColor();
                g.setColor(type == TYPE_ROUNDED ? s.getBgColor() : s.getBgSelectionColor());
                drawRound(g, x, y, w, h, m_arc, true);
                g.setColor(oldColor);
                break;
            }
            case TYPE_IMAGE: {
                if (drawImageToRGB) {
                    m_argb = new int[w * h];
                }
                Image top = images[0];
                Image bottom = images[1];
                Image left = images[2];
                Image right = images[3];
                Image topLeft = images[4];
                Image topRight = images[5];
                Image bottomLeft = images[6];
                Image bottomRight = images[7];
                int tl = width(topLeft);
                int tr = width(topRight);
                int bl = width(bottomLeft);
                int br = width(bottomRight);
                int lt = height(topLeft);
                int lb = height(bottomLeft);
                int rt = height(topRight);
                int rb = height(bottomRight);
                int th = height(top);
                int bh = height(bottom);
                int lw = width(left);
                int rw = width(right);
                tile(g, c, images[8], x + lw, y + th, w - lw - rw, h - th - bh);
                tile(g, c, top, x + tl, y, w - tl - tr, th);
                tile(g, c, bottom, x + bl, y + h - bh, w - bl - br, bh);
                tile(g, c, left, x, y + lt, lw, h - lt - lb);
                tile(g, c, right, x + w - rw, y + rt, rw, h - rt - rb);
                tile(g, c, topLeft, x, y, tl, lt);
                tile(g, c, topRight, x + w - tr, y, tr, rt);
                tile(g, c, bottomLeft, x, y + h - lb, bl, lb);
                tile(g, c, bottomRight, x + w - br, y + h - rb, br, rb);
                break;
            }
            case TYPE_IMAGE_HORIZONTAL: {
                if (drawImageToRGB) {
                    m_argb = new int[w * h];
                }
                int lw = width(images[0]);
                int rw = width(images[2]);
                tile(g, c, images[1], x + lw, y, w - lw - rw, h);
                tile(g, c, images[0], x, y, lw, h);
                tile(g, c, images[2], x + w - rw, y, rw, h);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Repeats the image over the area, clipped to it, and copies the pixels into m_argb when
     * drawImageToRGB is set.
     */
    private void tile(Graphics g, Component c, Image img, int x, int y, int w, int h) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int[] rgb = drawImageToRGB && m_argb != null ? img.getRGB() : null;
        for (int j = y; j < y + h; j += ih) {
            for (int i = x; i < x + w; i += iw) {
                g.drawImage(img, i, j);
                if (rgb != null) {
                    copyToArgb(c, rgb, iw, ih, i, j, x + w, y + h);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Copies an image's pixels drawn at (px, py) into m_argb, cut at (maxX, maxY) and at the
     * component's bounds.
     */
    private void copyToArgb(Component c, int[] rgb, int iw, int ih, int px, int py, int maxX, int maxY) {
        int cw = c.getWidth();
        int ch = c.getHeight();
        for (int row = 0; row < ih; row++) {
            int ay = py + row;
            if (ay >= maxY) {
                break;
            }
            int ry = ay - c.getY();
            if (ry < 0 || ry >= ch) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int ax = px + col;
                if (ax >= maxX) {
                    break;
                }
                int rx = ax - c.getX();
                if (rx >= 0 && rx < cw) {
                    m_argb[ry * cw + rx] = rgb[row * iw + col];
                }
            }
        }
    }

    /**
     * Draws (outline) or fills a rectangle whose corners are quarter circles of radius arc / 2,
     * one row of pixels at a time.
     */
    private static void drawRound(Graphics g, int x, int y, int w, int h, int arc, boolean fill) {
        int r = Math.min(arc / 2, Math.min(w, h) / 2);
        if (r <= 0) {
            if (fill) {
                g.fillRect(x, y, w, h);
            } else {
                g.drawRect(x, y, w - 1, h - 1);
            }
            return;
        }
        int prevInset = r;
        for (int row = 0; row < r; row++) {
            // horizontal inset of the curve on this row (0 at the middle of the arc)
            int dy = r - row;
            int inset = r - (int) Math.sqrt(r * r - (dy - 1) * (dy - 1));
            int top = y + row;
            int bottom = y + h - 1 - row;
            if (fill) {
                g.fillRect(x + inset, top, w - inset * 2, 1);
                g.fillRect(x + inset, bottom, w - inset * 2, 1);
            } else {
                int len = Math.max(1, prevInset - inset);
                g.fillRect(x + inset, top, len, 1);
                g.fillRect(x + w - inset - len, top, len, 1);
                g.fillRect(x + inset, bottom, len, 1);
                g.fillRect(x + w - inset - len, bottom, len, 1);
            }
            prevInset = inset;
        }
        if (fill) {
            g.fillRect(x, y + r, w, h - r * 2);
        } else {
            g.drawLine(x + r, y, x + w - 1 - r, y);
            g.drawLine(x + r, y + h - 1, x + w - 1 - r, y + h - 1);
            g.drawLine(x, y + r, x, y + h - 1 - r);
            g.drawLine(x + w - 1, y + r, x + w - 1, y + h - 1 - r);
        }
    }
}
