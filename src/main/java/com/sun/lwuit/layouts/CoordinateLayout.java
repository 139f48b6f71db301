package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

import java.util.Hashtable;

/**
 * Keeps the x and y that callers give the children, as coordinates in a design area of the size
 * given to the constructor, and scales them to the container's actual size. Children take their
 * preferred size. A design size of 0 on an axis means no scaling on it.
 */
public class CoordinateLayout extends Layout {
    private int m_width;
    private int m_height;
    /**
     * Per child, {design x, design y, laid out x, laid out y}: a child whose position differs
     * from the one laid out last was moved by its caller, and that position becomes its design
     * position.
     */
    private Hashtable m_positions = new Hashtable();

    public CoordinateLayout(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public void layoutContainer(Container parent) {
        int count = parent.getComponentCount();
        int w = parent.getLayoutWidth();
        int h = parent.getLayoutHeight();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            int[] pos = (int[]) m_positions.get(c);
            if (pos == null || pos[2] != c.getX() || pos[3] != c.getY()) {
                pos = new int[] {c.getX(), c.getY(), 0, 0};
                m_positions.put(c, pos);
            }
            c.setWidth(c.getPreferredW());
            c.setHeight(c.getPreferredH());
            pos[2] = m_width > 0 ? pos[0] * w / m_width : pos[0];
            pos[3] = m_height > 0 ? pos[1] * h / m_height : pos[1];
            c.setX(pos[2]);
            c.setY(pos[3]);
        }
    }

    public void removeLayoutComponent(Component comp) {
        m_positions.remove(comp);
    }

    /**
     * The design size; on an axis without one, the extent of the children.
     */
    public Dimension getPreferredSize(Container parent) {
        int w = 0;
        int h = 0;
        int count = parent.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = parent.getComponentAt(i);
            w = Math.max(w, c.getX() + c.getPreferredW());
            h = Math.max(h, c.getY() + c.getPreferredH());
        }
        return new Dimension(m_width > 0 ? m_width : w, m_height > 0 ? m_height : h);
    }
}
