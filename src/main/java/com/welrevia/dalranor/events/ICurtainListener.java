package com.welrevia.dalranor.events;

/**
 * Curtain lifecycle callbacks. The -ing methods fire before the animation and the -ed methods fire
 * after it.
 */
public interface ICurtainListener {
	/**
	 * Called before the Curtain is being opened (before the animation).
	 */
	void curtainOpening();

	/**
	 * Called after the Curtain was opened (after the animation).
	 */
	void curtainOpened();

	/**
	 * Called before the Curtain is being closed (before the animation).
	 */
	void curtainClosing();

	/**
	 * Called after the Curtain was closed (after the animation).
	 */
	void curtainClosed();
}
