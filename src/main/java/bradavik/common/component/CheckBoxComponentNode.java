/*
 * Decodes a check box's bind key, default text and default state, which follow the shared
 * component header as three fixed, untagged values in that order.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

public class CheckBoxComponentNode extends ComponentNode {
		
	public String m_bindKey = null;
	public String m_defaultText = null;
	public boolean m_defaultState = false;
	
	public CheckBoxComponentNode ()
	{
		super();
		m_componentType = 3;
		m_isFocusable = true;
	}
	
	/**
	 * Here read(dis) is the inherited base-only version, so the own fields are read right after
	 * it, in the same order that read(dis, true) uses. m_isFocusable stays false on this path.
	 */
	public CheckBoxComponentNode (DataInputStream dis) throws IOException {
		read(dis);
		m_bindKey = dis.readUTF();
		m_defaultText = dis.readUTF();
		m_defaultState = dis.readBoolean();
	}

	///////////////////////
	// method section
	///////////////////////
	
	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		// read base component
		if (readBaseComponentFields) super.read(dis);
		
		m_bindKey = dis.readUTF();
		m_defaultText = dis.readUTF();
		m_defaultState = dis.readBoolean();
	} // end of method
}
