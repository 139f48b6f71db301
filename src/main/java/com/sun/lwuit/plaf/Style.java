package com.sun.lwuit.plaf;

import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;
import com.sun.lwuit.Painter;

import java.util.Vector;

/**
 * The look of one component in one state: colours, background transparency, image, type and
 * painter, font, foreground image, border, and the margin and padding of each side. Sides are
 * indexed by Component.TOP (0), LEFT (1), BOTTOM (2) and RIGHT (3).
 *
 * Every setter has a variant with an "override" flag. The theme passes true: the value is applied
 * but the style does not count as changed by hand. The plain setters mark the property in
 * modifiedFlag, so merge() keeps it when a new theme is merged in.
 */
public class Style {
    /**
     * Bits of modifiedFlag, one per property changed by hand.
     */
    public static final int FG_COLOR_MODIFIED = 0x1;
    public static final int BG_COLOR_MODIFIED = 0x2;
    public static final int FONT_MODIFIED = 0x4;
    public static final int BG_IMAGE_MODIFIED = 0x8;
    public static final int TRANSPARENCY_MODIFIED = 0x10;
    public static final int PADDING_MODIFIED = 0x20;
    public static final int MARGIN_MODIFIED = 0x40;
    public static final int BORDER_MODIFIED = 0x80;
    public static final int BACKGROUND_TYPE_MODIFIED = 0x100;
    public static final int BACKGROUND_ALIGNMENT_MODIFIED = 0x200;
    public static final int BACKGROUND_GRADIENT_MODIFIED = 0x400;
    public static final int PAINTER_MODIFIED = 0x800;
    public static final int BG_SELECTION_COLOR_MODIFIED = 0x1000;
    public static final int FG_SELECTION_COLOR_MODIFIED = 0x2000;
    /**
     * TMLabel tests this bit to know whether its icon came from the theme.
     */
    public static final int FG_IMAGE_MODIFIED = 0x4000;

    /**
     * Background types. The image types need a background image; the gradient types use the
     * gradient colours and centre; BACKGROUND_NONE paints only the colour.
     */
    public static final byte BACKGROUND_IMAGE_SCALED = 0;
    public static final byte BACKGROUND_IMAGE_TILE_BOTH = 1;
    public static final byte BACKGROUND_IMAGE_TILE_VERTICAL = 2;
    public static final byte BACKGROUND_IMAGE_ALIGNED = 3;
    public static final byte BACKGROUND_IMAGE_TILE_HORIZONTAL = 4;
    public static final byte BACKGROUND_GRADIENT_LINEAR_VERTICAL = 5;
    public static final byte BACKGROUND_GRADIENT_LINEAR_HORIZONTAL = 6;
    public static final byte BACKGROUND_GRADIENT_RADIAL = 7;
    public static final byte BACKGROUND_NONE = 10;

    /**
     * Alignments of an aligned background image.
     */
    public static final byte BACKGROUND_IMAGE_ALIGN_CENTER = 0;
    public static final byte BACKGROUND_IMAGE_ALIGN_TOP = 1;
    public static final byte BACKGROUND_IMAGE_ALIGN_BOTTOM = 2;
    public static final byte BACKGROUND_IMAGE_ALIGN_LEFT = 3;
    public static final byte BACKGROUND_IMAGE_ALIGN_RIGHT = 4;

    private static boolean s_compatibilityMode = true;

    private int m_fgColor = 0x000000;
    private int m_bgColor = 0xffffff;
    private int m_bgSelectionColor = 0x0000ff;
    private int m_fgSelectionColor = 0xffffff;
    /**
     * 0 is fully transparent (no background painted), 255 opaque. Opaque unless the theme or the
     * code says otherwise (callers clear it on labels and containers that must show through).
     */
    private int m_transparency = 255;
    private Font m_font;
    private Image m_bgImage;
    private Image m_fgImage;
    /**
     * Never null by default, so a pressed button can always ask for the pressed version.
     */
    private Border m_border = Border.createEmpty();
    private Painter m_bgPainter;
    private byte m_backgroundType = BACKGROUND_IMAGE_SCALED;
    private byte m_backgroundAlignment = BACKGROUND_IMAGE_ALIGN_CENTER;
    private int m_gradientStartColor;
    private int m_gradientEndColor;
    private int m_gradientRelativeX = 50;
    private int m_gradientRelativeY = 50;
    private int[] m_margin = new int[4];
    private int[] m_padding = new int[4];

    /**
     * The properties set by hand, one FOO_MODIFIED bit each.
     */
    public int modifiedFlag;

    private Vector m_listeners;

    public Style() {
    }

    /**
     * A copy of every value and of the modified bits; the listeners are not copied.
     */
    public Style(Style style) {
        m_fgColor = style.m_fgColor;
        m_bgColor = style.m_bgColor;
        m_bgSelectionColor = style.m_bgSelectionColor;
        m_fgSelectionColor = style.m_fgSelectionColor;
        m_transparency = style.m_transparency;
        m_font = style.m_font;
        m_bgImage = style.m_bgImage;
        m_fgImage = style.m_fgImage;
        m_border = style.m_border;
        m_bgPainter = style.m_bgPainter;
        m_backgroundType = style.m_backgroundType;
        m_backgroundAlignment = style.m_backgroundAlignment;
        m_gradientStartColor = style.m_gradientStartColor;
        m_gradientEndColor = style.m_gradientEndColor;
        m_gradientRelativeX = style.m_gradientRelativeX;
        m_gradientRelativeY = style.m_gradientRelativeY;
        System.arraycopy(style.m_margin, 0, m_margin, 0, 4);
        System.arraycopy(style.m_padding, 0, m_padding, 0, 4);
        modifiedFlag = style.modifiedFlag;
    }

    /**
     * With compatibility mode on, a selected style is derived from the plain one by swapping in
     * the selection colours (see UIManager.getComponentSelectedStyle).
     */
    public static void setStyleCompatibilityMode(boolean compatibilityMode) {
        s_compatibilityMode = compatibilityMode;
    }

    public static boolean isStyleCompatibilityMode() {
        return s_compatibilityMode;
    }

    /**
     * The component is told through styleChanged when a property of this style changes.
     */
    public void addStyleListener(Component c) {
        if (m_listeners == null) {
            m_listeners = new Vector();
        }
        if (!m_listeners.contains(c)) {
            m_listeners.addElement(c);
        }
    }

    public void removeStyleListener(Component c) {
        if (m_listeners != null) {
            m_listeners.removeElement(c);
        }
    }

    private void firePropertyChanged(String propertyName) {
        if (m_listeners == null) {
            return;
        }
        for (int i = 0; i < m_listeners.size(); i++) {
            ((Component) m_listeners.elementAt(i)).styleChanged(propertyName, this);
        }
    }

    /**
     * Records a change: by hand (override false) it sets the modified bit, and listeners hear of
     * it either way.
     */
    private void changed(int bit, boolean override, String propertyName) {
        if (!override) {
            modifiedFlag |= bit;
        }
        firePropertyChanged(propertyName);
    }

    public boolean isModified() {
        return modifiedFlag != 0;
    }

    /**
     * Takes from the given style every property that was not changed by hand here. Used when the
     * theme changes under a style that has local changes.
     */
    public void merge(Style style) {
        int flag = modifiedFlag;
        if ((flag & FG_COLOR_MODIFIED) == 0) {
            setFgColor(style.m_fgColor, true);
        }
        if ((flag & BG_COLOR_MODIFIED) == 0) {
            setBgColor(style.m_bgColor, true);
        }
        if ((flag & BG_SELECTION_COLOR_MODIFIED) == 0) {
            m_bgSelectionColor = style.m_bgSelectionColor;
        }
        if ((flag & FG_SELECTION_COLOR_MODIFIED) == 0) {
            m_fgSelectionColor = style.m_fgSelectionColor;
        }
        if ((flag & TRANSPARENCY_MODIFIED) == 0) {
            setBgTransparency(style.m_transparency, true);
        }
        if ((flag & FONT_MODIFIED) == 0) {
            setFont(style.m_font, true);
        }
        if ((flag & BG_IMAGE_MODIFIED) == 0) {
            setBgImage(style.m_bgImage, true);
        }
        if ((flag & FG_IMAGE_MODIFIED) == 0) {
            setFgImage(style.m_fgImage, true);
        }
        if ((flag & BORDER_MODIFIED) == 0) {
            setBorder(style.m_border, true);
        }
        if ((flag & PAINTER_MODIFIED) == 0) {
            m_bgPainter = style.m_bgPainter;
        }
        if ((flag & BACKGROUND_TYPE_MODIFIED) == 0) {
            setBackgroundType(style.m_backgroundType, true);
        }
        if ((flag & BACKGROUND_ALIGNMENT_MODIFIED) == 0) {
            setBackgroundAlignment(style.m_backgroundAlignment, true);
        }
        if ((flag & BACKGROUND_GRADIENT_MODIFIED) == 0) {
            m_gradientStartColor = style.m_gradientStartColor;
            m_gradientEndColor = style.m_gradientEndColor;
            m_gradientRelativeX = style.m_gradientRelativeX;
            m_gradientRelativeY = style.m_gradientRelativeY;
        }
        if ((flag & MARGIN_MODIFIED) == 0) {
            System.arraycopy(style.m_margin, 0, m_margin, 0, 4);
        }
        if ((flag & PADDING_MODIFIED) == 0) {
            System.arraycopy(style.m_padding, 0, m_padding, 0, 4);
        }
    }

    // ---- colours and transparency

    public int getFgColor() {
        return m_fgColor;
    }

    public void setFgColor(int fgColor) {
        setFgColor(fgColor, false);
    }

    public void setFgColor(int fgColor, boolean override) {
        if (m_fgColor != fgColor) {
            m_fgColor = fgColor;
            changed(FG_COLOR_MODIFIED, override, "fgColor");
        }
    }

    public int getBgColor() {
        return m_bgColor;
    }

    public void setBgColor(int bgColor) {
        setBgColor(bgColor, false);
    }

    public void setBgColor(int bgColor, boolean override) {
        if (m_bgColor != bgColor) {
            m_bgColor = bgColor;
            changed(BG_COLOR_MODIFIED, override, "bgColor");
        }
    }

    public int getBgSelectionColor() {
        return m_bgSelectionColor;
    }

    public void setBgSelectionColor(int bgSelectionColor) {
        m_bgSelectionColor = bgSelectionColor;
        changed(BG_SELECTION_COLOR_MODIFIED, false, "bgSelectionColor");
    }

    public int getFgSelectionColor() {
        return m_fgSelectionColor;
    }

    public void setFgSelectionColor(int fgSelectionColor) {
        m_fgSelectionColor = fgSelectionColor;
        changed(FG_SELECTION_COLOR_MODIFIED, false, "fgSelectionColor");
    }

    /**
     * @return 0 (transparent) to 255 (opaque), as a byte: opaque is (byte) 0xff
     */
    public byte getBgTransparency() {
        return (byte) m_transparency;
    }

    public void setBgTransparency(int transparency) {
        setBgTransparency(transparency, false);
    }

    /**
     * @throws IllegalArgumentException outside 0..255
     */
    public void setBgTransparency(int transparency, boolean override) {
        if (transparency < 0 || transparency > 255) {
            throw new IllegalArgumentException("Bg transparency must be between 0 and 255: " + transparency);
        }
        if (m_transparency != transparency) {
            m_transparency = transparency;
            changed(TRANSPARENCY_MODIFIED, override, "transparency");
        }
    }

    // ---- font and images

    /**
     * The style's font, or the toolkit default when none was set.
     */
    public Font getFont() {
        return m_font != null ? m_font : Font.getDefaultFont();
    }

    public void setFont(Font font) {
        setFont(font, false);
    }

    public void setFont(Font font, boolean override) {
        if (m_font != font) {
            m_font = font;
            changed(FONT_MODIFIED, override, "font");
        }
    }

    public Image getBgImage() {
        return m_bgImage;
    }

    public void setBgImage(Image bgImage) {
        setBgImage(bgImage, false);
    }

    public void setBgImage(Image bgImage, boolean override) {
        if (m_bgImage != bgImage) {
            m_bgImage = bgImage;
            changed(BG_IMAGE_MODIFIED, override, "bgImage");
        }
    }

    public Image getFgImage() {
        return m_fgImage;
    }

    public void setFgImage(Image fgImage) {
        setFgImage(fgImage, false);
    }

    public void setFgImage(Image fgImage, boolean override) {
        if (m_fgImage != fgImage) {
            m_fgImage = fgImage;
            changed(FG_IMAGE_MODIFIED, override, "fgImage");
        }
    }

    // ---- background type, alignment, gradient and painter

    public byte getBackgroundType() {
        return m_backgroundType;
    }

    public void setBackgroundType(byte backgroundType) {
        setBackgroundType(backgroundType, false);
    }

    public void setBackgroundType(byte backgroundType, boolean override) {
        if (m_backgroundType != backgroundType) {
            m_backgroundType = backgroundType;
            changed(BACKGROUND_TYPE_MODIFIED, override, "bgType");
        }
    }

    public byte getBackgroundAlignment() {
        return m_backgroundAlignment;
    }

    public void setBackgroundAlignment(byte alignment, boolean override) {
        if (m_backgroundAlignment != alignment) {
            m_backgroundAlignment = alignment;
            changed(BACKGROUND_ALIGNMENT_MODIFIED, override, "bgAlign");
        }
    }

    public int getBackgroundGradientStartColor() {
        return m_gradientStartColor;
    }

    public void setBackgroundGradientStartColor(int color, boolean override) {
        m_gradientStartColor = color;
        changed(BACKGROUND_GRADIENT_MODIFIED, override, "bgGradient");
    }

    public int getBackgroundGradientEndColor() {
        return m_gradientEndColor;
    }

    public void setBackgroundGradientEndColor(int color, boolean override) {
        m_gradientEndColor = color;
        changed(BACKGROUND_GRADIENT_MODIFIED, override, "bgGradient");
    }

    /**
     * The radial gradient's centre, in percent of the width.
     */
    public int getBackgroundGradientRelativeX() {
        return m_gradientRelativeX;
    }

    public void setBackgroundGradientRelativeX(int x, boolean override) {
        m_gradientRelativeX = x;
        changed(BACKGROUND_GRADIENT_MODIFIED, override, "bgGradient");
    }

    /**
     * The radial gradient's centre, in percent of the height.
     */
    public int getBackgroundGradientRelativeY() {
        return m_gradientRelativeY;
    }

    public void setBackgroundGradientRelativeY(int y, boolean override) {
        m_gradientRelativeY = y;
        changed(BACKGROUND_GRADIENT_MODIFIED, override, "bgGradient");
    }

    /**
     * The painter that draws the background instead of the colour and image, or null.
     */
    public Painter getBgPainter() {
        return m_bgPainter;
    }

    public void setBgPainter(Painter bgPainter) {
        m_bgPainter = bgPainter;
        changed(PAINTER_MODIFIED, false, "painter");
    }

    // ---- border

    public Border getBorder() {
        return m_border;
    }

    public void setBorder(Border border) {
        setBorder(border, false);
    }

    public void setBorder(Border border, boolean override) {
        if (m_border != border) {
            m_border = border;
            changed(BORDER_MODIFIED, override, "border");
        }
    }

    // ---- margins and paddings

    /**
     * @param side Component.TOP, LEFT, BOTTOM or RIGHT
     */
    public int getMargin(int side) {
        return m_margin[side];
    }

    /**
     * The margin of a side as seen in the given direction: in right-to-left LEFT and RIGHT swap.
     */
    public int getMargin(boolean rtl, int side) {
        return m_margin[mirror(rtl, side)];
    }

    public void setMargin(int side, int margin) {
        setMargin(side, margin, false);
    }

    public void setMargin(int side, int margin, boolean override) {
        if (m_margin[side] != margin) {
            m_margin[side] = margin;
            changed(MARGIN_MODIFIED, override, "margin");
        }
    }

    public void setMargin(int top, int bottom, int left, int right) {
        setMargin(Component.TOP, top);
        setMargin(Component.BOTTOM, bottom);
        setMargin(Component.LEFT, left);
        setMargin(Component.RIGHT, right);
    }

    public int getPadding(int side) {
        return m_padding[side];
    }

    /**
     * The padding of a side as seen in the given direction: in right-to-left LEFT and RIGHT swap.
     */
    public int getPadding(boolean rtl, int side) {
        return m_padding[mirror(rtl, side)];
    }

    public void setPadding(int side, int padding) {
        setPadding(side, padding, false);
    }

    public void setPadding(int side, int padding, boolean override) {
        if (m_padding[side] != padding) {
            m_padding[side] = padding;
            changed(PADDING_MODIFIED, override, "padding");
        }
    }

    public void setPadding(int top, int bottom, int left, int right) {
        setPadding(Component.TOP, top);
        setPadding(Component.BOTTOM, bottom);
        setPadding(Component.LEFT, left);
        setPadding(Component.RIGHT, right);
    }

    private static int mirror(boolean rtl, int side) {
        if (rtl) {
            if (side == Component.LEFT) {
                return Component.RIGHT;
            }
            if (side == Component.RIGHT) {
                return Component.LEFT;
            }
        }
        return side;
    }
}
