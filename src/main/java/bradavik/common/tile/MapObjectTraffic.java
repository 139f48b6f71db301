package bradavik.common.tile;

import bradavik.common.AppConstants;
import bradavik.common.location.Location;
import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Logger;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Traffic map object; its position and icon come from a MapTrafficEvent rather than from a
 * location.
 */
public class MapObjectTraffic extends MapObjectLocation
{
    protected MapTrafficEvent m_trafficEvent = null;

    public MapObjectTraffic(byte aType, MapTrafficEvent aTE, TileData aTileData)
    {
        // The super constructor calls the overridden setRenderingData while m_trafficEvent is
        // still null, so that call does nothing and rendering data is set by the explicit call
        // below.
        super(aType, null, aTileData);
        // This assignment must follow super(), since the field initializer runs only after the
        // super constructor returns.
        m_trafficEvent = aTE;

        if (aType != 111)
        {
            Logger.warn("MapObjectTraffic: invalid type");
        }

        setRenderingData();
        
        // we have to fix the location for the location interface to be implemented good
        // and to contain the based data for the traffic icon and desc.
        m_loc = generateDummyTrafficLocation(m_trafficEvent);
    }

    public MapObjectTraffic(DataInputStream dis, TileData aTileID) throws IOException
    {
        super((byte) 111, null, aTileID);

    	m_trafficEvent = new MapTrafficEvent();
        m_trafficEvent.reset();
        m_trafficEvent.read(dis);
        
        setRenderingData();

        // we have to fix the location for the location interface to be implemented good
        // and to contain the based data for the traffic icon and desc.
        m_loc = generateDummyTrafficLocation(m_trafficEvent);
    }
    
    /**
     * Builds a populated, resolved location of type 20 from the event; its saved name holds the
     * event type as text.
     */
    private Location generateDummyTrafficLocation(MapTrafficEvent te)
    {
    	boolean dummyLocationBool = true;
    	Location dummyTrafficLocation = new Location(dummyLocationBool); // this mean this is a dummy location.
    	dummyTrafficLocation.m_type = 20;
    	
    	
    	// Converts mixels into geo coordinates for longitude and latitude, and also keeps the raw
    	// mixels.
    	long tmpGeoPair = GeomUtils.mixelsToGeoMercator(te.m_xyMixels);
    	dummyTrafficLocation.m_longitude = GeomUtils.GeoPair_getXOrLon(tmpGeoPair);
    	dummyTrafficLocation.m_latitude =  GeomUtils.GeoPair_getYOrLat(tmpGeoPair);
    	dummyTrafficLocation.m_xyMixels = te.m_xyMixels;
    	
    	dummyTrafficLocation.setPopulated(true);
    	dummyTrafficLocation.setDescription(te.m_description);
    	dummyTrafficLocation.setShortDescription(TrafficEvent.getTrafficTypeName(te.m_type));
    	String tmpStr = "" + te.m_type;
    	dummyTrafficLocation.setSavedName(tmpStr);
    	dummyTrafficLocation.m_isResolved = true;
    	
        return dummyTrafficLocation;
    }

    /**
     * Overrides the location-based version; it works only once m_trafficEvent is set, and
     * positions only type 111.
     */
    protected void setRenderingData()
    {
        if (m_trafficEvent != null)
        {
            switch (m_type)
            {
                case 111:
                	
                    int locX = GeomUtils.GeoPair_getXOrLon(m_trafficEvent.m_xyMixels);
                    int locY = GeomUtils.GeoPair_getYOrLat(m_trafficEvent.m_xyMixels);
                    m_xyMixels = GeomUtils.GeoPair_setMixels(locX, locY);
                    
                    int tileWidthMixels = (AppConstants.TILE_SZ_PIX << m_tileID.m_idZoomLevel);
                    int refPointX = (m_tileID.m_idX * tileWidthMixels);
                    int refPointY = (m_tileID.m_idY * tileWidthMixels);
                    
                    
                    // remember that we get here a left corner for a tile,
                    // the loc offset is [0-tileSize] or a bit more
                    
                    long xyMixels = GeomUtils.GeoPair_setMixels(refPointX, refPointY);
                    
                    m_pixelOffset = GeomUtils.GeoPair_set(
                    		(locX - GeomUtils.GeoPair_getXOrLon(xyMixels))>>m_tileID.m_idZoomLevel,
                    		(locY - GeomUtils.GeoPair_getYOrLat(xyMixels))>>m_tileID.m_idZoomLevel);
                    break;

                default:
                	Logger.warn("MapObjectTraffic: invalid type");
                	break;
            }

            // The icon is looked up once here and reused by paint.
            m_imageFallback = getIcon();
        }
    }


    /**
     * Draws nothing until setRenderingData has run with an event set.
     */
    public void paint(Graphics gr, byte aContext)
    {
        // m_imageFallback is set in setRenderingData()
        Image img = m_imageFallback;
        
        drawImageInTile(gr, img);
    }
    
	/**
	 * Needs a non-null m_trafficEvent.
	 */
	public Image getIcon() 
	{
		return m_trafficEvent.getIcon(true);
	}

   
}
