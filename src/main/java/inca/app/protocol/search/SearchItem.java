/*
 * Base type for each search item read from or written to a stream, with the common fields ID,
 * style, next step, optional menu actions and a template name. construct reads the leading type
 * byte and hands the rest of the stream to the matching subclass constructor, which reads these
 * common fields through the base constructor before its own. write emits the type byte and then
 * the common fields, and subclasses call super.write before appending theirs, so construct can
 * read the bytes back.
 */
package inca.app.protocol.search;

import bradavik.common.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class SearchItem 
{
	protected Hashtable m_ParamsHash = null;
	public Location m_Location = null;
	public final byte m_Type;
	public final String m_ID;
	public final String m_Style;
	public final byte m_NextStep;
	public final Vector m_MenuActions;
	public String m_TemplateName;
	
	protected SearchItem(byte type, DataInputStream din) throws IOException
	{
		m_Type = type;
		m_ID = din.readUTF();
		m_Style = din.readUTF();
		m_NextStep = din.readByte();
		// Zero or negative gives a null list, and write then emits count 0, so an empty list is
		// never kept.
		final int menuActionCount = din.readInt();
		if (menuActionCount > 0)
		{
			m_MenuActions = new Vector();
			for (int i = 0; i < menuActionCount; i++)
			{
				m_MenuActions.addElement(new SearchMenuAction(din));
			}
		}
		else
		{
			m_MenuActions = null;
		}

		m_TemplateName = din.readUTF();
	}
	
	/**
	 * Builds an item with no stream: empty style and template name, next step 3 and no menu
	 * actions.
	 */
	protected SearchItem(byte type, String id)
	{
		m_Type = type;
		m_ID = id;
		m_Style = "";
		m_NextStep = 3;
		m_MenuActions = null;
		m_TemplateName = "";
	}
	
	/**
	 * Each menu action is rebuilt as a new SearchMenuAction from the source's fields, so the
	 * copy's list can be changed on its own; m_Location and m_ParamsHash are not copied and start
	 * null.
	 */
	protected SearchItem (SearchItem filter)
	{
		m_Type = filter.m_Type;
		m_ID = filter.m_ID;
		m_Style = filter.m_Style;
		m_NextStep = filter.m_NextStep;
		if (filter.m_MenuActions != null)
		{
			final int menuActionCount = filter.m_MenuActions.size();
			m_MenuActions = new Vector(menuActionCount);
			for (int i = 0; i < menuActionCount; i++)
			{
				SearchMenuAction item = (SearchMenuAction)filter.m_MenuActions.elementAt(i);
				
				m_MenuActions.addElement ( new SearchMenuAction (item.m_Type, item.m_Key, item.m_Name, item.m_searchItem, item.m_aboutScreenName, item.m_helpParameter, item.m_ID));
			}
		}
		else
		{
			m_MenuActions = null;
		}
		
		m_TemplateName = filter.m_TemplateName;
	}

	protected SearchItem(byte type)
	{
		this(type, "");
	}

	public static SearchItem construct(DataInputStream din) throws IOException
	{
		SearchItem item = null;
		final byte type = din.readByte();

		// Any other type byte, including 3, leaves item null and reads nothing past the type byte.
		switch (type)
		{
			case 0:
				item = new SearchItemTypeLocation((byte) 0, din);
				break;

			case 1:
				item = new SearchItemTypeAction(din);
				break;

			case 2:
				item = new SearchItemTypeTextBox(din);
				break;

			case 4:
				item = new SearchItemTypeSeparator(din);
				break;
			case 5:
				item = new SearchItemTypeMultiSelection(din);
				break;
			case 6:
				item = new SearchItemTypeChain(din);
				break;

			case 7:
				item = new SearchItemTypeLocationTextBox(din);
				break;
				
			case 8:
				item = new SearchItemTypeForm(din);
				break;

			case 9:
				item = new SearchItemTypeTextEditFilter(din);
				break;
			case 10:
				item = new SearchItemTypeAdvertising(din);
				break;				
		}

		return item;
	}

	public void write(DataOutputStream dout) throws IOException
	{
		dout.writeByte(m_Type);
		dout.writeUTF(m_ID);
		dout.writeUTF(m_Style);
		dout.writeByte(m_NextStep);
		if (m_MenuActions != null)
		{
			dout.writeInt(m_MenuActions.size());
			for (int i = 0; i < m_MenuActions.size(); i++)
			{
				((SearchMenuAction)m_MenuActions.elementAt(i)).write(dout);
			}
		}
		else
			dout.writeInt(0);
		dout.writeUTF(m_TemplateName);
	}

	public String toString() {
		return getDescription();
	}

	// Use this interface to get the information from the specific search items
	public abstract String getDescription();

	public Hashtable getSearchItemParanHash() {
		
		// Built on the first call and cached, so a later change in getDescription is not
		// reflected; Hashtable rejects null values, so this needs a non-null description.
		if (m_ParamsHash == null) {
			m_ParamsHash = new Hashtable();
			m_ParamsHash.put("SID", getDescription());
		}
		
		return m_ParamsHash;
	}
}
