package com.welrevia.dev.api;

/**
 * This interface represents the application functionalities that can be 
 * answered with other tools on the handset (such as native phonebook).
 *
 */
public interface INativeApplications {
	/**
	 * This method opens the native dialer.
	 * @return true if succeeded
	 */
	public boolean openNativeDialer();

	/**
	 * This method opens phone call through the application.
	 * 
	 * @param phoneNumber the phone number to call
	 * @param contactName the name of the target
	 * @return true if call successfully made
	 */
	public boolean makePhoneCall(String phoneNumber, String contactName);

	/**
	 * This method opens the native phonebook.
	 * @return true if succeeded
	 */
	public boolean openNativePhonebook();

	/**
	 * This method makes an EMAIL connection through the application.
	 * 
	 * @param emailAddress email address
	 * @param emailSubject the email subject, if the native program supports it. Ignored otherwise.
	 * @return true if succeeded
	 */
	public boolean makeEMAILConnection(String emailAddress, String emailSubject);

	/**
	 * This method make an EMAIL connection through the application :
	 * will add body text to message.
	 * 
	 * @param emailAddress email address
	 * @param emailSubject the email subject, if the native program supports it. Ignored otherwise.
	 * @param body the email body text
	 * @param attachment the email attachment
	 * @return true if succeeded
	 */
	public boolean makeEMAILConnection(String emailAddress, String emailSubject, String body,
			String attachment);

	/**
	 * This method opens a URL connection through the application.
	 * 
	 * @param url target URL string
	 * @param extraData extra data string
	 * @return true if succeeded
	 */
	public boolean makeURLConnection(String url, String extraData);

	/**
	 * This method opens a URL connection through the application.
	 * 
	 * @param url target URL string
	 * @param extraData extra data string
	 * @param handsetBrowserType handset browser type
	 * @return true if succeeded
	 */
	public boolean makeURLConnectionWithType(String url, String extraData, int handsetBrowserType);

	/**
	 * This method commands the handset to download and install the application upgrade.
	 * 
	 * @param upgradeVer upgrade version
	 */
	public void downloadAndInstallUpgrade(String upgradeVer);

	/**
	 * This method commands the handset to continue downloading upgrade
	 * if failed the first time.
	 * 
	 * @param upgradeVer upgrade version
	 * @return true if succeeded
	 */
	public boolean makeUpgradeConnection(String upgradeVer, String extraData);

	/**
	 * This method commands the handset to send SMS message.
	 * @param phoneNumber target phone number
	 * @param messageUTF short message to send
	 * @return true if succeeded
	 */
	public boolean openNativeSMSApplication(String phoneNumber, String messageUTF);

	/**
	 * Opens the devices "share via" screen to share a given text with other
	 * installed application on the device.
	 * 
	 * @param subject subject for the text to share
	 * @param text text to share
	 * @param name name of the data object to share
	 */
	public void shareTextAction(String subject, String text, String name);

	/**
	 * This method opens the GPS settings screen.
	 */
	public boolean openGpsSettingsScreen();
}
