package bradavik.common.tile;

import bradavik.common.util.IntToObjMap;

import java.io.DataInputStream;
import java.io.IOException;

public class GenericMapLayer
{
	public int m_id;
	public IntToObjMap m_subTypes;
	public int m_fullMask = 0;

	public int m_refreshRate = -1;
	public boolean m_toStore = false;

    public boolean m_isActiveOnDefault = true;
	
	/**
	 * Stream order: layer id, refresh rate, store flag, subtype count, then each subtype.
	 */
	public void read(DataInputStream dis) throws IOException {
		m_id = dis.readInt();
		
		m_refreshRate = dis.readInt();
		m_toStore = dis.readBoolean();
		
		int numSubTypes = dis.readInt();
		// subtypes are kept by mask: (subtype mask, (key, value) params)
		m_subTypes = new IntToObjMap();
		// for each subtype we will have its params hash table and subtype mask
		
		for (int j=0; j<numSubTypes; j++)
		{
			GenericMapLayerSubtype tempSubtype = new GenericMapLayerSubtype(dis);
			// Subtypes are keyed by their mask, so a repeated mask replaces the earlier subtype
			// but is still added to m_fullMask.
			m_subTypes.put(tempSubtype.m_mask, tempSubtype);
			// The sum equals the bitwise OR only while every subtype mask is a distinct single
			// bit.
			m_fullMask += tempSubtype.m_mask;
		}
	}

	
	/**
	 * subtype is a mask key; an unknown mask gives null.
	 */
	public String getSubtypeParam (int subtype, String key)
	{
		String ret = null; 
		GenericMapLayerSubtype tempSubType = (GenericMapLayerSubtype) m_subTypes.get(subtype);
		if (tempSubType != null)
			ret = (String)tempSubType.m_paramsHash.get(key);
		return ret;
	}

	public int getFullSubtypeMask()
	{
		return m_fullMask;
	}
	
	
}
