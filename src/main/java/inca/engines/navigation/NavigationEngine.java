/*
 * Requests routes from a server and loads the replies into the route that the main loop navigates
 * on. A start or reroute builds a RouteContext, checks it with canNavigate and sends a
 * RouteRequest through NetworkManager. responseReceived then parses the typed chunks of the reply,
 * either into m_navRoute or, when alternatives are wanted, into fresh Route objects, and
 * endOfResponse finishes the download and reports alternatives. During a silent reroute, incoming
 * data goes to a buffer repository that is copied into m_navRoute when it fills or the response
 * ends. GPS callbacks drive MainLoop, and onIdle times periodic route-update requests.
 */
package inca.engines.navigation;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.Request;
import bradavik.common.gps.CellIdPacket;
import bradavik.common.lc.LCResult;
import bradavik.common.location.Location;
import bradavik.common.repository.IRepository;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Logger;
import bradavik.gps.DemoGPSReader;
import bradavik.network.NetworkManager;
import bradavik.repository.BinaryRepository;

import com.sun.lwuit.Graphics;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;

import inca.engines.IPositionListener;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;
import inca.engines.widgets.KeyValueRequest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is responsible for getting navigation data from the server, and communicating this information
 * with the LC engine. It is sort of an interface to the LC.
 */
public class NavigationEngine implements IAlarmWaiter, IResponseListener, IPositionListener
{
	/**
	 * Capacity handed to the buffer repository's init; when the buffer's putData returns -6 it is
	 * full and the silent reroute is forced through.
	 */
	private final int BUFFER_REPOSITORY_MAX_SIZE = 15000;
	
	int m_soundTimingZeroLine = 0;
	
	/**
	 * Current map size in the units the renderer uses; setMapSize compares against these to decide
	 * whether to act.
	 */
	int m_mapHeight = 15;
	int m_mapWidth = 20;	

	/**
	 * Navigation state as set here: 1 while a route request is outstanding, 2 once main route data
	 * for m_navRoute is stored, 0 after stop or directions-only routes; isNavigating counts 3 and
	 * above.
	 */
	public byte 		m_navigationState;
	public int 		m_mapHeading;
	
	/**
	 * Route that incoming chunks are written into: m_navRoute itself or a new alternative; nulled
	 * at end of response, on cancel and on error.
	 */
	private Route 	m_currentReceivedRoute;
	
	private RouteRequest 	m_routeRequest;
	/**
	 * Set by cancelRouteRequest so that a late endOfResponse for the dropped request is ignored.
	 */
	private boolean 		m_requestCanceled;
	private RouteContext 	m_pendingRouteContext;
	/**
	 * What doAlarm does once a GPS fix arrives: 0 reports the fix to the listener, 1 reroutes with
	 * m_pendingRouteContext.
	 */
	private byte 		m_pendingRouteAction;
	/**
	 * While true, route data goes into m_buffRepository instead of the live route repository, and
	 * onRoute sends no request.
	 */
	private boolean 		m_onSlientReroute;
	private boolean 		m_wasSlientRerouteInvoked;
	/**
	 * State to restore if a route request cannot be sent or fails.
	 */
	private byte 		m_preRouteRequestState;
	private int 		m_numProblem = 0;
	private final int MIN_CONSECUTIVE_GPS_FIX = 2;
	/**
	 * Last packet kept for LC use; a status of 0 is treated as no fix by the getters below.
	 */
	GPSPacket m_lastValidLcGpsPacket = new GPSPacket();
	
	/**
	 * Created lazily by initRepository and reused across requests.
	 */
	private IRepository m_buffRepository;
	
	public int m_carPosX = -1;
	public int m_carPosY = -1;
	public int m_carAngle = -1;
	
	public INavigationListener m_listener;
	public IAppServices 		m_appServices;
	ISysServices 			m_sysServices;
	PositionEngine 			m_posEngine;
	
	public LCResult m_lastLCResult;
	LCResult m_lastValidLCResult;
	
	public NavigationData m_navigationData; 

	/**
	 * Filled chunk by chunk when alternatives are requested, sized from the first byte of the
	 * opening chunk.
	 */
	private Route[] m_routeAlternatives;
	
	private RouteUpdater 	m_routeUpdater;
	/**
	 * Milliseconds left until the next automatic route update; onIdle counts it down by wall-clock
	 * time and may drive it negative.
	 */
	private int 			m_routeUpdateExecTimer;
	boolean         m_dayMode;
	String m_langCode; 
	/**
	 * -1 until updateRequiredShieldSize is first called; after that it holds the smallest size
	 * requested.
	 */
	private int         m_shieldMaxWidth; 
	private int         m_shieldMaxHeight;
	boolean 	m_mapSizeChanged;
	/**
	 * Timestamps onIdle uses to measure the time elapsed between its calls.
	 */
	private long postUpdate;
	private long preUpdate;
	
    /**
     * Alarm with id 1, matched by doAlarm.
     */
    private IncaAlarm m_gpsFixAlarm;
	/**
	 * The single route being navigated; its object and repository are reused for every new route,
	 * and its repository doubles as the lock for clearing and swapping data.
	 */
	public final Route m_navRoute; 
	MainLoop m_mainLoop;
	private int m_currentReceivedAlt;

	/**
	 * Snapshot of the position taken by setUgcInfo, sent by the UGC request methods.
	 */
	private int m_ugcLat;
	private int m_ugcLon;
	private int m_ugcHeading;
	private int m_ugcVelocity;
	private int m_ugcLinkID;
	private int m_ugcDistanceOnLink;
	private int m_ugcDistanceToDest;
	
	/**
	 * Delegates straight to the main loop.
	 */
	public void setPedestrianVibration(int time) {
		m_mainLoop.setPedestrianVibration(time);
	}
		

	/**
	 * C'tor.
	 * @param listener Who should listen to our data...
	 */
	public NavigationEngine(INavigationListener listener, IAppServices appServices, ISysServices sysServices, PositionEngine posEngine)
	{
		m_listener = listener;
		m_appServices = appServices;
		m_sysServices = sysServices;
		m_posEngine = posEngine;
		m_lastLCResult = new LCResult();		
		
		m_lastValidLCResult = new LCResult();
		m_navigationData = new NavigationData();
		m_dayMode = true;
		m_langCode ="enuk";
		m_shieldMaxWidth = -1;
		m_shieldMaxHeight = -1;
		m_mapSizeChanged = false;
		m_gpsFixAlarm = new IncaAlarm(1);
		// Created with no context, so methods that read m_navRoute.m_context need a route to have
		// been received first.
		m_navRoute =new Route(null,this);

		if (posEngine != null) {
			m_posEngine.setNavigationEngine(this);
		}
		
		// MainLoop takes the already-built m_navRoute, so it must be created after it.
		m_mainLoop = new MainLoop(this,m_navRoute);
		m_mainLoop.init();
	}

	
	/**
	 * Resizes the map; when nothing changed or no renderer exists yet, only the stored size is
	 * updated, e.g. 20x15 to 20x15 returns at once.
	 */
	public void setMapSize(int newWidth, int newHeight, boolean renderNow){
		boolean reCalc = false;
		if(newWidth != m_mapWidth || newHeight != m_mapHeight)
		{
			reCalc = true;
		}
		
		if(!reCalc || m_mainLoop.m_mapRender == null){
			m_mapWidth = newWidth;
			m_mapHeight = newHeight;
			return;
		}

		if(newWidth != m_mapWidth || newHeight != m_mapHeight)
		{
			m_mapWidth = newWidth;
			m_mapHeight = newHeight;
			// With renderNow the renderer is prepared immediately; otherwise only m_mapSizeChanged
			// is set, under this object's lock.
			if(renderNow)
				m_mainLoop.ensureMapReady();
			else
				synchronized(this)
					{
					m_mapSizeChanged = true;
					}
		}
	}

	/**
	 * Maps the raw navigation type onto preferences and a RouteContext and returns canNavigate's
	 * code (0, -1 or -2). Example: type 15 gives pedestrian, navType 2, no alternatives, traffic
	 * and speed cameras off and corridor radius 0; type 13 gives navType 2 with alternatives and
	 * keeps traffic awareness.
	 */
	public int startNavigate(Location source, Location destination, RoutePreferences preferences, byte navigationType, String navigationId)
	{
	    if ((navigationType == 17)
	        || (navigationType == 11)
	        || (navigationType == 15))
	    {
	        // just a safe guard
	        preferences.m_isPedestrian = true;	        
	    }
	    else
	    {
            preferences.m_isPedestrian = false;      
	    }
		
		byte navType = 0;
		boolean showAlternatives = false;
		
		if( (navigationType == 17) ||
			(navigationType == 16) )
				navType = 1;

		if( (navigationType == 14) ||
			(navigationType == 15) ||
			(navigationType == 13) )
				navType = 2;

		if( (navigationType == 12) ||
			(navigationType == 13) )
				showAlternatives = true;
		
		// Traffic awareness is turned off for type 14 and for every pedestrian route.
		if ((navigationType == 14) || preferences.m_isPedestrian)
		{
			preferences.m_trafficAware = false;
		}
		
		if (preferences.m_isPedestrian)
		{		    
		    preferences.m_corridorRadius = 0;		    
		    preferences.m_speedCamAware = false;
		}
		
		RouteContext context = new RouteContext(navType, source, destination, preferences, showAlternatives, navigationType, navigationId);
		return startRoute(context);
	}

	/**
	 * Draws nothing while no renderer exists.
	 */
	public void drawNavigationMap(Graphics g, int yOffset, int finalHeight)
	{
	    if (m_mainLoop.m_mapRender != null)
	    {
	        m_mainLoop.m_mapRender.drawMap(g, yOffset, finalHeight);        
	    }
	}


    /**
     * Full stop that also leaves demo mode.
     */
    public void stopNavigate()
	{	
		stopNavigate(true, true);
	}

	/**
	 * Returns the day / night state of the map.
	 * @return {@code true} if it is day mode and {@code false} iff it is night mode.
	 */
	public boolean dayMode()
	{
		return m_dayMode;
	}

	/**
	 * Sets the day / night state of the map.
	 * @param dayMode {@code true} for day mode, {@code false} for night mode.
	 */
	public void dayMode(boolean dayMode)
	{	
		// Returning early on an unchanged mode avoids a redundant renderer call; the renderer is
		// only told if it already exists.
		if (m_dayMode == dayMode)
		{
			return;
		}
		m_dayMode = dayMode;

		if(m_mainLoop.m_mapRender != null)
			m_mainLoop.m_mapRender.setDayMode(m_dayMode);
	}

	public void view3D(boolean value){
		if(m_mainLoop.m_mapRender != null)
			m_mainLoop.m_mapRender.setView3D(value);
	}
	
	/**
	 * Returns 0 when there is no renderer, otherwise whatever the renderer returns for the tilt.
	 */
	public int view3DTilt(int value){
	
		if(m_mainLoop == null || m_mainLoop.m_mapRender == null){
			return 0;
		}
		return m_mainLoop.m_mapRender.setView3D(value);
	}
	
	/**
	 * Returns null instead of a packet whose status is 0.
	 */
	public GPSPacket getLastValidLcGpsPacket(){
		GPSPacket gpsPacket = m_lastValidLcGpsPacket;
		if(gpsPacket.m_status == 0)
		{
			gpsPacket = null;
		}
		return gpsPacket;
	}
	
	/**
	 * Also rejects packets older than timeoutMs: created at 1000 ms with timeout 5000 and now
	 * 7000, 6000 < 7000 gives null.
	 */
	public GPSPacket getValidLcGpsPacket(int timeoutMs)
	{
	    GPSPacket gpsPacket = m_lastValidLcGpsPacket;
	    if(gpsPacket.m_status == 0 || gpsPacket.m_creationTime + timeoutMs < System.currentTimeMillis())
	    {
	        gpsPacket = null;
	    }
	    return gpsPacket;
	}
		

	public boolean isNavigating()
	{	
		return m_navigationState >= 3;
	}
	
   public boolean hasRoute()
     {
        return m_navRoute.m_repository.hasRoute();
     }	
   
   /**
    * Needs m_navRoute.m_context to be set; isPedestrianOnRoute checks for null instead.
    */
   public boolean isPedestrian()
   {
       return m_navRoute.m_context.m_preferences.m_isPedestrian;
   }
   
   public boolean isPedestrianOnRoute()
   {
       return m_navRoute.m_context != null && m_navRoute.m_context.m_preferences.m_isPedestrian && m_lastLCResult != null && m_lastLCResult.m_pedIsOnRoad; 
   }

	/**
	 * Locks the route repository so that other blocks synchronizing on it, such as doSilentReroute
	 * and stopNavigate, cannot run between the two clears.
	 */
	void clearRepositories()
	{	
		synchronized (m_navRoute.m_repository){
			m_navRoute.m_repository.clear(true);
			if (m_buffRepository != null)
			{
				m_buffRepository.clear(true);
			}
		}
	}

	/**
	 * Called on every main route data chunk; the buffer repository is created only once and then
	 * re-initialised with BUFFER_REPOSITORY_MAX_SIZE.
	 */
	void initRepository(){
		m_navRoute.m_repository.init(8388607, false);
		if (m_buffRepository == null)
		{
			m_buffRepository = new BinaryRepository();
		}
		if (m_buffRepository != null)
		{
			m_buffRepository.init(BUFFER_REPOSITORY_MAX_SIZE, true);
		}
	}

	private int startRoute(RouteContext context)
	{
	    // An origin of type 19 tells canNavigate to substitute the current GPS fix.
	    if (context.m_origin == null)
	    {
	        context.m_origin = new Location((byte) 19);
	    }
	    
		int rc = canNavigate(context);
		if (rc == 0)
		{
			// When showing alternatives the current navigation state is left as it is; otherwise
			// it is saved and set to 1.
			if ( !context.m_showAlternatives)
			{
				m_preRouteRequestState = m_navigationState;
				m_navigationState = 1;
			}
			onRoute(context);		
		}
		// On -1 or -2 no request is sent and no wait is started; onReroute handles -2 by waiting.
		return rc;
	}
	
	/**
	 * Requests a new route from the current location to the current destination.
	 * If no valid GPS fix is available yet, waits for one and reroutes then.
	 */
	public void onReroute(boolean isAutoRoute)
	{	
		// A manual reroute clears any silent reroute in progress.
		if (!isAutoRoute)
		{
			m_onSlientReroute = false;
			m_wasSlientRerouteInvoked = false;
		}
		m_preRouteRequestState = m_navigationState;
		m_navigationState = 1;
		// Keeps the current route's type, destination, preferences, audit value and id, with a
		// type-19 origin to be replaced by the current fix.
		RouteContext context = new RouteContext(m_navRoute.m_context.m_navigationType, new Location((byte) 19), m_navRoute.m_context.m_destination, 
												m_navRoute.m_context.m_preferences, false, m_navRoute.m_context.m_audit, m_navRoute.m_context.m_navigationId);
		context.m_originator = isAutoRoute ? (byte) 1 : (byte) 2;
		int rc = canNavigate(context);
		if (rc == 0)
		{
			doOnReroute(context);	
		}
		else if (rc == -2)
		{
			if (!m_posEngine.demoMode())
			{
				m_pendingRouteContext = context;
				waitForGpsFix((byte) 1);
			}
		}
		else
		{
			// Restores the saved state if nothing else moved it from 1.
			if (m_navigationState == 1)
			{
				m_navigationState = m_preRouteRequestState;
			}
		}
	}
	
	/**
	 * Returns 0 when a route can be requested, -1 when GPS is disconnected and -2 when no valid
	 * fix exists yet; it throws when origin or destination is missing or of type -1. Only a
	 * type-19 origin is resolved, by replacing it with a Location built from the fix.
	 */
	private int canNavigate(RouteContext context) throws IllegalArgumentException
	{
		Location source = context.m_origin;
		Location destination = context.m_destination;
		int retVal = 0;
		if ((source == null) || (source.m_type == -1))
		{
			throw new IllegalArgumentException("No origin");
		}
		else if ((destination == null) || (destination.m_type == -1))
		{
			throw new IllegalArgumentException("No destination");
		}
		else if (source.m_type == 19)
		{
			GPSPacket p = getValidGpsPacketForNavigation();
			if (p != null)
			{
				context.m_origin = new Location(p);
			}
			else
			{
			    if (m_posEngine.gpsDisconnected())
			    {
			      retVal = -1;
			    }
			    else
			    {
			      retVal = -2;
			    }
			}
		}
		return retVal;
	}
	
	/**
	 * Reroutes locally without a new server route: the itinerary is rebuilt from the last LC link
	 * and distance, and an update request with reason 3 is sent only if auto route update is on.
	 */
	void notFollowInstruction()
	{	
		// The moving object is not following the route!
		m_navRoute.m_startLinkId = m_lastLCResult.m_linkID;
		m_navRoute.m_startLinkDist = m_lastLCResult.m_distanceOnLink;
		m_navRoute.invalidateItinerary();
		m_navRoute.startItineraryCreation();
		if (m_navRoute.m_context.m_preferences.m_autoRouteUpdate)
		{
				m_routeUpdater.sendRouteUpdateRequest(m_lastValidLCResult, m_lastValidLcGpsPacket, (byte) 3);
		}
		m_navRoute.recalcTotalRouteLength(m_lastLCResult);
		
		m_listener.onLocalReroute();		
		
	}
	
	/**
	 * Arms the fix alarm at 1000 ms; doAlarm returns true until a valid fix arrives.
	 */
	private void waitForGpsFix(byte action)
	{	
		m_pendingRouteAction = action;
		IncaTimer.setAlarm(m_gpsFixAlarm,this,1000);
	}

	private void doOnReroute(RouteContext context)
	{	
		// A silent reroute keeps its own request running, so it is not cancelled here.
		if (!m_onSlientReroute) {
			cancelRouteRequest();
		}
		onRoute(context);
	}
	
	/**
	 * Stores the given context and, unless a silent reroute is in progress,
	 * sends a route request to the server.
	 * @param context - What's the origin / destination / user preferences / whatever of this route...
	 */
	protected void onRoute(RouteContext context)
	{	
		// The context is stored even during a silent reroute so that later chunks and
		// endOfResponse can use it.
		m_pendingRouteContext = context;
		if (!m_onSlientReroute)
		{
			sendRouteRequest();			
		}
	}

	@Override
	public boolean responseReceived(Request request, byte dataType, byte[] data)
	{
		// Only responses to type-4 requests are handled; every call returns true.
		if (request.getType() == 4)
		{
			// Opening chunk: its first byte is the number of routes that follow, and an array for
			// them is made when alternatives are shown or the request is a type-1 session fetch.
			if (dataType == 44)
			{
				m_listener.onRouteResponse(m_pendingRouteContext);
				byte numAlternatives = data[0];
				if ((m_pendingRouteContext.m_showAlternatives) || (m_routeRequest.m_type == 1))
				{
					m_routeAlternatives = new Route[numAlternatives];
					m_currentReceivedAlt = -1;
				}
				else
				{
					m_routeAlternatives = null;
				}
			}
			else if (dataType == 18)
			{
				if (m_routeAlternatives != null)
				{
					if (m_currentReceivedRoute != null)
					{
					    m_currentReceivedRoute.setFullRoute();
					    m_listener.onRouteFullyDownloaded(m_currentReceivedRoute);
					}
					m_currentReceivedRoute = new Route(m_pendingRouteContext,this);
					m_currentReceivedAlt++;
					m_routeAlternatives[m_currentReceivedAlt] = m_currentReceivedRoute; 
				}
				else
				{
					m_currentReceivedRoute = m_navRoute;
					m_currentReceivedRoute.m_context = m_pendingRouteContext;
				}
				// Field order read: int id kept as a byte, short avoid count and one byte per
				// failed avoid, int update interval in seconds, byte traffic status, int
				// speed-camera status, byte message count with UTF strings, then a flag and four
				// bounding box ints.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data)); 
				try
				{
					m_currentReceivedRoute.m_id = (byte) dis.readInt();
					short numOfAvoids = dis.readShort();
					if (numOfAvoids > 0)
					{
						Vector failedAvoids = new Vector(numOfAvoids);
						for(short i = 0; i < numOfAvoids; i++)
						{
							failedAvoids.addElement(new Byte(dis.readByte()));
						}
						m_currentReceivedRoute.m_failedAvoids = failedAvoids;
					}

					int updateInterval = dis.readInt();
					// minimum update interval of 60 seconds
					if (updateInterval < 60){
						// Intervals under 60 are raised to 60 before the conversion to
						// milliseconds, so 30 becomes 60000.
						updateInterval = 60;
					}
					m_currentReceivedRoute.m_updateInterval = updateInterval * 1000;
					m_currentReceivedRoute.m_trafficStatus = dis.readByte();
					m_currentReceivedRoute.m_speedCamStatus = dis.readInt();
					
					byte numOfMessages = dis.readByte(); 
					if (numOfMessages > 0)
					{
						Vector startOfRouteMessages = new Vector(numOfMessages);
						for(int i = 0; i < numOfMessages; i++)
						{
							startOfRouteMessages.addElement(dis.readUTF());
						}
						m_currentReceivedRoute.m_messages = startOfRouteMessages;
					}
					
					boolean fillBoundingBox = dis.readBoolean();
					if (fillBoundingBox)
					{
						long topLeftGeo, bottomRightGeo;
						int boundBox[] = new int[4];
						boundBox[0] = dis.readInt();
						boundBox[1] = dis.readInt();
						// Box entries are read in index order 0, 1, 3, 2; the calculated box takes
						// y2, y1, x1 and x2 from them, and the geographic corners come from (index
						// 3, index 0) and (index 2, index 1).
						boundBox[3] = dis.readInt();
						boundBox[2] = dis.readInt();
						m_currentReceivedRoute.m_boundingBoxFromServer = boundBox;
						m_currentReceivedRoute.m_boundingBoxCalculated.m_y2 = boundBox[0];
						m_currentReceivedRoute.m_boundingBoxCalculated.m_y1 = boundBox[1];
						m_currentReceivedRoute.m_boundingBoxCalculated.m_x1 = boundBox[3];
						m_currentReceivedRoute.m_boundingBoxCalculated.m_x2 = boundBox[2];
						topLeftGeo = GeomUtils.mixelsToGeoMercator(boundBox[3], boundBox[0]);
						bottomRightGeo = GeomUtils.mixelsToGeoMercator(boundBox[2], boundBox[1]);
						m_currentReceivedRoute.m_boundingBoxGeo = new GeomUtils.BoundingBox(GeomUtils.GeoPair_getYOrLat(topLeftGeo), GeomUtils.GeoPair_getYOrLat(bottomRightGeo), GeomUtils.GeoPair_getXOrLon(topLeftGeo), GeomUtils.GeoPair_getXOrLon(bottomRightGeo));
					}
					// Reached only when the whole header parsed; on IOException the listener gets
					// no onRouteData for this chunk.
					m_listener.onRouteData(m_currentReceivedRoute, 0);
					
				}
				catch(IOException e)
				{
					// DO NOTHING
				}
			}
			else if (dataType == 5)
			{
			    initRepository();
				if (m_onSlientReroute)
				{
					m_buffRepository.clear(false);
					m_buffRepository.putData(1, data);
				}
				else
				{
					// For a new navigable main route, the LC drops the old route and both
					// repositories are emptied before the new data is stored.
					if(m_currentReceivedRoute == m_navRoute && m_currentReceivedRoute.m_context.m_navigationType != 2)
					{
					    m_mainLoop.m_lc.cancelRoute();
					    clearRepositories();			    
					}
			
					m_currentReceivedRoute.m_repository.putData(1, data);					
					m_currentReceivedRoute.init();
					if (m_currentReceivedRoute == m_navRoute)
					{
					    // Type 2 is treated as directions only and resets the state to 0; type 1
					    // turns demo mode on before the state becomes 2.
					    if (m_currentReceivedRoute.m_context.m_navigationType == 2)
					    {
						m_navigationState = 0;
						m_listener.onDirections();	

					    }
					    else
					    {
					    	if(m_currentReceivedRoute.m_context.m_navigationType == 1)
					    	{	                 
					    		m_posEngine.demoMode(true);
					    	}
					    	m_navigationState = 2;
					    }
					}
				}
				m_listener.onRouteData(m_currentReceivedRoute, 1);
			}
			else if(dataType == 6)
			{
				int rc;
				
				// During a silent reroute, a full buffer (-6) forces the switch to the buffered
				// route, and this chunk then goes into the live repository.
				if (m_onSlientReroute)
				{
					rc = m_buffRepository.putData(2, data);
					if (rc == -6)
					{
						// Buffer repository is full: switch to it now and store the rest directly
						doSilentReroute();
						rc = m_currentReceivedRoute.m_repository.putData(2, data);
					}
				}
				else
				{
					rc = m_currentReceivedRoute.m_repository.putData(2, data);
				}
				// When the route repository is full too, the request is cancelled and the route is
				// marked complete with what has arrived.
				if (rc == -6)
				{
					cancelRouteRequest();
					m_currentReceivedRoute.setFullRoute();
				}
				m_listener.onRouteData(m_currentReceivedRoute, 2);
			}
			else if(dataType == 36)
			{
				m_currentReceivedRoute.m_repository.putData(4, data);
				
				m_listener.onRouteData(m_currentReceivedRoute, 3);
			}
			else if(dataType == 30)
			{
			    // Stored under key 3, in the buffer during a silent reroute.
			    if (m_onSlientReroute)
			    {
			        m_buffRepository.putData(3, data);
			    }
			    else
			    {
			        m_currentReceivedRoute.m_repository.putData(3, data);
			    }
			    m_listener.onRouteData(m_currentReceivedRoute, 2);
			}
			else if (dataType == 49)
			{
				// A failed read leaves an empty SafetyCarsInfo instead of a half-filled one.
				SafetyCarsInfo scInfo = new SafetyCarsInfo();
				try {
					scInfo.read(data);					
				} catch (IOException e) {
					scInfo = new SafetyCarsInfo();
					//Some how data failed reading so reset it.
					e.printStackTrace();
				}
				m_currentReceivedRoute.m_safetyCarsInfo = scInfo;
			}
			else if ( dataType == 55 )
			{
				 // Always written to m_navRoute, whichever route is receiving.
				 m_navRoute.m_repository.putData(5, data);
			}
			
		}
		return true;
	}
	
	private void doSilentReroute()
	{	
	    // Runs under the route repository lock so the LC cancel, copy and init cannot interleave
	    // with clearRepositories or stopNavigate; the state passes through 1 and ends at 2.
	    synchronized( m_navRoute.m_repository)
	    {	
	        m_navigationState = 1;
	        // Clear current repository and data to get the buffer repository data
	        m_mainLoop.m_lc.cancelRoute();
	        m_navRoute.m_repository.copyFrom(m_buffRepository);

	        m_currentReceivedRoute.init();
	        m_onSlientReroute = false;
	        m_navigationState = 2;
	    }	    
	}

	
	@Override
	public void errorReceived(Request request, byte errorCode, String errorMessage)
	{
		// Rolls the state back: 1 returns to the saved state, 2 drops to 0; errors -40, -41 and
		// -42 also stop navigation.
		if (request.getType() == 4){
			m_currentReceivedRoute = null;
			if (m_navigationState == 1)
			{
				m_navigationState = m_preRouteRequestState;
			}
			else if (m_navigationState == 2)
			{
				m_navigationState = 0;
			}
			if ( (errorCode == -40)
			     || (errorCode == -41)
			     || (errorCode == -42))
			{
              stopNavigate(false, true);
			}
			m_listener.onRouteError((RouteRequest)request, errorCode, errorMessage);
		}
	}
	
	
	public byte getNavMode()
	{	
		return m_navigationData.getMode();
	}
	
	@Override
	public void requestCancelled(Request request, boolean endConnectionSession)
	{
		// Drops the receiving route; the request and its cancel flag are left as they are.
		m_currentReceivedRoute = null;
	}

	@Override
	public void endOfResponse(Request request)
	{
		// Skipped for a cancelled request; a pending silent reroute is applied first so the
		// completed route is the live one.
		if ((!m_requestCanceled) && (request.getType() == 4))
		{
			if (m_onSlientReroute)
			{
				doSilentReroute();
			}
			m_currentReceivedRoute.setFullRoute();
			m_listener.onRouteFullyDownloaded(m_currentReceivedRoute);
			// Builds one RouteAlternative per received route, with its length, time and traffic
			// delay, and hands them over together.
			if (m_pendingRouteContext.m_showAlternatives)
			{
				TrafficAlternatives trafficAlt = new TrafficAlternatives(this);
				trafficAlt.m_alternatives = new RouteAlternative[m_routeAlternatives.length];
				for (int i = 0; i < m_routeAlternatives.length; i++) 
				{
					RouteAlternative alt = new RouteAlternative();
					Route route = m_routeAlternatives[i];
					alt.m_route = route;
					alt.m_id = route.m_id;
					alt.m_context = route.m_context;
					alt.m_length = route.getTotalRouteLength();
					alt.m_time = route.getTotalTimeToDest();
					alt.m_trafficDelay = route.getTrafficDelay(alt.m_length);
					trafficAlt.m_alternatives[i] = alt;
				}
				m_listener.onTrafficAlternatives(trafficAlt);
			}
			else
			{
				// A type-1 session fetch without alternatives is reported as a single fetched
				// traffic alternative.
				if (m_routeRequest.m_type == 1)
				{
				    m_listener.onTrafficAlternativeRouteFetched(m_currentReceivedRoute);
				}
			}
			m_routeAlternatives = null;
			m_currentReceivedRoute = null;
		}
	}
	
   /**
    * Cancels the request before taking the repository lock, then resets the state, LC and
    * repositories inside it; m_routeUpdater is dropped, so initRoute must run before updateRoute
    * is used again.
    */
   void stopNavigate(boolean muteAudit, boolean stopDemoMode)
	  {	
	  m_onSlientReroute = false;
	  m_wasSlientRerouteInvoked = false;
	  cancelRouteRequest();
	  if (stopDemoMode)
	  {
	    m_posEngine.demoMode(false);
	  }
	  synchronized(m_navRoute.m_repository){				
	    m_navigationState = 0;
	    // Still in demo mode only when stopDemoMode was false; then the demo reader's route is
	    // cancelled too.
	    if (m_posEngine.demoMode())
	    {
	      IGPSReader gpsReader = m_posEngine.m_gpsReader;
	      if (gpsReader instanceof DemoGPSReader)
	      {
	        ((DemoGPSReader)gpsReader).cancelRoute();
	      }
	    }
	    
	    m_mainLoop.m_lc.cancelRoute();
      
      clearRepositories();
	  }
	  m_pendingRouteContext = null;
	  m_currentReceivedRoute = null;
	  m_routeAlternatives = null;
	  m_routeUpdater = null;
	  m_navRoute.dispose();
	  if(m_mainLoop.m_mapRender != null){
		  m_mainLoop.m_mapRender.disposeMe();
		  m_mainLoop.m_mapRender = null;

	  }
	  }

	
	private void sendRouteRequest()
	{		
		// Uses the current fix's heading as the start heading, or 0 without a valid fix.
		GPSPacket gps = getValidGpsPacketForNavigation(); 
		int heading = 0;
		if (gps != null)
		{
			heading = gps.m_heading;
		}
		m_pendingRouteContext.m_startHeading = heading; 
		m_routeRequest = new RouteRequest();
		m_routeRequest.m_context = m_pendingRouteContext;
		// Type 0 marks a fresh route request; shield sizes stay -1 if updateRequiredShieldSize was
		// never called.
		m_routeRequest.m_type = 0;
		m_routeRequest.m_shieldMaxWidth = m_shieldMaxWidth;
		m_routeRequest.m_shieldMaxHeight = m_shieldMaxHeight;
		// Cleared so endOfResponse processes this request.
		m_requestCanceled = false;
		NetworkManager nm = NetworkManager.getInstance();
        nm.sendRequest(m_routeRequest, this, 50);
		m_listener.onRouteRequest(m_pendingRouteContext);
	}
	
	/**
	 * Refetches a server-side route by id: type 1 when alternatives are shown, type 2 otherwise;
	 * with aBuffer the data goes into the buffer repository as a silent reroute.
	 */
	public void fetchRouteFromSession(byte routeId, RouteContext context, boolean showAlternatives, boolean aBuffer)
	{
		NetworkManager.getInstance().cancelRequest(m_routeRequest, false);
		m_routeRequest = new RouteRequest();
		m_routeRequest.m_type = (showAlternatives ? (byte) 1 : (byte) 2);		
		m_routeRequest.m_routeId = routeId;
		// Forced off so endOfResponse does not build TrafficAlternatives, even for a type-1 fetch.
		context.m_showAlternatives = false; 
		m_pendingRouteContext = context;
		m_routeRequest.m_context = m_pendingRouteContext;
		m_onSlientReroute = aBuffer;
		m_requestCanceled = false;
		NetworkManager nm = NetworkManager.getInstance();
        nm.sendRequest(m_routeRequest, this, 50);
	}
	
	public void cancelRouteRequest()
	{
		if (m_routeRequest != null)
		{
			// The flag is set before cancelling so that an endOfResponse already on its way is
			// ignored.
			m_requestCanceled = true;
			NetworkManager.getInstance().cancelRequest(m_routeRequest, false);
			m_routeRequest = null;
		}
	}
	
	@Override
	public boolean doAlarm(int alarmID)
	{	
		// Returns false once alarm 1 finds a valid fix and has acted on m_pendingRouteAction; in
		// every other case it returns true.
		boolean again = true;
		if (alarmID == 1)
		{
			GPSPacket p = getValidGpsPacketForNavigation();
			if (p != null)
			{
				switch (m_pendingRouteAction)
				{
					case 0:
						m_listener.onGpsFix(p);
						break;
					case 1:
						m_pendingRouteContext.m_origin = new Location(p);
						doOnReroute(m_pendingRouteContext);
						break;
					default:
						break;
				}
				again = false;
			}
		}
		return again;
	}

	/**
	 * Keeps the smallest width and height seen: 40x20 and then 30x25 give 30x20.
	 */
	public void updateRequiredShieldSize(int maxWidth, int maxHeight)
	{
		if(m_shieldMaxWidth == -1) // case first time
		{
			m_shieldMaxWidth = maxWidth; 
			m_shieldMaxHeight = maxHeight;
		}
		else // case there are shield sizes calc minimum values
		{
			if(m_shieldMaxWidth > maxWidth)
				m_shieldMaxWidth = maxWidth;
			if(m_shieldMaxHeight > maxHeight)
				m_shieldMaxHeight = maxHeight;
		}
		
	}
	
	void onLinkChanged(int linkId){
		
	}


	public GPSPacket getValidGpsPacketForNavigation()
	{
	    // A fix no older than 10 seconds, with at least MIN_CONSECUTIVE_GPS_FIX consecutive fixes.
	    return m_posEngine.getValidGpsPacket(10 * 1000, MIN_CONSECUTIVE_GPS_FIX, true);
	}

	@Override
	public void onGps() {
		// Each GPS event drives one main loop iteration.
		m_mainLoop.mainLoop();		
	}

	@Override
	public void onGpsReaderChanged(IGPSReader reader) {
		// Resets the LC's GPS data and drops the packet stored from the previous reader.
		m_mainLoop.m_lc.resetGPSdata();
		m_lastValidLcGpsPacket = new GPSPacket();
	}

    /**
     * Checks if there is a need for an update request to the route update service.
     */
	@Override
	public void onIdle(int msSinceLastEvent)
	{
	    //Request Route update if in traffic mode and allowed 
	    if (m_navRoute.m_context != null)
	    {
	        RoutePreferences pref = m_navRoute.m_context.m_preferences;
	        // Automatic updates apply only to non-pedestrian routes that track traffic or speed
	        // cameras, and only in state 4.
	        if (!pref.m_isPedestrian && (pref.m_trafficAware || pref.m_speedCamAware))
	        {
	            if (m_navigationState == 4) 
	            {	 
	                //Check the exec ticker

	                preUpdate =  System.currentTimeMillis(); 
	                // Subtracts the wall time since the previous call; postUpdate is refreshed on
	                // every call, so time spent outside state 4 is not counted.
	                m_routeUpdateExecTimer -= (int)(preUpdate - postUpdate);

	                // Fires when the timer has expired and the last event is over 300 ms old, or
	                // in any case once it is 10 seconds overdue.
	                if (((m_routeUpdateExecTimer <= 0) && (msSinceLastEvent > 300))
	                    || (m_routeUpdateExecTimer <= -10000))
	                {
	                    if (isCurrentLocationValid()) 
	                    {
	                        if (pref.m_autoRouteUpdate)
	                        {
	                              m_routeUpdater.sendRouteUpdateRequest(m_lastValidLCResult, m_lastValidLcGpsPacket, (byte) 2);
	                        }

	                        // The timer is reset after any valid location, even when auto update
	                        // is off.
	                        resetRouteUpdateTimer();	                        
	                    }
	                }
	            }
	        }
	    }
	    postUpdate = System.currentTimeMillis();
	}

	@Override
	public void onCellIdServerError(byte errorCode, String errorMessage) {
		
	}

	@Override
	public void onCellIdServerResponse(CellIdPacket packet) {
		
	}
	
	boolean isCurrentLocationValid()
	{
		// LC statuses 1 and 4 count as a valid location.
		return (m_lastLCResult.m_status == 1 || m_lastLCResult.m_status == 4);
	}
	
	/**
	 * Inclusive bounds check; needs m_navRoute.m_boundingBoxGeo to have been set from a route
	 * header.
	 */
	public boolean inRouteBB(int lat, int lon)
	{
		return ((lat >= m_navRoute.m_boundingBoxGeo.m_bottom) && (lat <= m_navRoute.m_boundingBoxGeo.m_top)
				&& (lon >= m_navRoute.m_boundingBoxGeo.m_left) && (lon <= m_navRoute.m_boundingBoxGeo.m_right));
	}
	
	void initRoute() 
	{
		// The updater is created once and survives until stopNavigate drops it; the last valid LC
		// result is reset for the new route.
		if(m_routeUpdater == null)
			m_routeUpdater = new RouteUpdater(this);

		resetRouteUpdateTimer();
		m_lastValidLCResult = new LCResult();

	}

	void resetRouteUpdateTimer() {
		// Route interval in milliseconds, at least 60000 for any route whose header parsed.
		m_routeUpdateExecTimer = m_navRoute.m_updateInterval;
	}
	
	public void updateRoute() {
        // Manual update with reason 1; needs initRoute to have created m_routeUpdater.
        m_routeUpdater.sendRouteUpdateRequest(m_lastValidLCResult, m_lastValidLcGpsPacket, (byte) 1);			
	}

	public int getSkyHeight(){
		
		return m_mainLoop.m_mapRender==null ? 0 :m_mainLoop.m_mapRender.getSkyHeight() ;   
		
	}

	/**
	 * Falls back to the pending context while no route has been stored.
	 */
	public RouteContext getRouteContext() {
	    RouteContext obj = m_navRoute.m_context;
	    
		if (obj == null){
			obj = m_pendingRouteContext;
		}
		
		return obj;
	}


	
	 public void setUgcInfo()
	 {
	      m_ugcLat = m_lastLCResult.m_GPSlat;
	      m_ugcLon = m_lastLCResult.m_GPSlon;
	      m_ugcHeading = m_lastLCResult.m_heading;
	      // Velocity is scaled by 0.36 and truncated: 1000 becomes 360.
	      m_ugcVelocity = (int)(m_lastLCResult.m_velocity * 0.36);
          m_ugcLinkID = m_lastLCResult.m_linkID;
          m_ugcDistanceOnLink = m_lastLCResult.m_distanceOnLink;		 
          m_ugcDistanceToDest = m_lastLCResult.m_distanceToDestination;
	}
	 
	/**
	 * Sends the last snapshot without refreshing it, so setUgcInfo should be called first.
	 */
	public void sendUgcRequest(int side, String provider, int type){
		
		  KeyValueRequest kvRequest;
		  kvRequest = new KeyValueRequest(provider, (byte) 1);
		  kvRequest.addStringParam( "latitude" ,  String.valueOf(m_ugcLat));
		  kvRequest.addStringParam( "longitude" , String.valueOf(m_ugcLon));
		  kvRequest.addStringParam( "heading" ,   String.valueOf(m_ugcHeading));
		  kvRequest.addStringParam( "speed" ,     String.valueOf(m_ugcVelocity));
		  kvRequest.addStringParam( "type" ,      String.valueOf(type));
		  kvRequest.addStringParam( "side" ,      String.valueOf(side));  
              
		    NetworkManager nm = NetworkManager.getInstance();
		    nm.sendRequest(kvRequest, this, 50); 

	}
	 
	public void sendDynamicUgcRequest(int side, String provider, int type)
	{
		  // Refreshes the snapshot, then logs and queues a report carrying it as parameters 0 to
		  // 9.
		  setUgcInfo();
       
       DynamicReport dynamicReport = new DynamicReport(9, 0, false, 0, 0L);
       dynamicReport.addReportParam(0, String.valueOf(type));
       dynamicReport.addReportParam(1, String.valueOf(m_ugcLat));
       dynamicReport.addReportParam(2, String.valueOf(m_ugcLon));
       dynamicReport.addReportParam(3, String.valueOf(m_ugcHeading));
       dynamicReport.addReportParam(4, String.valueOf(m_ugcVelocity));
       dynamicReport.addReportParam(5, String.valueOf(side));
       dynamicReport.addReportParam(6, String.valueOf(m_ugcDistanceOnLink));
       dynamicReport.addReportParam(7, String.valueOf(m_ugcDistanceToDest));
       dynamicReport.addReportParam(8, String.valueOf(m_ugcLinkID));
       dynamicReport.addReportParam(9, String.valueOf(provider));
       Logger.info(dynamicReport.toString());
       ReportingEngine reportingEngine = ReportingEngine.getInstance();
       reportingEngine.addReport(dynamicReport);
	}
	
}
