/*
 * Forwards network connectivity broadcasts to a static Wi-Fi listener as connected or disconnected
 * events, firing only when the Wi-Fi state changes.
 */
package com.lanvino.navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrevia.dev.infra.app.IWiFiListener;

public class AndroidConnectivityChangeListener extends BroadcastReceiver {
	public static IWiFiListener m_listener  = null;
	/**
	 * 0 before any event, 1 after Wi-Fi connected, 2 after disconnected. It is static so it
	 * persists across receiver instances, and it stays unchanged while no listener is set.
	 */
	private static int          m_wifiStatus = 0;

	public void onReceive(Context context, Intent intent) {
		if (m_listener != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (m_wifiStatus != 1) {
					m_wifiStatus = 1;

					m_listener.onWiFiConnected();
				}
			}
			else if (m_wifiStatus != 2) {
				m_wifiStatus = 2;
				
				m_listener.onWiFiDisconnected();
			}
		}
	}
}
