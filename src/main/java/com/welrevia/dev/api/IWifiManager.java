package com.welrevia.dev.api;

/**
 * This interface represents the application Wi-fi manager services
 * and tools.
 */
public interface IWifiManager {

	/**
	 * Checks if there is a connected network over WiFi
	 * 
	 * @return true if connected, otherwise false
	 */
	public boolean isWiFiConnected();

	/**
	 * Connect to a WiFi network (in case it exists).
	 * 
	 * @return code for the command operation.
	 */
	public int startUsingWiFi();

	/**
	 * Disconnect from the WiFi network.
	 * 
	 * @return code for the command operation.
	 */
	public int stopUsingWiFi();

	/**
	 * This is kept separate from isWiFiConnected. The name ties it to startUsingWiFi and
	 * stopUsingWiFi rather than to link state.
	 */
	public boolean isUsingWiFi();
}
