package dalranor.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

/**
 * Helpers that need API level 4 (Android 1.6): screen density and size group.
 */
public final class AndroidUtils16 {

	private AndroidUtils16() {
	}

	/**
	 * @return the screen density in dots per inch (120, 160, 240, 320...)
	 */
	public static int getDensity(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}

	/**
	 * @return the screen size group: 1 small, 2 normal, 3 large, 4 xlarge
	 */
	public static int getScreenSize(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();
		return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * A menu icon drawable that keeps the bitmap's pixel size on the screen's density.
	 */
	public static BitmapDrawable getMenuItemDrawable(LWUITActivity activity, Bitmap bitmap) {
		return new BitmapDrawable(activity.getResources(), bitmap);
	}
}
