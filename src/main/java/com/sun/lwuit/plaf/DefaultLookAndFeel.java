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
 * foreground colour (the disable colour when disabled), icons beside the text, text areas row by
 * row, and scroll bars in the "Scroll" and "ScrollThumb" styles. Sides follow the component's
 * direction: in right-to-left the icon and the scroll bar move to the left.
 */
public class DefaultLookAndFeel extends LookAndFeel {
    /**
     * The icons of the soft button commands: select, cancel, menu.
     */
    private Image[] m_menuIcons = new Image[3];
    private boolean m_bidiAlgorithm;

    /**
     * Space between an icon and its text.
     */
    private static final int ICON_GAP = 2;

    /**
     * The password flag of a text area's constraint (the MIDP value of TextArea.PASSWORD).
     */
    private static final int PASSWORD = 0x10000;

    public void drawButton(Graphics g, Button b) {
        drawLabel(g, b);
    }

    public Dimension getButtonPreferredSize(Button b) {
        return getLabelPreferredSize(b);
    }

    /**
     * Draws the icon and the text side by side, both centred vertically. In right-to-left the
     * icon is on the right and the pair is aligned to the right. Text that does not fit is cut
     * by drawLabelText.
     */
    public void drawLabel(Graphics g, Label l) {
        Style style = l.getStyle();
        setFG(g, l);
        boolean rtl = l.isRTL();
        Font font = style.getFont();
        Image icon = l.getIcon();
        String text = l.getText();
        int padLeft = style.getPadding(rtl, Component.LEFT);
        int padRight = style.getPadding(rtl, Component.RIGHT);
        int padTop = style.getPadding(Component.TOP);
        int padBottom = style.getPadding(Component.BOTTOM);
        int innerX = l.getX() + padLeft;
        int innerW = l.getWidth() - padLeft - padRight;
        int innerY = l.getY() + padTop;
        int innerH = l.getHeight() - padTop - padBottom;

        int iconW = icon != null ? icon.getWidth() : 0;
        int gap = icon != null && text != null && text.length() > 0 ? ICON_GAP : 0;
        int textSpaceW = Math.max(0, innerW - iconW - gap);
        int textW = text != null ? Math.min(font.stringWidth(text), textSpaceW) : 0;
        int contentW = iconW + gap + textW;
        int x = rtl ? innerX + innerW - contentW : innerX;
        if (icon != null) {
            int iconX = rtl ? x + textW + gap : x;
            g.drawImage(icon, iconX, innerY + (innerH - icon.getHeight()) / 2);
        }
        if (text != null && text.length() > 0) {
            int textX = rtl ? x : x + iconW + gap;
            drawLabelText(g, l, text, textX, innerY + (innerH - font.getHeight()) / 2, textSpaceW);
        }
    }

    /**
     * Draws a label's text at (x, y) within textSpaceW pixels. A running ticker shifts the text by
     * the label's shift and clips it to the space; otherwise a text too wide ends with "...".
     *
     * @return the width of the text drawn
     */
    protected int drawLabelText(Graphics g, Label l, String text, int x, int y, int textSpaceW) {
        Font font = l.getStyle().getFont();
        int textW = font.stringWidth(text);
        if (l.isTickerRunning()) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, textSpaceW, font.getHeight());
            g.drawString(text, x - l.getShiftText(), y);
            g.setClip(cx, cy, cw, ch);
            return Math.min(textW, textSpaceW);
        }
        if (textW > textSpaceW) {
            text = cutText(text, font, textSpaceW);
            textW = font.stringWidth(text);
        }
        g.drawString(text, x, y);
        return textW;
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

    public Dimension getLabelPreferredSize(Label l) {
        Style style = l.getStyle();
        Font font = style.getFont();
        Image icon = l.getIcon();
        String text = l.getText();
        boolean hasText = text != null && text.length() > 0;
        int w = hasText ? font.stringWidth(text) : 0;
        int h = hasText ? font.getHeight() : 0;
        if (icon != null) {
            w += icon.getWidth() + (hasText ? ICON_GAP : 0);
            h = Math.max(h, icon.getHeight());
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
        boolean password = (ta.getConstraint() & PASSWORD) != 0;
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
        if ((tf.getConstraint() & PASSWORD) != 0) {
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
        fillScroll(g, "Scroll", x, y, w, h);
        fillScroll(g, "ScrollThumb", x, y + (int) (h * offsetRatio), w, Math.max(1, (int) (h * blockSizeRatio)));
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
        fillScroll(g, "HorizontalScroll", x, y, w, h);
        fillScroll(g, "HorizontalScrollThumb", x + offset, y, block, h);
        g.setColor(oldColor);
    }

    private void fillScroll(Graphics g, String uiid, int x, int y, int w, int h) {
        Style s = UIManager.getInstance().getComponentStyle(uiid);
        if (s.getBgTransparency() == 0) {
            return;
        }
        g.setColor(s.getBgColor());
        if (s.getBgTransparency() == 255) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillRect(x, y, w, h, (byte) s.getBgTransparency());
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
