package bradavik.common.lc;

import bradavik.common.repository.IRepository;
import bradavik.common.util.TopologyUtil;

import com.welrevia.dev.infra.gps.GPSPacket;

/**
 * init sets up shared resources and initRoute the state of one route; filter is given each GPS
 * packet with the previous one and writes into a result object kept by the caller.
 */
public interface ILocationCorrector
{
	/**
	 * Initialize the location corrector resources
	 * 
	 * @param repository
	 *            the repository
	 * @param topologyUtil
	 *            a utility class which holds methods that extend the JNI-NavigationAPI
	 */
	public abstract void init(IRepository repository, TopologyUtil topologyUtil);

	/**
	 * init the location corrector route related resources
	 * 
	 * @param originGPSLat
	 *            starting point of the route (latitude)
	 * @param originGPSLon
	 *            starting point of the route (longitude)
	 * @param corridorRadius
	 *            maximum distance from route before triggering off route event
	 * @param originRadius
	 *            maximum distance from origin point before triggering off route event
	 * @param destinationRadius
	 *            maximum distance from destination point before triggering off route event
	 * @param isReroute
	 *            true if the route is a reroute
	 * @param isPedestrian
	 *            is this route is for a pedestrian
	 */
	public abstract void initRoute(int originGPSLat, int originGPSLon, int corridorRadius, int originRadius, int destinationRadius,
									boolean isReroute, boolean isPedestrian);

	/**
	 * Clears stored GPS data.
	 */
	public abstract void resetGPSdata();

	/**
	 * Cancels the active route.
	 */
	public abstract void cancelRoute();

	/**
	 * the main navigation filter
	 * 
	 * @param locationCorrectorResult
	 *            the result object where the filter will output its results. Note that this object MUST NOT BE RESETTED by the caller
	 */
	public abstract int filter(GPSPacket pck, GPSPacket lastPck, LCResult locationCorrectorResult);

}
