/*
 * A request of type 0x10, version 31, that syncs address changes. It writes the operation type and
 * three counts, then that many deleted ids, new locations and edited locations. m_newAddsIds and
 * m_lastIndexOnServer are kept but not serialized.
 */
package inca.app.protocol;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class RemoteAddressRequest extends Request
{
	public byte m_type;
	public byte m_numDeletedAdds;
	public byte m_numNewAdds;
	public byte m_numEditAdds;
	public long m_deletedAddsIDs[];
	public Location m_newAddresess[];
	public long m_newAddsIds[];
	public Location m_editAddresess[];
	public int m_lastIndexOnServer;
	
	public RemoteAddressRequest() {
		reset();
	}
	
	public byte getType()
	{
		return 0x10;
	}
	
	

	@Override
	public byte getVersion()
	{
		return 31;
	}



	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		dos.writeByte(m_type);

		dos.writeByte(m_numDeletedAdds);
		dos.writeByte(m_numNewAdds);
		dos.writeByte(m_numEditAdds);

		for (int i = 0; i < m_numDeletedAdds; i++)
			dos.writeLong(m_deletedAddsIDs[i]);

		for (int i = 0; i < m_numNewAdds; i++)
			m_newAddresess[i].write(dos);

		for (int i = 0; i < m_numEditAdds; i++)
			m_editAddresess[i].write(dos);

		return true;
	}
	
	/**
	 * Replaces each list with a one-slot array and zeroes the counts; a caller must put in larger
	 * arrays before setting any count above 1.
	 */
	public void reset() {
		
		m_deletedAddsIDs = new long[1];
		m_editAddresess = new Location[1];
		m_newAddresess = new Location[1];
		m_newAddsIds = new long[1];
		
		m_numDeletedAdds = 0;
		m_numEditAdds = 0;
		m_numNewAdds = 0;
	}

}
