package inca.engines.navigation;

import bradavik.common.instruction.IInstructionBuilder;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;
import bradavik.instruction.InstConf;
import bradavik.instruction.InstUtil;
import bradavik.instruction.InstructionBuilder;
import bradavik.map.vector.Box;
import bradavik.repository.BinaryRepository;

import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.fonts.TMFont;

import inca.engines.mapping.RouteRenderIndex;

import java.util.Vector;

/**
 * Calculated route with its link repository, itinerary and rendering data
 */
public class Route
{
	/**
	 * Route ID
	 */
	public byte m_id;
	
	/**
	 * Avoids that failed during route calculation
	 */
	public Vector m_failedAvoids;
	
	/**
	 * Warning messages
	 */
	public Vector m_messages;
	
	/**
	 * Recommended time of server update
	 */
	public int m_updateInterval;
	
	/**
	 * Traffic status
	 */
	public byte m_trafficStatus;
	
	/**
	 * Speed cameras status
	 */
	public int m_speedCamStatus;
	
	/**
	 * Route bounding box returned from server route calculation
	 */
	public int[] m_boundingBoxFromServer;
	
	/**
	 * Bounding box of calculated route. Geographic coordinates. May be null.
	 */
	public GeomUtils.BoundingBox m_boundingBoxGeo = null;
	
	/**
	 * Route links and traffic events repository
	 */
	public IRepository m_repository;
	
	public TopologyUtil	m_topoUtil;
	
	/**
	 * Main route context
	 */
	public RouteContext m_context;
	
	/**
	 * Topology id of the Link, which should be used in LocationEngine for On Route search in order to determine current location
	 */
	public int m_startLinkId = 0;
	/**
	 * start Link distance - for starting the OnRoute search
	 * -1 means that this value is not set yet
	 */
	public int m_startLinkDist = -1;
	/** Total route length or distance to original destination */
	private int m_length = -1;
	/** Total travel time to original destination, or -1 if undefined */
	private int m_time = -1;
	
	/** topoId of the start link of last trace of on route search */
	public int m_currentRoute_StartLinkId;
	/** distance on start link from last trace of on route search */
	public int m_currentRoute_StartLinkDist;

	/** topoId of the last traversed link on route */
	public int m_lastTraversedLinkId;
	/** distance on last traversed link on route, from start of link to last traversed point */
	public int m_lastTraversedLinkDist;

	/** List side of itinerary record */
	public DefaultListModel m_itineraryList;
	
	public ItineraryBuilder	m_itineraryBuilder;

	public int m_renderColor;
	public int m_renderWidth;
	public int m_renderAlpha;

	public static int	s_routeColour;
	public static int	s_routeAlpha;
	public static int	s_routeWidth;
	public static int	s_routeColourPed;
	public static int	s_routeAlphaPed;
	public static int	s_routeWidthPed;
	
	public RouteRenderIndex	m_renderIndex;

	public IInstructionBuilder	m_ib;
	
	public NavigationEngine m_navEngine;
	private boolean m_initialized;
	private TrafficEvent m_workTrafficEvent;
	
	public Box m_boundingBoxCalculated;
	
	public SafetyCarsInfo m_safetyCarsInfo;


	/**
	 * Route drawing properties are read from the theme once, at class load. If a lookup throws,
	 * the properties already read keep their values and the rest stay 0.
	 */
	static
	{
		try
		{
			//player route drawing properties
			UIManager um = UIManager.getInstance();
			
			s_routeColour	= um.getExtensionColor("RouteRenderingColor", null);
			s_routeAlpha	= um.getExtensionInt("RouteRenderingAlpha", null);
			s_routeWidth	= um.getExtensionInt("RouteRenderingWidth", null);
			
			s_routeColourPed	= um.getExtensionColor("RouteRenderingPedColor", null);
			s_routeAlphaPed		= um.getExtensionInt("RouteRenderingPedAlpha", null);
			s_routeWidthPed		= um.getExtensionInt("RouteRenderingPedWidth", null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * The navigation engine must not be null, because its system services are read here. The route
	 * is not initialized until init() is called on a loaded repository.
	 */
	public Route(RouteContext context, NavigationEngine navEngine)
    {
    	m_safetyCarsInfo = new SafetyCarsInfo();

    	m_context = context;
    	m_navEngine = navEngine;
    	
    	m_repository = new BinaryRepository();
    	// Link and traffic data for this route live here; copyFrom copies its contents rather than
    	// sharing the instance.
    	m_repository.init(8388607, false);

    	m_topoUtil = new TopologyUtil();
    	m_topoUtil.init(m_repository);
    	
    	m_itineraryList = new DefaultListModel();

		// 10 * 60000 = 600000, which is ten minutes when read as milliseconds; a copied route
		// takes the source's value instead.
		m_updateInterval = 10*60000;

		m_renderIndex = new RouteRenderIndex(m_navEngine.m_sysServices);
		
		m_workTrafficEvent = new TrafficEvent();
		
		m_boundingBoxCalculated = new Box();
    }
    
    /**
     * Initialize route parameters
     */
    public void init()
    {
    	m_currentRoute_StartLinkId = 0;
    	m_currentRoute_StartLinkDist = -1;
		
		m_lastTraversedLinkId = 0;
		m_lastTraversedLinkDist = 0;
		
    	// Taken from the repository, so the route data must be loaded before init() runs.
    	m_startLinkId = m_repository.getOriginLinkID();
    	// -1 lets setFullRoute fill in the origin link position later.
    	m_startLinkDist = -1;
		// -1 makes getTotalRouteLength and getTotalTimeToDest recompute lazily.
		setTotalRouteLength(-1);
        m_time = -1;
    	
    	m_topoUtil.initRoute();

    	m_ib = new InstructionBuilder();
		m_ib.init(m_repository, false, m_navEngine.m_langCode, m_navEngine.m_appServices, m_navEngine.m_soundTimingZeroLine);
		
		m_initialized = true;
    }  
    

    /**
     * Copy data from one route to another
     * 
     * @param route
     */
    public void copyFrom(Route route)
    {
    	// Copying onto itself is a no-op. The message vectors, bounding boxes and context are
    	// shared by reference, so both routes consume the same message queues.
    	if(route != this)
    	{
    		m_id 					= route.m_id;
    		m_failedAvoids			= route.m_failedAvoids;
    		m_messages 				= route.m_messages;
    		m_updateInterval 		= route.m_updateInterval;
    		m_trafficStatus			= route.m_trafficStatus;
    		m_speedCamStatus		= route.m_speedCamStatus;
    		m_boundingBoxFromServer	= route.m_boundingBoxFromServer;
    		m_boundingBoxGeo        = route.m_boundingBoxGeo;
    		m_context				= route.m_context;
    		m_repository.copyFrom(route.m_repository);
    		
    		// The itinerary is not copied; it has to be rebuilt with startItineraryCreation.
    		invalidateItinerary();
    		
    		m_currentRoute_StartLinkId 		= route.m_currentRoute_StartLinkId;
    		m_currentRoute_StartLinkDist 	= route.m_currentRoute_StartLinkDist;
    		
    		m_lastTraversedLinkId	= route.m_lastTraversedLinkId;
    		m_lastTraversedLinkDist	= route.m_lastTraversedLinkDist;
    		
    		m_startLinkId		= route.m_startLinkId;
    		m_startLinkDist		= route.m_startLinkDist;
    		
    		m_renderColor		= route.m_renderColor;
    		m_renderWidth		= route.m_renderWidth;
    		m_renderAlpha		= route.m_renderAlpha;
    				
    		m_length      = route.m_length;
    		m_time      = route.m_time;
    		
    		// init() runs after the field copies. For an initialized source it resets the on-route
    		// search state, start link, length and time, so those copied values survive only when
    		// the source was never initialized.
    		if(route.m_initialized)
    			init();  
    		
    		// When init() has reset m_startLinkDist to -1, this fills it again from the origin
    		// link position.
    		if(route.m_repository.hasFullRoute())
    			setFullRoute();   		
    	}
    }
    
    /**
     * Stops and drops the running builder so that the next startItineraryCreation starts a fresh
     * one.
     */
    public void invalidateItinerary()
    {
    	if(m_itineraryBuilder != null)
    	{
    		m_itineraryBuilder.notifyStop();
    		m_itineraryBuilder = null;
    	}
    	
    	m_itineraryList.removeAll();    	
    }
    
    public void startItineraryCreation()
    {
    	// Only one builder exists at a time; the call does nothing while one is running.
    	if(m_itineraryBuilder == null)
    	{
    		m_itineraryBuilder = new ItineraryBuilder(this);
	    	m_itineraryBuilder.startItineraryCreation();
    	}
    }
    
    /**
     * Objects created in the constructor are kept. A context and init() are needed again before
     * the route is used.
     */
    public void dispose()
    {
    	if(m_itineraryBuilder != null)
    	{
    		m_itineraryBuilder.notifyStop();
    		m_itineraryBuilder = null;
    	}
    	
    	m_itineraryList.removeAll();    	
    	m_ib = null;
    	m_repository.clear(true);
    	m_context = null;
    	m_initialized = false;
    }
    
    public boolean updateInstructions()
    {
    	boolean updated = false;
    	
    	// navigation modes 0 and 3, with instructions changed (0x20)
    	if((m_navEngine.m_navigationData.getMode() == 0 
    			|| m_navEngine.m_navigationData.getMode() == 3)
    			&& (m_navEngine.m_navigationData.getDataChanges() & 0x20) > 0)
    	{
			updated = updateInstructions(m_navEngine.m_navigationData.getlastValidDistanceToDestination());
    	}
		   	   	
    	return updated;
    }
    
    /**
     * The itinerary is ordered by decreasing distance to destination. Passed entries are dropped,
     * but the last one is always kept. Example: entries at 5000, 3000 and 1000 with distToDest
     * 2500 leave only 1000, giving a maneuver distance of 1500.
     */
    public boolean updateInstructions(int distToDest)
    {
    	boolean updated = false;
    	
    	while( (m_itineraryList.getSize() > 1) && (((ItineraryInfo)m_itineraryList.getItemAt(0)).m_distToDestination > distToDest) )
    	{
    		m_itineraryList.removeItem(0);
    		updated = true;
    	}
    	
    	if(m_itineraryList.getSize() > 0)
    	{
	    	String 		instText;		
	 		ItineraryInfo itInfo = (ItineraryInfo) m_itineraryList.getItemAt(0);
	 		
	 		// The text is rebuilt only when the distance changed. The method returns true if
	 		// anything was removed or rebuilt.
	 		if(itInfo.m_distToManeuver != (distToDest - itInfo.m_distToDestination))
	 		{	
		 		itInfo.m_distToManeuver = distToDest - itInfo.m_distToDestination;
		
		 		// translated instruction text (rich text is needed for correct line break)
		 		if(m_context.m_preferences.m_isPedestrian)
		 			 instText = InstUtil.formatPedestrianInstructionText(itInfo.m_iconCode, itInfo.m_distToManeuver, itInfo.m_nextStreetName, itInfo.m_currStreetName, itInfo.m_raExitNumber, m_context.m_preferences.m_distanceUnits);
		 		else instText = InstUtil.formatIncarInstructionText(itInfo.m_iconCode, itInfo.m_distToManeuver, itInfo.m_nextStreetName, itInfo.m_currStreetName, itInfo.m_raExitNumber, m_context.m_preferences.m_distanceUnits);
		 			
    	        itInfo.m_textRich = TMFont.getRichString(instText);
    	        
    	        updated = true;
	 		}
    	}

 		return updated;
    }
    
    public boolean isPedManeuverReached()
    {
    	boolean close = false;
    	
    	if(m_context.m_preferences.m_isPedestrian && m_navEngine.m_navigationData.getMode() == 0)
    	{
    		int distanceToManeuver = m_navEngine.m_navigationData.getDistanceToManeuver();
    		// Distance must lie strictly between 0 and PEDESTRIAN_NOW_DIST; 0 counts as not
    		// reached.
    		close = distanceToManeuver < InstConf.PEDESTRIAN_NOW_DIST && distanceToManeuver>0;
    	}
    	
    	return close;
    }
    
    public void setFullRoute()
    {
    	// An explicitly set start distance is kept; only the unset value -1 is replaced.
    	if(m_startLinkDist == -1)
    		m_startLinkDist = m_repository.getOriginLinkPosition();
    	
    	m_repository.setFullRoute(true);
    	
    	// The render index must be initialized before the local reroute is applied from the
    	// origin.
    	m_renderIndex.initRoute(this);    	
    	m_renderIndex.onLocalReroute(m_repository.getOriginLinkID(), m_repository.getOriginLinkPosition());
    }
    
    public boolean hasFullRoute()
    {
    	return m_repository.hasFullRoute();
    }
    
    /**
     * Returns seconds, or 0 when no event covers distToDest. The one work event is reused, so
     * calls must not overlap. Example: an event from 2000 to 1000 with m_delay 3 and m_totalDelay
     * 5 at distToDest 1500 gives 3*500*60/1000 = 90 consumed, so 300-90 = 210.
     */
    public int getTrafficDelay(int distToDest)
    {
    	int delay = 0;
    	
    	m_workTrafficEvent.reset();
    	
    	if(m_repository.fillTrafficEventByD2D(m_workTrafficEvent, distToDest))
    	{
    		int eventConsumedDelayInSeconds = 0;	// part of the event delay already passed at the given point on route
    		int eventFullLength = m_workTrafficEvent.m_startDistToDest - m_workTrafficEvent.m_endDistToDest;
    		
    		// A zero or negative event length skips the proration and avoids dividing by zero.
    		if(eventFullLength > 0)
    		{
	    		int eventConsumedLength = m_workTrafficEvent.m_startDistToDest - distToDest;
	    		
	    		if(eventConsumedLength > 0)
	    			eventConsumedDelayInSeconds = m_workTrafficEvent.m_delay*eventConsumedLength*60/eventFullLength;
    		}
    		
    		delay = m_workTrafficEvent.m_totalDelay*60-eventConsumedDelayInSeconds;
    	}
    	
    	return delay;
    }
    
    /**
	 * Get estimated total route length
	 */
    public int getTotalRouteLength()
    {
    	// Computed once and cached until set back to -1. Example: origin link 12000 to destination
    	// and origin position 300 give 11700.
    	if(m_length == -1)
    	{
    		m_length = m_repository.getLinkDistToDest(m_repository.getOriginLinkID()) - m_repository.getOriginLinkPosition();
    	}

    	return m_length;
    }
    
    /**
	 * Set estimated total route length
	 */
    public void setTotalRouteLength(int totalRouteLength)
    {
    	m_length = totalRouteLength;
    }
    
	/**
	 * Recalculate estimated total route length 
	 * @param currentLCresult
	 */
    public void recalcTotalRouteLength(LCResult currentLCresult)
    {
    	// use traversed distance on original route
    	if(m_lastTraversedLinkId != 0)
    	{
    		// Runs only once a traversed route link is recorded and both distances are positive.
    		// Example: length 10000 and last on-route 6000 give 4000 traversed; with a current
    		// 6500 to go the new length is 10500.
    		int lastOnRouteDistToDest = m_repository.getLinkDistToDest(m_lastTraversedLinkId) - m_lastTraversedLinkDist;
    	
    		if(lastOnRouteDistToDest > 0)
    		{
		    	int currentDistToDest = m_repository.getLinkDistToDest(currentLCresult.m_linkID) - currentLCresult.m_distanceOnLink;
		
		    	if (currentDistToDest > 0)
		    	{
			    	int traversedDistance = getTotalRouteLength() - lastOnRouteDistToDest;
			    	
			    	int routeLength = traversedDistance + currentDistToDest;
			    	
			    	setTotalRouteLength(routeLength);
		    	}
    		}
    	}
    }
    
    /**
	 * Get estimated total time to destination
	 */
    public int getTotalTimeToDest()
    {
    	if(m_time == -1)
    	{
    		Link originLink = new Link();
    		Link nextLink = new Link();
    		
    		// Linear interpolation along the origin link between its time and the next link's
    		// time. Example: 900 and 840 with position 250 of 500 give 870. If either link cannot
    		// be filled, the value stays -1 and is retried on the next call.
    		if((1 == m_repository.fillLink(m_repository.getOriginLinkID(), originLink)) && (1 == m_repository.fillLink(originLink.m_nextLink, nextLink)))
    		{
	    		m_time = originLink.m_timeToDestination 
	    					- ((originLink.m_timeToDestination - nextLink.m_timeToDestination)*m_repository.getOriginLinkPosition()/m_repository.getRouteLinkLength(originLink.m_linkID));
    		}
    	}

    	return m_time;
    }
  
    /** 
     * Save lastTraversedLinkId and distance on last link<br>
     * Since search of current route alignment begins from last traversed linkId and last traced distance position on this link<br>
     * we should make sure that lastTraversedLinkId (or any successive route link), is always
     * ahead of m_currentRoute_StartLinkId, otherwise we may get ourself beyond intersection<br>
	 * without knowing what is the correct route equivalent to current GPS position<br><br>
	 * 
	 * We also want to be aloowed to advance to secondary route link from current primary route found link, even if 
	 * the secondary search start point is behind the primary point - because the primary point may lie within jjunction.
     * This action should be taken outside this function
     * 
     * @param lcResult
     */
    public void updateLinkHistory(LCResult lcResult)
    {
		// Only positions on the current route with a positive distance are recorded, so a position
		// at the very start of a link leaves the history unchanged.
		if (lcResult.m_linkID != 0 && lcResult.m_isOnCurrentRoute && lcResult.m_distanceOnLink > 0)
		{
			m_lastTraversedLinkId = lcResult.m_linkID;
			m_lastTraversedLinkDist = lcResult.m_distanceOnLink;
		}
    }
    
	/**
	 * Get most urgent message which should be presented to application client
	 * 
	 * @return
	 */
	public String getNextConfirmMsg()
	{
		String msg = null;

		if(m_failedAvoids != null && m_failedAvoids.size()>0)
		{
			// Each call consumes one code. Codes without a case are dropped and return null even
			// if more codes remain.
			byte avoidCode = ((Byte)m_failedAvoids.elementAt(0)).byteValue();
			
			m_failedAvoids.removeElementAt(0);
			
			// translate avoid code
			switch(avoidCode)
			{
			case 0:
				msg = Translator.getText(642, "<avoid>", Translator.getText(1153));
				break;
				
			case 1:
				msg = Translator.getText(642, "<avoid>", Translator.getText(1330));
				break;
				
			case 2:
				msg = Translator.getText(642, "<avoid>", Translator.getText(1129));
				break;
				
			case 3:
				msg = Translator.getText(642, "<avoid>", Translator.getText(1382));				
				break;
				
			case 4:
			case 5:
			case 6:
			{
				// Codes 4 to 6 share one message, so all remaining codes of that group are removed
				// too.
				msg = Translator.getText(33);
				
				// remove same codes messages
				for(int i = m_failedAvoids.size() - 1; i >= 0; i--)
				{
					byte code = ((Byte)m_failedAvoids.elementAt(i)).byteValue();
					
					if( (code == 4) || (code == 5) || (code == 6) )
					{
						m_failedAvoids.removeElementAt(i);
					}
				}
				
				break;
			}
			default:
				break;
			}
		}
		
		return msg;
	}
	
	/**
	 * Get first warning message which should be presented to application client
	 * 
	 * @return
	 */
	public String getNextMsg()
	{
		String msg = null;
		
		if(m_messages != null && m_messages.size()>0)
		{
			// The message is removed when read; null means the queue is empty or missing.
			msg = (String)m_messages.elementAt(0);
			m_messages.removeElementAt(0);
		}
		
		return msg;
	}
	
	/**
	 * Calculate and save route bounding box
	 */
	public void calcRouteBoundingBox()
	{
		// Overwrites the preallocated box in place.
		m_renderIndex.calcBoundingBox(m_boundingBoxCalculated);
	}
	
	
}
