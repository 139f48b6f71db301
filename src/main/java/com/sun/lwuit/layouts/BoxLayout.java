/*
 * Lays the children out in one pass: layoutContainer walks them in order inside the container's
 * paddings and gaps, keeping a running offset along the axis that includes each child's margins,
 * and getPreferredSize walks them the same way, summing sizes along the axis and keeping the
 * largest across it.
 */
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

/**
 * Places the children one after the other at their preferred size along the axis, each
 * stretched across the container on the other axis. Along the X axis a right-to-left container
 * starts at the right.
 */
public class BoxLayout extends Layout {
    public static final int X_AXIS = 1;
    public static final int Y_AXIS = 2;

    /**
     * Any value other than Y_AXIS is laid out as the X axis, since both methods test only for
     * Y_AXIS.
     */
    private int m_axis;

    /**
     * @param axis X_AXIS or Y_AXIS
     */
    public BoxLayout(int axis) {
        m_axis = axis;
    }

    public void layoutContainer(Container parent) {
        Style s = parent.getStyle();
        boolean rtl = parent.isRTL();
        int padLeft = s.getPadding(rtl, Component.LEFT);
        // Children are not shrunk when their total exceeds this area, so the last ones can extend
        // past it.
        int width = parent.getLayoutWidth() - parent.getSideGap() - padLeft - s.getPadding(rtl, Component.RIGHT);
        int height = parent.getLayoutHeight() - parent.getBottomGap() - s.getPadding(Component.TOP)
                - s.getPadding(Component.BOTTOM);
        int x = padLeft;
        // In right-to-left the side gap is left free on the left, so content starts after it as
        // well as after the padding.
        if (rtl) {
            x += parent.getSideGap();
        }
        int y = s.getPadding(Component.TOP);
        // distance already used along the axis
        int pos = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            int mLeft = cs.getMargin(rtl, Component.LEFT);
            int mRight = cs.getMargin(rtl, Component.RIGHT);
            int mTop = cs.getMargin(Component.TOP);
            int mBottom = cs.getMargin(Component.BOTTOM);
            if (m_axis == Y_AXIS) {
                c.setWidth(width - mLeft - mRight);
                c.setHeight(c.getPreferredH());
                c.setX(x + mLeft);
                // With a top padding of 5 and two children 20 high with margins 2 and 3, they land
                // at y 7 and 32.
                c.setY(y + pos + mTop);
                pos += c.getHeight() + mTop + mBottom;
            } else {
                c.setWidth(c.getPreferredW());
                c.setHeight(height - mTop - mBottom);
                if (rtl) {
                    // With x 0 and width 100, a first child 30 wide with right margin 4 lands at x
                    // 66, its margin ending at the right edge.
                    c.setX(x + width - pos - mRight - c.getWidth());
                } else {
                    c.setX(x + pos + mLeft);
                }
                c.setY(y + mTop);
                pos += c.getWidth() + mLeft + mRight;
            }
        }
    }

    /**
     * Along the axis the sum of the children's preferred sizes, across it the largest, with
     * margins and the container's paddings.
     */
    public Dimension getPreferredSize(Container parent) {
        int along = 0;
        int across = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            int w = c.getPreferredW() + cs.getMargin(Component.LEFT) + cs.getMargin(Component.RIGHT);
            int h = c.getPreferredH() + cs.getMargin(Component.TOP) + cs.getMargin(Component.BOTTOM);
            if (m_axis == Y_AXIS) {
                along += h;
                across = Math.max(across, w);
            } else {
                along += w;
                across = Math.max(across, h);
            }
        }
        Style s = parent.getStyle();
        int padW = s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT);
        int padH = s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM);
        // On the Y axis the summed heights become the height and the widest child the width; the X
        // axis swaps them.
        if (m_axis == Y_AXIS) {
            return new Dimension(across + padW, along + padH);
        }
        return new Dimension(along + padW, across + padH);
    }
}
