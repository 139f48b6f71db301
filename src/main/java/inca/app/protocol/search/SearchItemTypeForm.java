/*
 * A search item that carries a form template name and a table of string key/value pairs after the
 * common fields, and whose description is null.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SearchItemTypeForm extends SearchItem 
{
	public Hashtable m_keyMap = null;
	public String m_formTemplateName = null;
	
	protected SearchItemTypeForm(byte type, DataInputStream din) throws IOException {
		super(type, din);
		
		m_formTemplateName = din.readUTF();
		// Duplicate keys in the stream overwrite each other, so reading 3 pairs with one repeated
		// key keeps 2 entries, and write later sends a count of 2.
		int count = din.readInt();
		m_keyMap = new Hashtable();
		
		for (int i = 0; i < count; i++) {
			String formKey = din.readUTF();
			String formValue = din.readUTF();
			
			m_keyMap.put(formKey, formValue);
		}
	}
	
	public SearchItemTypeForm(DataInputStream din) throws IOException
	{
		this((byte) 8, din);
	}
	
	public String getDescription() 
	{
		return null;
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		super.write(dout);
		
		dout.writeUTF(m_formTemplateName);
		int count = m_keyMap.size();
		dout.writeInt(count);
		
		// Pairs are written in Hashtable enumeration order, which need not match the order they
		// were read in.
		for (Enumeration e = m_keyMap.keys(); e.hasMoreElements();) {
			String formKey = (String)e.nextElement();
			String formValue = (String)m_keyMap.get(formKey);
			
			dout.writeUTF(formKey);
			dout.writeUTF(formValue);
		}
	}
}
