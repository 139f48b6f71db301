package dalranor.impl;

import android.webkit.WebSettings;

/**
 * Web view helpers that need API level 7 (Android 2.1).
 */
public final class AndroidUtils21 {

	private AndroidUtils21() {
	}

	public static void setLoadWithOverviewMode(WebSettings settings, boolean overview) {
		settings.setLoadWithOverviewMode(overview);
	}
}
