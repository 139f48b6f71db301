/*
 * A search item whose payload is a Location, read and written after the common fields. m_type
 * picks which Location text getDescription returns. The params hash prefers the Location's own
 * table when it has one.
 */
package inca.app.protocol.search;

import bradavik.common.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SearchItemTypeLocation extends SearchItem 
{
	/**
	 * 0 by default; only the locationType constructor sets it.
	 */
	int m_type = 0;

	public SearchItemTypeLocation(byte type, DataInputStream din) throws IOException
	{
		super((byte) 0, din);
		m_Location = new Location();
		m_Location.read(din);
	}
	
	public SearchItemTypeLocation(Location loc)
	{
		super((byte) 0);
		m_Location = loc;
	}
	
	public SearchItemTypeLocation(Location loc, String id)
	{
		super((byte) 0, id);
		m_Location = loc;
	}
	
	public SearchItemTypeLocation(Location loc, int locationType)
	{
		this(loc);
		m_type = locationType;
	}
	
	public String getDescription() 
	{
		String str;
		switch (m_type)
		{
		case 1:
			str = m_Location.getName();
			break;
		case 2:
			str = m_Location.getSavedName();
			break;
		default:
			// String concatenation turns a null search description into the four-letter text null.
			str = "" + m_Location.getSearchDescription();	
		}
		return str;
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		super.write(dout);
		m_Location.write(dout);
	}
	
	/**
	 * Returns the Location's own m_locationParamsHash when present, adding SID only if it is
	 * missing; otherwise falls back to a cached hash the way the base class builds it.
	 */
	public Hashtable getSearchItemParanHash() {
		Hashtable ret = m_Location.m_locationParamsHash;
		if (ret == null) {
			if (m_ParamsHash == null) {
				m_ParamsHash = new Hashtable();
				m_ParamsHash.put("SID", getDescription());
			}
			ret = m_ParamsHash;
		} else if (!m_Location.m_locationParamsHash.containsKey("SID")){
			m_Location.m_locationParamsHash.put("SID", getDescription());
		}
		
		return ret;
	}
}
