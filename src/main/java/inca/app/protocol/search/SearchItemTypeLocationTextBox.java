/*
 * A text-box search item that also carries a Location, read after everything the text-box parent
 * reads and written in that same order. Its description comes from the Location's search
 * description.
 */
package inca.app.protocol.search;

import bradavik.common.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SearchItemTypeLocationTextBox extends SearchItemTypeTextBox 
{
	public SearchItemTypeLocationTextBox(DataInputStream din) throws IOException
	{
		super((byte) 7, din);
		m_Location = new Location(); 
		m_Location.read(din);
	}
	
	public String getDescription() 
	{
		return m_Location.getSearchDescription();
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		super.write(dout);
		m_Location.write(dout);
	}
}
