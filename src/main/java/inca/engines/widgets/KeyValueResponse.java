/*
 * Parses the three parameter groups of a key/value reply into separate tables: strings, byte
 * buffers and string lists, each read as a short count followed by keyed entries. Any read or
 * validation failure is logged and reported as false, and entries already stored stay in place.
 */
package inca.engines.widgets;

import bradavik.common.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class KeyValueResponse {

	protected Hashtable m_stringParams;
	protected Hashtable m_bufferParams;
	protected Hashtable m_listParams;
	
	public KeyValueResponse(){
		m_stringParams = new Hashtable();
		m_bufferParams = new Hashtable();
		m_listParams = new Hashtable();
	}

	public boolean readBytes(DataInputStream dis) {

		try {
			//string parameters
			int paramsSize = dis.readShort();
			// A negative count read from the short skips the loop, so that group is treated as
			// empty.
			for (int i=0; i<paramsSize; i++){
				String key = dis.readUTF();
				String val = dis.readUTF();
				m_stringParams.put(key, val);
			}
			
			//buffer parameters
			paramsSize = dis.readShort();
			for (int i=0; i<paramsSize; i++){
				String key = dis.readUTF();
				int bufferSize = dis.readInt();
				// Rejecting a size larger than the bytes left stops a corrupt length, for example
				// 2000000000, from allocating a huge array.
				if (bufferSize < 0 || bufferSize > dis.available()) {
					throw new IOException("Invalid buffer size: " + bufferSize);
				}
				byte[] buffer = new byte[bufferSize];
				dis.read(buffer, 0, bufferSize);
				m_bufferParams.put(key, buffer);
			}
			
			//list parameter
			paramsSize = dis.readShort();
			for (int i=0; i<paramsSize; i++){
				String key = dis.readUTF();
				int listSize = dis.readInt();
				// every list entry takes at least the two bytes of its UTF length
				if (listSize < 0 || listSize > dis.available() / 2) {
					throw new IOException("Invalid list size: " + listSize);
				}
				String[] list = new String[listSize];
				for (int j=0; j<listSize; j++){
					list[j] = dis.readUTF();
				}
				m_listParams.put(key, list);
			}
			
		} catch (IOException e) {
			Logger.error("Failed to read keyValue response");	
			return false;
		}

		return true;
	}

	/**
	 * Returns the live table, so callers see, and can change, this response's state.
	 */
	public Hashtable getStringParams() {
		return m_stringParams;
	}
	
	public Hashtable getListParams() {
		return m_listParams;	
	}

	public String getStringParam(String key) {
		return (String)m_stringParams.get(key);
	}

	public byte[] getBufferParam(String key) {
		return (byte[])m_bufferParams.get(key);
	}

	public String[] getListParam(String key) {
		return (String[])m_listParams.get(key);
	}
	
}
