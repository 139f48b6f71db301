package com.welrevia.dev.api;

/**
 * This interface represents the application system locale information services
 * and tools.
 */
public interface ISystemLocaleInfo {
	/**
	 * This method returns the device's default language.
	 * @return the default language
	 */
	public String getDeviceLanguage();
}
