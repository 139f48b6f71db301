/*
 * One itinerary entry holding a maneuver icon, street names, instruction text, map center and
 * distance and time figures.
 */
package inca.engines.navigation;

public class ItineraryInfo {
	
	public int m_iconCode;
	//exit number, relevant if the maneuver is RA
	public int m_raExitNumber;
	public String m_currStreetName;
	public String m_nextStreetName;
	
	public String m_textRich;
	public long m_center = Long.MIN_VALUE;
	public int m_distToDestination;
	public int m_timeToDestination;
	public int m_distToManeuver;
	public int m_maneuverLinkID;
	
	/**
	 * Resets to sentinels: -1 for icon, exit, distances and time, null for the strings,
	 * Long.MIN_VALUE for the center, and 0 for the link id.
	 */
	public void init0()
	{
		m_iconCode = -1;
		m_raExitNumber = -1;
		m_currStreetName = null;
		m_nextStreetName= null;
		m_textRich = null;
		m_center = Long.MIN_VALUE;
		m_distToDestination = -1;
		m_timeToDestination = -1;
		m_distToManeuver = -1;
		m_maneuverLinkID = 0;
	}
}
