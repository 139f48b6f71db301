package com.sun.lwuit.plaf;

import com.sun.lwuit.Button;
import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.TextField;
import com.sun.lwuit.geom.Dimension;

/**
 * Draws and sizes the components that leave their look to the theme: labels, buttons, text
 * areas and fields and scroll bars. It also holds the global look settings (direction, soft
 * button order, smooth scrolling, the colour of disabled components). The installed one is
 * UIManager.getInstance().getLookAndFeel().
 */
public abstract class LookAndFeel {
    private boolean m_rtl;
    private boolean m_reverseSoftButtons;
    private boolean m_defaultSmoothScrolling = true;
    private int m_disableColor = 0xcccccc;

    /**
     * Called when a component is set up, so the look and feel can adjust it.
     */
    public void bind(Component cmp) {
    }

    public abstract void drawButton(Graphics g, Button b);

    public abstract Dimension getButtonPreferredSize(Button b);

    public abstract void drawLabel(Graphics g, Label l);

    public abstract Dimension getLabelPreferredSize(Label l);

    public abstract void drawTextArea(Graphics g, TextArea ta);

    /**
     * @param pref true for the preferred size (rows the text needs), false for the size of the
     * lines already split
     */
    public abstract Dimension getTextAreaSize(TextArea ta, boolean pref);

    public abstract void drawTextField(Graphics g, TextField tf);

    public abstract Dimension getTextFieldPreferredSize(TextField tf);

    public abstract void drawTextFieldCursor(Graphics g, TextField tf);

    /**
     * Draws a vertical scroll bar along the component's side.
     * @param offsetRatio where the visible part starts, 0 to 1 of the whole
     * @param blockSizeRatio the visible part, 0 to 1 of the whole
     */
    public abstract void drawVerticalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio);

    public abstract void drawHorizontalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio);

    /**
     * The width that a vertical scroll bar takes from a scrollable component.
     */
    public abstract int getVerticalScrollWidth();

    public abstract int getHorizontalScrollHeight();

    public boolean isRTL() {
        return m_rtl;
    }

    public void setRTL(boolean rtl) {
        m_rtl = rtl;
    }

    /**
     * True when the soft buttons trade places (the menu command on the other side).
     */
    public boolean isReverseSoftButtons() {
        return m_reverseSoftButtons;
    }

    public void setReverseSoftButtons(boolean reverseSoftButtons) {
        m_reverseSoftButtons = reverseSoftButtons;
    }

    /**
     * Whether new scrollable components scroll smoothly.
     */
    public boolean isDefaultSmoothScrolling() {
        return m_defaultSmoothScrolling;
    }

    public void setDefaultSmoothScrolling(boolean defaultSmoothScrolling) {
        m_defaultSmoothScrolling = defaultSmoothScrolling;
    }

    /**
     * The foreground colour of disabled components.
     */
    public int getDisableColor() {
        return m_disableColor;
    }

    public void setDisableColor(int disableColor) {
        m_disableColor = disableColor;
    }
}
