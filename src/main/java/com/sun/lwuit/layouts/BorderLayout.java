package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

/**
 * Five places: north and south take the full width at their preferred height, east and west take
 * the height left between them at their preferred width, and the center gets the rest. In a
 * right-to-left container east and west trade sides. Each place holds one component; adding
 * another to a place removes the previous one from the container.
 */
public class BorderLayout extends Layout {
    public static final String CENTER = "Center";
    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String EAST = "East";
    public static final String WEST = "West";
    /**
     * A center that keeps its preferred width and is centred on the whole container width.
     */
    public static final String CENTER_TO_DISPLAY = "CenterToDisplay";

    protected Component north;
    protected Component south;
    protected Component east;
    protected Component west;
    protected Component center;
    private boolean m_centerToDisplay;

    /**
     * @throws IllegalArgumentException for a name other than the five constants
     */
    public void addLayoutComponent(Object name, Component comp, Container c) {
        Component previous;
        if (CENTER.equals(name) || CENTER_TO_DISPLAY.equals(name)) {
            previous = center;
            center = comp;
            m_centerToDisplay = CENTER_TO_DISPLAY.equals(name);
        } else if (NORTH.equals(name)) {
            previous = north;
            north = comp;
        } else if (SOUTH.equals(name)) {
            previous = south;
            south = comp;
        } else if (EAST.equals(name)) {
            previous = east;
            east = comp;
        } else if (WEST.equals(name)) {
            previous = west;
            west = comp;
        } else {
            throw new IllegalArgumentException("cannot add to layout: unknown constraint: " + name);
        }
        if (previous != null && previous != comp) {
            c.removeComponent(previous);
        }
    }

    public void removeLayoutComponent(Component comp) {
        if (comp == center) {
            center = null;
        } else if (comp == north) {
            north = null;
        } else if (comp == south) {
            south = null;
        } else if (comp == east) {
            east = null;
        } else if (comp == west) {
            west = null;
        }
    }

    public Object getComponentConstraint(Component comp) {
        if (comp == center) {
            return m_centerToDisplay ? CENTER_TO_DISPLAY : CENTER;
        } else if (comp == north) {
            return NORTH;
        } else if (comp == south) {
            return SOUTH;
        } else if (comp == east) {
            return EAST;
        } else if (comp == west) {
            return WEST;
        }
        return null;
    }

    public void layoutContainer(Container target) {
        Style s = target.getStyle();
        int top = s.getPadding(Component.TOP);
        int bottom = target.getLayoutHeight() - target.getBottomGap() - s.getPadding(Component.BOTTOM);
        int left = s.getPadding(Component.LEFT);
        int right = target.getLayoutWidth() - target.getSideGap() - s.getPadding(Component.RIGHT);
        int targetWidth = target.getWidth();
        int targetHeight = target.getHeight();
        boolean rtl = target.isRTL();
        if (rtl) {
            // the scroll bar is on the left
            left += target.getSideGap();
            right += target.getSideGap();
        }
        if (north != null) {
            s = north.getStyle();
            positionTopBottom(north, right, left, targetHeight);
            north.setY(top + s.getMargin(Component.TOP));
            top += north.getHeight() + s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
        }
        if (south != null) {
            s = south.getStyle();
            positionTopBottom(south, right, left, targetHeight);
            south.setY(bottom - south.getHeight() - s.getMargin(Component.BOTTOM));
            bottom -= south.getHeight() + s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
        }
        Component realEast = rtl ? west : east;
        Component realWest = rtl ? east : west;
        if (realEast != null) {
            s = realEast.getStyle();
            positionLeftRight(realEast, targetWidth, bottom, top);
            realEast.setX(right - realEast.getWidth() - s.getMargin(rtl, Component.RIGHT));
            right -= realEast.getWidth() + s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
        }
        if (realWest != null) {
            s = realWest.getStyle();
            positionLeftRight(realWest, targetWidth, bottom, top);
            realWest.setX(left + s.getMargin(rtl, Component.LEFT));
            left += realWest.getWidth() + s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
        }
        if (center != null) {
            s = center.getStyle();
            int w = right - left - s.getMargin(Component.LEFT) - s.getMargin(Component.RIGHT);
            int x = left + s.getMargin(rtl, Component.LEFT);
            if (m_centerToDisplay) {
                w = Math.min(w, center.getPreferredW());
                x = Math.max(x, Math.min((targetWidth - w) / 2, right - s.getMargin(rtl, Component.RIGHT) - w));
            }
            center.setWidth(w);
            center.setHeight(bottom - top - s.getMargin(Component.TOP) - s.getMargin(Component.BOTTOM));
            center.setX(x);
            center.setY(top + s.getMargin(Component.TOP));
        }
    }

    /**
     * Sizes and places a north or south component horizontally: the width between left and right
     * less its margins, its preferred height (at most targetHeight). The caller sets its y.
     */
    public void positionTopBottom(Component c, int right, int left, int targetHeight) {
        Style s = c.getStyle();
        boolean rtl = c.getParent() != null && c.getParent().isRTL();
        c.setWidth(right - left - s.getMargin(Component.LEFT) - s.getMargin(Component.RIGHT));
        c.setHeight(Math.min(targetHeight, c.getPreferredH()));
        c.setX(left + s.getMargin(rtl, Component.LEFT));
    }

    /**
     * Sizes and places an east or west component vertically: its preferred width (at most
     * targetWidth), the height between top and bottom less its margins. The caller sets its x.
     */
    public void positionLeftRight(Component c, int targetWidth, int bottom, int top) {
        Style s = c.getStyle();
        c.setWidth(Math.min(targetWidth, c.getPreferredW()));
        c.setHeight(bottom - top - s.getMargin(Component.TOP) - s.getMargin(Component.BOTTOM));
        c.setY(top + s.getMargin(Component.TOP));
    }

    /**
     * Width: the widest of north, south and the row west + center + east. Height: north, south
     * and the tallest of that row. Margins and the container's paddings are included.
     */
    public Dimension getPreferredSize(Container parent) {
        int rowW = width(west) + width(center) + width(east);
        int rowH = Math.max(height(west), Math.max(height(center), height(east)));
        Style s = parent.getStyle();
        int w = Math.max(rowW, Math.max(width(north), width(south)))
                + s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT);
        int h = rowH + height(north) + height(south)
                + s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM);
        return new Dimension(w, h);
    }

    private static int width(Component c) {
        if (c == null) {
            return 0;
        }
        Style s = c.getStyle();
        return c.getPreferredW() + s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
    }

    private static int height(Component c) {
        if (c == null) {
            return 0;
        }
        Style s = c.getStyle();
        return c.getPreferredH() + s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
    }
}
