/*
 * A search item that carries a title and an open-new-screen flag after the common fields, written
 * in the same order it is read.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SearchItemTypeAction extends SearchItem 
{
	public final String	m_Title;
	public final boolean m_openNewScreen;
	
	
	/**
	 * Builds an item in memory, with actionStr as the ID; a non-null paramsHash is returned by
	 * getSearchItemParanHash as is, without building one, and m_openNewScreen is false here.
	 */
	public SearchItemTypeAction(String actionStr, Hashtable paramsHash, String template, String caption, byte type)
	{
		super(type, actionStr);
		m_ParamsHash = paramsHash;
		m_TemplateName = template;
		m_Title = caption;
		m_openNewScreen = false;
	}
	
	public String getDescription() 
	{
		return m_Title;
	}
	
	public SearchItemTypeAction(DataInputStream din) throws IOException
	{
		super((byte) 1, din);
		m_Title = din.readUTF();
		
		m_openNewScreen = din.readBoolean();
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		super.write(dout);
		dout.writeUTF(m_Title);
		dout.writeBoolean(m_openNewScreen);
	}
}
