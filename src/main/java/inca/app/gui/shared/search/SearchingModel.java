/*
 * Adapts a search response page, fetched through the screen interface, into an LWUIT list model,
 * so the list shows either one row per visible group or the flat items of the first group,
 * depending on isGroupScreen. getSize and getItemAt compute rows on demand from the page's groups
 * and sections, with the size cached both in m_cachedModelSize and on the screen, and
 * single-category items cached by index in m_modelItems. syncWithParentModel drops these caches
 * and re-applies the selection, so it must run after the page or its groups change.
 * mergeGroupSections folds a newly received page of results into the existing first group, trims
 * it to a maximum and returns an index shift.
 */
package inca.app.gui.shared.search;

import bradavik.common.util.Translator;

import com.sun.lwuit.list.DefaultListModel;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.interfaces.ISearchScreen;
import inca.app.protocol.search.SearchGroup;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeAction;
import inca.app.protocol.search.SearchItemTypeLocation;
import inca.app.protocol.search.SearchItemTypeSeparator;
import inca.app.protocol.search.SearchPage;
import inca.app.protocol.search.SearchSection;

import java.util.Hashtable;
import java.util.Vector;

public class SearchingModel extends com.sun.lwuit.list.DefaultListModel
{
    
    /**
     * Stays true until finishAllItems runs; while true, isGroupVisible hides empty groups that
     * have no prefetched message.
     */
    public boolean m_bIsSearchInProgress = true;
    ISearchScreen m_screen;
    /**
     * Memo for getActionsCount; -1 means not yet computed, and syncWithParentModel resets it.
     */
    private int m_actionsCount = -1;   
    /**
     * Row count kept across syncs on a single-category screen; -1 means unknown, and getSize never
     * stores zero or a negative count here.
     */
    public int m_cachedModelSize = -1;
    /**
     * Integer index to SearchItem cache for single-category rows, filled by getItemInGroup and
     * cleared by syncWithParentModel and mergeGroupSections.
     */
    public Hashtable m_modelItems = new Hashtable();;
    
    public SearchingModel(ISearchScreen scr) {
        m_screen = scr;
    }
    
    /**
     * A group list is shown when no response page has arrived yet or the page has more than one
     * group, except when opened from the search widget, which always gets the flat item list.
     */
    public boolean isGroupScreen() {
        return (m_screen.getSearchReceivedResponsePage() == null || 
                (m_screen.getSearchReceivedResponsePage().getPage().m_Groups.size() > 1
                )) && ! m_screen.isOpenedFromSearchWidget(); 
    }
    
    /**
     * Clears every cached count and item, then re-reads the size and re-applies the selection,
     * clamped into range, to the screen's list.
     */
    public void syncWithParentModel() {
        // Only the group screen forgets its cached size; a single-category screen keeps it, and
        // getSize pushes it back onto the screen after setModelSize(-1) below.
        if (isGroupScreen()) {
            m_cachedModelSize = -1;
        }
            
        m_screen.setActionsAndSeparatorsCount(-1);
        m_screen.setActualResultsCount(-1);
                    
        m_actionsCount = -1;
        m_screen.setModelSize(-1);
        ((TMList)m_screen.getList()).resetCache();       
        m_modelItems.clear();
        
        // getSelectedIndex already calls getSize, which rebuilds the size just reset above.
        int index = getSelectedIndex();
        int count = getSize();
        if (count <= index) {
            index = items.size() - 1;// Pridana polozka este nie je v size
        }
        // No valid selection but rows exist, so the first row is selected; with zero rows the
        // index stays negative and no selection is set.
        if (index < 0 && count > 0) {
            index = 0;
        }
        if (index >= 0) {
            ((TMList)m_screen.getList()).setSelectedIndex(index, true);
        }
        
    }
    
    public void finishAllItems() {
        m_bIsSearchInProgress = false;
        syncWithParentModel();                
    }
    
    /**
     * Returns null on a group screen or when there are no rows, otherwise the m_Location of every
     * location row in order, possibly an empty vector if no row is a location.
     */
    public Vector getLocationResultVector() {
        Vector ret = null;
        int size = getSize();
        if (! isGroupScreen() && size > 0) {
            ret = new Vector();
            for (int i = 0; i < size; ++i) {
                Object item = getItemAt(i);
                if (item instanceof SearchItemTypeLocation) {                  
                    ret.addElement(((SearchItemTypeLocation)item).m_Location);                    
                }
            }
        }        
        return ret;
    }
    
    public boolean isSeparator(int index) {
        Object item = getItemAt(index);
        return item != null && item instanceof SearchItemTypeSeparator;
    }
    
    /**
     * Reports -1 instead of an index that has fallen outside the current size, for example after
     * the page shrank.
     */
    public int getSelectedIndex() {
        int selIndex = super.getSelectedIndex();
        if (selIndex >= getSize()) {
            selIndex = -1;
        }
        return selIndex;
    }
    
    /**
     * Uses the raw superclass index, so an index at or past the size gives null instead of going
     * through getItemAt.
     */
    public Object getSelectedComponent() {
        int selIndex = super.getSelectedIndex();
        return selIndex < getSize() ? getItemAt(selIndex) : null;
    }
    
    public int getCategoryElementsCounts(Object item)
    {
        int count = 0;
        if (item instanceof SearchGroup) {
            count = ((SearchGroup)item).getResultCount();
        }
        return count;
    }
    
    /**
     * Counts the first group's plain result rows: the cached size when positive, else the group's
     * actual result count, minus action and separator rows, clamped at zero.
     */
    public int getItemsCountWithoutActionsAndSeparators() {
        
        int itemCount = 0;               
        if (m_screen.getSearchReceivedResponsePage() != null)          
        {         
            SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();              

            if (page != null && page.m_Groups.size() > 0)
            {                   
                SearchGroup group = (SearchGroup)page.m_Groups.elementAt(0);
                if (m_cachedModelSize > 0) {
                    itemCount = m_cachedModelSize;
                } else {
                    itemCount = group.getActualResultCount();
                }
                itemCount -= getGroupSectionActionAndSeparatorsCount(group);
                if (itemCount < 0) itemCount = 0;
            }
        }	
        
        return itemCount;
    }
    
    /**
     * Same as getItemsCountWithoutActionsAndSeparators but always starts from the group's actual
     * result count, ignoring the cached size.
     */
    public int getActualResultCountWithoutActionsAndSeparators() {
        
        int itemCount = 0;               
        if (m_screen.getSearchReceivedResponsePage() != null)          
        {         
            SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();              

            if (page != null && page.m_Groups.size() > 0)
            {                   
                SearchGroup group = (SearchGroup)page.m_Groups.elementAt(0);
                itemCount = group.getActualResultCount();
                itemCount -= getGroupSectionActionAndSeparatorsCount(group);
                if (itemCount < 0) itemCount = 0;
            }
        }	
        
        return itemCount;
    }
    
    /**
     * Counts action rows in the first group only, computed once and memoised until the next
     * syncWithParentModel.
     */
    public int getActionsCount() {
        
        if (m_actionsCount >= 0) {
            return m_actionsCount;
        }
        
        int actionsCount = 0;               
        if (m_screen.getSearchReceivedResponsePage() != null)          
        {         
            SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();              

            if (page != null && page.m_Groups.size() > 0)
            {                   
                SearchGroup group = (SearchGroup)page.m_Groups.elementAt(0);
                actionsCount = getGroupSectionActionCount(group);
                if (actionsCount < 0) actionsCount = 0;
            }
        }	
        
        m_actionsCount = actionsCount;
        return actionsCount;
    }
    
    /**
     * Sums m_separatorsCount over visible groups; for the first group that count is refreshed by
     * getSize on a single-category screen.
     */
    public int getSeparatorsCount() {
        
        int separatorsCount = 0;               
        if (m_screen.getSearchReceivedResponsePage() != null)          
        {         
            SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();              

            if (page != null)
            {   
                for (int i =0; i < page.m_Groups.size(); i++) {
                    SearchGroup group = (SearchGroup)page.m_Groups.elementAt(i);
                    if (isGroupVisible(group)) {
                        separatorsCount += group.m_separatorsCount;                
                    }                
                }
            }
        }	
        
        return separatorsCount;
    }
    
    /**
     * Builds the second line shown under a group row: a translated loading text while the group
     * loads, the group's own tip when flag 0x10 is set, otherwise the description of its first
     * item.
     */
    public String getGroupItemNamesInCategory(Object groupItem, int screenOrigin)
    {
        String groupTip = null;
        
        if(groupItem instanceof SearchGroup){
            
            SearchGroup group = (SearchGroup) groupItem;
            if (group.isInLoad) {
                groupTip = Translator.getText(682);
                return groupTip;
            }
            
            if (16 == (group.m_Flags & 0x10)) {
                groupTip = group.m_Tip;
            } else {
                
                Vector searchItems = getSearchItemsInGroup(group);
                
                if (searchItems.size() > 0) {                 
                    SearchItem searchItem = (SearchItem)searchItems.elementAt(0);
                    if (searchItem != null) {
                        groupTip = searchItem.getDescription();                   
                    }
                }
            }
        }
        // An empty or missing tip becomes a single space, so callers never get null or an empty
        // string.
        if (groupTip == null || groupTip.length() == 0) {
            groupTip = " ";
        }
        return groupTip;
    }
    
    /**
     * Flattens all non-null items of every section into one new vector in section order; sections
     * whose item vector is null are skipped.
     */
    public Vector getSearchItemsInGroup(SearchGroup group)
    {
        Vector searchItems = new Vector();
        
        for (int i = 0; i < group.m_Sections.size(); i++)
        {
            SearchSection section = ((SearchSection) group.m_Sections.elementAt(i));
            Vector sectionItems = section.m_Items;
            for (int j = 0; (sectionItems != null && j < sectionItems.size()); j++)
            {
                SearchItem searchItem = (SearchItem) sectionItems.elementAt(j);
                if (searchItem != null)
                {                        
                    searchItems.addElement(searchItem);
                }
            }
        }
	
	return searchItems;
    }

    /**
     * Row count, looked up in this order: cached size, then the size stored on the screen, then a
     * fresh count from the page that is stored back into both.
     */
    public int getSize() {
        int result = 0;
        int size = 0;
        
        // Pushing the cached value back restores the screen's size after syncWithParentModel set
        // it to -1.
        if (m_cachedModelSize >= 0) {
            m_screen.setModelSize(m_cachedModelSize);                
        }
        
        if (m_screen.getModelSize() >= 0) {
            result = m_screen.getModelSize();
        } else {
            if (m_screen.getSearchReceivedResponsePage() != null && 
                m_screen.getSearchReceivedResponsePage().getPage() != null) 
            {
                SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();            
                if (isGroupScreen()) {
                    // On the group screen each visible group is one row.
                    size = 0;
                    for (int i =0; i < page.m_Groups.size(); i++) {                    
                        if (isGroupVisible((SearchGroup)page.m_Groups.elementAt(i))) {
                            size ++;                                                
                        }                
                    }
                } else { // Jednokategoriove vysledky, vraciam pocet v prvej kat.
                    // A page with no groups returns 0 and caches nothing.
                    if (page.m_Groups.size() == 0) {
                        return result;
                    }
                    SearchGroup group = (SearchGroup)page.m_Groups.elementAt(0);

                    size = group.getResultCount();                 

                    // Separators of every section are tallied into the group, but sections with a
                    // negative m_ResultCount first have theirs subtracted, so only separators of
                    // sections with a known count add rows. Example: result count 20, section A
                    // with 1 separator and count 5, section B with 2 separators and count -1: 20 -
                    // 2 + 3 = 21.
                    group.m_separatorsCount = 0;
                    for (int i = 0; i < group.m_Sections.size(); i++) {                        
                        SearchSection section = (SearchSection)group.m_Sections.elementAt(i);
                        
                        group.m_separatorsCount += section.m_nSeperators;
                        
                        if(section.m_ResultCount < 0 ){
                            size -= section.m_nSeperators;
                        }                        
                    }
                    size += group.m_separatorsCount;
                }
            } else {
                // No page yet: nothing is stored, so the first page is counted
                return result;
            }
            m_screen.setModelSize(size);
            m_cachedModelSize = m_screen.getModelSize();
            // A zero size is not cached, so the next call counts again.
            if (m_cachedModelSize <= 0) {
               m_cachedModelSize = -1;   
            }
            result = size;
        }
        return result;
    }
    
    /**
     * A group is visible if it has prefetched results or a positive result count; otherwise,
     * unless flag bit 2 is set, it is shown once a prefetched message exists or the search has
     * finished.
     */
    public boolean isGroupVisible(SearchGroup group) {
        boolean visible = false;
        if (m_screen.groupHasPrefetchedResults(group.m_ID) || group.getResultCount() > 0) {
            visible = true;
        } else if ((group.m_Flags & 2) != 2) {
            if (m_screen.groupHasPrefetchedMessage(group.m_ID) || !m_bIsSearchInProgress) {
                    visible = true;
            }                                            
        }
        return visible;
    }

    /**
     * Looks up a group by m_ID in the current page; returns null when not on a group screen, with
     * no page, or when no group matches.
     */
    public SearchGroup getGroupById(String strID) {
        if (isGroupScreen()) {
            if (m_screen.getSearchReceivedResponsePage() != null) {
                SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();
                if (page != null) {
                    Vector groups = page.m_Groups;
                    for (int i = 0; i < groups.size(); ++i) {
                        Object obj = page.m_Groups.elementAt(i);
                        if (obj != null                                
                                && obj instanceof SearchGroup
                                && ((SearchGroup) obj).m_ID.equals(strID))
                        {
                            return (SearchGroup) obj;
                        }
                    }
                    return null;                    
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The index is first shifted by the screen's m_startIndex, so list positions are relative to
     * the window the screen currently shows; out-of-range or negative shifted indexes give null.
     */
    public Object getItemAt(int index) {
       Object item = null;
       index -= ((SearchScreen)m_screen).m_startIndex;
       if ( m_screen.getSearchReceivedResponsePage() != null)
       { 
           SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();
           if ( page != null && index >= 0 && getSize() >= index) {
                // Group screen: returns the group whose position among visible groups equals the
                // index, skipping hidden ones just as getSize counts them.
                if (isGroupScreen()) {

                    Vector groups = page.m_Groups;
                    int visibleIndex = 0;  
                    for (int i =0; i < groups.size(); i++) {                    
                        if (isGroupVisible((SearchGroup)groups.elementAt(i))) {
                            if (visibleIndex == index) {
                                return page.m_Groups.elementAt(i);
                            }                            
                            visibleIndex ++;                                                
                        }                
                    }
                } else { // Single-category results: take the item from the first group
                Vector searchGroupVec = m_screen.getSearchReceivedResponsePage().getPage().m_Groups;
                    if(searchGroupVec.size() > 0){
                        item = getItemInGroup((SearchGroup) searchGroupVec.elementAt(0), index);
                    }
                }
            }
       }

       return item;
    }
    
    /**
     * Counts a whole section's item count as actions as soon as any one of its items is an action.
     * Example: a section of 3 items where only the second is an action adds 3.
     */
    protected int getGroupSectionActionCount(SearchGroup group){
        
        int actionCount = 0;
        for (int i = 0; i < group.m_Sections.size(); i++)
        {
            SearchSection section = (SearchSection)group.m_Sections.elementAt(i);
            for (int j=0; (section.m_Items != null && j<section.m_Items.size()); j++)
            {
                Object sectionItem = section.m_Items.elementAt(j);
                if (sectionItem instanceof SearchItemTypeAction)
                {
                    actionCount += section.m_Items.size();               
                    break;
                }
            }
        }
        
        return actionCount;
    }

    /**
     * Action rows plus every section's m_nSeperators, regardless of the sections' result counts.
     */
    protected int getGroupSectionActionAndSeparatorsCount(SearchGroup group){
        
        int actionSeparatorsCount = getGroupSectionActionCount(group);
        
        for (int i = 0; i < group.m_Sections.size(); i++)
        {
            SearchSection section = (SearchSection)group.m_Sections.elementAt(i);            
            actionSeparatorsCount += section.m_nSeperators;
        }
        
        return actionSeparatorsCount;
    }
    
    /**
     * Overridden to do nothing, so removeAll leaves the rows, which getSize and getItemAt read
     * from the screen's page, in place.
     */
    public void removeAll() {}      
      
    /**
     * Maps a flat index to an item by walking sections with a running offset, and caches the hit
     * under that index. Example: section sizes 3 and 4, index 5 skips the first (3 + 0 is not > 5)
     * and returns element 2 of the second.
     */
    protected SearchItem getItemInGroup(SearchGroup group, int index)
    {
        SearchItem sectionItem = null;
        
        Integer key = new Integer(index);
        SearchItem cachedItem = (SearchItem)m_modelItems.get(key);
        if (cachedItem != null) {
            sectionItem = cachedItem;
        } else {
            
            int currentIndex = 0;    

            if (group != null){

                for (int i = 0; i < group.m_Sections.size(); i++)
                {
                    SearchSection section = (SearchSection)group.m_Sections.elementAt(i);
                    if (section.m_Items.size() + currentIndex > index) 
                    {
                        sectionItem = (SearchItem)section.m_Items.elementAt(index - currentIndex);
                        m_modelItems.put(key, sectionItem);
                        break;
                    }
                    currentIndex += section.m_Items.size();
                }
            }
        }
        return sectionItem;
    } 
    
    /**
     * Adds received items to the old section's vector, at the front in received order when
     * prepending or at the end otherwise, then makes the received section use that combined vector
     * and keep the larger separator count; returns how many items were added.
     */
    private int mergeSections(SearchSection oldSection, SearchSection newSection, boolean bPrepend) {
        Vector receivedItems = newSection.m_Items; 
        Vector oldItems = oldSection.m_Items; 
        int itemsAdded = 0;
        int insertIndex = 0;
        
        // When the old section already starts with a type 4 item, received type 4 items are
        // dropped so the section does not gain a second one.
        if (oldItems.size() > 0 ) {
            SearchItem firstItem = ((SearchItem)oldItems.elementAt(0));
            if (4 == firstItem.m_Type) {
                insertIndex = 1;
            }
        }
                
        for (int j = 0; j < receivedItems.size(); j++) {
            SearchItem newItem = ((SearchItem)receivedItems.elementAt(j));
            if ( insertIndex == 0  ||  4 != newItem.m_Type ) {  
                if (bPrepend) {
                    oldItems.insertElementAt(newItem, j);
                } else {
                    oldItems.addElement(newItem);
                }
                itemsAdded++;
            }    
        }

        newSection.m_Items = oldItems;

        if (newSection.m_nSeperators < oldSection.m_nSeperators) {
           newSection.m_nSeperators = oldSection.m_nSeperators;
        }
        return itemsAdded;
    }
    
    /**
     * True when any section of the first group reports more results; false when there is no
     * screen, page or group.
     */
    public boolean groupHasMoreResults() {
        if (m_screen == null || m_screen.getSearchReceivedResponsePage() == null
                || m_screen.getSearchReceivedResponsePage().getPage() == null
                || m_screen.getSearchReceivedResponsePage().getPage().m_Groups.size() == 0) {
            return false;
        }
        SearchGroup group = (SearchGroup)m_screen.getSearchReceivedResponsePage().getPage().m_Groups.elementAt(0);
        for (int i =0; i < group.m_Sections.size(); i++)
        {
            SearchSection section = (SearchSection)group.m_Sections.elementAt(i);                    
            if (section.m_HasMoreResults) {
                return true;
            }
        }    
        return false;
    }
    
    /**
     * Clears the item cache, then trims the old group so old plus new plain rows fit
     * maxItemsInSection, and merges each received section into the old section at the same
     * position. Example: 40 old, 20 new, maximum 50 gives 10 items to remove.
     */
    public int mergeGroupSections(SearchGroup oldGroup, SearchGroup receivedGroup, boolean bPrepend, int startIndex, int maxItemsInSection) {
        
        m_modelItems.clear();
        int indexOffset = 0;
        // The selected section is found before any items move, so prepending can stop at it below.
        SearchSection currentlySelectedSection = getSectionOfIndex(getSelectedIndex());
        int oldCount = oldGroup.getActualResultCount()-getGroupSectionActionAndSeparatorsCount(oldGroup);
        int newCount = receivedGroup.getActualResultCount()-getGroupSectionActionAndSeparatorsCount(receivedGroup);
        int itemsToremove =  oldCount + newCount - maxItemsInSection;  
        if (itemsToremove < 0) {  
            itemsToremove = 0;
        } 

        // Prepending drops surplus items from the end of the old group, walking sections backwards
        // and each section from its last item.
        if (bPrepend) {
            for (int i =oldGroup.m_Sections.size()-1; i >= 0 && itemsToremove > 0; --i)
            {
                SearchSection section = (SearchSection)oldGroup.m_Sections.elementAt(i);                    
                if (section.m_Items.size() > 0 && 1 == ((SearchItem)section.m_Items.elementAt(0)).m_Type) {                        
                    // Sections starting with an item of type 1 are left untouched
                } else {  
                    for (int j = section.m_Items.size() - 1; j >= 0 && itemsToremove > 0; --itemsToremove, --j){
                        section.m_Items.removeElementAt(j);
                    }
                }                    
            }
        } else {
            // Appending drops surplus items from the start of the old group, so the offset is the
            // negative of the full number due for removal.
            indexOffset = -itemsToremove;
            int startRemoveIndex;
            for (int i =0; i < oldGroup.m_Sections.size() && itemsToremove > 0; ++i)
            {
                SearchSection section = (SearchSection)oldGroup.m_Sections.elementAt(i);
                if (section.m_Items.size() > 0 && 1 == ((SearchItem)section.m_Items.elementAt(0)).m_Type) {                        
                    // Sections starting with an item of type 1 are left untouched
                } else {

                    startRemoveIndex = 0;
                    for (int j = 0; startRemoveIndex < section.m_Items.size() && itemsToremove > 0; ++j ){
                        // A leading type 4 item is kept in place and removal continues from the
                        // element after it.
                        if (j == 0 && 4 == ((SearchItem)section.m_Items.elementAt(j)).m_Type) {                                                                            
                            startRemoveIndex = 1;   
                        } else {
                            section.m_Items.removeElementAt(startRemoveIndex);
                            --itemsToremove;
                        }
                    }
                }                    
            }                    
        }
        
        for (int i = 0; i < receivedGroup.m_Sections.size(); i++)
        {
            // Old and received sections are paired by position, so the old group is expected to
            // have at least as many sections as the received one; only pairs with equal m_ID are
            // merged.
            SearchSection oldSection = (SearchSection)oldGroup.m_Sections.elementAt(i);
            SearchSection receievedSection = (SearchSection)receivedGroup.m_Sections.elementAt(i);

            if (oldSection.m_ID.equals(receievedSection.m_ID)) {
                // When appending to an old section that is complete and non-empty, the received
                // section simply takes the old items and its own are discarded.
                if (!bPrepend && !oldSection.m_HasMoreResults && oldSection.m_Items.size() > 0) {                
                    receievedSection.m_Items = oldSection.m_Items;                
                } else {
                    if (oldSection.m_Items.size() > 0 && 1 == ((SearchItem)oldSection.m_Items.elementAt(0)).m_Type) {                        
                        // Sections starting with an item of type 1 are not merged
                        continue;
                    } 
                    int itemsAdded = mergeSections(oldSection, receievedSection, bPrepend);                    
                    // Only sections with a negative result count grow a known cached size, and only
                    // when the screen allows the counter to increase and is not scrolling back to
                    // the start.
                    if (receievedSection.m_ResultCount < 0 && m_cachedModelSize >= 0
                        && ! m_screen.getDoNotIncreaseResultCounter() && ! m_screen.getScrollingToBeggining()) {
                        m_cachedModelSize += itemsAdded;
                    }
                    // Items prepended ahead of the selection shift it down, so their count is
                    // added to the returned offset.
                    if (bPrepend) {
                        indexOffset += itemsAdded;
                    }
                }
            }
            // When prepending, merging stops at the section that held the selection, and the
            // offset returned reflects only the items added up to it.
            if (bPrepend && oldSection == currentlySelectedSection) {
                return indexOffset;                
            }
        } 
        return indexOffset;
    }
    
    /**
     * Finds the section holding a flat index by summing section sizes across all groups, without
     * the m_startIndex shift used by getItemAt; null for a negative or too large index or no page.
     */
    public SearchSection getSectionOfIndex(int index) {
        int currentIndex = 0;
        SearchSection section = null;
        
        if (m_screen.getSearchReceivedResponsePage() != null) {
            
            SearchPage page = m_screen.getSearchReceivedResponsePage().getPage();

            if (page != null && index >= 0 && getSize() >= index)
            {
                for (int i =0; i < page.m_Groups.size(); i++) {
                    SearchGroup group = (SearchGroup)page.m_Groups.elementAt(i);
                    if (group != null) {                     
                        for (int j = 0; j < group.m_Sections.size(); j++)
                        {
                            section = (SearchSection)group.m_Sections.elementAt(j);
                            if (section.m_Items.size() + currentIndex > index) {
                                return section;     
                            }
                            currentIndex += section.m_Items.size();
                        }
                    }
                }
            } else {
                return null;
            }
        }
        // If the index lies past every section, the last section walked is returned rather than
        // null.
        return section;
    }
}
