package dalranor.impl;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Multi-touch helpers that need API level 5 (Android 2.0).
 */
public final class AndroidUtils20 {

	private AndroidUtils20() {
	}

	/**
	 * Copies the position of every pointer of the event into the arrays.
	 * @param x receives the x of each pointer, or null to only count them
	 * @param y receives the y of each pointer, or null to only count them
	 * @return the number of pointers of the event
	 */
	public static int fillTouchEvents(MotionEvent event, int[] x, int[] y) {
		int count = event.getPointerCount();
		if (x != null && y != null) {
			int n = Math.min(count, Math.min(x.length, y.length));
			for (int i = 0; i < n; i++) {
				x[i] = (int) event.getX(i);
				y[i] = (int) event.getY(i);
			}
		}
		return count;
	}

	/**
	 * @return true when the platform reports more than one pointer
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= 5;
	}
}
