package bradavik.common.lc;

/**
 * Position result written by the location corrector; one instance is reused across filter calls
 * and must not be reset between them.
 */
public class LCResult
{			
	public byte       m_status;                               // contains the "status" flags of the returned position
	
	public int        m_linkID;                               // the link id on which the position was calculated
	public int        m_distanceOnLink;                       // the distance on link on which the position was calculated	
	public int        m_xPosition;                            // The x coordinate of the returned position (Lon/Lat in UTM, if the r0Reference is unity)
	public int        m_yPosition;                            // The y coordinate of the returned position (Lon/Lat in UTM, if the r0Reference is unity)
	/**
	 * Heading is stored as degrees times 16, e.g. 90 degrees is 1440 and 359 degrees is 5744.
	 */
	public int        m_heading;                              // the model heading (DDD*16 scale)
	public int        m_velocity;                             // the model velocity (KM/Hr)

	public int        m_headingToDestination;                 // start heading from calculated position to the route destination
	public int        m_distanceToDestination;                // the current distance to the destination
	public int        m_timeToDestination;                    // the current estimated time to destination (in seconds)
	
	public int        m_headingToCorridor;                    // heading from calculated position to the route corridor
	public int        m_distanceToCorridor;                   // the current distance to the route corridor (in the case of lat lon, then the units are UTM (to match the other 'distances' units...)
	public int        m_entryLinkID;                          // the link on which the route entry point is
	public int        m_closestRouteSegID;                    // the closest route segment id
	public boolean    m_isOnCurrentRoute;                     // indicates if location is on current route
	public boolean    m_pedIsOnRoad; 							//indicates wether the ped is on road or not
	/**
	 * DDMMSSTTT packs degrees, minutes, seconds and thousandths: 32 degrees 5 minutes 30.250
	 * seconds is 320530250; 179 degrees 59 minutes 59.999 seconds is 1795959999, which still fits
	 * an int.
	 */
	public int		  m_GPSlon;									//raw gps in DDMMSSTTT
	public int		  m_GPSlat;									//raw gps in DDMMSSTTT
	public int		  m_GPSaccuracy;							//raw gps accuracy, in meters
	
	/**
	 * Copies every field one by one; a new field must be added here and in reset, or copies will
	 * carry stale values.
	 */
	public void copy(LCResult result)
	{
		m_status = result.m_status;
		m_linkID = result.m_linkID;
		m_distanceOnLink = result.m_distanceOnLink;
		m_xPosition = result.m_xPosition;
		m_yPosition = result.m_yPosition;
		m_heading = result.m_heading;
		m_velocity = result.m_velocity;
		m_headingToDestination = result.m_headingToDestination;
		m_distanceToDestination = result.m_distanceToDestination;
		m_timeToDestination = result.m_timeToDestination;
		m_headingToCorridor = result.m_headingToCorridor;
		m_distanceToCorridor = result.m_distanceToCorridor;
		m_entryLinkID = result.m_entryLinkID;
		m_closestRouteSegID = result.m_closestRouteSegID;
		m_isOnCurrentRoute = result.m_isOnCurrentRoute;
		m_pedIsOnRoad = result.m_pedIsOnRoad;
		m_GPSlon = result.m_GPSlon;
		m_GPSlat = result.m_GPSlat;
		m_GPSaccuracy = result.m_GPSaccuracy;
	}
	
	/**
	 * Zeroes every field, so link 0 and a false on-route flag stand for an empty result.
	 */
	public void reset()
	{
		m_status = 0;
		
		m_linkID = 0;
		m_distanceOnLink = 0;
		m_xPosition = 0;
		m_yPosition = 0;
		m_heading = 0;
		m_velocity = 0;
		
		m_headingToDestination = 0;
		m_distanceToDestination = 0;
		m_timeToDestination = 0;
		
		m_headingToCorridor = 0;
		m_distanceToCorridor = 0;
		m_entryLinkID = 0;
		m_closestRouteSegID = 0;
		m_isOnCurrentRoute = false;
		m_pedIsOnRoad = false;
		m_GPSlon = 0;
		m_GPSlat = 0;
		m_GPSaccuracy = 0;
	}
}
