/*
 * One section of search results: its id, title, default menu actions, items and counts. It is read
 * from and written to a data stream in the same field order, and copy uses that round trip to
 * build a copy with new objects. m_nSeperators counts the SearchItemTypeSeparator items and is
 * counted again whenever the items are read or replaced.
 */
package inca.app.protocol.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchSection 
{

    /**
     * Null when built from an id and title; write then sends a count of zero, so a section read
     * back from that output gets an empty vector instead.
     */
    public final Vector m_DefaultMenuActions;
    public Vector m_Items;
    public final String m_Title;
    public final String m_ID;
    public int m_ResultCount;
    public boolean m_HasMoreResults;
    public int m_nSeperators;	// Number of section/type separators
    public int m_numberOfWrappedRows;
  
  /**
   * m_Items stays null until setItems is called; getActualResultCount treats a null list as zero
   * items.
   */
  public SearchSection(String id, String title)
  {
    m_ID = id;
    m_Title = title;
    m_DefaultMenuActions = null;
    m_nSeperators = 0;
  }
  
  public SearchSection(DataInputStream din) throws IOException 
  {
    m_ID = din.readUTF();
    m_numberOfWrappedRows = din.readInt();
    m_Title = din.readUTF();
    int count = din.readInt();
    m_DefaultMenuActions = new Vector();
    for (int i = 0; i < count; i++)
    {
      m_DefaultMenuActions.addElement(new SearchMenuAction(din));
    }
    count = din.readInt();
    m_Items = new Vector();
    for (int i = 0; i < count; i++)
    {
    	SearchItem obj = SearchItem.construct(din);
    	if (obj instanceof SearchItemTypeSeparator)
    		m_nSeperators++;
      m_Items.addElement(obj);
    }
  }
  
  /**
   * Writing and then parsing the section gives new action and item objects. The result count and
   * more-results flag are not part of the stream format, so they are copied by hand after parsing.
   */
  public static SearchSection copy(SearchSection section) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    section.write(dos);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    DataInputStream dis = new DataInputStream(bais);
    SearchSection copy = new SearchSection(dis);
    copy.m_HasMoreResults = section.m_HasMoreResults;
    copy.m_ResultCount = section.m_ResultCount;
    return copy;
  }

  public void write(DataOutputStream dos) throws IOException
  {
    dos.writeUTF(m_ID);
    dos.writeInt(m_numberOfWrappedRows);
    dos.writeUTF(m_Title);
    int count = m_DefaultMenuActions == null ? 0 : m_DefaultMenuActions.size();
    dos.writeInt(count);
    for (int i = 0; i < count; i++)
    {
      SearchMenuAction action = (SearchMenuAction)m_DefaultMenuActions.elementAt(i);
      action.write(dos);
    }
    count = m_Items.size();
    dos.writeInt(count);
    for (int i = 0; i < count; i++)
    {
      SearchItem item = (SearchItem)m_Items.elementAt(i);
      item.write(dos);
    }
  }

  public void setItems(Vector items, int resultCount, boolean hasMoreResults)
  {
    m_Items = items;
    // Reset before counting so that separators from the replaced list are not added to the new
    // total.
    m_nSeperators = 0;
    for (int i = 0; i < m_Items.size(); i++)
    {
    	Object obj = m_Items.elementAt(i);
    	if (obj instanceof SearchItemTypeSeparator)
    		m_nSeperators++;
    }
    m_ResultCount = resultCount;
    m_HasMoreResults = hasMoreResults;
  }  
  /**
	 * Return the result count, which may differ from the number of actual result items in the section.
	 */
  public int getResultCount(){
  	// A count of zero or less falls back to the list size: for example, a count of 0 with 7 items
  	// gives 7, while a count of 120 with 20 items gives 120.
  	return m_ResultCount <= 0 ? m_Items.size() : m_ResultCount;
  }
  
  /**
	 * Return the number of actual result items in the section, which can differ from the result 
	 * count.
	 */
  public int getActualResultCount(){
  	int count = 0;
  	if ( m_Items != null ){
  		count = m_Items.size();
  	}
  	return count;
  }
}
