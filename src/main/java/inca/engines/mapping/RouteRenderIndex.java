/*
 * Builds a route's drawable vector shapes, one shape chain per zoom layer, from the links of a
 * route. `initRoute` picks the layer configuration. On a local reroute, `onLocalReroute` waits for
 * any build in progress to stop, tells the listener the index is not ready, and starts a
 * background thread running `run`. That thread drops non-persistent shapes and keeps the
 * already-driven part and a connecting path as persistent shapes. It then adds the new route as
 * non-persistent shapes, updates the route's start fields and reports ready. The volatile flags
 * `m_isRunning` and `m_stopRunning` coordinate the caller and the thread, and the thread checks
 * the stop flag between phases and per link.
 */
package inca.engines.mapping;

import bradavik.common.repository.ILinkSliceIterator;
import bradavik.common.repository.RouteLinkIterator;
import bradavik.common.repository.Segment;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;
import bradavik.map.vector.Shape;
import bradavik.map.vector.VectorRenderIndex;
import bradavik.map.vector.VectorTile;

import com.welrevia.dev.api.ISysServices;

import inca.engines.navigation.Route;
import inca.engines.navigation.ShortestPathAlg;

import java.util.Enumeration;
import java.util.Vector;

public class RouteRenderIndex extends VectorRenderIndex implements Runnable {
    private Route m_route;
    private ISysServices m_sysServices;

    private int m_newRouteStartLinkId;
    private int m_newRouteDistOnLink;

    private volatile boolean m_isRunning;
    private volatile boolean m_stopRunning;

    /**
     * Scratch storage reused on each projection; `m_geo[0]` is read as latitude.
     */
    private int[] m_geo;    
    private long m_mixels;


    public RouteRenderIndex(ISysServices sysServices) {
	m_sysServices = sysServices;
	m_mixels = Long.MIN_VALUE;
	m_geo = new int[2];
	reset();
    }

    public void reset() {
	super.reset();
	m_route = null;
    }

    public void initRoute(Route aRoute) {
	m_route = aRoute;
	// A route repository larger than 500000 switches to the economy configuration. In that mode
	// `importRouteLinks` starts at layer 1, so layer 0 gets no shapes.
	m_useEconomicLayer = m_route.m_repository.getRouteMemorySize() > 500000;

	// Overriding layer configuration if we use eco mode
	if (m_useEconomicLayer == true) {
	    ZOOM_TO_LAYER_CONF = ZOOM_TO_LAYER_CONF_ECO;
	    LAYER_TO_LOD_CONF = LAYER_TO_LOD_CONF_ECO;
	} else {
	    ZOOM_TO_LAYER_CONF = ZOOM_TO_LAYER_CONF_DEFAULT;
	    LAYER_TO_LOD_CONF = LAYER_TO_LOD_CONF_DEFAULT;	    
	}
    }

    /**
     * Walks the route from `routeStart` to its end and stops at the first link equal to
     * `testLink`; the cost grows with route length.
     */
    private boolean isLinkOnRoute(int routeStart, int testLink) {
	boolean res = false;

	RouteLinkIterator iter = new RouteLinkIterator(m_route.m_repository,
	 						routeStart,
	 						-1,
	 						0,
	 						-1);
	while (iter.hasMoreElements()) {
	    if (iter.getLinkId() == testLink) {
	    	res = true;
	    	break;
	    }
	    iter.nextElement();
	}

	return res;
    }

    /**
     * Imports from the given link and offset to the end of the route as non-persistent shapes, so
     * the next reroute's `deleteNonPersistentShapes` removes them.
     */
    private void addCurrentRoute(int routeStartLinkId, int distOnLink) {
	RouteLinkIterator linkSliceIterator = new RouteLinkIterator(m_route.m_repository,
								    routeStartLinkId,
								    distOnLink,
								    0,
								    -1);
	importRouteLinks(linkSliceIterator,false);
    }

    /**
     * Each link's segment is projected and then added to every active layer's current shape. When
     * a shape is full it goes to `addShape` and a new one is started. Leftover shapes are flushed
     * at the end and `m_isReady` is set. A stop request discards the collected but not yet added
     * shapes and returns without setting ready.
     */
    private void importRouteLinks(ILinkSliceIterator linkSliceIterator,
	boolean persistentLinks) {
	Segment seg = new Segment();    
	Shape[] shapeCollector = new Shape[5];
	int counter = 0;

	while (linkSliceIterator.hasMoreElements()) {
	    counter++;
	    if (m_stopRunning) {
		//removing shapeCollector
		for (int j=0; j<shapeCollector.length; j++) {
		    shapeCollector[j] = null;
		}
		return;
	    }

	    int linkId = linkSliceIterator.getLinkId();    
	    // Only a link whose segment `fillSegment` fills, returning 1, is drawn; the iterator
	    // advances either way.
	    if (m_route.m_repository.fillSegment(linkId, seg) == 1) {

	    int thisLinkStartDist = linkSliceIterator.getStartDist();
	    int thisLinkEndDist = linkSliceIterator.getEndDist();
	    // Offsets of -1 mean no cut on that end. Other offsets are converted from meters to mixels
	    // at the latitude of the segment's first point.
	    if (thisLinkStartDist != -1 || thisLinkEndDist != -1) {
		m_route.m_topoUtil.projectMetersToGeo(seg.m_xPoints[0], seg.m_yPoints[0], m_geo);
		int lat = m_geo[0];

		if (thisLinkStartDist != -1) {
		    thisLinkStartDist = TopologyUtil.calcMeterToMixels(thisLinkStartDist, lat);
		}
		if (thisLinkEndDist != -1) {
		    thisLinkEndDist = TopologyUtil.calcMeterToMixels(thisLinkEndDist, lat);
		}	    
	    }

	    //Converting to x,y
	    //Note the inverted "i"
	    for (int ipnt=seg.m_nPoints-1; ipnt>=0; ipnt--) {
		// Projects each point in place, so `seg` holds mixel coordinates after this loop.
		m_mixels = m_route.m_topoUtil.projectMetersToMixel(seg.m_xPoints[ipnt], seg.m_yPoints[ipnt], m_geo);	    
		seg.m_xPoints[ipnt] = GeomUtils.GeoPair_getXOrLon(m_mixels);
		seg.m_yPoints[ipnt] = GeomUtils.GeoPair_getYOrLat(m_mixels);
	    }

	    boolean directionPositive;
	    // The sign of the link id gives the direction of travel along the segment.
	    if (linkId > 0)
		directionPositive = true;
	    else
		directionPositive = false;

	    int iLayer;
	    if (m_useEconomicLayer)
		iLayer = 1;
	    else
		iLayer = 0;

	    for (;iLayer<5;iLayer++) {
		if (m_stopRunning) {
		    //removing shapeCollector
		    for (int j=0; j<shapeCollector.length; j++) {
			shapeCollector[j] = null;
		    }
		    return;
		}
		if (shapeCollector[iLayer] == null)
		    shapeCollector[iLayer] =
		     new Shape(persistentLinks,LAYER_TO_LOD_CONF[iLayer]);

		//Note that each segment is added to each layer
		if (shapeCollector[iLayer]!=null && shapeCollector[iLayer].hasCapacity() == true) {
		    shapeCollector[iLayer].addSegment(seg,
			 			directionPositive,
			 			thisLinkStartDist,
			 			thisLinkEndDist);
		} else {
		    addShape(shapeCollector[iLayer],iLayer);
		    shapeCollector[iLayer] =
		     new Shape(persistentLinks,LAYER_TO_LOD_CONF[iLayer]);
		    shapeCollector[iLayer].addSegment(seg,
			 			directionPositive,
			 			thisLinkStartDist,
			 			thisLinkEndDist);
		}
	    }     
	    }

	    linkSliceIterator.nextElement();
	    // Every 20 links the thread sleeps 50 ms, and every 400 links it also requests garbage
	    // collection. For example, link 40 only sleeps, while link 400 collects and then sleeps.
	    if (counter % 20 == 0) {
		if (counter % 400 == 0) {//empyric value
		    System.gc();             //yield and gc
		}
		try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
	    }
	}

	int iLayer;
	if (m_useEconomicLayer)
	    iLayer = 1;
	else
	    iLayer = 0;

	for (;iLayer<5;iLayer++) {    
	    if (shapeCollector[iLayer] != null) {
		addShape(shapeCollector[iLayer],iLayer);
		shapeCollector[iLayer] = null;
	    }
	}

	m_isReady = true;
    }    

    /**
     * Collects shapes first and removes them afterwards, so the shape table is not changed while
     * its keys are being enumerated. The list is emptied for each tile.
     */
    private void deleteNonPersistentShapes() {
	Vector shapesToDelete = new Vector();

	for (int iLayer=0; iLayer<5; iLayer++) {    
	    if (m_tiles[iLayer] == null) continue;

	    Enumeration tiles = m_tiles[iLayer].elements();
	    while (tiles.hasMoreElements()) {
		VectorTile tile = (VectorTile)tiles.nextElement();

		Enumeration e = tile.m_shapes.keys();
		shapesToDelete.removeAllElements();
		while (e.hasMoreElements()) {
		    Shape shape = (Shape)e.nextElement();

		    if (!shape.m_persistent) {
			shapesToDelete.addElement(shape);
		    }
		}

		Enumeration ee = shapesToDelete.elements();
		while (ee.hasMoreElements()) {
		    Object shape = ee.nextElement();
		    tile.m_shapes.remove(shape);
		}
	    }
	}    
    } 

    /**
     * Does nothing without a route. While a build is running it sets the stop flag and polls every
     * 200 ms until the thread clears `m_isRunning`. If the listener throws, no thread is started.
     * `m_isRunning` is set before `start` so a second call waits for this build.
     */
    public void onLocalReroute(int newRouteStartLinkId,
	 		    int newRouteDistOnLink) {
	if (m_route == null)
	    return;
	//Waiting for thread to finish
	while (m_isRunning) {
	    m_stopRunning = true;
	    try {
		Thread.sleep(200);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}    

	try {
	    m_route.m_navEngine.m_listener.onRouteRendererIndexChange(false);
	} catch(Exception e) {
	    return;
	}
	m_stopRunning = false;
	m_isRunning = true;
	m_newRouteStartLinkId = newRouteStartLinkId;
	m_newRouteDistOnLink = newRouteDistOnLink;

	Thread onLocalRerouteThread = new Thread(this, "localReroute");
	onLocalRerouteThread.setPriority(Thread.NORM_PRIORITY);
	onLocalRerouteThread.start();
    }

    /**
     * Runs on the reroute thread. Any exception only clears the flags, so the listener is not told
     * the index is ready.
     */
    public void run() {
	try {
	    if (m_route == null) {
		m_stopRunning = false;
		m_isRunning = false;    
		return;
	    }

	    deleteNonPersistentShapes();

	    ILinkSliceIterator linkIdIterator;

	    // The driven part and the connector are built only when both the old start link and the
	    // last traversed link are known, that is, non-zero.
	    if (m_route.m_currentRoute_StartLinkId != 0 && m_route.m_lastTraversedLinkId != 0) {
		boolean isLinkOnRoute = false;
		if (m_route.m_lastTraversedLinkId != 0)
		    isLinkOnRoute =
			 isLinkOnRoute(m_route.m_currentRoute_StartLinkId,
		 		       m_route.m_lastTraversedLinkId);

		// If the last traversed link lies on the old route, that stretch is reused directly.
		// Otherwise a shortest path from the old start to that link stands in for it. Both are
		// kept as persistent shapes.
		if (isLinkOnRoute) {
		    linkIdIterator = 
			 new RouteLinkIterator(m_route.m_repository,
			 		       m_route.m_currentRoute_StartLinkId,
			 		       m_route.m_currentRoute_StartLinkDist,
			 		       m_route.m_lastTraversedLinkId,
			 		       m_route.m_lastTraversedLinkDist);
		    importRouteLinks(linkIdIterator,true);
		} else {
		    linkIdIterator = 
			 ShortestPathAlg.run(m_route.m_repository,
			 		 m_route.m_currentRoute_StartLinkId,
			 		 m_route.m_currentRoute_StartLinkDist,
			 		 m_route.m_lastTraversedLinkId,
			 		 m_route.m_lastTraversedLinkDist,
			 		 15,
			 		 !m_route.m_context.m_preferences.m_isPedestrian);
		    importRouteLinks(linkIdIterator,true);
		}

		if (m_stopRunning) {
		    stopThreadRun();
		    return;
		}

		//start point of shortest path from the old route
		int startLinkId = m_route.m_lastTraversedLinkId;
		int startLinkDistOnLink = m_route.m_lastTraversedLinkDist;


		// For a vehicle less than 30 m into its last link, when that link is not the route's
		// first, the connector starts from the preceding link with no offset. For example, with
		// route links A, B, C and the last traversed link C at 10 m, the start is B.
		if (!m_route.m_context.m_preferences.m_isPedestrian && 
		    m_route.m_lastTraversedLinkDist < 30 && 
		    m_route.m_currentRoute_StartLinkId != m_route.m_lastTraversedLinkId) {
		    // start from the link preceding the last traversed one
		    linkIdIterator = 
		    new RouteLinkIterator(m_route.m_repository,
			 		  m_route.m_currentRoute_StartLinkId,
			 		  -1,
			 		  m_route.m_lastTraversedLinkId,
			 		  -1);
		    int previousLinkId = 0;
		    while (linkIdIterator.hasMoreElements()) {
			int crtLinkId = linkIdIterator.getLinkId();

			if (crtLinkId == m_route.m_lastTraversedLinkId) {
			    startLinkId = previousLinkId;
			    startLinkDistOnLink = -1;
			    break;
			}

			previousLinkId = crtLinkId;
			linkIdIterator.nextElement();
		    }
		}

		if (m_stopRunning) {
		    stopThreadRun();
		    return;
		}

		// The last argument is true exactly when the route is not pedestrian, matching the earlier
		// shortest-path call.
		if (m_route.m_context.m_preferences.m_isPedestrian)
		    linkIdIterator = ShortestPathAlg.run(m_route.m_repository,
			 			 startLinkId,
			 			 startLinkDistOnLink,
			 			 m_newRouteStartLinkId,
			 			 m_newRouteDistOnLink,
			 			 15,
			 			 false);
		else
		    linkIdIterator = ShortestPathAlg.run(m_route.m_repository,
			 			 startLinkId,
			 			 startLinkDistOnLink,
			 			 m_newRouteStartLinkId,
			 			 m_newRouteDistOnLink,
			 			 15,
			 			 true);
		importRouteLinks(linkIdIterator,true);
	    }

	    if (m_stopRunning) {
		stopThreadRun();
		return;
	    }

	    addCurrentRoute(m_newRouteStartLinkId,
		 	    m_newRouteDistOnLink);
	    m_route.m_currentRoute_StartLinkId = m_newRouteStartLinkId;
	    m_route.m_currentRoute_StartLinkDist = m_newRouteDistOnLink;
	    // The last traversed position resets to 0 so the next reroute skips the driven-part phase
	    // until it is set again.
	    m_route.m_lastTraversedLinkId = 0;
	    m_route.m_lastTraversedLinkDist = 0;
	    m_route.calcRouteBoundingBox();

	    if (m_stopRunning) {
		stopThreadRun();
		return;
	    }

	    m_stopRunning = false;
	    m_isRunning = false;
	    m_route.m_navEngine.m_listener.onRouteRendererIndexChange(true);
	} catch (Exception e) {
	    m_stopRunning = false;
	    m_isRunning = false;
	}
    }

    /**
     * Holds this object's monitor while clearing every layer's tiles, so a stopped build leaves no
     * shapes, then marks the build as finished.
     */
    private void stopThreadRun() {
	synchronized (this) {
	    for (int i=0; i<m_tiles.length; i++)
		m_tiles[i].clear();
	}
	//no longer in progress
	m_stopRunning = false;
	m_isRunning = false;
    }
}
