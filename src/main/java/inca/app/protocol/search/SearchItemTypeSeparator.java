/*
 * Reads and writes a separator item whose only payload after the base SearchItem fields is a
 * description string.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SearchItemTypeSeparator extends SearchItem
{
	String m_description;

	public SearchItemTypeSeparator(DataInputStream din) throws IOException
	{
		super((byte) 4,din);
    	m_description = din.readUTF();
    	// An empty description becomes a fixed placeholder, which write then sends.
    	if (m_description.length() == 0)
    		m_description = "NO TEXT SEPERATOR";
	}

    public void write(DataOutputStream dout) throws IOException
    {
        super.write(dout);
        dout.writeUTF(m_description);
    }

    public String getDescription()
	{
		return m_description;
	}

}
