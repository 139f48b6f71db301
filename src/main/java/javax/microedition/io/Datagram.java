package javax.microedition.io;

/**
 * A datagram over the buffer it is made with. The connection receives into m_buf and sets the
 * length to the size of what it read.
 */
public class Datagram {

	public byte[] m_buf;
	private int m_length;

	public Datagram(byte[] buf) {
		m_buf = buf;
		m_length = buf.length;
	}

	public void reset() {
		m_length = 0;
	}

	public void setLength(int len) {
		m_length = len;
	}

	public byte[] getData() {
		return m_buf;
	}

	public int getLength() {
		return m_length;
	}
}
