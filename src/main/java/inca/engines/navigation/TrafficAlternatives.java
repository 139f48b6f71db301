/*
 * Holds alternative routes offered because of traffic, with a delay, bounding box and validity
 * limits, and stamps its creation time so isValid can expire it.
 */
package inca.engines.navigation;

public class TrafficAlternatives
{
	public int	m_delay;
	public long	m_creationTime;
	public int	m_altSource;
	public int	m_validityPeriod;
	public int	m_validityDistToDest;
	public int[]	m_boundingBox;
	public RouteAlternative[]	m_alternatives;

	public static int	SOURCE_ROUTE = 0;
	public static int	SOURCE_UPDATE = 2;

	public 
	TrafficAlternatives(NavigationEngine navEngine)
	{
		m_delay = 0;
		m_creationTime = System.currentTimeMillis();
		m_altSource = SOURCE_ROUTE;
		m_alternatives = null;
		m_validityPeriod = -1; 
		m_validityDistToDest = -1;
		m_boundingBox = null;
	}
	
	/**
	 * A period of -1 means no time limit; otherwise, e.g. 300000, it stays valid up to 300000 ms
	 * after creation.
	 */
	public boolean
	isValid()
	{
		boolean valid = true;
		if (m_validityPeriod > -1)
			valid = (System.currentTimeMillis() - m_creationTime) <= m_validityPeriod ? true : false;
		return valid;
	}
	
}
