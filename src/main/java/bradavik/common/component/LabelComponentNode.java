/*
 * Decodes a label: after the shared header come an int image source, a UTF label text, a UTF image
 * path and a ticker flag, untagged and in that fixed order.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

public class LabelComponentNode extends ComponentNode {
	
	public static String LABEL_TEXT_KEY = "txt";
	public static String LABEL_TICKER = "ticker";
	
	public int m_imageSource = 2;
	public String m_labelText = null;
	public String m_imageFilePath = null;
	public boolean m_hasTicker = false;
	
	public LabelComponentNode ()
	{
		super();
		m_componentType = 3;
	}
	
	public LabelComponentNode (DataInputStream dis) throws IOException {
		super();
		read(dis);
	}
	/**
	 * Reads only the header, so the stream constructor leaves the label fields at their defaults.
	 * ContainerNode reaches those fields through read(dis, false).
	 */
	public void read(DataInputStream dis) throws IOException {
		super.read(dis);
	}

	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		// read base component
		if (readBaseComponentFields)
		{
			super.read(dis);
		}
		
		m_imageSource = dis.readInt();
		m_labelText = dis.readUTF();
		m_imageFilePath = dis.readUTF();
		m_hasTicker = dis.readBoolean();
	} // end of method
}
