/*
 * Reads a message-type search response from a stream: three UTF strings, two ints that are read
 * and thrown away, a display byte and, only when the USE_NEW_SEARCH customization flag is on, a
 * second group id.
 */
package inca.app.protocol.search;

import bradavik.common.util.Logger;

import inca.app.resources.IncaResourceManager;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchResponseMessage extends SearchResponse 
{
    public final byte m_displayMethod;
    public final String m_xmlName;
    public final String m_groupID;
    public String m_groupIDNew;
    public final String m_Message;

    // constructor
    public SearchResponseMessage(DataInputStream din) throws IOException 
    {
        super((byte) 2);

        Logger.debug("SearchResponseMessage DataInputStream constructor");

        m_xmlName = din.readUTF();
        m_groupID = din.readUTF();
        m_Message =din.readUTF();
        // These two ints carry nothing kept here, but they must still be read so that the display
        // byte that follows comes from the right place in the stream.
        din.readInt();
        din.readInt();
        m_displayMethod = din.readByte();
        // The sender and this reader must agree on this flag; when it is off, the string is not
        // read and m_groupIDNew stays null.
        if (IncaResourceManager.getInstance().getCustomization().isTrue(
                "USE_NEW_SEARCH"))
        {
            m_groupIDNew = din.readUTF();
        }
    }
}
