/*
 * A keep-alive request whose payload is a single status byte, -1 by default; its type is a public
 * field that starts at 22 and that callers may change.
 */
package inca.app.protocol;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;

public class KeepAliveRequest extends Request
{

	public byte m_type = (byte) 22;
	public byte m_status = (byte) -1;

	@Override
	public byte getType()
	{
		return m_type;
	}

	@Override
	public byte getVersion()
	{
		return 0;
	}

	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		dos.writeByte(m_status);

		return true;
	}

}
