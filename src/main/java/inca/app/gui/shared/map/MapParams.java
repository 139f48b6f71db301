/*
 * Holds a map view request made of a centre location, zoom level and motion mode, and applies it
 * to the app's shared AMap. Constructors leave zoom at -1 and motion mode at 3 when not given; a
 * zoom of -1 is skipped, and mode 3 is not set on the map. applyParamsOnMap sets the zoom first,
 * computed from the location or taken from the explicit level, then moves the map to the centre,
 * then sets any non-default motion mode.
 */
package inca.app.gui.shared.map;

import bradavik.common.location.Location;

import inca.app.Polaris;

public class MapParams
{
	  Location  m_mapCenterLoc = null;
	  int       m_mapZoomLevel = -1;
	  byte m_motionMode   = 3;
	  boolean   m_calcZoomFromLocationBB = false;
  
    public MapParams(int mapZoomLevel)
    {
        init(null, mapZoomLevel, (byte) 3);
    }

    public MapParams(Location mapCenterLoc, byte motionMode)
    {
        init(mapCenterLoc, -1, motionMode);
    }

    public MapParams(Location loc, byte motionMode,  boolean calcZoomFromLocationBB)
    {
        init(loc, -1, motionMode);
        m_calcZoomFromLocationBB = calcZoomFromLocationBB;
    }

    public MapParams(Location mapCenterLoc, int mapZoomLevel)
    {
        init(mapCenterLoc, mapZoomLevel, (byte) 3);
    }	
	
    public MapParams(Location mapCenterLoc, int mapZoomLevel, byte motionMode)
    {
        init(mapCenterLoc, mapZoomLevel, motionMode);
    }
    
    private void init(Location mapCenterLoc, int mapZoomLevel, byte motionMode)
    {
        m_mapCenterLoc = mapCenterLoc;
        m_mapZoomLevel = mapZoomLevel;
        m_motionMode   = motionMode;
    }
    
    public void applyParamsOnMap(Polaris app)
    {
        applyParamsOnMap(app, false);
    }
    
    public void applyParamsOnMap(Polaris app, boolean immediately)
    {
        AMap mainMap = app.getMainMap();
        // The computed zoom overrides any explicit level; without a location the zoom is left
        // alone even if a level was given.
        if ( m_calcZoomFromLocationBB )
        {
        	if ( m_mapCenterLoc != null )
        	{
        		mainMap.setZoomLevel(mainMap.calcZoom(m_mapCenterLoc));
        	}
        }
        else if ( m_mapZoomLevel != -1 )
        {
        	mainMap.setZoomLevel(m_mapZoomLevel);
        }
        if ( m_mapCenterLoc != null )
        {
            // The move runs after the zoom is set, and it receives the motion mode even when it is
            // 3.
            mainMap.moveMapToNewLoc(m_mapCenterLoc, m_motionMode, immediately);
        }
        // 3 is the default motion mode, which is left unchanged on the map
        if (m_motionMode != 3)
        {
        	mainMap.setMotionMode(m_motionMode);	
        }
    }

}
