/*
 * Holds one advertisement and moves it to and from a binary stream. `read` and `write` handle the
 * same fields in the same fixed order, so the stream layout depends on that order. Each image is
 * stored as an int size followed by that many raw bytes. Every new instance takes the next id from
 * a static counter and records its creation time in whole minutes. `BannerAdvertiseEngine` adds
 * `m_lifeSpanMinutes` to that time to decide when the ad expires.
 */
package inca.engines.advertise;

import bradavik.common.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class AdvertiseData {
	
	public int m_hideAdvertiseTimeout;
	public int m_lifeSpanMinutes;
	
	public byte m_introType;
	public String m_introText;	
	
	public int m_introIconSize;
	public byte[] m_introIcon;

	public int m_introBannerImageSize;
	public byte[] m_introBannerImage;
	
	public String m_introInstructionText;
	
	public int m_mainImageSize;	
	public byte[] m_mainImage;

	public char m_actionKey;
	public byte m_defautlAction;

	public byte m_numOfRelevantLocations;
	public Location[] m_relevantLocationsList;
	    
	/**
	 * Shared by all instances and incremented in the constructor, so the first instance built gets
	 * id 1, the next 2, and so on.
	 */
	public static int m_internalUniqueIdCounter = 0;
	public int m_internalUniqueId;
	public int m_createTimestampMinutes;

	public AdvertiseData() {
		m_internalUniqueIdCounter++;
		m_internalUniqueId = m_internalUniqueIdCounter;
		// Minutes since the epoch, truncated: for example, 150000 ms gives 2.
		m_createTimestampMinutes = (int)(System.currentTimeMillis() / 60000);
	}

	/**
	 * Strings use `readUTF`, which expects a two-byte length and then modified UTF-8. Any change
	 * to the field order here must be made in `write` as well.
	 */
	public void read(DataInputStream dis) throws IOException {
		int idx;		
		m_hideAdvertiseTimeout = dis.readInt();
		m_lifeSpanMinutes = dis.readInt();
		m_introType = dis.readByte();
		m_introText = dis.readUTF();

		// A size of zero or less reads no bytes and leaves the array as it was, which is null on a
		// fresh instance.
		m_introIconSize = dis.readInt();
		if (m_introIconSize > 0) {
			m_introIcon = readBytes(dis, m_introIconSize);
		}

		m_introBannerImageSize = dis.readInt();
		if (m_introBannerImageSize > 0) {
			m_introBannerImage = readBytes(dis, m_introBannerImageSize);
		}

		m_introInstructionText = dis.readUTF();

		m_mainImageSize = dis.readInt();
		if (m_mainImageSize > 0) {
			m_mainImage = readBytes(dis, m_mainImageSize);
		}

		// The action entries are read and thrown away; each is a byte and a UTF string, read only
		// so the stream lands on the next field. A negative count skips the loop.
		int numOfValidAdActions = dis.readByte();
		if (numOfValidAdActions > 0) {
			for (int j=0; j<numOfValidAdActions; j++) {
				dis.readByte();//ValidAdActions.m_actionCode
				dis.readUTF();//ValidAdActions.m_phoneticName
			}
		}
		
		m_actionKey = dis.readChar(); 
		m_defautlAction = dis.readByte(); 
		
		// The count is a signed byte, so at most 127 locations; zero or a negative value leaves
		// the list null.
		m_numOfRelevantLocations = dis.readByte();
		if (m_numOfRelevantLocations > 0) {
			m_relevantLocationsList = new Location[m_numOfRelevantLocations];
			for (idx=0;idx<m_numOfRelevantLocations;idx++) {
				m_relevantLocationsList[idx] = new Location();
				m_relevantLocationsList[idx].read(dis);
				// Every location read here has its `m_type` overwritten with 18, whatever was
				// read.
				m_relevantLocationsList[idx].m_type = 18;
			}
		}			
	}

	/**
	 * Returns exactly `size` bytes or throws `EOFException`, looping because one `read` may return
	 * fewer bytes than asked. The scratch buffer is at most 4096 bytes and the output grows only
	 * as bytes arrive. For example, size 10000 with full reads takes 4096, 4096, then 1808 bytes.
	 */
	private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
		byte[] buf = new byte[Math.min(size, 4096)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int remaining = size;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Null and empty strings are both written as an empty string. Each size field must equal its
	 * array's length, because `write(byte[])` emits the whole array while `read` consumes exactly
	 * the size.
	 */
	public void write(DataOutputStream dos) throws IOException
	{
		int idx;
		dos.writeInt(m_hideAdvertiseTimeout);
		dos.writeInt(m_lifeSpanMinutes);
		dos.writeByte(m_introType);
		if ((m_introText != null) && (m_introText.length() != 0)) {
			dos.writeUTF(m_introText);
		}
		else {
			dos.writeUTF(""); // write empty string (just length 0)
		}

		dos.writeInt(m_introIconSize);
		if (m_introIconSize > 0) {
			dos.write(m_introIcon);
		}

		dos.writeInt(m_introBannerImageSize);
		if (m_introBannerImageSize > 0) {
			dos.write(m_introBannerImage);
		}

		if ((m_introInstructionText != null) && (m_introInstructionText.length() != 0)) {
			dos.writeUTF(m_introInstructionText);
		}
		else {
			dos.writeUTF(""); // write empty string (just length 0)
		}

		dos.writeInt(m_mainImageSize);
		if (m_mainImageSize > 0)
		{
			dos.write(m_mainImage);
		}

		// The action count is always written as zero, so the loop below never runs and `read` on
		// the other side consumes no entries.
		byte numOfValidAdActions = 0;//list is empty
		dos.writeByte(numOfValidAdActions);
		if (numOfValidAdActions > 0) {
			for (int j=0; j<numOfValidAdActions; j++) {
				dos.writeByte(0);//ValidAdActions.m_actionCode
				dos.writeUTF("");//ValidAdActions.m_phoneticName
			}
		}
		
		dos.writeChar(m_actionKey);
		dos.writeByte(m_defautlAction);

		// The list must hold at least `m_numOfRelevantLocations` entries, because the loop indexes
		// it up to the count alone.
		dos.writeByte(m_numOfRelevantLocations);
		for (idx=0;idx<m_numOfRelevantLocations;idx++)
		{
			m_relevantLocationsList[idx].write(dos, true);
		}
	}

}
