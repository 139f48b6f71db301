/*
 * Runs one navigation cycle per mainLoop call. It filters the newest GPS packet through the
 * location corrector while holding the repository lock, then advances a state machine from new
 * route, through start of route and navigating, to destination. While navigating, handleOnRoad or
 * handleOffRoad fills a working NavigationData from the corrected position, getNextInstruction
 * rotates three reusable Instruction buffers, and processInstruction delivers the actions of the
 * current one. The working page is then copied into the engine's shared NavigationData under that
 * object's lock. initRoute runs in the new-route state and allocates the buffers the later states
 * use, and a timing heuristic plus the IMapObserver callbacks feed map state back to the engine.
 */
package inca.engines.navigation;

import bradavik.common.instruction.Action;
import bradavik.common.instruction.IInstructionBuilder;
import bradavik.common.instruction.Instruction;
import bradavik.common.instruction.LinkToMap;
import bradavik.common.instruction.MapActionData;
import bradavik.common.lc.ILocationCorrector;
import bradavik.common.lc.LCResult;
import bradavik.common.map.IMapObserver;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;
import bradavik.instruction.InstUtil;
import bradavik.lc.LocationCorrector;
import bradavik.map.MapRender;
import bradavik.map.vector.Shape;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.gps.GPSPacket;

public class MainLoop implements IMapObserver
{
	NavigationEngine m_navEngine;
	PositionEngine m_posEngine;
	MapRender m_mapRender;
	/**
	 * Synthetic position just past the end of the current instruction; getPredictedInstruction
	 * fills it and builds m_predictedInstruction from it.
	 */
	private LCResult m_predictedPosition;
	ILocationCorrector m_lc;
	/**
	 * The current, next and predicted instruction objects are allocated once per route in
	 * initRoute; after that they are only swapped and cleared, never reallocated.
	 */
	Instruction m_currentInstruction;
	private Instruction m_nextInstruction;
    private Instruction m_predictedInstruction;
    private Segment m_workSegment;
    private Link m_workLink;
    private NavigationData m_workNavigationData;
    /**
     * Set when a new instruction becomes current; processInstruction then removes the displayed
     * shield once, unless a shield action of that instruction played first.
     */
    private boolean m_setShieldToNull;
    private boolean m_shouldShowNavScreen = false;
    private boolean m_destinationNotified = false;
    /**
     * Follow-the-road thresholds, set per link from the road type in handleOnRoad; the entry
     * threshold is always above the exit threshold.
     */
    private int m_max_man_map_distance;
    private int m_min_follow_road_distance;
    private boolean m_isFirstInstruction;
    private boolean m_isInFollowTheRoad;
    /**
     * True once any on-road cycle has run since initRoute; handleOffRoad uses it to decide whether
     * an off-corridor report may start an automatic reroute without a cap.
     */
    private boolean m_wasOnRoute;
    private boolean m_autoRerouteActivated;
    /**
     * Skip request for the map draw; m_wasMapSkipped below records the previous cycle's decision,
     * and a skipped cycle forces the next one to draw.
     */
    private boolean m_shouldSkipMap;
    private long m_lcTime;
    private long m_ibTime;
    private long m_mapTime;
    private boolean m_wasMapSkipped;
    /**
     * Smoothed speed; InstUtil.calcSpeed receives this previous value along with each new
     * corrected result.
     */
    int m_currentSpeed;
    /**
     * Duration passed to the vibrate service when a pedestrian sound action plays outside demo
     * mode.
     */
    private int m_pedVibratenAlertDuration = 2000;
    /**
     * When set, getNextInstruction ignores the current and predicted instructions, rebuilds, and
     * clears the flag.
     */
    boolean m_routeDataUpdated = false;
   
    public void setPedestrianVibration(int duration)
    {
    	m_pedVibratenAlertDuration = duration;
    }
        
    private String m_moduleName;
    /**
     * Consecutive-report counters that delay error display; handleOnRoad and
     * zeroTolerancesCounters reset them.
     */
    private int m_numDataErrorCount;
    private int m_notOnRoadErrorCount;
    private int m_numOffCoridorErrorCount;
    /**
     * Link of the last on-road position; a different link ID triggers the link-change work in
     * handleOnRoad. It is -1 after construction and 0 after initRoute.
     */
    private int m_currentLinkID;
    private int m_locUnavailableErrorCount;
    private int m_consecutiveOffRoadAutoReroute;
    /**
     * Distance reported for the last evaluated sound action. It is reset to -1 for each new
     * instruction, which blocks the predicted-instruction build until a sound action has been
     * evaluated.
     */
    private int m_nextSoundActionDist;

    void init()
    {
    	// Must run after construction and before the first route starts, because it hands the
    	// route's repository and topology utility to the location corrector.
    	initLC();
    }

    private void initLC()
    {
    	try
    	{
    		m_lc.init(m_navEngine.m_navRoute.m_repository,m_navEngine.m_navRoute.m_topoUtil);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Called from initRoute so that error counts left from an earlier route can't shorten the
     * delay on the new one.
     */
    private void zeroTolerancesCounters() {
        m_notOnRoadErrorCount = 0;
        m_numOffCoridorErrorCount = 0;
        m_locUnavailableErrorCount = 0;
        m_numDataErrorCount = 0;
    }

    public MainLoop(NavigationEngine navEngine, Route navRoute)
    {
    	m_navEngine = navEngine;
    	m_posEngine = navEngine.m_posEngine;
    	// State 0 matches no case in mainLoop's switch, so cycles do nothing until the engine
    	// moves the state on.
    	m_navEngine.m_navigationState = 0;
    	m_currentLinkID = -1;
    	m_notOnRoadErrorCount = 0;
    	m_numDataErrorCount = 0;
    	m_lc = new LocationCorrector();
    }

    @Override
    public void mapUpdate(int status)
    {
    	// Any status other than 2 marks the map as skipped, so the next navigating cycle draws
    	// regardless of timing.
    	if (status != 2)
    		m_wasMapSkipped = true;
    	
    }

    public void ensureMapReady()
    {
    }

    protected void mainLoop()
    {
        try 
        {
            IRepository repository = m_navEngine.m_navRoute.m_repository;
            // Filtering and the whole state machine run under the repository lock, so other code
            // that locks the repository can't interleave with a cycle.
            synchronized (repository)
            {
                m_moduleName = "LC.filter";
                // Updates m_lastLCResult from the newest GPS packet and the last packet that
                // produced a valid result; every later step of the cycle reads that result.
                m_lc.filter(
					m_posEngine.getLastGpsPacket(), 
					m_navEngine.m_lastValidLcGpsPacket, 
					m_navEngine.m_lastLCResult);
                
                updateSpeed(m_navEngine.m_lastLCResult);

                boolean breakState = false;

                switch(m_navEngine.m_navigationState)
                {
                    case 2 :
                        m_moduleName = "STATE_NEW_ROUTE_ARRIVED";
                        // While no route is present or the GPS reader has just changed, the state
                        // stays 2 and the check repeats on the next cycle.
                        if (m_navEngine.hasRoute() && !m_posEngine.isGpsReaderChanged()) 
                        {
                            initRoute();
                            m_shouldShowNavScreen = false;
                            m_navEngine.m_navigationState = 3;
                        }
                        break;
                    case 3 :
                        m_moduleName = "STATE_START_OF_ROUTE";
                        // While the corrected status is 5 the start is postponed; any other status
                        // runs the first on-road or off-road pass with isStartOfRoute set.
                        if (m_navEngine.m_lastLCResult.m_status != 5)
                        {
                            m_workNavigationData.resetDataChanges(false);
                            m_ibTime = 0;
                            
                            if (m_navEngine.isCurrentLocationValid())
                            	handleOnRoad(m_workNavigationData, m_navEngine.m_lastLCResult,true,true);
                            else 
                            {
                                // A false return means the off-road handler is still holding back,
                                // so nothing is published and the state stays 3 for another try.
                                if (!handleOffRoad(m_workNavigationData, m_navEngine.m_lastLCResult,true))
                                    breakState = true;
                            }
                            if (!breakState)
                            {
                                setCommonNavigationData(m_navEngine.m_lastLCResult,m_workNavigationData);
                                setCurrentNavDataPage(m_workNavigationData);
                                // Makes onNavigationStarted fire once at the end of this cycle and
                                // forces this cycle's map draw.
                                m_shouldShowNavScreen = true;
                                m_destinationNotified = false;
                                if(m_posEngine.demoMode())
                                	m_navEngine.updateRoute();
                                m_navEngine.m_navigationState = 4;
                            }
                        }
                        break;
                        
                    case 4:
                        m_moduleName = "STATE_NAVIGATING";
                        // Clears the change mask and both unavailability flags each cycle so they
                        // describe only this cycle; handleOffRoad sets them again where needed.
                        m_workNavigationData.resetDataChanges(false);
                        m_workNavigationData.m_locationUnavailable = false;
                        m_workNavigationData.m_dataUnavailable = false;
                	        
                        if (m_navEngine.isCurrentLocationValid())
                        	handleOnRoad(m_workNavigationData, m_navEngine.m_lastLCResult,true,false);
                        else 
                        {
                            if (!handleOffRoad(m_workNavigationData, m_navEngine.m_lastLCResult,false))
                                breakState = true;
                        }

                        if (!breakState)
                        {
                            setCommonNavigationData(m_navEngine.m_lastLCResult,m_workNavigationData);
                            setCurrentNavDataPage(m_workNavigationData);
                        }
                        break;
                    case 5 :
                        m_moduleName = "STATE_DESTINATION";
                        // The listener hears about arrival once; m_destinationNotified is cleared
                        // again in the start-of-route state.
                        if (!m_destinationNotified)
						{
							m_destinationNotified = true;
							int side= m_navEngine.m_navRoute.m_repository.getDriverDestinationSide(m_navEngine.m_lastLCResult.m_linkID);
							m_navEngine.m_listener.onDestinationReached(side);
						}
						if(m_posEngine.demoMode())
						{
							m_navEngine.m_navRoute.m_repository.resetSpeedCamTableSoundActionFlag();
							try
							{
								// The pause happens with the repository lock still held.
								Thread.sleep(9000);
							}	catch (InterruptedException e)
							{ }
							// in demo mode the route is restarted once the destination was reached
							if (m_navEngine.m_navigationState == 5)
							{
								// The state is checked again after the pause so that a change made
								// during it is kept; traffic events are reset with
								// Integer.MAX_VALUE before the route restarts in state 2.
								m_navEngine.m_navRoute.m_repository.resetCurrentTrafficEventsModel(Integer.MAX_VALUE);
								m_navEngine.m_navigationState = 2;
							}
						}
                        break;
                    default:
                        break;
                }
            }
		
            // The skip heuristic runs only while navigating a non-pedestrian route.
            if (m_navEngine.m_navigationState == 4 && 
				!m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian)
            {
            	m_mapTime = System.currentTimeMillis();
                boolean shouldDraw = false;
    			if (m_wasMapSkipped == true)
    			{
    				//the last draw was skipped, so this one must not be skipped
    				m_shouldSkipMap = false;
    			}
    			else if ((m_ibTime + m_lcTime) > 600)
    			{
    				//instruction building and LC took too long, so this draw is skipped
    				m_shouldSkipMap = true;
    			}
    			
    			shouldDraw = (m_shouldSkipMap == true)?false:true;
    			
    			if (m_shouldShowNavScreen == true)
    			{
    				shouldDraw = true;
    			}
    			
    			// the navigation mode does not change the skip decision
    			if (m_navEngine.getNavMode() == 2)
    			{
    			}
                
    			// Example: with m_ibTime + m_lcTime = 700 and the previous cycle drawn,
    			// m_shouldSkipMap becomes true and this cycle is recorded as skipped, unless the
    			// navigation screen is being shown.
    			m_wasMapSkipped = !shouldDraw;
    			
    			m_mapTime = System.currentTimeMillis() - m_mapTime;
    			
    			// Example: 20 + 900 + 700 = 1620 with a draw sets the request, so the next cycle
    			// skips unless it is forced to draw, and the cycle after that draws again.
    			if (shouldDraw == true && (m_mapTime + m_ibTime + m_lcTime) > 1500)
    			{
    				//the whole loop took too long, so the next redraw is skipped
    				m_shouldSkipMap = true;
    			}
        	}
            // Runs after the state machine, so the first data page has already been published when
            // the listener is told.
            if (m_shouldShowNavScreen)
            {
                m_shouldShowNavScreen = false;
                m_navEngine.m_listener.onNavigationStarted();
            }
        }
        catch (Throwable e) 
        {
        }
    }

    private void updateSpeed(LCResult lc)
    {
    	m_currentSpeed = InstUtil.calcSpeed(lc,m_currentSpeed);
    }

    /**
    * Does any initializations that are required in order to start navigating along the route that is provided
    */
    protected void initRoute()
    {
		// The engine and position engine are reinitialised first; then every per-route buffer is
		// allocated fresh, so instructions from an earlier route can't carry over.
		m_navEngine.initRoute();
        zeroTolerancesCounters();
        m_workSegment = new Segment();
        m_workLink = new Link();
        m_currentInstruction = new Instruction();
        m_nextInstruction = new Instruction();
        m_predictedInstruction = new Instruction();
        m_predictedPosition = new LCResult();
        m_nextSoundActionDist = -1;
        m_workNavigationData = new NavigationData();
        m_wasOnRoute = false;
        m_autoRerouteActivated = false;
        // With 0 here, the first on-road cycle runs the link-change work unless the corrected link
        // ID is also 0.
        m_currentLinkID = 0;
        
        clearInstruction(m_currentInstruction);
        clearInstruction(m_nextInstruction);
        clearInstruction(m_predictedInstruction);
    	m_workNavigationData.reset(true);
    	
    	m_isInFollowTheRoad=false;
        m_isFirstInstruction = true;
    	m_posEngine.initRoute();
        int lat = 0, lon = 0;
        
        // For origins of type 11 or 12 the stored coordinates are used directly; for any other
        // type the start point is recomputed from the origin link and the position along it, then
        // projected from meters to geographic coordinates.
        if (    (	m_navEngine.m_navRoute.m_context.m_origin.m_type != 12) &&
                ( m_navEngine.m_navRoute.m_context.m_origin.m_type != 11)
           )
        {
            int originLinkID = m_navEngine.m_navRoute.m_repository.getOriginLinkID();
            Segment originSegment = new Segment();

            // If the segment can't be filled or the projection throws, lat and lon stay 0 and the
            // corrector starts from 0,0.
            if (1 == m_navEngine.m_navRoute.m_repository.fillSegment(originLinkID, originSegment))
            {
                int distance = m_navEngine.m_navRoute.m_repository.getOriginLinkPosition();
                int[]resultPoint = new int[3];
                // Get segment location
                int[] pos = TopologyUtil.getPositionFromLinkDistance(originSegment, originLinkID>0, distance,resultPoint);
                int[] coord = new int[2];
                try
                {
                	m_navEngine.m_navRoute.m_topoUtil.projectMetersToGeo(pos[0],pos[1],coord);
                	// coord[0] is the latitude and coord[1] the longitude; setOglManeuverData uses
                	// the same order.
                	lat = coord[0];
                	lon = coord[1];
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
            }
        }
        else
        {
        	lat = m_navEngine.m_navRoute.m_context.m_origin.m_latitude;
        	lon = m_navEngine.m_navRoute.m_context.m_origin.m_longitude;
        }
                
        RouteContext context = m_navEngine.m_navRoute.m_context;
        RoutePreferences prefs = context.m_preferences;
        
        
        // Gives the corrector the start point and the route's corridor, origin and destination
        // radii, plus the reroute and pedestrian flags.
        m_lc.initRoute(
        		lat,
        		lon,
        		prefs.m_corridorRadius,
				prefs.m_originRadius,
				prefs.m_destinationRadius,
				context.isReroute(),
        		prefs.m_isPedestrian);
    }

    private void handleOnRoad(NavigationData navData, LCResult lcResult,boolean processInstructions,boolean isStartOfRoute)
    {
        int rc;
        // Every on-road cycle clears the off-road counters, lifts the cap on reroutes made while
        // never on route, and stores this result as the last valid one.
        m_wasOnRoute = true;
        m_consecutiveOffRoadAutoReroute=0;
        m_notOnRoadErrorCount = 0;
        m_notOnRoadErrorCount = 0;
        m_numOffCoridorErrorCount = 0;
        m_locUnavailableErrorCount = 0;
        m_navEngine.m_lastValidLCResult.copy(lcResult);
		// Traffic events follow the remaining distance on every on-road cycle.
		m_navEngine.m_navRoute.m_repository.updateCurrentTrafficEventsModel(lcResult.m_distanceToDestination);

        // Link-change work runs only when the link differs from the previous on-road cycle, which
        // keeps repository lookups out of most cycles.
        if (m_currentLinkID != lcResult.m_linkID)
        {
            m_currentLinkID = lcResult.m_linkID;
            Link link = new Link();

            // When the link can't be filled the speed limit is published as absent instead of
            // keeping the previous link's values.
            if (m_navEngine.m_navRoute.m_repository.fillLink(m_currentLinkID, link) == 1)
                navData.setSpeedLimitInfo(link.m_speedLimitVariable, link.m_speedLimitUnits, link.m_speedLimitValue);
            else
                navData.setSpeedLimitInfo(false,(byte) 0,0);

            m_navEngine.onLinkChanged(m_currentLinkID);
            String streetName = null;
            Segment.SegName secSegName = null;

            if (m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(m_currentLinkID, m_workSegment) == 1)
            {
                Segment.SegName firstSegName = InstUtil.getLogicSegNameForSeg(m_workSegment);

                // A first name of type 1 is combined with name 2 of the segment; a name 2 with
                // offset -1 is dropped, so only the first name is used.
                if ((firstSegName != null) && (firstSegName.m_type == 1))
                {
                    secSegName = m_workSegment.getName(2);

                    if ((secSegName != null) && (secSegName.m_nameOffset == -1))
                        secSegName = null;
                }

                streetName = InstUtil.calculateText(firstSegName, secSegName, null);

                // Example: on road type 2 with metric units, follow-the-road starts above 3000 and
                // ends at or below 2500; on road type 5 the pair is 1000 and 750.
                if (m_workSegment.m_roadType <= 3)
                {
                    boolean isMetric = (m_navEngine.m_navRoute.m_context.m_preferences.m_distanceUnits == 0);
                    m_max_man_map_distance = isMetric ? 2500 : 3500;
                    m_min_follow_road_distance = m_max_man_map_distance + 500;
                }
                else
                {
                    m_max_man_map_distance = 750;
                    m_min_follow_road_distance = m_max_man_map_distance + 250;
                }
            }

            // streetName stays null when the segment can't be filled with names, so null is
            // published for the street.
            navData.setStreetName(streetName);
        }

        if (processInstructions)
        {
        	
            // rc 0 means the current instruction still holds and 1 means a new one became current;
            // other values come from the instruction builder.
            rc = getNextInstruction(lcResult); 
            if (rc == -3)
            {
                // the error is shown only at the start of the route or after repeated failures
                if (isStartOfRoute || (++m_numDataErrorCount >= 4))
                {
                    navData.setDistanceToManeuver(-1);
                    navData.setInstructionText(null);
                    navData.setInstructionShield(null);
                    navData.setInstIconData(0, -1);
                    navData.setManeuverCenter(0);
                    navData.setMode((byte) 3);
                    navData.setDistanceToDestination(lcResult.m_distanceToDestination);
                    navData.setTimeToDestination(lcResult.m_timeToDestination);
                }

                return;
            }
            else
                m_numDataErrorCount = 0;

            // These results leave mode and distances untouched for this cycle.
            if ((rc == -4) || (rc == -1) || (rc == -2))
                return;

            // Actions are evaluated against the current position on every cycle, not only when the
            // instruction changes.
            processInstruction(m_currentInstruction, lcResult, m_workNavigationData);
			
            // A predicted instruction is built only while none is held, no sound action is due
            // within 100, and the position is more than 100 before the first junction and more
            // than 100 past that junction's coverage start.
            if (
                (m_predictedInstruction.m_numActions <= 0) && 
                (m_nextSoundActionDist > 100) && 
                ((lcResult.m_distanceToDestination - m_currentInstruction.getFirstJunctionDistanceToDest()) > 100) &&
                ((m_currentInstruction.getFirstJunctionStartCoverageDist() - lcResult.m_distanceToDestination) > 100)
               )
            {
                getPredictedInstruction();   
            }

            // Fills the next-icon field from the following instructions when the current one left
            // it unset.
            processInstructionIconNext(m_nextInstruction, m_predictedInstruction, m_workNavigationData);
        	
        }

        navData.setMode((byte) 0);

        //Handle distance to destination
        if (m_navEngine.m_navigationState == 5){
            // State 5 may have been set by a destination action in processInstruction just above,
            // so arrival zeroes the remaining figures in the same cycle.
            navData.setDistanceToDestination(0);
            navData.setDistanceToManeuver(0);
            navData.setTimeToDestination(0);
        }else{
            //Handle distance to destination
            navData.setDistanceToDestination(lcResult.m_distanceToDestination);


            //Handle distance to maneuver

            //Get the distance to destination of the current instruction
            int instDistToDest = m_currentInstruction.getNextJunctionDistanceToDest(lcResult.m_distanceToDestination);
            int distanceToManeuver = -1;

            if (instDistToDest != -1)
                distanceToManeuver = lcResult.m_distanceToDestination - instDistToDest;

            if (distanceToManeuver >= 0)
            {
                navData.setDistanceToManeuver(distanceToManeuver);
            }
            else
            {
                if (distanceToManeuver < 0)
                	distanceToManeuver = 0;
                
                // If the distance to maneuver changed in this cycle, set it to 0
                if ((navData.getDataChanges() & 0x10) > 0)
                {
                    navData.setDistanceToManeuver(1);
                    navData.setDistanceToManeuver(0);
                }
            }


            //Handle time to destination
            navData.setTimeToDestination(lcResult.m_timeToDestination);

            // Entering follow-the-road needs a distance above the higher threshold, staying needs
            // one above the lower threshold, and a dummy instruction always forces it. Example
            // with 2500 and 3000: at 2800 the mode stays on if it was on and doesn't start if it
            // was off.
            if((m_isInFollowTheRoad &&  distanceToManeuver > m_max_man_map_distance) ||
                (!m_isInFollowTheRoad && distanceToManeuver > m_min_follow_road_distance) || m_currentInstruction.m_isDummyInstruction)
            {
                m_isInFollowTheRoad = true;
                navData.setMode((byte) 3);
            }
            
            // Leaves the mode once within the lower threshold, but only for a real instruction; in
            // that cycle mode 0 set above is kept.
            if(m_isInFollowTheRoad && (distanceToManeuver <= m_max_man_map_distance && !m_currentInstruction.m_isDummyInstruction))
                m_isInFollowTheRoad = false;


        }
    }

    private boolean handleOffRoad(NavigationData navData, LCResult lcResult,boolean isStartOfRoute)
    {
        // Returns false while this report is still being held back, and the caller then publishes
        // nothing; true once the off-road page has been filled.
        boolean ret = false;
        m_numDataErrorCount = 0;

        // Outside route start, status 2 acts only on its fifth consecutive report. Status 6 leaves
        // both counters as they are, so a loss of location between reports doesn't restart the
        // count.
        if ((lcResult.m_status == 2) && !isStartOfRoute)
        {
            if (++m_notOnRoadErrorCount < 5)
                return ret;
        }
        else if (lcResult.m_status != 6)
        {
            m_notOnRoadErrorCount = 0;
        }

        if ((lcResult.m_status == 3) && !isStartOfRoute)
        {
            if (++m_numOffCoridorErrorCount < 1)
                return ret;
        }
        else if (lcResult.m_status != 6)
        {
            m_numOffCoridorErrorCount = 0;
        }

        // Post-increment: the first five status 6 reports see counts 0 to 4 and return; the sixth
        // and later ones reset the page and flag the location as unavailable.
        if (lcResult.m_status == 6)
        {
            if (m_locUnavailableErrorCount++ > 4)
            {
                navData.reset(false);
                navData.m_locationUnavailable = true;
            }
            else
                return ret;
        }
        else
            m_locUnavailableErrorCount = 0;

        switch(lcResult.m_status)
        {
            case  2:
                navData.setMode((byte) 2);
                navData.setDistanceToDestination(-1);
                navData.setTimeToDestination(-1);
                navData.setInstIconData(-1,-1);
                navData.setManeuverCenter(0);
                navData.setStreetName("");
                navData.setDistanceToManeuver(lcResult.m_distanceToCorridor);
                // Heading to the corridor relative to the current heading, wrapped once by 360.
                // Example: corridor at 30 and heading 350 give -320, then 40.
                int heading = lcResult.m_headingToCorridor - lcResult.m_heading;

                if (heading < 0) 
                	heading += 360;

                navData.setRouteHeading(heading);
                navData.setInstructionText(null);
                break;
            case 6:
                //Nothing to set beyond the reset data.
                break;
            case  3:
                // An automatic reroute fires at most once until initRoute clears
                // m_autoRerouteActivated. After any on-road cycle it is allowed; without one, only
                // while fewer than three such reroutes have run in a row.
                if ((!m_autoRerouteActivated) && ((m_wasOnRoute) || (m_consecutiveOffRoadAutoReroute < 3)))
                {
                    m_autoRerouteActivated = true;
                    m_navEngine.onReroute(true);
                    m_navEngine.m_listener.onReroute();
                    navData.setMode((byte) 0);
                    navData.setDistanceToDestination(-1);
                    navData.setTimeToDestination(-1);
                    navData.setInstIconData(-1,-1);
                    navData.setManeuverCenter(0);
                    navData.setStreetName("");
                    navData.setDistanceToManeuver(-1);
                    navData.setInstructionText(Translator.getText(1075));

                    if(!m_wasOnRoute)
                    {
                        m_consecutiveOffRoadAutoReroute++;
                        // Returning false here leaves the reroute page unpublished this cycle and
                        // skips the instruction clear below.
                        return ret;
                    }
                    else
                        m_consecutiveOffRoadAutoReroute = 0;
                }
                else
                {
                    // When no automatic reroute is allowed, the page shows mode 1 with distance
                    // and heading to the corridor instead.
                    navData.setMode((byte) 1);
                    navData.setDistanceToDestination(-1);
                    navData.setTimeToDestination(-1);
                    navData.setInstIconData(-1,-1);
                    navData.setManeuverCenter(0);
                    navData.setStreetName("");
                    navData.setDistanceToManeuver(lcResult.m_distanceToCorridor);
                    heading = lcResult.m_headingToCorridor - lcResult.m_heading;
                	if (heading < 0) 
                		heading += 360;
                    
                    navData.setRouteHeading(heading);
                    navData.setInstructionText(null);
                }

                break;

            case 5:
                navData.m_dataUnavailable = true;
                break;
        }

        // Every off-road cycle that gets this far clears the current instruction, whatever the
        // status.
        clearInstruction(m_currentInstruction);
        return true;
    }

    /**
    * Retrieves the next instruction
    * @param curPos - the current position
    *
    * @return 0 if there was no instruction change,
    *         1 if the instruction changed,
    *         otherwise the status returned by the instruction builder
    */
    protected int getNextInstruction(LCResult curPos)
    {
        IInstructionBuilder instructionBuilder = m_navEngine.m_navRoute.m_ib;
        int rc = 0;
        // The current instruction is kept, with rc 0, while the builder accepts it and no
        // route-data update is pending.
        boolean instIsInValid =!instructionBuilder.isInstructionValid(curPos, m_currentInstruction);
        	if(instIsInValid || m_routeDataUpdated)
        	{
        		// If the current instruction is not valid, check the predicted one and if that one is valid, use it.
        		// Otherwise build a new one and use it.
        		if (instructionBuilder.isInstructionValid(curPos, m_predictedInstruction) && !m_routeDataUpdated) 
        		{
        			// Buffers are swapped, not copied: the old current object lands in the
        			// predicted slot and newInstructionCreated clears it.
        			Instruction tmp = m_currentInstruction;
        			m_currentInstruction = m_predictedInstruction;
        			m_predictedInstruction = tmp;
        			rc = 1;
        			newInstructionCreated();
        		} 
        		else 
        		{
        			if (m_routeDataUpdated) 
        			{
        				// The flag is consumed by this rebuild even if the builder fails.
        				m_routeDataUpdated = false;
        			}
				
        			int actionMask = 111;
        			clearInstruction(m_nextInstruction);
			
        			// The builder reads the old current instruction and writes the new one into
        			// m_nextInstruction; only a return of 1 promotes it through the swap below,
        			// otherwise the current buffer stays as it was.
        			rc = instructionBuilder.buildInstruction(
        					curPos,
        					m_currentInstruction,
        					m_nextInstruction,
        					m_navEngine.m_navRoute.m_context.m_preferences.m_distanceUnits == 0,
        					!m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian,
        					actionMask,
        					m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian);
        			if(rc == 1)
        			{
        				if(instIsInValid)
        					// If the current instruction is also broken, we need to know whether 
        					// to notify navEngine that the next instruction is taken and not the current one.
        				{
        					if(m_currentInstruction.m_numCoveredLinks == 0) // dummy instruction
        					{
        						if (m_isFirstInstruction)// On navigation start use the link ID of the current position as an indication
        						{
        							// At navigation start a dummy instruction counts as not
        							// followed only if the current link is off the best route.
        							if ((m_navEngine.m_navRoute.m_repository.fillLink(curPos.m_linkID,m_workLink) == 1) && !m_workLink.m_isBestRoute)
        							{
        								m_navEngine.notFollowInstruction();
        							}
        						}
        						else
        							m_navEngine.notFollowInstruction();
        					}
        					else if (m_currentInstruction.m_numCoveredLinks > 0) // Instruction with links
        					{
        						if (m_navEngine.m_navRoute.m_repository.fillLink(m_currentInstruction.m_coveredLinks[m_currentInstruction.m_numCoveredLinks - 1], m_workLink) == 1)
        						{
        							// Example: the old instruction's last link leads to link 42.
        							// On link 57, whose next link is not 42 either, the engine is
        							// told the instruction was not followed; if link 57 leads into
        							// 42 it still counts as followed.
        							int expectedLinkID = m_workLink.m_nextLink;
        							if(m_currentLinkID != expectedLinkID)
        							{
        								if (m_navEngine.m_navRoute.m_repository.fillLink(m_currentLinkID, m_workLink) == 1)
        								{
        									if (m_workLink.m_nextLink != expectedLinkID)
        										m_navEngine.notFollowInstruction();
        								}
        							}
							
        						}
        					}
        				}
			
        				// The swap promotes the new instruction; the old one lands in the next
        				// slot and newInstructionCreated clears it.
        				Instruction tmp = m_currentInstruction;
        				m_currentInstruction = m_nextInstruction;
        				m_nextInstruction = tmp;
        				newInstructionCreated();
        			}
        		}
			}
        return rc;
    }

    private void newInstructionCreated()
    {
        // Per-instruction state restarts: the first instruction is over, follow-the-road is
        // decided afresh, the shield is removed unless the new instruction sets one, and the
        // predicted build waits for a sound action distance.
        m_isFirstInstruction = false;
        m_isInFollowTheRoad = false;
        m_setShieldToNull = true;
        m_nextSoundActionDist = -1;
        clearInstruction(m_nextInstruction);
        clearInstruction(m_predictedInstruction);
    }

    private void getPredictedInstruction()
    {
		// Starts from the last link covered by the current instruction; the predicted position is
		// placed just after that instruction's end.
		int workLinkId = m_currentInstruction.m_coveredLinks[m_currentInstruction.m_numCoveredLinks - 1];
		int distToDest = -1, distOnLink = -1;
		boolean available = m_navEngine.m_navRoute.m_repository.isSegmentAvailable(workLinkId);

		if (available)
		{
            // the current instruction ends inside its last covered link
			if ((m_currentInstruction.m_distOnLastCoveredLink != -1) && (m_currentInstruction.m_distOnLastCoveredLink !=  m_navEngine.m_navRoute.m_repository.calcSegmentLength(workLinkId)) )
			{
				// Example: an end point at 120 on a link of length 300 gives a position of 121 on
				// the same link, with the link's distance to destination minus 121 remaining.
				distOnLink = m_currentInstruction.m_distOnLastCoveredLink + 1;
				distToDest = m_navEngine.m_navRoute.m_repository.getLinkDistToDest(workLinkId) - distOnLink;
			}
			else if (m_navEngine.m_navRoute.m_repository.getNextLink(workLinkId) == 0)
			{
				// With no next link, the position is set at the instruction's end point on the
				// last link.
				distOnLink = m_currentInstruction.m_distOnLastCoveredLink;
				distToDest = m_navEngine.m_navRoute.m_repository.getLinkDistToDest(workLinkId) - distOnLink;
			}
			else
			{
				// Otherwise the instruction ends at the end of the link, so the position moves to
				// the start of the next link if that segment is available.
				workLinkId = m_navEngine.m_navRoute.m_repository.getNextLink(workLinkId);
				available = m_navEngine.m_navRoute.m_repository.isSegmentAvailable(workLinkId);

				if (available)
				{
					distOnLink = 0;
					distToDest = m_navEngine.m_navRoute.m_repository.getLinkDistToDest(workLinkId);
				}
			}
		}
		
		if (available)
		{
			// Status 1, link, offset and remaining distance are written only when the segment is
			// available.
			m_predictedPosition.m_status = 1;
			m_predictedPosition.m_linkID = workLinkId;
			m_predictedPosition.m_distanceOnLink = distOnLink;
			m_predictedPosition.m_distanceToDestination = distToDest;
		}

		// Building the instruction.
		int actionMask = 111;
		// Built with the current instruction as predecessor and the same settings as
		// getNextInstruction; any result other than 1 clears the slot, so a later cycle can try
		// again.
		int ibStatus = m_navEngine.m_navRoute.m_ib.buildInstruction(m_predictedPosition, m_currentInstruction,
		m_predictedInstruction, m_navEngine.m_navRoute.m_context.m_preferences.m_distanceUnits == 0,
                                                                    !m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian, actionMask, m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian);
		if (ibStatus != 1)
			clearInstruction(m_predictedInstruction);
    }

    protected void processInstruction(Instruction inst,LCResult curPos, NavigationData navData)
    {
		
		// Reset to -1 on each call; only a sound action that gives a time of 0 or more locks the
		// value, so a later sound action can replace a negative result.
		navData.setTimeToFirstSoundInst(-1);
		boolean timeToFirstSoundInstSet = false;
        Action action;
        int time;
        boolean iconUpdated, playOK, vibrateDone;
        Image shield;
        iconUpdated = false;
        boolean isPedestrian = m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian;

        for (int i = 0; i < inst.m_numActions ; i++)
        {
            action = inst.m_actions[i];

	        // Check The first Sound  Action For TimeToFirstSoundInst Only 
	        if(	!timeToFirstSoundInstSet && 
	        	action.m_actionType == 2)
	        {
		        // calculateTimeToAction reads the distance held in navData, which handleOnRoad
		        // sets only after this call, so it is the value from an earlier cycle.
		        time = calculateTimeToAction(action,navData);
				navData.setTimeToFirstSoundInst(time);
		        if (time >= 0)
					timeToFirstSoundInstSet = true;
	        }

            if (action.m_shouldPlay)
            {
                // Only actions still marked to play are evaluated; one whose evaluation fails
                // stays pending and is evaluated again next cycle.
                if (evaluateAction(action, curPos,isPedestrian))
                {
                    playOK = true;

                    if (action.m_actionType == 64)
                    {
                        m_setShieldToNull = false;//If there is a shield action in the current instruction - do not do the shield set to null (done in the end of this function).
                        shield = getInstructionShield(action);
                        navData.setInstructionShield(shield);
                    }
                    else if (action.m_actionType == 1)
                    {
                        navData.setInstructionText(action.m_textMsg);
                    }
                    else if (action.m_actionType == 2)
                    {
                        // Let the instruction builder check the following sound actions first.
                        m_navEngine.m_navRoute.m_ib.checkNextSoundActions(inst,action, curPos,m_currentSpeed,isPedestrian);

						// A skip request is consumed here while the action stays playable, so it
						// is tried again next cycle.
						if (action.m_shouldSkip)
						{
						    playOK = false;
						    action.m_shouldSkip = false;
						}
	                    else if (action.m_shouldPlay)
                        {
                            vibrateDone = false;
                            
                    		// Pedestrian routes vibrate outside demo mode, and a vibration counts
                    		// as delivery even when no sound can play.
                    		if(m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian)
							{
								if(!m_navEngine.m_posEngine.demoMode())
								{
									m_navEngine.m_sysServices.vibrate(m_pedVibratenAlertDuration);
									vibrateDone = true;
								}
							}
							
							// With no sound and no vibration the action stays pending for a later
							// cycle.
							if (m_navEngine.m_appServices.canPlaySound())
	                        {
	                        	m_navEngine.m_appServices.playSound(action.m_soundFiles, action.m_numSoundFiles, action.m_soundPlayTime);
	                            navData.setSoundInstructionChanged();
	                        }
	                        else if(!vibrateDone)
	                        	playOK = false;
                        }
                    }
                    else if (action.m_actionType == 4)
                    {
						setOglManeuverData(action.m_maData);
						// The maneuver pivot is projected from meters to map units for the
						// maneuver center.
						navData.setManeuverCenter(m_navEngine.m_navRoute.m_topoUtil.projectMetersToMixel(action.m_maData.m_xPivot,action.m_maData.m_yPivot, null));
                    }
                    else if (action.m_actionType == 8)
                    {
                        navData.setInstIconData(action.m_iconCode,action.m_raExitNumber);
                        iconUpdated = true;
                    }
                    else if (action.m_actionType == 32)
                    {
                        // A delivered action of type 32 moves the engine into the destination
                        // state, which handleOnRoad checks right after this call.
                        m_navEngine.m_navigationState = 5;
                    }

                    if (playOK)
                    {
                        // Once delivered, the action fails the m_shouldPlay check on later cycles;
                        // InstUtil.discardPrecedingActions then handles the actions before it.
                        action.m_shouldPlay = false;
                        InstUtil.discardPrecedingActions(inst,action);
                    }
                }
                else if (iconUpdated && (action.m_actionType == 8) && (navData.getInstIconCodeNext() == -1))
                {
                    //If an icon is updated and its the first detected, the next icon (if not defined currently) will be this one
                    navData.setInstIconCodeNext(action.m_iconCode);
                }
            }
        }

            //If there was no shield initiated during this call - no shield icon should be displayed.
            if (m_setShieldToNull)
            {
                // The flag is cleared first, so the shield is removed only once per new
                // instruction.
                m_setShieldToNull = false;

                navData.setInstructionShield(null);
            }
            
    }

    protected void processInstructionIconNext(Instruction nextInst, Instruction predictedInst, NavigationData navData)
    {
        // Runs only when the field is still -1; the first icon action in nextInst is taken, then
        // the first in predictedInst, otherwise -1 is kept.
        if (navData.getInstIconCodeNext() == -1)
        {
            //First try to search for a precedence in the nextInst
            for (int i = 0; i < nextInst.m_numActions; i++)
            {
                if (nextInst.m_actions[i].m_actionType == 8)
                {
                    navData.setInstIconCodeNext(nextInst.m_actions[i].m_iconCode);
                    return;
                }
            }

            //If not found precedence in the nextInst, try in the predictedInst
            for (int i = 0; i < predictedInst.m_numActions; i++)
            {
                if (predictedInst.m_actions[i].m_actionType == 8)
                {
                    navData.setInstIconCodeNext(predictedInst.m_actions[i].m_iconCode);
                    return;
                }
            }

            navData.setInstIconCodeNext(-1);
        }
    }

    /**
     * Builds the maneuver polyline link by link from the switch markers, appending each collected
     * segment to one Shape.
     */
    private Shape getManeuverLine(MapActionData maData)
    {
        LinkToMap maLink;
        int nextLinkID, firstPos, secondPos;
        boolean switchedOn = false;
        Shape ret = null;

        if (maData != null)
        {
            ret = new Shape();

            for (int i = 0, limit = maData.m_numLinks; i < limit; i++)
            {
                maLink = maData.m_links[i];
                nextLinkID = maLink.m_linkID;
                firstPos = -1;
                secondPos = -1;

                // A first switch of type 3 starts collecting at its position; otherwise a second
                // switch of type 1 ends 10 short of its position once collecting, and type 2 ends
                // exactly at it. A side without a switch is passed as -1.
                if (maLink.m_firstSwitchType == 3)
                {
                    switchedOn = true;
                    firstPos = maLink.m_firstSwitchPos;
                }
                else if (maLink.m_secondSwitchType == 1)
                {
                    if (switchedOn)
                        secondPos = maLink.m_secondSwitchPos - 10;
                }
                else if (maLink.m_secondSwitchType == 2)
                    secondPos = maLink.m_secondSwitchPos;

                if (switchedOn)
                {
                    if (m_navEngine.m_navRoute.m_repository.fillSegment(nextLinkID, m_workSegment) == 1)
                    {
                        ret.ensureCapacity(ret.m_nPoints + m_workSegment.m_nPoints + 1);
                        // A point with both coordinates at Integer.MAX_VALUE separates each
                        // appended segment; setOglManeuverData leaves these points unconverted.
                        ret.m_xPoints[ret.m_nPoints] = Integer.MAX_VALUE;
                        ret.m_yPoints[ret.m_nPoints] = Integer.MAX_VALUE;
                        ret.m_nPoints++;
                        ret.addSegment(m_workSegment, (nextLinkID > 0), firstPos, secondPos);
                    }
                }

                // The walk stops at the first link whose second switch is of type 1 or 2, so later
                // links are never added.
                if ((maLink.m_secondSwitchType == 1) || (maLink.m_secondSwitchType == 2))
				    return ret;//I'm off already.
            }
        }

        return ret;
    }

    private Image getInstructionShield(Action action)
    {
        Image shield = null;
        Segment.SegName workSegName;
        Segment segment = new Segment();
        int shieldSegID = action.m_shieldSegID;

        // A shieldSegID of 0 gives no shield; so do a segment without names and a name whose
        // shield offset is -1.
        if ((shieldSegID != 0) && (m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(shieldSegID, segment) == 1))
        {
            workSegName = segment.getName(action.m_shieldNameType);

            if ((workSegName != null) && (workSegName.m_shieldOffset != -1))
                shield = workSegName.getShield();
        }

        return shield;
    }

    private boolean evaluateAction(Action action,LCResult curPos, boolean isPedestrian)
    {
        boolean ret = false;
        // A nonzero result[0] means the action fires now; for sound actions result[1] is stored
        // for the predicted-instruction check in handleOnRoad.
        int[] result = m_navEngine.m_navRoute.m_ib.evaluateAction(action,curPos,m_currentSpeed,isPedestrian);
        
		if(result[0]!=0)
			ret = true;
			
		if(action.m_actionType == 2)
		{
			m_nextSoundActionDist = result[1];
		}

        return ret;
    }

    protected void setCommonNavigationData(LCResult lcResult,NavigationData navData)
    {
        navData.setHeading(lcResult.m_heading);
        navData.setVelocity(lcResult.m_velocity);
        navData.setNumberOfSatellites(m_posEngine.getLastGpsPacket().m_numberOfSatellites);
        navData.setCurrentSpeed(m_currentSpeed);

        // A GPS speed of -1 makes calculateTimeToAction fall back to the smoothed speed.
        GPSPacket p = m_posEngine.getValidGpsPacket(3000, false);
        if(p != null)
            navData.setCurrentGPSSpeed(p.m_velocity);
        else
            navData.setCurrentGPSSpeed(-1);

    }

    private void clearInstruction(Instruction instruction)
    {
        instruction.reset();

        // Every slot of the action array is reset, not only the first m_numActions, so no stale
        // action survives in a reused buffer.
        for (int i = 0; i < instruction.m_actions.length; i++)
            instruction.m_actions[i].reset();
    }

    protected void setCurrentNavDataPage(NavigationData navData)
    {
        // Copied while holding the lock of the engine's shared data object, so other code that
        // locks it never sees a page half copied.
        synchronized(m_navEngine.m_navigationData)
        {
            navData.copyDataTo(m_navEngine.m_navigationData);
        }
    }

	@Override
	public void mapRotate(int heading)
	{
		// Map callbacks only store values on the engine and don't touch this loop's state.
		m_navEngine.m_mapHeading=heading;
	}

	@Override
	public void carPosition(int x, int y, int angle)
	{
		m_navEngine.m_carPosX=x;
		m_navEngine.m_carPosY=y;
		m_navEngine.m_carAngle=angle;
	}

	// Returns -1 if no distance or speed is known, -2 if the action is already in range or there is no movement
	private int calculateTimeToAction(Action action,NavigationData navData)
	{
		int distToDest = navData.getDistanceToDestination();
		// Distance left until the action's allowed range starts; a negative value means the range
		// has already been entered.
		int realDistToEvent = distToDest-action.m_startAllowedRange;
		int timeOfEvent = -1;
		
		if(distToDest != -1)
		{
			if(realDistToEvent < 0)
			{
				timeOfEvent = -2;
			}
			else
			{
				int speed = navData.getCurrentGPSSpeed();
				if(speed == -1)
				{
					speed = navData.getCurrentSpeed();
					if(speed == -1)
					{
						return timeOfEvent;
					}
				}
				if(speed == 0)
					timeOfEvent = -2;
				else
					timeOfEvent = (10*realDistToEvent*1000)/speed;	
			}
		}	
		return timeOfEvent;
	}
	
	private void setOglManeuverData(MapActionData maData)
	{
		int[] geo = new int[2];
		Shape line = getManeuverLine(maData);
		
		// Points other than separators are converted in place, latitude into y and longitude into
		// x.
		for (int i = 0; i < line.m_nPoints; ++i)
		{
			if(line.m_xPoints[i] != Integer.MAX_VALUE)
			{
				m_navEngine.m_navRoute.m_topoUtil.projectMetersToGeo(line.m_xPoints[i], line.m_yPoints[i], geo);
				line.m_yPoints[i] = geo[0];
				line.m_xPoints[i] = geo[1];
			}
		}
			
		m_navEngine.m_appServices.getOGLMap().setManeuverLine(line.m_nPoints, line.m_xPoints, line.m_yPoints);
	}

}
