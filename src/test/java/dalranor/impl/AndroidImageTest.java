/*
 * Runs image operations on the Android port, with a new AndroidImplementation installed and
 * Display initialised before each test. One test checks derived images pixel by pixel, and the
 * other reads back what a mutable image's Graphics drew.
 */
package dalranor.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.lanvino.navigator.NavigatorTestRunner;

/**
 * Images of the toolkit through the Android port: pixels survive the derived images, and drawing
 * into a mutable image lands where Graphics says.
 */
@RunWith(NavigatorTestRunner.class)
public class AndroidImageTest {

    private static final int R = 0xffff0000;
    private static final int G = 0xff00ff00;
    private static final int B = 0xff0000ff;
    private static final int W = 0xffffffff;

    @Before
    public void initDisplay() {
        ImplementationFactory.setInstance(new ImplementationFactory() {
            public LWUITImplementation createImplementation() {
                return new AndroidImplementation();
            }
        });
        Display.init(null);
    }

    @Test
    public void derivedImagesKeepPixels() {
        // 2x2: red green / blue white
        Image img = Image.createImage(new int[] {R, G, B, W}, 2, 2);
        assertArrayEquals(new int[] {R, G, B, W}, img.getRGB());

        // The corners of the 4 by 4 copy keep the colors of the source's corners, red at the top
        // left and white at the bottom right.
        Image big = img.scaled(4, 4);
        assertEquals(4, big.getWidth());
        int[] rgb = new int[1];
        big.getRGB(rgb, 0, 0, 0, 1, 1);
        assertEquals(R, rgb[0]);
        big.getRGB(rgb, 0, 3, 3, 1, 1);
        assertEquals(W, rgb[0]);
        // Scaling to the current size returns the image itself rather than a new one.
        assertSame(img, img.scaled(2, 2));

        assertArrayEquals(new int[] {G, W}, img.subImage(1, 0, 1, 2, true).getRGB());
        // flip(true) swaps the rows and flip(false) swaps the columns. rotate(90) turns clockwise,
        // so the left column read bottom to top, B then R, becomes the top row.
        assertArrayEquals(new int[] {B, W, R, G}, img.flip(true).getRGB());
        assertArrayEquals(new int[] {G, R, W, B}, img.flip(false).getRGB());
        assertArrayEquals(new int[] {B, R, W, G}, img.rotate(90).getRGB());

        img.scale(1, 1);
        assertEquals(1, img.getHeight());
        assertNull(Image.createImage(new byte[] {1, 2, 3}, 0, 3));
    }

    @Test
    public void graphicsOfMutableImageDrawsTranslatedAndClipped() {
        Image img = Image.createImage(4, 4, 0xff000000);
        Graphics g = img.getGraphics();
        g.translate(1, 1);
        g.clipRect(0, 0, 2, 10);
        g.setColor(0xff0000);
        g.fillRect(-1, -1, 10, 10);
        int[] row = new int[4];
        img.getRGB(row, 0, 0, 1, 4, 1);
        // After translate(1, 1) the clip covers x 1 and 2 from y 1 down, so the fill from (-1, -1)
        // reaches only those two pixels of row 1. The color with no alpha is drawn opaque.
        assertArrayEquals(new int[] {0xff000000, R, R, 0xff000000}, row);
        img.getRGB(row, 0, 0, 0, 4, 1);
        assertArrayEquals(new int[] {0xff000000, 0xff000000, 0xff000000, 0xff000000}, row);
    }
}
