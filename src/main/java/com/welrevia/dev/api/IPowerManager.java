package com.welrevia.dev.api;

import com.welrevia.dev.infra.app.IBacklightListener;

/**
 * This interface represents the application power manager services
 * and tools.
 */
public interface IPowerManager {
	/**
	 * This method sets the backlight value.
	 * @param brightness backlight value
	 * @return true if succeed
	 */
	public boolean setBackLight(byte brightness);

	/**
	 * This method sets the backlight listener.
	 * @param backLightListener backlight listener to set
	 * @return true if succeed
	 */
	public boolean setBackLightListener(IBacklightListener backLightListener);
}
