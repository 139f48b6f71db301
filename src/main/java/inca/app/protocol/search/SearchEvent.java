/*
 * Describes a user event in search results as a type byte, an ID and an optional SearchItem, and
 * writes it to a stream. Group events use EVENT_SHRINK with only the group ID. Item events use
 * EVENT_CHOOSE with the item's ID and the item, and the action constructor gives ACTION_EVENT.
 */
package inca.app.protocol.search;

import java.io.DataOutputStream;
import java.io.IOException;

public class SearchEvent
{
	public final byte m_Type;
	public final String	m_ID;
	public final SearchItem m_Data;
	
	public SearchEvent(SearchGroup group)
	{
		this(EVENT_SHRINK, group.m_ID, null);
	}
	
	public SearchEvent(SearchItem item)
	{
		this(EVENT_CHOOSE, item.m_ID, item);
	}
	
	public SearchEvent(SearchMenuAction action, String id, SearchItem item) {
		this(ACTION_EVENT, id, item);
	}
	
	public SearchEvent(byte type, String	id, SearchItem item)
	{
		m_Type = type;
		m_ID = id;
		m_Data = item;
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		dout.writeByte(m_Type);
		dout.writeUTF(m_ID);
		// A boolean flag precedes the item so a reader knows whether SearchItem bytes follow.
		if (m_Data != null)
		{
			dout.writeBoolean(true);
			m_Data.write(dout);
		}
		else
		{
			dout.writeBoolean(false);
		}
	}
	
	public static final byte EVENT_SHRINK			= 0;
	public static final byte ACTION_EVENT			= 1;
	public static final byte EVENT_CHOOSE			= 2;
}
