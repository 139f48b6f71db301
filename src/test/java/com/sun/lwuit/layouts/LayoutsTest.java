/*
 * Exercises the layout managers on containers whose width and height are set by hand, with
 * children of fixed preferred size, calling layoutContainer directly and comparing bounds and
 * preferred sizes with numbers worked out from paddings and margins. Most tests lay the same
 * container out again after setRTL(true). Paddings and margins are passed as top, bottom, left,
 * right, as the bounds below show.
 */
package com.sun.lwuit.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.welrevia.dalranor.XYLayout;

import org.junit.Test;

/**
 * Each layout places a few components of fixed preferred size in a container of known size,
 * left to right and right to left.
 */
public class LayoutsTest {

    private static Component cmp(int w, int h) {
        Component c = new Component();
        c.setPreferredSize(new Dimension(w, h));
        return c;
    }

    /**
     * Sizing the parent directly lets layoutContainer run without a form or a display.
     */
    private static Container container(Layout layout, int w, int h) {
        Container parent = new Container(layout);
        parent.setWidth(w);
        parent.setHeight(h);
        return parent;
    }

    /**
     * x, y, width, height
     */
    private static void assertBounds(Component c, int x, int y, int w, int h) {
        assertEquals("x", x, c.getX());
        assertEquals("y", y, c.getY());
        assertEquals("width", w, c.getWidth());
        assertEquals("height", h, c.getHeight());
    }

    @Test
    public void borderLayoutFillsTheFivePlacesAndSwapsEastAndWestInRtl() {
        BorderLayout layout = new BorderLayout();
        Container parent = container(layout, 200, 100);
        // Top and bottom padding are 2 and left and right are 4, so north spans 200 - 4 - 4 = 192
        // at y 2, and south ends at 100 - 2 = 98 and so starts at 88.
        parent.getStyle().setPadding(2, 2, 4, 4);
        Component north = cmp(50, 20);
        Component south = cmp(50, 10);
        Component west = cmp(30, 5);
        Component east = cmp(40, 5);
        Component center = cmp(10, 10);
        center.getStyle().setMargin(1, 1, 3, 3);
        parent.addComponent(BorderLayout.NORTH, north);
        parent.addComponent(BorderLayout.SOUTH, south);
        parent.addComponent(BorderLayout.WEST, west);
        parent.addComponent(BorderLayout.EAST, east);
        parent.addComponent(BorderLayout.CENTER, center);

        layout.layoutContainer(parent);
        assertBounds(north, 4, 2, 192, 20);
        assertBounds(south, 4, 88, 192, 10);
        assertBounds(west, 4, 22, 30, 66);
        assertBounds(east, 156, 22, 40, 66);
        // West and east take the height between north and south, 88 - 22 = 66. Center sits between
        // them, inset by its margins of 1 and 3: x = 4 + 30 + 3 = 37 and width = 156 - 34 - 6 =
        // 116.
        assertBounds(center, 37, 23, 116, 64);
        assertEquals(BorderLayout.WEST, layout.getComponentConstraint(west));
        // preferred: widest of north, south and west + center + east (with margins), plus paddings
        Dimension d = layout.getPreferredSize(parent);
        assertEquals(30 + 16 + 40 + 8, d.getWidth());
        assertEquals(20 + 10 + 12 + 4, d.getHeight());

        parent.setRTL(true);
        layout.layoutContainer(parent);
        // West moves to the right edge at 200 - 4 - 30 = 166 and east to the left padding, so
        // center starts at 4 + 40 + 3 = 47 with the same width.
        assertBounds(west, 166, 22, 30, 66);
        assertBounds(east, 4, 22, 40, 66);
        assertBounds(center, 47, 23, 116, 64);

        // a second component in a place removes the first one from the container
        Component other = cmp(5, 5);
        layout.addLayoutComponent(BorderLayout.WEST, other, parent);
        // There were five children and now there are four: the displaced west component is taken
        // out, and addLayoutComponent does not put the new one into the container.
        assertEquals(4, parent.getComponentCount());
        assertEquals(-1, parent.getComponentIndex(west));
        assertSame(BorderLayout.WEST, layout.getComponentConstraint(other));
    }

    @Test
    public void centerToDisplayKeepsThePreferredWidthCentredOnTheContainer() {
        BorderLayout layout = new BorderLayout();
        Container parent = container(layout, 320, 50);
        Component west = cmp(40, 10);
        Component center = cmp(100, 10);
        parent.addComponent(BorderLayout.WEST, west);
        parent.addComponent("CenterToDisplay", center);
        layout.layoutContainer(parent);
        // Center keeps its preferred width and is centred on the whole 320-wide container at (320
        // - 100) / 2 = 110, ignoring the 40 pixels west takes, while still getting the full
        // height.
        assertBounds(center, 110, 0, 100, 50);
    }

    @Test
    public void boxLayoutStacksAlongItsAxisAndStartsAtTheRightInRtl() {
        BoxLayout y = new BoxLayout(BoxLayout.Y_AXIS);
        Container parent = container(y, 100, 200);
        parent.getStyle().setPadding(5, 5, 5, 5);
        Component a = cmp(30, 20);
        Component b = cmp(60, 10);
        b.getStyle().setMargin(2, 2, 1, 3);
        parent.addComponent(a);
        parent.addComponent(b);
        y.layoutContainer(parent);
        assertBounds(a, 5, 5, 90, 20);
        // b's margins are top 2, bottom 2, left 1 and right 3, so it starts at 5 + 1 and 5 + 20 +
        // 2. On the y axis it is stretched to 90 - 1 - 3 = 86.
        assertBounds(b, 6, 27, 86, 10);
        Dimension d = y.getPreferredSize(parent);
        assertEquals(64 + 10, d.getWidth());
        assertEquals(34 + 10, d.getHeight());

        BoxLayout x = new BoxLayout(BoxLayout.X_AXIS);
        parent.setLayout(x);
        parent.setRTL(true);
        x.layoutContainer(parent);
        // right to left: the first child at the right; b's margins mirror (its left margin 1 is
        // the gap on its right)
        assertBounds(a, 65, 5, 30, 190);
        // a takes the right end at 100 - 5 - 30 = 65. b ends one pixel left of it, starting at 64
        // - 60 = 4, and its top and bottom margins of 2 trim the 190-pixel inner height to 186.
        assertBounds(b, 4, 7, 60, 186);
    }

    @Test
    public void flowLayoutWrapsRowsAndAlignsThem() {
        FlowLayout layout = new FlowLayout(Component.CENTER);
        Container parent = container(layout, 100, 100);
        Component a = cmp(40, 10);
        Component b = cmp(40, 20);
        Component c = cmp(30, 10);
        parent.addComponent(a);
        parent.addComponent(b);
        parent.addComponent(c);
        layout.layoutContainer(parent);
        assertBounds(a, 10, 0, 40, 10);
        assertBounds(b, 50, 0, 40, 20);
        // a and b fill 80 of the 100 pixels and are centred from (100 - 80) / 2 = 10. c would
        // overflow, so it wraps to a row below b's height of 20, centred at (100 - 30) / 2 = 35.
        assertBounds(c, 35, 20, 30, 10);
        assertEquals(80, layout.getPreferredSize(parent).getWidth());
        assertEquals(30, layout.getPreferredSize(parent).getHeight());

        FlowLayout left = new FlowLayout();
        parent.setLayout(left);
        parent.setRTL(true);
        left.layoutContainer(parent);
        // right to left: rows start at the right, the first child rightmost
        assertEquals(60, a.getX());
        assertEquals(20, b.getX());
        assertEquals(70, c.getX());
    }

    @Test
    public void gridLayoutGivesEqualCellsAndMirrorsColumnsInRtl() {
        GridLayout layout = new GridLayout(2, 3);
        Container parent = container(layout, 90, 40);
        Component[] cmps = new Component[5];
        for (int i = 0; i < cmps.length; i++) {
            cmps[i] = cmp(10, 10);
            parent.addComponent(cmps[i]);
        }
        cmps[4].getStyle().setMargin(1, 1, 2, 2);
        layout.layoutContainer(parent);
        // Two rows by three columns over 90 by 40 give 30 by 20 cells. Child 4 sits in row 1,
        // column 1, and its margins inset it to 32, 21, 26, 18.
        assertBounds(cmps[0], 0, 0, 30, 20);
        assertBounds(cmps[4], 32, 21, 26, 18);
        parent.setRTL(true);
        layout.layoutContainer(parent);
        assertBounds(cmps[0], 60, 0, 30, 20);
        assertBounds(cmps[3], 60, 20, 30, 20);
        // more children than cells add rows
        parent.addComponent(cmp(10, 10));
        parent.addComponent(cmp(10, 10));
        layout.layoutContainer(parent);
        // Seven children need three rows, so each row gets 40 / 3 = 13 in integer division.
        assertEquals(13, cmps[0].getHeight());
        // preferred: the largest cell with margins (14 x 12) times 3 columns and 3 rows
        assertEquals(42, layout.getPreferredSize(parent).getWidth());
        assertEquals(36, layout.getPreferredSize(parent).getHeight());
    }

    @Test
    public void coordinateLayoutScalesDesignCoordinatesAndXyLayoutKeepsThem() {
        CoordinateLayout layout = new CoordinateLayout(100, 50);
        Container parent = container(layout, 200, 150);
        Component c = cmp(20, 10);
        c.setX(10);
        c.setY(20);
        parent.addComponent(c);
        layout.layoutContainer(parent);
        // The 100 by 50 design space stretches to 200 by 150, a factor of 2 across and 3 down, so
        // (10, 20) becomes (20, 60) while the size stays at 20 by 10.
        assertBounds(c, 20, 60, 20, 10);
        // laid out again, the design position stays; moved by the caller, it takes the new one
        layout.layoutContainer(parent);
        assertEquals(20, c.getX());
        c.setX(50);
        layout.layoutContainer(parent);
        assertEquals(100, c.getX());

        XYLayout xy = new XYLayout();
        parent.setLayout(xy);
        c.setX(7);
        c.setY(9);
        xy.layoutContainer(parent);
        assertBounds(c, 7, 9, 20, 10);
        // The preferred size reaches the child's far edges, 7 + 20 = 27 and 9 + 10 = 19.
        assertEquals(27, xy.getPreferredSize(parent).getWidth());
        assertEquals(19, xy.getPreferredSize(parent).getHeight());
    }
}
