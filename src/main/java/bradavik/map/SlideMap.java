/*
 * Draws one frame of a rotating, auto-zooming route map around the latest location result.
 * startRender first checks whether the location moved enough to need a new frame and stores it,
 * then drives goRender as a state machine. The steps run in order: azimuth, zoom and world window;
 * segment collection; roads by type; route overlay, maneuver arrow, speed cameras and 3D sky; then
 * POIs, car position and labels; and finally a call to notifyObserver. The maneuver slicers, the
 * last location and the zoom height persist between frames, so each frame's zoom and rotation are
 * eased from the previous one. Any Throwable thrown while rendering is caught and stored in
 * m_error, and m_state and m_renderingState are set to -1.
 */
package bradavik.map;

import bradavik.common.DeviceConst;
import bradavik.common.app.IAppServices;
import bradavik.common.lc.LCResult;
import bradavik.common.map.IMapObserver;
import bradavik.common.map.SlideMapTemplate;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.util.IntToObjMap;
import bradavik.common.util.Params;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Image;

final class SlideMap extends ASlideMap
{
	private IAppServices m_appServices;
	
	/**
	 * Caches POI pixel arrays by POI code. getPoiBitmap fills it on first use, so each icon's
	 * getRGB runs only once.
	 */
	private IntToObjMap	m_poiBitmaps;
	/**
	 * Step of goRender: 0 sets up the view, 2 collects segments, 3 rasters, 4 draws the overlays,
	 * 9 notifies. A caught error sets it to -1.
	 */
	private int			m_state;
	private int			m_dbgHold;
	private int			m_mapCounter;
	/**
	 * Visible map height in world units. It is kept across frames so calcZoomLevel can change it
	 * gradually, and it is clamped between m_wMinZoomHeight and m_wMaxZoomHeight.
	 */
	private int			m_wZoomHeight;
	/**
	 * Smallest zoom height allowed while the current maneuver is active; 0 means no extra limit.
	 * m_nextMinManZoom replaces it when the next maneuver is promoted.
	 */
	private int			m_minManZoom;
	private int			m_nextMinManZoom;
	private int			m_wMinZoomHeight;
	private int			m_wMaxZoomHeight;
	/**
	 * Distance to destination at which the zoom was last computed. Zooming in subtracts a share of
	 * the distance covered since then, and a negative value makes it step by a fixed 25 instead.
	 */
	private int			m_wMapDistToDest;
	/**
	 * Map rotation in degrees, 0 to 359. m_azimuthHeading is true when it equals the raw heading,
	 * and m_usePrevAzimuth turns on smoothing once one on-road frame has set it.
	 */
	private int			m_azimuth;
	private boolean		m_azimuthHeading;
	private boolean		m_usePrevAzimuth;
	private boolean		m_isOffRoad;
	/**
	 * When true, startRender may skip a frame if the new location is close to the one stored in
	 * the m_lc fields.
	 */
	private boolean		m_checkNewLC;
	private int			m_lcLinkId;
	private int			m_lcDistOnLink;
	private int			m_lcDistToDest;
	private int			m_lcHeading;
	private int			m_lcYLocation;
	private int			m_lcXLocation;
	/**
	 * The start and end slicers bracket the current maneuver, and the two "next" slicers hold the
	 * upcoming one. calcZoomLevel copies the next pair into the current pair when the vehicle gets
	 * near it or passes the current one.
	 */
	private SegSlicer	m_startManeuver;
	private SegSlicer	m_endManeuver;
	private SegSlicer	m_nextStartManeuver;
	private SegSlicer	m_nextEndManeuver;
	/**
	 * Set by fixSegType when walking the route from the previous first on-map link never reaches
	 * the current link.
	 */
	private boolean		m_UDidNotFollow;
	private boolean		m_showManLabel;
	private SpeedCamEvent m_pOneSpeedCam;
	
	/**
	 * The 3D toggle changes the usable viewport, so the zoom limits and maneuver icon sizes are
	 * recomputed after the base class applies it.
	 */
	@Override
	int setView3D(boolean set, int tilt)
	{
		int rValue = super.setView3D (set, tilt);
		calcMinMaxZoom ((SlideMapTemplate)m_pTemplate);
		
		return rValue;
	}
	
	
	/**
	 * Sets the zoom range and maneuver icon sizes. The minimum height is scaled up for narrow
	 * viewports. For a 2D 240x320 screen the minimum is 160*320/240 = 213. In 3D the maximum
	 * becomes 500*110/100 = 550. The minimum is always capped at 320.
	 */
	private final void calcMinMaxZoom (SlideMapTemplate pTmpl)
	{
		m_wMaxZoomHeight = 500;
		m_wMinZoomHeight = 160;
		// Start icons are square, with a side equal to the route stroke width. End icons take the
		// template's arrow size.
		m_startManeuver.m_iconWidth = m_nextStartManeuver.m_iconWidth = pTmpl.m_routeWidth;
		m_startManeuver.m_iconHeight = m_nextStartManeuver.m_iconHeight = m_startManeuver.m_iconWidth;
		m_endManeuver.m_iconWidth = m_nextEndManeuver.m_iconWidth = pTmpl.m_arrowWidth;
		m_endManeuver.m_iconHeight = m_nextEndManeuver.m_iconHeight  = pTmpl.m_arrowHeight;

		if (m_v3dActive)
		{
			m_wMaxZoomHeight = m_wMaxZoomHeight * 110 / 100;
			if (m_v3dXmin < m_pixHeight)
				m_wMinZoomHeight = m_wMinZoomHeight * m_pixHeight / m_v3dXmin;
		}
		else
		{
			if (m_pixWidth < m_pixHeight)
				m_wMinZoomHeight = m_wMinZoomHeight * m_pixHeight / m_pixWidth;
		}

		if (m_wMinZoomHeight > 320)
			m_wMinZoomHeight = 320;
	}
	
	/**
	 * Renders a frame for a location result, or for the stored location when pLCResult is null.
	 * offRoad forces a north-up view with 3D off. skipDraw runs collection without rastering or
	 * counting the frame.
	 */
	void startRender (LCResult pLCResult, IMapObserver pObserver, 
												boolean offRoad, boolean skipDraw)
	{
		m_error = null;
		m_dbgHold = 0;
		
		// A null result redraws at the stored location. It keeps the current off-road mode and
		// disables the skip test, so the full frame is rendered.
		if (pLCResult == null)
		{
			offRoad = m_isOffRoad;
			m_checkNewLC = false;
		}
			
		// Switching mode always forces a new frame. On leaving off-road mode, zoom restarts at 4/3
		// of the minimum, e.g. 160 gives 213.
		if (m_isOffRoad != offRoad)
		{
			m_checkNewLC = false;
			if (!offRoad)
				m_wZoomHeight = (m_wMinZoomHeight << 2) / 3;	// only on exit from off-road
		}
		m_isOffRoad = offRoad;
		// 3D is pushed off for off-road frames. Every exit from this method then calls popV3d
		// exactly once: both early returns and the final line after the try/catch.
		if (m_isOffRoad)
		{
			skipDraw = false;			// do not skip raster in off-road
			super.pushV3d (false);
		}
		
		try
		{
			m_clipData.clearResults ();

			boolean needNewMap = true;
			// The skip test applies only when m_renderingState is 2. Off-road, a squared move
			// under 50 is skipped: dx=5, dy=4 gives 41 and is skipped, while 5,5 gives 50 and
			// redraws. On-road, a result without a link is skipped, and on the same link a redraw
			// needs more than 5 along the link or more than 3 degrees of wrapped heading change
			// (358 vs 2 gives 4, so it redraws). A different link always redraws.
			if (pLCResult != null && m_checkNewLC && m_renderingState == 2)
			{
				if (m_isOffRoad)
				{
					int dx = pLCResult.m_xPosition - m_lcXLocation;
					int dy = pLCResult.m_yPosition - m_lcYLocation;
					int dist2 = dx*dx + dy*dy;
					if (dist2 < 50)
						needNewMap = false;
				}
				else
				{
					if (pLCResult.m_linkID == 0)
						needNewMap = false;
					else if (pLCResult.m_linkID == m_lcLinkId)
					{
						int dist = pLCResult.m_distanceOnLink - m_lcDistOnLink;
						boolean leftTurn = true;
						int azimuthDiff = m_lcHeading - pLCResult.m_heading;
						if (azimuthDiff < 0)
						{
							azimuthDiff = -azimuthDiff;
							leftTurn = !leftTurn;
						}
						if (azimuthDiff > 180)
							azimuthDiff = 360 - azimuthDiff;
						if (dist > 5 || azimuthDiff > 3)
							needNewMap = true;
						else
							needNewMap = false;
					}
				}
			}
			
			if (!needNewMap)
			{
				super.popV3d ();
				return;
			}
				
			m_pObserver = pObserver;
			// m_mapCounter counts only frames that are actually drawn.
			if (!skipDraw)
				m_mapCounter++;
			
			m_error = null;
			m_state = 0;

			if (pLCResult != null)
			{
				m_lcLinkId = pLCResult.m_linkID;
				m_lcDistOnLink = pLCResult.m_distanceOnLink;
				m_checkNewLC = true;
				m_lcDistToDest = pLCResult.m_distanceToDestination;
				m_lcHeading = pLCResult.m_heading;
				m_lcXLocation = pLCResult.m_xPosition;
				m_lcYLocation = pLCResult.m_yPosition;
			}
				
			// With no link known, even after storing the result, nothing is rendered. This
			// includes a null result before any location was stored.
			if (m_lcLinkId == 0)
			{
				super.popV3d ();
				return;
			}

			m_pScanDraw.beReady ();
			m_timeNow = System.currentTimeMillis ();
			while (goRender (m_timeNow, skipDraw) == 0);

			m_pScanDraw.flash ();
		}
		catch (Throwable e)
		{
			e.printStackTrace ();
			m_state = -1;
			m_error = e;			
			m_renderingState = -1;
		}
			
		super.popV3d ();
	}


	/**
	 * Runs one state and returns 0, or returns -1 after notifying the observer. Every path reaches
	 * state 9, so the caller's loop ends.
	 */
	private final int goRender (long cycleStart, boolean skipDraw)
	{
		int  ret = 0;
		boolean notify = false;
		
		switch (m_state) 
		{
			// Clears the raster unless skipDraw is set. Off-road the map is drawn north-up and
			// smoothing restarts. On-road the smoothed heading sets the rotation around the stored
			// location.
			case 0 :
				if (!skipDraw)
					clearMap (null);

				initMapAction ();

				if (m_isOffRoad)
				{
					m_azimuth = 0;
					m_usePrevAzimuth = false;
				}
				else
				{
					fixMapAzimuth(m_lcHeading);
				}
				
				initMapAction (m_azimuth, m_lcXLocation, m_lcYLocation);

				calcZoomLevel ();
				setTransform ();
				setClipLimit ();
				
				m_state = 2;
				break;

			case 1 :
				goRasterPoly (cycleStart, skipDraw);
				m_state = 2;
				break;
				
			// With no segments clipped, rendering ends early and m_renderingState is set to 0.
			case 2 :
				if (goCollect (cycleStart))
					m_state = 3;
				else
				{
					m_state = 9;
					m_renderingState = 0;		// tell renderer to stop
				}
				break;

			// goRaster returns false when skipDraw is set, so no overlays are drawn in that case.
			case 3 :
				if (goRaster (cycleStart, skipDraw))
					m_state = 4;
				else
					m_state = 9;
				break;
				
			// Overlays are drawn only when collection produced objects and no error is pending.
			case 4 :
				if (m_error == null && m_clipData.m_objCount > 0)
				{
					if (m_showPois)
						goRasterPoi ();
					
					int x1CarPos = 0, x2CarPos = 0;
					int y1CarPos = 0, y2CarPos = 0;

					if (m_isOffRoad)
						gpsFixDraw(m_lcXLocation, m_lcYLocation, 
									m_pTemplate.m_maxRdWidth);
					else
					{
						int heading;
						
						// When the map uses a smoothed azimuth, the car keeps its raw heading. The
						// angle sent to the observer is therefore relative to the map rotation
						// m_wAngle.
						if (m_azimuthHeading)
							heading = m_azimuth;
						else
							heading = m_lcHeading;
									
						if (m_pObserver != null)
						{
							int xPos = m_lcXLocation;
							int yPos = m_lcYLocation;

							// The car's screen box is passed to label preparation. It stays all
							// zero when off-road, with no observer, or when the car is off screen;
							// in the off-screen case the observer gets -1 values.
							if (meters2Pixels (xPos, yPos))
							{
								int carAngel = heading - m_wAngle;
								m_pObserver.carPosition(m_x1Ret, m_y1Ret, carAngel);
								
								x1CarPos = m_x1Ret - (m_carIcon3d.m_wPix / 2);
								x2CarPos = m_x1Ret + (m_carIcon3d.m_wPix / 2);
								y1CarPos = m_y1Ret - (m_carIcon3d.m_hPix / 2);
								y2CarPos = m_y1Ret + (m_carIcon3d.m_hPix / 2);
							} 
							else
							{
								m_pObserver.carPosition(-1, -1, -1);
							}
						}
					}
					
					if (m_showLabels)
					{
						m_pMapLabels.prepareLabels (x1CarPos, y1CarPos, x2CarPos, y2CarPos);
						m_pMapLabels.drawFrames ();
					}
				}
				
				// A completed frame re-enables the skip test for the next startRender.
				m_checkNewLC = true;
				m_state = 9;
				notify = true;
				break;
				
			case 9:
				notify = true;
				break;
		}
		
		if (notify)
		{
			notifyObserver (m_error, skipDraw);
			m_dbgHold++;
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Eases the map rotation toward a new heading. Take the previous value 90 and a new value 150:
	 * the difference is 60, to the right, and inside 10..170 it becomes 10+(60-10)/2 = 35, capped
	 * by maxChange, giving 125. Differences of 10 or less, or 170 or more, jump straight to the
	 * new heading.
	 */
	private final void fixMapAzimuth(int azimuth)
	{
		if (m_usePrevAzimuth)
		{
			int maxChange = MapRender.MAX_AZIMUTH_CHANGE;
			
			int azimuthDiff = m_azimuth - azimuth;
			boolean leftTurn = true;
			if (azimuthDiff < 0)
			{
				azimuthDiff = -azimuthDiff;
				leftTurn = !leftTurn;
			}
			
			// Wrapping picks the short way round and flips the direction. Previous 10 and new 350
			// gives 340, which becomes 20 to the left; the step of 15 then gives -5, which becomes
			// 355.
			if (azimuthDiff > 180)
			{
				azimuthDiff = 360 - azimuthDiff;
				leftTurn = !leftTurn;
			}

			// visual type 4 is a roundabout
			if (m_pRepository.getSegmentVisualType (m_lcLinkId) == 4)
			{
				// On roundabout links the limit drops to 2/3 of its value and then grows by half
				// or doubles, depending on turn direction and driving side. With a limit of 30
				// this gives 20, and then 30 or 40.
				maxChange = (maxChange * 2) / 3;
				if (m_pRepository.isRightDrivingSide ())
				{
					if (leftTurn)
						maxChange += (maxChange >> 1);
					else
						maxChange <<= 1;	
				}
				else
				{
					if (!leftTurn)
						maxChange += (maxChange >> 1);
					else
						maxChange <<= 1;	
				}
			}
			
			int newAzimuth = azimuth;
			if (azimuthDiff > 10 && azimuthDiff < 170)
			{
				azimuthDiff = 10 + ((azimuthDiff - 10) >> 1);
				if (azimuthDiff > maxChange)
					azimuthDiff = maxChange;
					
				newAzimuth = m_azimuth;
				if (leftTurn)
				{
					newAzimuth -= azimuthDiff;
					if (newAzimuth < 0)
						newAzimuth += 360;
				}
				else
				{
					newAzimuth += azimuthDiff;
					if (newAzimuth >= 360)
						newAzimuth -= 360;
				}
			}
			
			m_azimuth = newAzimuth;
			// After a smoothed frame the azimuth is treated as not equal to the raw heading, even
			// if the two happen to match.
			m_azimuthHeading = false;
		}
		else
		{
			m_azimuth = azimuth;
			m_azimuthHeading = true;
		}
		
		m_usePrevAzimuth = true;

		if (m_pObserver != null)
			m_pObserver.mapRotate (m_azimuth);

	}

	/**
	 * Off-road uses the maximum height, and no link uses the midpoint. On-road, the map zooms in
	 * while approaching or inside the current maneuver and zooms out by the template step
	 * otherwise. The next maneuver is promoted when there is no current one, when it is within 120
	 * and differs, once the vehicle is more than 10 past the end, or when it falls within the
	 * visible range. The result is clamped to the maximum, or else to the maneuver and global
	 * minimums.
	 */
	private final void calcZoomLevel()
	{
		SlideMapTemplate tmpl = (SlideMapTemplate)m_pTemplate;
		
		if (m_isOffRoad || m_lcLinkId == 0)
		{
			if (m_isOffRoad)
				m_wZoomHeight = m_wMaxZoomHeight;
			else
				m_wZoomHeight = (m_wMinZoomHeight + m_wMaxZoomHeight) >> 1;
		}
		else
		{
			int zinDiff = PIVOT_ZOOM_HEIGHT + 10;
			int zinCheck = PIVOT_ZOOM_HEIGHT - 5;
			boolean copyManeuver = false;
			// This threshold, based on the maximum height, is used only by the promotion test. It
			// is recomputed from the current height below.
			int scaleMapEnd = m_wMaxZoomHeight * zinCheck / 100;
			int zoomIn = 0;
			
			if (m_nextStartManeuver.m_linkID != 0)
			{
				if (m_startManeuver.m_linkID == 0)
					copyManeuver = true;
				else
				{
					int dist = m_lcDistToDest - m_nextStartManeuver.m_wDistToDest;
					if ((dist < 120 || (dist < scaleMapEnd && m_startManeuver.m_linkID == 0)) &&
							(m_startManeuver.m_linkID != m_nextStartManeuver.m_linkID ||
							 m_startManeuver.m_wDistToDest != m_nextStartManeuver.m_wDistToDest))
					{
						copyManeuver = true;
					}
				}
			}
		
			scaleMapEnd = m_wZoomHeight * zinCheck / 100;
			if (m_startManeuver.m_linkID != 0)
			{
				// Distances to destination fall while driving. zoomIn 2 means the vehicle has
				// passed the maneuver start by less than 50 and has not yet passed its end. zoomIn
				// 1 means it is before the start by less than zinCheck percent of the current
				// height.
				if (m_lcDistToDest <= m_startManeuver.m_wDistToDest)
				{
					if (m_lcDistToDest >= m_endManeuver.m_wDistToDest &&
						m_lcDistToDest > m_startManeuver.m_wDistToDest - 50)
					{
						zoomIn = 2;
					}
				}
				else if (m_lcDistToDest - m_startManeuver.m_wDistToDest < scaleMapEnd)
				{
					zoomIn = 1;
				}
			}
		
			if (zoomIn > 0)
			{
				if (m_wMapDistToDest >= 0)
				{
					// Zooms in by zinDiff percent of the distance covered since the last frame. If
					// PIVOT_ZOOM_HEIGHT were 60, covering 20 would reduce the height by 20*70/100
					// = 14.
					int diff = (m_wMapDistToDest - m_lcDistToDest) * zinDiff / 100;
					m_wZoomHeight -= diff;
				}
				else
					m_wZoomHeight -= 25;
			}
			else if (m_startManeuver.m_linkID == 0)
				m_wZoomHeight += tmpl.m_scaleZoomOut;
			else if (m_lcDistToDest <= m_endManeuver.m_wDistToDest)
			{
				m_wZoomHeight += tmpl.m_scaleZoomOut;
				if (m_lcDistToDest < m_endManeuver.m_wDistToDest - 10)
					copyManeuver = true;
				else if ((m_nextStartManeuver.m_linkID != m_startManeuver.m_linkID) &&
							m_startManeuver.m_linkID != 0 &&
							(m_lcDistToDest - m_wZoomHeight + tmpl.m_scaleZoomOut <
								m_nextStartManeuver.m_wDistToDest))
					copyManeuver = true;
			}
		
			if (copyManeuver)
			{
				if (m_nextStartManeuver.m_linkID != 0)
				{
					m_startManeuver.copy (m_nextStartManeuver);
					m_endManeuver.copy (m_nextEndManeuver);
					m_minManZoom = m_nextMinManZoom;
				}
				else
				{
					m_startManeuver.reset ();
					m_endManeuver.reset ();
					m_minManZoom = 0;
				}
			}
			
			// The maximum cap and the minimum limits exclude each other. A height above the
			// maximum is set to the maximum without checking the minimums.
			if (m_wZoomHeight > m_wMaxZoomHeight)
				m_wZoomHeight = m_wMaxZoomHeight;
			else
			{
				if (m_minManZoom > 0 && m_wZoomHeight < m_minManZoom)
					m_wZoomHeight = m_minManZoom;
				if (m_wZoomHeight < m_wMinZoomHeight)
					m_wZoomHeight = m_wMinZoomHeight;
			}

			m_wMapDistToDest = m_lcDistToDest;
		}
	}

	/**
	 * Builds the world window around the pivot. percent of the height lies on the m_wY1 side, and
	 * the width follows the screen aspect. For height 300 at 60 percent, Y1 is pivot+180 and Y0 is
	 * pivot-120. On a 240x320 screen the half width is 300*240/640 = 112.
	 */
	private final void setTransform()
	{
		int percent;
		if (m_isOffRoad)
			percent = 50;
		else
		{
			percent = PIVOT_ZOOM_HEIGHT;
			if (m_v3dActive)
				percent = m_v3dScale * PIVOT_ZOOM_HEIGHT / 100;
		}
		
		int dy = m_wZoomHeight * percent / 100;
		int dx =  m_wZoomHeight - dy;
		
		m_wY1 = m_wYPivot + dy;
		m_wY0 = m_wYPivot - dx;
		
		dx = m_wZoomHeight * m_pixWidth / (m_pixHeight << 1);
		m_wX0 = m_wXPivot - dx;
		m_wX1 = m_wXPivot + dx;

	}
	
	private final void goRasterPoly (long cycleStart, boolean skipDraw)
	{
		// not implemented
	}
	
	/**
	 * Draws POIs whose screen y is inside the raster. In 3D, points up to a quarter of the height
	 * above the top are also kept before projection. v3dTransform returning true skips the POI.
	 * The loop stops as soon as m_renderingState leaves 1.
	 */
	private final void goRasterPoi()
	{
		// retrieve and draw poi
		m_clipData.setParameters (11, 0);
		if (m_pRepository.findPois (m_clipData) > 0)
		{
			for (int i = 0; i < m_clipData.m_objCount && m_renderingState == 1; i++)
			{
				if (m_pRepository.fillVPoi (m_clipData.m_obj[i], m_oneVPoi) == 1)
				{
					transformPoint (m_oneVPoi.m_wxLoc, m_oneVPoi.m_wyLoc, true);
					int xp = m_x1Ret;
					int yp = m_y1Ret;
					
					if (yp > (m_v3dActive ? -(m_pixHeight >> 2) : 0) &&
						yp < m_pixHeight)
					{
						if (m_v3dActive)
						{
							if (v3dTransform (xp, yp))
								continue;
							xp = m_x1Ret;
							yp = m_y1Ret;
						}
					
						m_oneVPoi.m_xPix = xp;
						m_oneVPoi.m_yPix = yp;
						
						if (getPoiBitmap(m_oneVPoi))
							m_pBlender.drawPoi(m_oneVPoi);
					}
				}
			}
		}
	}
	
	/**
	 * Takes the width and height from the icon image on every call. The pixel array comes from
	 * m_poiBitmaps, so getRGB is called once per POI code. Returns false, and leaves the POI
	 * undrawn, when no icon exists.
	 */
	private boolean getPoiBitmap(MapPoi poi)
	{
		boolean found = false;
		
		Image img = m_pAppServices.getPoiIcon(poi.m_poiCode, false, true);
		if (img != null)
		{
			poi.m_wPix = img.getWidth();
			poi.m_hPix = img.getHeight();
			int key = poi.m_poiCode;
			poi.m_bitmap = (int[])m_poiBitmaps.get(key);
			if (poi.m_bitmap == null)
			{
				poi.m_bitmap = img.getRGB();
				m_poiBitmaps.put(key, poi.m_bitmap);
			}
			found = true;
		}
		
		return found;
	}
	
	
	/**
	 * Fills m_clipData with the segments inside the current window and stores their count in
	 * m_objClipped. Returns false when there are none.
	 */
	private final boolean goCollect (long cycleStart)
	{
		m_clipData.setParameters (2, 1);
		m_objClipped = m_pRepository.findSegments (m_clipData);
		
		timeCollect (cycleStart);
		return m_objClipped > 0;
	}

	/**
	 * Walks the route by m_nextLink from the previous first on-map link until it reaches the
	 * current link. It stops at links more than 100 beyond the vehicle toward the destination,
	 * with the limit at least 5. A link that is off the map resets the first-on-map candidate, and
	 * if the current link is never reached the walk restarts from it and the maneuvers are
	 * cleared. A second pass flags each consecutive on-map route segment.
	 */
	private final void fixSegType (SlideMapTemplate pTmpl)
	{
		m_UDidNotFollow = true;
		
		int distLimit = m_lcDistToDest - 100;
		if (distLimit < 5)
			distLimit = 5;
		int firstLabelOnMap = 0;
		int lastLabelOnMap = 0;
		
		int linkId = m_firstRouteOnMap;
		m_firstRouteOnMap = 0;
		
		while (linkId != 0)
		{
			if (m_clipData.searchSeg(linkId) >= 0)
			{
				if (m_firstRouteOnMap == 0)
					m_firstRouteOnMap = linkId;
			}
			else
				m_firstRouteOnMap = 0;
			
			if (linkId == m_lcLinkId)
			{
				m_UDidNotFollow = false;
				break;
			}
			
			if (m_pRepository.fillLink (linkId, m_followLink) != 1)
				linkId = 0;
			else
			{
				if (m_followLink.m_distanceToDestination < distLimit)
					linkId = 0;
				else
				{
					// The route link just before the current link is where junction labels start.
					if (m_followLink.m_nextLink == m_lcLinkId)
						firstLabelOnMap = linkId;
					linkId = m_followLink.m_nextLink;
				}
			}
		}
		
		if (m_UDidNotFollow)
		{
			m_startManeuver.reset();
			m_endManeuver.reset();
		}
		
		if (m_firstRouteOnMap == 0 || m_UDidNotFollow)
			m_firstRouteOnMap = m_lcLinkId;
			
		m_showManLabel = false;
		// The end-maneuver label is shown only if the maneuver's point lies strictly inside the
		// world window. Labels then stop at that link.
		if (m_endManeuver.m_linkID != 0 &&
			m_endManeuver.m_wX0 > m_wX0 && m_endManeuver.m_wX0 < m_wX1 &&
			m_endManeuver.m_wY0 > m_wY0 && m_endManeuver.m_wY0 < m_wY1)
		{
			m_showManLabel = true;
			lastLabelOnMap = m_endManeuver.m_linkID;
		}
		
		boolean showLabels;
		// With no preceding link, labels are on from the first route link. When the start and end
		// would coincide, or the end is the current link, the end marker is dropped so labels run
		// on.
		if (firstLabelOnMap == 0)
			showLabels = true;
		else
		{
			showLabels = false;	
			if (firstLabelOnMap == lastLabelOnMap || m_lcLinkId == lastLabelOnMap)
				lastLabelOnMap = 0;
		}

		int segIx;
		linkId = m_firstRouteOnMap;
		do
		{
			segIx = m_clipData.searchSeg (linkId);
			if (segIx >= 0)
			{
				int rdType = m_clipData.m_flags[segIx] & 0xf;
				int tmplIx = rdType - 1;
				int rdWidth = pTmpl.m_rdWidth[tmplIx];
				if (m_pRepository.fillLink (linkId, m_followLink) != 1)
					segIx = -1;
				else
				{
					// 0x2000000 marks every on-map route segment. 0x1000000, which drawRoadByType
					// treats as already drawn, is added where the road is no wider than the route
					// stroke, so only the route overlay draws it. 0x100000 enables junction
					// labels.
					int flags = 0x2000000;
					if (rdWidth <= pTmpl.m_routeWidth)
						flags |= 0x1000000;
					if (showLabels)
					{
						if (linkId == lastLabelOnMap)
							showLabels = false;
					}
					else if (linkId == firstLabelOnMap || linkId == m_lcLinkId)
						showLabels = true;

					if (showLabels)
						flags |= 0x100000;
					m_clipData.addFlags (segIx, flags);
					linkId = m_followLink.m_nextLink;
				}
			}
		}
		while (segIx >= 0);
	}

	/**
	 * fixSegType must run before the roads are drawn, because it sets the flags that
	 * drawRoadByType and drawRouteOver read. Road types are drawn from 6 down to 1, so type 1 ends
	 * up on top. Returns false when skipDraw is set.
	 */
	private final boolean goRaster (long cycleStart, boolean skipDraw)
	{
		SlideMapTemplate pTmpl = (SlideMapTemplate)m_pTemplate;
		m_dbgHold = 0;
		if (!m_isOffRoad)
			fixSegType (pTmpl);
		
		m_dbgHold++;
		if (!skipDraw)
		{
			m_pMapLabels.resetLabels (pTmpl);
		 	setCarColor (pTmpl.m_carFillColor, pTmpl.m_carBorderColor);
				
			m_pLine.setScale (m_xyScale, pTmpl.m_maxRdWidth);
			
			m_dbgHold = 100;
			
			int firstType = 6;
			for (int rdType = firstType; rdType >= 1; rdType--)
				drawRoadByType (rdType, pTmpl);

			m_dbgHold++;
			if (m_showManLabel && m_endManeuver.m_linkID != 0)
				m_pMapLabels.addLabel (m_endManeuver, 1);
				
			if (!m_isOffRoad)
			{
				if (m_renderingState == 1)
				{
					drawRouteOver (pTmpl);
					m_dbgHold++;
				}
				
				if (m_renderingState == 1)
				{
					drawManeuver (pTmpl);
					m_dbgHold++;	
				}
			}
			
			setSpeedCam (pTmpl);
			
			m_dbgHold++;
			setEndFlag (pTmpl.m_routeWidth >> 1);
			
			if (m_v3dActive)
				do3DFinish(pTmpl);
			
			timeRaster (cycleStart);

			return true;
		}
			
		return false;
	}
	
	/**
	 * Strokes the route from the first on-map link along m_nextLink until a link is not in the
	 * clip data or rendering stops. After four draws that return 15, the walk stops. The link with
	 * no next link is recorded as m_mapDestLink.
	 */
	private final void drawRouteOver (SlideMapTemplate pTmpl)
	{
		m_pScanDraw.setStrokeMode(pTmpl.m_routeWidth, pTmpl.m_routeFill, pTmpl.m_routeBorder) ;
		m_pScanDraw.checkBorder(false);
		m_pScanDraw.startStroke(true);
		
		boolean routeIsRounda;
		int nextRoute = m_firstRouteOnMap;
		int segIx;
		int clipCount = 3;
		
		// Starts negative, so no route link before the current one adds junction labels. It
		// becomes 2 at the current link, and from there at most two route links that add labels
		// get them.
		int maxLabeledJunctions = -2;
		int rdLabelCount = 0;
		
		do
		{
			if (nextRoute == m_lcLinkId)
				maxLabeledJunctions = -maxLabeledJunctions;
					
			segIx = m_clipData.searchSeg (nextRoute);
			if (segIx >= 0)
			{
				if (m_pRepository.fillSegment (nextRoute, m_oneSeg) != 1)
					break;
					
				m_segCount++;
				m_lnCount += m_oneSeg.m_nPoints;
				m_oneSeg.init (nextRoute);
				m_oneSeg.transform (m_wXPivot, m_wYPivot, m_wCos, m_wSin, m_wXTrans, m_wYTrans);
				if (m_oneSeg.draw (m_pLine, m_pScanDraw) == 15)
				{
					if (--clipCount < 0)
						break;
				}
				
				if (m_pRepository.fillLink (nextRoute, m_oneLink) != 1)
					break;
					
				if (m_oneLink.m_nextLink == 0)
					m_mapDestLink = nextRoute;
				
				if (m_showLabels)
				{
					if (maxLabeledJunctions != 0)
					{
						if (m_oneSeg.m_visualType == 4)
							routeIsRounda = true;
						else
							routeIsRounda = false;
								
						rdLabelCount = m_pMapLabels.getLabelCount ();
					
						for (int junctionIx = 0; junctionIx < m_oneLink.m_numSuccessors; junctionIx++)
						{
							int succId = m_oneLink.m_successors[junctionIx];
							int succIx = m_clipData.searchSeg(succId);
							if (succIx >= 0)
							{
								int flags = m_clipData.m_flags[succIx];
								// Successors flagged 0x40 are labeled through addRaLabels unless
								// the route link is itself a roundabout. Other successors are
								// labeled only on label-enabled route links, when they lack 0x80,
								// are not the next route link, and are not this link reversed.
								if ((flags & 0x40) != 0)
								{
									if (!routeIsRounda)
										addRaLabels (succId);
								}
								else if ((m_clipData.testFlags (segIx, 0x100000)) &&
											(flags & 0x80) == 0 &&
											succId != m_oneLink.m_nextLink &&
											succId != -nextRoute)
									m_pMapLabels.addLabel (succId, nextRoute, 2);
							}
						}
						
						if (maxLabeledJunctions > 0 && m_pMapLabels.getLabelCount () > rdLabelCount)
							maxLabeledJunctions--;
					}
				}
				
				nextRoute = m_oneLink.m_nextLink;
			}
		}
		while(segIx >= 0 && m_renderingState == 1);
		
		m_pScanDraw.endStroke();
	}
	
	/**
	 * Follows roundabout links from a successor. It labels each exit that is not flagged 0x40 and
	 * moves on to the successor that is. A budget of 8 successors is shared across the walk.
	 * Reaching a successor outside the clip data or one on the route (0x2000000) ends the whole
	 * walk. The starting link and the current link are skipped in both directions.
	 */
	private final void addRaLabels (int raLinkId)
	{
		int firstRaLink = raLinkId;
		int goOn = 8;
		
		while (goOn > 0 && raLinkId != 0)
		{
			if (m_pRepository.fillLink (raLinkId, m_followLink) != 1)
				goOn = -1;
			
			raLinkId = 0;	
			for (int succIndex = 0; goOn > 0 && succIndex < m_followLink.m_numSuccessors; succIndex++)
			{
				int succId = m_followLink.m_successors[succIndex];
				int succIx = m_clipData.searchSeg(succId);
				if (succIx < 0)
				{
					goOn = -1;
					continue;
				}
				
				if (succId != firstRaLink && 
					succId != -firstRaLink && 
					succId != m_followLink.m_linkID &&
					succId != -m_followLink.m_linkID )
				{
					int flags = m_clipData.m_flags[succIx];
					if ((flags & 0x2000000) != 0)
					{
						goOn = -1;
						continue;
					}
					
					if ((flags & 0x40) != 0)
						raLinkId = succId;
					else
					{
						m_pMapLabels.addLabel (succId, 0, 3);
					}
					
					goOn--;
				}
			}
		}
	}

	/**
	 * With no current maneuver, the next one is used if its start link is on the map. The route is
	 * stroked from the start slice along m_nextLink to the end link. If the end link is never
	 * reached the stroke is closed without an arrow.
	 */
	private final void drawManeuver (SlideMapTemplate pTmpl)
	{
		SegSlicer	manStart = m_startManeuver;
		SegSlicer	manEnd = m_endManeuver;
		
		if (manStart.m_linkID == 0 && m_clipData.searchSeg (m_nextStartManeuver.m_linkID) >= 0)
		{
			manStart = m_nextStartManeuver;
			manEnd = m_nextEndManeuver;
		}
		
		if (manStart.m_linkID == 0 || manEnd.m_linkID == 0)
			return;

		if (m_clipData.searchSeg (manStart.m_linkID) >= 0 || m_clipData.searchSeg (manEnd.m_linkID) >= 0)
		{
			int linkID;
			
			SegSlicer startSlice = manStart;
			SegSlicer endSlice = null;
			
			linkID = startSlice.m_linkID;
						
			m_pScanDraw.setStrokeMode (pTmpl.m_routeWidth - pTmpl.m_manPadding, 
								pTmpl.m_manFill, 
								pTmpl.m_manBorder);
			m_pScanDraw.checkBorder (false);
			m_pScanDraw.startStroke (true);
			
			while (m_pRepository.fillSegment (linkID, m_oneSeg) == 1)
			{
				m_oneSeg.init (linkID);
				m_oneSeg.transform (m_wXPivot, m_wYPivot, m_wCos, m_wSin, m_wXTrans, m_wYTrans);
				if (linkID == manEnd.m_linkID)
					endSlice = manEnd;

				m_oneSeg.draw (m_pLine, m_pScanDraw, startSlice, endSlice);
				
				startSlice = null;

				if (endSlice == null)
				{
					if (m_pRepository.fillLink (linkID, m_oneLink) == 1)
						linkID = m_oneLink.m_nextLink;
					else
						linkID = 0;
				}
				else
					linkID = 0;

				if (linkID == 0)
					break;
			}
			
			if (endSlice == null)
			{
				m_pScanDraw.endStroke ();
				return;
			}
			
			int ww = endSlice.m_iconWidth;
			int hh = endSlice.m_iconHeight;
			if (m_v3dActive)
			{
				// In 3D the arrow width depends on where the stroke ended. For a 320-pixel height,
				// hpix is 10: a y below 230 widens the arrow by a quarter, and a y above 290
				// narrows it by a quarter.
				int hpix = m_pixHeight >> 5;
				if (m_pScanDraw.m_yLast < (23 * hpix))
					ww += ww >> 2;
				else if (m_pScanDraw.m_yLast > (29 * hpix))
					ww -= ww >> 2;
			}
			
			m_pScanDraw.endArrow(ww, hh);
		}
	}
	
	/**
	 * Strokes every clipped segment of this road type that is not yet marked 0x1000000. Each one
	 * is extended through drawAndFollow, or drawRoundAbout for 0x40. With 0x10 set the chain
	 * starts from the reversed id, or when 0x20 is also set, from checkDeadSegment's result, where
	 * 0 means no stroke.
	 */
	private final void drawRoadByType (int rdType, SlideMapTemplate pTmpl)
	{
		int segIx;
		int segId;
		int tmplIx = rdType - 1;
		
		m_pScanDraw.setStrokeMode (pTmpl.m_rdWidth[tmplIx], 
								pTmpl.m_rdFillColor[tmplIx], 
								pTmpl.m_rdBorderColor[tmplIx]);
			
		int limit = m_clipData.m_objCount;
		for (segIx = 0, segId = 0; segIx < limit; segIx++)
		{
			if (m_renderingState != 1)
				break;
				
			int flags = m_clipData.m_flags[segIx];
			if ((flags & 0xf) != rdType)
				continue;
				
			if ((flags & 0x1000000) != 0)
				continue;
				
			m_pScanDraw.startStroke (true);
			
			segId = m_clipData.m_obj[segIx];
			if ((flags & 0x40) != 0)
				drawRoundAbout (segIx, segId, rdType);
			else if ((flags & 0x10) == 0)
				drawAndFollow (segIx, segId, rdType);
			else 
			{
				if ((flags & 0x20) == 0)
					drawAndFollow (segIx, -segId, rdType);
				else
				{
					segId = checkDeadSegment (segId, rdType);
					if (segId != 0)
						drawAndFollow (segIx, segId, rdType);
				}
			}
			
			if (segId != 0)
				m_pScanDraw.endStroke();
		}

		// check non connected
		segIx = 0;
		// Repeatedly asks getFirstSeg for a further segment of this type from segIx onward and
		// draws a chain from it. It stops when a negative index is returned or rendering stops.
		do
		{
			segIx = m_clipData.getFirstSeg (segIx, rdType);
			if (segIx < 0)
				break;
				
			segId = m_clipData.m_obj[segIx];
			m_pScanDraw.startStroke (true);
			drawAndFollow (segIx, segId, rdType);
			m_pScanDraw.endStroke();
			segIx++;
		}
		while (segIx >= 0 && m_renderingState == 1);
	}
	
	/**
	 * Draws a chain of segments, marking each as drawn. The exit direction is taken from the last
	 * two points for a positive id, or the first two reversed for a negative id. findGoodSegment
	 * uses it to choose the next link and leaves that link's clip index in m_rValue, and the chain
	 * ends when it returns 0 or the link has no successors.
	 */
	private final void drawAndFollow (int segIx, int linkId, int drStyle)
	{
		int dx, dy;
		int status = m_pRepository.fillSegment (linkId, m_oneSeg);
		int limit = m_clipData.m_objCount;
		while (segIx >= 0 && segIx < limit && status == 1 && m_renderingState == 1)
		{
			m_clipData.addFlags (segIx, 0x1000000);
			
			m_segCount++;
			m_lnCount += m_oneSeg.m_nPoints;

			dx = 0;
			dy = 0;
			if (m_oneSeg.m_nPoints > 1)
			{
				if (linkId > 0)
				{
					int ip = m_oneSeg.m_nPoints - 1;
					dx = m_oneSeg.m_xPoints[ip] - m_oneSeg.m_xPoints [ip - 1];
					dy = m_oneSeg.m_yPoints[ip] - m_oneSeg.m_yPoints [ip - 1];
				}
				else
				{
					dx = m_oneSeg.m_xPoints[0] - m_oneSeg.m_xPoints [1];
					dy = m_oneSeg.m_yPoints[0] - m_oneSeg.m_yPoints [1];
				}
			}
			
			m_oneSeg.init (linkId);
			m_oneSeg.transform (m_wXPivot, m_wYPivot, m_wCos, m_wSin, m_wXTrans, m_wYTrans);
			m_oneSeg.draw (m_pLine, m_pScanDraw);
			
			segIx = -1;					// preset parameters for return
			
			if (m_pRepository.fillLink(linkId, m_followLink) == 1)
			{	
				if (m_followLink.m_numSuccessors > 0)
				{
					linkId = findGoodSegment (drStyle, linkId, dx, dy);
					if (linkId != 0)
						segIx = m_rValue;
				}
			}
		}
	}
	
	/**
	 * Marks the roundabout segment and, if its link has no next link, follows the reversed id. It
	 * then draws each link and moves to the first successor that is in the clip data for this
	 * style and flagged 0x40, marking that successor. It stops when none is found or rendering
	 * stops.
	 */
	private final void drawRoundAbout (int segIx, int linkId, int drStyle)
	{
		m_clipData.addFlags (segIx, 0x1000000);
		if (m_pRepository.fillLink (linkId, m_followLink) != 1)
			return;

		boolean stop = false;						
		if (m_followLink.m_nextLink == 0)			// is it a dead segment?
		{
			linkId = -linkId;
			if (m_pRepository.fillLink (linkId, m_followLink) != 1)
				return;
		}

		while (!stop)
		{
			if (m_pRepository.fillSegment (linkId, m_oneSeg) == 1)
			{
				m_segCount++;
				m_lnCount += m_oneSeg.m_nPoints;

				m_oneSeg.init (linkId);
				m_oneSeg.transform (m_wXPivot, m_wYPivot, m_wCos, m_wSin, m_wXTrans, m_wYTrans);
				m_oneSeg.draw (m_pLine, m_pScanDraw);
			}
			
			linkId = 0;
			
			// follow the first successor that is part of the roundabout
			for (int successorIx = 0; successorIx < m_followLink.m_numSuccessors; successorIx++)
			{
				int successorId = m_followLink.m_successors[successorIx];
				int successorSegIx = m_clipData.findSeg (successorId, drStyle);
				if (successorSegIx < 0)
					continue;

				int flags = m_clipData.m_flags[successorSegIx];
				if ((flags & 0x40) == 0)
					continue;

				m_clipData.addFlags (successorSegIx, 0x1000000);
				if (m_pRepository.fillLink (successorId, m_followLink) == 1)
					linkId = successorId;
				break;
			}

			stop = (linkId == 0 || m_renderingState != 1) ? true : false;
		}
	}
	
	/**
	 * Places up to five speed cameras along the route from the current link. Each search starts at
	 * the previous camera's distance to destination. A missing event, a logicType of 1, or a
	 * camera above or below the raster ends the search. A camera outside the raster horizontally
	 * is only cleared.
	 */
	private final void setSpeedCam (SlideMapTemplate pTmpl)
	{
		if (Params.DontUseExactSpeedCamPosition)
			return;
		int i;
		for (i = 0; i < m_speedCamSlicer.length; i++)
			m_speedCamSlicer[i].reset ();
			
		int linkId = m_lcLinkId;
		int eventD2D = m_lcDistToDest;
		for (i = 0; i < 5; i++)
		{
			boolean addedEvent = false;
			if (linkId != 0 && m_pRepository.fillLink (linkId, m_followLink) == 1)
			{
				if (eventD2D > m_followLink.m_distanceToDestination)
					eventD2D = m_followLink.m_distanceToDestination;
				
				if (m_pRepository.fillSpeedCamEventByD2D (m_pOneSpeedCam, eventD2D, i) &&
					m_pOneSpeedCam.m_logicType != 1)
				{
					linkId = m_pOneSpeedCam.m_linkID;
					int linkIx = m_clipData.searchSeg (linkId);
					
					if (linkIx >= 0 && 
						m_pRepository.fillLink (linkId, m_followLink) == 1 &&
						m_pRepository.fillSegment (linkId, m_oneSeg) == 1)
					{
						m_oneSeg.init (linkId);
						
						eventD2D = m_pOneSpeedCam.m_distToDest;
						int linkD2D = m_followLink.m_distanceToDestination;
						
						m_speedCamSlicer[i].setSlice (linkD2D - eventD2D, linkD2D, linkId, m_oneSeg);
						
						transformPoint (m_speedCamSlicer[i].m_wX0, m_speedCamSlicer[i].m_wY0, true);
						int xp = m_x1Ret;
						int yp = m_y1Ret;
						
						if (yp <= 0 || yp >= m_pixHeight)
						{
							m_speedCamSlicer[i].reset ();
							
							return;
						}
						
						// The icon is shifted sideways by half the route width plus
						// PXSPEEDCAP_SHIFT. Side 3 is used for right-hand driving and side 2
						// otherwise. Side 2 also sets 0x80 on the slicer.
						int speedCamSide;
						if (m_pRepository.isRightDrivingSide ())
							speedCamSide = 3;
						else
							speedCamSide = 2;
						
						int dlx = (pTmpl.m_routeWidth >> 1) + PXSPEEDCAP_SHIFT;
						transformNormal (m_speedCamSlicer[i].m_dxNormal, m_speedCamSlicer[i].m_dyNormal,
											dlx, speedCamSide);
							
						int dlx2 = m_x1Ret;
						int dly = m_y1Ret;
						
						xp += dlx2;
						yp += dly;
						
						if (yp <= 0 || yp >= m_pixHeight)
						{
							m_speedCamSlicer[i].reset ();
							
							return;
						}
						
						if (speedCamSide == 2)
							m_speedCamSlicer[i].m_flags |= 0x80;
							
						if (m_v3dActive)
						{
							v3dTransform (xp, yp);
							xp = m_x1Ret;
							yp = m_y1Ret;
							// In 3D, cameras projected within one eighth of the ground height
							// below the sky line are dropped.
							dly = (m_pixHeight - m_v3dSky) >> 3;
							if (yp <= (m_v3dSky + dly))
							{
								m_speedCamSlicer[i].reset ();
								
								return;
							}
						}
						
						if (xp <= 0 || xp >= m_pixWidth)
							m_speedCamSlicer[i].reset ();
						else
						{
							m_speedCamSlicer[i].setRasterPoint (xp, yp);
						}
						String speedCamImage = m_appServices.getIncidentImageName(m_pOneSpeedCam);
						if (speedCamImage != null)
							m_speedCamSlicer[i].m_speedCamImage = ResourceFiles.getImage (speedCamImage, true, 0);
						else
							m_speedCamSlicer[i].m_speedCamImage = m_spSpeedCamIcon;
						if (m_speedCamSlicer[i].m_speedCamImage != null)
						{
							m_speedCamSlicer[i].m_iconWidth = m_speedCamSlicer[i].m_speedCamImage.getWidth();
							m_speedCamSlicer[i].m_iconHeight = m_speedCamSlicer[i].m_speedCamImage.getHeight();
						}
						addedEvent = true;
					}
				}
			}
			
			if (!addedEvent)
				return;
		}
	}

	/**
	 * Paints the 3D sky band in the template color, with 0x00ff00ff meaning no sky. Row 0 is
	 * filled and copied down to row v3dSky, which is the sky line minus a DPI-scaled margin, at
	 * least 1, plus 1. The raster is row-major with m_pixWidth pixels per row.
	 */
	private final void do3DFinish(SlideMapTemplate tmpl)
	{
		int color = tmpl.m_v3dSkyColor;
		if (color == 0x00ff00ff)
			return;
		
		int[] ras = m_pBlender.getRaster ();
			
		int v3dSky = m_v3dSky - (DeviceConst.DPI_FACTOR *  7 / 100);
		if (v3dSky < 1)
			v3dSky = 1;
		
		v3dSky++;
		
		int row;
		for (row = 0; row < m_pixWidth; row++)
			ras[row] = color;
		
		int ix = m_pixWidth;
		for (row = 1; row <= v3dSky; row++)
		{
			int from = ix - m_pixWidth;
			System.arraycopy (ras, from, ras, ix, m_pixWidth);	
			ix += m_pixWidth;
		}
		
		
		int R = (color >> 16) & 0xff;
		int G = (color >>  8) & 0xff;
		int B =  color        & 0xff;
		
		// Blends the next 12 rows from sky to map. The sky weight k runs 234, 213, and so on down
		// to 3 out of 256. The first row is about 91 percent sky, and each lower row takes 21/256
		// less.
		int count = 12;
		int k = 255;
		int i = 0x15 | 1;
		
		// fade the sky color into the rows below the horizon
		for ( ; ; )
		{
			int nextCount = count - 1;
			if (count <= 0)
				break;
				
			k -= 21;
			
			int ww;
			for (ww = m_pixWidth; ww > 0; ww--)
			{
				int k1 = 255 - k;
				
				int pix = ras[ix];
				int r = (pix >> 16) & 0xff;
				int g = (pix >>  8) & 0xff;
				int b =  pix        & 0xff;
				
				r = (k * R + k1 * r) >> 8;
				g = (k * G + k1 * g) >> 8;
				b = (k * B + k1 * b) >> 8;

				int nextIx = ix + 1;
				ras[ix] = (r << 16) | (g << 8) | b;
				ix = nextIx;
			}
			
			count = nextCount;
		}
	}
}
