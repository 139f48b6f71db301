package inca.app.gui.shared.map;

import bradavik.common.AppConstants;
import bradavik.common.DeviceConst;
import bradavik.common.ImageCTouch;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IMapEventsListener;
import bradavik.common.app.ITilingListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.map.AMapObject;
import bradavik.common.tile.MapObjectLocation;
import bradavik.common.tile.StoredSuperTileData;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.MathUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Painter;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;

import inca.app.Polaris;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.interfaces.IAnimOnMapListener;
import inca.app.interfaces.IMapDawdlingListener;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.TilesStorage;
import inca.engines.BreadCrumbsRepository;
import inca.engines.mapping.ITilingEngine;

import java.util.Vector;

/**
 * Base of the map views. It draws tiles, the user position, map objects and the zoom bar on a grid
 * of tiles around the map center, and fetches missing tile data on its own worker thread. Grid
 * size, top-left tile, layer mask and pan state are static and shared by every instance.
 */
public abstract class AMap implements IAlarmWaiter, ITilingListener, Painter, IAnimOnMapListener, Runnable {
	/**
	 * Tiles per row and column, including one extra for an unaligned top-left. Set by
	 * onSizeChanged; -1 until the first size.
	 */
	protected static int s_numOfTilesW = -1;
	protected static int s_numOfTilesH = -1;

	// current location is the point on map where map is centered.
	// All tiles ID's are set according to current location.
	protected static Location m_currentLocation = null;
	/**
	 * Holds the caller's own Location object, not a copy. It is cleared when the user pans or when
	 * a GPS move shifts the followed center.
	 */
	private static Location m_originalOrResolvedLocation = null;

	// identifies the calling screen
	public static int m_mapScreenTypeAudit = -1;

	/**
	 * Accuracy from the last packet and the zoom it was stored at. A change in either triggers a
	 * repaint.
	 */
	private static int s_posAccuracyRadius = -1;
	private static int s_posAccuracyLastZoom = -1;

	// pan step sizes, relative to the display density
	private static final int MOVE_SINGLE = (DeviceConst.DPI_FACTOR << 3) / 100;
	/**
	 * DPI_FACTOR << 3 is DPI_FACTOR * 8. With a factor of 200, a single press pans 16 pixels and
	 * each repeat pans 8.
	 */
	private static final int MOVE_REPEATED = (DeviceConst.DPI_FACTOR << 2) / 100;

	protected static IncaAlarm m_updateDataAlarm = null;

	/**
	 * s_mask is the layer set requested from the tiling engine, and s_maskTrafficFull is what it
	 * becomes when traffic is on. 65537 is 0x10001, the base mask without traffic bits.
	 */
	public static int s_maskTrafficFull = 65537;
	public static int s_mask = 65537;
	public static int[] s_genericLayersIds = null;

	private static Thread m_workThread = null;
	public static Image m_cursorImg = null;
	private static Image m_userLocationImg = null;
	private static Image m_cellIDLocationImg = null;
	private static int[] m_posAccuracyScanLine = null;

	private static boolean m_GPSFromCell = false;
	/**
	 * Counts how many gps packets came up since the last map motion. How much time was spent doing nothing.
	 */
	static int m_dawdleCounter = 0;
	/**
	 * Dawdling is a state in which the user does nothing. When the user does nothing for long enough,
	 * the dawdle listener is notified.
	 */
	static boolean m_isDawdling = false;
	/**
	 * is used to notify the outer world of dawdling events.
	 */
	static IMapDawdlingListener m_dawdleListener = null;
	/**
	 * Listener for map events like onPan, OnZoom, and so on.
	 */
	public static IMapEventsListener m_mapEventsListener = null;
	/**
	 * Whether the map center was already moved by a gps trigger.
	 */
	static boolean m_wasMapCenterMovedByGpsTrigger = false;
	/**
	 * How many dawdle counts to wait before notifying the dawdle listener.
	 */
	static int m_dawdleSecToNotify = -1;

	/**
	 * With a factor of 200 this is 30 pixels. A GPS move shorter than this on screen does not move
	 * the user icon.
	 */
	private static final int MIN_DIST_TO_CHANGE_LOC_PIXELS = DeviceConst.DPI_FACTOR * 15 / 100;

	/**
	 * Map panning states. 0 means no panning, 1 means that the map is being panned.
	 */
	protected static byte m_panState = 0;

	/**
	 * Positive values count zoom-in animation steps and negative values count zoom-out steps. 0
	 * means no zoom animation.
	 */
	private static int m_zoomInOrOutDegree = 0;
	/**
	 * Scaled-down zoom-out frame, row-major with m_width entries per row. It is never shrunk.
	 */
	protected static int[] m_screenImgRgb = null;

	private static Image m_cursorHighlightTopLeft = Images.getImage("/i/map/cursor_left_top.png", false);
	private static Image m_cursorHighlightBottomLeft = Images.getImage("/i/map/cursor_left_bottom.png", false);
	private static Image m_cursorHighlightTopRight = Images.getImage("/i/map/cursor_right_top.png", false);
	private static Image m_cursorHighlightBottomRight = Images.getImage("/i/map/cursor_right_bottom.png", false);
	/**
	 * Passed on to the paintExtraMapObjects method.
	 */
	public static boolean m_forcePaintExtraMapObjects = false;
	public static boolean m_isPedestrianMap = false;
	
	/**
	 * When set to true, map objects are painted even when the shouldPaint checks reject them.
	 */
	public static boolean m_isLocWithoutBalloon = false;

	private static int m_keyRepeatInZoomCnt = 0;

	private static char[] m_lastValidCountryCode = null;


	private static int s_leftTileX = -1;
	private static int s_topTileY = -1;
	/**
	 * Order in which getMissingData visits m_tileArray. Each index must appear exactly once.
	 */
	private static int[] GET_INDICES = null;

	private int m_accuracyTipOldUnits;
	private int m_accuracyTipOldVal;
	protected boolean m_allTilesWerePainted;
	protected boolean m_allowPointerActions;
	private int m_currArrowImgIndex;
	private int m_currArrowImgRotateAngle;
	private boolean m_drawAccuracyTip;
	protected byte m_multiPointerState;
	private boolean m_shouldDrawAccuracyTip;

	private ITilingEngine m_tilingEngine = null;

	/**
	 * Packed x/y pair in mixels. Long.MIN_VALUE until setTopLeftMixels first runs.
	 */
	public long m_topLeftXY = Long.MIN_VALUE;
	/** Array containing all of the tiles in the map */
	protected TileData[] m_tileArray = null;
	/**
	 * Tile IDs for the grid, row-major like m_tileArray. The temporary array receives the new IDs
	 * and is then swapped in.
	 */
	private TileID[] m_tileIdArray = null;
	private TileID[] m_tmpTileIdArray = null;

	// motion mode determines who is saying where is the map center: the
	// location sensor, or the map center as steered by user. The value -1
	// indicates that motion mode is not yet valid.
	private byte m_motionMode = -1;

	// interactive mode determines who has control over the cursor position.
	protected byte m_interactiveMode = 1;

	byte m_mapType = 2;

	protected int m_width = -1;
	protected int m_height = -1;

	protected int m_topPadding = 0;
	protected int m_bottomPaddding = 0;
	protected int m_leftPadding = 0;
	protected int m_rightPadding = 0;

	Location m_userLocation = null;
	Location m_userLocationSnapshot = null;

	protected Component m_comp = null;
	private boolean m_isTileArrayValid = false;

	/**
	 * Each zoom level doubles the mixels per pixel: p pixels are p << m_zoomLevel mixels.
	 */
	public int m_zoomLevel = 3;
	private boolean m_areTileIDsValid = false;

	/** new tile data notifications are processed in a separate thread waiting on this lock. */
	private Object m_newDataLock = null;
	/**
	 * Set under m_newDataLock before notify, so a notification that arrives while the worker is
	 * busy is not lost. Several such notifications merge into one pass.
	 */
	private boolean m_notifyRecieved = false;


	protected MapObjectLocation m_focusedMapObj = null; // object that is currently on focus
	protected MapObjectLocation m_selectedMapObj = null; // object that is currently selected (is always reset for new search results)
	protected MapObjectLocation m_pinchedMapObj = null; // object that is chosen by pinch gesture

	/**
	 *  indicates:
	 *	0 - we have the map before we got the first gps signal; user can see the map,
	 *		but it is not centered in user location.
	 *	1 - we have a gps signal
	 *	2 - we didn't get a gps signal after we had at least one,
	 *	    now we got a null.
	 */
	byte m_gpsStat = 0;

	/** This boolean is turned on when map starts changing zoom level */
	private boolean m_startedChangingZoom = false;
	private boolean m_resizeNeeded = false;
	
	public ZoomBar m_zoomBar = null;
	private Vector m_commercials = null;
	protected MapObjectLocation[] m_commercialsObjList = null;
	private Vector m_searchResults = null;
	protected MapObjectLocation[] m_searchResObjList = null;
	private Vector m_locPinAnimsToAnimate = null;
	private Vector m_locPinsAnimsOnScreen = null;

	// motion mode to switch to after a jump or slide to a new location
	private byte m_motionModeAfterMapMove = 1;

	boolean m_mapCleared = false;

	public boolean m_turnOffLayersInPan = false;

	private IncaAlarm m_accuracyAlarm = null;
	private IncaAlarm m_panningAlarm = null;
	private IncaAlarm m_startPinAnimAlarm = null;
	private boolean m_isPanningFast = false;

	protected boolean m_locsAnimInProgress = false;
	private Image m_currArrowImage = null;


	/**
	 * While waiting for tiles after a gesture zoom, tiles are drawn without their background.
	 */
	protected final byte MULTI_POINTER_NONE = 0;
	protected final byte MULTI_POINTER_PRESSED = 1;
	protected final byte MULTI_POINTER_RELEASED = 2;
	protected final byte MULTI_POINTER_DRAGGED = 3;
	protected final byte MULTI_POINTER_ZOOMING_WAITING_FOR_TILES = 4;

	protected final byte SCALE_GESTURE_PRESSED = 5;
	protected final byte SCALE_GESTURE_RELEASED = 6;
	protected final byte SCALE_GESTURE_DRAGGED = 7;
	protected final byte SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES = 8;

	/**
	 * Slide coordinates in pixels, -1 when no slide is running. They are kept so that showMap can
	 * resume an interrupted slide.
	 */
	private boolean m_slideAnimInProccess = false;
	private int m_slideAnimCurrX = -1;
	private int m_slideAnimCurrY = -1;
	private int m_slideAnimDestX = -1;
	private int m_slideAnimDestY = -1;
	private Location m_newLocationAfterSlide = null;
	protected Polaris m_app;
	private String m_accuracyStringTip;
	private int m_distanceToShowGpsAsCell;
	private TMFont m_accuracyFontTip;
	private int m_accuracyColorTip;
	private int m_posAccuracyColor;
	private int m_posAccuracyColorStroke;

	public abstract void pointerPressed(int x, int y);
	public abstract void pointerPressed(int pointerXs[], int pointerYs[]);
	public abstract void pointerDragged(int x, int y);
	public abstract void pointerDragged(int pointerXs[], int pointerYs[]);
	public abstract void pointerReleased(int x, int y);
	public abstract void pointerReleased(int pointerXs[], int pointerYs[]);
	
	public abstract void invokeUpdateSoon();
	public abstract void startPinAnimation(Location location);

	protected abstract boolean shouldPaintSearchResults(MapObjectLocation obj);
	protected abstract boolean shouldPaintCommercials(MapObjectLocation obj);
	
	/**
	 * @return the object that the user can "see"
	 */
	protected abstract MapObjectLocation checkListsForSelectedMapObject();
	
	/**
	 * Called when the select (fire) key is released on the map.
	 */
	public abstract void onMapSelectKey();
	
	public abstract Vector setResultsOnMap(Vector results, boolean autoZoom);

	/**
	 * This is called in order to paint additional objects on top of the map objects.
	 * 
	 * @param gr
	 */
	protected abstract void paintExtraMapObjects(Graphics gr, byte onMapObjContext, boolean forcePaint);
	
	protected abstract boolean shouldPaintMapObject(boolean isManualOrigOrDest, MapObjectLocation mapObj);

	public abstract void doZoom(boolean in, boolean anim);

	public abstract void moveMapToFitBalloonInScreen(Location loc, int balloonWidth, int balloonHeight, int margin);

	/**
	 * Moves the map (not the actual center) to the given x,y co-ordinates on the screen.
	 * 
	 * @param x the offset in pixels-x to move
	 * @param y the offset in pixels-y to move
	 * @param invokeUpdate indicates whether to invoke an update
	 */
	public abstract void moveMapToOffset(int x, int y, boolean invokeUpdate);
	
	/**
	 * Worker loop for new tile data. It waits only when no notification is pending, then clears
	 * the flag and fetches missing tiles, repainting each one as it arrives. The lock is held for
	 * the whole fetch, so notifyNewTileData blocks until the fetch ends. Exceptions are printed
	 * and the loop continues.
	 */
	@Override
	public void run() {
		while (true) {
			synchronized (m_newDataLock) {
				try {
					if (!m_notifyRecieved) {
						m_newDataLock.wait();
					}
					m_notifyRecieved = false;
					if (m_comp != null) {
						this.getMissingData( true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} // for ever !
	}

	/**
	 * Creates the tile array associated with the map and starts the work thread.
	 */
	public AMap(final Polaris app) {
		m_app = app;
		m_tilingEngine = m_app.getTilingEngine();
		
		m_accuracyStringTip =  "";
		
		UIManager um = UIManager.getInstance();
		m_distanceToShowGpsAsCell = um.getExtensionInt("distanceToShowGpsAsCell", null);
		m_accuracyFontTip = (TMFont) um.getExtensionFont("MapAccuracy", null);
		m_accuracyColorTip = um.getExtensionColor("MapAccuracy", null);
		m_posAccuracyColor = um.getExtensionColor("MapAccuracy", "cellId");
		int alpha = um.getExtensionInt("MapAccuracy.cellId", "alpha");
		// Adds the theme alpha as the top byte of the color. For example, alpha 0x80 with color
		// 0x3366FF gives 0x803366FF, which holds only if the color's top byte is zero.
		m_posAccuracyColor = m_posAccuracyColor | (alpha << 24);
		m_posAccuracyColorStroke = um.getExtensionColor("MapAccuracy", "cellIdStroke");
		int strokeAlpha = um.getExtensionInt("MapAccuracy.cellIdStroke", "alpha");
		m_posAccuracyColorStroke = m_posAccuracyColorStroke | (strokeAlpha << 24);
		Display display = Display.getInstance();
		// Needs m_tilingEngine already set, because onSizeChanged marks its data changed. It also
		// builds the tile array that activateTilingListener reads.
		setSize(display.getDisplayWidth(null), display.getDisplayHeight(null), false);

		// Creates the lock before the thread starts. notifyNewTileData needs the lock to exist.
		initWorkThread();
		m_workThread.start();

		TileData.setTileBackgroundImage(Images.getImage("/i/map/tile_bkgrnd.png", false));
		if (m_cursorImg == null) {
			m_cursorImg = Images.getImage("/i/map/cursor.png", false);
		}
		if (m_userLocationImg == null) {
			m_userLocationImg = Images.getImage("/i/location_pin/current_location.png", false);
		}
		if (m_cellIDLocationImg == null) {
			m_cellIDLocationImg = Images.getImage("/i/cellid_center/cellid_center.png", false);
		}

		// In order to prevent null pointer exceptions we must initialize the user location now:
		m_userLocation = new Location((byte) 12);
		m_userLocationSnapshot = new Location((byte) 12);
		
		s_genericLayersIds = IncaResourceManager.getInstance().getLayers().getLayerIds(m_mapType);
		
		activateTilingListener();
	}

	/**
	 * Sets the current location to a copy of the given one and schedules a map update.
	 * @param loc
	 */
	private void setCurrentLocation(Location loc) {
		// Null is ignored. The map keeps its own copy because panning changes the mixels in place.
		// Tile IDs are invalidated so the next update rebuilds the grid.
		if (loc != null) {
			loc.populateMixels();
			m_currentLocation = new Location((byte) 11);
			m_currentLocation.copyPosition(loc);
			setOriginalOrResolvedLocation(loc);
			m_areTileIDsValid = false;
			invokeUpdateSoon();
		}
	}

	public void setPadding(int topPadding, int bottomPaddding, int leftPadding, int rightPadding) {
		m_topPadding = topPadding;
		m_bottomPaddding = bottomPaddding;
		m_leftPadding = leftPadding;
		m_rightPadding = rightPadding;
	}

	/**
	 * Returns the best location that would center the map according to
	 * its current state.
	 */
	public Location getBestMapCenter(boolean allowDummyTrafficLocation) {
		// Priority is the focused object, then the pending slide destination, then the
		// original/resolved location, then the current center. Every result except the
		// original/resolved location gets the map's zoom written into it.
		Location loc = null;
		boolean forceZoom = true;
		// try to pull the focused object
		if (m_focusedMapObj == null) {
			setFocusedMapObject();
		}
		if (m_focusedMapObj != null) {
			loc = m_focusedMapObj.getLoc();
		}
		// If nothing is focused, try to get the current location
		if (loc == null) {
			if (m_newLocationAfterSlide != null) {
				loc = m_newLocationAfterSlide;
			} else if (m_originalOrResolvedLocation != null){
				// The stored object itself is returned, and populateMixels changes it in place.
				loc = m_originalOrResolvedLocation;
				loc.populateMixels();
				forceZoom = false;
			} else if (m_currentLocation != null) {
				loc = m_currentLocation.cloneLoc();
				// the current location holds only mixels, fill in lat/lon
				loc.populateLatLon();
			}
		}
		if (forceZoom && loc != null) {
			loc.setZoomLevel(m_zoomLevel);
		}
		Location location;
		// A type-20 location is replaced by a plain copy of its position unless the caller allows
		// it.
		if(!allowDummyTrafficLocation && loc != null && loc.m_type == 20){
			location = new Location();
			location.copyPosition(loc);
			location.populateLatLon();
		}else{
			location = loc;
		}
		return location;
	}

	/**
	 * Like getBestMapCenter but without the focused and original locations. Returns null before
	 * any center exists.
	 */
	public Location getLastMapCenter() {
		Location loc = null;
		if (m_newLocationAfterSlide != null) {
			loc = m_newLocationAfterSlide;
		} else if (m_currentLocation != null) {
			loc = m_currentLocation.cloneLoc();
			// the current location holds only mixels, fill in lat/lon
			loc.populateLatLon();
		}
		return loc;
	}
	
	/**
	 * Returns the map top left point in mixels
	 * @return
	 */
	public long getMapTopLeft() {
		return m_topLeftXY;
	}

	/**
	 * Sets the location the map was centered on. It is reset to null
	 * once the user pans the map.
	 */
	public void setOriginalOrResolvedLocation(Location loc) {
		m_originalOrResolvedLocation = loc;
	}

	public void setNewPinchedLocToAnimate(Location pinchedLoc) {
		if (pinchedLoc != null) {
			// Type-21 locations do not become the original/resolved location.
			if (pinchedLoc.m_type != 21) {
				setOriginalOrResolvedLocation(pinchedLoc);
			}
			//create tile for new map objects
			TileID tile = new TileID(GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(pinchedLoc.m_xyMixels), m_zoomLevel), 
				GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(pinchedLoc.m_xyMixels), m_zoomLevel), (short)m_zoomLevel);
			// The pinned object is tied to the tile that holds its point at the current zoom.
			TileData tailD = m_tilingEngine.getTile(tile, s_mask, s_genericLayersIds, false, m_mapScreenTypeAudit);
			m_pinchedMapObj = new MapObjectLocation((byte) 113, pinchedLoc, tailD);
		} else {
			m_pinchedMapObj = null;
		}
		invokeUpdateSoon();
	}

	/**
	 * Gets the location that the user earlier pinched.
	 * @return
	 */
	public Location getPinchedMapLoc() {
		return (m_pinchedMapObj == null? null: m_pinchedMapObj.getLoc());
	}
	
	/**
	 * Sets the new zoom level of the map and notifies the listener if it changed.
	 * The map center does not move.
	 *
	 * @param zoomLevel.
	 */
	protected void setZoomLevel(int zoomLevel) {
		final boolean zoomLevelChanged = (m_zoomLevel != zoomLevel);
		m_zoomLevel = zoomLevel;
		// IDs are invalidated even when the level is unchanged. Only a real change notifies the
		// listener.
		m_areTileIDsValid = false;

		if (zoomLevelChanged)
			if (m_mapEventsListener != null)
				m_mapEventsListener.onZoomChanged(zoomLevel);
	}

	public void setMapType(byte type) {
		m_mapType = type;
		m_app.m_locationRepository.refresh();
	}

	/**
	 * @param interactiveMode - indicates who is controlling the cursor.
	 */
	public void setInterActiveMode(byte interactiveMode) {
		m_interactiveMode = interactiveMode;
	}

	public void setComponent(Component comp) {
		m_comp = comp;
		// Detaching the component cancels the pending accuracy and data-update alarms.
		if (comp == null) {
			if (m_accuracyAlarm != null) {
				IncaTimer.cancelAlarm(m_accuracyAlarm);
			}
			if (m_updateDataAlarm != null) {
				IncaTimer.cancelAlarm(m_updateDataAlarm);
				
			}			
		}
	}

	/**
	 * Sets the traffic layers mask according to the traffic settings.
	 */
	public void initTraffic() {
		if (AppSettings.s_showTraffic) {
			// This method only adds bits: 0x20000 and 2 when traffic is shown, and only bit 2 for
			// polylines.
			s_maskTrafficFull = s_maskTrafficFull | 0x20000 | 2;
		} else if (AppSettings.s_showTrafficPolylinesAlways) {
				s_maskTrafficFull |= 2;
		}
		
		turnOnTrafficIfNeeded();
	}

	/**
	 * Resets the units on the zoom bar so that they will be relative to
	 * the recently changed unit system
	 */
	public void reSetZoomBarUnits() {
		if (m_zoomBar != null) {
			m_zoomBar.reSetUnits();
		}
	}


	/**
	 * inits the work thread, which fetches missing tile data.
	 */
	private void initWorkThread() {
		m_newDataLock = new Object();
		m_workThread = new Thread(this, "MainMapWorker");
	}

	private boolean isInPedMode() {
		return ((m_mapScreenTypeAudit == 41)
			|| (m_mapScreenTypeAudit == 43)
			||  (m_mapScreenTypeAudit == 42) 
			||  (m_mapScreenTypeAudit == 45)); 
	}

	/**
	 * Makes the map and repaints it.
	 *
	 * @param mapScreenTypeAudit - the calling screen, or -1 to keep the current one
	 */
	public void showMap(int mapScreenTypeAudit) {
		 // -1 keeps the current screen type and its traffic state. If traffic is permitted, the
		 // screens listed in isInPedMode drop the traffic layers and all others restore them.
		 if(mapScreenTypeAudit != -1){
				m_mapScreenTypeAudit = mapScreenTypeAudit;
				if (AppSettings.V_trafficPermit) {
					if(isInPedMode()){
						turnOffTrafficIfNeeded();
					}else{
						turnOnTrafficIfNeeded();
					}
				}
			}
		// Data is marked changed and the top-left is recomputed before the update, so tiles are
		// fetched for the current center.
		m_tilingEngine.setDataChanged();
		setTopLeftMixels();
		setPinAnimations();
		m_mapCleared = false;
		activateTilingListener();
		
		if(m_slideAnimInProccess){
			continueSlideAnim();
		}
		invokeUpdateSoon();
		setFocusedMapObject(true);
		m_allowPointerActions = true;
	}
	
	
	private void turnOffTrafficIfNeeded(){
		int toggleMask;
		int maskToClear = 0x10001;
		// XOR against the base mask leaves the extra bits that are set in s_mask. Each traffic bit
		// found clears its layer, and the mask goes back to 0x10001.
		toggleMask = maskToClear ^ s_mask;
		if(toggleMask != 0){
			if((toggleMask & 0x20000) == 0x20000){ 
				m_tilingEngine.clearTrafficEventsLayer();
			}
			if((toggleMask & 2) == 2){ 
				m_tilingEngine.clearTrafficPolyLayer();
			}
			s_mask =  65537;
		}
	}

	private void turnOnTrafficIfNeeded(){
		// The XOR holds the bits that differ from the full mask, and only those are passed to
		// addTraffic. For example, 0x10001 against 0x30003 gives 0x20002.
		int toggleMask = s_maskTrafficFull  ^ s_mask;
		if(toggleMask != 0){
			m_tilingEngine.addTraffic(toggleMask);
			s_mask =  s_maskTrafficFull;
		}
	}

	private void continueSlideAnim() {
		if(m_comp != null 
				&& m_comp instanceof MapComponent 
				&& m_slideAnimInProccess){
			startSlideAnim(m_slideAnimCurrX, 
					m_slideAnimDestX - m_slideAnimCurrX,
					m_slideAnimCurrY, 
					m_slideAnimDestY - m_slideAnimCurrY );
		}
	}

	public void refreshMap() {
		popMap();
		showMap(m_mapScreenTypeAudit);
	}

	private void startNextAnimation() {
		if (!animateNextPin()) {
			stopPinAnim();
		}
	}

	/**
	 * Notifies the listener only while animations are marked running, so repeated calls notify
	 * only once.
	 */
	private void stopPinAnim() {
		if (m_locsAnimInProgress && m_mapEventsListener != null)
			m_mapEventsListener.onMapAnimationsFinished();
		m_locsAnimInProgress = false;
		if (m_locPinsAnimsOnScreen != null && !m_locPinsAnimsOnScreen.isEmpty()) {
			LocationPinAnim pinAnim = (LocationPinAnim)m_locPinsAnimsOnScreen.elementAt(0);
			if (pinAnim != null) {
				pinAnim.m_pinAnimImages = null;
			}
		}
		m_locPinsAnimsOnScreen = null;
	}

	/**
	 * Prepares pin animations for the fresh locations that were not animated yet.
	 */
	protected void setPinAnimations() {
		// Starts with animations marked as running. With no fresh locations it finishes at once.
		// Otherwise alarm 5 starts the first pin after 500 ms, and each finished pin starts the
		// next through animationFinished.
		m_locsAnimInProgress = true;
		Vector locsToAnimate = m_app.m_locationRepository.getFreshLocations();
		// no fresh locations to animate, notify that animations are finished
		if (locsToAnimate == null || locsToAnimate.size() == 0) {
			m_locPinAnimsToAnimate = null;
			m_locPinsAnimsOnScreen = null;
			if (m_mapEventsListener != null)
				m_mapEventsListener.onMapAnimationsFinished();
			m_locsAnimInProgress = false;
		} else {
			int sz = locsToAnimate.size();
			m_locPinAnimsToAnimate = new Vector(sz);
			m_locPinsAnimsOnScreen = new Vector(sz);
			for (int k = 0; k< sz; k++) {
				LocationPinAnim lpa = new LocationPinAnim((Location)locsToAnimate.elementAt(k), this);
				m_locPinAnimsToAnimate.addElement(lpa);
			}
			if (sz > 0) {
				if (m_startPinAnimAlarm != null) {
					IncaTimer.cancelAlarm(m_startPinAnimAlarm);
				}
				m_startPinAnimAlarm = IncaTimer.setAlarm(5, this, 500);
				
			}
		}
	}

	/**
	 * Starts the next pending pin animation.
	 * @return true if an animation was started
	 */
	private boolean animateNextPin() {
		// Moves the head of the queue to the on-screen list. An empty queue is released and false
		// ends the sequence.
		boolean started = false;
		if (m_locPinAnimsToAnimate != null && !m_locPinAnimsToAnimate.isEmpty()) {
			LocationPinAnim lpa = (LocationPinAnim)m_locPinAnimsToAnimate.elementAt(0);
			lpa.startAnimation(this, m_comp);
			m_locPinsAnimsOnScreen.addElement(lpa);
			m_locPinAnimsToAnimate.removeElementAt(0);
			started = true;
		} else {
			m_locPinAnimsToAnimate = null;
		}
		return started;
	}

	/**
	 * Pending pin animations are deregistered through m_comp's form, so m_comp must be set while
	 * any remain.
	 */
	public void popMap() {
		m_focusedMapObj = null;
		m_selectedMapObj = null;
		m_pinchedMapObj = null;
		m_searchResults = null;
		m_searchResObjList = null;
		m_commercials = null;
        m_commercialsObjList = null;
		m_panState = 0;
		if (m_panningAlarm != null) {
			m_panningAlarm = null;
		}
		
		if (m_startPinAnimAlarm != null) {
			IncaTimer.cancelAlarm(m_startPinAnimAlarm);
			m_startPinAnimAlarm = null;
			stopPinAnim();
		}
		if (m_locPinAnimsToAnimate != null) {
			while (!m_locPinAnimsToAnimate.isEmpty()) {
				LocationPinAnim lpa = (LocationPinAnim)m_locPinAnimsToAnimate.elementAt(0);
				m_comp.getComponentForm().deregisterAnimated(lpa);
				m_locPinAnimsToAnimate.removeElementAt(0);
			}
			m_locPinAnimsToAnimate = null;
		}
		deactivateTilingListener();
	}

	/**
	 * Sets the motion mode to :
	 * 1 - Free mode
	 * 2 - Following Me (only when permitted)
	 *
	 * @param newMode
	 */
	public void setMotionMode(byte newMode) {
		// Follow mode (2) is entered only when permitted. Other values leave the mode unchanged,
		// so it can stay -1 until first set.
		switch (newMode) {
			case 1:
				m_motionMode = 1;
				break;

			case 2:
				if ((m_motionMode != 2) &&
					    	(AppSettings.V_followMePermit) ){
					m_motionMode = 2;
				}
				break;

			default:
				break;
		}
	}

	public boolean keyReleased(int keyCode) {
		boolean handled = false;

		// With the zoom bar active, left and right arrow releases zoom out and in, and up and down
		// are ignored. Otherwise the release ends a pan. Arrow releases count as handled only when
		// they end a fast pan.
		if (keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW
				|| keyCode == AScreen.TM_LEFT_ARROW || keyCode == AScreen.TM_RIGHT_ARROW) {
				
				if(m_zoomBar != null && m_zoomBar.isActive()){
					
					if ((keyCode == AScreen.TM_LEFT_ARROW) || (keyCode == AScreen.TM_RIGHT_ARROW)) {
						m_zoomBar.zoomInOrOut(keyCode == AScreen.TM_RIGHT_ARROW);
					}
				}
				else{
					if(m_panState == 1){
						m_panState = 0;
					}
				}
		} else if (keyCode == AScreen.TM_FIRE_KEY) {
				if (m_zoomBar == null || !m_zoomBar.isActive()) {
					onMapSelectKey();
				} else {
					//Zoom bar handles keys by itself now:
					m_zoomBar.close();
				}
				handled = true;
		} else if (Polaris.MAP_SHORT_KEY_ZOOM_OUT == keyCode || 
						m_app.isOnSameButton((char) Polaris.MAP_SHORT_KEY_ZOOM_OUT, (char)keyCode) ||
						Polaris.MAP_SHORT_KEY_ZOOM_OUT_2 == keyCode ||
						m_app.isOnSameButton((char) keyCode, (char) Polaris.MAP_SHORT_KEY_ZOOM_OUT_2)) {
					// Zoom keys match either their own code or another key on the same physical
					// button.
					doZoom(false, false);
					handled = true;
		} else if (Polaris.MAP_SHORT_KEY_ZOOM_IN == keyCode || 
						m_app.isOnSameButton((char) Polaris.MAP_SHORT_KEY_ZOOM_IN, (char)keyCode) ||
						Polaris.MAP_SHORT_KEY_ZOOM_IN_2 == keyCode ||
						m_app.isOnSameButton((char) keyCode, (char) Polaris.MAP_SHORT_KEY_ZOOM_IN_2)) {
					doZoom(true, false);
					handled = true;
		}

		// The release that ends a fast pan is always consumed.
		if (m_isPanningFast)
		{
			m_isPanningFast = false;
			handled = true;
		}

		return handled;
	}

	public boolean keyPressed(int keyCode) {
		boolean handled = false;
		
		// Any press ends fast panning. Arrows pan by MOVE_SINGLE unless the zoom bar is shown and
		// active. Other keys return false with no repaint.
		m_isPanningFast = false;
		
		if (m_allowPointerActions && !(m_zoomBar != null && m_zoomBar.isShowZoomGui() && m_zoomBar.isActive())) {
			if (keyCode == AScreen.TM_UP_ARROW) {
					goPanMap(0, - MOVE_SINGLE);
			} else if (keyCode == AScreen.TM_DOWN_ARROW) {
					goPanMap(0, MOVE_SINGLE);
			} else if (keyCode == AScreen.TM_LEFT_ARROW) {
					goPanMap(- MOVE_SINGLE, 0);
			} else if (keyCode == AScreen.TM_RIGHT_ARROW) {
					goPanMap(MOVE_SINGLE, 0);
			} else {
					return handled;
			}
			if (m_comp != null) {
				m_comp.repaint();
			}
			handled = true;
		}
		return handled;
	}

	
	/**
	 * Handles a repeated key press.
	 * 
	 * @param keyCode current keyCode
	 */
	public boolean keyRepeated(int keyCode) {
		boolean handled;

    	if (!m_allowPointerActions) {
    		handled = false;
    	} else {
			if (m_zoomBar != null && m_zoomBar.isActive()) {
				// every 8th repeat while the zoom bar is on is handled as a key release
				if (m_keyRepeatInZoomCnt == 7) {
					// The counter is static and runs from 0 to 7, so it carries over between zoom
					// bar sessions.
					m_keyRepeatInZoomCnt = 0;
					handled = keyReleased(keyCode);
				} else {
					m_keyRepeatInZoomCnt += 1;
	        		handled = true;
				}
			} else {
	    	handled = true;
			int x = 0, y = 0;

			if (keyCode == AScreen.TM_UP_ARROW) {
					y = - MOVE_REPEATED;
			} else if (keyCode == AScreen.TM_DOWN_ARROW) {
					y = MOVE_REPEATED;
			} else if (keyCode == AScreen.TM_LEFT_ARROW) {
					x = - MOVE_REPEATED;
			} else if (keyCode == AScreen.TM_RIGHT_ARROW) {
					x = MOVE_REPEATED;
			} else {
					handled = false;
			}

			if (handled) {
				// Focus loss is reported only on the first repeat of a fast pan.
				if (!m_isPanningFast && m_mapEventsListener != null)
					m_mapEventsListener.onMapObjectFocusLost();

				m_isPanningFast = true;
				goPanMap(x,y);
			} else {
				// This is a non direction key
				m_isPanningFast = false;
			}
			}
    	}

		return handled;
	}

	private boolean needToDrawUncachedPoly() {
		return false;
	}

	/**
	 * Pans the map by the given amount of pixels.
	 * @param xMove is the movement in pixels-X
	 * @param yMove is the movement in pixels-Y
	 */
	public void goPanMap(int xMove, int yMove) {
		if (m_panState != 1) {
			m_panState = 1;
		}

		if (needToDrawUncachedPoly()) {
			if (m_panningAlarm == null) {
				m_turnOffLayersInPan = true;
				m_panningAlarm = IncaTimer.setAlarm(7, this, 1000);
				m_comp.repaint();
			} else {
				IncaTimer.cancelAlarm(m_panningAlarm); // extending the alarm
				IncaTimer.setAlarm(m_panningAlarm, this, 1000);
			}
		}
		if (m_motionMode == 2) {
			if (m_mapEventsListener != null)
				m_mapEventsListener.onMapObjectFocusLost();
		}
		setMotionMode((byte) 1);
		// Converts pixels to mixels: at zoom 3, 8 pixels is 64 mixels. m_currentLocation must be
		// set.
		int dmx = xMove << m_zoomLevel;
		int dmy = yMove << m_zoomLevel;

		m_currentLocation.m_xyMixels =
			GeomUtils.GeoPair_setMixels(
				GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels) + dmx,
				GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels) + dmy);
		// by changing the mixels the lat/lon is out of sync, we are indicating this
		// when calling setPopulated with false.
		m_currentLocation.setPopulated(false);
		// After a pan, getBestMapCenter falls back to the pending slide destination or the current
		// center.
		m_originalOrResolvedLocation = null;
		setTopLeftMixels();
		invokeUpdateSoon();
		
		if ((m_zoomBar != null) && m_zoomBar.isActive() && (yMove != 0)) {
			m_zoomBar.updateScale();
		}
		toggleDawdleIfNeeded(false);

		// The listener receives the pan with the sign reversed.
		if (m_mapEventsListener != null)
			m_mapEventsListener.onMapPan(-xMove, -yMove);
	}

	/**
	 * Paints all tile images inside the tile array.
	 * @param gr is the graphics object to paint at.
	 * @return true if all tiles were drawn successfully
	 */
	private boolean paintTileImages(Graphics gr) {
		boolean succeededDrawingMap;
		boolean paintBgIfNoTile;
		int xx, yy;
		Font currGrFont;
		String stId;
		int iy, ix, i;
		TileData tile, clipTile;
		long xyp;
		int idx, clpH, clpY, tileY;
		boolean allTilesDrawn = true;
		boolean finishedZoomingMap;
		boolean drawUncachedPoly;

		// zoom animation
		if (m_zoomBar != null && m_zoomBar.isActive() && m_zoomInOrOutDegree < 0) {
			// During a zoom-out animation no tiles are drawn, and false leaves
			// m_allTilesWerePainted false.
			return false;
		}

		finishedZoomingMap = true;
		clpY = gr.getClipY();
		clpH = gr.getClipHeight();
		drawUncachedPoly = needToDrawUncachedPoly() && !m_turnOffLayersInPan;

		for (iy = 0; iy < s_numOfTilesH; iy++) {
			// Rows are culled against the clip by the y of their first tile. A row whose first
			// tile is null is never culled.
			clipTile = m_tileArray[iy * s_numOfTilesW];
			if (clipTile != null) {
				xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(clipTile.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(clipTile.m_xyMixels), clipTile.m_idZoomLevel, m_topLeftXY);
				tileY = GeomUtils.GeoPair_getYOrLat(xyp);
				if ((tileY > clpY + clpH) || (tileY + AppConstants.TILE_SZ_PIX < clpY)) {
					//No point in calling the tile drawing code
					continue;
				}
			}
			for (ix = 0; ix < s_numOfTilesW; ix++) {
				i = iy * s_numOfTilesW + ix;
				tile = m_tileArray[i];
				if (tile != null && tile.m_imageDataArray != null) {
					paintBgIfNoTile = true;
					if (m_multiPointerState == MULTI_POINTER_ZOOMING_WAITING_FOR_TILES ||
							m_multiPointerState == SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES) {
						paintBgIfNoTile = false;
					}
					succeededDrawingMap = tile.draw(0, gr, m_topLeftXY, paintBgIfNoTile);
					if (!succeededDrawingMap) {
						allTilesDrawn = false;
					}

					// Stays true only if a zoom change started and every drawn tile succeeded. It
					// also stays true when no tile is drawn.
					finishedZoomingMap &= m_startedChangingZoom && succeededDrawingMap;
					if (AppSettings.V_showDebugStorageStats) {
						xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels),
								GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels), m_zoomLevel, m_topLeftXY);
						xx = GeomUtils.GeoPair_getXOrLon(xyp);
						yy = GeomUtils.GeoPair_getYOrLat(xyp);

						gr.setColor(0x0);
						gr.drawRect(xx, yy, AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX);
						if (tile.m_takenFromStorage) {
							gr.setColor(0xcc00);
							gr.fillRect(xx, yy, AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX, (byte) 0x7f);
						}

						currGrFont = gr.getFont();
						gr.setFont(TMFont.getFont(FontId.PLAIN_EXSMALL));
						gr.drawString("x" + tile.m_idX, xx, yy);
						gr.drawString("y" + tile.m_idY, xx, yy + 13);
						gr.drawString("z" + tile.m_idZoomLevel, xx, yy + 26);
						stId = "" + StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(tile);
						// super tile ID
						gr.drawString("st ID=", xx, yy + 50);
						gr.drawString(stId, xx, yy + 63);
						gr.setFont(currGrFont);
					}

					// Layers 1 to 3 are drawn over base layer 0. Any failed draw marks the map as
					// not fully drawn.
					for (idx = 1; idx < 4; idx++) {
						// data layers - layer 2 is also drawn when uncached polylines are needed
						if (((tile.m_imageArray[idx] != null) ||
							((idx == 2) && drawUncachedPoly)) &&
								!tile.draw(idx, gr, m_topLeftXY, m_multiPointerState != MULTI_POINTER_ZOOMING_WAITING_FOR_TILES &&
									m_multiPointerState != SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES)) {

							allTilesDrawn = false;
						}
					}
				}
			}
		}

		// Closes the zoom bar once the whole map has been drawn at the new level.
		if ((m_zoomBar != null) && m_zoomBar.isActive() && finishedZoomingMap) {
			m_zoomBar.closeSoon();
			m_startedChangingZoom = false;
		}
		
		return allTilesDrawn;
	}

	/**
	 * Paints the current pedestrian maneuver image.
	  */
	private void paintCurrentInstruction(Graphics gr) {
		Image img = Images.getImage("/i/map/ped_maneuver.png", true);
		int imgRx = img.getWidth() >> 1;
		int imgRy = img.getHeight() >> 1;
		long xyp = GeomUtils.mixelToPixel(
				GeomUtils.GeoPair_getXOrLon(m_app.m_pedestrianManeuverLocation.m_xyMixels),
				GeomUtils.GeoPair_getYOrLat(m_app.m_pedestrianManeuverLocation.m_xyMixels), 
				m_zoomLevel, m_topLeftXY);
		gr.drawImage(img,  GeomUtils.GeoPair_getXOrLon(xyp) - imgRx, GeomUtils.GeoPair_getYOrLat(xyp) - imgRy);
	}

	/**
	 * Paints the bread crumbs according to bread crumbs list
	 *
	 * @param gr
	 */
	private void paintBreadCrumbs(Graphics gr) {
		int mx, my, imgRx, imgRy;
		long xyp;
		Image image;

		BreadCrumbsRepository.initImages();
		imgRx = BreadCrumbsRepository.m_tailImages1[0].getWidth() >> 1;
		imgRy = BreadCrumbsRepository.m_tailImages1[0].getHeight() >> 1;
		BreadCrumbsRepository.BreadCrumbsTailIterator bcIterator = m_tilingEngine.getBreadCrumbsTailIterator(m_zoomLevel, 15);
		while (!bcIterator.finished()) {
			mx = bcIterator.getX();
			my = bcIterator.getY();
			if (bcIterator.isOnRoute())	{
				image = BreadCrumbsRepository.m_tailImages1[bcIterator.iterIndex()];
			} else {
				image = BreadCrumbsRepository.m_tailImages2[bcIterator.iterIndex()];
			}
			xyp = GeomUtils.mixelToPixel(mx, my, m_zoomLevel, m_topLeftXY);
			gr.drawImage(image, GeomUtils.GeoPair_getXOrLon(xyp) - imgRx, GeomUtils.GeoPair_getYOrLat(xyp) - imgRy);
			bcIterator.next();
		}
	}
	
	/**
	 * Paints map objects hanging over m_tileArray.
	 * @param gr is the graphics object to paint at.
	 */
	private void paintMapObjects(Graphics gr) {
		// zoom animation
		if (m_zoomBar == null || !m_zoomBar.isActive() || m_zoomInOrOutDegree == 0 || m_zoomInOrOutDegree >= 0) {
			// Objects are skipped only while the zoom bar is active with a negative, zoom-out
			// degree.
			paintMapObjects2(gr);
		}
	}

	private void paintMapObjects2(Graphics gr) {
		int xTrans, yTrans;
		MapObjectLocation[] mapObjList;
		TileData clipTile, tile;
		int iy, ix, idx, clpY, clpH, tileY;
		long xyp;
		byte context;
		
		clpY = gr.getClipY();
		clpH = gr.getClipHeight();
		if (m_mapType == 1) {
			context = 3;
		} else {
			context = 2;
		}

		for (iy = 0; iy < s_numOfTilesH; iy++) {
			clipTile = m_tileArray[iy * s_numOfTilesW];
			if (clipTile != null) {
				xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(clipTile.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(clipTile.m_xyMixels), clipTile.m_idZoomLevel, m_topLeftXY);
				tileY = GeomUtils.GeoPair_getYOrLat(xyp);
				if ((tileY > clpY + clpH) || (tileY + AppConstants.TILE_SZ_PIX < clpY)) {
					//No point in calling the tile drawing code
					continue;
				}
			}
			for (ix = 0; ix < s_numOfTilesW; ix++) {
				idx = iy * s_numOfTilesW + ix;
				tile = m_tileArray[idx];

				if (tile != null) {
					if (tile.m_mapObjectsTable != null)	 {
						if (tile.m_imageArray[0] != null) {
							if (tile.m_mapObjectsTable != null)	 {
								xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels),
										GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels), tile.m_idZoomLevel, m_topLeftXY);
								xTrans = GeomUtils.GeoPair_getXOrLon(xyp);
								yTrans = GeomUtils.GeoPair_getYOrLat(xyp);
								// Map objects paint in tile-local coordinates. The translation is
								// undone after each tile.
								gr.translate(xTrans, yTrans);
								for (int tableIdx = 0; tableIdx < tile.m_mapObjectsTable.length; tableIdx++) {

									// Table 1 needs traffic shown. Tables 5 and 6 are hidden after
									// the map was cleared.
									if (tableIdx == 1 && !AppSettings.s_showTraffic) continue;
									if (m_mapCleared && (tableIdx == 5 || tableIdx == 6)) continue;

									mapObjList = (MapObjectLocation[])tile.m_mapObjectsTable[tableIdx];

									if (mapObjList != null && mapObjList.length > 0) {
										for (int j = 0; j < mapObjList.length; j++) {
											boolean isManualOrigOrDest;
											if (m_isPedestrianMap && ((mapObjList[j].m_type == 116)
													|| (mapObjList[j].m_type == 115))) {
												isManualOrigOrDest = true;
											} else {
												isManualOrigOrDest = false;
											}
											if (shouldPaintMapObject(isManualOrigOrDest, mapObjList[j])) {
												mapObjList[j].paint(gr, context);
											} else if(m_isLocWithoutBalloon) {
												mapObjList[j].paint(gr, context);
											}
										}
									}
								}
								if (AppSettings.V_communityShowReportsOnOverviewMap) {
								for (int i = 0; i < tile.m_genericLayers.length; i++) {
									if (tile.m_genericLayers[i].m_state == 4) {
										mapObjList = tile.m_genericLayers[i].m_locations;
										if (mapObjList != null) {
											for (int j = 0; j < mapObjList.length; j++) {
												if (shouldPaintMapObject(((m_isPedestrianMap && ((mapObjList[j].m_type == 116)
														|| (mapObjList[j].m_type == 115)))), mapObjList[j])) {
													mapObjList[j].paint(gr, context);
												}
											}
										}
									}
								}
								}
								// Commercials and search results paint only on map type 3, each on
								// the tile whose ID matches its own.
								if (m_mapType == 3) {
									if (m_commercialsObjList != null) {
										for (int k = 0; k < m_commercialsObjList.length; k++) {
											if (m_commercialsObjList[k].m_tileID.hasSameId(tile)) {
												if (shouldPaintCommercials(m_commercialsObjList[k])) {
														m_commercialsObjList[k].paint(gr, context);
												} else if (m_isLocWithoutBalloon) {
													m_commercialsObjList[k].paint(gr, context);
												}
											}
										}
									}
									
									if (m_searchResObjList != null) {
										// Iterated backwards. Results from
										// setTypedLocationsOnMapAccordingToZoomMode are sorted by
										// descending Y, so the lowest one on screen paints last,
										// over the others.
										for (int k = m_searchResObjList.length - 1; k > -1; k--) {
											if (m_searchResObjList[k].m_tileID.hasSameId(tile)) {
												if (shouldPaintSearchResults(m_searchResObjList[k])) {
														m_searchResObjList[k].paint(gr, context);
													}											
												else if(m_isLocWithoutBalloon) {
													m_searchResObjList[k].paint(gr, context);
												}
											}
										}
									}
								}
								gr.translate(-xTrans, -yTrans);
							}
						}
					}
				}
			}
		}
		if (!m_locsAnimInProgress) {
			// if no animation is in progress, the extra objects may be painted
			paintExtraMapObjects(gr, context, m_forcePaintExtraMapObjects);
		}
	}

	/**
	 * Paints map object above the rest objects
	 * @param gr
	 * @param context
	 * @param obj
	 */
	protected void paintSpecialMapObjectOnTop(Graphics gr, byte context, MapObjectLocation obj) {
		if (obj != null) {
			TileID tileID = obj.m_tileID;
			// Nothing is painted unless the object's tile is in the cache.
			TileData tileData = m_tilingEngine.getCacheedTile(tileID);
			if (tileData != null) {
				long xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(tileData.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(tileData.m_xyMixels), tileData.m_idZoomLevel, m_topLeftXY);
				int xTrans = GeomUtils.GeoPair_getXOrLon(xyp);
				int yTrans = GeomUtils.GeoPair_getYOrLat(xyp);
				gr.translate(xTrans, yTrans);
				obj.paint(gr, context);
				gr.translate(-xTrans, -yTrans);
			}
		}
	}

	/**
	 * Paints the position accuracy circle if applicable
	 * @param gr
	 * @return the position of the user in pixels if it is inside the map, or Long.MAX_VALUE otherwise.
	 */
	private long paintCellIdAccuracy(Graphics gr) {
		long userMixels;
		long xyp;
		// While tile IDs are invalid nothing is painted. Long.MAX_VALUE tells paint to skip the
		// user icon.
		if (!m_areTileIDsValid) {
			return Long.MAX_VALUE;
		}
		// Uses the live position when follow-me is permitted. Otherwise it uses the snapshot taken
		// by getUserLocation(true) or by the first fix.
		if (AppSettings.V_followMePermit) {
			userMixels = m_userLocation.m_xyMixels;
		}
		else {
			userMixels = m_userLocationSnapshot.m_xyMixels;
		}

		int mapWidthMixels = m_width << m_zoomLevel;
		int mapHieghtMixels = m_height << m_zoomLevel;
		int userX = GeomUtils.GeoPair_getXOrLon(userMixels);
		int userY = GeomUtils.GeoPair_getYOrLat(userMixels);
		xyp = GeomUtils.mixelToPixel(userX, userY, m_zoomLevel,
				m_topLeftXY);
		int x = GeomUtils.GeoPair_getXOrLon(xyp);
		int y = GeomUtils.GeoPair_getYOrLat(xyp);

		// The circle is drawn before the visibility test, so part of it can show even when the
		// user's center is off the map.
		if (shouldPaintPosAccuracyCircle()) {
			paintPosAccuracyCircle(gr, x, y);
		}
		
		// The bounds are inclusive and cover the full map size in mixels (pixels << zoom).
		if (!(userX >= GeomUtils.GeoPair_getXOrLon(m_topLeftXY)
				&& userY >= GeomUtils.GeoPair_getYOrLat(m_topLeftXY))
				|| !(userX <= GeomUtils.GeoPair_getXOrLon(m_topLeftXY) + mapWidthMixels
						&& userY <= GeomUtils.GeoPair_getYOrLat(m_topLeftXY) + mapHieghtMixels)) {
			// The user is not inside the visible area
			return Long.MAX_VALUE;
		}
		// The tip is shown only in follow mode. It is centered horizontally and moved down by the
		// height of the cell icon.
		if (m_drawAccuracyTip && m_motionMode == 2) {
			gr.setFont(m_accuracyFontTip);
			gr.setColor(m_accuracyColorTip);
			gr.drawString(m_accuracyStringTip, x - m_accuracyFontTip.stringWidth(m_accuracyStringTip) / 2, y - m_accuracyFontTip.getHeight() / 2 + m_cellIDLocationImg.getHeight());
		}
		return xyp;
	}


	/**
	 * Paints the pedestrian route arrow.
	  */
	private void paintRouteArrow(Graphics gr) {
		// A negative angle means there is no arrow to draw.
		if (!m_app.m_navEngine.hasRoute() || !m_app.isMapBasedNav() || m_app.m_pedestrianArrowAngle < 0) {
			return;
		}
		long xyp = GeomUtils.mixelToPixel(m_app.m_pedestrianArrowX, m_app.m_pedestrianArrowY, m_zoomLevel, m_topLeftXY);
		Image arrowImg = getArrow(m_app.m_pedestrianArrowAngle);
		
		// centering the image on the arrow location
		int radius = arrowImg.getWidth() >> 1;
		gr.drawImage(arrowImg, GeomUtils.GeoPair_getXOrLon(xyp) - radius, GeomUtils.GeoPair_getYOrLat(xyp) - radius);
	}

	/**
	 * Paints the position accuracy circle
	 * @param gr
	 * @param x0
	 * @param y0
	 */
	private void paintPosAccuracyCircle(Graphics gr, int x0, int y0) {
		int radius;

		if ((s_posAccuracyRadius <= 0) || (m_posAccuracyScanLine == null)) {
			return;
		}

		// The accuracy value is scaled to pixels by the zoom. For example, 100 at zoom 3 gives
		// (200 >> 3) / 2 = 12. Circles smaller than 9 pixels are drawn at 9.
		radius = (s_posAccuracyRadius << 1) >> m_zoomLevel;
		radius = radius / 2;
		// minimum radius of the painted circle
		if (radius < 9) {
			radius = 9;
		}

		if ((y0 + radius < 0) || (y0 - radius >= m_height)
				|| (x0 + radius < 0) || (x0 - radius >= m_width)) {
			// The whole circle is out of the map !!!
			return;
		}

		// midpoint circle algorithm, filled by horizontal scan lines
		int f = 1 - radius;
		int ddF_x = 1;
		int ddF_y = -2 * radius;
		int x = 0;
		int y = radius;

		// The center row is drawn first. Each loop step then draws the rows at ±y (width 2x) and
		// at ±x (width 2y), and this symmetry fills the whole disc.
		drawAccuracyScanLinePair(gr, x0 - radius, y0, y0, radius * 2);
		while(x < y) {
			// ddF_x == 2 * x + 1;
			// ddF_y == -2 * y;
			// f == x*x + y*y - radius*radius + 2*x - y + 1;
			if(f >= 0) {
				drawAccuracyScanLinePair(gr, x0 - x, y0 + y, y0 - y, x * 2);
				y--;
				ddF_y += 2;
				f += ddF_y;
			}
			x++;
			ddF_x += 2;
			f += ddF_x;
			if (x != y + 1) { // Omits painting the same line twice
				drawAccuracyScanLinePair(gr, x0 - y, y0 + x, y0 - x, y * 2);
			}
		}
}

	private final void drawAccuracyScanLinePair(Graphics gr, int x, int y1, int y2, int w) {
		// Rows that are fully off screen horizontally are skipped, as are pairs whose two rows are
		// both outside the height. The end entries take the stroke color only where that end is on
		// screen, so clipped ends get no outline. m_posAccuracyScanLine must hold at least m_width
		// entries; setPosAccuracy ensures this.
		if ((x + w > 0) && (x < m_width) && (((y1 >=0) && (y1 < m_height)) || ((y2 >=0) && (y2 < m_height)))) {
			int lineStart = x; 
			if (lineStart < 0) {
				lineStart = 0;
				m_posAccuracyScanLine[0] = m_posAccuracyColor;
			} else {
				m_posAccuracyScanLine[0] = m_posAccuracyColorStroke;
			}

			int lineEnd = x + w - 1; 
			if (lineEnd >= m_width) { // Last pixels included
				lineEnd = m_width - 1;
				m_posAccuracyScanLine[lineEnd - lineStart] = m_posAccuracyColor;
			}
			else {
				m_posAccuracyScanLine[lineEnd - lineStart] = m_posAccuracyColorStroke;
			}
            gr.drawRGB(m_posAccuracyScanLine, 0, lineStart, y1, lineEnd- lineStart + 1, 1, true);
            // The middle row has y1 equal to y2 and is drawn only once.
            if (y2 != y1)
            {
            	gr.drawRGB(m_posAccuracyScanLine, 0, lineStart, y2, lineEnd - lineStart + 1, 1, true);
            }
            // Remove edges for the next line
    		m_posAccuracyScanLine[0] = m_posAccuracyColor;
    		m_posAccuracyScanLine[lineEnd - lineStart] = m_posAccuracyColor;
		}
	}
	/**
	 * Paints zoom animations according to zoomIn/zoomOut degree.
	 */
	private void paintZoomAnim(Graphics gr) {
		int zoomBoxHeight, zoomBoxWidth, absZoomDeg, xx, yy;
		if (m_comp != null) {

			if (m_zoomInOrOutDegree == 0) {
				return;
			}

			if (m_zoomInOrOutDegree > 0) {
				absZoomDeg = m_zoomInOrOutDegree;
			} else {
				absZoomDeg = -m_zoomInOrOutDegree;
			}

			// The box shrinks by powers of two. For example, a width of 480 at degree 2 gives 120,
			// placed at (480 - 120) / 2 = 180.
			zoomBoxWidth = m_width >> absZoomDeg;
			zoomBoxHeight = m_height >> absZoomDeg;

			xx = (m_width - zoomBoxWidth) >> 1;
			yy = (m_height - zoomBoxHeight) >> 1;

		// Zoom-out with a built frame draws a gray background and the scaled frame. Every other
		// case draws only the box outline.
		if ((m_screenImgRgb != null) && (m_zoomInOrOutDegree < 0)) {
			gr.setColor(0xbbbbcc);
			gr.fillRect(m_comp.getX(), m_comp.getY(), m_width, m_height);
				gr.drawRGB(m_screenImgRgb, 0, m_comp.getX(), m_comp.getY(), m_width, m_height, true);
			} else {

				gr.setColor(0x0);
			gr.drawRect(xx, yy, zoomBoxWidth, zoomBoxHeight);
		}
		}
	}

	/**
	 * This method paints the storage details and statistics on the
	 * map.
	 * @param gr is the required graphics object.
	 * @return
	 */
	private boolean debugStorageDetails(Graphics gr) {
		// Debug overlay that restores the font it replaced. Always returns true.
		gr.setColor(0x00ffff);
		int x = 30, y = 150;
		gr.fillRect(x, y, 150, 120);
		gr.setColor(0x0);
		// saving font for later
		Font currGrFont = gr.getFont();
		// switching
		gr.setFont(TMFont.getFont(FontId.PLAIN_EXSMALL));
		gr.drawString("storage stats", x, y);
		y += 20;
		gr.drawString("status=" + (m_tilingEngine.getStorageStatus() ? "on":"off"), x, y);
		y += 20;
		gr.drawString("max=" + TilesStorage.s_maxStorageSize, x, y);
		y += 20;
		gr.drawString("used=" + TilesStorage.getTilesStorage(Polaris.m_app).getStorageSize(), x, y);
		y += 20;
		gr.drawString("Tcount=" + TilesStorage.getTilesStorage(null).getStorageCntTiles(), x, y);
		y += 20;
		gr.drawString("STcount=" + TilesStorage.getTilesStorage(null).getStorageCntSuperTiles(), x, y);
		// reloading back
		gr.setFont(currGrFont);
		return true;
	}

	/**
	 * Paints the cursor image on the center of the map, or highlights
	 * the selected/focused object.
	 * @param gr is the gfx context to paint in.
	 */
	protected void paintCursor(Graphics gr) {
		int x, y, clpY, clpH;
		long xyPix;
		

		// Nothing is drawn during a zoom animation. Map type 3 highlights the selected object. The
		// center cursor is drawn when nothing is focused, or when the focus is a traffic or
		// community object whose layer is hidden. Any other focused object gets corner highlights.
		if ((m_zoomBar == null) || !m_zoomBar.isActive() || (m_zoomInOrOutDegree == 0)) {

			MapObjectLocation cursoredObj = null;
			if (m_mapType == 3 && m_selectedMapObj != null) { // Show the selected obj if exists
				cursoredObj = m_selectedMapObj;
			} else if (m_cursorImg != null &&
					((m_focusedMapObj == null) || (m_focusedMapObj.m_type == 111 && !AppSettings.s_showTraffic)
						|| (m_focusedMapObj.m_type == 121 && !AppSettings.V_communityShowReportsOnOverviewMap))) {
				x = (m_width - m_cursorImg.getWidth()) >> 1;
				y = (m_height - m_cursorImg.getHeight()) >> 1;

				clpY = gr.getClipY();
				clpH = gr.getClipHeight();

				if (((y + m_cursorImg.getHeight() ) > clpY) &&
						((y) < (clpY + clpH))) {
					gr.drawImage(m_cursorImg, x, y);
				}
			} else if (m_focusedMapObj != null) {
				if ((m_focusedMapObj.m_type == 111) && (!AppSettings.s_showTraffic)) {
					return;
				}
				cursoredObj = m_focusedMapObj;
			}
			
			if (cursoredObj != null) {
				xyPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(cursoredObj.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(cursoredObj.m_xyMixels), m_zoomLevel, m_topLeftXY);
				x = GeomUtils.GeoPair_getXOrLon(xyPix);
				y = GeomUtils.GeoPair_getYOrLat(xyPix);
				
				// Each corner is placed 4 pixels out from the point.
				gr.drawImage(m_cursorHighlightTopLeft, x - 4 - m_cursorHighlightBottomLeft.getWidth(), y - 4 - m_cursorHighlightTopRight.getHeight());
				gr.drawImage(m_cursorHighlightTopRight, x + 4, y - 4 - m_cursorHighlightTopRight.getHeight());
				gr.drawImage(m_cursorHighlightBottomLeft, x - 4 - m_cursorHighlightBottomLeft.getWidth() , y + 4);
				gr.drawImage(m_cursorHighlightBottomRight, x + 4, y + 4);
			}
		}
	}

	private void setSize(int width, int height, boolean invokeUpdate) {
		// Acts only on a real change. The constructor uses this form without scheduling an update.
		if ((m_width != width) || (m_height != height)) {
			onSizeChanged(width, height);
			if (invokeUpdate) {
				invokeUpdateSoon();
			}
		}
	}

	public void setSize(int width, int height) {
		setSize(width, height, true);
	}

	private void onSizeChanged(int width, int height) {
		m_width = width;
		m_height = height;

		// Each count is the size rounded up to whole tiles, plus one for a top-left that is not
		// tile aligned. With 256-pixel tiles, a width of 480 gives 2 + 1 = 3.
		s_numOfTilesW = ((m_width + (AppConstants.TILE_SZ_PIX - 1)) / AppConstants.TILE_SZ_PIX) + 1;
		s_numOfTilesH = ((m_height  + (AppConstants.TILE_SZ_PIX - 1)) / AppConstants.TILE_SZ_PIX) + 1;

		calcGetIndices(s_numOfTilesH, s_numOfTilesW);
		// Reallocating drops all tile data. The null slots make getMissingData fetch every tile
		// again.
		m_tileArray = new TileData[s_numOfTilesW * s_numOfTilesH];
		
		m_tileIdArray = new TileID[s_numOfTilesW * s_numOfTilesH];
		m_tmpTileIdArray = new TileID[s_numOfTilesW * s_numOfTilesH];
		for (int i = 0; i < m_tileIdArray.length; i++) {
			m_tileIdArray[i] = new TileID();
			m_tmpTileIdArray[i] = new TileID();
		}
		updateTilesIds();
		m_tilingEngine.setDataChanged();
		//Re calculate the accuracy ring, which depends on the last screen measurements:
	    setPosAccuracy(s_posAccuracyRadius, true);
	}

	public void setWidth(int width) {
		setSize(width, m_height);
	}

	public void setHeight(int height) {
		setSize(m_width, height);
	}

	/**
	 * Signals the work thread that new tile data is available, instead
	 * of handling it in the thread that calls the call back
	 */
	public void notifyNewTileData() {
		// Runs on the caller's thread and only wakes the map worker.
		synchronized (m_newDataLock) {
			m_notifyRecieved = true;
			m_newDataLock.notify();
		}
	}

	/**
	 * Registers this map as the tiling engine's listener.
	 */
	public void activateTilingListener() {
		// m_tileArray must already exist, since its length tells the engine how many tiles a map
		// uses.
		int numTilesPerMap = m_tileArray.length;
		m_tilingEngine.setListener(this, numTilesPerMap);
	}

	/**
	 * Releases (dumps) the active tiling listener.
	 */
	public void deactivateTilingListener() {
		m_tilingEngine.dumpListener();
	}

	/**
	 * Handles the map alarms.
	 */
	public boolean doAlarm(int alarmID) {
		// 2 updates the data, 5 starts the next pin, 6 ends the accuracy tip, and 7 ends the
		// panning layer switch-off. Always returns false.
		switch (alarmID) {
			case 2:
				updateMapData();
				break;
			case 5:
				m_startPinAnimAlarm = null;
				startNextAnimation();
				break;
			case 6:
				removeAccuracyTip();
				break;
			case 7:
				if (needToDrawUncachedPoly()) {
					m_turnOffLayersInPan = false;
					m_panningAlarm = null;
					m_comp.repaint();
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void removeAccuracyTip() {
		m_shouldDrawAccuracyTip = false;
		m_drawAccuracyTip = false;
		if (m_comp != null) {
			m_comp.repaint();
		}
	}

	/**
	 * Updates the tile ids and fetches missing tile data if the map moved or the data changed.
	 */
	protected void updateMapData() {
		// Does nothing without an events listener. Tiles are refetched only when the grid moved or
		// the engine's data changed. Tile-by-tile repaint happens only on the first fill after
		// invalidation.
		if (m_mapEventsListener != null) {
			setTopLeftMixels();
			if (updateTilesIds() || m_tilingEngine.hasDataChanged()) {
				m_tilingEngine.resetDataChangedFlag();
				getMissingData(!m_isTileArrayValid);
				if (m_comp != null) {
					m_comp.repaint();
				}
			}

			setFocusedMapObject();
		}
	}

	private void updateCenterTileCountryCode() {
		// Keeps the last non-null code, so moving over tiles without a code keeps the previous
		// country.
		if (this.m_areTileIDsValid && this.m_isTileArrayValid) {
			int centerTileIndex = this.getCenterTileIndex();
			if (centerTileIndex >= 0) {
				TileData tileData = this.m_tileArray[centerTileIndex];
				if (tileData.m_countryCode != null) {
					m_lastValidCountryCode = tileData.m_countryCode;
				}
			}
		}
	}

	private boolean updateTilesIds() {
		boolean res = true;

		s_leftTileX = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(m_topLeftXY), m_zoomLevel);
		s_topTileY = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(m_topLeftXY), m_zoomLevel);
		// The grid is rebuilt only after a resize request, invalidated IDs, or a change of
		// top-left tile or zoom.
		if (m_resizeNeeded || !m_areTileIDsValid
				|| s_leftTileX != m_tileIdArray[0].m_idX
				|| s_topTileY != m_tileIdArray[0].m_idY
				|| m_zoomLevel != m_tileIdArray[0].m_idZoomLevel) {
			m_resizeNeeded = false;
			for (int iy = 0; iy < s_numOfTilesH; iy++) {
				for (int ix = 0; ix < s_numOfTilesW; ix++) {
					int i = iy * s_numOfTilesW + ix;
					TileID tileId = m_tmpTileIdArray[i];
					tileId.setID(s_leftTileX + ix, s_topTileY + iy, (short) m_zoomLevel);
				}
			}
		
			// dump the tiles that are no longer needed
			int idX, idY;
			// Old IDs are compared at their own zoom, so after a zoom change every old tile is
			// dumped. The check is quadratic in the number of tiles on screen.
			short z = m_tileIdArray[0].m_idZoomLevel;
			boolean isNeeded;
			for (int j = 0; j < m_tileIdArray.length; j++) {
				isNeeded = false;
				idX = m_tileIdArray[j].m_idX;
				idY = m_tileIdArray[j].m_idY;
				for (int k = 0; k < m_tmpTileIdArray.length; k++) { 
					if (m_tmpTileIdArray[k].hasIdParams(idX, idY, z)) {		
						isNeeded = true;
						break;
					}
				}
				if (!isNeeded) {
					m_tilingEngine.dumpTile(m_tileIdArray[j]);
				}
			}
			
			// The arrays are swapped instead of reallocated. The temporary array now holds stale
			// IDs that the next rebuild overwrites.
			TileID[] tmp = m_tileIdArray;
			m_tileIdArray = m_tmpTileIdArray;
			m_tmpTileIdArray = tmp;

		} else {
			res = false;
		}

		// IDs count as valid after any call. The return value tells whether the grid was rebuilt.
		if (!m_areTileIDsValid) {
			m_areTileIDsValid = true;
		}

		return res;
	}
	
	/**
	 * Sets the upper left xy values corresponding to the map center location.
	 */
	protected void setTopLeftMixels() {
		// Centers horizontally on the full width and vertically on the height above the bottom
		// padding. At zoom 3, a width of 480 puts the left edge 1920 mixels before the center. A
		// height of 800 with a padding of 200 puts the top 2400 mixels above it.
		int left = GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels) - ((m_width >> 1) << m_zoomLevel);
		int heightWithoutCurtain = m_height - m_bottomPaddding;
		int top = GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels) - ((heightWithoutCurtain >> 1) << m_zoomLevel);
		m_topLeftXY = GeomUtils.GeoPair_setMixels(left, top);
	}

	/**
	 * Populates tile array with tile objects according to change in location and/or zoom level.
	 * Tiles are fetched in the order of GET_INDICES.
	 */
	private synchronized void getMissingData(boolean repaintDuring) {
		// Synchronized because both the worker thread and updateMapData call it. Tiles are visited
		// in GET_INDICES order, from the center outward.
		int idx;
		for (int i = 0; i < GET_INDICES.length; i++) {
			idx = GET_INDICES[i];
			TileData tile = m_tileArray[idx];
			// A tile is reused only if the array is valid, the tile still has the wanted ID, its
			// data is complete and unchanged, and the location repository version matches.
			// Otherwise it is fetched again.
			if (tile != null 
					&& m_isTileArrayValid
					&& tile.hasSameId(m_tileIdArray[idx])
					&& !tile.hasDataChanged() 
					&& !tile.isDataMissing() 
					&& tile.m_locRepVersion == m_app.m_locationRepository.getInternalVersion()) {
				m_tilingEngine.updateTimeStamp(tile);
			} else {
				tile = m_tilingEngine.getTile(m_tileIdArray[idx], s_mask, s_genericLayersIds, false, m_mapScreenTypeAudit);
				
				// Every fresh fetch sends an impression report for each location in table 0. A
				// tile that is fetched again reports again.
				if (tile != null && tile.m_mapObjectsTable[0] != null) {
					final int poiOnMapSize = tile.m_mapObjectsTable[0].length;
					for (int j = 0; j < poiOnMapSize; j++) {
						 AMapObject mapObject = tile.m_mapObjectsTable[0][j];
						if (mapObject instanceof MapObjectLocation) {
							AdvertisingReportsHandler.getInstance().sendPOIOnMapImpressionAdvertiseReportIfRequired(((MapObjectLocation)mapObject).getLoc());
						}
					}
				}
			
				m_tileArray[idx] = tile;
			}
			if (repaintDuring && (m_comp != null) && (tile != null) && (tile.repaintNeeded())) {
				long xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels), m_zoomLevel, m_topLeftXY);
				int xx = GeomUtils.GeoPair_getXOrLon(xyp);
				int yy = GeomUtils.GeoPair_getYOrLat(xyp);
				// The repaint rectangle is clamped to the component origin for tiles that start
				// partly off screen.
				if (xx < 0) {
					xx = 0;
				}
				if (yy < 0) {
					yy = 0;
				}
				m_comp.repaint(xx, yy, AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX);
			}
		}
		if (!m_isTileArrayValid) {
			m_isTileArrayValid = true;
		}

		updateCenterTileCountryCode();
	}

	/**
	 * Map changes zoom level and updates the map accordingly. The center of the map stays the same.
	 * Commercials and search results are re-positioned for the new zoom level.
	 *
	 * @param newZoomLevel is the new zoom level.
	 */

	public void onZoom(int newZoomLevel) {
		// Calls with the same level do nothing. Tiles are dumped before the level changes, while
		// the old IDs are still in place.
		if (newZoomLevel != m_zoomLevel) {
			m_zoomInOrOutDegree = 0;
			m_startedChangingZoom = true;
			dumpAllTiles();
			setZoomLevel(newZoomLevel);

			if (m_commercials != null) {
				// The center may hold only mixels after a pan. Lat/lon are filled in before the
				// lists are laid out again with zoom mode 0.
				m_currentLocation.populateLatLon();
				setCommericals(m_currentLocation, m_commercials, (byte) 0);
			}
			if (m_searchResults != null) {
				m_currentLocation.populateLatLon();
				setSearchResults(m_currentLocation, m_searchResults, (byte) 0);
			}
			
			invokeUpdateSoon();
		}
	}

	/**
	 * Called when the zoom bar is closed.
	 */
	public void zoomBarClose() {
		// The focus is recomputed first, so the listener sees the focus at the new zoom.
		setFocusedMapObject();
		if (m_mapEventsListener != null) {
			m_mapEventsListener.onZoomBarClose();
			if (m_focusedMapObj != null)
				m_mapEventsListener.onMapObjectFocusGained(m_focusedMapObj);
		}
		m_zoomBar = null;
	}

	/**
	 * Animates zoom in and zoom out while zoom-bar is on screen.
	 */
	public void zoomAnim(boolean in) {


		// Zoom-in only counts steps. Zoom-out also builds the scaled frame for the new degree.
		if (in) {
			m_zoomInOrOutDegree += 1;
		} else {
			m_zoomInOrOutDegree -= 1;
			zoomAnimFromTiles(in, -m_zoomInOrOutDegree);
		}

	}

	/**
	 * Calculates the zoom that fits the bounding box of the given location.
	 * @param loc
	 * @return
	 */
	public int calcZoom(Location loc) {
		long topLeftMixels = GeomUtils.geoToMixelsMercator(loc.m_topLat, loc.m_leftLon);
		long bottomRightMixels = GeomUtils.geoToMixelsMercator(loc.m_bottomLat, loc.m_rightLon);

		return calcZoom(GeomUtils.GeoPair_getYOrLat(topLeftMixels), GeomUtils.GeoPair_getYOrLat(bottomRightMixels),
						GeomUtils.GeoPair_getXOrLon(topLeftMixels), GeomUtils.GeoPair_getXOrLon(bottomRightMixels));
	}

	public int calcZoom(int radiusMeters) {
		int i;
		if (m_width < m_height) {
			i = m_width;
		} else {
			i = m_height;// take less of width and height
		}
		// The value is used directly as mixels across the shorter side. For example, 4000 over 480
		// pixels is 8 per pixel, which gives zoom 4. A quotient of 0 falls back to zoom 3.
		int screenSideMix = radiusMeters;
		int mixPerPix = screenSideMix / i;
		return calcZoomToFitResolution(mixPerPix);
	}

	/**
	 * Calculate the zoom that best fits the bounding box to the map dimensions
	 * @param (Top, Bottom, Left, Right) define the bounding box of locations that should be all inside screen
	 */
	public int calcZoom(int top, int bottom, int left, int right) {
		return calcZoom(top, bottom, left, right, m_height, m_width);
	}

	/**
	 * Calculate the zoom the best fits the bounding box to the screen dimensions
	 *
	 * @param top
	 * @param bottom
	 * @param left
	 * @param right
	 * @return the zoom to set
	 */
	public int calcZoom(int top, int bottom, int left, int right, int mapCompH, int mapCompW) {
		// The paddings must leave a positive width and height, because both are divisors below.
		final int width  = mapCompW - (m_leftPadding + m_rightPadding);
		final int height = mapCompH - (m_topPadding + m_bottomPaddding);
		// Rounding by adding half of divisor factor to dividend
		int resW = ((right - left + (width >> 1)) / width);
		int resH = ((bottom - top + (height >> 1)) / height);
		int res = (resW > resH)? resW: resH;
		if (res <= 0) {
			res = 1;
		}
		return calcZoomToFitResolution(res);
	}

	/**
	 * @param res - mixels per pixel
	 * @return zoom to set for that resolution
	 */
	private int calcZoomToFitResolution(int res) {
		// Returns the smallest z with res < 2^z: res 1 gives 1, 3 gives 2, 4 gives 3. The result
		// is capped at the last fixed level, and res of 0 or less gives 3.
		int r = 1, z;
		if (res > 0) {
			for (z = 0; z < ZoomBar.NUM_FIXED_ZOOM_LEVELS; z++) {
				if (res < r) {
					return z;
				}
				r *= 2;
			}
		}else{
			return 3;
		}
		return ZoomBar.NUM_FIXED_ZOOM_LEVELS - 1;
	}

	/**
	 * Dumps all tiles of the current tile array and invalidates it.
	 */
	private void dumpAllTiles() {
		for (int i = 0; i < m_tileIdArray.length; i++) {
			m_tilingEngine.dumpTile(m_tileIdArray[i]);
		}
		m_areTileIDsValid = false;
		m_isTileArrayValid = false;
	}

	public void onNewGps(GPSPacket gpsPacket) {
		boolean shouldUpdate = false;
		boolean changeLoc = false;
		boolean needRepaint = false;
		byte lastGPSStat = m_gpsStat;

		// Every packet, null or not, is counted toward dawdling.
		m_dawdleCounter++;
		
		if (gpsPacket == null) {
			if (m_gpsStat == 1) { // getting null signal means that the last signal was some location
				m_gpsStat = 2;
				needRepaint = true;
			}
		
		} else {
			m_gpsStat = 1;

			boolean oldGPSFromCell = m_GPSFromCell;
			m_GPSFromCell = (gpsPacket.m_source == 1);
			// Triggering the accuracy tip when GPS turns to cell
			if ((!oldGPSFromCell) && m_GPSFromCell) {
				showAccuracy(true);
			}

			// The first fix after none, or after a lost signal, always moves the user icon.
			if (lastGPSStat != 1) {
				changeLoc = true;
			} else {
				changeLoc = false;
			}

			int newLat = gpsPacket.m_lat;
			int newLon = gpsPacket.m_lon;

			// A coordinate of Integer.MIN_VALUE marks a user location that has not been set yet.
			changeLoc |= (m_userLocation.m_longitude == Integer.MIN_VALUE) ||
						(m_userLocation.m_latitude == Integer.MIN_VALUE);

			if (!changeLoc) {
				int distDegLat = newLat - m_userLocation.m_latitude;
				if (distDegLat < 0) distDegLat = - distDegLat;

				int distDegLon = newLon - m_userLocation.m_longitude;
				if (distDegLon < 0) distDegLon = - distDegLon;

				// Cheap check first: a jump of more than 2000 units on either axis counts as a
				// move without further math.
				changeLoc |= (distDegLat > 2000) || (distDegLon > 2000);
			}	
			if (!changeLoc) {
				long distDeg = MathUtil.sqrt(
									  MathUtil.pow(newLat - m_userLocation.m_latitude, 2)
									+ MathUtil.pow(newLon - m_userLocation.m_longitude, 2));

				// Otherwise the straight-line distance is scaled to pixels. At zoom 3, 932068 >> 3
				// = 116508, so a distance of 300 gives 300 * 116508 / 1000000 = 34 pixels, which
				// is compared with MIN_DIST_TO_CHANGE_LOC_PIXELS.
				long pixPerDeg = (932068 >> m_zoomLevel);
				changeLoc |= ((distDeg * pixPerDeg)/ 1000000L) > MIN_DIST_TO_CHANGE_LOC_PIXELS;
			}

			if (changeLoc) {
				shouldUpdate |= updateUserLocation(newLat, newLon);
				// While the status was still 0, the snapshot is taken from the new position. Later
				// moves report the first GPS-triggered center move once and finish the opening
				// flow.
				if (lastGPSStat != 0) {
					if (m_mapEventsListener != null && !m_wasMapCenterMovedByGpsTrigger) {
						m_mapEventsListener.onMapCenterMovedByGpsTriggerForTheFirstTime();
						m_wasMapCenterMovedByGpsTrigger = true;
						m_app.openingFlowFinished();
					}
				} else {
					m_userLocationSnapshot.copyPosition(m_userLocation);
				}
				needRepaint = true;
			}

			needRepaint |= setPosAccuracy(gpsPacket.m_posAccuracy, false);
			if (m_shouldDrawAccuracyTip) {
				// The tip stays up for 10 seconds, until alarm 6 removes it.
				m_accuracyAlarm = IncaTimer.setAlarm(6, this, 10000); // 10 sec
				m_shouldDrawAccuracyTip = false;
				m_drawAccuracyTip = true;
				needRepaint = true;
			}
			if (m_drawAccuracyTip) {
				// Update the string of the accuracy tip
				int accuracyVal = s_posAccuracyRadius;
				if (AppSettings.s_units != 0) {
					accuracyVal = GuiUtil.getDistanceUnitsImperial(accuracyVal);
				}
				// Rounds to the nearest 10, 100 or 1000 by size. For example, 23 becomes 20, 456
				// becomes 500, 1234 becomes 1000, 1500 becomes 2000, and exactly 1000 stays 1000
				// through the hundreds branch.
				if (accuracyVal >= 5) {
					if (accuracyVal > 1000) {
						accuracyVal = (accuracyVal + 500) / 1000 * 1000;
					} else
					if (accuracyVal > 100) {
						accuracyVal = (accuracyVal + 50) / 100 * 100;
					} else
					if (accuracyVal > 10){
						accuracyVal = (accuracyVal + 5) / 10 * 10;
					}
					if ((m_accuracyTipOldVal != accuracyVal) ||
							(m_accuracyTipOldUnits != AppSettings.s_units)) {
						m_accuracyTipOldVal = accuracyVal;
						m_accuracyTipOldUnits = AppSettings.s_units;
						String accuracyText = Translator.getText(740, "<val>",
								GuiUtil.convertDistance(
										AppSettings.isMetricUnits(),
										accuracyVal, (byte) 1,
										'\0', false));
						m_accuracyStringTip = BidiAlgorithm.convertString(accuracyText);
						needRepaint = true; // only on value change
					}
				} else {
					m_drawAccuracyTip = false; // turn the accuracy tip off, since it is small enough
				}
			}
			if (m_motionMode == 2) {
				// calculate difference between map center and user position in pixels
				int diff = GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels) - GeomUtils.GeoPair_getXOrLon(m_userLocation.m_xyMixels);
				if (diff < 0) { // Abs
					diff = -diff;
				}
				diff = diff >> m_zoomLevel;
				// In follow mode the map recenters when the user is more than one tile width from
				// the center on either axis, or whenever the location changed.
				shouldUpdate |= (diff > AppConstants.TILE_SZ_PIX);
				diff = GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels) - GeomUtils.GeoPair_getYOrLat(m_userLocation.m_xyMixels);
				if (diff < 0) { // Abs
					diff = -diff;
				}
				diff = diff >> m_zoomLevel;
				shouldUpdate |= (diff > AppConstants.TILE_SZ_PIX);
				if (changeLoc || shouldUpdate) {
					
					m_currentLocation.copyPosition(m_userLocation);
					m_currentLocation.populateMixels();
				}

				if (changeLoc) {
					m_originalOrResolvedLocation = null;
				}

			}

			if (shouldUpdate) {
				invokeUpdateSoon();
			}

			if (changeLoc && m_motionMode == 1) {
				needRepaint = true;
			}
		} // end of else (gpsPacket not null)

		// Only a real move in follow mode resets dawdling. Every other packet may count toward it.
		if(changeLoc && m_motionMode == 2){
			toggleDawdleIfNeeded(false);
		}else{
			toggleDawdleIfNeeded(true);
		}
		
		
		if (needRepaint && m_comp != null) {
			m_comp.repaint();
		}
	}

	public void showAccuracy(boolean turnOn) {
		// Turning on waits for the next packet to show the tip. Turning off removes it at once.
		// Any running tip alarm is cancelled in both cases.
		m_shouldDrawAccuracyTip = turnOn;
		if(!turnOn){
			removeAccuracyTip();
		}
		if (m_accuracyAlarm != null) {
			IncaTimer.cancelAlarm(m_accuracyAlarm);
		}
	}

	private void toggleDawdleIfNeeded(boolean newGpsState) {
		if (m_dawdleListener != null) {
			// With a threshold of 30, the listener is told on the call where the counter equals
			// 30. A counter already past the threshold starts over at 0, and a threshold of 0 or
			// less never notifies. Any movement resets the counter and ends dawdling.
			if (newGpsState == true) {
				if (m_isDawdling == false) {
					if (m_dawdleCounter > m_dawdleSecToNotify) {
						m_dawdleCounter = 0;
					} else if ((m_dawdleSecToNotify > 0) && (m_dawdleCounter == m_dawdleSecToNotify)) {
						m_dawdleListener.toggleDawdle(true);
						m_isDawdling = true;
					}
				}
			} else {
				m_dawdleCounter = 0;
				if (m_isDawdling) {
					m_dawdleListener.toggleDawdle(false);
					m_isDawdling = false;
				}
			}
		}
	}
	
	/**
	 * Set the position accuracy in meters 
	 *
	 * @param newAccuracy
	 * @param onScreenSizeChanged
	 * @return boolean true if position accuracy circle need to be repainted
	 */
	private boolean setPosAccuracy(int newAccuracy, boolean onScreenSizeChanged) {
		boolean changed = false;
		if (onScreenSizeChanged 
				|| (newAccuracy != s_posAccuracyRadius)
				|| (m_zoomLevel != s_posAccuracyLastZoom)) {
			s_posAccuracyRadius = newAccuracy;
			s_posAccuracyLastZoom = m_zoomLevel;
			changed = true;
			// The buffer only grows, and new entries hold the fill color.
			if (m_posAccuracyScanLine == null || m_posAccuracyScanLine.length < m_width) {
				m_posAccuracyScanLine = new int[m_width];
				for (int i = 0; i < m_width; i++) {
					m_posAccuracyScanLine[i] = m_posAccuracyColor;
				}
			}
		}
		return changed;
	}

	/**
	 * Updates the user location.
	 *
	 * @param latDegree
	 * @param lonDegree
	 * @return true if the map follows the user
	 */
	private boolean updateUserLocation(int latDegree, int lonDegree) {
		m_userLocation.m_latitude = latDegree;
		m_userLocation.m_longitude = lonDegree;
		m_userLocation.populateMixels(true);

		return ((m_motionMode == 2));
	}

	public void stop() {
		deactivateTilingListener();
	}
	
	/**
	 * The generic paint method call the raw paint method.
	 */
	public void paint(Graphics gr, Rectangle rect) {
		paint(gr, rect, false);
	}

	/**
	 * Paints the map tiles, the user location, map objects
	 * on top, and the zoom bar.
	 */
	public void paint(Graphics gr, Rectangle rect, boolean isAlternativeGraphics) {
		long xyp = Long.MAX_VALUE;
		Image locationImg;
		
		// Size is taken from rect without onSizeChanged, so the tile counts and the scan line keep
		// their old sizes.
		if (rect != null) {
			m_width = rect.getWidth();
			m_height = rect.getHeight();
			setTopLeftMixels();
		}

		// Draw the tiles
		m_allTilesWerePainted = paintTileImages(gr);

		// No accuracy circle after the signal is lost, or during gestures other than waiting for
		// tiles.
		if (m_gpsStat != 2 && !isAlternativeGraphics &&
				(m_multiPointerState == MULTI_POINTER_NONE ||
				 	m_multiPointerState == MULTI_POINTER_ZOOMING_WAITING_FOR_TILES ||
				 	m_multiPointerState == SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES)) {
			xyp = paintCellIdAccuracy(gr); // return the last one to paint the position
		}
		
		if (m_app.m_navEngine.hasRoute() && m_app.isMapBasedNav()) {
			paintCurrentInstruction(gr);	
		}
		
		// paints bread crumbs if needed
		if (m_tilingEngine.hasBreadcrumbs())
			paintBreadCrumbs(gr);

		// The cursor is drawn only in free mode with no gesture in progress.
		if (m_multiPointerState == MULTI_POINTER_NONE && (m_interactiveMode == 2 ||
				(m_mapType == 3) ) && 
				(m_motionMode == 1)) {
			paintCursor(gr);
		}

		if (!isAlternativeGraphics && (m_multiPointerState == MULTI_POINTER_NONE ||
				m_multiPointerState == MULTI_POINTER_ZOOMING_WAITING_FOR_TILES ||
				m_multiPointerState == SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES)) {
			paintMapObjects(gr);
		}
		// The user icon is drawn after the map objects, so it stays on top of them.
		if (xyp != Long.MAX_VALUE &&
				m_gpsStat != 2 && !isAlternativeGraphics &&
				(m_multiPointerState == MULTI_POINTER_NONE ||
				 	m_multiPointerState == MULTI_POINTER_ZOOMING_WAITING_FOR_TILES ||
				 	m_multiPointerState == SCALE_GESTURE_ZOOMING_WAITING_FOR_TILES)) {
			// The cell icon is used for cell positions, or when the accuracy is above the themed
			// limit.
			if (m_GPSFromCell || s_posAccuracyRadius > m_distanceToShowGpsAsCell) {
				locationImg = m_cellIDLocationImg;
			} else {
				locationImg = AMap.m_userLocationImg;
			}
			gr.drawImage(locationImg, GeomUtils.GeoPair_getXOrLon(xyp) - (locationImg.getWidth() >> 1),
					GeomUtils.GeoPair_getYOrLat(xyp) - (locationImg.getHeight() >> 1));
		}

		paintRouteArrow(gr);
		
		if (m_multiPointerState == MULTI_POINTER_NONE) {
			paintLocationPinAnims(gr);
		}

		if (AppSettings.V_showDebugStorageStats) {
			debugStorageDetails(gr);
		}
		
		//zoom animation must be on the top of the map
		if ((m_zoomBar != null) && m_zoomBar.isActive()) {
			paintZoomAnim(gr);
			m_zoomBar.paint(gr);
		}
	}

	private void paintLocationPinAnims(Graphics gr) {
		if (m_locPinsAnimsOnScreen != null && !m_locPinsAnimsOnScreen.isEmpty() && m_locsAnimInProgress) {
			int sz = m_locPinsAnimsOnScreen.size();
			for (int k = 0 ; k < sz; k++) {
				((LocationPinAnim)m_locPinsAnimsOnScreen.elementAt(k)).paint(gr);
			}
		}
	}

	public Vector setCommericals(Location center, Vector commercials, byte mapZoomMode) {
		Vector adsInScreen = setTypedLocationsOnMapAccordingToZoomMode(center, commercials, mapZoomMode, (byte) 119);
		return adsInScreen;
	}
	
	public Vector setSearchResults(Location loc, Vector searchResults, byte addType) {
		m_selectedMapObj = null;
		return setTypedLocationsOnMapAccordingToZoomMode(loc, searchResults, addType, (byte) 118);
	}

	/**
	 * Adds the set of locations to the map according the specified zoom mode.
	 *
	 * This method is relevant for both - commercial and search results locations.
	 *
	 * @param centerLoc				- the location to center the map on
	 * @param locationsToSet		- the locations received for display
	 * @param zoomMode				- 0: keep zoom, 1: zoom to the closest location if none is visible, 2: zoom to fit all locations
	 * @param mapObjectType			- the locations type of object - i.e. search results or commercials.
	 * @return						- the locations that were actually shown on the map, null if the center is null
	 *                                or none were shown with zoom mode 0.
	 */
	private Vector setTypedLocationsOnMapAccordingToZoomMode(Location centerLoc, Vector locationsToSet, byte zoomMode, byte mapObjectType) {
		Vector locationsInScreen;

		// A null center gives null. An empty or null list is returned as it came.
		if (centerLoc == null) {
			locationsToSet = null;
			return locationsToSet;
		}
		
		if (locationsToSet == null || locationsToSet.size() == 0) {
			return locationsToSet;
		}

		setCurrentLocation(centerLoc);
		// The center is added to the caller's vector for the bounding box and removed again.
		// removeElement drops the first element equal to it.
		locationsToSet.addElement(centerLoc);		
		GeomUtils.BoundingBox bBox = GeomUtils.getUnitedBoundingBoxMixels(locationsToSet);
		// The box is made symmetric around the center, so centering on it keeps every location in
		// range.
		bBox = calcNewBoundingBoxWithCenterLocation(bBox, centerLoc);
		
		locationsToSet.removeElement(centerLoc);
		
		if (zoomMode == 2) {
			final int newZoomLevel = calcZoom(bBox.m_top, bBox.m_bottom,
					  bBox.m_left,bBox.m_right);

			setZoomLevel(newZoomLevel);
		}
		setTopLeftMixels();

		final int numOfAdLocations = locationsToSet.size();
		locationsInScreen = new Vector();

		for (int i = 0; i < numOfAdLocations; i++) {
			Location loc = (Location) locationsToSet.elementAt(i);
			long locXYpix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels),
					GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels),
					m_zoomLevel,
					m_topLeftXY);
			
			// A location must lie strictly inside the padded area to count as shown.
			if ((m_leftPadding < GeomUtils.GeoPair_getXOrLon(locXYpix)) 
					&& GeomUtils.GeoPair_getXOrLon(locXYpix) < m_width - m_rightPadding
					&&	m_topPadding < GeomUtils.GeoPair_getYOrLat(locXYpix) 
					&& GeomUtils.GeoPair_getYOrLat(locXYpix) < (m_height - m_bottomPaddding) ) {
				
				locationsInScreen.addElement(loc);
			}
		}

		if (locationsInScreen.isEmpty()) {
			if (zoomMode == 0) {
				locationsToSet = null;
				return locationsToSet;
			}
				// in case all locations are out of screen, zoom to the closest one
			if(zoomMode == 1) {
				Location closestLocationToCenter = getClosestLocation(locationsToSet,
						GeomUtils.GeoPair_getXOrLon(centerLoc.m_xyMixels),
						GeomUtils.GeoPair_getYOrLat(centerLoc.m_xyMixels));

				Vector centerAndClosestLocation = new Vector(2);
				centerAndClosestLocation.addElement(centerLoc);
				centerAndClosestLocation.addElement(closestLocationToCenter);

				bBox = GeomUtils.getUnitedBoundingBoxMixels(centerAndClosestLocation);
				bBox = calcNewBoundingBoxWithCenterLocation(bBox, centerLoc);

				final int oldZoomLevel = m_zoomLevel;
				final int newZoomLevel = calcZoom(bBox.m_top, bBox.m_bottom,
						  bBox.m_left,bBox.m_right);

				setZoomLevel(newZoomLevel);

				setTopLeftMixels();

				if (oldZoomLevel != m_zoomLevel) {
					locationsInScreen = new Vector();
	
					for (int i = 0; i < locationsToSet.size(); i++) {
						Location loc = (Location) locationsToSet.elementAt(i);
						long locXYpix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels),
								GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels),
								m_zoomLevel,
								m_topLeftXY);
						if ((m_leftPadding < GeomUtils.GeoPair_getXOrLon(locXYpix)) && GeomUtils.GeoPair_getXOrLon(locXYpix) < m_width - m_rightPadding &&
								m_topPadding < GeomUtils.GeoPair_getYOrLat(locXYpix) && GeomUtils.GeoPair_getYOrLat(locXYpix) < (m_height - m_bottomPaddding)) {
								locationsInScreen.addElement(loc);
						}
					}
				}
			}
		}

		// The return value keeps the original order. The map objects get a copy sorted by Y.
		Vector locationsToReturn = locationsInScreen;
		locationsInScreen = sortLocationsByYValue(locationsInScreen);
		
		setMapObjectByType(locationsInScreen, mapObjectType);
		invokeUpdateSoon();

		return locationsToReturn;
	}
	
	/**
	 * Adds a list of locations of specified type to the object list in the map.
	 * @param locationsToSet
	 * @param objectType
	 */
	protected void setMapObjectByType(Vector locationsToSet, byte objectType) {
		// Null gives an empty list. Tile IDs use the current zoom. Types other than 118 and 119
		// are built and then dropped.
		int size = (locationsToSet == null) ? 0 : locationsToSet.size();
		MapObjectLocation[] objectList = new MapObjectLocation[size];
		
		for(int i = 0; i < size; i++) {
			Location loc = (Location) locationsToSet.elementAt(i);
			//create a tile id for the new map object
			int idX = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels), m_zoomLevel);
			int idY = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels), m_zoomLevel);
			TileID tile = new TileID(idX, idY, (short)m_zoomLevel);
			objectList[i] = new MapObjectLocation(objectType, loc, tile);
		}
		
		switch (objectType) {
		case 119:
			m_commercialsObjList = objectList;
			m_commercials = locationsToSet;
			break;
		case 118:
			m_searchResObjList = objectList;
			m_searchResults = locationsToSet;
			break;
		default:
			break;
		}
	}

	/**
	 * Selection sort by descending Y, quadratic in size. Ties keep the earlier element.
	 */
	protected Vector sortLocationsByYValue(Vector listOfLocations) {
		Vector sortedLocationList = null;
		if (listOfLocations == null) {
			return sortedLocationList;
		}
		
		final int numOfLocations = listOfLocations.size();
		Vector locationListCopy = new Vector(numOfLocations);
		sortedLocationList = new Vector(numOfLocations);

		for (int i = 0; i < numOfLocations; i++) {
			locationListCopy.addElement(listOfLocations.elementAt(i));
		}

		for (int k = 0; k < numOfLocations; k++) {

			int maxY = 0;
			Location maxYLoc = null;

			for (int j = 0, curSz = locationListCopy.size(); j < curSz; j++) {
				Location loc = (Location) locationListCopy.elementAt(j);
				int locY = GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels);
				if (locY > maxY) {
					maxY = locY;
					maxYLoc = loc;
				}
			}

			sortedLocationList.addElement(maxYLoc);
			locationListCopy.removeElement(maxYLoc);

		}

		return sortedLocationList;
	}


	private GeomUtils.BoundingBox calcNewBoundingBoxWithCenterLocation(GeomUtils.BoundingBox originalBB, Location newCenterLocation) {
		int top, left, bottom, right;
		top = originalBB.m_top;
		left = originalBB.m_left;
		bottom = originalBB.m_bottom;
		right = originalBB.m_right;

		int newX = GeomUtils.GeoPair_getXOrLon(newCenterLocation.m_xyMixels);
		int newY = GeomUtils.GeoPair_getYOrLat(newCenterLocation.m_xyMixels);

		// Mirrors the farther side across the center. For example, center Y 100 with top 40 and
		// bottom 130 gives distances 60 and 30, so the bottom becomes 160.
		int diffBBTopFromCenter = newY - top;
		if (diffBBTopFromCenter < 0 ) {
			diffBBTopFromCenter = -diffBBTopFromCenter;
		}
		int diffBBBottomFromCenter = bottom - newY;
		if (diffBBBottomFromCenter < 0 ) {
			diffBBBottomFromCenter = -diffBBBottomFromCenter;
		}

		if (diffBBTopFromCenter > diffBBBottomFromCenter) {
			bottom = newY + diffBBTopFromCenter;
		}
		else {
			top = newY - diffBBBottomFromCenter;
		}

		int diffBBLeftFromCenter = Math.abs(newX - left);
		int diffBBRightFromCenter = Math.abs(right - newX);

		if (diffBBLeftFromCenter > diffBBRightFromCenter) {
			right = newX + diffBBLeftFromCenter;
		}
		else {
			left = newX - diffBBRightFromCenter;
		}
		return new GeomUtils.BoundingBox(top, bottom, left, right);
	}




	private Location getClosestLocation(Vector listOfLocations, int pivotXCord, int pivotYCord) {
		Location closestLocation = null;
		int minDistance = Integer.MAX_VALUE;

		int numOfAdLocations = listOfLocations.size();

		for (int i = 0; i < numOfAdLocations; i++) {
			Location tmpLocationToCheck = (Location) listOfLocations.elementAt(i);

			int currentDistance = GeomUtils.pointToPointDistance(
					pivotXCord,
					pivotYCord,
					GeomUtils.GeoPair_getXOrLon(tmpLocationToCheck.m_xyMixels),
					GeomUtils.GeoPair_getYOrLat(tmpLocationToCheck.m_xyMixels));
			// On ties the later location wins. An empty list gives null.
			if (currentDistance <= minDistance) {
				closestLocation = tmpLocationToCheck;
				minDistance = currentDistance;
			}

		}

		return closestLocation;
	}

	/**
	 * Sets the listener on map dawdling.
	 * a map dawdles when there are no motions on the map (no pan, or gps motion
	 * for FME state).
	 * A null listener indicates that no one wants to be notified.
	 * @param listener should be notified of dawdling states.
	 */
	public void setDawdlingListener(IMapDawdlingListener listener, int dawdleTimeToNotify) {
		m_dawdleListener = listener;
		m_dawdleSecToNotify = dawdleTimeToNotify;
		m_dawdleCounter = 0;
		m_isDawdling = false;
	}

	/**
	 * Sets the listener on map events.
	 * A null listener indicates that no one wants to be notified.
	 * @param listener should be notified of map events.
	 */
	public void setMapEventsListener(IMapEventsListener listener) {
		m_mapEventsListener = listener;
	}

	private void setFocusedMapObject() {
		setFocusedMapObject(false);
	}

	private void setFocusedMapObject(boolean forceIfExists) {
		// the tile array must be valid before looking for the focused object
		if (m_isTileArrayValid && m_areTileIDsValid && m_mapEventsListener != null) {
			MapObjectLocation oldMapObject = m_focusedMapObj;
			m_focusedMapObj = null;
			if (!m_isPanningFast) // No focusing during a fast pan
				m_focusedMapObj = checkListsForSelectedMapObject();
			// forceIfExists re-announces an unchanged focus. Focus loss fires only when the old
			// object differs by equals.
			if (m_focusedMapObj != oldMapObject || forceIfExists == true) {
				if (oldMapObject != null && !oldMapObject.equals(m_focusedMapObj))
					m_mapEventsListener.onMapObjectFocusLost();
				if ((m_focusedMapObj != null)
						&& (!((m_focusedMapObj.m_type == 111) 
								&& (! AppSettings.s_showTraffic))))
               	{
					m_mapEventsListener.onMapObjectFocusGained(m_focusedMapObj);
					}
			}
		}
	}

	/**
	 * Finds and returns the index of the tile above which the current center
	 * location is found.
	 * In case no such tile is found, -1 is returned.
	 *
	 * Assumption: m_tileArray was created already.
	 */
	protected int getCenterTileIndex() {
		int res = -1; // not found

		final int TileX = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels), m_zoomLevel);
		final int TileY = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels), m_zoomLevel);

		// Matches on x and y only, not on zoom.
		for (int i = 0; i < m_tileArray.length; i++) {
			TileData tile = m_tileArray[i];

			if ( (tile != null) && (tile.m_idX == TileX) && (tile.m_idY == TileY) ) {
				res = i;
				break;
			}
		}

		return res;
	}

	public Location getUserLocation(boolean createSnapshot) {
		// Returns a clone. The snapshot is refreshed only when asked.
		if (createSnapshot)
			m_userLocationSnapshot.copyPosition(m_userLocation);
		return m_userLocation.cloneLoc();
	}

	/**
	 * Returns the bounding box of the current map view.
	 *
	 * @param geoOrMixels - to return the box in geographical coordinates (lat,lon), or mixels
	 */
	public GeomUtils.BoundingBox getMapBoundingBox(boolean geoOrMixels) {
		// Covers the full map size and ignores padding.
		long bottomRightMixels = GeomUtils.pixelToMixel(
							   m_width, m_height, 			// X, Y	in pixels
							   m_zoomLevel, 				// zoom level
							   m_topLeftXY					// top left X, Y in mixels
							   );

		GeomUtils.BoundingBox bb;
		if(geoOrMixels){
			long topLeft  = GeomUtils.mixelsToGeoMercator(m_topLeftXY);
			long bottomRight = GeomUtils.mixelsToGeoMercator(bottomRightMixels);
			bb = new GeomUtils.BoundingBox(GeomUtils.GeoPair_getYOrLat(topLeft),
					GeomUtils.GeoPair_getYOrLat(bottomRight),
					GeomUtils.GeoPair_getXOrLon(topLeft),
					GeomUtils.GeoPair_getXOrLon(bottomRight));
		}else{
			
			bb = new GeomUtils.BoundingBox(GeomUtils.GeoPair_getYOrLat(m_topLeftXY),
					GeomUtils.GeoPair_getYOrLat(bottomRightMixels),
					GeomUtils.GeoPair_getXOrLon(m_topLeftXY),
					GeomUtils.GeoPair_getXOrLon(bottomRightMixels));
		}
		return bb;
	}

	public void moveMapToNewLoc(Location loc, byte motionModeAfterMapMove) {
		moveMapToNewLoc(loc, motionModeAfterMapMove, false);
	}
	/**
	 * Moves the map to a new location, sliding when the distance is small enough.
	 *
	 * @param loc - the new location the map should jump/slide to
	 * @param motionModeAfterMapMove - Which motion mode to switch to after the move
	 * @param jumpImidiately - True = jump to the new location without sliding.
	 */
	public void moveMapToNewLoc(Location loc, byte motionModeAfterMapMove, boolean jumpImidiately) {
		// The destination is recorded first, so getBestMapCenter reports it while the slide runs.
		m_newLocationAfterSlide = loc;
		setMotionMode((byte) 1);
		m_motionModeAfterMapMove = motionModeAfterMapMove;
		long newPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels),
								  GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels),
								  m_zoomLevel,
								  m_topLeftXY);

		if (m_currentLocation == null) {
			jumpToNewLoc(loc, motionModeAfterMapMove);
		}
		else
		{
			if (!jumpImidiately && m_comp != null && (m_comp instanceof MapComponent)) {
				long centerPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels),
										  GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels),
										  m_zoomLevel,
										  m_topLeftXY);
	
				int deltaX = GeomUtils.GeoPair_getXOrLon(centerPix) - GeomUtils.GeoPair_getXOrLon(newPix);
				int deltaY = GeomUtils.GeoPair_getYOrLat(centerPix) - GeomUtils.GeoPair_getYOrLat(newPix);
				// A zero delta jumps immediately.
				if (deltaX == 0 && deltaY == 0) {
					jumpToNewLoc(loc, m_motionModeAfterMapMove);
				} else {
					int absDelX = (deltaX >= 0)? deltaX : (deltaX * -1);
					int absDelY = (deltaY >= 0)? deltaY : (deltaY * -1);
					// Slides only when both deltas are within twice the component's longest side.
					// Otherwise it jumps.
					final int maxSzToSlide = ((MapComponent)m_comp).m_maxSideLength << 1;
					if ((absDelX > maxSzToSlide) || (absDelY > maxSzToSlide)) {
						// just jump to the new loc
						jumpToNewLoc(loc, m_motionModeAfterMapMove);
					} else {
						setMotionMode((byte) 1);
						startSlideAnim(GeomUtils.GeoPair_getXOrLon(centerPix), deltaX, GeomUtils.GeoPair_getYOrLat(centerPix), deltaY);
					}
				}
			}
			else {
				jumpToNewLoc(loc, motionModeAfterMapMove);
			}
		}
	}

	/**
	 * Moves the map center to the given location at once.
	 *
	 * @param loc - The new loc to switch to
	 * @param newMotionMode - the state that the map will be in after this event
	 */
	private void jumpToNewLoc(Location loc, byte newMotionMode) {
		setMotionMode(newMotionMode);
		if (loc != null) {
			setCurrentLocation(loc);
		}
		toggleDawdleIfNeeded(false);
		
		// Clears the pending destination before the listener is told that the move finished.
		m_newLocationAfterSlide = null;
		if (m_mapEventsListener != null)
			m_mapEventsListener.jumpOrSlideToNewLocFinished();
	}

	private void startSlideAnim(int x0, int dx, int y0, int dy){
		
		if (m_comp != null 
				&& (m_comp instanceof MapComponent)
				) {
			m_slideAnimCurrX = x0;
			m_slideAnimCurrY = y0;
			m_slideAnimDestX = x0 + dx;
			m_slideAnimDestY = y0 + dy;
			m_slideAnimInProccess = true;
			MapComponent mapComp = (MapComponent)m_comp;
			mapComp.startAnim(x0, dx, y0, dy);
		} else {
			slidingToNewLocFinished();
		}
	}

    public void setCurrSlideAnimVals(int x, int y){
    	m_slideAnimCurrX = x;
    	m_slideAnimCurrY = y;
    }

	public void slidingToNewLocFinished(){
		m_slideAnimCurrX = -1;
		m_slideAnimCurrY = -1;
		m_slideAnimDestX = -1;
		m_slideAnimDestY = -1;
		m_slideAnimInProccess = false;
		// A move that ends in follow mode goes to the user's current position and refreshes the
		// snapshot.
		if (m_motionModeAfterMapMove == 2) {
			jumpToNewLoc(this.getUserLocation(true), m_motionModeAfterMapMove);
		} else {
			jumpToNewLoc(m_newLocationAfterSlide, m_motionModeAfterMapMove);
		}

		m_panState = 0;
	}
	
	
	/**
	 * Function used to calculate all indices for the set amount of rows/cols,
	 * spiralling out from the center tile.
	 * Outputs: GET_INDICES - a static array containing all the indices in the correct order
	 * @param rows
	 * @param cols
	 * @return true if values set, false if not
	 */
	private static boolean calcGetIndices(int rows, int cols) {
		// Builds the tile fetch order as a spiral from a center index outward, ring by ring, with
		// the four sides of each ring taken in turn. On a 3x3 grid the order is 4, 1, 3, 7, 5,
		// then the corners 0, 6, 8, 2. Any index still missing at the end is appended in ascending
		// order.
		int i, j;
		int idx, side, center, diff, val;
		int levels;
		int[] arg1 = { -cols, -1 , cols, 1};
		int[] arg2 = { -1, cols, 1, -cols};

		GET_INDICES = new int[rows*cols];
		int[] GET_VALS = new int[rows*cols];
		idx = 0;
		boolean areArraysValid = true;

		for (i = 0; i < GET_INDICES.length; i++)
		{
			GET_INDICES[i] = -1;
			GET_VALS[i] = -1;
		}
		
		side = (rows < cols)? rows : cols;
		center = (side*side) / 2;
		// On a wider than tall grid the center is taken from the whole cell count, not from the
		// square part.
		if ((diff = cols - rows) > 0) {
			center = (cols*rows) / 2;
		}
		if (diff == 0 && ((side/2)*2 == side)) {
			center++;
		}
		// True when the center falls on the first column of a row (for grids of up to 10 columns).
		// The center is then moved half a row to the right.
		if ((center*10/cols) == (center/cols*10)) {
			center += cols / 2;
		}
		levels = (side + 1) / 2;
		
		for (i = 0; i < levels; i++) {
			if (i == 0) {
				val = center;
				GET_INDICES[idx] = val;
				GET_VALS[val] = idx; 
				idx++;
			} else {
				int c1, c2 = 0, d = 1, sign = 1;
				// Ring i uses offsets c2 = 0, 1, -1, 2, -2 ... along each side. Each offset is
				// applied in the four directions given by arg1 and arg2.
				for (int k = 0; k < i*2; k++) {
					c1 = i;
					for (j = 0; j < arg1.length; j ++) {
						val = arg1[j]*c1 + center + arg2[j]*c2;
						// Offsets that run past the end of the array are dropped. The final sweep
						// picks up the cells that were dropped.
						if (val < GET_INDICES.length) {
							GET_INDICES[idx] = val;
							GET_VALS[val] = idx;
							idx++;
						}
						
					}
					c2 += sign*d;
					d++;
					sign = sign*(-1);
				}
			}
		}

		if (diff > 0) {
			for (i = 0; i < rows; i++) {
				val = i * cols;
				GET_INDICES[idx] = val;
				GET_VALS[val] = idx;
				idx++;
			}
		} else if (diff < 0) {
			for (i = 0; i < cols; i++) {
				val = (cols-1)*rows + i +1;
				GET_INDICES[idx] = val;
				GET_VALS[val] = idx;
				idx++;
			}
		}

		//get the remaining indexes that weren't entered into the indexes array.
		if (idx < GET_VALS.length - 1) {
			for (i = 0; i < GET_VALS.length; i++) {
				if (GET_VALS[i] == -1) {
					GET_INDICES[idx] = i;
					GET_VALS[i] = idx;
					idx++;
				}
			}
		}

		// Reports false when fewer than all but one cell were placed, or when any slot is still
		// -1.
		if(idx < GET_VALS.length - 1) {
			areArraysValid = false;
		}
		else {
			for(i = 0; i < GET_VALS.length; i++) {
				if (GET_INDICES[i] < 0 || GET_VALS[i] < 0) {
					areArraysValid = false;
					break;
				}
			}
		}
		return areArraysValid;
	}
	
	/**
	 * Repaints a tile on the map, or the whole map when the tile is null.
	 */
	public void repaintTileOnMap(TileData tile) { 

		if (tile != null) {
			// Inclusive bounds, so a tile one step past the grid still gets its images rebuilt and
			// repainted.
			if ( (tile.m_idX >= s_leftTileX) && (tile.m_idX <= s_leftTileX + s_numOfTilesW ) &&
					(tile.m_idY >= s_topTileY) && (tile.m_idY <= s_topTileY + s_numOfTilesH) ) {
				tile.makeTileImages();
				if(m_comp != null) {
					long tileXY = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels),
					GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels), tile.m_idZoomLevel, m_topLeftXY);
				
					int tileX = GeomUtils.GeoPair_getXOrLon(tileXY);
					int tileY = GeomUtils.GeoPair_getYOrLat(tileXY);
		
					m_comp.repaint(tileX, tileY, AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX);
				}
			}
		}
		else {
			// A null tile repaints the whole map, so m_comp must be set.
			m_comp.repaint();
		}
	}

	public void animationFinished() {
		startNextAnimation();
	}

	/**
	 * Returns the last known center tile's country code.
	 * @return country code of this map.
	 * Returned value may be null if no country code was yet registered.
	 */
	public String getLastValidCountryCode() {
		String res = null;
		// A code that starts with '-' is treated as no code. A new String is returned.
		if (m_lastValidCountryCode != null && m_lastValidCountryCode[0] != '-') {
			res = new String(m_lastValidCountryCode);
		}
		return res;
	}

	/**
	 * Builds a scaled down image of the tiles in m_screenImgRgb for the zoom out animation.
	 */
	private void zoomAnimFromTiles(boolean in, int degree){
			
		// Builds a frame only for zoom-out, and only up to degree 5.
		if((m_comp == null) || (degree > 5) || (in)){
			return;
		}
		
		int xx, yy, nxx, nyy, yOffset, tmp, i;
		long xyp;
		int localWidth = m_width, localHeight = m_height;

		if(m_screenImgRgb == null || m_screenImgRgb.length < localWidth * localHeight) {
			m_screenImgRgb = new int[localWidth * localHeight];
		}

		int[] destinationImgRgb = m_screenImgRgb;
		int[] tileImgRgb;
		int centerPixelX = localWidth>>1, centerPixelY = localHeight>>1;
		int boundsX1 = centerPixelX, boundsX2 = centerPixelX;
		int boundsY1 = centerPixelY, boundsY2 = centerPixelY;
		// shift is 2^degree. At degree 1, a tile pixel 100 pixels right of center lands 50 pixels
		// right of it.
		int shift = MathUtil.pow(2, degree);

       	// The outer ring of tiles is left out of the scaled frame.
       	for (int iy = 1; iy < s_numOfTilesH - 1; iy++) {
		    for (int ix = 1; ix < s_numOfTilesW - 1; ix++)	{
			        i = s_numOfTilesW * iy + ix;
					xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_tileArray[i].m_xyMixels),
											   GeomUtils.GeoPair_getYOrLat(m_tileArray[i].m_xyMixels),
											   m_zoomLevel,
											   m_topLeftXY);
					xx = GeomUtils.GeoPair_getXOrLon(xyp);
					yy = GeomUtils.GeoPair_getYOrLat(xyp);
					nxx = xx - centerPixelX;
					nyy = yy - centerPixelY;

					if (m_tileArray[i].m_imageArray[0] != null)	{
		    			try {
		    				tileImgRgb = m_tileArray[i].m_imageArray[0].getRGB();
	    				} catch (Exception e) {
	    					// If getRGB fails, the frame is left partly updated.
	    					return;
	    				}		    	

						// visible part of the tile
						int topX = localWidth - xx;
						if (AppConstants.TILE_SZ_PIX < topX) {
							topX = AppConstants.TILE_SZ_PIX;
						}
						int bottomX = -xx;
						if (bottomX < 0) {
							bottomX = 0;
						}
						int topY = localHeight - yy;
						if (AppConstants.TILE_SZ_PIX < topY) {
							topY = AppConstants.TILE_SZ_PIX;
						}
						int bottomY = -yy;
						if (bottomY < 0) {
							bottomY = 0;
						}

						// bounds of the scaled image
						tmp = ((bottomX + nxx) >> degree) + centerPixelX;
						if (boundsX1 > tmp) {
							boundsX1 = tmp;
						}
						tmp = ((topX + nxx) >> degree) + centerPixelX;
						if (boundsX2 < tmp) {
							boundsX2 = tmp;
						}
						tmp = ((bottomY + nyy) >> degree) + centerPixelY;
						if (boundsY1 > tmp) {
							boundsY1 = tmp;
						}
						tmp = ((topY + nyy) >> degree) + centerPixelY;
						if (boundsY2 < tmp) {
							boundsY2 = tmp;
						}

	    				// Samples every shift-th pixel of the visible part of each tile.
	    				for (int pixelIndexY = bottomY; pixelIndexY < topY; pixelIndexY += shift) {
		    				int pixelIndex = AppConstants.TILE_SZ_PIX * pixelIndexY + bottomX - shift;
		    				for (int pixelIndexX = bottomX; pixelIndexX < topX; pixelIndexX += shift){

		    					pixelIndex += shift;
		    					int finalX = ((pixelIndexX + nxx) >> degree) + centerPixelX;
		    					int finalY = ((pixelIndexY + nyy) >> degree) + centerPixelY;

		    					yOffset = finalY * localWidth;
		    					for (int jy = 0; jy < shift; jy++) {
		    						for (int jx = 0; jx < shift; jx++) {
		    							destinationImgRgb[finalX + yOffset] = tileImgRgb[pixelIndex];
		    						}
		    					}
		    				}
	    				}

					}
		    	}
		    }

		// clear everything outside the scaled image
		int x, y;
		// Pixels outside the scaled bounds are set to 0, which has zero alpha. paintZoomAnim's
		// gray fill shows through there.
		for (y = 0; y < boundsY1; y++) {
			yOffset = y * localWidth;
       		for (x = 0; x < localWidth; x++) {	
				destinationImgRgb[x + yOffset] = 0x0;
       		}
       	}

		for (y = boundsY1; y < boundsY2; y++) {
			yOffset = y * localWidth;
       		for(x = 0; x < boundsX1; x++) {
				destinationImgRgb[x + yOffset] = 0x0;
       		}
       		for(x = boundsX2; x < localWidth; x++) {
				destinationImgRgb[x + yOffset] = 0x0;
       		}
		}

       	for (y = boundsY2; y < localHeight; y++) {
			yOffset = y * localWidth;
       		for (x = 0; x < localWidth; x++) {	
				destinationImgRgb[x + yOffset] = 0x0;
       		}
       	}
	}

	/**
	 * Returns the most severe traffic status of the tiles on the map
	 * (6 when a tile has no coverage, 7 when not all were received yet).
	 */
	public byte getTrafficStatus(){
		// Severity rises in the order 4, 3, 5, 1. Any tile with 6 returns 6 at once, and any tile
		// with 7 makes the result 7. Other values are ignored. An empty array gives -1, and 4 is
		// returned when traffic is not permitted.
		if(AppSettings.V_trafficPermit){
			
			 
			byte mostSeverTrafficStatusSoFar =-1;
			boolean notAllReceivedYet = false;
			byte statusFromCurrentTile;
			for (int i = 0; i < m_tileArray.length; i++) {
					statusFromCurrentTile = m_tileArray[i].m_trafficStatus;
					if(statusFromCurrentTile == 6){
						return 6;
					}else if(statusFromCurrentTile == 7){
						notAllReceivedYet = true;
					}else{
						
						switch (mostSeverTrafficStatusSoFar) {
						case -1:
							if(statusFromCurrentTile == 4 || 
									statusFromCurrentTile == 3 || 
									statusFromCurrentTile == 5 || 
									statusFromCurrentTile == 1 ||
									statusFromCurrentTile == 7 ){
								
								mostSeverTrafficStatusSoFar = statusFromCurrentTile;
							}
							break;
						case 1:
							if(statusFromCurrentTile == 7){
								mostSeverTrafficStatusSoFar = statusFromCurrentTile;
							}
							break;
						case 5:
							if(statusFromCurrentTile == 1 || 
							    statusFromCurrentTile == 7){
										
								mostSeverTrafficStatusSoFar = statusFromCurrentTile;
							}
							break;
						case 3:
							if(statusFromCurrentTile == 5 || 
									statusFromCurrentTile == 1 || 
									statusFromCurrentTile == 7 ){
										
								mostSeverTrafficStatusSoFar = statusFromCurrentTile;
							}
							break;
						
						case 4:
							if(statusFromCurrentTile == 3 || 
									statusFromCurrentTile == 5 || 
									statusFromCurrentTile == 1 || 
									statusFromCurrentTile == 7 ){
									
								mostSeverTrafficStatusSoFar = statusFromCurrentTile;
							}
							break;
							
						default:
							break;
						}
							
					}
					
			}
			if(notAllReceivedYet){
				mostSeverTrafficStatusSoFar = 7;
			}
			
			return mostSeverTrafficStatusSoFar;
			
		
			
		}
		return 4;
	}

	private final Image getArrow(int angle) {
		// The angle must be above -360 for the modulo to stay non-negative. For example, -10
		// becomes 350, rounds to 348, and picks image 13 rotated by 270. The last rotated image is
		// cached for reuse.
		int arrowAngle = (angle + 360) % 360;
		int imgAngle = (arrowAngle + 3) / 6 * 6; //round to nearest 6 deg
		int idx = (imgAngle % 90) / 6;
		int rotateAngle = imgAngle - imgAngle % 90;
		if (m_currArrowImage != null && idx == m_currArrowImgIndex && 
				rotateAngle == m_currArrowImgRotateAngle) {
			return m_currArrowImage;
		}
		
		Image img = Images.getImage(ImageCTouch.IMG_PED_ARROW[idx], true);
		m_currArrowImage = img.rotate(rotateAngle);
		m_currArrowImgIndex = idx;
		m_currArrowImgRotateAngle = rotateAngle;
		return m_currArrowImage;
	}

	public void setAllowPointerActions(boolean allow) {
		m_allowPointerActions = allow;
	}
	
	/**
	 * Always true here.
	 */
	public boolean shouldPaintPosAccuracyCircle() {
		return true;
	}

	/**
	 * Marks the tile array as invalid so that all tiles are fetched again
	 */
	public void resetTileArray() {
		// getMissingData fetches every tile again on its next run.
		m_isTileArrayValid = false;
	}
}
