package bradavik.map;

import bradavik.common.lc.LCResult;
import bradavik.common.map.IMapObserver;
import bradavik.common.map.SlideMapTemplate;
import bradavik.common.repository.ILinksHistory;
import bradavik.common.repository.IRepository;
import bradavik.common.util.TopologyUtil;

import com.sun.lwuit.Graphics;

/**
 * 
 * Display map manager.
 *
 * {@link SlideMap}<br>
 * {@link SlideMapTemplate}<br>
 * {@link MapData}<br>
 * {@link RoadData}<br>
 * {@link ASlidePrint}<br>
 */

public class MapRender
{
	// Render configuration
	static int MAX_AZIMUTH_CHANGE = 40;		//!< Maximum +/- azimuth change

	//// Basic objects
	
	/** Reference to map/pos observer */
	private IMapObserver m_pObserver;
	
	
	ILinksHistory m_linkHistory = null;

	
	/** Reference to a Repository object */
	private IRepository m_pRepository = null;	//!< IRepository for this Map
	
	/** Reference to a Topology helper object */
	private TopologyUtil m_pTopoUtil = null;

	
	/** Templates for slide maps */
	private SlideMapTemplate m_pSMTemplates[];
	
	/** Blender object for renderings */
	private Blender m_pBlender = null;

	
	/** Current slide map */
	private ASlideMap m_pCurrentMap = null;

	
	// Map display configuration
	/** View-3D transform tilt */	
	private int m_v3dTilt = 0;
	
	/** Use 3D view? */
	private boolean m_v3dActive = true;	

	/** Display map labels? */
	private boolean m_showLabels = false;
	
	/** Display Points-Of-Interest? */
	private boolean m_showPoi = true;
	
	/** Use day mode display? */
	private boolean m_isDayMode = true;
	
	
	/**
	 * Constructor creates the template array and sets the basic view configuration.
	 */
	public MapRender() 
	{
		// Objects
		m_pSMTemplates = new SlideMapTemplate[2];	// Default_day, Default_night
		
		// View configuration
		m_v3dTilt = 0;
		// Labels are on by default, overriding the field initializer.
		m_showLabels = true;
	}
	
	/** 
	 * Set 2D/3D map mode switch.
	 * @param set true for the 3D view
	 */
	public void setView3D(boolean set)
	{
		// A running render (state 1) is aborted first. Both templates get the new road widths so a
		// later day or night switch matches. Without a map only the flag is stored.
		if ((m_pCurrentMap != null) && (set != m_v3dActive))
		{
			if (m_pCurrentMap.m_renderingState == 1)
			{
				m_pCurrentMap.abortRender();
				// A short pause lets the aborted render stop; an interruption is ignored.
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
			}
		
			m_v3dActive = set;
			m_pSMTemplates[0].resetRoadWidth(m_v3dActive, m_pBlender.m_width, m_pBlender.m_height);
			m_pSMTemplates[1].resetRoadWidth(m_v3dActive, m_pBlender.m_width, m_pBlender.m_height);
			// The map may adjust the tilt, so its return value is kept.
			m_v3dTilt = m_pCurrentMap.setView3D(set, m_v3dTilt);
			renderSlideMap(null, false, false);
		}
		else
			m_v3dActive = set;
	}
	
	
	/** 
	 * Relative tilt angle change.
	 * @param plusMinus Tilt change
	 * @return New absolute tilt
	 */
	public int setView3D(int plusMinus)
	{
		// The tilt accumulates even without a map and is bounded only once a map applies it.
		m_v3dTilt += plusMinus;
		if (m_pCurrentMap != null)
		{
			m_v3dTilt = m_pCurrentMap.setView3D(m_v3dActive, m_v3dTilt);
			renderSlideMap(null, false, false);
		}
		return(m_v3dTilt);
	}	
	
	/** 
	 * Set day mode vs. night mode.
	 * @param isDayMode
	 */	
	public void setDayMode(boolean isDayMode)
	{
		if ((m_pCurrentMap != null) && (isDayMode != m_isDayMode))
		{
			if (m_pCurrentMap.m_renderingState == 1)
			{
				m_pCurrentMap.abortRender();
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
			}
			
			m_isDayMode = isDayMode;
			if (m_pCurrentMap != null)
				m_pCurrentMap.setCarIcons(m_isDayMode);
			renderSlideMap(null, false, false);
		}
		else
			m_isDayMode = isDayMode;
	}
	
	
	/**
	 * Dispose de allocated data.
	 */
	public void disposeMe()
	{
		if (m_pCurrentMap != null)
		{
			m_pCurrentMap.dispose();	
			m_pCurrentMap = null;
		}
		if (m_pBlender != null)
		{
			m_pBlender.dispose();
			m_pBlender = null;
		}
		m_pSMTemplates[0] = m_pSMTemplates[1] = null;
		m_pObserver = null;
	}

	
	/**
	 *  RenderSlideMap the default map (m_pCurrentMap) based on the parameter in LCResult object.
	 *  Nothing is started while a rendering is running.
	 *  
	 *  @param lcResult LCResult object containing the data to start the rendering
	 *  @param offRoad Off-road flag passed to the rendering
	 *  @param skipDraw Skip-draw flag passed to the rendering
	 */
	public void renderSlideMap(final LCResult lcResult, final boolean offRoad, final boolean skipDraw)
	{
		// Shares the lock with drawMap. A render in progress (state 1) is never restarted, so the
		// request is dropped.
		synchronized (this)
		{
			if (m_pCurrentMap != null)
			{
				SlideMap pMap = (SlideMap) m_pCurrentMap;
	
				if ((pMap != null) && (pMap.m_renderingState != 1))
				{
					// Template 0 serves day mode and 1 night mode.
					pMap.m_pTemplate = (m_isDayMode) ? m_pSMTemplates[0] : m_pSMTemplates[1];
					pMap.startRender(lcResult, m_pObserver, offRoad, skipDraw);
				}
			}
		}
	}

	
	/**
	 * Draw the map to the screen, use the prepared pixel buffer.
	 * It may be an old map or a slide between two shown maps.
	 * 
	 * @param gr Graphics object which is the canvas where the map will be drawed
	 * @param x X offset
	 * @param y Y offset
	 */
	public void drawMap(final Graphics gr, final int x, final int y)
	{
		if (m_pCurrentMap != null)
		{
			SlideMap pMap = (SlideMap) m_pCurrentMap;
			// State 2 draws without the lock; other states lock so drawing cannot overlap a render
			// start.
			if (pMap.m_renderingState == 2)
				m_pCurrentMap.drawMap(gr, x, y);
			else
			{
				synchronized (this)
				{
					m_pCurrentMap.drawMap(gr, x, y);
				}
			}
		}
	}

	
	/** 
	 * Return height of Sky for 3D scenes or 0 otherwise.
	 */
	public int getSkyHeight()
	{
		return ((m_pCurrentMap == null) ? 0 : m_pCurrentMap.m_v3dSky);
	}


}
