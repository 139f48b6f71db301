package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text fields follow the base fields in the fixed order of read, which differs from the
 * declaration order: m_rows comes last.
 */
public class TextComponentNode extends ComponentNode
{
	/**
	 * Null until read sets it.
	 */
	public String m_text;
	public String m_delim = "";
	public byte m_maxDisplayedLines = 0;
	public byte m_rows = 1;
	public boolean m_growByContent = true;
	public boolean m_alignHorizontal = false;
	
	public TextComponentNode ()
	{
		super();
		m_componentType = 5;
	}
	
	public TextComponentNode (DataInputStream dis) throws IOException 
	{
		super();
		read(dis);
	}

	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		if (readBaseComponentFields)
		{
			super.read(dis);
		}
		
		m_text = dis.readUTF();			// while read as a string, the string may hold several parts separated by a delimiter.
		m_delim = dis.readUTF();		// the delimiter used to separate the string.
		m_maxDisplayedLines = dis.readByte(); 
		m_growByContent = dis.readBoolean();
		m_alignHorizontal = dis.readBoolean();
		m_rows = dis.readByte();
	}
}
