/*
 * Reads a search result group from a stream: identity and display fields, optional extra key/value
 * information, a list of SearchSection objects and a template name. While reading sections it sums
 * their separator counts into m_separatorsCount. The copy constructor shares the icon and
 * extra-information table with its source but starts with an empty section list, which copy then
 * fills with section copies. Result counts are sums over the sections.
 */
package inca.app.protocol.search;

import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Image;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SearchGroup 
{
	public final String m_ID;
	public final String m_Style;
	public String m_TemplateName;
	public final byte m_Type;
	public final String m_Title;
	public final String m_iconPath;
	public final Image  m_Icon;
	public int m_Flags;
	public String m_Tip;
	
	public final Hashtable m_ExtraInformation;
	
	public final Vector m_Sections;
	
	public Hashtable m_DynamicParamsHash;
	public boolean m_dynamicHashInvalidated = false;
	public boolean m_dynamicHashWasConstructedInLoad = false;
	public boolean m_wasConstructedWithTemplates = false;
	public boolean isInLoad = false;
	public int m_separatorsCount;
	
	/**
	 * Leaves m_Sections empty, and leaves m_separatorsCount, m_DynamicParamsHash and the boolean
	 * flags at their defaults; use copy to get the sections as well.
	 */
	public SearchGroup(SearchGroup other)
	{
		m_ID = other.m_ID;
		m_Style = other.m_Style;
		m_TemplateName = other.m_TemplateName;
		m_Type = other.m_Type;
		m_Title = other.m_Title;
		m_iconPath = other.m_iconPath;
		m_Icon = other.m_Icon;
		m_Flags = other.m_Flags;
		m_Tip = other.m_Tip;
		m_ExtraInformation = other.m_ExtraInformation;
		m_Sections = new Vector();
	}
	
	public static SearchGroup copy(SearchGroup other)
	{
		SearchGroup copyGroup = new SearchGroup(other);
		
		for (int i = 0; i < other.m_Sections.size(); i++)
		{
			try
			{
				copyGroup.m_Sections.addElement(SearchSection.copy((SearchSection)other.m_Sections.elementAt(i)));
			}
			catch (IOException ioe)
			{
				// A section whose copy throws is skipped, so the copy can hold fewer sections than
				// the source.
				ioe.printStackTrace();
			}
		}
		
		return copyGroup;
	}
	
	public SearchGroup(DataInputStream din) throws IOException
	{
		m_ID = din.readUTF();
		m_Style = din.readUTF();
		m_Type = din.readByte();
		m_Title = din.readUTF();
		m_iconPath = din.readUTF();
		// The icon is loaded only for a non-empty path; an empty string leaves m_Icon null.
		if(m_iconPath != null &&  m_iconPath.length() > 0)
			m_Icon = ResourceFiles.getImage(m_iconPath, false , 0);
		else
			m_Icon = null;
		
		m_Flags = din.readInt();
		m_Tip = din.readUTF();
		
		final int extraInformationCount = din.readInt();
		// A count of zero or less leaves m_ExtraInformation null rather than an empty table.
		if (extraInformationCount > 0)
		{
			m_ExtraInformation = new Hashtable();
			for (int i = 0; i < extraInformationCount; i++)
			{
				// Arguments are evaluated left to right, so the key is read before its value.
				m_ExtraInformation.put(din.readUTF(), din.readUTF());
			}
		}
		else
		{
			m_ExtraInformation = null;
		}
		final int sectionCount = din.readInt();
		m_Sections = new Vector();
		for (int i = 0; i < sectionCount; i++)
		{
			SearchSection section = new SearchSection(din);
			m_separatorsCount += section.m_nSeperators;
			m_Sections.addElement(section);
		}
		
		// The template name follows all sections in the stream, so every section must be read
		// fully before it.
		m_TemplateName = din.readUTF();
		
		
	}
	
	public int getResultCount()
	{
		int resultCount = 0;
		int sectionCount = m_Sections.size();
		
		for (int j = 0; j < sectionCount; j++)
		{
			SearchSection section = (SearchSection)m_Sections.elementAt(j);
			resultCount += section.getResultCount();
		}
		
		return resultCount;
	}
	public int getActualResultCount()
	{
		int resultCount = 0;
		int sectionCount = m_Sections.size();
		
		for (int j = 0; j < sectionCount; j++)
		{
			SearchSection section = (SearchSection)m_Sections.elementAt(j);
			resultCount += section.getActualResultCount();
		}
		
		return resultCount;
	}
	
	public String toString()
	{
		return m_Title;
	}
}
