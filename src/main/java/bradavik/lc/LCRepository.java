package bradavik.lc;

import bradavik.common.repository.AClipData;
import bradavik.common.repository.IRepository;
import bradavik.common.util.TopologyUtil;

import com.welrevia.dev.infra.gps.GPSPacket;

/**
 * Contains application global variables that are used and modified by location controller
 * components.
 */
public class LCRepository 
{
    static AClipData 	m_clip;
    static IRepository	m_repository;
    static TopologyUtil m_topoUtil;
    
    /**
     * Pedestrian attach distance doubles at junctions (15 to 30). The detach buffer is added on
     * top before detaching.
     */
    public static int	s_PED_ATTACH_DISTANCE 		    = 	15;  // For regular roads
    public static int	s_PED_ATTACH_DISTANCE_JUNCTION  = 	30;  // For Junctions 
    public static int   s_PED_DETACH_BUFFER             = 	5;
    
    public static int WINNER_PATH_BONUS                 = 1000;
    public static int DISTANCE_PROBABILITY_WEIGHT       = 20; 
    public static int HEADING_PROBABILITY_WEIGHT        = 5;
    public static int DRIVING_RESTRICTION_BONUS_WEIGHT  = 10;
    public static int SPEED_RESTRICTION_BONUS_WEIGHT    = 0;
    public static int ROUTE_PERSISTENT_BONUS_WEIGHT     = 50;
    
    public static int VELOCITY_THRESHOLD_FOR_RELIABLE_HEADING = 0;
    public static int MIN_ERROR_RANGE                   = 40;
    
    public static int MAX_SPEED_CHANGE_PER_SEC          = 55;
    public static int MAX_HEADING_CHANGE_PER_SEC        = 361;
    
    public static int MAX_SPEED_TO_STOP_DETECTION       = 0;
    public static int MIN_SPEED_TO_STOP_DETECTION       = 0;
    
    /**The square distance to allow deviation from the model link. */
    public static int 	m_sqrErrorRange;
        
    /**Hold allocated candidate links to reuse during location update process. */
    static CandidateLink[] 	m_candidateLinksPool 	= null;
    /**
     * -1 means empty. Valid entries are 0..last inclusive, and last must stay below the array
     * length.
     */
    static int 				m_lastCandidateInPool 	= -1;
    
    // List of root candidates
    static CandidateLink[] 	m_candidateRoots 		= null;
    static int 				m_lastCandidateRoot 	= -1;
    
    // List of candidates which are not from root candidates
    static CandidateLink[] 	m_candidateLinks 		= null;
    static int 				m_lastCandidateLink 	= -1;
    
    /**The original point in the last successful calculateRoute operation. */
    static int[]	m_originPoint 					= null;
    
    /**The destination point in the last successful calculateRoute operation. */
    static int[]	m_destinationPoint				= null;
    
    /**The length of the corridor in the last successful calculateRoute operation. */
    static int	m_corridorRadius					= 0;
    
    static int	m_originRadius						= 0;
    static int	m_destinationRadius					= 0;
    /**
     * A new array is allocated in clearAll, so any reference to the old array becomes stale after
     * a reset.
     */
    static int[]	m_originGPSPoint				= new int[2];
    static GPSPacket   		m_lcGpsPacket 			= new GPSPacket();
    static GPSPacket    		m_prevGpsPacket 		= new GPSPacket();
    
    // Incase of stop, we ignore first N packets, in order to have cover packets SQL to change
    static int	m_ignoredStoppedGpsPacketCounter 	= 0;
    
    // This is used to store the closest point on the first attained candidate.
    static int[]	m_projectedGPSPoint 			= new int[2];
    
    // This number is incremented every location update when a potential candidate is the same as current candidate
    // If route is changed, and candidate matched in original route, then persistence is 0.
    static int m_routePersistenceCount 				= 0;
    static int m_routePersistenceBonus 				= 0;
    
    /**How far we can travel while being out of the cover. */
    static int m_maxTravelOutOfCover 				= 0;
    public static boolean m_isInStop 				= false;
    public static boolean m_isHeadingReliable 		= false;
    public static boolean m_isStartOfRoute 			= false; 
    public static int     m_lastReliableHeading 	= -1;
    public static int     m_lastReliableVelocity 	= -1;
    public static int 	  m_deltaTime  			= -1;
    public static int     m_traveledDistance		= 0;
    
    // When out of corridor we compute derivative correction, before entering into corridor we need to reset these to zero.
    public static boolean m_useDiffCorrection		= false; 
    public static boolean m_isOutOfCorridor			= false;
    
    // Do not compute closest finish point if there is one already computed.
    public static boolean m_isClosestEntryLinkCalculated = false;
    
    public static int m_closestRouteLinkID 			= 0;
    public static int m_distOnClosestRouteLink 		= -1;
    public static int[] m_closestPointOnRoute		= new int[2];
    
    public static int m_closestEntryLinkID 			= 0;
    public static int[] m_closestEntryPoint			= new int[2];
    
    public static int  m_passedJunctions 			= 0;
    
    /** Time while predictions happen after tunnel */
    public static long m_predictionTimeElapsed		= 0;
    
    /** Are we in tunnel or not */
    public static boolean m_isInTunnel 				= false;
    public static boolean m_isEndOfTunnelReached	= false;
    
    // This number is incremented when there are consecutive null packets are received.
    public static int m_numConsecutiveNullPackets 	= 0;
    
    public static int m_junctionDelayCount 			= 0;
    
    // Pedestrian Mode variables
    public static boolean m_isPedestrian 			= false;
    
    /**
     * Three-slot scratch buffer. It is null until init() runs.
     */
    static int[]	m_tmpResult 					= null;
    
    public static void init()
    {
    	// Capacities are fixed here: 150 pooled, 30 roots and 150 links. Nothing in this class
    	// grows them.
    	LCRepository.m_candidateLinksPool = new CandidateLink[150];
        LCRepository.m_candidateRoots     = new CandidateLink[30];
        LCRepository.m_candidateLinks     = new CandidateLink[150];
        LCRepository.m_tmpResult         = new int[3];
    }
    
    /**
     * The pedestrian branch repeats the field initializers, so initMode(true) restores the
     * defaults. The driving branch changes the weights, the heading velocity threshold, the error
     * range, the stop-detection speeds and the heading-change limit.
     */
    public static void initMode(boolean isPedestrian)
    {
    	LCRepository.m_isPedestrian = isPedestrian;
    	if (LCRepository.m_isPedestrian)
    	{
	    	LCRepository.WINNER_PATH_BONUS                		= 0;
	        LCRepository.DISTANCE_PROBABILITY_WEIGHT      		= 20; 
	        LCRepository.HEADING_PROBABILITY_WEIGHT       		= 5;
	        LCRepository.DRIVING_RESTRICTION_BONUS_WEIGHT 		= 10;
	        LCRepository.SPEED_RESTRICTION_BONUS_WEIGHT   		= 0;
	        LCRepository.ROUTE_PERSISTENT_BONUS_WEIGHT    		= 50;
	        LCRepository.VELOCITY_THRESHOLD_FOR_RELIABLE_HEADING = 0;
	        LCRepository.MIN_ERROR_RANGE                  		= 40;
	        LCRepository.MAX_SPEED_TO_STOP_DETECTION           = 0;  
	        LCRepository.MIN_SPEED_TO_STOP_DETECTION           = 0;
	        LCRepository.MAX_SPEED_CHANGE_PER_SEC         		= 55;
	        // A limit above 360 means heading change never rules out a candidate in pedestrian
	        // mode.
	        LCRepository.MAX_HEADING_CHANGE_PER_SEC       		= 361; // Almost impossible.
    	}
    	else
    	{
	    	LCRepository.WINNER_PATH_BONUS                		= 1000;
	        LCRepository.DISTANCE_PROBABILITY_WEIGHT      		= 30; 
	        LCRepository.HEADING_PROBABILITY_WEIGHT       		= 30;
	        LCRepository.DRIVING_RESTRICTION_BONUS_WEIGHT 		= 10;
	        LCRepository.SPEED_RESTRICTION_BONUS_WEIGHT   		= 10;
	        LCRepository.ROUTE_PERSISTENT_BONUS_WEIGHT    		= 20;
	        // Below this velocity the heading is treated as unreliable in driving mode. Zero in
	        // pedestrian mode means no velocity threshold.
	        LCRepository.VELOCITY_THRESHOLD_FOR_RELIABLE_HEADING = 23;
	        LCRepository.MIN_ERROR_RANGE                  		= 20;
	        LCRepository.MAX_SPEED_TO_STOP_DETECTION           = 11;
	        LCRepository.MIN_SPEED_TO_STOP_DETECTION           = 3;
	        LCRepository.MAX_SPEED_CHANGE_PER_SEC         		= 55;
	        // Driving mode limits heading change to 30 per second, against 361 for pedestrians.
	        LCRepository.MAX_HEADING_CHANGE_PER_SEC       		= 30;
    	}
    }
    
    
    /**
     * clearAllCandidates runs first and sets both last indices to -1, so the root and link loops
     * in clearAll then find nothing to clear. Only the pool entries get clear(). initMode(true)
     * afterwards leaves the pedestrian weights in place.
     */
    static void stopRoute()
    {
    	clearAllCandidates(); 
    	clearAll();
    	resetGPSdata();
        initMode(true);
    }
    
    /**
     * Non-root candidates are searched before roots, so a link ID present in both lists returns
     * the non-root entry. Null slots are skipped, and within one list the first match wins.
     * Returns null when neither list holds the ID.
     */
    public static CandidateLink getCandidate(int linkID)
    {
        int c = 0;
        while (c <= LCRepository.m_lastCandidateLink && (LCRepository.m_candidateLinks[c] == null || LCRepository.m_candidateLinks[c].m_link.m_linkID != linkID))
        {
            c++;
        }
        if(c <= LCRepository.m_lastCandidateLink)
            return LCRepository.m_candidateLinks[c];
        else
        {
            c = 0;
            while (c <= LCRepository.m_lastCandidateRoot && (LCRepository.m_candidateRoots[c] == null || LCRepository.m_candidateRoots[c].m_link.m_linkID != linkID))
            {
                c++;
            }
            return (c <= LCRepository.m_lastCandidateRoot) ? LCRepository.m_candidateRoots[c] : null;
        }
    }
    
    /**
     * Every slot from 0 to each last index must be non-null, or this throws. The reference count
     * is zeroed before dispose() so the candidate is released whatever its earlier count.
     */
    public static void clearAllCandidates()
    {
    	int c;
        for (c = 0; c <= LCRepository.m_lastCandidateRoot; c++)
        {
            LCRepository.m_candidateRoots[c].m_refCount = 0;
            LCRepository.m_candidateRoots[c].dispose();
        }
        
        LCRepository.m_lastCandidateRoot = -1;
        for (c = 0; c <= LCRepository.m_lastCandidateLink; c++)
        {
            LCRepository.m_candidateLinks[c].m_refCount = 0;
            LCRepository.m_candidateLinks[c].dispose();
        }
        LCRepository.m_lastCandidateLink = -1;
    }
    
    public static void clearAll()
    {
    	int c;
        for (c = 0; c <= LCRepository.m_lastCandidateInPool; c++)
        {
            LCRepository.m_candidateLinksPool[c].clear();
            LCRepository.m_candidateLinksPool[c] = null;
        }
        LCRepository.m_candidateLinksPool = null;
        LCRepository.m_lastCandidateInPool = -1;
        // These sizes (20 roots, 100 links) are smaller than the 30 and 150 set by init(), and the
        // pool is left null. init() must run again before any pool access, or the last indices
        // must stay within the smaller arrays.
        LCRepository.m_candidateRoots = new CandidateLink[20];
        LCRepository.m_lastCandidateRoot = -1;

        for (c = 0; c <= LCRepository.m_lastCandidateLink; c++)
        {
            LCRepository.m_candidateLinks[c].clear();
            LCRepository.m_candidateLinks[c] = null;
        }
        LCRepository.m_candidateLinks = null;
        // The null assignment above is replaced at once by a fresh 100-slot array.
        LCRepository.m_candidateLinks = new CandidateLink[100];
        LCRepository.m_lastCandidateLink = -1;
        LCRepository.m_originPoint = null;
        LCRepository.m_destinationPoint = null;
        LCRepository.m_corridorRadius = 0;
        LCRepository.m_originRadius = 0;
        LCRepository.m_destinationRadius = 0;
        LCRepository.m_originGPSPoint = new int[2];
        LCRepository.m_projectedGPSPoint = new int[2];
        LCRepository.m_routePersistenceCount = 0;
        LCRepository.m_routePersistenceBonus = 0;
        LCRepository.m_maxTravelOutOfCover = 0;
        LCRepository.m_isInStop = false;
        LCRepository.m_isStartOfRoute = false; 
        LCRepository.m_traveledDistance = 0;
        LCRepository.m_useDiffCorrection = false;
        LCRepository.m_isOutOfCorridor = false;
        LCRepository.m_isClosestEntryLinkCalculated = false;
        LCRepository.m_closestRouteLinkID = 0;
        LCRepository.m_distOnClosestRouteLink = -1;
        LCRepository.m_closestPointOnRoute = new int[2];
        LCRepository.m_closestEntryLinkID = 0;
        LCRepository.m_closestEntryPoint = new int[2];
        LCRepository.m_passedJunctions = 0;
        LCRepository.m_predictionTimeElapsed = 0; 
        LCRepository.m_isInTunnel = false;
        LCRepository.m_isEndOfTunnelReached = false;
        LCRepository.m_numConsecutiveNullPackets = 0;
    }
    
    /**
     * Both the current and the previous packet are reset, so no speed or heading delta is taken
     * across a route restart.
     */
    public static void resetGPSdata()
    {
        m_lcGpsPacket.reset();
        m_prevGpsPacket.reset();
        m_ignoredStoppedGpsPacketCounter = 0;
    }
    
}
