/*
 * Drives the Android port under Robolectric. Each test either shows a form whose center holds the
 * component under test and renders the AndroidView into an off-screen bitmap to read its pixels,
 * or decodes image bytes, or feeds MotionEvents to the view. setUp points the port at a new
 * activity and lays the view out at 240 by 320, the size screen() renders and the touch
 * coordinates fall within.
 */
package dalranor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.lwuit.Button;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.layouts.BorderLayout;

import com.lanvino.navigator.NavigatorTestRunner;

import dalranor.AndroidImplementationFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The Android port: painting into AndroidView's bitmap, decoding images, touches reaching forms. */
@RunWith(NavigatorTestRunner.class)
public class AndroidImplementationTest {

    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;

    private AndroidView m_view;

    @Before
    public void setUp() {
        // setup() takes the Robolectric activity through its start-up lifecycle so it can serve as
        // the port's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImplementationFactory.setInstance(new AndroidImplementationFactory());
        // Display and the view are singletons: only the first test of the sandbox creates them,
        // perhaps without an activity, so the port is pointed at this one.
        Display.init(activity);
        ((AndroidImplementation) Display.getInstance().getImplementation()).init(activity);
        m_view = AndroidView.createInstance(activity);
        // A view that is never laid out has no size; 240 by 320 matches the bitmap that screen()
        // draws into.
        m_view.layout(0, 0, WIDTH, HEIGHT);
    }

    /** Waits until the EDT has run what is queued and painted. */
    private static void waitForEdt() {
        Runnable nothing = new Runnable() {
            public void run() {
            }
        };
        Display.getInstance().callSeriallyAndWait(nothing);
        Display.getInstance().callSeriallyAndWait(nothing);
    }

    private Bitmap screen() {
        Bitmap out = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // onDraw is called directly on a canvas over a new bitmap, outside any Android drawing
        // pass.
        m_view.onDraw(new Canvas(out));
        return out;
    }

    /** Counts the blue pixels of the rectangle. */
    private static int countBlue(Bitmap screen, int x, int y, int width, int height) {
        int count = 0;
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                int pixel = screen.getPixel(i, j);
                // A pixel counts as blue when its blue channel is above 0x80 and its red channel
                // below 0x80. Green is ignored, so 0xff0000ff counts and 0xffff0000 does not.
                if ((pixel & 0xff) > 0x80 && ((pixel >> 16) & 0xff) < 0x80) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void show(Form form, Component center) {
        form.setLayout(new BorderLayout());
        form.addComponent(BorderLayout.CENTER, center);
        form.show();
        waitForEdt();
    }

    @Test
    public void componentIsPaintedIntoTheViewBitmap() {
        Component box = new Component() {
            public void paint(Graphics g) {
                g.setColor(0xff0000);
                g.fillRect(getX() + 10, getY() + 10, 20, 20);
                g.setColor(0x0000ff);
                g.drawRect(getX() + 40, getY() + 10, 10, 10);
                g.setColor(0xff0000);
                g.fillRect(getX() + 60, getY() + 10, 10, 10);
                g.setColor(0x0000ff);
                // The byte 0x80 is the alpha of this fill, about half, drawn over the red square.
                g.fillRect(getX() + 60, getY() + 10, 10, 10, (byte) 0x80);
                g.drawLine(getX() + 10, getY() + 40, getX() + 20, getY() + 40);
                g.drawString("HW", getX() + 80, getY() + 10);
            }
        };
        show(new Form("paint"), box);

        Bitmap screen = screen();
        int x = box.getAbsoluteX();
        int y = box.getAbsoluteY();
        assertEquals(0xffff0000, screen.getPixel(x + 10, y + 10));
        assertEquals(0xffff0000, screen.getPixel(x + 29, y + 29));
        // fillRect covers exactly width pixels, so x + 30 lies outside the 20-wide square that
        // starts at x + 10.
        assertTrue(screen.getPixel(x + 30, y + 30) != 0xffff0000);
        // A J2ME outline covers width + 1 pixels.
        assertEquals(0xff0000ff, screen.getPixel(x + 50, y + 20));
        assertTrue(screen.getPixel(x + 45, y + 15) != 0xff0000ff);
        assertEquals(0xff0000ff, screen.getPixel(x + 10, y + 40));
        assertEquals(0xff0000ff, screen.getPixel(x + 20, y + 40));
        // The line includes both endpoints, 10 and 20, and nothing past them.
        assertTrue(screen.getPixel(x + 21, y + 40) != 0xff0000ff);
        // Text hangs below its top-left corner.
        int textHeight = Font.getDefaultFont().getHeight();
        assertTrue(textHeight > 10);
        assertEquals(0, countBlue(screen, x + 80, y, 40, 10));
        // No blue appears in the ten rows above the string's y, and more than 20 blue pixels
        // appear within one font height below it.
        assertTrue(countBlue(screen, x + 80, y + 10, 40, textHeight) > 20);
        // Half transparent blue over red.
        int blended = screen.getPixel(x + 65, y + 15);
        // The red and blue channels of the result must lie within 8 of each other and both near
        // the middle, as an alpha of 0x80 over opaque red gives.
        assertTrue(Integer.toHexString(blended), Math.abs(((blended >> 16) & 0xff) - (blended & 0xff)) < 8);
        assertTrue(Integer.toHexString(blended), (blended & 0xff) > 0x60 && (blended & 0xff) < 0xa0);
    }

    @Test
    public void pngBytesDecodeToAnImageOfTheSameSizeAndPixels() {
        // The fully transparent pixel checks that alpha and color channels survive the PNG round
        // trip unchanged.
        int[] pixels = {0xff102030, 0x00000000, 0xffffffff, 0xff00ff00, 0xff0000ff, 0xffff0000};
        Bitmap source = Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();

        Image image = Image.createImage(bytes, 0, bytes.length);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals(Arrays.toString(pixels), Arrays.toString(image.getRGB()));

        // Turned clockwise, the bottom-left pixel comes to the top-left.
        Image turned = image.rotate(90);
        assertEquals(2, turned.getWidth());
        // The 3 by 2 image becomes 2 by 3, and its first pixel is pixels[3], the start of the
        // bottom row.
        assertEquals(0xff00ff00, turned.getRGB()[0]);
        // Mirroring left to right brings pixels[2], the last pixel of the top row, to the front.
        assertEquals(0xffffffff, image.flip(false).getRGB()[0]);

        assertNull(Image.createImage(new byte[] {1, 2, 3}, 0, 3));
    }

    @Test
    public void touchOnTheViewReachesTheButtonUnderIt() {
        final StringBuilder clicks = new StringBuilder();
        Button button = new Button("touch");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clicks.append("click");
            }
        });
        show(new Form("touch"), button);

        // Aims at the button's centre; getWidth() / 2 is integer division done before widening to
        // float.
        float x = button.getAbsoluteX() + button.getWidth() / 2;
        float y = button.getAbsoluteY() + button.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        m_view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click is checked only after the EDT has handled what the two touches queued.
        waitForEdt();

        assertEquals("click", clicks.toString());
    }
}
