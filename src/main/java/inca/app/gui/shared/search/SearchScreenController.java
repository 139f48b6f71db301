/*
 * Records one impression audit per unique location shown in a range of rows of a search screen's
 * model. Each row yields a location: a search item's own, or for a group one taken from its first
 * item. Unique IDs already in m_sentImpressionsHashtable are skipped, so scrolling over the same
 * rows again reports each location once. The table can be seeded from another table's keys, read
 * back, or cleared to allow reporting again.
 */
package inca.app.gui.shared.search;

import bradavik.common.location.Location;

import inca.app.handlers.LocationAuditHandler;
import inca.app.interfaces.ISearchScreen;
import inca.app.protocol.search.SearchGroup;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeAdvertising;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchScreenController
{
    private ISearchScreen   m_searchScreen;
    /**
     * Unique location ID mapped to itself, used as a set; created on the first report or merge.
     */
    private Hashtable       m_sentImpressionsHashtable;

    public SearchScreenController(ISearchScreen searchScreen)
    {
        m_searchScreen = searchScreen;
    }
    
    /**
     * Replaces the current table instead of adding to it: IDs already recorded here are dropped
     * and only the given table's keys remain, each mapped to itself. The argument must not be
     * null.
     */
    public void mergeSentImpressionsReports(Hashtable existingSentImpressionsHashtable)
    {
        m_sentImpressionsHashtable = new Hashtable();
        
        Enumeration enumeration = existingSentImpressionsHashtable.keys();
        while(enumeration.hasMoreElements())
        {
            Object locationId = enumeration.nextElement();
            m_sentImpressionsHashtable.put(locationId, locationId);
        }
    }

    public void sendImpressionsReport(int startIndex, int endIndex)
    {
        if(m_sentImpressionsHashtable == null)
            m_sentImpressionsHashtable = new Hashtable();
            
        // endIndex is inclusive, so rows 3 to 5 check three rows; null rows are skipped.
        for (int index = startIndex ; index <= endIndex ; index++)
        {
            Object object = m_searchScreen.getModel().getItemAt(index);
            if(object == null)
                continue;
            Location searchItemLocation = null;
            if(object instanceof SearchGroup)
            {
                SearchGroup searchGroup = (SearchGroup)object;
                // groups with flag 0x10 set are skipped
                if (0x10 != (searchGroup.m_Flags & 0x10))
                { 
                    // Only the group's first item is used. For an advertising item that means the
                    // first relevant location, if there is one; for any other item it means the
                    // item's own location.
                    Vector searchItemsVector = m_searchScreen.getModel().getSearchItemsInGroup(searchGroup);
                    if(searchItemsVector.size() > 0)
                    {
                        SearchItem searchItem = (SearchItem)searchItemsVector.elementAt(0);
                        if (null != searchItem)
                        {
                            if(searchItem instanceof SearchItemTypeAdvertising)
                            {
                                if (null != ((SearchItemTypeAdvertising)searchItem).m_advertiseData.m_relevantLocationsList && 
                                        ((SearchItemTypeAdvertising)searchItem).m_advertiseData.m_relevantLocationsList.length > 0)
                                    searchItemLocation = ((SearchItemTypeAdvertising)searchItem).m_advertiseData.m_relevantLocationsList[0];
                            }
                            else
                                searchItemLocation = searchItem.m_Location;
                        }
                    }  
                }
            }
            else if(object instanceof SearchItem)
                searchItemLocation = ((SearchItem)object).m_Location;
    
            if (searchItemLocation != null)
            {
                String uniqueLocationIdString = searchItemLocation.getUniqueId();
                // contains checks values, but since each entry maps an ID to itself this equals a
                // key check. For example, an ID that appears twice in the range gives one audit.
                if(uniqueLocationIdString !=  null && !m_sentImpressionsHashtable.contains(uniqueLocationIdString))
                {
                    m_sentImpressionsHashtable.put(uniqueLocationIdString, uniqueLocationIdString);
                    LocationAuditHandler.addSearchScreenImpressionAudit(searchItemLocation);
                }
    
            }
        }
    }

    /**
     * Keeps the same table object, so a table returned earlier by getSentImpressionsHashtable is
     * emptied too.
     */
    public void clearImpressionsHashtable()
    {
        if (null != m_sentImpressionsHashtable)
            m_sentImpressionsHashtable.clear();
    }
    
    /**
     * Returns the live table, not a copy; it is null before the first report or merge.
     */
    public Hashtable getSentImpressionsHashtable()
    {
        return m_sentImpressionsHashtable;
    }
}
