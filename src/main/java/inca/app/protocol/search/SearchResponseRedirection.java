/*
 * Reads a redirection search response in which a leading destination byte decides what follows.
 * Codes 0, 1, 4 and 5 carry a Location and code 2 carries advertise data. Any other code reads
 * nothing more and leaves both of those fields null. A group id string follows only when
 * USE_NEW_SEARCH is on.
 */
package inca.app.protocol.search;

import bradavik.common.location.Location;
import bradavik.common.util.Logger;

import inca.app.resources.IncaResourceManager;
import inca.engines.advertise.AdvertiseData;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchResponseRedirection extends SearchResponse 
{

    public byte m_ScreenDestination;
    public Location m_DestinationLocation;
    public AdvertiseData m_advertiseData;
    public String m_groupID;
  	
    // constructor
    public SearchResponseRedirection(DataInputStream din) throws IOException 
    {
        super((byte) 3);
        Logger.debug("SearchResponseRedirection DataInputStream constructor");
  	
        m_ScreenDestination = din.readByte();
        
				switch (m_ScreenDestination)
				{
				    case 0:
				    case 1:
				    case 4:
				    case 5:
				    	m_DestinationLocation = new Location();
				    	m_DestinationLocation.read(din);
				    	break;
				    	
				    case 2:
				    	m_advertiseData = new AdvertiseData();
				    	m_advertiseData.read(din);
				    	break;
				    	
				    default:
				    	break;
				}
        // The same customization flag decides this extra read in the message response, and the
        // sender must use the same setting.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_NEW_SEARCH"))
        {
            m_groupID =din.readUTF();
        }
  }
}
