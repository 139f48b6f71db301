/*
 * A request of type 10, version 31, that sends a latitude, longitude and zoom level for reverse
 * geocoding. The listener stays on the request and is not serialized.
 */
package inca.app.protocol;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import inca.app.interfaces.IReverseGeoCodingListener;

import java.io.DataOutputStream;
import java.io.IOException;

public class ReverseGCRequest extends Request
{
	public Location m_loc;
	public IReverseGeoCodingListener m_listener;
	public int m_zoom = -1;
	
	public ReverseGCRequest(Location loc, IReverseGeoCodingListener listener)
	{
		m_loc = loc;
		// The zoom is captured at construction, so later changes to the location's zoom are not
		// sent. A null location sends Integer.MIN_VALUE for both coordinates with zoom -1.
		m_zoom = loc == null ? -1 : loc.getZoomLevel();
		m_listener = listener;
	}

	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		if (m_loc == null)
		{
			dos.writeInt(Integer.MIN_VALUE);
			dos.writeInt(Integer.MIN_VALUE);
		}
		else
		{
			dos.writeInt(m_loc.m_latitude);
			dos.writeInt(m_loc.m_longitude);
		}
		dos.writeInt(m_zoom);

		return true;
	}

	@Override
	public byte getType()
	{
		return (byte) 10;
	}

	@Override
	public byte getVersion()
	{
		return 31;
	}

}
