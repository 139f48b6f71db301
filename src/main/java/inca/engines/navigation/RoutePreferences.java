package inca.engines.navigation;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Route calculation options carried by a RouteContext and serialized by RouteRequest. The defaults
 * describe a car route with no extras.
 */
public class RoutePreferences
{

	/**
	 * Either navigate by car ot by foot
	 */
	public boolean m_isPedestrian = false;
	/**
	 * Either to calculate and receive traffic delay
	 */
	public boolean m_trafficAware = false;
	/**
	 * Either to receive speed cameras on route
	 */
	public boolean m_speedCamAware = false;
	
	/**
	 * Sent to the server as bit 4 of the request flags.
	 */
	public boolean m_safetyCarsAware = false;
	/**
	 * Either to receive speed limit switches on route
	 */
	public boolean m_speedLimitAware = false;
	
	/**
	 * Elements are Integers. Each is written as a single byte in requests, so values must fit in a
	 * byte; null sends a count of 0.
	 */
	public Vector m_speedCamTypes = null;  
	
	/**
	 * Either to receive POI along the route
	 */
	public boolean m_showPoi = false;
	
	/**
	 * Either to say street names in instructions
	 */
	public boolean m_sayStreetNames = false;
		
	
	/**
	 * Route calculation algorithm
	 */
	public byte m_algorithm = 0;
	
	/**
	 * Distance units type
	 */
	public byte m_distanceUnits = 0;
	
	/**
	 * Avoids, to be considered by route calculation algorithm
	 */
	public Vector m_avoids = null;

	/**
	 * Radius around primary route
	 */
	public int m_corridorRadius = 300;
	/**
	 * Radius around origin
	 */
	public int m_originRadius = 600;
	/**
	 * Radius around destination
	 */
	public int m_destinationRadius = 600;

	/**
	 * Either to automatically request route update from server
	 */
	public boolean	m_autoRouteUpdate = true;

	
	/**
	 * For logging only; vectors are rendered by getAsString.
	 */
	@Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Route preffrences:");        
        buff.append(" isPedestrian=");
        buff.append(this.m_isPedestrian);
        buff.append(" trafficAware=");
        buff.append(this.m_trafficAware);
        buff.append(" speedCamAware=");
        buff.append(this.m_speedCamAware);
        buff.append(" speedCamTypes=");
        buff.append(getAsString(this.m_speedCamTypes));
        buff.append(" safetyCarsAware=");
        buff.append(this.m_safetyCarsAware);
        buff.append(" speedLimitAware=");
        buff.append(this.m_speedLimitAware);
        buff.append(" showPoi=");
        buff.append(this.m_showPoi);
        buff.append(" sayStreetNames=");
        buff.append(this.m_sayStreetNames);
        buff.append(" algorithm=");
        buff.append(this.m_algorithm);
        buff.append(" avoids=");
        buff.append(getAsString(this.m_avoids));
        buff.append(" corridorRadius=");
        buff.append(this.m_corridorRadius);
        buff.append(" originRadius=");
        buff.append(this.m_originRadius);
        buff.append(" destinationRadius=");
        buff.append(this.m_destinationRadius);
        buff.append(" autoRouteUpdate=");
        buff.append(this.m_autoRouteUpdate);
        
        return buff.toString();
    }

    /**
     * Elements are separated by single spaces, as "[1 2 3]". An empty vector gives "[]" and null
     * gives "[NULL]".
     */
    private String getAsString(Vector v) {
        StringBuffer buff = new StringBuffer();
        buff.append("[");

        if (null != v) {
            Enumeration e = v.elements();
            boolean isFirst = true;
            
            while(e.hasMoreElements()) {
                if (isFirst == false){
                    buff.append(' ');
                }
                buff.append(e.nextElement());
                isFirst = false;
            }
        }
        else {
            buff.append("NULL");
        }

        buff.append("]");
        
        return buff.toString();
    }
}
