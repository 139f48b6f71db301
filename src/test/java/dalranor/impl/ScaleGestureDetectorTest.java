/*
 * Feeds hand-built MotionEvents to MultiTouchGestureDetector and logs each callback with the scale
 * factor, focus point and rotation angle it reports. The listener's return value decides whether a
 * step is accepted, which shows that a refused step leaves the starting span in place. The log is
 * compared as one string, so callback order counts too.
 */
package dalranor.impl;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A two-finger pinch through the detector and its multi-touch subclass. */
@RunWith(RobolectricTestRunner.class)
public class ScaleGestureDetectorTest {

    private final StringBuilder m_calls = new StringBuilder();

    /**
     * Builds a two-pointer event with pointer ids 0 and 1 at the given positions. Precision is 1,
     * and the meta, button, device, edge, source and flags arguments are 0.
     */
    private static MotionEvent event(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchReportsScaleFocusAndRotationUntilAFingerLifts() {
        MultiTouchGestureDetector detector = new MultiTouchGestureDetector(RuntimeEnvironment.getApplication(),
                new MultiTouchGestureDetector.OnMultiTouchGestureListener() {
                    public boolean onMultiTouchGestureBegin(MultiTouchGestureDetector d) {
                        m_calls.append("begin ");
                        return true;
                    }

                    public boolean onMultiTouchGesture(MultiTouchGestureDetector d) {
                        m_calls.append("scale " + d.getScaleFactor() + " at " + d.getFocusX() + "," + d.getFocusY()
                                + " angle " + Math.round(Math.toDegrees(d.getRotateAngle())) + "; ");
                        // Small steps are refused, so the next one is measured from the same start.
                        return d.getScaleFactor() > 1.5f;
                    }

                    public void onMultiTouchGestureEnd(MultiTouchGestureDetector d) {
                        m_calls.append("end");
                    }
                });

        // A single finger does not start a gesture.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The second finger goes down as pointer index 1, giving a span of 100 between x 100 and x
        // 200.
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 200, 100));
        // A span of 120 over the starting 100 gives scale 1.2 with focus at the midpoint 160; it
        // is refused because 1.2 is not above 1.5.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 220, 100));
        // Measured from the same span of 100, a span of 200 gives 2.0 with focus at 200, and this
        // step is accepted.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        // Turning the second finger by 90 degrees around the first at the same span.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 100, 300));
        // After the end, moves are not reported.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 100, 400));

        assertEquals("begin scale 1.2 at 160.0,100.0 angle 0; scale 2.0 at 200.0,100.0 angle 0; "
                + "scale 1.0 at 100.0,200.0 angle 90; end", m_calls.toString());
    }
}
