/*
 * Sends the vehicle's current on-route position and the versions of data it already holds as a
 * request of type 14, version 37, for an updated route. writeBytes emits the fields in a fixed
 * order that the receiver must read in the same order. m_source and m_failed are not written.
 */
package inca.engines.navigation;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Use to submit a location info to Inca server<br>
 * <br>
 * This request is designed for receiving updated route
 * <br>
 */
public class RouteUpdateRequest extends Request
{
	public String m_navigationId;
	
	/**
	 * On Link Reference
	 */
	public short m_linkID;
	public short m_distanceOnLink;
	
	/**
	 * Status
	 */
	public byte   m_flags;
	public byte   m_carSpeed;
	public int    m_trafficDataVer;
	public int 	  m_speedCamerasDataVer;
	public int 	  m_soundsDataVer;

	// Current speed camera types
	public Vector m_speedCamTypes;
	
	public int m_latitude;
	public int m_longitude;
	public int m_heading;

	public int m_trafficFlowVer;
	
	public byte m_source;
	
	public boolean m_failed = false;
	

	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(m_navigationId);
		dos.writeShort(m_linkID);
		dos.writeShort(m_distanceOnLink);
		dos.writeByte(m_flags);
		dos.writeByte(m_carSpeed);	
		dos.writeInt(m_trafficDataVer);
		dos.writeInt(m_speedCamerasDataVer);
		dos.writeInt(m_soundsDataVer);
	
		{
			// A null type list is sent as a zero count with no entries. Otherwise the count byte
			// is followed by one byte per Integer entry.
			byte numOfSpeedCamTypes = 0;
			
			if (null != m_speedCamTypes)
			{
				numOfSpeedCamTypes = (byte)m_speedCamTypes.size();
			}
			
			dos.writeByte(numOfSpeedCamTypes);
			
			for (int i=0; i< numOfSpeedCamTypes; i++)
			{
				dos.writeByte(((Integer)m_speedCamTypes.elementAt(i)).intValue());
			}					
		}
		
		// Position and heading come after the camera list, and the traffic flow version is written
		// last.
		dos.writeInt(m_latitude);
		dos.writeInt(m_longitude);
		dos.writeInt(m_heading);
		dos.writeInt(m_trafficFlowVer);
		
		return true;
	}
	
	@Override
	public byte getType()
	{
		return 14;
	}

	@Override
	public byte getVersion()
	{
		return 37;
	}
}
