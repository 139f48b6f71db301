package inca.engines.navigation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SafetyCarsInfo
{
	public int	m_type = -1;
	public int	m_number = 0;
	public int	m_distance = 0;
		
	/** Convenience method. Method to render the safety cars initialization infomation into a printable string format. */
	public String 
	toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("type="); buf.append(m_type); buf.append(' ');
		buf.append("number="); buf.append(m_number); buf.append(' ');
		buf.append("distance="); buf.append(m_distance); buf.append(' ');
		return buf.toString();
	}

	/** Convenience method. Method to compare two safety cars initialization infomation objects. Returns true if all fields are the same. */
	public boolean
	equals(Object info)
	{
		SafetyCarsInfo i = (SafetyCarsInfo)info;
		return i != null && i.m_type == m_type && i.m_number == m_number && i.m_distance == m_distance;
	}
	
	/** Convenience method. Return hash value computed from all fields. */
	public int
	hashCode()
	{
		return (m_type * 31 + m_number) * 31 + m_distance;
	}

	/** Convenience method. Method that reads the safety cars initialization info from the given byte array. 
	 * IOException is thrown if the data is too short. Extracts information about safety cars. */
	public void 
	read(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		read(in);
		in.close();
	}

	/** Convenience method. Method that reads the safety cars initialization info from the specific data input 
	 * stream. IOException is thrown if reading from the stream fails. Extracts information about safety cars. */
	public void 
	read(DataInputStream in) throws IOException
	{
		m_type = in.readInt();
		if (m_type < -1)
			m_type = -1;
		m_number = in.readInt();
		m_distance = in.readInt();
	}
	
}
