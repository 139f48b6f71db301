/*
 * A traffic event placed on the map and read from a stream; its type code chooses the icon through
 * TrafficEvent.getIconName.
 */
package bradavik.common.tile;

import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;

import com.sun.lwuit.Image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This is a class to encapsulate a traffic event item on the map
 */
public class MapTrafficEvent
{
    public byte m_type = -1;

    public String m_description = null;
    
    // this traffic event location
    public long m_xyMixels = Long.MIN_VALUE;

    public byte m_isOnRoute = -1;

    public byte m_errorMessage = -1;

    public MapTrafficEvent()
    {
        reset();
    }

    /**
     * Sets the description to an empty string rather than null, and the location back to the
     * Long.MIN_VALUE it starts with.
     */
    public void reset()
    {
        m_type = -1;
        m_description = "";
        m_isOnRoute = -1;
        m_xyMixels = Long.MIN_VALUE;
    }

    /**
     * Reads a type byte, a UTF description, then x and y as ints, packed into one mixel pair.
     */
    public void read(DataInputStream dis) throws IOException
    {
        m_type = dis.readByte();
        m_description = dis.readUTF();
        int xm = dis.readInt();
        int ym = dis.readInt();
        m_xyMixels = GeomUtils.GeoPair_setMixels(xm, ym);
        
    }

    public Image getIcon(boolean defaultFallback)
    {
        return Images.getImage(TrafficEvent.getIconName(m_type), true);
    }
}
