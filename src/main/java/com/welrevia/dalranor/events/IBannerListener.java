package com.welrevia.dalranor.events;

/**
 * Banner lifecycle callbacks. The -ing methods fire before the animation and the -ed methods fire
 * after it.
 */
public interface IBannerListener {
	/**
	 * Called before the Banner is being opened (before the animation).
	 */
	void bannerOpening();

	/**
	 * Called after the Banner was opened (after the animation).
	 */
	void bannerOpened();

	/**
	 * Called before the Banner is being closed (before the animation).
	 */
	void bannerClosing();

	/**
	 * Called after the Banner was closed (after the animation).
	 */
	void bannerClosed();
}
