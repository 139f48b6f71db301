package com.sun.lwuit.plaf;

import com.sun.lwuit.Button;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.TextField;
import com.sun.lwuit.geom.Dimension;

/**
 * The look and feel that draws components from their styles: the text in the style's font and
 * foreground colour (the disable colour when disabled), icons beside or above the text, text areas
 * row by row, and scroll bars in the "Scroll" and "ScrollThumb" styles. Sides follow the component's
 * direction: in right-to-left the icon and the scroll bar move to the left.
 */
public class DefaultLookAndFeel extends LookAndFeel {
    /**
     * The icons of the soft button commands: select, cancel, menu.
     */
    private Image[] m_menuIcons = new Image[3];
    private boolean m_bidiAlgorithm;

    /**
     * Draws a button like a label, with the icon of its state.
     */
    public void drawButton(Graphics g, Button b) {
        drawLabel(g, b, b.getIconFromState());
    }

    public Dimension getButtonPreferredSize(Button b) {
        return getLabelPreferredSize(b);
    }

    public void drawLabel(Graphics g, Label l) {
        drawLabel(g, l, l.getIcon());
    }

    /**
     * Draws the icon and the text: side by side or one above the other (the label's text
     * position), separated by the label's gap, the pair placed by the label's alignment and
     * vertical alignment inside the paddings. In right-to-left, left and right trade places.
     */
    private void drawLabel(Graphics g, Label l, Image icon) {
        Style style = l.getStyle();
        setFG(g, l);
        boolean rtl = l.isRTL();
        Font font = style.getFont();
        String text = l.getText();
        boolean hasText = text != null && text.length() > 0;
        int padLeft = style.getPadding(rtl, Component.LEFT);
        int padTop = style.getPadding(Component.TOP);
        int innerW = l.getWidth() - padLeft - style.getPadding(rtl, Component.RIGHT);
        int innerH = l.getHeight() - padTop - style.getPadding(Component.BOTTOM);
        int textPos = mirror(rtl, l.getTextPosition());
        boolean beside = textPos == Component.LEFT || textPos == Component.RIGHT;

        int iconW = icon != null ? icon.getWidth() : 0;
        int iconH = icon != null ? icon.getHeight() : 0;
        int gap = icon != null && hasText ? l.getGap() : 0;
        int textSpaceW = Math.max(0, beside ? innerW - iconW - gap : innerW);
        int textW = hasText ? Math.min(font.stringWidth(text), textSpaceW) : 0;
        int textH = hasText ? font.getHeight() : 0;
        int contentW = beside ? iconW + gap + textW : Math.max(iconW, textW);
        int contentH = beside ? Math.max(iconH, textH) : iconH + gap + textH;

        int x = l.getX() + padLeft + offset(mirror(rtl, l.getAlignment()), innerW - contentW);
        int y = l.getY() + padTop + offset(l.getVerticalAlignment(), innerH - contentH);
        int iconX;
        int iconY;
        int textX;
        int textY;
        if (beside) {
            iconY = y + (contentH - iconH) / 2;
            textY = y + (contentH - textH) / 2;
            if (textPos == Component.RIGHT) {
                iconX = x;
                textX = x + iconW + gap;
            } else {
                textX = x;
                iconX = x + textW + gap;
            }
        } else {
            iconX = x + (contentW - iconW) / 2;
            textX = x + (contentW - textW) / 2;
            if (textPos == Component.BOTTOM) {
                iconY = y;
                textY = y + iconH + gap;
            } else {
                textY = y;
                iconY = y + textH + gap;
            }
        }
        if (icon != null) {
            g.drawImage(icon, iconX, iconY);
        }
        if (hasText) {
            drawLabelText(g, l, text, textX, textY, textSpaceW);
        }
    }

    /**
     * Where content starts in a space with the given free room: 0 for LEFT or TOP, half for
     * CENTER, all for RIGHT or BOTTOM.
     */
    private static int offset(int align, int free) {
        if (align == Component.CENTER) {
            return free / 2;
        }
        if (align == Component.RIGHT || align == Component.BOTTOM) {
            return free;
        }
        return 0;
    }

    private static int mirror(boolean rtl, int side) {
        if (rtl && side == Component.LEFT) {
            return Component.RIGHT;
        }
        if (rtl && side == Component.RIGHT) {
            return Component.LEFT;
        }
        return side;
    }

    /**
     * Draws a label's text at (x, y) within textSpaceW pixels. A running ticker shifts the text by
     * the label's shift and clips it to the space; otherwise a text too wide is clipped, ending
     * with "..." when the label asks for it.
     *
     * @return the width of the text drawn
     */
    protected int drawLabelText(Graphics g, Label l, String text, int x, int y, int textSpaceW) {
        Font font = l.getStyle().getFont();
        int textW = font.stringWidth(text);
        if (textW <= textSpaceW && !l.isTickerRunning()) {
            g.drawString(text, x, y);
            return textW;
        }
        int shift = 0;
        if (l.isTickerRunning()) {
            shift = l.getShiftText();
        } else if (l.isEndsWith3Points()) {
            text = cutText(text, font, textSpaceW);
            textW = font.stringWidth(text);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, textSpaceW, font.getHeight());
        g.drawString(text, x - shift, y);
        g.setClip(cx, cy, cw, ch);
        return Math.min(textW, textSpaceW);
    }

    /**
     * The longest start of the text that fits with "..." after it.
     */
    private static String cutText(String text, Font font, int width) {
        int dotsW = font.stringWidth("...");
        int len = text.length();
        while (len > 0 && font.substringWidth(text, 0, len) + dotsW > width) {
            len--;
        }
        return len == 0 ? "" : text.substring(0, len) + "...";
    }

    /**
     * The icon and the text beside or above each other with the gap, plus the paddings.
     */
    public Dimension getLabelPreferredSize(Label l) {
        Style style = l.getStyle();
        Font font = style.getFont();
        Image icon = l.getIcon();
        String text = l.getText();
        boolean hasText = text != null && text.length() > 0;
        int w = hasText ? font.stringWidth(text) : 0;
        int h = hasText ? font.getHeight() : 0;
        if (icon != null) {
            int gap = hasText ? l.getGap() : 0;
            int pos = l.getTextPosition();
            if (pos == Component.LEFT || pos == Component.RIGHT) {
                w += icon.getWidth() + gap;
                h = Math.max(h, icon.getHeight());
            } else {
                w = Math.max(w, icon.getWidth());
                h += icon.getHeight() + gap;
            }
        }
        return new Dimension(w + style.getPadding(Component.LEFT) + style.getPadding(Component.RIGHT),
                h + style.getPadding(Component.TOP) + style.getPadding(Component.BOTTOM));
    }

    /**
     * Draws each row of the text area below the previous one, separated by the rows gap, aligned
     * to the right when the area's absolute alignment is RIGHT.
     */
    public void drawTextArea(Graphics g, TextArea ta) {
        setFG(g, ta);
        Style style = ta.getStyle();
        Font font = style.getFont();
        boolean password = (ta.getConstraint() & TextArea.PASSWORD) != 0;
        int lines = ta.getLines();
        int x = ta.getX() + style.getPadding(ta.isRTL(), Component.LEFT);
        int right = ta.getX() + ta.getWidth() - style.getPadding(ta.isRTL(), Component.RIGHT);
        int y = ta.getY() + style.getPadding(Component.TOP);
        int rowH = font.getHeight() + ta.getRowsGap();
        boolean alignRight = ta.getAbsoluteAlignment() == Component.RIGHT;
        for (int i = 0; i < lines; i++) {
            String row = ta.getTextAt(i);
            if (password) {
                row = mask(row);
            }
            int rowX = alignRight ? right - font.stringWidth(row) : x;
            g.drawString(row, rowX, y + i * rowH);
        }
    }

    /**
     * Width: the columns times the widest character (at least the text for a single row).
     * Height: the rows and the gaps between them.
     */
    public Dimension getTextAreaSize(TextArea ta, boolean pref) {
        Style style = ta.getStyle();
        Font font = style.getFont();
        int w = font.charWidth(TextArea.getWidestChar()) * ta.getColumns();
        if (ta.getRows() == 1 && ta.getText() != null) {
            w = Math.max(w, font.stringWidth(ta.getText()));
        }
        int rows = pref ? ta.getActualRows() : ta.getLines();
        int h = Math.max(0, (font.getHeight() + ta.getRowsGap()) * rows - ta.getRowsGap());
        return new Dimension(w + style.getPadding(Component.LEFT) + style.getPadding(Component.RIGHT),
                h + style.getPadding(Component.TOP) + style.getPadding(Component.BOTTOM));
    }

    /**
     * Draws the field's text on one line (masked for passwords), from the right in right-to-left.
     */
    public void drawTextField(Graphics g, TextField tf) {
        setFG(g, tf);
        Style style = tf.getStyle();
        Font font = style.getFont();
        String text = getTextFieldString(tf);
        int y = tf.getY() + style.getPadding(Component.TOP);
        int x;
        if (tf.isRTL()) {
            x = tf.getX() + tf.getWidth() - style.getPadding(true, Component.RIGHT) - font.stringWidth(text);
        } else {
            x = tf.getX() + style.getPadding(Component.LEFT);
        }
        g.drawString(text, x, y);
    }

    public Dimension getTextFieldPreferredSize(TextField tf) {
        return getTextAreaSize(tf, true);
    }

    /**
     * Draws the cursor as a line one font high after the characters before the cursor position.
     */
    public void drawTextFieldCursor(Graphics g, TextField tf) {
        Style style = tf.getStyle();
        Font font = style.getFont();
        String text = getTextFieldString(tf);
        int pos = Math.max(0, Math.min(tf.getCursorPosition(), text.length()));
        int y = tf.getY() + style.getPadding(Component.TOP);
        int x;
        if (tf.isRTL()) {
            int textRight = tf.getX() + tf.getWidth() - style.getPadding(true, Component.RIGHT);
            x = textRight - font.substringWidth(text, 0, pos);
        } else {
            x = tf.getX() + style.getPadding(Component.LEFT) + font.substringWidth(text, 0, pos);
        }
        int oldColor = g.getColor();
        g.setColor(style.getFgColor());
        g.drawLine(x, y, x, y + font.getHeight() - 1);
        g.setColor(oldColor);
    }

    /**
     * The text a field shows: its text, with every character replaced by '*' for a password.
     */
    public String getTextFieldString(TextField tf) {
        String text = tf.getText();
        if (text == null) {
            return "";
        }
        if ((tf.getConstraint() & TextArea.PASSWORD) != 0) {
            return mask(text);
        }
        return text;
    }

    private static String mask(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * Paints the track in the "Scroll" style and the thumb in the "ScrollThumb" style along the
     * right edge (left in right-to-left).
     */
    public void drawVerticalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio) {
        int w = Math.max(2, getVerticalScrollWidth());
        int x = c.isRTL() ? c.getX() : c.getX() + c.getWidth() - w;
        int y = c.getY();
        int h = c.getHeight();
        int oldColor = g.getColor();
        fillScroll(g, "Scroll", false, x, y, w, h);
        fillScroll(g, "ScrollThumb", true, x, y + (int) (h * offsetRatio), w, Math.max(1, (int) (h * blockSizeRatio)));
        g.setColor(oldColor);
    }

    /**
     * Paints the track and the thumb along the bottom edge.
     */
    public void drawHorizontalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio) {
        int h = Math.max(2, getHorizontalScrollHeight());
        int x = c.getX();
        int y = c.getY() + c.getHeight() - h;
        int w = c.getWidth();
        int offset = (int) (w * offsetRatio);
        int block = Math.max(1, (int) (w * blockSizeRatio));
        if (c.isRTL()) {
            offset = w - offset - block;
        }
        int oldColor = g.getColor();
        fillScroll(g, "HorizontalScroll", false, x, y, w, h);
        fillScroll(g, "HorizontalScrollThumb", true, x + offset, y, block, h);
        g.setColor(oldColor);
    }

    /**
     * Fills the area in the style's background colour (the track) or foreground colour (the
     * thumb), at the style's transparency.
     */
    private void fillScroll(Graphics g, String uiid, boolean thumb, int x, int y, int w, int h) {
        Style s = UIManager.getInstance().getComponentStyle(uiid);
        int alpha = s.getBgTransparency() & 0xff;
        if (alpha == 0) {
            return;
        }
        g.setColor(thumb ? s.getFgColor() : s.getBgColor());
        if (alpha == 255) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillRect(x, y, w, h, (byte) alpha);
        }
    }

    /**
     * The margins and paddings across the "Scroll" style.
     */
    public int getVerticalScrollWidth() {
        Style s = UIManager.getInstance().getComponentStyle("Scroll");
        return s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT)
                + s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT);
    }

    /**
     * The margins and paddings down the "HorizontalScroll" style.
     */
    public int getHorizontalScrollHeight() {
        Style s = UIManager.getInstance().getComponentStyle("HorizontalScroll");
        return s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM)
                + s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM);
    }

    /**
     * Sets the component's font and foreground colour on the graphics; the disable colour for a
     * disabled component.
     */
    protected void setFG(Graphics g, Component c) {
        Style s = c.getStyle();
        g.setFont(s.getFont());
        g.setColor(c.isEnabled() ? s.getFgColor() : getDisableColor());
    }

    /**
     * The soft button icons: select, cancel, menu. Unset icons are null.
     */
    public Image[] getMenuIcons() {
        return m_menuIcons;
    }

    /**
     * Whether text is reordered for right-to-left display before it is drawn.
     */
    public boolean isBidiAlgorithm() {
        return m_bidiAlgorithm;
    }

    public void setBidiAlgorithm(boolean bidiAlgorithm) {
        m_bidiAlgorithm = bidiAlgorithm;
    }
}
