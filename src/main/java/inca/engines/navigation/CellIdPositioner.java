/*
 * Supplies a coarse position from cell tower data, either read from the device or looked up over
 * the network. getPosition returns the stored packet while it reports itself valid. Otherwise, if
 * no lookup is pending and the last failure is over 60 seconds old, calcCellIdPacket reads the
 * device's cell data. It then builds a packet from the device's location, reuses the last packet
 * for an unchanged cell, or sends a CellIdRequest. Network replies arrive through the
 * IResponseListener callbacks, and cellIdResponseReceived records each outcome in the fields that
 * later getPosition calls read.
 */
package inca.engines.navigation;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.gps.CellIdPacket;
import bradavik.common.util.Params;
import bradavik.network.NetworkManager;

import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;

import inca.engines.IPositionListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 
 * This class currently serves as a wrapper for GPS/Cell ID to be used with Bradavik
 * navigation
 *
 */
public class CellIdPositioner implements IResponseListener {

	
	private CellIdRequest m_cellIdRequest;
	private CellIdPacket m_lastCellIdPacket;
	private CellData m_lastCellDataFromDevice = new CellData();
	private CellData m_cellDataOfLastPacket = new CellData(); // for cellID reuse - cell data assigned to last cellID Packet
	private long m_cellIDFailureTimestamp = 0; // time of the last cell id failure; new requests are held back for a while after it
	private final boolean DEBUG_ALWAYS_RETURNFIXED_CELL_ID = false;
	
	private ISysServices m_sysServices ;
	private IPositionListener m_listener;	
	
	public CellIdPositioner(final ISysServices sysServices, final IPositionListener listener) {
		m_sysServices = sysServices;
		m_listener = listener;
	}
	
	/**
	 * Returns null when nothing is known yet; a position from a network lookup only shows up on a
	 * later call, after the response has been stored.
	 */
	public GPSPacket getPosition() {
		
		GPSPacket packet = null;
		
		if ((m_lastCellIdPacket != null) && m_lastCellIdPacket.isCellIdValid())
		{
			packet = new GPSPacket();
			packet.m_lat = m_lastCellIdPacket.m_lat;
			packet.m_lon = m_lastCellIdPacket.m_lon;
			packet.m_posAccuracy = m_lastCellIdPacket.m_posAccuracy;
			packet.m_status = 1;
			packet.m_source = 1;
		}
		else
		{
			// if not in the middle of a cell id request...
			if((m_cellIdRequest == null) && ((m_cellIDFailureTimestamp + 60000L) < System.currentTimeMillis())) 
			{
				// Reached only with no pending request and a failure timestamp over 60 seconds
				// old; for example, a failure stamped at 1000 ms holds lookups back until the
				// clock passes 61000 ms.
				CellIdPacket cellIdPacket = calcCellIdPacket();
				
				if( cellIdPacket != null ) {
					packet = new GPSPacket();
					packet.m_lat = cellIdPacket.m_lat;
					packet.m_lon = cellIdPacket.m_lon;
					packet.m_posAccuracy = cellIdPacket.m_posAccuracy;
					packet.m_status = 1;
					packet.m_source = 1;
				}
			}
		}
		
		return packet;
	}

	private CellIdPacket calcCellIdPacket()
	{
		CellIdPacket returnPacket = null;
		
		CellData cellData = m_sysServices.getCellData();
		
		// Stored before any outcome is recorded, because cellIdResponseReceived copies this value
		// into m_cellDataOfLastPacket, which the reuse check compares cell ids against.
		m_lastCellDataFromDevice = cellData;
		boolean hasLocation = cellData.hasLocation();
		
		if (cellData.m_isValid && hasLocation)
		{
			if (Params.DEBUG_SHOW_CELL_ID)
				setDebugInfoText("cellID:" + cellData.m_cellId + " has location!");
			
			CellIdPacket dummyPacket = new CellIdPacket(System.currentTimeMillis()); 
			
			try
			{
				// Latitude and longitude arrive as strings; if either fails to parse as an
				// integer, no packet is built here and the code falls through to a network
				// request.
				dummyPacket.m_lat = Integer.parseInt(cellData.m_latitude);
				dummyPacket.m_lon = Integer.parseInt(cellData.m_longitude);
				dummyPacket.m_validationPeriod = 60000L;
				dummyPacket.m_posAccuracy = cellData.m_posAccuracy;
				cellIdResponseReceived(true, dummyPacket);
				returnPacket = dummyPacket;
			}
			catch(NumberFormatException e){}
		}

		// reuse the packet if cellID device is valid and is the same cell ID as in last packet
		// and there is no failure timestamp
		if (!hasLocation && cellData.m_isValid && (cellData.m_cellId != null) && (m_cellDataOfLastPacket != null) && (m_lastCellIdPacket != null)
				&& (cellData.m_cellId.equals(m_cellDataOfLastPacket.m_cellId))
				&& (m_cellIDFailureTimestamp == 0) )
		{
			if (Params.DEBUG_SHOW_CELL_ID)
				setDebugInfoText("Same cellId: " + cellData.m_cellId);
			
			// A fresh copy replaces the stored packet, so its creation time is now while position
			// and accuracy carry over from the last lookup.
			CellIdPacket tempCellIdPacket = new CellIdPacket(System.currentTimeMillis());
			tempCellIdPacket.fillData(m_lastCellIdPacket);
			m_lastCellIdPacket = tempCellIdPacket;
			m_lastCellIdPacket.m_creationTime = System.currentTimeMillis();
			
			returnPacket = m_lastCellIdPacket;
		}

		if (returnPacket == null)
		{
			if (Params.DEBUG_SHOW_CELL_ID)
				setDebugInfoText("SendRequest CellId:" + cellData.m_cellId);

			// Keeps at most one request outstanding, since a non-null m_cellIdRequest is what
			// stops getPosition from starting another.
			cancelCellIdRequest();

			m_cellIdRequest = new CellIdRequest(cellData);
			NetworkManager.getInstance().sendRequest(m_cellIdRequest, this, 10);
		}
		
		return returnPacket;
	}

	public void cancelCellIdRequest()
	{
		if( m_cellIdRequest != null ) {
			NetworkManager.getInstance().cancelRequest(m_cellIdRequest, false);
		}

		m_cellIdRequest = null;
	}

	public synchronized CellIdPacket parseCellIdResponse(final byte[] chunk) throws IOException
	{
			 
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		
		CellIdPacket packet = new CellIdPacket(System.currentTimeMillis());
		
		packet.read(dis);

		// validation period arrives in seconds; use 60 seconds when none is given
		if(packet.m_validationPeriod <= 0) {
			packet.m_validationPeriod = 60000L;	
		} else {
			// For example, 30 from the server becomes 30000 ms.
			packet.m_validationPeriod = 1000*packet.m_validationPeriod;
		}
				
		return packet;
	}
	
	@Override
	public void endOfResponse(Request req) {
	}

	@Override
	public void errorReceived(Request req, byte errCode, String errMsg) {
		
		// 19 is the type CellIdRequest reports, so only failed cell id lookups record a failure
		// and reach the listener.
		if( req.getType() == 19  ) {
			cellIdResponseReceived(false, null);
			if (m_listener != null)
				m_listener.onCellIdServerError(errCode, errMsg);
		}
	}

	@Override
	public void requestCancelled(Request req, boolean isUserInitiated) {
	}

	@Override
	public boolean responseReceived(Request req, byte type, byte[] chunk) {
		boolean handled = false;
		
		// Chunks of any other type are left unhandled and false is returned.
		if (type == 29)
		{
			handled = true;
			try
			{
				CellIdPacket packet = parseCellIdResponse(chunk);
				m_cellIdRequest = null;
				cellIdResponseReceived(true, packet);
				if (m_listener != null)
					m_listener.onCellIdServerResponse(packet);
					
			}
			catch (Exception e) {
				// A chunk that fails to parse counts as a failed lookup and starts the 60-second
				// hold on new requests.
				cellIdResponseReceived(false, null);
			}
		}
		
		return handled;
	}

	public void cellIdResponseReceived(boolean status, CellIdPacket packet)
	{
		// Clearing the request lets getPosition start a new lookup later, subject to the failure
		// hold.
		m_cellIdRequest = null;
					
		if (status)
		{
			m_lastCellIdPacket = packet;
			// Pairs the packet with the cell data read by the latest calcCellIdPacket call, so the
			// reuse check can tell whether the cell has changed.
			m_cellDataOfLastPacket = m_lastCellDataFromDevice;
			m_cellIDFailureTimestamp = 0;
		}
		else
		{
			if (Params.DEBUG_SHOW_CELL_ID)
				setDebugInfoText("Loc of cellID:" + m_lastCellDataFromDevice.m_cellId + " not found!");

			// if cell id API failed, disable sending data to cell ID API for a while..
			m_cellIDFailureTimestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Publishes the text through a static Params field and repaints the current screen, if there
	 * is one, so the text shows up.
	 */
	private void setDebugInfoText(String debugString)
	{
		Params.DEBUG_CELL_ID_INFO_TEXT = debugString;
		
		if (ScreenManager.current() != null)
			ScreenManager.current().repaint();
	}
}
