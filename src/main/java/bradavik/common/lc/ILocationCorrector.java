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
	 * @param startLinkID
	 *            the link id of the starting point
	 * @param startOffsetOnLink
	 *            start location on link
	 * @param destLinkID
	 *            the link id of the destination point
	 * @param destOffsetOnLink
	 *            the destination location on link
	 * @param currentHeading
	 *            the starting heading of the route
	 * @param isPedestrian
	 *            is this route is for a pedestrian
	 * @param forceUpdateLinkHeading
	 *            true if the calling system really thinks that we should update the link heading here (used in HypothesesLC system)
	 */
	public abstract void initRoute(int startLinkID, int startOffsetOnLink, int destLinkID, int destOffsetOnLink, int currentHeading,
									boolean isPedestrian, boolean forceUpdateLinkHeading);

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
