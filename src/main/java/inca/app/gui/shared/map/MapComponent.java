/*
 * Wraps the app's shared AMap as an LWUIT component, forwarding keys, pointer events, sizing and
 * painting to it. Key presses and repeats reach the map only while focused, while zoom shortcut
 * keys are forwarded on release regardless. setHandlesInput follows whether the map used the last
 * key. startAnim drives a smooth pan: two spline Motions registered with the screen, whose
 * per-tick steps feed goPanMap until both end, after which the map is told the slide finished.
 * showMap attaches this component and its stored mode and type to the map before showing it;
 * popMap detaches it and hides the zoom bar.
 */
package inca.app.gui.shared.map;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.location.Location;

import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.Header;

import inca.app.Polaris;
import inca.app.storage.AppSettings;

public class MapComponent extends Component implements IAlarmWaiter
{
	protected AMap  	 		m_mainMap = null;
	protected AScreen m_container = null;
	Polaris       m_app = null;

	Motion m_horizMotion = null;
	Motion m_vertMotion  = null;
	int    m_currX       = -1;
	int    m_currY       = -1;
	/**
	 * The longer of the display width and height, set once in the constructor.
	 */
	public int     m_maxSideLength        = -1;
	public  byte      m_interactiveMode     = 1;
	public  byte      m_mapType             = 0;

	
	public MapComponent(Polaris app, AScreen mapScreen )
	{
	    m_app = app;
		m_container       = mapScreen;
		m_mainMap =  m_app.getMainMap();

		setHandlesInput(true);
		
		int w = Display.getInstance().getDisplayWidth(m_container);
		int h = Display.getInstance().getDisplayHeight(m_container);

		// calculate the maximum length of the map
		if (w <= h)
		{
		    m_maxSideLength = h;
		}
		else
		{
		m_maxSideLength = w;
		}
		
	};

	public boolean doAlarm(int alarmID)
	{
		return false;
	}
	
	
	public void keyPressed(int keyCode)
	{
	    boolean processed = false;
	    
		if (hasFocus() == true)
		{
			processed = m_mainMap.keyPressed(keyCode);
		}
		
		// Input handling follows whether the map used this key, and a repaint happens only when it
		// did.
		setHandlesInput(processed);

		if (processed == true)
		{
			repaint();
		}
	}

	public void keyReleased(int keyCode)
	{
	    boolean processed = false;
		// Zoom shortcut keys, or keys on the same button per isOnSameButton, go to the map on
		// release even without focus.
		if (hasFocus() == true 
		    || keyCode == Polaris.MAP_SHORT_KEY_ZOOM_IN
		    || keyCode == Polaris.MAP_SHORT_KEY_ZOOM_IN_2
		    || keyCode == Polaris.MAP_SHORT_KEY_ZOOM_OUT
		    || keyCode == Polaris.MAP_SHORT_KEY_ZOOM_OUT_2
		    || m_app.isOnSameButton(((char)keyCode), ((char)Polaris.MAP_SHORT_KEY_ZOOM_IN))
		    || m_app.isOnSameButton(((char)keyCode), ((char)Polaris.MAP_SHORT_KEY_ZOOM_IN_2))
		    || m_app.isOnSameButton(((char)keyCode), ((char)Polaris.MAP_SHORT_KEY_ZOOM_OUT))
		    || m_app.isOnSameButton(((char)keyCode), ((char)Polaris.MAP_SHORT_KEY_ZOOM_OUT_2))
            )
		{
			processed = m_mainMap.keyReleased(keyCode);
		}

        setHandlesInput(processed);
		if (processed == true)
		{
			repaint();
		}
	}

	public void keyRepeated(int keyCode)
	{
	    boolean processed = false;
		if (hasFocus() == true)
		{
			processed = m_mainMap.keyRepeated(keyCode);
		}
		
		setHandlesInput(processed);
		if (processed == true )
		{
			repaint();
		}
	}

	
	public void paintBackgrounds( Graphics g )
	{
		super.paintBackground(g);
	}
	
	public void paintBackground( Graphics g )
	{
		super.paintBackground(g);
	}
	
	public void paint(Graphics gr)
	{
	    m_mainMap.paint(gr, null);
	}
	
	//
	// Animate map
	//
	public boolean animate()
	{
	    boolean horizProcessed = false;
	    boolean vertProcessed  = false;

	    
	    // With no motion on this axis, prevX and m_currX are both 0, so the pan step is 0.
	    int prevX = 0;
	    if ( m_horizMotion != null )
	    {
	        // isFinished is read before getValue, so the final value is still applied before the
	        // motion is dropped.
	        horizProcessed = m_horizMotion.isFinished();
	        prevX = m_currX;
	        m_currX = m_horizMotion.getValue();
	        if ( horizProcessed == true )
	        {
	            m_horizMotion = null;
	        }
	    }
	    else
	    {
	        m_currX = 0;
	    }
	    
	    int prevY = 0;
	    if ( m_vertMotion != null )
	    {
	        vertProcessed = m_vertMotion.isFinished();
	        prevY = m_currY;
	        m_currY = m_vertMotion.getValue();
	        if ( vertProcessed == true )
	        {
	            m_vertMotion = null;
	        }
	    }
	    else
	    {
	        m_currY = 0;
	    }
	    
        // Pans by the step since the last tick, negated: a horizontal motion going from 0 to 30
        // pans by -30.
        m_mainMap.goPanMap(prevX - m_currX, prevY - m_currY);
        
        // Once both motions are gone the component stops being animated and the map is told the
        // slide ended.
        if ( m_horizMotion == null && m_vertMotion == null )
        {
        	m_container.deregisterAnimated(this);
            m_mainMap.slidingToNewLocFinished();
        }
        m_mainMap.setCurrSlideAnimVals(m_currX, m_currY);

	    // Returns true on each tick so the screen repaints.
	    return true;
	}
	
	private void startHorizAnim(int sourceX, int deltaX)
	{
	    m_currX = sourceX;
	    // Registration happens only when no motion is running, so startAnim registers once for
	    // both axes.
	    if ( m_horizMotion == null && m_vertMotion == null )
	    {
	    	m_container.registerAnimated(this);
	    }
	    
	    // Spline motion from source to source+delta over the MapMovedSpeed duration.
	    m_horizMotion = Motion.createSplineMotion(m_currX, m_currX+deltaX, AnimDuration.get("MapMovedSpeed"));
	    m_horizMotion.start();
	}

	private void startVertAnim(int sourceY, int deltaY)
	{
	    m_currY = sourceY;
	    if ( m_horizMotion == null && m_vertMotion == null )
	    {
	    	m_container.registerAnimated(this);
	    }
	    
	    m_vertMotion  = Motion.createSplineMotion(m_currY, m_currY+deltaY, AnimDuration.get("MapMovedSpeed"));
	    m_vertMotion.start();
	}
	
	public void startAnim(int sourceX, int deltaX, int sourceY, int deltaY)
	{
		startHorizAnim(sourceX, deltaX);
		startVertAnim(sourceY, deltaY);
	}
	
	public void setInterActiveMode(byte interactiveMode, boolean refreshMap)
	{
		// An unchanged mode does nothing; with refreshMap false the new mode is only stored and
		// reaches the map on the next showMap.
		if ( m_interactiveMode != interactiveMode )
		{
			m_interactiveMode = interactiveMode;
			
			if ( refreshMap == true )
			{
				m_mainMap.setInterActiveMode(m_interactiveMode);
				m_mainMap.refreshMap();
			}
		}
	}
	
	public void setMapType(byte mapType)
	{
		m_mapType = mapType;
	}
	
	public void showMap(int mapscreenTypeAudit)
	{
		// The map is attached and configured before its showMap call, so it shows with this
		// component's mode and type.
		m_mainMap.setComponent(this);
		m_mainMap.setInterActiveMode(m_interactiveMode);
		m_mainMap.setMapType(m_mapType);
		m_mainMap.showMap(mapscreenTypeAudit);
		repaint();
	}

	public void moveMapToFitBalloonInScreen(Location loc,int tipWidth,int tipHeight,int x_range)
	{
		m_mainMap.moveMapToFitBalloonInScreen(loc,tipWidth,tipHeight,x_range);		
	}

	public void moveMapToOffset(int offsetX, int offsetY, boolean immediately)
	{
		m_mainMap.moveMapToOffset(offsetX, offsetY, immediately);		
	}

	
	public void popMap()
	{
	    m_mainMap.popMap();
		// Detaching after popMap leaves the shared map without a reference to this component.
		m_mainMap.setComponent(null);
		hideZoomBar();

	}


	public void hideZoomBar()
	{
		if ( m_mainMap.m_zoomBar != null )
		{
	    m_mainMap.m_zoomBar.hide();
		}
	}
	protected Dimension calcPreferredSize()
	{
		// Width is the display width less the pane margins at indexes 1 and 3; height is the
		// display height less the menu height.
		int w = Display.getInstance().getDisplayWidth(m_container) - m_container.m_paneMarginScreen[1] - m_container.m_paneMarginScreen[3];
		int h = Display.getInstance().getDisplayHeight(m_container) - m_container.getMenuHeight();

		return new Dimension(w, h);
	}

	public void setSize(Dimension d)
	{
		super.setSize(d);

		m_mainMap.setSize(d.getWidth(), d.getHeight());
	}
	
	public void setWidth(int width)
	{
	    super.setWidth(width);
	    m_mainMap.setWidth(width);
	}

	public void setHeight(int height)
	{
		Header header = m_container.getHeader(false); 
		
		int headerH = 0;
		// Only a fully opaque header takes space from the map: height 600 with a header of 80 and
		// overlap 20 leaves 540. A see-through header leaves the full height, so the map draws
		// beneath it.
		if (header != null && header.getInternalComponent() != null &&
			(header.getInternalComponent().getStyle().getBgTransparency() & 0xff) == 0xff)
		{
		  headerH = header.getHeight() - header.getOverlapArea();
		}
		
		
		int contentHeight = height - headerH;
		super.setHeight(contentHeight);
		
	  m_mainMap.setHeight(contentHeight);
	}
	
	public void setY(int y)
	  {
			Header header = m_container.getHeader(true);
			// y is shifted down by the header's preferred height when a header exists.
			super.setY(y + ((header != null) ? header.getPreferredH() : 0 ));
	  }
	
    public void setPadding(  int topPadding, int bottomPaddding, int leftPadding, int rightPadding )
    {
        m_mainMap.setPadding(topPadding, bottomPaddding, leftPadding, rightPadding);
    }

	public byte getTrafficStatus()
	{
	  return m_mainMap.getTrafficStatus();
	}

    public void onToggleTraffic() { 	  
		  // Toggles bit 0x20000 of the full traffic mask, and bit 2 too unless polylines always
		  // show, then makes the full mask the active one.
		  AMap.s_maskTrafficFull ^= 0x20000;
		  if (! AppSettings.s_showTrafficPolylinesAlways)
		  {
		    AMap.s_maskTrafficFull ^= 2;
		  }
		  AMap.s_mask = AMap.s_maskTrafficFull;
    }
    
    public void pointerPressed(int x, int y)
    {
      // Claims drag events for this component so drags keep arriving here; pointerReleased clears
      // it.
      getComponentForm().setDraggedComponent(this);
      m_mainMap.pointerPressed(x,y);
    }
    
    public void pointerDragged(int x, int y)
    {
    	  m_mainMap.pointerDragged(x,y);
    }
    
    public void pointerReleased(int x, int y)
    {
      getComponentForm().setDraggedComponent(null);
      m_mainMap.pointerReleased(x,y);
    }

	public int getZoom()
	{
		return m_mainMap.m_zoomLevel;
	}

	public void sizeChanged(int w, int h)
	{
		// Keeps the preferred size and the map's size in step with the new w and h.
		setPreferredSize(new Dimension(w,h));
		
	  m_mainMap.setSize(w, h);
	}
}
