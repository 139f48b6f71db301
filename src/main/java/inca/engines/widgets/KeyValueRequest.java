/*
 * Builds a request that names a server driver and protocol version and carries three keyed
 * parameter groups. writeBytes writes the driver name as UTF and the version byte. It then writes
 * strings, byte buffers and string lists in that order, each group as a short count followed by
 * its entries. Only string parameters can be added through this class, so the buffer and list
 * tables stay empty and their counts are written as zero.
 */
package inca.engines.widgets;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key/value request addressed to a driver by its name and protocol version.
 *
 */

public class KeyValueRequest extends Request {
	
	private String m_driverName;
	private byte m_driverProtocolVersion;
	private Hashtable m_stringParams;
	private Hashtable m_bufferParams;
	private Hashtable m_listParams;
	
	public KeyValueRequest(){
		this("",(byte)-1);
	}
	
	public KeyValueRequest(String driverName, byte driverProtocolVersion){
		m_driverName = driverName;
		m_driverProtocolVersion = driverProtocolVersion;
		m_stringParams = new Hashtable();
		m_bufferParams = new Hashtable();
		m_listParams = new Hashtable();
	}
	
	public String addStringParam(String key, String value){
		// Returns the value previously stored under the key, or null if there was none; Hashtable
		// rejects a null key or value with a NullPointerException.
		return (String)m_stringParams.put(key, value);
	}
	
	public String getStringParam(String key){
		return (String)m_stringParams.get(key);
	}
	
	public boolean writeBytes(DataOutputStream dos) throws IOException {
		dos.writeUTF(m_driverName);
		dos.writeByte(m_driverProtocolVersion);
		
		//string parameters
		int paramsNumber = m_stringParams.size();
		dos.writeShort(paramsNumber);
		if (m_stringParams != null){
			// Hashtable enumeration order is unspecified, so entries may go out in any order; the
			// reader keys them by name rather than by position.
			Enumeration keys = m_stringParams.keys();
			while (keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				dos.writeUTF(key);
				String value = (String)m_stringParams.get(key);
				dos.writeUTF(value);
			}
		}
		//buffer parameters
		paramsNumber = m_bufferParams.size();
		dos.writeShort(paramsNumber);
		if (m_bufferParams != null){
			Enumeration keys = m_bufferParams.keys();
			while (keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				dos.writeUTF(key);
				byte[] value = (byte[])m_bufferParams.get(key);
				// Each buffer gets an int length prefix so the reader can size its array before
				// reading the bytes.
				dos.writeInt(value.length);
				dos.write(value);
			}
		}
		//list parameters
		paramsNumber = m_listParams.size();
		dos.writeShort(paramsNumber);
		if (m_listParams != null){
			Enumeration keys = m_listParams.keys();
			while (keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				dos.writeUTF(key);
				String[] value = (String[])m_listParams.get(key);
				dos.writeInt(value.length);
				for (int i=0; i<value.length; i++){
					dos.writeUTF(value[i]);
				}
			}
		}

		return true;
	}
	
	public String getDriverName() {
		return m_driverName;
	}

	public byte getType() {
		return 29;
	}

	public byte getVersion() {
		return 30;
	}

}
