/*
 * Callback for WiFi connection changes, with one method for each direction.
 */
package com.welrevia.dev.infra.app;

public interface IWiFiListener {

	public void onWiFiConnected();

	public void onWiFiDisconnected();

}
