package com.welrevia.dev.api;

/**
 * This interface represents the application device information services
 * and tools.
 */
public interface IDeviceInfo {
	/**
	 * This method returns the battery status.
	 * 
	 * @return battery status
	 */
	public int getBatteryStatus();

	/**
	 * This method returns the charger connected status.
	 * 
	 * @return true if charger is connected
	 */
	public boolean isChargerConnected();

	/**
	 * This method returns the handset's type.
	 * 
	 * @return handset's type
	 */
	public String getHandsetType();

	/**
	 * This method returns the firmware version.
	 * 
	 * @return firmware version
	 */
	public String getFirmwareVersion();

	/**
	 * This method returns the handset's name.
	 * 
	 * @return handset's name
	 */
	public String getDeviceName();

	/**
	 * This method returns if the emulator is running.
	 * 
	 * @return true if emulator is running
	 */
	public boolean isEmulator();

	/**
	 * This method returns the unique ID of the device.
	 * 
	 * @param encodeType encode type
	 * @return handset's unique ID
	 */
	public String getUniqueID(int encodeType);

	/**
	 * This method returns the available size left on handset of the given path.
	 * 
	 * @param path path to get space left for
	 * @return available space left
	 */
	public long getAvailableSizePath(String path);

	/**
	 * This method returns the device directory that is removed when the
	 * application is uninstalled.
	 * 
	 * @return the directory path
	 */
	public String getDeviceRemovableOnUninstallDirectory();
}
