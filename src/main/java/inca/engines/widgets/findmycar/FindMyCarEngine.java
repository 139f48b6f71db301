package inca.engines.widgets.findmycar;

import bradavik.common.location.Location;

public class FindMyCarEngine {

	/**
	 * Lazily created singleton. The protected constructor still lets subclasses create other
	 * instances.
	 */
	private static FindMyCarEngine s_instance;
	
	/**
	 * Stays -1 until setStartingScreenId is called.
	 */
	private int m_startingScreenId = -1;
	/**
	 * Null until set. Passing null clears it and skips the type change.
	 */
	private Location m_carLocation;
	private boolean m_gpsLocation;
	private boolean m_overrideGpsLocation;

	/**
	 * Get an instance of FindMyCarEngine.
	 * 
	 * @return the instance
	 */
	public static FindMyCarEngine getInstance() {
		if (s_instance == null) {
			s_instance = new FindMyCarEngine();
		}
		return s_instance;
	}

	/**
	 * Instantiates a new find my car engine.
	 */
	protected FindMyCarEngine() {

	}

	/**
	 * Gets the starting screen id.
	 * 
	 * @return the starting screen id
	 */
	public int getStartingScreenId() {
		return m_startingScreenId;
	}

	/**
	 * Sets the starting screen id.
	 * 
	 * @param startingScreenId
	 *            the new starting screen id
	 */
	public void setStartingScreenId(int startingScreenId) {
		m_startingScreenId = startingScreenId;
	}

	/**
	 * Gets the car location.
	 * 
	 * @return the car location
	 */
	public Location getCarLocation() {
		return m_carLocation;
	}

	/**
	 * Sets the car location.
	 * 
	 * @param location
	 *            the new car location
	 */
	public void setCarLocation(Location location) {
		// The caller's Location object is stored and its type is changed in place, so the caller's
		// instance is modified too.
		m_carLocation = location;
		if (m_carLocation != null) {
			// location type of a parked car
			m_carLocation.m_type = 23;
		}
	}

	/**
	 * Checks if is gps location.
	 * 
	 * @return true, if is gps location
	 */
	public boolean isGpsLocation() {
		return m_gpsLocation;
	}

	/**
	 * Sets the gps location.
	 * 
	 * @param gpsLocation
	 *            the new gps location
	 */
	public void setGpsLocation(boolean gpsLocation) {
		m_gpsLocation = gpsLocation;
	}

	/**
	 * Checks if is override gps location.
	 * 
	 * @return true, if is override gps location
	 */
	public boolean isOverrideGpsLocation() {
		return m_overrideGpsLocation;
	}

	/**
	 * Sets the override gps location.
	 * 
	 * @param overrideGpsLocation
	 *            the new override gps location
	 */
	public void setOverrideGpsLocation(boolean overrideGpsLocation) {
		m_overrideGpsLocation = overrideGpsLocation;
	}

}
