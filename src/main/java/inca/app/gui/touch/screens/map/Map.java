/*
 * Extends the shared map with touch handling: single-pointer presses, drags and releases become
 * pans, taps and double-tap zooms, and two-pointer input becomes a pinch-zoom preview. On a single
 * pointer, pointerPressed records the start point, pointerDragged pans once the pointer leaves the
 * tap radius, and pointerReleased uses alarms (handled in doAlarm) to tell single from double
 * taps. A tap is resolved by checkListsForSelectedMapObject into a nearby map object or a location
 * built at that point. A pinch moves the inherited m_multiPointerState through pressed (1),
 * dragged (3) and released (2); paint then shows a snapshot scaled by finger distance, and on
 * release it commits a whole zoom-level change (state 4) and keeps the scaled image until the base
 * class reports all tiles painted. A double-tap zoom reuses this path by feeding synthetic pointer
 * pairs from a linear Motion through animate, while goPanMap records pan offsets so the preview
 * stays aligned.
 */
package inca.app.gui.touch.screens.map;

import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.tile.MapObjectLocation;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;
import bradavik.common.util.GeomUtils;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.TMUIManager;

import inca.app.Polaris;
import inca.app.gui.shared.map.AMap;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.storage.AppSettings;

import java.util.Vector;

/**
 * Touch map: handles painting and basic gui operations (pan, zoom, multi-touch zoom, taps).
 */
public class Map extends AMap implements Animation
{
    /**
     * Set at each single-pointer press from the listener's bubble state; decides whether a tap
     * selects a location (bubble) or only reports an empty tap.
     */
    private boolean m_calcLocOnTap = false;
    /**
     * Copy of m_allowPointerActions taken at press time, so drag and release follow the permission
     * that held when the gesture began.
     */
    private boolean m_allowPointerDragging;
    private int[] m_multiPointerX;
    private int[] m_multiPointerY;
    private int[] m_multiPointerPressedX;
    private int[] m_multiPointerPressedY;
    /** Holds the zoom level when pointer were pressed. */
    private int m_zoomLevelAtScalePressed;
    /**
     * Set to {scaled width, scaled height} when paintWhileMultiZoom draws the committed zoom image
     * itself; paintWhileMultiZoomTilesArrive uses it to scale the unscaled pan.
     */
    private int[] m_multiTouchParams;
    /**
     * Image held while waiting for tiles after a pinch or double-tap zoom is committed; the scaled
     * snapshot or a redrawn copy.
     */
    private Image m_multiTouchScaledImg;
    /**
     * Snapshot of the map painted once per gesture; every pinch frame draws it scaled instead of
     * repainting the tiles.
     */
    private Image m_multiTouchNotScaledImg;
    /**
     * Pan made by the user during a pinch, already in screen pixels of the scaled preview;
     * goPanMap subtracts each move, so it has the opposite sign of the drag deltas.
     */
    private int m_scaledPanX;
    private int m_scaledPanY;
    /** the amount of pixels to shift right the map */ 
    private int m_unScaledPanX;
    /** the amount of pixels down to shift the map */ 
    private int m_unScaledPanY;
    /** Cached screen diagonal, 0 until computed */
    private int m_screenDiagonal;
    /**
     * False until the first pinch-preview paint of a gesture; animate keeps restarting the zoom
     * Motion until it turns true, so the animation clock starts only once the snapshot is on
     * screen.
     */
    private boolean m_firstPaintWhileMultiZoomDone;
    private int m_pressedX;
    private int m_pressedY;
    private int m_lastX;
    private int m_lastY;
    private boolean m_startedDragging;
    
    /**
     * True while animate drives a zoom; goPanMap then records pans as unscaled offsets, and
     * resetMultiZoom clears it.
     */
    private boolean m_isDoubleTapping; 
    private boolean m_firstZoomAanimate;  
    /**
     * Offset in pixels from the screen center to the double-tapped point; animate pans toward it
     * while zooming.
     */
    private int m_doubleTapMoveToX;
    private int m_doubleTapMoveToY;
    /**
     * Pan already applied during the current double-tap zoom, so each frame pans only the
     * difference to the target for the current progress.
     */
    private int m_doubleTapAccMoveX;
    private int m_doubleTapAccMoveY;
    /**
     * Runs between 0 and ANIMATE_ZOOM_MULTIPLYER; animate turns its value into a synthetic pointer
     * pair.
     */
    private Motion m_animateZoomMotion;
    /**
     * Both ends are set only for double-tap zooms; for other zooms both are 0, which turns off the
     * pan toward the tapped point in animate.
     */
    private int m_animateZoomMotionStartVal;
    private int m_animateZoomMotionEndVal;
    
    /**
     * True between a quick tap and its alarm 11; a release while it is set counts as the second
     * tap of a double tap.
     */
    private boolean m_doubleTap;
    private IncaAlarm m_doubleTapAlarm;
    
    private long m_pressedTime;
    
    /**
     * True while arrow keys pan the map; only then is the cursor painted. Alarm 10 clears it after
     * 10 seconds without key panning.
     */
    private boolean m_panWithKeyPad;
    private IncaAlarm m_panWithKeyPadAlarm;
    
    /**
     * Squared radii from the constructor, so checks compare squared pixel distances without a
     * square root. They are static and each new Map overwrites them.
     */
    public static int m_tapRadiusSquare;
    public static int m_selectionListSquareRadius;
    public static int m_useSelectionListSquareRadius;
    public static int m_mapObjWithinListSquareRadius;
    
    /**
     * Tap point at which m_selectionList was built; later forced taps within the use radius of it
     * cycle through that list.
     */
    private int m_selectionListX;
    private int m_selectionListY;
    private boolean m_useSelectionList;
    /**
     * Candidates near a tap that are still to be offered; the nearest is removed on each forced
     * tap until one is left.
     */
    private Vector m_selectionList;
    
    /**
     * Release-time zoom ratios are in percent; this divides them back into whole zoom levels.
     */
    private final long ZOOM_BY_PRECISION_FACTOR = 100;
    /**
     * Fixed-point scale of the zoom Motion values, so integer math gives a smooth fraction of the
     * screen size.
     */
    private final int ANIMATE_ZOOM_MULTIPLYER = 1000000;
    /**
     * Theme switch: the zoom preview background is filled with the tile background image instead
     * of m_zoomBgColor.
     */
    private boolean m_zoomPaintEmptyTiles;
    private int m_zoomBgColor;
    
    /**
     * Reads the tap and zoom timing and radii from the theme extensions into AppSettings, then
     * squares the radii into the static fields.
     */
    public Map(Polaris app) 
    { 
    	super(app);
    	
    	UIManager um = TMUIManager.getInstance();
    	AppSettings.V_mapTapRadius = um.getExtensionInt("mapTapRadius", null);
    	AppSettings.V_mapTapTimeOut = um.getExtensionInt("mapTapTimeOut", null);
    	AppSettings.V_mapTapDuration = um.getExtensionInt("mapTapDuration", null);
    	AppSettings.V_mapZoomDuration = um.getExtensionInt("mapZoomDuration", null);
    	m_zoomPaintEmptyTiles  = um.getExtensionBool("mapZoomPaintEmptyTiles", null);
    	m_zoomBgColor = um.getExtensionColor("mapZoomBg", null);
    	AppSettings.V_mapSelectionListRadius = um.getExtensionInt("mapSelectionListRadius", null);
    	AppSettings.V_mapUseSelectionListRadius = um.getExtensionInt("mapUseSelectionListRadius", null);
    	AppSettings.V_mapObjWithinListRadius = um.getExtensionInt("mapObjWithinListRadius", null);
    	
    	
    	m_tapRadiusSquare = AppSettings.V_mapTapRadius*AppSettings.V_mapTapRadius;
    	m_selectionListSquareRadius = AppSettings.V_mapSelectionListRadius*AppSettings.V_mapSelectionListRadius;
    	m_useSelectionListSquareRadius = AppSettings.V_mapUseSelectionListRadius*AppSettings.V_mapUseSelectionListRadius;
    	m_mapObjWithinListSquareRadius = AppSettings.V_mapObjWithinListRadius*AppSettings.V_mapObjWithinListRadius; 
    }
    
    /**
     * Each time the map is shown, any pinch in progress is dropped and the cached diagonal is
     * recomputed on next use, since the size may differ.
     */
    public void showMap(int mapScreenTypeAudit)
    {
        super.showMap(mapScreenTypeAudit);
        resetMultiZoom();
        // reset screen diagonal
        m_screenDiagonal = 0;
    }
    
    /**
     * Starts a single-pointer gesture: stops key panning and, in interactive mode 2, records the
     * press point and time used later to tell taps, drags and quick taps apart.
     */
    public void pointerPressed(int x, int y) 
    {
    	m_allowPointerDragging = m_allowPointerActions;
    	if(m_allowPointerActions)
    	{
    		setPanningWithKeyPad(false);
	    	if(m_interactiveMode == 2)
	    	{
	    		m_startedDragging = false;
	    		m_lastX = x;
	    		m_pressedX = x;
	    		m_lastY = y;
	    		m_pressedY = y;
	    		
                //check if we should calculate LocOnTap according to balloon state
                if (m_mapEventsListener != null)
                {
                	byte bubbleState = m_mapEventsListener.getBubbleState();
                	// Only bubble states 1 and 3 let a tap select a location; any other state, or
                	// no listener, makes the tap an empty tap.
                	m_calcLocOnTap = (bubbleState == 1 || bubbleState == 3);
                }
                else
                {
                	m_calcLocOnTap= false;
                }
                // Compared in pointerReleased with V_mapTapDuration to decide whether the tap is
                // quick enough to start a double tap.
                m_pressedTime = System.currentTimeMillis();
              
            }
	    }
    }
    /**
     * Handles the two alarms this class sets, returning false for both; any other ID goes to the
     * base class.
     */
    public boolean doAlarm(int alarmID)
    {
        boolean res = false;
        switch (alarmID)
        {
            // Alarm 10 comes from setPanningWithKeyPad after 10 seconds of key panning: panning
            // stops and the repaint hides the cursor.
            case 10:
            {
        		setPanningWithKeyPad(false);
        		if(m_comp != null)
        			m_comp.repaint();
                break;
            }
            // Alarm 11 fires V_mapTapTimeOut ms after a quick tap with no second tap: the empty
            // tap is reported, then either the deferred bubble is shown at the last pointer
            // position or the double-tap wait is cleared.
            case 11:
            {
            	if (m_mapEventsListener != null)
            	{
            		m_mapEventsListener.onMapTap(null, false);
            	}
            	if(m_calcLocOnTap)
            		showBubbleOnScreen(m_lastX,m_lastY) ;
            	else
            		m_doubleTap = false;
            	
            	break;
            }	
            default:
                res = super.doAlarm(alarmID);
        }
        return res;
    }

    /**
     * Pans by the move since the last event, but only after the pointer has once left the tap
     * radius; a small wobble during a tap does not move the map.
     */
    public void pointerDragged(int x, int y) 
    {
    	if(m_allowPointerDragging)
    	{
    		setPanningWithKeyPad(false);
    		if(m_interactiveMode == 2)
    		{
    			int dX = m_lastX - x;
    			int dY = m_lastY - y;
    			m_lastX = x;
    			m_lastY = y;
    			// Once m_startedDragging is true the radius is no longer checked, so moving back
    			// inside the radius keeps panning.
    			if(m_startedDragging || !isInTapRadius(x, y))
    			{
    				if(m_startedDragging)
    				{
    					goPanMap(dX,dY);
    				}
    				else 
    				{
    					m_startedDragging = true;
    					if(m_mapEventsListener != null)
    					{
    						m_mapEventsListener.onMapDraggedStart();
    					}
    					// The first pan uses the whole distance from the press point, so the
    					// movement made inside the tap radius is applied too.
    					goPanMap(m_pressedX-x, m_pressedY-y);
    				}
    				if(m_comp != null)
    					m_comp.repaint();
    			}
    		}
    	}
    }

    /**
     * Strictly less than the squared radius: with a radius of 10 (square 100), a move of (6, 8)
     * gives 36 + 64 = 100 and is outside.
     */
    private boolean isInTapRadius(int x, int y)
	{
		return ((m_pressedX-x)*(m_pressedX-x) + (m_pressedY-y)*(m_pressedY-y) < m_tapRadiusSquare);
	}
    
    /**
     * Selects the location at the current best map center, as a tap there would, though without
     * the map-object search.
     */
    public void onMapSelectKey()
    {
    	Location mapCenter = getBestMapCenter(false);
    	onLocationSelected(mapCenter);   
    }
    
    
	/**
	 * The base zoom moves the map, so the pinched object's animation target is set again from its
	 * location.
	 */
	public void onZoom(int newZoomLevel)
	{
		// set pinched loc to animate to it after zooming
        super.onZoom(newZoomLevel);
	    if (m_pinchedMapObj != null)
	    {
	        setNewPinchedLocToAnimate(m_pinchedMapObj.getLoc());
        }
	}
    
    /**
     * Every call cancels a pending key-pan alarm; only a call with true arms a new 10-second alarm
     * 10, so each key press restarts the timeout.
     */
    private void setPanningWithKeyPad(boolean isPanning)
    {
		if(isPanning != m_panWithKeyPad)
		{
    		m_panWithKeyPad = isPanning;
		}	
    	if (m_panWithKeyPadAlarm != null)
    	{
    		IncaTimer.cancelAlarm(m_panWithKeyPadAlarm);	
    	}
    	if(isPanning)
		{
			m_panWithKeyPadAlarm = IncaTimer.setAlarm(10, this, 10000);
		}	
    }
    
    /**
     * Ends a single-pointer gesture. A release while m_doubleTap is set zooms in toward the tap
     * point; a short tap arms the double-tap alarm; other undragged taps inside the radius show
     * the bubble or report an empty tap.
     */
    public void pointerReleased(int x, int y) 
    {
    	if(m_allowPointerDragging)
    	{
    		setPanningWithKeyPad(false);
    		if(m_interactiveMode == 2)
    		{
    			// Stop action state (moving/zooming etc')
    			if (m_panState == 1)
    			{
    				m_panState = 0;
    			}
    			if(m_comp != null)
    			{
	    			boolean waitingForCancelDoubleTap = false;
	    			boolean showBubble = false;
	    			// If tapped on a map-object bubble will show at the tapped location
	    			if (m_doubleTap)
	    			{
	    				m_lastY = y;
	    				m_doubleTap = false;
	    				IncaTimer.cancelAlarm(m_doubleTapAlarm);
	    				// Offset of the second tap from the screen center, consumed by animate to
	    				// pan while zooming in.
	    				m_doubleTapMoveToX = x-(m_width>>1);
	    				m_doubleTapMoveToY =y-(m_height>>1);
	    				// Zoom level 0 is the lowest level the pinch logic allows, so at level 0
	    				// the double tap only centers the map on the tapped point.
	    				if(this.getzoomLevel() > 0)
	    				{
	    					doZoom(true, true);
	    				}
	    				else
	    					moveMapToOffset(m_doubleTapMoveToX, m_doubleTapMoveToY, false);
	    			}
	    			else
	    			{
	    				// A dragged gesture skips this block, so showBubble stays false and the
	    				// release below reports an empty tap.
	    				if(!m_startedDragging && isInTapRadius(x, y) )
		    			{
		    				showBubble = m_calcLocOnTap;
	    					// Quick tap: a double tap stays possible until alarm 11. If the tap
	    					// should show a bubble, the bubble is deferred to that alarm so a
	    					// second tap can still turn it into a zoom.
	    					if(System.currentTimeMillis()-m_pressedTime < AppSettings.V_mapTapDuration)
	    					{
	    						m_doubleTap = true;
	    						m_doubleTapAlarm = IncaTimer.setAlarm(11, this,AppSettings.V_mapTapTimeOut);
	    						if(m_calcLocOnTap)
	    						{
	    							waitingForCancelDoubleTap = true;
	    						}
	    						
	    					}
		    			}
	    			
				    	// Slow taps and quick taps that would show no bubble are resolved at once,
				    	// the latter while the double-tap alarm still runs.
				    	if(!waitingForCancelDoubleTap)
				    	{
					    	if (showBubble)
							{
								showBubbleOnScreen( x, y);
							}
					    	else
					    	{
					    		if (m_mapEventsListener != null)
					    		{
					    			m_mapEventsListener.onMapTap(null, false);
					    		}
					    	}	
				    	}
	    			}
	    			
	    		}
    			

    			// Reported for every dragged release, after any tap handling above.
    			if (m_startedDragging && m_mapEventsListener != null)
    			{
    				m_mapEventsListener.onMapDraggedEnd();
    			}
    		}
    		else if (m_mapEventsListener != null)
    		{
    			m_mapEventsListener.onMapTap(null, false);
    		}
    	}	
    	// Cleared even when pointer actions were not allowed, so the next gesture starts clean.
    	m_startedDragging = false;
    }
    
    /**
     * Selects the map object (or a constructed location) at the given screen point.
     * @param x absolute screen x
     * @param y absolute screen y
     */
	private void showBubbleOnScreen(int x, int y) 
	{
		// A bubble ends any pending double tap, whether called from a release or from alarm 11.
		m_doubleTap = false;
		if(m_comp != null)
		{
			// Forced lookup: it never returns null here, since it falls back to a location built
			// at the tapped point, and it may step through the selection list.
			MapObjectLocation mapObjLoc = checkListsForSelectedMapObject(x-m_comp.getAbsoluteX(), y-m_comp.getAbsoluteY(), true);	                
			Location loc = mapObjLoc.getLoc();
			// send ad reports if needed
			AdvertisingReportsHandler.getInstance().sendPOIOnMapClickThroughAdvertiseReportIfRequired(loc, AdvertisingReportsHandler.AD_ACTION_DESTINATION);
			onLocationSelected(loc) ;
		}
		
	}

	/**
	 * Passes the location to the listener only when no pinch is active (states 0, 4 or 8). If the
	 * listener asks for a pin, the location is marked as bubble location and animated; a location
	 * of type 21 only becomes the animation target.
	 */
	private void onLocationSelected(Location loc)
	{
		if (m_mapEventsListener != null && (m_multiPointerState == 0 || 
											m_multiPointerState == 4 ||
											m_multiPointerState == 8))
		{
		    boolean toShowPin = m_mapEventsListener.onMapTap(loc, false); 
		    if (loc != null)
		    {
		        if (toShowPin)
		        {
		            // We have to set bubble Loc to true here (if we don't, if you tap on an object the line connecting
		            // map-object to bubble will go to the last incident-location position, instead of to current tapped loc)
		            loc.setBubbleLoc(true);
		            setNewPinchedLocToAnimate(loc);
		            startPinAnimation(loc);
		        }
		        else if (loc.m_type == 21)
		        {
		            setNewPinchedLocToAnimate(loc);
		        }
		    }
		    
		} 
	}
   
    
    /**
     * Calls updateMapData right away in the calling thread.
     */
    public void invokeUpdateSoon()
    {
    	updateMapData();
    }
    
	/**
	 * Linear search for the loaded tile holding the mixel point at the current zoom; -1 if none is
	 * loaded.
	 */
	private int getTileIndex(long mixels)
	{
		int res = -1;
		int TileX = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(mixels), m_zoomLevel);
		int TileY = GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(mixels), m_zoomLevel);
		
		for (int i=0; i<m_tileArray.length; i++) 
        {
            if ((m_tileArray[i].m_idX==TileX) && (m_tileArray[i].m_idY==TileY))
            {
                res = i;
                break;
            }
            
        }
		return res;
	}
	
	/**
	 * Squared pixel distance between two points; masking the sign bit keeps the int result
	 * non-negative.
	 */
	private int squareRadius(int x1, int y1, int x2, int y2)
	{
		return 0x7FFFFFFF&((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));	
	}
	
	
    /**
	 * @return The map object nearest to the map center, or null while dragging or if none is near
	 */
    protected MapObjectLocation checkListsForSelectedMapObject()
	{
    	// Looks up an object at the map center without forcing a location, so null comes back when
    	// nothing is within the tolerance, or while a drag is in progress.
    	MapObjectLocation location;
    	if(this.m_startedDragging)
    	{
    		location = null;
    	}
    	else
    	{
	    	long xyPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels),GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels),
					m_zoomLevel,m_topLeftXY);
			int x = GeomUtils.GeoPair_getXOrLon(xyPix); 
			int y = GeomUtils.GeoPair_getYOrLat(xyPix); 
	    	location = checkListsForSelectedMapObject(x, y, false);
    	}
    	return location;
				
	}
    
	/**
	 * Will check if there is a map object near x,y and return a location structure. If no map object was found by these coordinates
	 * and forceGetLocation is set, a constructed one is returned.
	 * @return Return a {@link MapObjectLocation} (may be only partly initialized if no map object was found), or null.  
	 */
	private MapObjectLocation checkListsForSelectedMapObject(int x, int y,  boolean forceGetLocation)
	{
		// Tapped screen point in mixels, used both for the tile lookup and for any constructed
		// location.
		long mixels = GeomUtils.pixelToMixel(x,y,
				m_zoomLevel,m_topLeftXY);
		MapObjectLocation bestObj = null;
		Vector currSelectionList ;
		// A tap near the point where the selection list was built reuses that list, so repeated
		// taps there step through the clustered objects.
		if(m_useSelectionList && squareRadius(m_selectionListX, m_selectionListY, x, y) < m_useSelectionListSquareRadius)
		{ 
			currSelectionList = m_selectionList;
			// Last candidate left: it is returned, and a forced tap drops the list so the next tap
			// searches afresh.
			if(m_selectionList.size() == 1)
			{
				bestObj = (MapObjectLocation) m_selectionList.elementAt(0);
				if(forceGetLocation)
				{
					m_useSelectionList = false;
					m_selectionList.removeAllElements();
					m_selectionList = null;
				}
				return bestObj;
			}
		}
		else
		{
			// A forced tap away from the list point drops the old list before a fresh search.
			if(m_useSelectionList && forceGetLocation)
			{
				m_useSelectionList = false;
				m_selectionList.removeAllElements();
				m_selectionList = null;
			}
			currSelectionList = new Vector();
			if (m_searchResObjList != null)
			{
				findSelectedObjectInList(currSelectionList, m_searchResObjList, m_mapObjWithinListSquareRadius, x, y, m_zoomLevel, m_topLeftXY);
			}
			if (m_commercialsObjList != null)
			{
				findSelectedObjectInList(currSelectionList, m_commercialsObjList, m_mapObjWithinListSquareRadius, x, y, m_zoomLevel, m_topLeftXY);
			}
				
			// Searches the 3x3 block of tiles around the tapped tile, taking the tile array as
			// rows of s_numOfTilesW tiles; indices outside the array are skipped.
			for (int n=0; n < 3; n++)
			{
				for (int m=0; m < 3; m++)
				{
					int curIdx = ((n-1)*s_numOfTilesW)+getTileIndex(mixels)+(m-1);
					if((curIdx >=0) && (curIdx < m_tileArray.length))
					{
						TileData curTile = m_tileArray[curIdx];
						// Each tile's object table is searched from slot 6 down to 0.
						for(int k = 6 ;k > -1;k--)
						{
							findSelectedObjectInList(currSelectionList, (MapObjectLocation[])curTile.m_mapObjectsTable[k] , m_mapObjWithinListSquareRadius, x, y ,m_zoomLevel ,m_topLeftXY);							
						}
                        // if overview is on, find among CR's as well, or else, ignore them
                        if (AppSettings.V_communityShowReportsOnOverviewMap)
                        {
                            for(int k  = 0; k < curTile.m_genericLayers.length; k++)
                            {
                                findSelectedObjectInList(currSelectionList, curTile.m_genericLayers[k].m_locations , m_mapObjWithinListSquareRadius, x, y, m_zoomLevel ,m_topLeftXY);   
                            }                                       
                        }
					}
				}
			}
		
			
			
			// Selected, pinched and focused objects are added too when close enough, unless
			// already found in the lists above.
			if (m_selectedMapObj != null && m_selectedMapObj.getLoc().m_type != 21)
			{
				if (!currSelectionList.contains(m_selectedMapObj) && m_selectedMapObj.getPixelSquareDistance(x, y, m_zoomLevel,m_topLeftXY) < m_mapObjWithinListSquareRadius)
				{
					currSelectionList.addElement(m_selectedMapObj);
				}
			}
			if (m_pinchedMapObj != null && !currSelectionList.contains(m_pinchedMapObj) && (m_pinchedMapObj.getPixelSquareDistance(x, y, m_zoomLevel,m_topLeftXY) < m_mapObjWithinListSquareRadius))
			{
				currSelectionList.addElement(m_pinchedMapObj);
			}

            if (m_focusedMapObj != null && !currSelectionList.contains(m_focusedMapObj) && m_focusedMapObj.getLoc().m_type != 21)
            {
                if (m_focusedMapObj.getPixelSquareDistance(x, y, m_zoomLevel, m_topLeftXY) < m_mapObjWithinListSquareRadius)
                    currSelectionList.addElement(m_focusedMapObj);   
            }
		}
		
		// Picks the nearest candidate. A forced tap with several candidates also builds a
		// selection list of those within the selection-list radius; it is kept only if it holds
		// two or more.
		int size  = currSelectionList.size();
		int bestSquareRadius = Integer.MAX_VALUE;
		// True only for forced taps when no list is active, so a list is never rebuilt while it is
		// being cycled.
		boolean shouldCreateSelectionList = forceGetLocation && !m_useSelectionList && size > 1;
		if(shouldCreateSelectionList)
		{
			m_selectionList = new Vector();
		}
		for(int i =0;i <size;i++)
		{
			MapObjectLocation currObj = (MapObjectLocation)currSelectionList.elementAt(i);
			int currSquareRadius = currObj.getPixelSquareDistance(x, y, m_zoomLevel,m_topLeftXY);  
			if( currSquareRadius < bestSquareRadius)
			{
				bestSquareRadius = currSquareRadius;
				bestObj = currObj;
			} 
			if(shouldCreateSelectionList && currSquareRadius < m_selectionListSquareRadius)
			{
				m_selectionList.addElement(currObj);
			}	
		}
		if(shouldCreateSelectionList)
		{
			if(m_selectionList.size() >1)
			{
				m_selectionListX = x;
				m_selectionListY = y;
				m_useSelectionList = true;
			}
			else
			{
				m_selectionList.removeAllElements();
				m_selectionList = null;
			}
		}
		if(bestObj != null)
		{
			// The returned object leaves the list, so the next tap near the same point returns the
			// next nearest. Example: objects at 3, 5 and 8 px give 3 on the first tap, 5 on the
			// second, and 8, which also drops the list, on the third.
			if(m_useSelectionList && forceGetLocation)
				m_selectionList.removeElement(bestObj);
		}
		else // create an object out of the current location
		{
			// Nothing near a forced tap: a location of type 1 at the tapped mixels is wrapped in a
			// map object of type 113.
			if(forceGetLocation)
			{
				Location  loc = new Location((byte) 1);
				loc.m_xyMixels = mixels;
				loc.populateLatLon();
				TileID tileId = new TileID(x, y, (short)m_zoomLevel);
				bestObj = new MapObjectLocation((byte) 113,loc,tileId);
			}
			else
			{
				bestObj = null;
			}
		}
		return bestObj;
		
	}

	
	/**
	 * Appends every non-null object of the array closer than the squared tolerance, scanning from
	 * the last element to the first; a null array adds nothing.
	 */
	private void findSelectedObjectInList( Vector resultVector ,MapObjectLocation[]  list, int squareTolerance,int x, int y, int zoomLevel, long topLeftXY )
	{ 
		if (list != null)
		{
			for(int j = list.length-1;j >= 0 ;j--)
			{
				MapObjectLocation obj = list[j];
				if(obj != null && obj.getPixelSquareDistance(x, y, zoomLevel, topLeftXY) < squareTolerance)
				{
					resultVector.addElement(obj);
				}	
			}
		}
	}
	public int getzoomLevel()
	{
		return  m_zoomLevel;
	}

	/**
	 * Moves the map just enough that a balloon of the given tip size at loc fits inside the
	 * paddings. Up to x_range of horizontal overflow is taken by shifting the balloon leg,
	 * reported through setLegDeltaX, and only the rest moves the map.
	 */
	public void moveMapToFitBalloonInScreen(Location loc,int widthOfTipInPixels,int heightOfTipInPixels, int x_range)
	{
	    if(!loc.isValid()) 
	    	loc.populateLatLon();
	   	int locX = GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels);
	    int locY = GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels);
	    long currentLocXYInPixels = GeomUtils.mixelToPixel(locX, locY, m_zoomLevel, m_topLeftXY);
	    int locXInPixel = GeomUtils.GeoPair_getXOrLon(currentLocXYInPixels);
		int locYInPixel = GeomUtils.GeoPair_getYOrLat(currentLocXYInPixels);
	    
	    
		int currentCenterXInPixels = m_width>>1;
	    int currentCenterYInPixels = m_height>>1;
	    
	    int newCenterXInPixels = currentCenterXInPixels;
	    int newCenterYInPixels = currentCenterYInPixels;

	    int xOffSet = 0;
	    int legDeltaX = 0;
	    
	    // Horizontal fit example: width 320, right padding 10, loc at x 300, tip 60 wide gives 330
	    // > 310, so the overflow is 20; with x_range 15 the leg shifts 15 and the center moves 5
	    // px right.
	    int halfWidthOfTipInPixels = widthOfTipInPixels>>1;
	    
	    if(locXInPixel + halfWidthOfTipInPixels > m_width - m_rightPadding)
	    {
	    	legDeltaX = (locXInPixel + halfWidthOfTipInPixels) - (m_width - m_rightPadding);
	    	if(legDeltaX > x_range)
	    	{
	    		xOffSet = legDeltaX - x_range;
	    		legDeltaX = x_range;
	    	}	
	    	newCenterXInPixels+=xOffSet;
	    }
	    else if((locXInPixel - halfWidthOfTipInPixels) < m_leftPadding)
	    {
	    	// Left overflow is measured the same way, but the leg shift is sent as a negative
	    	// value and the center moves left.
	    	legDeltaX = m_leftPadding + halfWidthOfTipInPixels - locXInPixel;
	    	if(legDeltaX > x_range)
	    	{
	    		xOffSet = legDeltaX - x_range;
	    		legDeltaX = -x_range;
	    	}	
	    	else
	    		legDeltaX = -legDeltaX;
	    	newCenterXInPixels-=xOffSet;
	    }
	    
	    // The top check allows for the full tip height above the point; the bottom check only
	    // keeps the point itself above the bottom padding.
	    if((locYInPixel - heightOfTipInPixels) < m_topPadding)
	    {
	    	int yOffSet = m_topPadding + heightOfTipInPixels - locYInPixel;
	    	newCenterYInPixels-=yOffSet;
	    }
	    else if(locYInPixel > m_height-m_bottomPaddding)
	    {
	    	int yOffSet = m_bottomPaddding - (m_height - locYInPixel);
	    	newCenterYInPixels+=yOffSet;
	    }
	    if (m_mapEventsListener != null)
	    	m_mapEventsListener.setLegDeltaX(legDeltaX);
	    	
	    // Nothing to move, so the listener is told at once that the move is finished; otherwise
	    // moveMapToNewLoc handles the move.
	    if((newCenterXInPixels == currentCenterXInPixels) && (newCenterYInPixels == currentCenterYInPixels))
        {
            if (m_mapEventsListener != null)
                m_mapEventsListener.jumpOrSlideToNewLocFinished();
        }
	    else 
	    {
		    long geoPairNewCenterInMixels = GeomUtils.pixelToMixel(newCenterXInPixels,newCenterYInPixels,m_zoomLevel, m_topLeftXY);
		    Location newLoc = new Location();
		    newLoc.m_xyMixels = geoPairNewCenterInMixels;
		    newLoc.populateLatLon();
		    
		    moveMapToNewLoc(newLoc, (byte) 1);
	    }
	    
	}
	
	/**
	 * Moves the center by a pixel offset: the current center is converted to pixels, offset, and
	 * converted back to mixels at the current zoom.
	 */
	public void moveMapToOffset(int offsetX, int offsetY, boolean jumpImidiately)
	{
        Location centerLoc = m_currentLocation;
        if (!centerLoc.isValid()) 
	    	centerLoc.populateMixels();
        long centerPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels),GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels), 
				m_zoomLevel, m_topLeftXY);
        int currentCenterXInPixels = GeomUtils.GeoPair_getXOrLon(centerPix);
        int currentCenterYInPixels = GeomUtils.GeoPair_getYOrLat(centerPix);
        int newCenterXInPixels = currentCenterXInPixels+offsetX;
        int newCenterYInPixels = currentCenterYInPixels+offsetY;
        long geoPairNewCenterInMixels = GeomUtils.pixelToMixel(newCenterXInPixels,newCenterYInPixels,m_zoomLevel, m_topLeftXY);
        Location newLoc = new Location();
        newLoc.m_xyMixels = geoPairNewCenterInMixels;
        newLoc.populateLatLon();
        moveMapToNewLoc(newLoc, (byte) 1, jumpImidiately);
	}

	/**
	 * Marks the location as fresh in the repository before starting pin animations; a null
	 * location does nothing.
	 */
	public void startPinAnimation(Location loc)
	{
		if (loc != null)
		{
			m_app.m_locationRepository.setFreshInRep(loc);
			setPinAnimations();
		}
	}
	
	/**
	 * Hides the pinched object from normal painting while it is animating, or when it is a manual
	 * origin or destination; paintExtraMapObjects draws it on top instead.
	 */
	protected boolean shouldPaintMapObject(boolean isManualOrigOrDest, MapObjectLocation mapObjectLocation)
	{
		return !(((isManualOrigOrDest || m_locsAnimInProgress) &&
				  m_pinchedMapObj != null && m_pinchedMapObj.equals(mapObjectLocation)));
	}
	protected boolean shouldPaintSearchResults(MapObjectLocation mapObjectLocation)
	{
		return !(m_locsAnimInProgress && m_pinchedMapObj != null && m_pinchedMapObj.equals(mapObjectLocation));
	}
	protected boolean shouldPaintCommercials(MapObjectLocation mapObjectLocation)
	{
		return !(m_locsAnimInProgress && m_pinchedMapObj != null && m_pinchedMapObj.equals(mapObjectLocation));
	}
	
	/**
	 * Visible area in mixels is pixels shifted by the zoom level: width 240 at zoom 3 spans 1920
	 * mixels. The center is then rebuilt from the returned top-left, so center and corner stay
	 * consistent even if that call moved the corner.
	 */
	protected void setTopLeftMixels()
	{
		int mapMixW = m_width<<m_zoomLevel;
		int mapMixH = m_height<<m_zoomLevel;
		int left = GeomUtils.GeoPair_getXOrLon(m_currentLocation.m_xyMixels) - (mapMixW>>1);
		int top = GeomUtils.GeoPair_getYOrLat(m_currentLocation.m_xyMixels) - (mapMixH>>1);
		m_topLeftXY =GeomUtils.GeoPair_setTopLeftMixels(left, top, mapMixW, mapMixH);
		
		m_currentLocation.m_xyMixels = GeomUtils.GeoPair_setMixels(GeomUtils.GeoPair_getXOrLon(m_topLeftXY)+(mapMixW>>1), 
																   GeomUtils.GeoPair_getYOrLat(m_topLeftXY)+(mapMixH>>1));
	}

	/**
	 * Arrow keys start key panning, which shows the cursor and reports a drag start; any other key
	 * ends key panning. The key is then passed to the base class.
	 */
	public boolean keyPressed(int keyCode) 
	{
		boolean doMove = false;
		m_startedDragging = false;
		if(keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW || keyCode == AScreen.TM_LEFT_ARROW
			|| keyCode == AScreen.TM_RIGHT_ARROW)
		{
			doMove = true;
		}
		if(doMove)
		{
			if(m_mapEventsListener != null)
			{
				m_mapEventsListener.onMapDraggedStart();
			}
		}
		setPanningWithKeyPad(doMove);
		return super.keyPressed(keyCode);
	}
	
	protected void paintCursor(Graphics gr)
	{
		if(m_panWithKeyPad)
			super.paintCursor(gr);
	}
	
	/**
	 * Reports a drag end for every released key, arrow or not.
	 */
	public boolean keyReleased(int keyCode)
	{
		boolean res = super.keyReleased(keyCode);
		if(m_mapEventsListener != null)
		{
			m_mapEventsListener.onMapDraggedEnd();
		}
		return res;
	}

	/**
	 * Puts locations on the map as objects of type 118, sorted by y. With showOnlyInScreen, only
	 * those strictly inside the screen are kept, so points on the edge pixel rows or columns are
	 * dropped.
	 */
	public Vector setResultsOnMap(Vector locationsToSet, boolean showOnlyInScreen)
	{
	    Vector locationsToReturn;

		if (showOnlyInScreen)
		{
	        locationsToReturn = new Vector();
			for(int i = 0; i < locationsToSet.size(); i++)
			{
				Location loc = (Location) locationsToSet.elementAt(i);
				long locXYpix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels),GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels),m_zoomLevel,m_topLeftXY);
				int x = GeomUtils.GeoPair_getXOrLon(locXYpix);
				int y = GeomUtils.GeoPair_getYOrLat(locXYpix);
				if (x > 0 && x < m_width && y > 0 && y < m_height)
					locationsToReturn.addElement(loc);
			}
		}
		else
		{
			locationsToReturn = locationsToSet;
		}
		
		locationsToReturn = sortLocationsByYValue(locationsToReturn);
		
		setMapObjectByType(locationsToReturn, (byte) 118);
		invokeUpdateSoon();
		
		return locationsToReturn;
	}

	
	/**
	 * Pinch move: turns the new finger span into a fractional zoom in units of 10000 per level and
	 * accepts the new pointer positions only while that stays between levels 0 and 15. Otherwise
	 * the last accepted positions stay, and the preview stops growing or shrinking.
	 */
	public void pointerDragged(int[] x, int[] y)
	{
		if(m_interactiveMode == 2)
		{
    		swapMultiPointerArrays(x, y);
    		Dimension d = scaleMultyTouchImageByDistanceRelative(x, y);
    		int w = d.getWidth();
    		int h = d.getHeight();
    		
    		// Example: a preview half the screen width gives m_width*10000/w = 20000; with the
    		// height the same, max(20000, 20000) - 10000 = 10000, one level higher than at press
    		// time. A preview twice the width gives min(-20000, -20000) + 10000 = -10000.
    		int zoomByW;
    		if(m_width>w) zoomByW = m_width*10000/w;
    		else zoomByW = -(w*10000)/m_width;
    		int zoomByH;
    		if(m_height>h) zoomByH =m_height*10000/h;
    		else zoomByH = -(h*10000)/m_height;
    		
    		int zoomBy;
    		if(zoomByW <0 && zoomByH <0)
    		{
    			zoomBy = Math.min(zoomByW, zoomByH)+10000;
    		}
    		else
    		{
    			zoomBy = Math.max(zoomByW, zoomByH)-10000;
    		}
    		
    		long newZoom = (m_zoomLevelAtScalePressed*10000) + zoomBy ; 
    		
    		if(newZoom >= 0 && newZoom <= 150000L)
    		{
    			m_multiPointerX = x;
    			m_multiPointerY = y;
    		}	
    		// Set even when the positions were rejected, so paint keeps showing the preview.
    		m_multiPointerState = 3;
    		if(m_comp != null)
    		{
    			m_comp.repaint();
    		}
		}
		
	}

	
	/**
	 * Starts a pinch (also called by animate). Unless a committed zoom is still waiting for tiles
	 * (state 4), pan offsets are cleared and the current zoom level becomes the base for the
	 * scale.
	 */
	public void pointerPressed(int[] x, int[] y)
	{
		if(m_interactiveMode == 2)
		{
		    //reset list pointers 
            if(m_mapEventsListener != null)
            {
            	m_calcLocOnTap = false;
            	m_mapEventsListener.resetZoomBarState(true);
                m_mapEventsListener.onMapTap(null, true);
            }
            if(m_multiPointerState != 4)
            {
                m_scaledPanX = 0;
                m_scaledPanY = 0;
                m_unScaledPanX = 0;
                m_unScaledPanY = 0;
                m_multiTouchParams = null;
                m_firstPaintWhileMultiZoomDone = false;
                m_zoomLevelAtScalePressed = getzoomLevel();
            }
        
			m_multiPointerX = x;
			m_multiPointerY = y;
			swapMultiPointerArrays(m_multiPointerX, m_multiPointerY);
			// The pressed arrays are allocated once and copied into, so later drags that sort
			// their own arrays do not change the baseline.
			if(m_multiPointerPressedX == null)
			{
				m_multiPointerPressedX = new int[2];
				
			}
			if(m_multiPointerPressedY == null)
			{
				m_multiPointerPressedY = new int[2];
			}
			m_multiPointerPressedX[0] = m_multiPointerX[0];
			m_multiPointerPressedX[1] = m_multiPointerX[1];
			m_multiPointerPressedY[0] = m_multiPointerY[0];
			m_multiPointerPressedY[1] = m_multiPointerY[1];
			
			m_multiPointerState = 1;
			
			if(m_comp != null)
			{
				m_comp.repaint();
			}
		}
	}
	
	/**
	 * Marks the pinch released (state 2); the next paint commits the zoom. Arrays with fewer than
	 * two entries leave the last accepted positions in place.
	 */
	public void pointerReleased(int[] x, int[] y)
	{
		if(m_interactiveMode == 2)
		{
			if(x.length > 1 && y.length > 1)
			{
				m_multiPointerX = x;
				m_multiPointerY = y;
				swapMultiPointerArrays(m_multiPointerX, m_multiPointerY);
			}	
			
			m_multiPointerState = 2;
			if(m_comp != null)
				m_comp.repaint();
			if(m_mapEventsListener != null)
			{
				m_mapEventsListener.resetZoomBarState(false);
			}
		}	
	}
	
	
	/**
	 * Sorts x and y separately, in place in the caller's arrays, so index 0 holds the smaller
	 * value. The span is then the bounding box of the two fingers, whichever finger is which.
	 */
	private void swapMultiPointerArrays(int[] x, int[] y)
	{
		if(x[0] > x[1])
		{
			int tmpVal = x[0];
			x[0] = x[1];
			x[1] = tmpVal;
		}
		if(y[0] > y[1])
		{
			int tmpVal = y[0];
			y[0] = y[1];
			y[1] = tmpVal;
		}
	}
	
	
	
	
	/**
	 * Painting happens in paint(Graphics, Rectangle).
	 */
	public void paint(Graphics g)
	{
		
	}
	/**
	 * Draw the map on the screen, or the scaled map image while multi-touch zooming.
	 * @param gr
	 * @param rect
	 */
	public void paint(Graphics gr, Rectangle rect)
	{
		
		// States 1 to 3 draw the scaled snapshot; state 4 draws the held image until tiles arrive;
		// state 0 paints the map normally.
		if(m_multiPointerState != 0)
		{
		    int clipX = gr.getClipX();
            int clipY = gr.getClipY();
            int clipW = gr.getClipWidth();
            int clipH = gr.getClipHeight();
            if(m_multiPointerState == 3 || m_multiPointerState == 2 || m_multiPointerState == 1)
		    {
		        clearScreenForZoom(gr, clipX, clipY, clipW, clipH);
		        paintWhileMultiZoom(gr, rect);
		    }
		    else if(m_multiPointerState == 4)
		    {
		        paintWhileMultiZoomTilesArrive(gr, rect);
		    }
		}
		else
		{
			super.paint(gr, rect);
	    }
	}
	
	
	
	/**
	 * The tiles are painted into a snapshot once, and each frame draws it centered at the size
	 * given by the finger distance plus pan. On release it rounds to whole zoom levels and either
	 * commits the zoom or resets.
	 */
	private void paintWhileMultiZoom(Graphics gr, Rectangle rect)
	{
        boolean shouldPaintTiles = false;
        
		if(m_multiTouchNotScaledImg == null)
		{
			m_multiTouchNotScaledImg = Image.createImage(m_width, m_height);
			shouldPaintTiles = true;
		}	
			
		Object multiTouchScaledObject; 
		Image multiTouchImg= m_multiTouchNotScaledImg;
		Graphics multiTouchGraphics = multiTouchImg.getGraphics();
		
		if(shouldPaintTiles)
	    {
	        // paint the tiles once into the unscaled image
	       super.paint(multiTouchGraphics, rect, true);
	    }
        
        m_firstPaintWhileMultiZoomDone = true;
		
		int x1, y1, w1, h1, x2, y2, w2, h2;
		Dimension d = scaleMultyTouchImageByDistanceRelative(m_multiPointerX, m_multiPointerY);
		int w = d.getWidth();
		int h = d.getHeight();
	    
		// Pans made while double-tap zooming are in unscaled pixels, so they are scaled by the
		// preview factor before the pinch pan is added.
		int panX = m_unScaledPanX*w/m_width+m_scaledPanX;
		int panY = m_unScaledPanY*h/m_height+m_scaledPanY;
        
        x1 = 0;
        y1 = 0;
        w1 = m_width;
        h1 = m_height;
        x2 = ((m_width-w)>>1) +panX;
        y2 = ((m_height-h)>>1) + panY;	
        w2 = w;
        h2 =  h;
    	// The drawImage result is kept because, when it is an Image, it is reused as the held
    	// image after a committed zoom.
    	multiTouchScaledObject = gr.drawImage(multiTouchImg, 
							              x1, y1, w1, h1,
							              x2, y2, w2, h2);
		// Same ratio as during dragging but in percent. Rounding example: 200 gives (200-50)/100 =
		// 1 level up; 125 gives 0 and resets; -200 gives -150/100 = -1, as Java division truncates
		// toward zero.
		if(m_multiPointerState == 2)
		{
			
			int zoomByW;
    		if(m_width>w) zoomByW = m_width*100/w;
    		else zoomByW = -(w*100)/m_width;
    		int zoomByH;
    		if(m_height>h) zoomByH =m_height*100/h;
    		else zoomByH = -(h*100)/m_height;
    		
    		int zoomBy;
    		if(zoomByW <0 && zoomByH <0)
    		{
    			zoomBy = Math.min(zoomByW, zoomByH);
    		}	
    		else
    		{
    			zoomBy = Math.max(zoomByW, zoomByH);
    		}	
    		if(zoomBy != 0)
    		{
        		if(zoomBy > 0)
        			zoomBy = (int)((zoomBy - ZOOM_BY_PRECISION_FACTOR/2)/ZOOM_BY_PRECISION_FACTOR);
        		else
        			zoomBy = (int)((zoomBy + ZOOM_BY_PRECISION_FACTOR/2)/ZOOM_BY_PRECISION_FACTOR);
		    	int newZoom = m_zoomLevelAtScalePressed+zoomBy;
				// Clamped to levels 0 to 15, the range pointerDragged allows.
				if(newZoom > 15)
				{
				    newZoom = 15;
				}   
				else if(newZoom<0)
				{
				    newZoom = 0;
				}	
			    if(newZoom != m_zoomLevelAtScalePressed)
			    {
				    onZoom(newZoom);
	                m_allTilesWerePainted = false;
				    m_multiPointerState = 4;
					if(multiTouchScaledObject != null && multiTouchScaledObject instanceof Image)
					{
						m_multiTouchScaledImg = (Image) multiTouchScaledObject;
					}
					else
					{
						m_multiTouchScaledImg = null;
						m_multiTouchScaledImg = Image.createImage(m_width, m_height);
		                Graphics multiTouchScaledGraphics = m_multiTouchScaledImg.getGraphics();
		                clearScreenForZoom(multiTouchScaledGraphics, 0, 0, m_width, m_height);
				    
	                    // Each level halves or doubles the image, so the held image is redrawn at
	                    // the exact power-of-two size for the change: one level up draws the
	                    // snapshot at half width and height.
	                    int zoomDiff = newZoom - m_zoomLevelAtScalePressed;
	                    
	                    if(zoomDiff > 0)
	                        w2 = m_width>>zoomDiff;
	                    else 
	                        w2 = m_width<<(-zoomDiff);
	                    
	                    if(zoomDiff > 0)
	                        h2 = m_height>>zoomDiff;
	                    else
	                        h2 = m_height<<(-zoomDiff);

						panX = m_unScaledPanX*w/m_width+m_scaledPanX;
						panY = m_unScaledPanY*h/m_height+m_scaledPanY;
	    				 
						x1 = 0;
	    		        y1 = 0;
	    		        w1 = m_width;
	    		        h1 =  m_height;
	    		        x2 = ((m_width-w2)>>1) +panX;
	    		        y2 = ((m_height-h2)>>1) + panY;
	    		        m_multiTouchParams = new int[2];
	    		        m_multiTouchParams[0] = w2;
	    		        m_multiTouchParams[1] = h2;
						
	    		        multiTouchScaledGraphics.drawImage(multiTouchImg, 
	    	                    x1, y1, w1, h1,
	    	                    x2, y2, w2, h2);

	                    // The base class paints whatever tiles are ready at the new zoom over the
	                    // scaled snapshot; pans and the base zoom are then reset so a further
	                    // pinch starts from this image.
	                    super.paint(multiTouchScaledGraphics, null, true);
		    		        m_scaledPanX =0;
	                        m_scaledPanY = 0;
	        				m_unScaledPanX = 0; 
							m_unScaledPanY = 0;
	                        m_zoomLevelAtScalePressed = getzoomLevel();
	
	                        m_multiTouchNotScaledImg = m_multiTouchScaledImg ;
	                        m_firstPaintWhileMultiZoomDone = false;
					}	
			    }
			    else
			    {
			        resetMultiZoom();
			    }    
    		}	
    		else
    		{
    			resetMultiZoom();	
    		}		
    		if(m_comp != null)
    			m_comp.repaint();
		}
	}	

	/**
	 * After a zoom is committed, draws the held image with the pan and lets the base class paint
	 * tiles over it until m_allTilesWerePainted is set; then it returns to normal painting and
	 * repaints.
	 */
	private void paintWhileMultiZoomTilesArrive(Graphics gr, Rectangle rect)
	{
	    if(!m_allTilesWerePainted && (m_multiTouchScaledImg != null  ||  m_multiTouchNotScaledImg != null))
		{
		        clearScreenForZoom(gr, 0, 0, m_width, m_height);
		        
		    	if (m_multiTouchScaledImg != null ) 
		        {
		        	int panX = (m_unScaledPanX*m_multiTouchParams[0])/m_width + m_scaledPanX; 
		        	int panY = (m_unScaledPanY*m_multiTouchParams[1])/m_height + m_scaledPanY;
		        	gr.drawImage(m_multiTouchScaledImg, panX, panY);
		        }
		    	else
		    	{
		    		gr.drawImage(m_multiTouchNotScaledImg, m_multiTouchParams[0], m_multiTouchParams[1], 
									m_multiTouchParams[2], m_multiTouchParams[3], m_multiTouchParams[4],
									m_multiTouchParams[5], m_multiTouchParams[6], m_multiTouchParams[7]);
		    	}	
		    	super.paint(gr, rect);
		    if(m_allTilesWerePainted)
		    {
		        resetMultiZoom();
		        if(m_comp != null)
		    	    m_comp.repaint();
		    }		
		}
		else
		{
		    resetMultiZoom(); 
		    if(m_comp != null)
        	    m_comp.repaint();
		}	
		
	}
	/**
	 * Clears the area by tiling the background image from its top-left corner in steps of the
	 * image size, or by filling with the theme color.
	 */
	private void clearScreenForZoom(Graphics graphics, int x, int y, int w, int h)
	{
	    if(m_zoomPaintEmptyTiles && TileData.m_backGroundImg != null)
	    {
	        int imgW = TileData.m_backGroundImg.getWidth();
	        int imgH = TileData.m_backGroundImg.getHeight();
	        for(int i = x; i < x + w; i+=imgW)
	        {
	            for(int j = y; j < y + h; j+=imgH)
	                graphics.drawImage(TileData.m_backGroundImg, i,j);
	        }
	    }
	    else
	    {
	        graphics.setColor(m_zoomBgColor);
	        graphics.fillRect(x, y, w, h);
	    }
	}
	
	/**
	 * A size change clears the cached diagonal so the pinch scale uses the new size.
	 */
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		m_screenDiagonal = 0;
	}

	/**
	 * We take the current delta from x0, y0, x1, y1, and scale the image accordinly by comparing it to the screen diagonal.
	 * @return the new wdith and height only
	 */
	private Dimension scaleMultyTouchImageByDistanceRelative(int[] multiPointerX, int[] multiPointerY)
	{
		// Scale is the ratio of the current finger distance to the pressed distance, applied to
		// the screen diagonal and then split by the screen's aspect ratio. Example: 320x240 has
		// diagonal 400; going from 100 to 150 px apart gives 600, so the preview is 480x360.
		int newW = (multiPointerX[1] - multiPointerX[0]);
		int oldW = (m_multiPointerPressedX[1] - m_multiPointerPressedX[0]);
		int newH = (multiPointerY[1] - multiPointerY[0]);
		int oldH = (m_multiPointerPressedY[1] - m_multiPointerPressedY[0]);
		
		
		int newDist = (int)Math.sqrt((newW*newW)+(newH*newH)); 
		int oldDist = (int)Math.sqrt((oldW*oldW)+(oldH*oldH));
		if(m_screenDiagonal == 0)
		{       
		    m_screenDiagonal = (int)Math.sqrt((m_width*m_width)+(m_height*m_height));
		}	
		
		int relativeDist = (m_screenDiagonal*newDist/oldDist);
		int w = (m_width*relativeDist/m_screenDiagonal);
		int h = (m_height*relativeDist/m_screenDiagonal);
		// Kept at least 1x1 so later divisions by w and h cannot be by zero.
		if(w <= 0)
			w  = 1;
		if(h <= 0)
			h = 1;	
		return new Dimension(w, h);
	}
	
	/**
	 * Returns to normal painting and drops the snapshot images, so the next gesture paints fresh
	 * tiles.
	 */
	private void resetMultiZoom()
    {
	    m_multiPointerState =  0;
        m_multiTouchScaledImg = null;
        m_multiTouchNotScaledImg = null;
        m_multiTouchParams = null;
        m_isDoubleTapping = false;
        m_multiTouchParams = null;
        m_firstPaintWhileMultiZoomDone = false;
    }

			
	/**
	 * Zooms by one animated pinch: animate moves two synthetic pointers from a quarter to the
	 * screen edges (in) or back (out). Only a double tap stores the Motion ends, which turns on
	 * panning toward the tapped point.
	 */
	public void doZoom(boolean isZoomIn, boolean isDoubleTap) 
	{
		if(m_comp!=null)
		{
			int start;
			int end;
			if(isZoomIn)
			{
				start = ANIMATE_ZOOM_MULTIPLYER;
				end = 0;
			}	
			else
			{
				start = 0;
				end = ANIMATE_ZOOM_MULTIPLYER;
			}	
			m_firstZoomAanimate = true;
			if(isDoubleTap)
			{
				m_animateZoomMotionStartVal = start;
				m_animateZoomMotionEndVal = end;
			}
			else
			{
				m_animateZoomMotionStartVal = 0;
				m_animateZoomMotionEndVal =0;
			}	
			m_animateZoomMotion = Motion.createLinearMotion(start,  end, AppSettings.V_mapZoomDuration);
			((MapComponentTouch)m_comp).registerZoomAnimation(this);
			m_animateZoomMotion.start();
		}
	}
	
	/**
	 * Animation callback while registered with the map component: the first frame presses the
	 * synthetic pointers, middle frames drag them, and the finished Motion releases them. With no
	 * Motion it deregisters itself and returns false.
	 */
	public boolean animate()
	{
		boolean res = false;
		if(m_animateZoomMotion != null)
		{
			int val ;
			// Until the first preview paint, the Motion is restarted and its start value used, so
			// no progress is lost before anything is drawn.
			if(!m_firstPaintWhileMultiZoomDone)
			{
				m_animateZoomMotion.start();
				val = m_animateZoomMotion.getSourceValue();
			}
			else
				val = m_animateZoomMotion.getValue();
			boolean motionFinished = m_animateZoomMotion.isFinished();
			// Pointers sit at val/4 of the size from each edge: at val = 1000000 on a 320-wide
			// screen they are at 80 and 240; at 0 they are at 0 and 320, twice the distance, which
			// rounds to one level in.
			int[] yArr = new int[2];
			yArr[0] = ((m_height*val >>2)/ANIMATE_ZOOM_MULTIPLYER);
			yArr[1] = m_height-yArr[0];
			int[] xArr = new int[2];
			xArr[0] = ((m_width*val>>2)/ANIMATE_ZOOM_MULTIPLYER);
			xArr[1] = m_width- xArr[0];
			if(m_firstZoomAanimate)
			{
				m_doubleTapAccMoveX =0;
				m_doubleTapAccMoveY =0;
				m_zoomLevelAtScalePressed = getzoomLevel();
				pointerPressed(xArr, yArr);
				m_firstZoomAanimate = false;
				m_isDoubleTapping = true;
				if(m_mapEventsListener != null)
					m_mapEventsListener.resetZoomBarState(true);	
			}
			else if(motionFinished)
			{
				// Cleared before the release so the next call deregisters the animation.
				m_animateZoomMotion = null;
				pointerReleased(xArr, yArr);
			}
			else
			{
				pointerDragged(xArr, yArr);
			}	
			res = true;
			// pan towards the double-tapped point in proportion to the zoom animation progress
    		if(m_isDoubleTapping && m_firstPaintWhileMultiZoomDone && m_animateZoomMotionStartVal !=m_animateZoomMotionEndVal )
    		{
    			// d is progress from the start value, and the total is the full Motion span.
    			// Example: target 100 px, halfway (d = 500000 of 1000000) with 30 px already
    			// panned gives a move of 50 - 30 = 20.
    			double d;
    			if(m_animateZoomMotionStartVal< m_animateZoomMotionEndVal)
    			{
    				d = val- m_animateZoomMotionStartVal;
    			}
    			else
    			{
    				d = m_animateZoomMotionStartVal-val -m_animateZoomMotionEndVal;
    			}	
    			
    			double moveTotalDiff = Math.abs(m_animateZoomMotionEndVal - m_animateZoomMotionStartVal);
    			int xMove = (int)(((m_doubleTapMoveToX*d)/moveTotalDiff) - m_doubleTapAccMoveX);	
    			int yMove = (int)(((m_doubleTapMoveToY*d)/moveTotalDiff) - m_doubleTapAccMoveY);
    			m_doubleTapAccMoveX+=xMove ;
    			m_doubleTapAccMoveY+=yMove ;
    			if(xMove != 0 || yMove != 0)
    				goPanMap(xMove, yMove);
    		}	
		}
		else
		{
			if(m_comp != null)
			{
				((MapComponentTouch)m_comp).deregsterZoomAnimation(this);
			}	
			m_isDoubleTapping = false;	
		}	
		return res;
	}

    /**
     * While a pinch preview is shown, each pan is also recorded (with opposite sign) so the
     * preview image moves with the map; double-tap pans go to the unscaled offsets, others to the
     * scaled ones.
     */
    public void goPanMap(int xMove, int yMove)
    {
        if(m_multiPointerState != 0)
        {
        	if(m_isDoubleTapping)
        	{
        		m_unScaledPanX -= xMove;
        		m_unScaledPanY -= yMove;
        	}	
        	else
        	{
        		m_scaledPanX -= xMove;
        		m_scaledPanY -= yMove;
        	}	
        }	
        super.goPanMap(xMove,yMove);
    }

	public boolean shouldPaintPosAccuracyCircle()
	{
		return true;
	}
	
	/**
	 * Draws the selected and focused objects on top (neither of type 21, and a focused object of
	 * type 111 only when traffic is shown), then the pinched object last with context 2 so it is
	 * topmost.
	 */
	protected void paintExtraMapObjects(Graphics gr, byte context, boolean forcePaint)
	{
		boolean ballonDontPaint = true;
		
		
		if(ballonDontPaint || forcePaint)
		{
    		if (m_selectedMapObj != null && m_selectedMapObj.getLoc().m_type != 21)
    		{
    			paintSpecialMapObjectOnTop(gr, context, m_selectedMapObj);
    		}
    		
    		if (m_focusedMapObj != null 
    			&& m_focusedMapObj.getLoc().m_type != 21
    			&& (m_focusedMapObj.m_type != 111 || AppSettings.s_showTraffic))
    		{
    			paintSpecialMapObjectOnTop(gr, context, m_focusedMapObj);
    		}

            if (m_pinchedMapObj != null)
                paintSpecialMapObjectOnTop(gr, (byte) 2, m_pinchedMapObj);
	    }
	}
	
   
}
