/*
 * Serializes the device's cell and Wi-Fi readings as the network request that CellIdPositioner
 * sends to look up a position.
 */
package inca.engines.navigation;

import bradavik.common.app.Request;

import com.welrevia.dev.infra.cell.CellData;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request object for getting GPS position by CellID
 *
 */
public class CellIdRequest extends Request {

	/**
	 * CellIdPositioner.errorReceived compares against this value to recognise failed lookups.
	 */
	public byte m_type = 19;
	public CellData m_cellData;
	

	public CellIdRequest (CellData cellData) {
		m_cellData = cellData;
	}
	
	@Override
	public byte getType() {
		return m_type;
	}

	@Override
	public byte getVersion() {
		return 1;
	}

	/**
	 * After the count, each field is written as an int index from 1 to 11 followed by a UTF
	 * string. The order is lac, cell id, mcc, mnc, home mcc, home mnc, ucid, cell signal strength,
	 * Wi-Fi MAC, SSID and Wi-Fi signal strength. Any field that CellData.isValid rejects is sent
	 * as "NA", so all 11 pairs are always written.
	 */
	@Override
	public boolean writeBytes(final DataOutputStream dos) throws IOException {
		// number of parameters that follow
		int params = 11;
		dos.writeInt(params);
		
		dos.writeInt(1);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_lac) ? m_cellData.m_lac : "NA");
		
		dos.writeInt(2);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_cellId) ? m_cellData.m_cellId : "NA");
		
		dos.writeInt(3);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_mcc) ? m_cellData.m_mcc : "NA");
		
		dos.writeInt(4);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_mnc) ? m_cellData.m_mnc : "NA");
		
		dos.writeInt(5);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_homeMcc) ? m_cellData.m_homeMcc : "NA");
		
		dos.writeInt(6);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_homeMnc) ? m_cellData.m_homeMnc : "NA");
		
		dos.writeInt(7);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_ucid) ? m_cellData.m_ucid : "NA");
		
		dos.writeInt(8);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_cellSignalStrength) ? m_cellData.m_cellSignalStrength : "NA");
		
		dos.writeInt(9);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_wifiMAC) ? m_cellData.m_wifiMAC : "NA");
		
		dos.writeInt(10);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_wifiSSID) ? m_cellData.m_wifiSSID : "NA");
		
		dos.writeInt(11);
		dos.writeUTF(m_cellData.isValid(m_cellData.m_wifiSignalStrength) ? m_cellData.m_wifiSignalStrength : "NA");
		
		return true;
	}
}
