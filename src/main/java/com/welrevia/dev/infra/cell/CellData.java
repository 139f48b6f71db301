package com.welrevia.dev.infra.cell;

/**
 * This class represents GPS / Cell / WiFi data for position detection services.
 */
public class CellData {
	/**
	 * The Cell ID of current connected cell.
	 */
	public String m_cellId;

	/**
	 * Unique Cell ID.
	 */
	public String m_ucid;

	/**
	 * Current MCC.
	 */
	public String m_mcc;

	/**
	 * Current MNC.
	 */
	public String m_mnc;

	/**
	 * The location area code.
	 */
	public String m_lac;

	/**
	 * The home MNC code (Might not be same as MNC).
	 */
	public String m_homeMnc;

	/**
	 * The home MCC code (Might not be same as MCC).
	 */
	public String m_homeMcc;

	//
	// Signal Strength

	/**
	 * Cell signal strength.
	 */
	public String m_cellSignalStrength;

	/**
	 * WiFi signal strength.
	 */
	public String m_wifiSignalStrength;
	
	
	// GPS
	
	/**
	 * GPS Latitude.
	 */
	public String m_latitude;
	
	/**
	 * GPS Longitude.
	 */
	public String m_longitude;
	
	
	/**
	 * Position accuracy.
	 */
	public int m_posAccuracy;
	
	
	//
	// WiFi
	
	/**
	 * MAC address for the WiFi hotspot.
	 */
	public String m_wifiMAC;

	/**
	 * SSID address for the WiFi hotspot.
	 */
	public String m_wifiSSID;

	// Validation flag
	/**
	 * Cell data validation flag.
	 */
	public boolean m_isValid;

	/**
	 * Default contructor.
	 */
	public CellData() {
		// m_isValid starts false, and nothing in this class sets it to true, so whoever fills the
		// fields must set it.
		m_isValid = false;
	}

	/**
	 * Prints out the content of the record.
	 * @return String describing the current content of the cell data record.
	 */
	public String toString() {
		// Unset fields print as the text "null", since Java string concatenation renders null
		// references that way. m_posAccuracy and m_isValid are not included in the output.
		return "  GPS / Cell / WiFi data:: \n  Location Area Code: "
		        + m_lac
		        + "\n  Cell ID: "
		        + m_cellId
		        + "\n  Current Mobile Country Code: "
		        + m_mcc
		        + "\n  Current Mobile Network Code: "
		        + m_mnc
		        + "\n  Home Mobile Country Code: "
		        + m_homeMcc
		        + "\n  Home Mobile Network Code: "
		        + m_homeMnc
		        + "\n  Unique Cell ID: "
		        + m_ucid
		        + "\n  Cell Signal Stregth: "
		        + m_cellSignalStrength
		        + "\n  WiFi MAC: "
		        + m_wifiMAC
		        + "\n  WiFi SSID: "
		        + m_wifiSSID
		        + "\n  WiFi Signal Strength: "
		        + m_wifiSignalStrength
		        + "\n  Latitude: "
		        + m_latitude
		        + "\n  Longitude: " + m_longitude;
	}

	/**
	 * Check if string is valid (Not null / 0-size string / "null" text).
	 * @param str the string to inspect.
	 * @return true if the string is valid, false otherwise.
	 */
	public boolean isValid(String str) {
		// Returns false for null, empty or whitespace-only text, and for "null" in any case with
		// surrounding spaces, such as " NULL ". Other text, such as "0", counts as valid.
		if (str != null && str.trim().length() > 0
		    && !str.trim().toLowerCase().equals("null")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if cell has GPS information
	 */
	public boolean hasLocation() {
		// This only checks that both coordinates are non-blank. Unlike isValid, the text "null"
		// counts as a location, and m_posAccuracy is not consulted.
		return (m_latitude != null && m_latitude.trim().length() > 0 && m_longitude != null && m_longitude.trim().length() > 0);
	}

}
