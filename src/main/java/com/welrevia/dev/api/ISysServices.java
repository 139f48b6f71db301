package com.welrevia.dev.api;

/**
 * This interface represents the system services manager for 
 * the applications.
 */
public interface ISysServices extends IApplicationControl,
                                          ICrypto,
                                          IDeviceInfo,
                                          IKeyboardInfo,
                                          INativeApplications,
                                          INetworkManager,
                                          IPowerManager,
                                          IStorageManager,
                                          ISysServicesPlatform,
                                          ISystemLocaleInfo,
                                          IWifiManager {

	/**
	 * This method is called by applications to do advanced initializations (if required).
	 */
	public void advancedInit();
}
