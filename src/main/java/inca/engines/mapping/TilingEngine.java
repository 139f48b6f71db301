/*
 * Keeps a cache of map tiles keyed by tile hash code and fetches missing tile data in batched
 * network requests, filling tiles from the chunks that come back. getTile is the entry point: it
 * looks in the cache, then in tile storage, and otherwise creates a tile, marks stale traffic,
 * advertised POI or generic layer data for re-request, and queues the tile. An alarm with ID 0
 * turns the queue into a TileRequest, writeTilesBytes drains up to ten tiles into it, and
 * responseReceived routes each response chunk by type to a parser that updates the cached tile.
 * Timer alarms advance the traffic, advertised POI and generic layer refresh clocks that getTile
 * compares tiles against, and refreshCache evicts the tiles with the lowest access timestamps
 * after each response. Routes are drawn into a per-tile image with a shared StrokeRenderer, and
 * breadcrumbs are passed on to a repository.
 */
package inca.engines.mapping;

import bradavik.common.AppConstants;
import bradavik.common.ITilesStorage;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.ITilingListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.map.AMapObject;
import bradavik.common.tile.GenericMapLayer;
import bradavik.common.tile.MapObjectLocation;
import bradavik.common.tile.MapObjectTraffic;
import bradavik.common.tile.MapTrafficEvent;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileDataMap;
import bradavik.common.tile.TileID;
import bradavik.common.tile.TileImageData;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.IntToObjMap;
import bradavik.map.StrokeRenderer;
import bradavik.map.vector.Box;
import bradavik.map.vector.Shape;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;

import inca.engines.BreadCrumbsRepository;
import inca.engines.navigation.Route;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Suppresses the unchecked warnings from the raw Vector and Hashtable casts used throughout.
 */
@SuppressWarnings("unchecked")
public class TilingEngine implements IAlarmWaiter, IResponseListener, ITilingEngine {

	/**
	 * Access counter shared by all tiles; each getTile call takes the next value, so a higher
	 * timestamp means more recently used.
	 */
	private static int m_timeStampIdx = -1;
	/**
	 * Last timestamp given out by a non-prefetch getTile; freeRAM measures tile age against it.
	 */
	private static int m_timeStampNonePrefetch = -1;

	//set only from the constructor
	private static int INITIAL_CACHE_CAPACITY;
	/**
	 * Eviction threshold in tiles, derived from the display size in setWidthHeight.
	 */
	private static int MAX_CACHE_TILES;

	/**
	 * Maneuver drawing style, read from the UI theme extensions when the engine is built.
	 */
	public static int s_maneuverAlpha;
	public static int s_maneuverColour;
	public static int s_maneuverWidth;

	/**
	 * Sizes the cache to three screens' worth of tiles plus a one-tile border on each side;
	 * example with a sub-division factor of 0 (256-pixel tiles) and a 240x320 display:
	 * (0+2)*(1+2)*3 = 18 tiles, and an initial capacity of 18*75/100 = 13.
	 */
	private void setWidthHeight(int h, int w){
		// Each sub-division step halves the tile edge in pixels.
		int tileSzPix = 256 >> AppConstants.TILE_SUB_DIV_FACTOR;
		MAX_CACHE_TILES = (w / tileSzPix + 2) * (h / tileSzPix + 2) * 3;
				INITIAL_CACHE_CAPACITY = MAX_CACHE_TILES * 75/*%*/ / 100;
	}

	/**
	 * Single instance created by getTilingEngine.
	 */
	public static TilingEngine s_instance = null;
	
	/**
	 * The request currently being assembled or in flight; writeTilesBytes records the tiles it
	 * carries so the error and cancel handlers can find them again.
	 */
	private static TileRequest m_mapRequest = null;
	/**
	 * Tiles shown on one map screen, set by setListener; eviction never shrinks the cache below
	 * it, and freeRAM uses it as the recent-use window.
	 */
	private static int m_numTilesPerMap = 0; 
	/**
	 * Start time of periodic traffic updates; the traffic tick measures m_trafficMillis from it.
	 */
	private static long TRAFFIC_TIME_OFFSET = 0;
	/**
	 * Advertised POI refresh period in milliseconds.
	 */
	private static int ADVERTISED_POI_ON_MAP_REFRESH_TIMEOUT = 0;
	/**
	 * A generic layer counts as due when its next refresh time is less than this many milliseconds
	 * ahead.
	 */
	public static int GENERIC_LAYER_REFRESH_THRESHOLD = 30000;
	
	/**
	 * Optional persistent tile storage; null when built without storage.
	 */
	private ITilesStorage m_tilesStorage = null;
    private IAppServices m_appServices = null;
    /**
     * Every storage call also checks that the storage is not null.
     */
    public boolean m_storageEnabled = true;
    
    /**
     * Accessed by index through valueAt when iterating and by hash code when looking up; puts and
     * removes go through m_objSync.
     */
    private TileDataMap m_tileCache = null;      //this is the cache of Tile data
    public boolean m_useTilePrefetch = false;
    /**
     * Tiles waiting to be written into a request; the Vector itself is the lock for queue and
     * request-flag changes.
     */
    private Vector m_tilesQueue = null;
    private BreadCrumbsRepository m_bcRepository;
    private StrokeRenderer m_lineRenderer;
    private Vector m_routes;
    private Box m_tmpTileBox;
    
    private ITilingListener m_tilingListener = null;
    private NetworkManager m_networkManager = null;
    private IncaAlarm m_alarm = null;
    private IncaAlarm m_trafficUpdateAlarm = null;
	
    /**
     * True from the moment a request is sent until writeTilesBytes starts filling it, or until an
     * error or a cancellation without resend; while true, new tiles only join the queue.
     */
    public boolean m_isRequestQueuing = false;
    private boolean m_isTrafficEnabled = false;
    private boolean m_advertisedPOIOnMapRefreshEnabled = false;
    /**
     * Redraw flag; set by data arrivals and refresh ticks, cleared only through
     * resetDataChangedFlag.
     */
    private boolean m_hasDataChanged;
	/**
	 * Route images are drawn onto tiles only while this is true.
	 */
	private boolean m_routeTileIndexReady = false;

	/**
	 * Traffic tick time in milliseconds since TRAFFIC_TIME_OFFSET; a tile whose traffic time is
	 * older has its traffic reset and requested again.
	 */
	private int m_trafficMillis = 0;
	/**
	 * Current advertised POI window, in minutes since the epoch.
	 */
	private int m_crtAdvertisedPOIMinutesTimestamp = 0;

	private GenericMapLayer[] m_genericMapLayers;
	/**
	 * Passed to TileData.writeBytes when each queued tile is serialised.
	 */
	private IntToObjMap m_genericLayerState = null;
	/**
	 * Per-layer refresh period in milliseconds, Integer.MAX_VALUE for layers without a positive
	 * refresh rate.
	 */
	private int[] m_genericLayersRefreshInterval = null;
	/**
	 * Per-layer next refresh time, in milliseconds since GENERIC_LAYER_REFRESH_OFFSET.
	 */
	private int[] m_genericLayersNextRefreshTime = null;
	private long GENERIC_LAYER_REFRESH_OFFSET = 0;
	
    /**
     * Sizes the cache from the display first, because init builds the cache with
     * INITIAL_CACHE_CAPACITY.
     */
    private TilingEngine( IAppServices pAppServices, GenericMapLayer[] genericMapLayers,IntToObjMap genericLayersState){
    	setWidthHeightFromDisplay();
    	init(pAppServices,genericMapLayers,genericLayersState);
    }
    
    /**
     * Builds the working collections and reads theme values; the public no-argument init must
     * follow to start the generic layer alarm.
     */
    private void init( IAppServices pAppServices,GenericMapLayer[] genericMapLayers,IntToObjMap genericLayersState){
    	m_appServices = pAppServices;
    	m_networkManager = NetworkManager.getInstance();
        // The initial capacity is 75% of the eviction threshold.
        m_tileCache = new TileDataMap(INITIAL_CACHE_CAPACITY);
        m_tilesQueue = new Vector(20);
        m_bcRepository = new BreadCrumbsRepository();
        m_lineRenderer = new StrokeRenderer();
        m_routes = new Vector();
        m_tmpTileBox = new Box();
        m_hasDataChanged = true;
        // The maneuver style statics keep their earlier values when no UIManager instance is
        // available.
        UIManager m = UIManager.getInstance();
        if(m != null){
	        s_maneuverAlpha = m.getExtensionInt("ManeuverAlpha",null);
			s_maneuverWidth = m.getExtensionInt("ManeuverWidth",null);
			s_maneuverColour = m.getExtensionColor("ManeuverColor",null);
        }
        m_genericLayerState = genericLayersState;
        m_genericMapLayers = genericMapLayers;
        // Example: a layer with refresh rate 60000 gets 60000, a layer with rate 0 gets
        // Integer.MAX_VALUE.
        m_genericLayersRefreshInterval = new int[m_genericMapLayers.length];
        for(int i = 0; i < m_genericLayersRefreshInterval.length; i++)
        	m_genericLayersRefreshInterval[i] = m_genericMapLayers[i].m_refreshRate>0?m_genericMapLayers[i].m_refreshRate:Integer.MAX_VALUE;
    }
    
    /**
     * The display reports its size here; setWidthHeight takes the height first.
     */
    private void setWidthHeightFromDisplay(){
    	Display d = Display.getInstance();
    	int w = d.getDisplayWidth(null);
        int h = d.getDisplayHeight(null);
    	setWidthHeight(h, w);
    }
    
    /**
     * Storage is set up after the common constructor; an exception from storage init is only
     * printed, and the engine still uses the storage afterwards.
     */
    private TilingEngine( ITilesStorage storage, IAppServices pAppServices, GenericMapLayer[] genericMapLayers,IntToObjMap genericLayersSubtypes){
       this(pAppServices,genericMapLayers,genericLayersSubtypes);
       m_tilesStorage = storage;
       // m_storageEnabled is true by its field initializer at this point.
       if(m_storageEnabled && m_tilesStorage != null)
			try {
				m_tilesStorage.init();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
    }

    /**
     * Starts the generic layer refresh clock and arms alarm 3 for the shortest refresh interval,
     * so the first tick comes when the fastest layer is due.
     */
    public void init(){
    	// Generic layer times are measured from here; getTile and handleGenericLayersRefresh both
    	// depend on it.
    	GENERIC_LAYER_REFRESH_OFFSET = System.currentTimeMillis();
    	int minRefreshTime = Integer.MAX_VALUE;
    	//initalize next refresh time based on minimum of all refersh intervals
    	m_genericLayersNextRefreshTime = new int[m_genericLayersRefreshInterval.length];
    	// Every layer starts due after one full interval.
    	for(int i = 0; i < m_genericLayersNextRefreshTime.length; i++){
    		m_genericLayersNextRefreshTime[i] = m_genericLayersRefreshInterval[i];
    		if(m_genericLayersNextRefreshTime[i] < minRefreshTime)
    			minRefreshTime = m_genericLayersNextRefreshTime[i];
    	}
    	
    	// When no layer has a positive refresh rate, the alarm is set for Integer.MAX_VALUE
    	// milliseconds.
    	if(IncaTimer.isInitialized())
    		IncaTimer.setAlarm(3, this, minRefreshTime); //generic layer refresh alarm
	}
    
    /**
     * A positive period in minutes turns on periodic replacement of advertised POI data; zero or
     * less only turns it off.
     */
    public void setAdvertisedPOIOnMapRefreshTimeout(int updateTimeInMinutes){
    	if(updateTimeInMinutes > 0){
    		// Example: 5 minutes becomes 5*60*1000 = 300000 ms.
    		ADVERTISED_POI_ON_MAP_REFRESH_TIMEOUT = updateTimeInMinutes * 60 * 1000;
    		m_advertisedPOIOnMapRefreshEnabled = true;
    		// Tiles whose POI stamp is below this minute value get their advertised POI data reset
    		// in getTile.
    		m_crtAdvertisedPOIMinutesTimestamp = (int)(System.currentTimeMillis()/1000/60);
    		IncaTimer.setAlarm(2, this, ADVERTISED_POI_ON_MAP_REFRESH_TIMEOUT); //advertised POI refresh alarm
    	} else {
    		m_advertisedPOIOnMapRefreshEnabled = false;
    	}
    }
    
    /**
     * Traffic time restarts at zero, and any earlier tick alarm is cancelled so only one remains.
     */
    public void startTrafficPeriodicUpdate(int trafficRefreshTimeMS) {
    	m_isTrafficEnabled = true;
    	TRAFFIC_TIME_OFFSET = System.currentTimeMillis();
    	if(m_trafficUpdateAlarm != null)
    		IncaTimer.cancelAlarm(m_trafficUpdateAlarm);
    	m_trafficUpdateAlarm = IncaTimer.setAlarm(1, this, trafficRefreshTimeMS); //traffic time tick alarm
	}

	/**
	 * Sends one TileRequest with this engine as its listener; the tiles are written later, in
	 * writeTilesBytes.
	 */
	private void sendTileNetworkRequest(){
		if( !m_isRequestQueuing ){
			m_mapRequest = new TileRequest();
			m_networkManager.sendRequest(m_mapRequest, this, 45);
			m_isRequestQueuing = true;
		}
	}

	/**
	 * Marks the tile pending and queues it; when no request is in flight, an immediate alarm 0 is
	 * scheduled, so several tiles queued in a row go out in one request.
	 */
	private void enqueueTileToRequest( TileData tile){
		synchronized ( m_tilesQueue ) {
			tile.setDataPending();
			m_tilesQueue.addElement(tile);
			// Cancelling first keeps at most one pending alarm 0.
			if( !m_isRequestQueuing ){
				IncaTimer.cancelAlarm(m_alarm);
				m_alarm = IncaTimer.setAlarm(0, this, 0); //assemble map request alarm
		}
		}
	}

	/**
	 * The caller must make sure the queue is not empty, since elementAt(0) on an empty Vector
	 * throws.
	 */
	private TileData dequeueTileToRequest( ){
		synchronized ( m_tilesQueue ) {
			TileData firstTile = (TileData)m_tilesQueue.elementAt(0);
			if(firstTile != null)
				m_tilesQueue.removeElementAt(0);
			return firstTile;
		}
	}

	/**
	 * remove or dump data about to be requested for a tile
	 * @param tile
	 */
	private boolean removeTileFromQueue( TileData tile ){
		// Removing the last queued tile while a request is pending cancels that request; the
		// tile's requirements are dropped only when it really was in the queue.
		synchronized ( m_tilesQueue ) {
			boolean res = m_tilesQueue.removeElement(tile);
			if( m_tilesQueue.isEmpty() && m_isRequestQueuing ){
				m_networkManager.cancelRequest(m_mapRequest, true);
			}
			if(res)
				tile.cancelTileRequirements();
			return res;
		}
	}

	/**
	 * Writes a tile count followed by at most ten queued tiles and records them in the current
	 * request; returns false when the queue is empty.
	 */
	public boolean writeTilesBytes(DataOutputStream dout) throws IOException{
		boolean result = false;
		synchronized ( m_tilesQueue ) {
		// Clearing the flag first lets the sendTileNetworkRequest call below start a follow-up
		// request.
		m_isRequestQueuing = false;
		int count = m_tilesQueue.size();
		if( count > 0){
				// Example: 23 queued tiles go out as 10, then 10, then 3, each later batch in a
				// new request.
				if(count > 10) count = 10; //at most 10 tiles per request
			dout.writeInt(count);
			m_mapRequest.m_tiles = new TileID[count];
			for(int i = 0; i < count; ++i ) {
				TileData tile = dequeueTileToRequest( );
				// On a null entry the method returns false after the count has already been
				// written.
				if( tile == null) return result;
				tile.writeBytes(dout, false, m_genericLayerState);
				m_mapRequest.m_tiles[i] = tile;
		}
				// Leftover tiles trigger the next request straight away instead of waiting for
				// another enqueue.
				if( !m_tilesQueue.isEmpty() )//tiles left for another request
				sendTileNetworkRequest();
				result = true;
			}
			
		}
		return result;
	}

	/**
	 * After a full response the listener is told first, then the cache is trimmed, then storage is
	 * told that new tiles arrived.
	 */
	public void endOfResponse(Request request) {
		notifyListener();
		refreshCache();
		if(m_storageEnabled && m_tilesStorage != null){
			m_tilesStorage.notifyStorageHanderOnTilesArrival(); //notify storage that new tiles have arrived in the last response
		}
	}

	/**
	 * Tiles from the failed request that still miss data are marked as failed and are not queued
	 * again.
	 */
	public void errorReceived(Request request, byte code, String message) {
		TileRequest tileRequest = (TileRequest)request;
		TileID[] tiles = (tileRequest).m_tiles;
		(tileRequest).m_tiles = null;
		if(tiles != null){
		int numTiles = tiles.length;
		for (int i=0; i<numTiles; i++) {
				TileData tile = (TileData)m_tileCache.get(tiles[i].hashCode());
				// Tiles are looked up by hash code because the recorded entries may already be
				// evicted.
				if (tile != null && tile.isDataMissing()) {
					tile.sendingFailed();
		}
			}
		}
		// Clears the in-flight flag so the next enqueue schedules a new request.
		m_isRequestQueuing = false;
	}

	/**
	 * Tiles from the cancelled request that still miss data are marked failed and put back in the
	 * queue; without a resend, a new request is scheduled at once.
	 */
	public void requestCancelled(Request request, boolean resend) {
		TileID[] tiles = ((TileRequest)request).m_tiles;
		((TileRequest)request).m_tiles = null;
			synchronized ( m_tilesQueue ) {
			if(tiles != null){
						for (int i=0; i<tiles.length; i++) {
							TileData tileD = (TileData)m_tileCache.get(tiles[i].hashCode());
							if (tileD != null && tileD.isDataMissing()) {
								tileD.sendingFailed();
								// The entries put back are the TileData objects recorded in
								// writeTilesBytes.
								m_tilesQueue.addElement(tiles[i]);
							}
						}
					}
					// With a resend, the flag stays set so no second request is started.
					if( !resend ){
					m_isRequestQueuing = false;
					IncaTimer.cancelAlarm(m_alarm);
					m_alarm = IncaTimer.setAlarm(0, this, 0); //assemble map request alarm
				}
			}
	}

	/**
	 * Each chunk gets its own stream, so a parser that stops early does not affect the next chunk.
	 */
	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		int length = chunk.length;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		boolean result = false;
		try {
			// Chunk types: 30 tile images, 7 POI list, 17 traffic, 51 generic layer; any other
			// type leaves the result false.
			switch(type) {
			case 30: //tile image
				result = onResponseReceivedChunkTileImage(dis, request, type, chunk);
			break;
			case 7: //POI list
				result = onResponseReceivedChunkPoi(dis, request, type, chunk);
			break;
			case 17: //traffic
				result = onResponseReceivedChunkTraffic(dis, request, type, chunk);
			break;
			case 51: //generic layer
				result = onResponseReceivedChunkGenericLayer(dis, request, type, chunk);
			break;
			}
		} catch(Exception e) {
			e.printStackTrace();
			// A bad chunk is logged and skipped without stopping the rest of the response.
			result = true; // Continue listening to messages
		}
		return result;
	}

	/**
	 * Reads the layer ID and tile ID, then replaces that layer's locations on the cached tile and
	 * sets the layer state to 4; if the tile is not cached the rest of the chunk is ignored.
	 */
	private boolean onResponseReceivedChunkGenericLayer(DataInputStream dis, Request request, byte type,
			byte[] chunk)throws Exception  {
		int layerId = dis.readInt();
		int idX = dis.readInt();
		int idY = dis.readInt();
		short idZoomLevel = dis.readShort();
		TileID workTile = new TileID(idX,idY,idZoomLevel);
		TileData tile = (TileData)m_tileCache.get(workTile.hashCode());
		if(tile != null){
			int locationNum = dis.readInt();
			// Each location takes at least one byte, so a count larger than the remaining bytes
			// cannot be valid.
			if (locationNum > dis.available())
				throw new IOException("Location count exceeds data length");
			// If the tile has no layer with this ID, the locations are not read and only the
			// change flag is set.
			for(int i = 0; i < tile.m_genericLayers.length; i++){
				if(tile.m_genericLayers[i].m_id != layerId)
					continue;
				else{
			tile.m_genericLayers[i].m_locations = new MapObjectLocation[locationNum];
			for (int j = 0; j < locationNum; j++) {
				Location loc = new Location(dis); 
						populateGenericLoc(loc,layerId);
						//...and make location map object
						tile.m_genericLayers[i].m_locations[j] = new MapObjectLocation((byte) 121, loc, tile);

					}
					tile.m_genericLayers[i].m_state = 4;
					break;
				}
			}
			tile.m_hasDataChanged=true;
		}
		return true;
	}
	
	/**
	 * Linear search; returns null for an unknown ID.
	 */
	private GenericMapLayer getGenericLayer(int layerId){
		GenericMapLayer ret = null;
		for(int i = 0; i < m_genericMapLayers.length; i++){
			if(m_genericMapLayers[i].m_id == layerId){
				ret = m_genericMapLayers[i];
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Tags the location with its layer ID under "GLID"; for layer 1 it also sets the report time
	 * and copies the subtype's map and bubble icons under "LMIC" and "LBIC" when they are not
	 * empty.
	 */
	private void populateGenericLoc(Location loc,int layerId){
		loc.m_isResolved = true;
		loc.m_locationParamsHash.put("GLID", String.valueOf(layerId));
		if(layerId == 1){
			loc.setAbsulutReportTime();
			String layerSubtype = (String)loc.m_locationParamsHash.get("ST");
			if(layerSubtype != null){
				GenericMapLayer tempLayer = getGenericLayer(layerId);
				if(tempLayer != null){
					// A non-numeric "ST" value throws NumberFormatException here, which reaches
					// the catch in responseReceived.
					String locGenericIcon = tempLayer.getSubtypeParam(Integer.parseInt(layerSubtype),"MAP_ICON");
					String locBubbleIcon = tempLayer.getSubtypeParam(Integer.parseInt(layerSubtype),"BUBBLE_ICON");
					if(locGenericIcon != null && locGenericIcon.length() > 0)
						loc.m_locationParamsHash.put("LMIC", locGenericIcon);
					if(locBubbleIcon != null && locBubbleIcon.length() > 0)
						loc.m_locationParamsHash.put("LBIC", locBubbleIcon);
				}
			}
		}
	}
	
	/**
	 * Traffic chunks are parsed as map object type 111.
	 */
	private boolean onResponseReceivedChunkTraffic(DataInputStream dis,
			Request request, byte type, byte[] chunk)throws Exception  {
		parseObjList(dis,(byte) 111,chunk.length);
		return true;
	}

	/**
	 * POI chunks are parsed as map object type 110.
	 */
	private boolean onResponseReceivedChunkPoi(DataInputStream dis, Request request,
			byte type, byte[] chunk)throws Exception  {
		parseObjList(dis, (byte) 110, chunk.length);
		return true;
	}

	/**
	 * Reads a tile count, then for each tile an ignored int, the tile ID and the tile data; tiles
	 * no longer cached are still read so the stream stays aligned for the ones that follow.
	 */
	private boolean onResponseReceivedChunkTileImage(DataInputStream dis,
			Request request, byte type, byte[] chunk)throws Exception  {
		int numTiles = dis.readInt();
		for (int i=0; i<numTiles; i++) {
			// Skipped value ahead of each tile ID.
			dis.readInt();
			int idX = dis.readInt();
			int idY = dis.readInt();
			short idZoomLevel = dis.readShort();
			TileID workTile = new TileID(idX, idY, idZoomLevel);//the details received from the server
			
			TileData cachedTile;
			
				// Same lock as cache writes, so the tile cannot be evicted between lookup and
				// read.
				synchronized( m_objSync) {
					cachedTile = (TileData)m_tileCache.get(workTile.hashCode());
					if (cachedTile == null) {
						// Without this throwaway read, the next tile's fields would be read from
						// the wrong bytes.
						cachedTile = new TileData(idX, idY, idZoomLevel, 0, null);//temp tile with zero mask, only to consume the data
						cachedTile.read(dis, false);
						continue;
					}
				}
				// Recording this before the read makes only the first arrival of the image in slot
				// 0 go to storage.
				boolean hadImage = (cachedTile.m_imageDataArray[0] != null);//check if the tile had image  before read
				cachedTile.read(dis, false);
				
				if ( m_tilingListener != null ) {
					 m_tilingListener.repaintTileOnMap(cachedTile);
				}
				// A tile goes to storage only when the image just arrived and nothing needed for
				// storage is missing.
				if ( cachedTile.m_imageDataArray[0] != null && !hadImage){//image arrived with this read
					if( !cachedTile.isDataMissingForStorage())
						toBeStored(cachedTile);
			}
		}
		return true;
	}

    /**
     * The tile count set here is the cache floor used by refreshCache, deleteSomeTilesFromCache
     * and freeRAM.
     */
    public void setListener(ITilingListener tilingListener, int numTilesPerMap ) {
        m_tilingListener = tilingListener;
		m_numTilesPerMap = numTilesPerMap;
    }
    
    /**
     * Later data arrivals notify no one until a listener is set again.
     */
    public void dumpListener( ) {
        m_tilingListener = null;
    }
    
    /**
     * tell the listener that new data has arrived
     */
    private void notifyListener( ) {
        // Called after each full response and after layer clears.
        if ( m_tilingListener != null ) {
        	m_tilingListener.notifyNewTileData();
        }
    }

    /**
     * Lookup only; unlike getTile it neither creates nor requests a tile.
     */
    public TileData getCacheedTile(TileID tileID){
    	return (TileData)m_tileCache.get(tileID.hashCode());
    }
    
    /**
     * Returns the tile for the ID, creating or loading it as needed, and queues it for download
     * when updateRequest says data is missing; prefetch calls skip image building and the
     * stale-data checks. Each call also stamps the tile with a new access timestamp used for
     * eviction.
     */
    public TileData getTile(TileID tileID, int neededMask, int[] neededGenericLayers, boolean isPrefetch, int mapscreenTypeAudit){
        // Look in memory first, then storage, then create.
        TileData tile = (TileData)m_tileCache.get(tileID.hashCode());
        if ( tile == null ){
        	 // Storage returns the requested tile together with its neighbours; a storage
        	 // exception is treated like a miss.
        	 if(m_storageEnabled && m_tilesStorage != null) {
        			TileData[] adjacentTiles = null;
        			try{
        			adjacentTiles = m_tilesStorage.getTileAndAdjacentTilesFromStorage(tileID);
        			}catch(Exception e){
        			}
    				if(adjacentTiles != null){
	    				int numTiles = adjacentTiles.length;
	    				for(int i = 0; i < numTiles; i++) {
	    					if(adjacentTiles[i] != null) {//also cache tiles without image but with poi or traffic data		
	    						TileData currentTileToCache = adjacentTiles[i];
	    						currentTileToCache.m_takenFromStorage = true;
	    						currentTileToCache.setNeeded(neededMask, neededGenericLayers);
	    						currentTileToCache.setMapScreenTypeAudit(mapscreenTypeAudit);
	    						// Neighbours get timestamp 0 so they are the first candidates for
	    						// eviction unless asked for later.
	    						if(m_tileCache.get(currentTileToCache.hashCode()) == null){
	    						cacheTile(currentTileToCache);
	    						currentTileToCache.m_timeStamp=0;//should be below any other
	    						}
	    					}
	    				} //end "for"
	    				// The requested tile is expected at index 0; if that slot is null, a new
	    				// tile is created below.
	    				tile = adjacentTiles[0];
	    			}//if adjacenatTiles
        	 }//if storage enabled
        }//if tile not in cache
        // Covers both a cache miss with no storage hit and a null first slot from storage.
        if ( tile == null ) {
        	try{
        		tile = new TileData(tileID, neededMask, neededGenericLayers);
        	}catch(Exception e){
        	}
        	// Tile indexes at this zoom run from 0 to maxId-1; example with sub-division factor 0
        	// at zoom 16: maxId = 1 << 1 = 2, so x or y of 2 or more is out of range.
        	int maxId = 1 << (AppConstants.TILE_SUB_DIV_FACTOR + 17 - tileID.m_idZoomLevel);
        	if ((tileID.m_idX >= maxId) ||  (tileID.m_idY >= maxId)) {
        		tile.tileReceived();//out of range tile: nothing to request
        		tile.m_hasDataChanged = true;
        	}
        	tile.setMapScreenTypeAudit(mapscreenTypeAudit);
   			//write to cache
   			cacheTile(tile);
        } else{
        	// A cached tile merges the masks requested by this caller.
        	tile.setNeeded(neededMask, neededGenericLayers);
        	// The traffic, advertised POI and generic layer checks below run only on non-prefetch
        	// calls.
        	if(!isPrefetch){
        		boolean mapCreated = tile.makeTileImages();
        		if(mapCreated && !tile.m_hasBeenDisplayed)
        			tile.m_hasBeenDisplayed = true;
        	//traffic data is older than the last traffic tick: reset it so it is requested again
        	if(m_isTrafficEnabled && tile.m_trafficMillis < m_trafficMillis){
        		// Bit 0x20000 asks for traffic events and polylines, bit 2 for polylines only; the
        		// traffic time is set before the reset so the tile is not reset again until the
        		// next tick.
        		if ((neededMask & 0x20000) == 0x20000){ //full traffic: events and polylines
        			tile.m_trafficMillis = m_trafficMillis;
        			tile.resetTrafficEvents();
        			tile.resetTrafficPolylines();
        			tile.setNeeded(neededMask, neededGenericLayers);
        		} else if((neededMask & 2) == 2){ //traffic polylines only
        			tile.m_trafficMillis = m_trafficMillis;
        			tile.resetTrafficPolylines();
        			tile.setNeeded(neededMask, neededGenericLayers);
        		}
        	}
        	// Bit 0x10000 is added to the needed mask so the new advertised POI data gets
        	// requested.
        	if(m_advertisedPOIOnMapRefreshEnabled && tile.m_advertisedPOIMinutesTimestamp < m_crtAdvertisedPOIMinutesTimestamp){//enabled, and it has POI data from another time window... replace it with current ads
        		tile.m_advertisedPOIMinutesTimestamp = m_crtAdvertisedPOIMinutesTimestamp;
        		tile.resetAdvertisedPOIData();
        		tile.setNeeded(neededMask|0x10000,neededGenericLayers);
        	}
			//if there was a generic layer refresh timeout
			for(int i = 0; i < m_genericLayersNextRefreshTime.length; i++){
				// Time of the layer's most recent refresh tick; example: with interval 60000 and
				// next refresh at 105000, the last refresh was at 45000, and a tile updated before
				// that gets its layer state reset to 0.
				int lastLayerRefresh = m_genericLayersNextRefreshTime[i] - m_genericLayersRefreshInterval[i];
				if(tile.m_genericLayers[i].m_lastUpdate < lastLayerRefresh){
					tile.m_genericLayers[i].m_lastUpdate = lastLayerRefresh;
					tile.m_genericLayers[i].m_state = 0;
				}
			}
        	}
        }
        // Requested masks are compared with the data present to decide whether anything must be
        // downloaded.
        tile.updateRequest();
        if(tile.shouldRequest())
        	enqueueTileToRequest(tile);		
        // Route drawing runs on every call, whether the tile was found or just created.
        if ( m_routeTileIndexReady ) prepareRouteTile(tile);

        // Rebuilds local map objects only when the app's location repository version changed.
        getLocsOnTile(tile);

        // Pre-increment, so the first tile returned gets timestamp 0.
        tile.m_timeStamp = ++m_timeStampIdx;
        if(!isPrefetch)/*getTile only*/ m_timeStampNonePrefetch = m_timeStampIdx;
        return tile;
    }

	/**
	 * Gives a tile a fresh access timestamp without going through getTile.
	 */
	public void updateTimeStamp(TileData tile) {//to help the time line regain its timestamp after storage takes it
		tile.m_timeStamp = ++m_timeStampIdx;
	}

	/**
	 * Clearing the route layer afterwards makes every tile draw its route image again.
	 */
	public void removeRoutes() {
		m_routes.removeAllElements();
		clearRouteLayer();
	}

	/**
	 * Route layers are dumped so tiles draw the new route set.
	 */
	public void addRoute(final Route route) {
		m_routes.addElement( route );
		clearRouteLayer();
	}


	/**
	 * Also marks the map for redraw.
	 */
	public void setRouteTileIndexReady(final boolean b) {
		m_routeTileIndexReady = b;
		setDataChanged();
	}


	/**
	 * render the routes crossing the tile into its route image
	 * @param tile
	 */
	private final void prepareRouteTile(final TileData tile) {
		// The checks run before and again inside the renderer lock, because clearRouteLayer frees
		// the renderer under the same lock and the state may change while waiting.
		if ( m_routeTileIndexReady && m_routes.size() > 0 ) {
			if ( tile.m_isImage[1] == TileData.IMAGE_STATE_NULL ) {
				// One shared renderer, so tile route images are drawn one at a time.
				synchronized(m_lineRenderer) {
					if ( m_routeTileIndexReady && m_routes.size() > 0 ) {
						if ( tile.m_isImage[1] == TileData.IMAGE_STATE_NULL ) {
							// Set to EMPTY before drawing so a tile is drawn once; if no route
							// touches the tile, the slot stays EMPTY with a null image.
							tile.m_isImage[1] = TileData.IMAGE_STATE_EMPTY;
							tile.m_imageArray[1] = null;
							m_tmpTileBox.m_x1 = GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels);
							m_tmpTileBox.m_y1 = GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels);
							// The tile spans TILE_SZ_PIX << zoom mixels per side; the box is then
							// grown by 12 on each side so strokes that reach just past the edge
							// are still drawn.
							m_tmpTileBox.m_x2 = m_tmpTileBox.m_x1 + ( AppConstants.TILE_SZ_PIX << tile.m_idZoomLevel );
							m_tmpTileBox.m_y2 = m_tmpTileBox.m_y1 + ( AppConstants.TILE_SZ_PIX << tile.m_idZoomLevel );
							m_tmpTileBox.expandBy( 12 );

							for (int iRoute = 0; iRoute < m_routes.size(); iRoute++) {
								final Route route = (Route) m_routes.elementAt(iRoute);
								// Each route gives only its shapes that fall in the tile box at
								// this zoom.
								Hashtable clipShapes = route.m_renderIndex.getShapes( m_tmpTileBox, tile.m_idZoomLevel );
								if (clipShapes == null || clipShapes.size() == 0) continue;

								// The renderer is started lazily, centred on the box, so tiles
								// with no route shapes build no image.
								if(!m_lineRenderer.isInitialized()) {
									m_lineRenderer.startNewImage(AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX, tile.m_idZoomLevel,
											(m_tmpTileBox.m_x1+m_tmpTileBox.m_x2) >> 1, (m_tmpTileBox.m_y1+m_tmpTileBox.m_y2)>>1, 12 );
								}
								m_lineRenderer.setStyle( route.m_renderColor, route.m_renderWidth, route.m_renderAlpha);

								// Render
								for (Enumeration shapes = clipShapes.elements(); shapes.hasMoreElements(); ) {
									final Shape shape = (Shape)shapes.nextElement();
									m_lineRenderer.addPoints(shape, false);
								}
							}
								
							Image img = null;
							if(m_lineRenderer.isInitialized()){
								img = m_lineRenderer.getImage();
							}
							// FULL only when the renderer produced an image.
							tile.m_imageArray[1] = img;
							if(img != null){
								tile.m_isImage[1] = TileData.IMAGE_STATE_FULL;
						}
						}
					}
				}
				// The tile is marked changed whenever its route slot was NULL on entry.
				tile.m_hasDataChanged = true;
			}
		}
	}

	/**
	 * Compares the tile's location version with the app's to avoid rebuilding objects on every
	 * call.
	 */
	private void getLocsOnTile(TileData tile){
		if (tile.m_locRepVersion != m_appServices.getLocRepInternalVersion()){
			tile.updateLocalMapObjects(m_appServices);
		}
	}
	
	/**
	 * Detaches all the routes from all the tiles
	 */
	public void clearRouteLayer() {
		// Locks the same object as prepareRouteTile so the renderer is not freed while drawing.
		synchronized(m_lineRenderer) {
			m_lineRenderer.freeMem();
		}
		// Dumps the image layers for masks 4 and 8 on every cached tile, then tells the listener.
		dumpImageLayer(4);
		dumpImageLayer(8);
		m_hasDataChanged = true;
		notifyListener();
	}
	
	/**
	 * make all tiles remove traffic events references
	 */
	public void clearTrafficEventsLayer() {
		// Loops by index over the current cache size.
		int numItems = m_tileCache.size();
		TileData tile;
		for(int n=0; n<numItems; n++) {
			tile = m_tileCache.valueAt(n);
			if (tile != null) {
				tile.resetTrafficEvents();	
				tile.m_hasDataChanged = true;
			}
		}
		m_hasDataChanged = true;
	}
	
	/**
	 * make all tiles remove traffic polylines references
	 */
	public void clearTrafficPolyLayer() {
		// Only marks redraw; the listener is not notified here.
		dumpImageLayer(2);
		m_hasDataChanged = true;
	}

	/**
	 * add the traffic mask to all cached tiles
	 */
	public void addTraffic(int mask){
		// Bit 2 of the mask resets traffic status to 7 (undefined), so parseObjList adopts the
		// next status sent by the server.
		boolean resetTrafficStatus = (((mask & 2) != 0) ? true : false);
		int numItems = m_tileCache.size();
		TileData tile;
		for(int n=0; n<numItems; n++) {
			tile = m_tileCache.valueAt(n);
			if (tile != null) {
				tile.updateTileMask(0, mask);
				tile.m_hasDataChanged = true;
				if(resetTrafficStatus)
					tile.m_trafficStatus = 7; //undefined traffic status
			}
		}
		m_hasDataChanged = true;
		notifyListener();
	}

	/**
	 * make a tile stop holding references of map objects
	 */
	public void dumpTile(TileID tileID){
		// Unknown IDs are ignored; a found tile loses its paint data and leaves the request queue,
		// but stays in the cache.
		TileData dumpedTile = (TileData)m_tileCache.get(tileID.hashCode());
		if(dumpedTile != null) {
			dumpedTile.resetPaintData(false);
			// The result of the removal is not used.
			if(removeTileFromQueue(dumpedTile)){}
		}
	}

    /**
     * Creates the singleton on first call, choosing the constructor without storage when storage
     * is null, and runs init; later calls return the same instance and ignore the arguments.
     */
    public static ITilingEngine getTilingEngine( final ITilesStorage storage, IAppServices pAppServices, GenericMapLayer[] genericMapLayers,IntToObjMap genericLayersState) 
    {
        if (s_instance==null) {
            s_instance = ( storage == null )? new TilingEngine(pAppServices,genericMapLayers,genericLayersState) : new TilingEngine( storage,pAppServices,genericMapLayers,genericLayersState);
            s_instance.init();
        }
       
        return s_instance;
    }

    /**
     * Returns null until the other getTilingEngine has created the instance.
     */
    public static ITilingEngine getTilingEngine() 
    {
        if (s_instance==null) {
        }
        return s_instance;
    }

  /***************************** private area **********************************************************/

    private Object m_objSync = new Object();
    
    /**
     * write the tile to cache
     */
    private void cacheTile(TileData tile){
    	// All cache insertions go through writeToTileCache.
    	writeToTileCache(tile);
    }
    
    /**
     * put the tile into the cache under its hash code
     */
    private void writeToTileCache(TileData tile) {
        // Tiles with equal hash codes replace each other.
        synchronized( m_objSync) {
            m_tileCache.put( tile.hashCode(), tile );
        }
        
    }
    
    /**
     * will be called each time after a response ended
     */
    private void refreshCache(){
    	// Trims only when the cache is larger than one screen and has reached MAX_CACHE_TILES; at
    	// most 10 passes per call.
    	if(m_tileCache.size() > m_numTilesPerMap){ //there is extra data
	        if(m_tileCache.size() >= MAX_CACHE_TILES){
	        	for(int counter = 0; m_tileCache.size() >= MAX_CACHE_TILES && counter < 10; counter++){ //avoid running forever
			        			deleteSomeTilesFromCache();
	        	}
	        }
    	}
    }
   
    /**
     * delete from cache the oldest tiles by using <br>
     * a heap sort to get (n - m_numTilesPerMap)/2 worse performing tiles
     */
    private void deleteSomeTilesFromCache(){
    	// First pass drops cancelled tiles; the rest of the method sorts by timestamp and removes
    	// the oldest half of the tiles above one screen's worth.
    	int minTimeStamp = Integer.MAX_VALUE;
    	TileData tile;
		int numItems = m_tileCache.size();
    	for(int n=0; n<numItems; n++) {
			tile = m_tileCache.valueAt(n);
    		if(tile != null){
    			// Removal here changes the cache while the loop walks it by index.
    			if(tile.isTileCancelled())
    				removeTileFromCache(tile);
    			else if(tile.m_timeStamp < minTimeStamp)
    				minTimeStamp = tile.m_timeStamp;
    		}
    	}
    	//we've got the timestamp of the world's worst tile in cache
    	TileData tile2Del ;
    	int canDelete = -1;
    	TileData[] tilesInCacheArr;
        synchronized( m_objSync) {
        	int sz = m_tileCache.size();
        	// Subtraction binds tighter than the shift; example: 60 tiles with 20 per map gives
        	// (60-20)>>1 = 20 to delete.
        	canDelete = sz-m_numTilesPerMap>>1;
        	if(canDelete <= 0) return;
        	tilesInCacheArr = new TileData[sz];
        	int idx = 0;
        	int itemCount = m_tileCache.size(); 
            for(int n=0; n<itemCount; n++) {
            	tilesInCacheArr[idx++] = m_tileCache.valueAt(n);
            }
            // After sorting, the lowest timestamps, the least recently used tiles, come first.
            heapSortTilesArr(tilesInCacheArr);
            
        }
        // Removal happens outside the lock, taking the first canDelete entries.
        for(int i = 0; i < canDelete; i++){
        	tile2Del = tilesInCacheArr[i];
        	if(tile2Del != null)
        		removeTileFromCache(tile2Del);
        }
    }

    /**
     * Heap sort an array. Used to get the worse tiles in cache, by timestamp
     */
    private static void heapSortTilesArr(TileData[] arr) {
        // In-place heap sort into ascending timestamp order; example: stamps [5,2,9] heapify to
        // [9,2,5], then end up as [2,5,9].
        int cnt = arr.length;
        heapifyTilesArr(arr, cnt);

        // Each step moves the current largest timestamp to the end and re-heaps the rest.
        int end = cnt - 1;
        while(end > 0) {
        	TileData tmp=arr[end];arr[end]=arr[0];arr[0]=tmp;
            end--;
            siftDownTilesArr(arr, 0, end);
        }
    }

    /**
     * Builds a max-heap on timestamps, starting at the last parent; with fewer than two entries,
     * start is negative and nothing runs.
     */
    private static void heapifyTilesArr(TileData[] arr, int cnt) {
        // Example: 7 entries give start 2, the parent of indexes 5 and 6.
        int start = (cnt - 2) >> 1; //floor((cnt-2)/2)
        while (start >= 0) {
            siftDownTilesArr(arr, start, cnt - 1);
            start--;
        }
    }

    /**
     * Moves the entry at start down inside [start, end] until neither child has a larger
     * timestamp; entries must not be null.
     */
    private static void siftDownTilesArr(TileData[] arr, int start, int end) {
        int root = start;
        int child;
        // Left child is 2*root+1.
        while( (child = (root << 1) + 1) <= end ) { //root*2+1, right being root*2+2
            // Picks the larger child so the parent ends up at least as large as both.
            if(child + 1 <= end && arr[child].m_timeStamp < arr[child+1].m_timeStamp) {
                child++;
            }
            // Equal timestamps stop the sift.
            if(arr[root].m_timeStamp < arr[child].m_timeStamp) {                
            	TileData tmp=arr[root];arr[root]=arr[child];arr[child]=tmp;
                root = child;
            } else {
                break;
            }
        }
    }
	
    /**
     * Delete the tile from current cache
     */
	
    private void removeTileFromCache(TileData tileID){
    	// Removes by the tile's hash code, the same key used when caching.
    	synchronized( m_objSync) {
            if (tileID != null) {
            	m_tileCache.remove(tileID.hashCode());
	        }
        }
    }
 
    /**
     * a tile that has new image data, ready for storage, is prepared for it
     */
    private void toBeStored(TileData newTile){
    	// Storage decides when queued tiles are written.
    	if(m_storageEnabled && m_tilesStorage != null)
    		m_tilesStorage.toBeStored(newTile);
    }
	
   /** 
    * Read a list of map objects (POI or traffic) of one tile from the network
    * and attach it to the cached tile
    */
    private void parseObjList(DataInputStream dataIn, byte mapObjectType, int chunkLen) throws IOException {
		// Reads a count and a tile ID, then the object list for that tile; the list replaces the
		// tile's slot for the given type, or is just read and dropped if the tile is no longer
		// cached.
		Location poi = null;
		AMapObject[] objList= null;
		// Count comes first in the chunk, before the tile ID.
		int count = dataIn.readInt(); // number of result items
		
		// Negative counts are treated as zero.
		if (count <= 0) count = 0;
		// Each item takes at least one byte, so a count above the remaining bytes is rejected.
		if (count > dataIn.available())
			throw new IOException("Item count exceeds data length");

		int tileIdX = dataIn.readInt();
        int tileIdY = dataIn.readInt();
		short tileIdZ = dataIn.readShort();
		TileID workTile = new TileID(tileIdX, tileIdY, tileIdZ);
		TileData tile;
		tile = (TileData) m_tileCache.get(workTile.hashCode());
		// The reads below must match the format of the cached branch so the bytes are fully
		// consumed.
		if(tile == null) {
			//tile no longer cached: only consume the data
			switch (mapObjectType) {
			case 110: //POI list
				// read each result item
				for (int i = 0; i < count; i++) {
					new Location(dataIn); 
		        }
				break;
			case 111: //traffic
				// Traffic lists have a status byte and an int ahead of the events.
				dataIn.readByte();
				dataIn.readInt();
				for (int i = 0; i < count; i++) {
					MapTrafficEvent trafficEvent_dummy = new MapTrafficEvent();
					trafficEvent_dummy.read(dataIn);
				}
				break;
			}
		} else {
			//if this is the first traffic we read, set it's status as it comes from server
			if(mapObjectType == 111){
				// Status is taken from the server only when the tile's status is undefined (7);
				// otherwise the byte is just consumed.
				byte trafficStatus = dataIn.readByte();
				if(tile.m_trafficStatus == 7)
					tile.m_trafficStatus = trafficStatus;
				// The int after the status is not used.
				dataIn.readInt();
			}
			switch (mapObjectType) {
			case 110:
				// With a zero count objList stays null, and that null is what gets stored in the
				// type's slot.
				if (count > 0) {
					objList = new MapObjectLocation[count];
		}
				// read each result item
				for (int i = 0; i < count; i++) {
					poi = new Location(dataIn); 
					poi.m_isResolved = true;
					// mixels from lat/lon unless the server sent them (PP)
					poi.populateMixels();
					// Each POI keeps a link to the tile it was loaded for.
					objList[i] = new MapObjectLocation((byte) 110, poi, tile);
		        }
				// Marks the POI data as belonging to the current ad window so getTile does not
				// reset it again.
				tile.m_advertisedPOIMinutesTimestamp = m_crtAdvertisedPOIMinutesTimestamp;
				break;
				case 111:
					// Any non-empty traffic list sets status 6, even when a status was adopted
					// above.
					if (count > 0) {
						objList = new MapObjectTraffic[count];
						tile.m_trafficStatus = 6;
	}
	
					for (int i = 0; i < count; i++) {
						MapTrafficEvent trafficEvent = new MapTrafficEvent();
						trafficEvent.reset();
						trafficEvent.read(dataIn);
						objList[i] = new MapObjectTraffic((byte) 111, trafficEvent, tile);
					}
					// Stamps the traffic with the current tick so getTile sees it as fresh.
					tile.m_trafficMillis = m_trafficMillis;
					break;
			}

			// The table is allocated lazily with 7 slots, one per map object type index.
			if (count > 0 && tile.m_mapObjectsTable == null) {
				tile.m_mapObjectsTable = new AMapObject[7][];
			}
			// Slot index comes from AMapObject.getIndexFromType for the object type.
			tile.m_mapObjectsTable[AMapObject.getIndexFromType(mapObjectType)] = objList;
			// Updates the tile's mask with the bits for this object type.
			tile.updateTileMask(4, AMapObject.getMaskFromType(mapObjectType));
			tile.m_hasDataChanged = true;
			// Chunk length is recorded as the size of the list.
			if (mapObjectType == 110 && count > 0) {
				tile.m_poiListSize = chunkLen;
			}
			// Traffic size is recorded only when slot 1 of the table holds a list.
			if (count > 0 && mapObjectType == 111 && tile.m_mapObjectsTable[1] != null) {
				tile.m_trafficListSize = chunkLen;
			}

			// Only traffic lists send the tile to storage here, and only when nothing needed for
			// storage is missing.
			if(m_storageEnabled && m_tilesStorage != null && mapObjectType == 111 && !tile.isDataMissingForStorage())
			    toBeStored(tile);
		}	
    }

//=============================================================
//=====================LAYER PAINTING CODE===================== 
//=============================================================    
    
    
    /**
     *  Clear the image layer of the given mask from all cached tiles
     */
    public void dumpImageLayer(int mask) {

        // Converts the mask to its image slot and clears that slot on every cached tile.
        int idx = TileImageData.getIndexFromMask(mask);
        int numItems = m_tileCache.size();
        TileData tile;
        for(int n=0; n<numItems; n++) {
            tile = m_tileCache.valueAt(n);
            if(tile != null) {
                // Each tile also has its mask updated for this layer and is marked changed.
                tile.resetImage(idx, true);
				tile.updateTileMask(5, mask);
				tile.m_hasDataChanged = true;
			}
        }
   }

    /**
     * Dispatches timer alarms by ID; returns true only for the traffic tick and, while enabled,
     * the advertised POI tick.
     */
    public boolean doAlarm(int alarmID) {
        boolean shouldRepeat = false;
        // IDs: 0 assemble request, 1 traffic tick, 2 advertised POI window, 3 generic layer
        // refresh.
        switch(alarmID) {
        
        case 0: //assemble map request
        	// Cancels the fired alarm so a later enqueue can set a fresh one.
        	IncaTimer.cancelAlarm(m_alarm);
        	synchronized ( m_tilesQueue ) {
	            if(!m_tilesQueue.isEmpty())
	            	sendTileNetworkRequest();
	        }
        break;
        case 1:{ //traffic time tick
        	// getTile compares each tile's traffic time with this value to find stale traffic.
        	m_trafficMillis = (int) (System.currentTimeMillis()-TRAFFIC_TIME_OFFSET);//a refreshing tick
        	shouldRepeat = true;
        	setDataChanged();
        	m_appServices.tilesRefreshed();
        }
        break;
        case 2: //advertised POI refresh
        	// New minute stamp; tiles with an older stamp get their advertised POIs reset on the
        	// next non-prefetch getTile.
        	m_crtAdvertisedPOIMinutesTimestamp = (int)(System.currentTimeMillis()/1000/60);
            // Stops repeating once the refresh timeout has been turned off.
            shouldRepeat = m_advertisedPOIOnMapRefreshEnabled;
        	m_appServices.tilesRefreshed();
        break;
        case 3: //generic layer refresh
        	// Generic refresh sets its own next alarm, so it returns false.
        	handleGenericLayersRefresh();
        	setDataChanged();
        	m_appServices.tilesRefreshed();
        	break;     
		default:
		break;
        }
        // False for IDs 0 and 3 and for unknown IDs.
        return shouldRepeat;
    }

    /**
     * Moves every layer that is due, or due within the threshold, to its next interval and arms
     * alarm 3 for the nearest upcoming refresh.
     */
    private void handleGenericLayersRefresh(){
    	// Milliseconds since init started the generic layer clock.
    	int delta = (int) (System.currentTimeMillis() - GENERIC_LAYER_REFRESH_OFFSET);
    	int nextAlarmTime = Integer.MAX_VALUE;
    	for(int i = 0; i < m_genericLayersNextRefreshTime.length; i++){
    		// Example: next 60000 and threshold 30000 with delta 45000 gives 30000 < 45000, so the
    		// layer refreshes and its next time becomes 60000 + 45000 = 105000.
    		if(m_genericLayersNextRefreshTime[i] - GENERIC_LAYER_REFRESH_THRESHOLD < delta){ //need to refresh
    			m_genericLayersNextRefreshTime[i] = m_genericLayersRefreshInterval[i] + delta;
    		}
    		// Time left until this layer is due; the smallest value over all layers becomes the
    		// alarm delay.
    		if(m_genericLayersNextRefreshTime[i] - delta < nextAlarmTime)
    			nextAlarmTime = m_genericLayersNextRefreshTime[i] - delta;
    	}
    	// With no layers, nextAlarmTime stays Integer.MAX_VALUE.
    	IncaTimer.setAlarm(3, this,nextAlarmTime);		
    }
    
   /** 
    * ask the repository to add data, arrived from gps module, to breadcrumbs list
    * @param packet - the packet received from the gps Device 
    */
   public void addBreadCrumb(GPSPacket packet, boolean isOnRoute) {
        // Whether the point is on a route is passed along with the GPS packet.
        m_bcRepository.add(packet, isOnRoute);
    }
   
   
   /**
	 * returns an iterator over a determined number of points from the tail of the
	 * breadcrumbs list
	 * @param zoom - the zoom level of the map being drawn
	 * @param tailSize - the number of points to iterate from the tail (=last inserted) point
	 * @return a breadcrumbs iterator
	 */
   public BreadCrumbsRepository.BreadCrumbsTailIterator getBreadCrumbsTailIterator(int zoom, int tailSize) {
        // Zoom and tail length are passed straight to the repository.
        return m_bcRepository.getNewTailIterator(zoom, tailSize);
    }
    
    /**
     * entirely delete all breadcrumb items from repository's list
     */
    public void clearBreadCrumbs() {
        // Removes every breadcrumb.
        m_bcRepository.reset();
    }
   
    /**
     * Forwarded to the repository.
     */
    public boolean hasBreadcrumbs() {
        return m_bcRepository.hasBreadcrumbs();
    }
    
    /**
     * Disabling storage makes getTile, response handling and freeRAM skip storage, but the storage
     * object is kept.
     */
    public void setStorageStatus(boolean enableStorage){
        m_storageEnabled = enableStorage;
    }
    
   /**
    * Current storage switch.
    */
   public boolean getStorageStatus(){
	return m_storageEnabled;   
   }
    
    /**
     * Drops tiles waiting for storage, resets the data of tiles outside the recent window, then
     * empties the cache.
     */
    public void freeRAM(){
    	// Only tiles already queued for storage are dropped.
    	if(m_storageEnabled && m_tilesStorage != null)
    		m_tilesStorage.clearToBeStored();//those in queue
    	TileData tile = null;
		int numItems = m_tileCache.size();
		for(int n=0; n<numItems; n++) {
			tile = m_tileCache.valueAt(n);
			// Outside the window means the timestamp is more than one screen's worth of tiles
			// below the last non-prefetch stamp.
			if (tile != null && tile.m_timeStamp < m_timeStampNonePrefetch-m_numTilesPerMap){
        		// reset clears the position too, so it is saved and put back.
        		long oldxy = tile.m_xyMixels; //keep the tile position across the reset
        		tile.reset();
        		tile.m_xyMixels = oldxy;
        	}
		}
		// Afterwards every tile is looked up or created again through getTile.
		m_tileCache.clear();
    }

	/**
	 * For "redraw".
	 * 
	 * @return true if data has changed
	 */
	public boolean hasDataChanged() {
		// Stays true until resetDataChangedFlag is called.
		return m_hasDataChanged;
	}

	/**
	 * Marks the map for redraw.
	 */
	public void setDataChanged() {
		m_hasDataChanged = true;
	}

	/**
	 * Cleared only on request.
	 */
	public void resetDataChangedFlag() {
		m_hasDataChanged = false;
	}

	/**
	 * Resets the layer's state to 0 on every cached tile, then marks the map changed and tells the
	 * app services.
	 */
	public void invalidateGenericLayer(int layerId){
		// An ID missing from TileData.LAYER_IDS leaves index at -1, so no tile is touched.
		int index = -1;
		for(int j = 0; j < TileData.LAYER_IDS.length;j++){
			if(TileData.LAYER_IDS[j] == layerId){
				index = j;
				break;
			}
		}
		TileData tempTile;
		// Reads size on each pass while walking the cache by index.
		for(int j = 0; j < m_tileCache.size(); j++){
			tempTile = m_tileCache.valueAt(j);
			if(tempTile != null && index >= 0)
				tempTile.m_genericLayers[index].m_state = 0;
		}
		// Runs whether or not the layer ID was found.
		setDataChanged();
		m_appServices.tilesRefreshed();
	}
}
