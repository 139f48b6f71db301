/*
 * Reads a process-item search response, type code 4, whose whole payload is one SearchItem built
 * by SearchItem.construct.
 */
package inca.app.protocol.search;

import bradavik.common.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchResponseProcessItem extends SearchResponse 
{
    public final SearchItem m_searchItem;

    // constructor
    public SearchResponseProcessItem(DataInputStream din) throws IOException 
    {
        super((byte) 4);

        Logger.debug("SearchResponseProcessItem DataInputStream constructor");

        m_searchItem = SearchItem.construct(din);
    }
}
