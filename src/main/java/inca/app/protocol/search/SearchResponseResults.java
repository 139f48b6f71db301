/*
 * Reads a results response that fills a page the caller has already received instead of holding
 * results itself. The page id is looked up in the caller's table of SearchResponsePage objects.
 * The page then gets the search text and, for each section id in the stream, its item list, total
 * result count and more-results flag. Extra metadata pairs are read and discarded.
 */
package inca.app.protocol.search;

import bradavik.common.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResponseResults extends SearchResponse 
{
  private String m_PageId;
      
  public SearchResponseResults(DataInputStream din, Hashtable responsePages) throws IOException 
  {
    super((byte) 1);
    Logger.debug("SearchResponseResults DataInputStream constructor");
    m_PageId = din.readUTF();
    // The caller's table must already hold a page under this id; if it does not, get returns null
    // and the next line throws a NullPointerException.
    SearchResponsePage theResponsePage = ((SearchResponsePage)(responsePages.get(m_PageId)));
    SearchPage thePage = theResponsePage.getPage();
    thePage.m_SearchText = din.readUTF();

		int extraMetaDataCount = din.readInt();
		// Each metadata pair is two UTF strings; they are read only to move the stream past them.
		for( int i = 0; i < extraMetaDataCount; i++ ){
			din.readUTF();
			din.readUTF();
		}
    
    
    int sections = din.readInt();
    for (int i = 0; i < sections; i++)
    {
      String id = din.readUTF();
      boolean hasMoreResults = din.readBoolean();
      int resultCount = din.readInt();
      int itemCount = din.readInt();
      Vector items = new Vector();
      for (int j = 0; j < itemCount; j++)
      {
        SearchItem item = SearchItem.construct(din);
        items.addElement(item);
      }
      // The page matches the section by this id and stores the items and counts there.
      thePage.setItems(id, items, resultCount, hasMoreResults);
    }
  }

  public String getPageId()
  {
    return m_PageId;
  }

}
