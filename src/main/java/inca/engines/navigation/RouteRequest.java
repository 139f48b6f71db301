package inca.engines.navigation;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Use to submit a route calculation request to Inca server<br>
 * <br>
 * This request is designed for a "reset destination"<br>
 * data is submitted on inputs in Location format<br>
 * output of the request processing is set of outputs data slots<br>
 *
 */
public class RouteRequest extends Request
{
	/**
	 * Request type (0 - new)
	 */
	public byte m_type = 0;

	/**
	 * Main route context
	 */
	public RouteContext m_context;
	
	/**
	 * Pivot point to distinguish between primary and alternative task result.
	 */
	public byte m_routeId = -1;

	public int m_shieldMaxWidth;
	public int m_shieldMaxHeight;


	/**
	 * The write order is the wire format for request type 4, version 37; any change must match the
	 * server. The header and the speed camera types are always written, the route body only for
	 * type 0.
	 */
	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(m_context.m_navigationId);
        dos.writeByte(m_context.m_audit);
		dos.writeByte(m_type);		// valid for both new and reroute
		dos.writeByte(m_routeId);	// valid for both new and reroute
		
		if (m_type == 0)
		{
			m_context.m_origin.write(dos);
			m_context.m_destination.write(dos);
			
			dos.writeInt(m_context.m_startHeading);

			// driving speq data
			{
				dos.writeByte(m_context.m_preferences.m_algorithm);
		
				dos.writeInt(m_context.m_preferences.m_corridorRadius);
				dos.writeInt(m_context.m_preferences.m_originRadius);
				dos.writeInt(m_context.m_preferences.m_destinationRadius);
				
				// avoids are build to be used in multiple drive routes requests from single route context
				// but for mapsurfier requests of single avoid is needed							
				Vector avoids = m_context.m_preferences.m_avoids;
				int numAvoids = 0;
				
				if(avoids != null)
				{
					numAvoids = avoids.size();
				}
				
				// Written as a short, so the avoid count must stay within a short's range.
				dos.writeShort(numAvoids);
				
				for(int i = 0; i < numAvoids; i++)
				{
					((AvoidData)avoids.elementAt(i)).writeBytes(dos);
				}
			}
			
			byte flags = 0;
			
			if(m_context.m_preferences.m_speedCamAware)
				flags |= 1;
			
			if(m_context.m_preferences.m_showPoi)
				flags |= 2;
			
			if (m_context.m_preferences.m_safetyCarsAware)
			    flags |= 4;
			
			if (m_context.m_preferences.m_speedLimitAware)
			    flags |= 8;
			
			// Bit 0x10 is set on every request regardless of preferences.
			flags |= 0x10;          // always set
			
			dos.writeByte(flags);	
     
			// 0 when not traffic aware, 2 for traffic, 4 for traffic with alternatives.
			byte trafficStatus = 0;
			
			if(m_context.m_preferences.m_trafficAware)
			{
				if(m_context.m_showAlternatives)
				{
					trafficStatus = 4;
				}
				else
				{
					trafficStatus = 2;
				}
			}
			
			dos.writeByte(trafficStatus);
			// return images sizes
			dos.writeByte(m_shieldMaxWidth);
			dos.writeByte(m_shieldMaxHeight);
						
			byte ttsFlags = 0;
			
			if(m_context.m_preferences.m_sayStreetNames)
				ttsFlags |= 1;
			
			dos.writeByte(ttsFlags);
			
			if(m_context.m_preferences.m_isPedestrian)
			{
				// Travel mode byte: 2 on foot, 1 by car.
				dos.writeByte(2);
            }
			else
			{
				dos.writeByte(1);
            }
			
			dos.writeByte(m_context.m_navigationType);
			
			dos.writeByte(m_context.m_originator);
		}
			
		{
			byte numOfSpeedCamTypes = 0;
			
			Vector prefTypes = m_context.m_preferences.m_speedCamTypes;
			
			if (null != prefTypes)
			{
				// The cast keeps the low byte. More than 127 types becomes negative, so a negative
				// count is sent and no types follow.
				numOfSpeedCamTypes = (byte)prefTypes.size();
			}
			
			dos.writeByte(numOfSpeedCamTypes);
			
			for (int i=0; i< numOfSpeedCamTypes; i++)
			{
				dos.writeByte(((Integer)prefTypes.elementAt(i)).intValue());
			}
		}
			
		return true;
	}
	
	@Override
	public byte getType()
	{
		return 4;
	}
	
	@Override
	public byte getVersion()
	{
		return 37;
	}
	
	
}
