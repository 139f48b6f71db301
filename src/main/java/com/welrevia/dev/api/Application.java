package com.welrevia.dev.api;

/**
 * This is the application base class.
 * Other application should extend it in order to get application events
 * (such as onInit(), onStartApp(), etc.)
 */
public class Application {
	/**
	 * This method called when the application start to init.
	 */
	public void onInit(Object sysServices) {
	}

	/**
	 * This method called when the application starts.
	 */
	public void onStartApp(boolean byUserDemand) {
	}

	/**
	 * This method called when the application
	 * goes foreground.
	 */
	public void onForeground() {
	}

	/**
	 * This method called when the application
	 * goes background.
	 */
	public void onBackground() {
	}

	/**
	 * This method called when the application exits.
	 */
	public void onExit(boolean abortNow) {
	}
}
