/*
 * Holds one avoidance setting and writes it in binary, and toString joins the same three fields
 * with colons, for example 3:50:true.
 */
package inca.engines.navigation;

import java.io.DataOutputStream;
import java.io.IOException;

public class AvoidData {
	public byte m_code;
	public short m_factor;
	public boolean m_failIfNotAvoided;

	/**
	 * Writes 4 bytes in a fixed order: the code as 1 byte, the factor as 2, and the flag as 1.
	 */
	public void writeBytes(final DataOutputStream dos) throws IOException {
		dos.writeByte(m_code);
		dos.writeShort(m_factor);
		dos.writeBoolean(m_failIfNotAvoided);
	}

	@Override
	public String toString() {
		final StringBuffer buff = new StringBuffer();
		buff.append(m_code);
		buff.append(':');
		buff.append(m_factor);
		buff.append(':');
		buff.append(m_failIfNotAvoided);
		return buff.toString();
	}
}
