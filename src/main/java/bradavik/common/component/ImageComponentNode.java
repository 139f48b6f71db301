/*
 * Decodes an image component: after the optional shared header come an int image source and a UTF
 * path, untagged and in that order.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

public class ImageComponentNode extends ComponentNode {
	
	public int      m_imageSource = 2;
	public String   m_imagePath   = null;
	
	public ImageComponentNode ()
	{
		super();
		m_componentType = 4;
	}
	
	public ImageComponentNode (DataInputStream dis) throws IOException {
		super();
		read(dis);
	}
	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		if (readBaseComponentFields)
		{
			super.read(dis);
		}
		
		// read the image fields ...
		m_imageSource = dis.readInt();
		m_imagePath   = dis.readUTF();
	}
}
