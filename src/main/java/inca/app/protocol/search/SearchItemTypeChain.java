/*
 * A search item read with the same layout as a location item: the common fields followed by a
 * Location.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchItemTypeChain extends SearchItemTypeLocation 
{
	public SearchItemTypeChain(DataInputStream din) throws IOException
	{
		super((byte) 6, din);
		
	}
}
