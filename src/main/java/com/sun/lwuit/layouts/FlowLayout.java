package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

/**
 * Places the children in rows at their preferred sizes, starting a new row when the next child
 * does not fit the width. Each row is aligned to the left, the center or the right; a
 * right-to-left container fills its rows from the right and mirrors left and right alignment.
 */
public class FlowLayout extends Layout {
    private int m_orientation;

    /**
     * Rows aligned to the start side.
     */
    public FlowLayout() {
        this(Component.LEFT);
    }

    /**
     * @param orientation Component.LEFT, CENTER or RIGHT
     */
    public FlowLayout(int orientation) {
        m_orientation = orientation;
    }

    public void layoutContainer(Container parent) {
        Style s = parent.getStyle();
        boolean rtl = parent.isRTL();
        int left = s.getPadding(rtl, Component.LEFT);
        if (rtl) {
            left += parent.getSideGap();
        }
        int width = parent.getLayoutWidth() - parent.getSideGap() - s.getPadding(Component.LEFT)
                - s.getPadding(Component.RIGHT);
        int y = s.getPadding(Component.TOP);
        int count = parent.getComponentCount();
        int rowStart = 0;
        int rowW = 0;
        int rowH = 0;
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            int w = c.getPreferredW();
            int h = c.getPreferredH();
            c.setWidth(w);
            c.setHeight(h);
            w += cs.getMargin(Component.LEFT) + cs.getMargin(Component.RIGHT);
            h += cs.getMargin(Component.TOP) + cs.getMargin(Component.BOTTOM);
            if (rowW + w > width && i > rowStart) {
                placeRow(parent, rowStart, i, left, width - rowW, y, rtl);
                y += rowH;
                rowStart = i;
                rowW = 0;
                rowH = 0;
            }
            rowW += w;
            rowH = Math.max(rowH, h);
        }
        if (rowStart < count) {
            placeRow(parent, rowStart, count, left, width - rowW, y, rtl);
        }
    }

    /**
     * Sets x and y of the children from..to-1, one row whose unused width is free.
     */
    private void placeRow(Container parent, int from, int to, int left, int free, int y, boolean rtl) {
        int align = m_orientation;
        if (rtl) {
            if (align == Component.LEFT) {
                align = Component.RIGHT;
            } else if (align == Component.RIGHT) {
                align = Component.LEFT;
            }
        }
        int x = left;
        if (align == Component.CENTER) {
            x += Math.max(0, free) / 2;
        } else if (align == Component.RIGHT) {
            x += Math.max(0, free);
        }
        for (int k = 0; k < to - from; k++) {
            // in right-to-left the first child is the rightmost
            Component c = parent.getComponentAt(rtl ? to - 1 - k : from + k);
            Style cs = c.getStyle();
            c.setX(x + cs.getMargin(rtl, Component.LEFT));
            c.setY(y + cs.getMargin(Component.TOP));
            x += c.getWidth() + cs.getMargin(Component.LEFT) + cs.getMargin(Component.RIGHT);
        }
    }

    /**
     * One row of all the children; when the container already has a width, the rows it wraps
     * into are stacked and the width is that of the widest row.
     */
    public Dimension getPreferredSize(Container parent) {
        Style s = parent.getStyle();
        int padW = s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT);
        int max = parent.getWidth() > 0 ? parent.getWidth() - padW : Integer.MAX_VALUE;
        int width = 0;
        int height = 0;
        int rowW = 0;
        int rowH = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            int w = c.getPreferredW() + cs.getMargin(Component.LEFT) + cs.getMargin(Component.RIGHT);
            int h = c.getPreferredH() + cs.getMargin(Component.TOP) + cs.getMargin(Component.BOTTOM);
            if (rowW + w > max && rowW > 0) {
                width = Math.max(width, rowW);
                height += rowH;
                rowW = 0;
                rowH = 0;
            }
            rowW += w;
            rowH = Math.max(rowH, h);
        }
        width = Math.max(width, rowW);
        height += rowH;
        return new Dimension(width + padW, height + s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM));
    }
}
