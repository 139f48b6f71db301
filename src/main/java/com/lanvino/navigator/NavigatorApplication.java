/*
 * Application subclass that logs its creation and keeps the created instance in a static field.
 */
package com.lanvino.navigator;

import android.app.Application;
import android.util.Log;

public class NavigatorApplication extends Application {

	private static NavigatorApplication sInstance = null;

	public void onCreate() {
		super.onCreate();
		Log.i("NavigatorApplication", "Application created");
		Log.i("NavigatorApplication", "Application created");

		sInstance = this;
	}

}
