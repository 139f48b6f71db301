package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

/**
 * Equal cells in rows and columns, filled row by row; each child fills its cell less its margins.
 * More children than cells add rows. A right-to-left container fills each row from the right.
 */
public class GridLayout extends Layout {
    protected int rows;
    protected int columns;
    /**
     * When set, rows with no children take no room: the height is shared by the rows in use.
     */
    private boolean m_autoFit;

    public GridLayout(int rows, int columns) {
        this(rows, columns, false);
    }

    public GridLayout(int rows, int columns, boolean autoFit) {
        this.rows = rows;
        this.columns = columns;
        m_autoFit = autoFit;
    }

    /**
     * The rows the children take: at least rows (unless autoFit), more when they overflow.
     */
    private int usedRows(int count) {
        int needed = (count + cols() - 1) / cols();
        if (m_autoFit) {
            return Math.max(1, needed);
        }
        return Math.max(Math.max(1, rows), needed);
    }

    /**
     * The columns, at least one (a count of 0 is taken as 1).
     */
    private int cols() {
        return Math.max(1, columns);
    }

    public void layoutContainer(Container parent) {
        Style s = parent.getStyle();
        boolean rtl = parent.isRTL();
        int width = parent.getLayoutWidth() - parent.getSideGap() - s.getPadding(Component.LEFT)
                - s.getPadding(Component.RIGHT);
        int height = parent.getLayoutHeight() - parent.getBottomGap() - s.getPadding(Component.TOP)
                - s.getPadding(Component.BOTTOM);
        int x = s.getPadding(rtl, Component.LEFT);
        if (rtl) {
            x += parent.getSideGap();
        }
        int y = s.getPadding(Component.TOP);
        int count = parent.getComponentCount();
        int columns = cols();
        int cellW = width / columns;
        int cellH = height / usedRows(count);
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            int col = i % columns;
            if (rtl) {
                col = columns - 1 - col;
            }
            int mLeft = cs.getMargin(rtl, Component.LEFT);
            int mTop = cs.getMargin(Component.TOP);
            c.setWidth(cellW - cs.getMargin(Component.LEFT) - cs.getMargin(Component.RIGHT));
            c.setHeight(cellH - mTop - cs.getMargin(Component.BOTTOM));
            c.setX(x + col * cellW + mLeft);
            c.setY(y + (i / columns) * cellH + mTop);
        }
    }

    /**
     * The largest preferred cell (with margins) times the columns and the used rows, plus the
     * container's paddings.
     */
    public Dimension getPreferredSize(Container parent) {
        int cellW = 0;
        int cellH = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style cs = c.getStyle();
            cellW = Math.max(cellW, c.getPreferredW() + cs.getMargin(Component.LEFT) + cs.getMargin(Component.RIGHT));
            cellH = Math.max(cellH, c.getPreferredH() + cs.getMargin(Component.TOP) + cs.getMargin(Component.BOTTOM));
        }
        Style s = parent.getStyle();
        return new Dimension(cellW * cols() + s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT),
                cellH * usedRows(count) + s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM));
    }
}
