package bradavik.common.gps;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents the data required for network location requests.
 */
public class CellIdPacket {
	
	/** Latitude */
	public int m_lat;

	/** Longitude */
	public int m_lon;

	/** Position accuracy */
	public int m_posAccuracy;
	
	/** Validation Period */
	public long m_validationPeriod;
	
	/** The time at which this cell id was updated */
    public long m_creationTime;
    
	/**
	 * Construct an instance using the given time stamp.
	 * @param creationTime The time stamp.
	 */
	public CellIdPacket(long creationTime) {
		// Reset runs first so every field except the creation time starts at its "no data" marker;
		// with a period of -1 the packet stays invalid until read() supplies a real period.
		reset();
		m_creationTime = creationTime;
	}
	
	/**
	 * Fills the data of this instance with the data of the given instance.
	 */
	public void fillData(CellIdPacket sourcePacketRef) {
        // Synchronize in order to assure that no-one else is modifying the
        // source packet while it is copied.
        synchronized (sourcePacketRef) {
        	m_lat = sourcePacketRef.m_lat;
        	m_lon = sourcePacketRef.m_lon;
        	m_posAccuracy = sourcePacketRef.m_posAccuracy;
        	m_creationTime = sourcePacketRef.m_creationTime;
        	m_validationPeriod = sourcePacketRef.m_validationPeriod;
        }
	}
	
	/**
	 * Reset the cell id data.
	 */
	public void reset() {
	    // After reset the sum in isCellIdValid is -1 + -1 = -2, which is always below the current
	    // time, so a reset packet reports invalid.
	    m_lat = Integer.MIN_VALUE;
	    m_lon = Integer.MIN_VALUE;
	    m_posAccuracy = -1;
	    m_creationTime = -1;
	    m_validationPeriod = -1;
	}

	/**
	 * Read the cell id data from a data input stream.
	 * @param dis The data input stream.
	 * @throws IOException
	 */
	public void read(DataInputStream dis) throws IOException {
        // Synchronize in order to assure that no-one else is reading this packet.
		synchronized (this) {
			// The source packet contains: lat, lon, accuracy, validation period.
			m_lat = dis.readInt();
			m_lon = dis.readInt();
			m_posAccuracy = dis.readInt();
			// The stream holds four 4-byte big-endian ints (16 bytes) in this order; the period
			// arrives as an int and is widened to long, and the creation time is left as it was.
			m_validationPeriod = dis.readInt();
		}
	}
	
	/**
	 * Check whether the cell id is valid.
	 * The cell id is considered valid if the specified validation period has not elapsed.
	 * @return true if the cell id is valid, else false.
	 */
	public boolean isCellIdValid() {
	    // Example: creation 1000 ms plus period 5000 ms gives 6000; valid while the clock reads
	    // 5999 or less.
	    long validUntil = m_creationTime + m_validationPeriod;
	    return System.currentTimeMillis() < validUntil;
	}
}
