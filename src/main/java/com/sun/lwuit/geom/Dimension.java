package com.sun.lwuit.geom;

/**
 * A width and a height, used for preferred sizes and component sizes.
 */
public class Dimension {
    private int width;
    private int height;

    /**
     * An empty dimension of 0 by 0.
     */
    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String toString() {
        return "width = " + width + " height = " + height;
    }
}
