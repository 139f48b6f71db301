package com.sun.lwuit;

import com.sun.lwuit.geom.Rectangle;

/**
 * Paints a background (or anything else) into a rectangle, e.g. as a style's background painter.
 */
public interface Painter {

    /**
     * Paints into the rectangle of the graphics.
     */
    void paint(Graphics g, Rectangle rect);
}
