package bradavik.common.tile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class represents a generic subtype
 * it has the mask and the parameters for the subtype
 */
public class GenericMapLayerSubtype
{
	public Hashtable m_paramsHash = new Hashtable();
	public int m_mask;
	public String m_maskName;
	
	/**
	 * Stream order: mask, mask name, param count, then key/value string pairs.
	 */
	public GenericMapLayerSubtype (DataInputStream dis)
	{
		try
		{
			m_mask = dis.readInt();
			m_maskName = dis.readUTF();
		
			// read the key/value params
			int paramsNum = dis.readInt();
			for (int i = 0; i < paramsNum ; i++)
			{
				String key = dis.readUTF();
				String value = dis.readUTF();
				m_paramsHash.put(key, value);
			}
		} catch (IOException e) {
			
			// A read failure is printed and reported to the caller as an unchecked exception,
			// since the stream can no longer be read in step.
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}
}
