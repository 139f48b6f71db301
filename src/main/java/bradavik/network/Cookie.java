/*
 * Holds one cookie's name, value and expiry, and reads or writes it as a leading byte, two
 * modified-UTF strings and a long, in that order.
 */
package bradavik.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Cookie
{
    public String m_key;
    public String m_value;
    public long m_expires;

    public Cookie()
    {

    }

    public Cookie(DataInputStream dis) throws IOException
    {
        read(dis);
    }

    public void read(DataInputStream dis) throws IOException
    {
        // The leading byte is discarded; write always emits 0 here.
        dis.readByte();
        m_key = dis.readUTF();
        m_value = dis.readUTF();
        m_expires = dis.readLong();
    }

    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeByte(0);
        dos.writeUTF(m_key);
        dos.writeUTF(m_value);
        dos.writeLong(m_expires);
    }
}
