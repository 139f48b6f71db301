/*
 * Drives Graphics directly over a TestImplementation and reads that port's call log. It checks
 * that translations add up before drawing calls reach the port. It also checks that the clip is
 * kept in absolute coordinates and intersected by clipRect, that alpha fills restore full opacity,
 * and that a non-native font draws text one character at a time. setUp gives every test a fresh
 * port and Graphics, with an empty log.
 */
package com.sun.lwuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Graphics keeps translation and clip itself and hands the port absolute coordinates.
 */
public class GraphicsTest {

    private List<String> m_calls;
    private Graphics m_g;

    @Before
    public void setUp() {
        TestImplementation impl = new TestImplementation();
        m_calls = impl.m_calls;
        // The native graphics object is the same "ng" token the port hands out, with a size of 100
        // × 80.
        m_g = new Graphics(impl, "ng", 100, 80);
        // The log is cleared so that the asserts see only the calls made by the test itself.
        m_calls.clear();
    }

    private String last() {
        // Throws if nothing has been recorded, so each caller first makes a call that the port
        // logs.
        return m_calls.get(m_calls.size() - 1);
    }

    @Test
    public void translationShiftsDrawingAndClipReadsBackRelative() {
        // Translations accumulate: 10 + 5 = 15 on x and 20 − 5 = 15 on y.
        m_g.translate(10, 20);
        m_g.translate(5, -5);
        assertEquals(15, m_g.getTranslateX());
        assertEquals(15, m_g.getTranslateY());

        // (1, 2) plus the translation (15, 15) reaches the port as (16, 17), while the sizes pass
        // through unchanged.
        m_g.fillRect(1, 2, 30, 40);
        assertEquals("fill:16,17,30,40", last());
        m_g.drawLine(0, 0, 10, 10);
        assertEquals("line:15,15,25,25", last());

        // The clip is stored absolute: after the translation is undone it reads shifted.
        m_g.setClip(0, 0, 50, 50);
        assertEquals("clip:15,15,50,50", last());
        assertEquals(0, m_g.getClipX());
        m_g.translate(-15, -15);
        assertEquals(15, m_g.getClipX());
        assertEquals(15, m_g.getClipY());
        assertEquals(50, m_g.getClipWidth());
    }

    @Test
    public void clipRectIntersectsAndEmptiesWithoutOverlap() {
        m_g.setClip(10, 10, 50, 40);
        // (10..60, 10..50) intersected with (30..130, 0..20) gives x 30..60 and y 10..20, that is
        // 30, 10, 30, 10.
        m_g.clipRect(30, 0, 100, 20);
        assertArrayEquals(new int[] {30, 10, 30, 10},
                new int[] {m_g.getClipX(), m_g.getClipY(), m_g.getClipWidth(), m_g.getClipHeight()});
        assertEquals("clip:30,10,30,10", last());

        // A rectangle that does not overlap the clip leaves it with zero width and height.
        m_g.clipRect(200, 200, 10, 10);
        assertEquals(0, m_g.getClipWidth());
        assertEquals(0, m_g.getClipHeight());
    }

    @Test
    public void alphaFillRestoresOpacityAndColorDropsAlphaByte() {
        // getColor returns only the low 24 bits, so the 0x80 alpha byte is dropped.
        m_g.setColor(0x80123456);
        assertEquals(0x123456, m_g.getColor());
        m_calls.clear();
        m_g.fillRect(0, 0, 5, 5, (byte) 0x7f);
        assertEquals("[alpha:127, fill:0,0,5,5, alpha:255]", m_calls.toString());
        m_calls.clear();
        // A fully transparent fill makes no port calls at all, not even the alpha calls.
        m_g.fillRect(0, 0, 5, 5, (byte) 0);
        assertEquals(0, m_calls.size());
    }

    @Test
    public void textOfOtherFontsIsDrawnByTheFontCharByChar() {
        // A font that draws each char as a 1-char native string.
        m_g.setFont(new Font() {
            public int getHeight() { return 10; }
            public int charWidth(char ch) { return 7; }
            public void drawChar(Graphics g, char ch, int x, int y) { g.drawNativeString("f", String.valueOf(ch), x, y); }
        });
        // Width 7 per character, shifted by (3, 4): 'a' is drawn at 10 + 3 = 13, 'b' at 13 + 7 =
        // 20, and both at y 14.
        m_g.translate(3, 4);
        m_g.drawString("ab", 10, 10);
        assertEquals("[string:a,13,14, string:b,20,14]", m_calls.toString());
    }
}
