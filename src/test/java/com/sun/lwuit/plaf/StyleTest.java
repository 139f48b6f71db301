/*
 * Tests styles without a display: a fresh UIManager is installed before each test and the previous
 * one restored after it, components are sized by hand, and images come from a subclass that only
 * reports its size. Margins and paddings are given as top, bottom, left, right, and the rtl flag
 * of the getters swaps the left and right values.
 */
package com.sun.lwuit.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BoxLayout;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Styles: margins and paddings in sizes and right to left, the hand-changed values a theme merge
 * keeps, the styles the UIManager hands out per UIID, and the room borders take.
 */
public class StyleTest {

    private UIManager m_saved;

    @Before
    public void plainUiManager() {
        // Keeping the shared instance stops theme properties set by one test from leaking into
        // others.
        m_saved = UIManager.instance;
        UIManager.instance = new UIManager();
    }

    @After
    public void restoreUiManager() {
        UIManager.instance = m_saved;
    }

    /**
     * An image of a fixed size that needs no implementation.
     */
    static class SizedImage extends Image {
        private final int m_w;
        private final int m_h;

        SizedImage(int w, int h) {
            // No underlying image is passed; the overrides below supply the size that borders
            // read.
            super(null);
            m_w = w;
            m_h = h;
        }

        public int getWidth() {
            return m_w;
        }

        public int getHeight() {
            return m_h;
        }
    }

    @Test
    public void marginsAndPaddingsChangeThePreferredSizeAndMirrorInRtl() {
        Container parent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Component child = new Component();
        child.setPreferredSize(new Dimension(50, 20));
        parent.addComponent(child);
        assertEquals(50, parent.getPreferredW());
        assertEquals(20, parent.getPreferredH());

        child.getStyle().setMargin(1, 2, 3, 4);
        parent.getStyle().setPadding(10, 20, 30, 40);
        // 127 is the child's 50 plus its left and right margins of 3 and 4, plus the parent's left
        // and right paddings of 30 and 40. The height adds margins 1 and 2 and paddings 10 and 20
        // to 20.
        assertEquals(50 + 3 + 4 + 30 + 40, parent.getPreferredW());
        assertEquals(20 + 1 + 2 + 10 + 20, parent.getPreferredH());

        Style s = child.getStyle();
        assertEquals(3, s.getMargin(false, Component.LEFT));
        // With rtl true, LEFT reads the right margin of 4; TOP is not mirrored.
        assertEquals(4, s.getMargin(true, Component.LEFT));
        assertEquals(1, s.getMargin(true, Component.TOP));
        assertEquals(40, parent.getStyle().getPadding(true, Component.LEFT));
    }

    @Test
    public void mergeKeepsValuesSetByHandAndTakesTheRest() {
        Style s = new Style();
        s.setFgColor(0x123456, true);
        // With the true flag the color is set without marking the style modified, while the two
        // plain setters below do mark it.
        assertFalse(s.isModified());
        s.setBgColor(0xff0000);
        s.setPadding(Component.TOP, 7);
        assertTrue(s.isModified());

        Style theme = new Style();
        theme.setFgColor(0x00ff00);
        theme.setBgColor(0x0000ff);
        theme.setPadding(Component.TOP, 1);
        theme.setMargin(Component.LEFT, 5);
        s.merge(theme);
        assertEquals(0x00ff00, s.getFgColor());
        // The merge takes a theme value only where nothing was set by hand. fg was set through the
        // override and is replaced, bg and the top padding keep their hand values, and the unset
        // left margin takes 5.
        assertEquals(0xff0000, s.getBgColor());
        assertEquals(7, s.getPadding(Component.TOP));
        assertEquals(5, s.getMargin(Component.LEFT));
        // only the fg image set by hand raises the bit TMLabel tests
        assertEquals(0, s.modifiedFlag & 0x4000);
        s.setFgImage(new SizedImage(1, 1));
        assertTrue((s.modifiedFlag & 0x4000) != 0);
    }

    @Test
    public void uiManagerHandsOutACopyOfTheThemeStylePerUiid() {
        Hashtable theme = new Hashtable();
        theme.put(".fgColor", "ff0000");
        theme.put("Button.bgColor", new Integer(0x00ff00));
        theme.put("Button.padding", "1,2,3,4");
        theme.put("Button.transparency", "200");
        theme.put("sel#Button.bgColor", "0000ff");
        theme.put("Button.size", new int[] {3, 4});
        UIManager m = UIManager.getInstance();
        // A key is the UIID, an optional sel# prefix, then the attribute; a key starting with a
        // dot belongs to the master style. Values may be strings, Integer or int arrays.
        m.setThemeProps(theme);

        Style a = m.getComponentStyle("Button");
        Style b = m.getComponentStyle("Button");
        assertNotSame(a, b);
        a.setBgColor(0);
        assertEquals(0x00ff00, b.getBgColor());
        // the master "" gives the values the UIID does not set
        assertEquals(0xff0000, b.getFgColor());
        // The padding string lists top, bottom, left, right, so bottom is 2 and left is 3.
        assertEquals(2, b.getPadding(Component.BOTTOM));
        assertEquals(3, b.getPadding(Component.LEFT));
        assertFalse(b.isModified());
        assertEquals(0x0000ff, m.getComponentSelectedStyle("Button").getBgColor());
        // no pressed style: the selected one
        assertEquals(0x0000ff, m.getComponentPressedStyle("Button").getBgColor());
        // The transparency 200 comes back as a Byte, and as a signed byte 200 reads 200 - 256 =
        // -56.
        assertEquals(-56, ((Byte) m.getTypeOfStyle("Button", 0, 2)).byteValue());
        assertTrue(m.hasStyle("Button"));
        assertFalse(m.hasStyle("Label"));
        assertEquals(0xff0000, m.getComponentStyle("Label").getFgColor());
        assertEquals(4, m.getExtensionIntArr("Button", "size")[1]);
        assertEquals(0, m.getExtensionInt("Button", "missing"));
        assertNull(m.getExtensionTxt("Button", "missing"));
    }

    @Test
    public void bordersTakeTheirThicknessOrTheirImagesSizes() {
        Border line = Border.createLineBorder(3);
        assertEquals(3, line.getInset(Component.LEFT));
        // A line border of thickness 3 insets every side by 3, so its preferred width is 3 + 3.
        assertEquals(6, line.getPrefferedSize().getWidth());
        assertFalse(line.isBackgroundPainter());
        assertEquals(0, Border.createEmpty().getInset(Component.TOP));

        Image top = new SizedImage(4, 2);
        Image bottom = new SizedImage(4, 3);
        Image left = new SizedImage(5, 4);
        Image right = new SizedImage(6, 4);
        Image corner = new SizedImage(8, 8);
        Border images = Border.createImageBorder(top, bottom, left, right, corner, corner, corner, corner, null);
        assertEquals(2, images.getInset(Component.TOP));
        assertEquals(3, images.getInset(Component.BOTTOM));
        assertEquals(5, images.getInset(Component.LEFT));
        assertEquals(6, images.getInset(Component.RIGHT));
        // Each inset is the thickness of the image on that side: the heights of top and bottom and
        // the widths of left and right.
        assertEquals(20, images.getPrefferedSize().getWidth());
        assertTrue(images.isBackgroundPainter());

        // pressed: a raised border turns lowered; a line border looks the same
        assertEquals(Border.TYPE_ETCHED_LOWERED, Border.createEtchedRaised().createPressedVersion().type);
        assertEquals(line, line.createPressedVersion());
    }
}
