/*
 * Base type for decoded search responses: construct reads one leading type byte and hands the rest
 * of the stream to the matching subclass. Only results responses receive the responsePages table.
 * An unknown type byte raises IOException without reading further.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class SearchResponse
    {
    public final byte m_Type;

    protected SearchResponse(byte type )
        {
        m_Type = type;
        }

    public static SearchResponse construct(DataInputStream din, Hashtable responsePages) throws IOException
        {
        byte type = din.readByte();
        SearchResponse response = null;

        switch(type) {
            case 0 : { response = new SearchResponsePage(din); break; }
            case 1 : { response = new SearchResponseResults(din, responsePages); break; }
            case 2 : { response = new SearchResponseMessage(din); break; }
            case 3 : { response = new SearchResponseRedirection(din); break; }
            case 4 : { response = new SearchResponseProcessItem(din); break; }
            default :{throw new IOException("unknown response type: "+type);}
            }

        return response;
        }
}
