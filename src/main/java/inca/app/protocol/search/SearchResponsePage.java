/*
 * Holds one search page plus three optional extras: string-to-string search parameters, view-state
 * bytes and server items keyed by string. An instance is made from a page alone, copied from
 * another instance, or parsed from a stream in a fixed order: page, count-prefixed parameter
 * pairs, length-prefixed view state, then count-prefixed server items. A count of zero or less
 * leaves that table null rather than empty, so callers of the getters must check for null.
 * removeItem walks every group and section of the page and removes only the first match it finds.
 */
package inca.app.protocol.search;

import bradavik.common.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResponsePage extends SearchResponse 
{
    public final SearchPage m_Page;

    private Hashtable m_ExtraSearchParameters;
    private final Hashtable m_ServerItems;
    private final byte []m_ViewState;
  	
    public SearchResponsePage(SearchPage page) 
    {
        super((byte) 0);
        m_Page = page;
        m_ExtraSearchParameters = null;
        m_ServerItems = null;
        m_ViewState = null;
    }

	/**
	 * Copy constructor. If the to be copied SearchResponsePage contains more than one group, then only the first one gets copied.
	 */
    public SearchResponsePage(SearchResponsePage srp)
    {
        super(srp.m_Type);
        
        Vector groups = srp.getPage().m_Groups;
        SearchGroup group = null;
        // With no groups, a null group is passed on to the SearchPage copy constructor.
        if (groups.size() > 0)
            group = (SearchGroup)groups.elementAt(0);
        
        SearchPage copy = new SearchPage(group, srp.getPage());
        m_Page = copy;

        // copyHashtable makes a new table but shares its keys and values with the source, and
        // turns an empty source table into null.
        m_ExtraSearchParameters = copyHashtable(srp.m_ExtraSearchParameters);

        byte[] viewState = srp.getViewState();
        if (viewState != null)
        {
        	// The view state is copied byte by byte, so later changes to the source array do not
        	// reach this copy.
        	m_ViewState = new byte[viewState.length];
        	for (int i = 0; i < m_ViewState.length; i++)
        	{
        		m_ViewState[i] = viewState[i];
        	}
        }
        else
        	m_ViewState = null;
        
        m_ServerItems = copyHashtable(srp.getServerItems());
    }
  	
    // constructor
    public SearchResponsePage(DataInputStream din) throws IOException 
    {
        super((byte) 0);
        Logger.debug("SearchResponsePage DataInputStream constructor");

        m_Page = new SearchPage(din);
  		
        // ExtraSearchParameters
        int length = din.readInt();
        // A count of zero or less reads no pairs and leaves the table null.
        if (length > 0)
        {
            m_ExtraSearchParameters = new Hashtable();
            for (int i = 0; i < length; i++)
            {
                String key = din.readUTF();
                String value = din.readUTF();
                m_ExtraSearchParameters.put(key, value);
            }
        }
        else
            m_ExtraSearchParameters = null;

        // ViewState
        length = din.readInt();
        // Unlike the tables, a zero length gives an empty array here, not null; a negative length
        // makes readBytes throw.
        m_ViewState = readBytes(din, length);
  		
        // ServerItems
        length = din.readInt();
        if (length > 0)
        {
            m_ServerItems = new Hashtable();
            for (int i = 0; i < length; ++i)
            {
                String key = din.readUTF();
                SearchItem item = SearchItem.construct(din);
                // A key that repeats in the stream replaces the item stored for it earlier.
                m_ServerItems.put(key, item);
            }
        }
        else
            m_ServerItems = null;
    }
  	
    public SearchPage getPage()
    {
        return m_Page;
    }
  
    public byte[] getViewState()
    {
        return m_ViewState;
    }
  	
    public Hashtable getExtraSearchParameters()
    {
    	return m_ExtraSearchParameters;
    }

    public void setExtraSearchParameters(Hashtable hash)
    {
    	m_ExtraSearchParameters = hash;
    }

    public Hashtable getServerItems()
    {
    	return m_ServerItems;
    }
    
    public Vector getLocations()
    {
        // Returns null when the page has no groups instead of asking the page for its locations.
        return ((m_Page != null) && (m_Page.m_Groups != null) && (m_Page.m_Groups.size()>0))?
        	   m_Page.getLocationItems():null;
    }

    public void removeItem(SearchItem item)
    {
        if (m_Page == null || m_Page.m_Groups == null)
            return;
        for (int i = 0; i < m_Page.m_Groups.size(); i++)
        {
            SearchGroup group = (SearchGroup) m_Page.m_Groups.elementAt(i);
            for (int j = 0; j < group.m_Sections.size(); j++)
            {
                SearchSection searchSection = (SearchSection) group.m_Sections.elementAt(j);
                // removeElement drops only the first equal entry; returning at once means only one
                // occurrence is removed across the whole page.
                if ((searchSection.m_Items != null) && searchSection.m_Items.removeElement(item))
                {
                     return;
                }
            }
        }
    }
    
    // private ---------------------------------------------------
    
    private static byte[] readBytes(DataInputStream din, int length) throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid view state length: " + length);
        // Reading happens in pieces of at most 8192 bytes, so a large declared length does not
        // allocate one big buffer before any data has arrived; for example, 20000 bytes arrive as
        // 8192, 8192 and 3616 when each read fills its piece.
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int remaining = length;
        while (remaining > 0)
        {
            // read may return fewer bytes than asked for, so the loop keeps going until the
            // declared length has been read.
            int n = din.read(buffer, 0, Math.min(remaining, buffer.length));
            // A result of -1 means the stream ended before all declared bytes arrived.
            if (n < 0)
                throw new EOFException();
            bout.write(buffer, 0, n);
            remaining -= n;
        }
        return bout.toByteArray();
    }
    
    private Hashtable copyHashtable(Hashtable hash)
    {
    	Hashtable copy;
        // Both a null table and an empty one give null.
        if (hash != null && hash.size() > 0)
        {
            int length = hash.size();
            copy = new Hashtable(length);
            
            for (Enumeration enumExtraSearchParams = hash.keys(); enumExtraSearchParams.hasMoreElements();)
            {
                Object key = enumExtraSearchParams.nextElement();
                Object value = hash.get(key);
                copy.put(key, value);
            }
        }
        else
            copy = null;
        
        return copy;
    }
}
