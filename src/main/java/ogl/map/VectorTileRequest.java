/*
 * Network request for map tiles. It carries a native handle and serializes its tile list as a
 * count, followed by a longitude, a latitude and a 1 for each tile.
 */
package ogl.map;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;

public class VectorTileRequest extends Request 
{
	public long m_nativeRequestData;
	public int[] m_tileLon;
	public int[] m_tileLat;
	
	public VectorTileRequest()
	{
		super();
		// Sets the request not to run from the event dispatch thread.
		m_runNetworkRequestFromEDT = false;
	}

	@Override
	public byte getType()
	{
		return 31;
	}

	@Override
	public byte getVersion()
	{
		return 7;
	}

	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		// Latitudes are read with the same index, so m_tileLat must be at least as long as
		// m_tileLon. For 2 tiles this writes 7 ints.
		dos.writeInt(m_tileLon.length);
		for (int i=0; i<m_tileLon.length; i++)
		{
			dos.writeInt(m_tileLon[i]);
			dos.writeInt(m_tileLat[i]);
			dos.writeInt(1);
		}
		return true;
	}
}
