package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

/**
 * Places the children of a container: layoutContainer gives each child its position and size
 * inside the container's padding, and getPreferredSize tells the size the container would like
 * for them. Layouts that take constraints (BorderLayout) are told of each child as it is added.
 */
public abstract class Layout {
    /**
     * Sets the bounds of every child of the container.
     */
    public abstract void layoutContainer(Container parent);

    /**
     * The size the container needs for its children, including its paddings.
     */
    public abstract Dimension getPreferredSize(Container parent);

    /**
     * Called when a child is added with a constraint. Layouts without constraints ignore it.
     */
    public void addLayoutComponent(Object value, Component comp, Container c) {
    }

    /**
     * Called when a child is removed from the container.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * The constraint the child was added with, or null.
     */
    public Object getComponentConstraint(Component comp) {
        return null;
    }
}
