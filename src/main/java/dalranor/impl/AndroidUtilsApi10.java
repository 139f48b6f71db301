package dalranor.impl;

import android.os.Build;

/**
 * Platform version helper.
 */
public final class AndroidUtilsApi10 {

	private AndroidUtilsApi10() {
	}

	/**
	 * @return the API level of the platform (8 is Froyo)
	 */
	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
}
