/*
 * A request of type 28, version 30, whose whole payload is the Location given at construction,
 * serialized by its own write method; the location must be non-null by the time it is written.
 */
package inca.app.protocol;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

public class LocationMoreInfoRequest extends Request
{

	public Location m_location;

	public LocationMoreInfoRequest(Location location) {
	    m_location = location;
	}
	
	@Override
	public byte getType()
	{
		return (byte) 28;
	}

	@Override
	public byte getVersion()
	{
		return (byte) 30;
	}

	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
        m_location.write(dos);
        
		return true;
	}

}
