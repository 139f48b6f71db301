package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;

/**
 * An absolute layout: each child stays at the x and y its caller set and takes its preferred
 * size. Subclasses (ScreenLayout, ScreenTouchLayout, CarouselLayout, CurtainLayout) place the
 * children themselves.
 */
public class XYLayout extends Layout {

    public XYLayout() {
    }

    /**
     * {@inheritDoc}
     */
    public void layoutContainer(Container parent) {
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            c.setWidth(c.getPreferredW());
            c.setHeight(c.getPreferredH());
        }
    }

    /**
     * The box from the container's origin to the farthest right and bottom edge of a child (with
     * its margin), plus the container's right and bottom paddings.
     */
    public Dimension getPreferredSize(Container parent) {
        int w = 0;
        int h = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            Style s = c.getStyle();
            w = Math.max(w, c.getX() + c.getPreferredW() + s.getMargin(Component.RIGHT));
            h = Math.max(h, c.getY() + c.getPreferredH() + s.getMargin(Component.BOTTOM));
        }
        Style s = parent.getStyle();
        return new Dimension(w + s.getPadding(Component.RIGHT), h + s.getPadding(Component.BOTTOM));
    }
}
