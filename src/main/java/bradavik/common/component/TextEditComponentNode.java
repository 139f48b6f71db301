/*
 * Decodes a text edit field, whose bind key and default text follow the shared header as two UTF
 * strings.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

public class TextEditComponentNode extends ComponentNode {
	
	public String m_bindKey = null;
	public String m_defaultText = null;
	
	public TextEditComponentNode ()
	{
		super();
		m_componentType = 3;
		m_isFocusable = true;
	}
	
	/**
	 * This read(dis) is the inherited base-only version, so only the header is read on this path.
	 * The two strings stay null and m_isFocusable stays false.
	 */
	public TextEditComponentNode (DataInputStream dis) throws IOException {
		read(dis);
	}

	///////////////////////
	// method section
	///////////////////////
	
	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		// read base component
		if (readBaseComponentFields) super.read(dis);
		
		m_bindKey = dis.readUTF();
		m_defaultText = dis.readUTF();
	} // end of method
}
