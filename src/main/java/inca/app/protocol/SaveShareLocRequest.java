/*
 * A request whose type comes from a field, 24 by default, with version 30; it writes the location
 * and then the SMS text, and both must be non-null when written.
 */
package inca.app.protocol;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class SaveShareLocRequest extends Request
{
	public byte m_type = 24;
	public Location m_location;
	public String m_smsText;
	
	@Override
	public byte getType ()
	{
		return m_type;
	}
	
	@Override
	public byte getVersion()
	{
		return 30;
	}


	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		m_location.write(dos);
		dos.writeUTF(m_smsText);
		return true;
	}


	
}
