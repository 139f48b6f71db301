/*
 * Sends a route-update request built from the current map-matched position and GPS fix, then
 * consumes the packets of the streamed response. responseReceived dispatches on packet subtype: it
 * records the response type, resizes and fills the traffic, speed-cam and sound tables, parses one
 * server alternative, fetches a replacement route or stores safety-car data. The update flags and
 * pending data versions set there are shared with endOfResponse, which commits the versions and
 * notifies the engine's listener only when the request has not been marked failed by
 * errorReceived. All per-response state is cleared at the end of each response of type 14.
 */
package inca.engines.navigation;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;
import bradavik.network.NetworkManager;

import com.welrevia.dev.infra.gps.GPSPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RouteUpdater implements IResponseListener
{
	/**
	 * Built from a subtype 33 packet; slot 1 is filled with the current route in endOfResponse,
	 * and the field is set back to null after every response.
	 */
	protected TrafficAlternatives m_trafficAlternatives;	
	private RouteUpdateRequest 	m_routeUpdateRequest;
	private Object				m_routeUpdateRequestLock = new Object();
	/**
	 * Set from the bitmask in a subtype 27 packet; these decide which pending versions
	 * endOfResponse commits.
	 */
	private boolean				m_speedCamDataUpdated = false;
	private boolean				m_trafficDataUpdated = false;
	private boolean				m_soundsDataUpdated = false;
	/**
	 * Versions read from subtype 27 are held here so the repository only advances its versions
	 * once the whole response has ended without failure.
	 */
	private int					m_pendingTrafficDataVer;
	private int					m_pendingSpeedCamDataVer;
	private int					m_pendingSoundDataVer;
	/**
	 * Taken from the first byte of a subtype 32 packet; bit value 4 means the route changed.
	 */
	protected byte				m_lastUpdateResponseType = 0;
	private NavigationEngine 	m_navEngine;
	/**
	 * Own copy of the position the last request was sent for, used in endOfResponse for the
	 * current route's remaining length and time.
	 */
	private LCResult			m_updatePosition;
	
	public 
	RouteUpdater(NavigationEngine navEngine)
	{
		m_navEngine = navEngine;
		m_updatePosition = new LCResult();
	}
	
	/**
	 * Returns false and sends nothing when the position has link ID 0; otherwise it builds a fresh
	 * request and hands it to NetworkManager with this object as listener. Link ID and distance
	 * are cast to short, so values above 32767 wrap.
	 */
	public boolean 
	sendRouteUpdateRequest(LCResult updatePosition, GPSPacket gpsPos, byte source)
	{
		synchronized(m_routeUpdateRequestLock)
		{
			boolean requestSent = false;
			// First check if the updatePosition is valid
			if (updatePosition.m_linkID != 0)
			{
				m_updatePosition.copy(updatePosition);
				
				m_routeUpdateRequest = new RouteUpdateRequest();
				m_routeUpdateRequest.m_navigationId = m_navEngine.m_navRoute.m_context.m_navigationId;
				m_routeUpdateRequest.m_source = source;
				m_routeUpdateRequest.m_linkID = (short)updatePosition.m_linkID;
				m_routeUpdateRequest.m_distanceOnLink = (short)updatePosition.m_distanceOnLink;
				m_routeUpdateRequest.m_speedCamTypes = m_navEngine.m_navRoute.m_context.m_preferences.m_speedCamTypes;
				m_routeUpdateRequest.m_latitude = gpsPos.m_lat;
				m_routeUpdateRequest.m_longitude = gpsPos.m_lon;
				m_routeUpdateRequest.m_heading = gpsPos.m_heading;
				// Location flags depend on the source of the position
				if (source == 1)
					m_routeUpdateRequest.m_flags = 1;
				else
				{
					if (source == 2)
						m_routeUpdateRequest.m_flags = 4;
					else
						m_routeUpdateRequest.m_flags = 0;
				}
				
				// The speed is divided by 10 and capped at 127 so it fits a signed byte, e.g. 1500
				// becomes 150 and is sent as 127.
				int speed = m_navEngine.m_mainLoop.m_currentSpeed / 10;
				
				int maxSpeed = 127;
				m_routeUpdateRequest.m_carSpeed = (speed <= maxSpeed) ?
						(byte)speed : (byte)maxSpeed;
				
				IRepository repository = m_navEngine.m_navRoute.m_repository;
				// Sends the repository's current data versions so the response can be matched
				// against what is already held.
				m_routeUpdateRequest.m_trafficDataVer = repository.getTrafficDataVer();
				m_routeUpdateRequest.m_speedCamerasDataVer = repository.getSpeedCamDataVer();
				m_routeUpdateRequest.m_soundsDataVer = repository.getSoundDataVer();
				m_routeUpdateRequest.m_trafficFlowVer = repository.getTrafficFlowVer();
				NetworkManager.getInstance().sendRequest(m_routeUpdateRequest, this, 50);
				requestSent = true;		
			}
			return requestSent;
		}
	}

	public void 
	endOfResponse(Request request)
	{
		// Only request type 14 is handled; other types are ignored.
		if (request.getType() == 14)
		{
			// Flagged for the main loop even if the request failed, since the tables were already
			// resized while packets arrived.
			if (m_speedCamDataUpdated || m_soundsDataUpdated)
				m_navEngine.m_mainLoop.m_routeDataUpdated = true;
			m_routeUpdateRequest = null;
			m_navEngine.resetRouteUpdateTimer();
			// Versions are committed only on success, so after a failure the old versions are sent
			// again on the next request.
			if (!((RouteUpdateRequest)request).m_failed)
			{
				IRepository repository = m_navEngine.m_navRoute.m_repository;
				// Update data version
				if (m_trafficDataUpdated)
					repository.setTrafficDataVer(m_pendingTrafficDataVer);
				if (m_speedCamDataUpdated)
					m_navEngine.m_navRoute.m_repository.setSpeedCamDataVer(m_pendingSpeedCamDataVer);
				if (m_soundsDataUpdated)
					m_navEngine.m_navRoute.m_repository.setSoundsDataVer(m_pendingSoundDataVer);

				// Non-null only if a subtype 33 packet parsed fully; the current route goes into
				// slot 1 beside the server alternative in slot 0.
				if (m_trafficAlternatives != null)
				{
					RouteAlternative alternative = new RouteAlternative();
					alternative.m_id = m_navEngine.m_navRoute.m_id;
					alternative.m_length = m_updatePosition.m_distanceToDestination; 
					alternative.m_time = m_updatePosition.m_timeToDestination; 
					alternative.m_trafficDelay = m_navEngine.m_navRoute.getTrafficDelay(m_updatePosition.m_distanceToDestination);
					alternative.m_context = m_navEngine.m_navRoute.m_context;
					alternative.m_route = m_navEngine.m_navRoute;
					m_trafficAlternatives.m_alternatives[1] = alternative;		
				}
									
				// Bit value 4 of the last subtype 32 response type marks a changed route.
				boolean routeChanged = (m_lastUpdateResponseType & 4) == 0 ? false : true;
				m_navEngine.m_listener.onRouteUpdate((RouteUpdateRequest) request, routeChanged,
						m_trafficAlternatives, m_trafficDataUpdated, m_speedCamDataUpdated);	
			}
			// Cleared whether or not the request failed, so the next response starts with no
			// alternatives and no update flags.
			m_trafficAlternatives = null;		
			m_trafficDataUpdated = false;
			m_speedCamDataUpdated = false;
			m_soundsDataUpdated = false;
		}
	}

	public void 
	errorReceived(Request request, byte errorCode, String errorMessage)
	{
		// On error the request is marked failed, traffic status set to 5, both tables emptied and
		// safety-car info reset to its defaults.
		if (request.getType() == 14)
		{
			m_routeUpdateRequest = null;
			((RouteUpdateRequest)request).m_failed = true;
			m_navEngine.m_navRoute.m_trafficStatus = 5;
			m_navEngine.m_navRoute.m_repository.resetSpeedCamTable(0);
			m_navEngine.m_navRoute.m_repository.resetTrafficTable(0);
			m_navEngine.m_navRoute.m_safetyCarsInfo = new SafetyCarsInfo();
		}
	}

	public void 
	requestCancelled(Request request, boolean linkError)
	{	
	}

	/**
	 * off tracks the read position in data; every subtype returns true.
	 */
	public boolean 
	responseReceived(Request request, byte packetSubType, byte[] data)
	{
		int off = 0;
		if (packetSubType == 32)
		{
			m_lastUpdateResponseType = data[off++];
			m_navEngine.m_navRoute.m_trafficStatus = data[off++];
		}
		else
		if (packetSubType == 34)
		{
			// Subtype 34 carries a new and an old route ID; the route for the new ID is fetched
			// with a copy of the current context, audit 18 and originator 1.
			byte newId = data[off++];
			byte oldId = data[off++];
			// Try to get the route for this ID.
			RouteContext context = new RouteContext(m_navEngine.m_navRoute.m_context);
			context.m_audit = 18;
			context.m_originator = 1;
			m_navEngine.fetchRouteFromSession(newId, context, false, true);
		}
		else
		if (packetSubType == 33)
		{
			m_trafficAlternatives = new TrafficAlternatives(m_navEngine);
			m_trafficAlternatives.m_altSource = TrafficAlternatives.SOURCE_UPDATE;
			// DataInputStream reads big-endian ints; the validity period is scaled by 1000 because
			// isValid compares it with elapsed milliseconds, e.g. 300 becomes 300000.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			try
			{
				m_trafficAlternatives.m_validityPeriod = stream.readInt() * 1000;
				m_trafficAlternatives.m_validityDistToDest = stream.readInt();
				m_trafficAlternatives.m_delay = stream.readInt();
				int[] boundingBox = new int[4];
				boundingBox[0] = stream.readInt();
				boundingBox[1] = stream.readInt();
				boundingBox[3] = stream.readInt();
				boundingBox[2] = stream.readInt();
				m_trafficAlternatives.m_boundingBox = boundingBox;
				
				// Two slots: slot 0 holds this server alternative, slot 1 is filled in
				// endOfResponse.
				m_trafficAlternatives.m_alternatives = new RouteAlternative[2];
				RouteAlternative alternative = new RouteAlternative();
				alternative.m_id = stream.readByte();
				alternative.m_length = stream.readInt(); 
				alternative.m_time = stream.readInt() * 60; 
				alternative.m_trafficDelay = stream.readInt();
				alternative.m_context = m_navEngine.m_navRoute.m_context;
				alternative.m_route = null;
				m_trafficAlternatives.m_alternatives[0] = alternative;
			}
			catch (Throwable t)
			{
				m_trafficAlternatives = null;
				t.printStackTrace();
			}
		}
		else
		if (packetSubType == 27)
		{
			IRepository repository = m_navEngine.m_navRoute.m_repository;
			// The first byte is a bitmask: 1 traffic, 2 speed cams, 4 sounds; e.g. 0x05 means
			// traffic and sounds changed.
			m_trafficDataUpdated = (data[off] & 1) != 0;
			m_speedCamDataUpdated = (data[off] & 2) != 0;
			m_soundsDataUpdated = (data[off] & 4) != 0;
			off ++;
			// First the time of last traffic data update
			repository.setTrafficUpdateTime(((data[off] & 0xff) << 24) + ((data[off + 1] & 0xff) << 16) +
					((data[off + 2] & 0xff) << 8) + (data[off + 3] & 0xff) );
			// The next four bytes were the big-endian traffic update time.
			off += 4;
			// Counts are big-endian 16-bit, e.g. bytes 0x01 0x2C give 300 events, followed by a
			// 32-bit version.
			if (m_trafficDataUpdated)
			{
				// Read the number of traffic events and the new data version,
				// then reset the traffic table with the new number of events
				int trafficEvents = ((data[off] & 0xff) << 8) + (data[off+1] & 0xff);
				off += 2;
				m_pendingTrafficDataVer = ((data[off] & 0xff) << 24) + ((data[off + 1] & 0xff) << 16) +
				((data[off + 2] & 0xff) << 8) + (data[off + 3] & 0xff);
				off += 4;
				// The table is resized to the new count here, before subtype 28 packets append its
				// contents.
				repository.resetTrafficTable(trafficEvents);
			}
			if (m_speedCamDataUpdated)
			{
				// Read the number of speed cam events and the new data version,
				// then reset the speed cam table with the new number of events
				int speedCamEvents = ((data[off] & 0xff) << 8) + (data[off+1] & 0xff);
				off += 2;
				m_pendingSpeedCamDataVer = ((data[off] & 0xff) << 24) + ((data[off + 1] & 0xff) << 16) +
				((data[off + 2] & 0xff) << 8) + (data[off + 3] & 0xff);
				off += 4;
				repository.resetSpeedCamTable(speedCamEvents);
			}
			if (m_soundsDataUpdated)
			{
				m_pendingSoundDataVer = ((data[off] & 0xff) << 24) + ((data[off + 1] & 0xff) << 16) +
				((data[off + 2] & 0xff) << 8) + (data[off + 3] & 0xff);
				off += 4;
				// updateSoundMetadata returns how many bytes it consumed, keeping off aligned.
				off += repository.updateSoundMetadata(data, off);
			}
		}
		else if (packetSubType == 28)
		{
			boolean isTraffic, isSpeedCam, isSounds;
			// Same bitmask as subtype 27; each size field is four bytes of which only the low two
			// are read, and the payloads follow in the order traffic, speed cams, sounds.
			isTraffic = (data[off] & 1) != 0;
			isSpeedCam = (data[off] & 2) != 0;
			isSounds = (data[off] & 4) != 0;
			off += 1;
			int trafficSize = 0;
			if (isTraffic)
			{
				// The first two bytes of the size field are not used
				off += 2;
				trafficSize = ((data[off] & 0xff) << 8) + (data[off+1] & 0xff);
				off += 2;
			}
			int speedCamSize = 0;
			if (isSpeedCam)
			{
				// The first two bytes of the size field are not used
				off += 2; 
				speedCamSize = ((data[off] & 0xff) << 8) + (data[off+1] & 0xff);
				off += 2;				
			}
			int numSounds = 0;
			if (isSounds)
			{
				numSounds = ((data[off] & 0xff) << 8) + (data[off+1] & 0xff);
				off += 2;
			}
			
			IRepository repository = m_navEngine.m_navRoute.m_repository;

			// A chunk is appended only when its size is positive, and off advances past it.
			if (trafficSize > 0)			
			{
				repository.appendTrafficChunk(data, off, trafficSize);
				off += trafficSize;
			}
			if (speedCamSize > 0)
			{
				repository.appendSpeedCamChunk(data, off, speedCamSize);
				off += speedCamSize;
			}
			if (numSounds > 0)
				repository.appendSoundData(data, off, numSounds);
		}
		else if (packetSubType == 49)
		{
			// If reading fails, default info (type -1, number and distance 0) replaces the current
			// value.
			SafetyCarsInfo info = new SafetyCarsInfo();
			try
			{
				info.read(data);
			}
			catch (IOException e)
			{
				info = new SafetyCarsInfo();
				e.printStackTrace();
			}
			m_navEngine.m_navRoute.m_safetyCarsInfo = info;
		}
		else if (packetSubType == 55)
		{
			// Subtype 55 bytes are stored unparsed in the repository under key 5.
			m_navEngine.m_navRoute.m_repository.putData(5, data);
		}

		return true;
	}
}
