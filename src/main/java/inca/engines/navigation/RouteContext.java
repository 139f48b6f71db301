/*
 * Holds the inputs for requesting a route: origin, destination, preferences, navigation type and
 * id, audit byte, start heading and whether alternatives are wanted.
 */
package inca.engines.navigation;

import bradavik.common.location.Location;

/**
 * Context that defines parameters for setting a new route<br>
 * Every route belongs to a single context
 */
public class RouteContext
{
	public String m_navigationId = "";
	
	public Location m_origin;
	public Location m_destination;
	
	public RoutePreferences m_preferences;
	
	public boolean m_showAlternatives;
	
	/**
	 * Integer.MIN_VALUE is the default when no start heading is set, and RouteRequest writes it
	 * unchanged.
	 */
	public int m_startHeading = Integer.MIN_VALUE;
	
	public byte	m_navigationType;
	
	public byte m_audit;
	
	/**
	 * Package-private and 0 by default, so isReroute returns false unless another class in this
	 * package sets it to 1 or 2.
	 */
	byte m_originator = 0;


	public RouteContext(byte navigationType, Location origin, Location destination, RoutePreferences preferences, boolean showALternatives, byte audit, String navigationId)
	{
		m_navigationType = navigationType;
		m_origin = origin;
		m_destination = destination;
		m_preferences = preferences;
		m_showAlternatives = showALternatives;
		m_audit = audit;
		m_navigationId = navigationId;
	}
	
	/**
	 * The copy shares the same location and preference objects, while showAlternatives,
	 * startHeading and originator keep their defaults of false, Integer.MIN_VALUE and 0.
	 */
	public RouteContext(RouteContext context)
	{
		m_navigationId = context.m_navigationId;
		
		m_navigationType = context.m_navigationType;
		m_origin = context.m_origin;
		m_destination = context.m_destination;

		m_preferences = context.m_preferences;
		
		m_audit = context.m_audit;
	}
	
	public boolean isReroute()
	{
		return m_originator == 1 || m_originator == 2; 
	}
}
