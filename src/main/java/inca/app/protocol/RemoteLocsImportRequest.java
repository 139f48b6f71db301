/*
 * Asks to import remote location lists. It writes how many types follow, each type's byte and last
 * known index, five fixed version bytes and a location id. The deleted and new lists, the update
 * request and additionalFields travel with the object but are not written here.
 */
package inca.app.protocol;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class RemoteLocsImportRequest extends Request
{
	public byte m_types[];
	public int m_lastIndexes[];

	public int m_deletedNum[];
	public long m_deletedSavedLocIds[];
	public long m_deletedSMSIds[];
	public int m_newNum[];
	
	public Location m_newSMSLocations[];
	public Location m_newSavedLocations[];
	
	public byte m_numTypesToImport;
	public String m_locationId;
	
	public RemoteAddressRequest m_updateRequest;
	
	public Object additionalFields;
	
	
	public RemoteLocsImportRequest() {
		
		 reset();
	}
	
	public byte getType ()
	{
		return (byte)0x0f;
	}
	

	@Override
	public byte getVersion()
	{
		return 30;
	}



	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		dos.writeByte(m_numTypesToImport);
		for (int i = 0 ; i < m_numTypesToImport; i++)
		{
			dos.writeByte(m_types[i]);
			dos.writeInt(m_lastIndexes[i]);
		}
		
		// fixed per-list version bytes
		dos.writeByte(2);
		dos.writeByte(1);
		dos.writeByte(10);
		dos.writeByte(15);
		dos.writeByte(10);
		// A null id is sent as an empty string.
		dos.writeUTF(m_locationId == null ? "" : m_locationId);

		return true;
	}
	
	/**
	 * Allocates two-slot type and index arrays, so at most two types can be imported; m_locationId
	 * and additionalFields are left untouched.
	 */
	public void reset() {
		
		m_types = new byte[2];
		m_lastIndexes = new int[2];
		m_deletedNum = new int[2];
		m_newNum = new int[2];
		
		m_deletedSavedLocIds = null;
		m_deletedSMSIds  = null;
		m_newSavedLocations = null;
		m_newSMSLocations = null;
		
		
		m_numTypesToImport = 0;
		
		m_updateRequest = null;
	}
	

}
