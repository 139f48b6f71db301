package com.sun.lwuit.geom;

/**
 * A position and a size: the bounds of a component or an area to paint or to scroll to.
 */
public class Rectangle {
    private int x;
    private int y;
    private Dimension size;

    public Rectangle() {
        size = new Dimension();
    }

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        size = new Dimension(width, height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return size.getWidth();
    }

    public int getHeight() {
        return size.getHeight();
    }

    public Dimension getSize() {
        return size;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        size.setWidth(width);
    }

    public void setHeight(int height) {
        size.setHeight(height);
    }

    /**
     * Sets the position and the size at once.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        size.setWidth(width);
        size.setHeight(height);
    }

    /**
     * True when the point lies inside; the right and bottom edges are outside.
     */
    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + size.getWidth() && py < y + size.getHeight();
    }

    public boolean intersects(Rectangle r) {
        return intersects(x, y, size.getWidth(), size.getHeight(), r.x, r.y, r.getWidth(), r.getHeight());
    }

    /**
     * True when the two areas overlap by at least one pixel. An empty area (width or height 0 or
     * less) overlaps nothing, and areas that only touch at an edge do not overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public String toString() {
        return "x = " + x + " y = " + y + " " + size;
    }
}
