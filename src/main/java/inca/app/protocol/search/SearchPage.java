/*
 * Describes one search page: identity, titles, icon, search-field texts, header strings, a list of
 * SearchGroup entries and page-level menu actions. Pages come either from the protocol stream or
 * from the other constructors, which fill unused text fields with empty strings and build a group
 * list of zero or one element. setItems later fills sections inside the groups, and
 * getLocationItems walks the same group, section and item tree to collect map locations.
 */
package inca.app.protocol.search;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchPage
{
    public final String m_ID;
    public final String m_Style;
    public final String m_Title;
    public final String m_subTitle;
    public final Image m_Icon;
    public String m_SearchText;
    public final String m_SearchAlternativeText;
    public final String m_SearchDictionary;
    public final Vector m_MenuActions;
    public final Vector m_Groups;
    public String m_headerTip;
    public String m_headerTemplate;
    /**
     * Only the stream constructor sets this flag and m_searchTextFieldEnabled; pages built any
     * other way keep false.
     */
    public boolean m_showNumberOfResults = false;
    public boolean m_searchTextFieldEnabled;

    /**
     * Copies identity and search texts from an existing page but limits the groups to the given
     * one; a null group gives an empty list. The menu action vector is shared with the source
     * page, not copied, and style and subtitle are reset to empty.
     */
    public SearchPage(SearchGroup group, SearchPage page ) {
        m_ID = page.m_ID;
        m_Style = "";
        m_Title = page.m_Title;
        m_subTitle = "";
        m_Icon = page.m_Icon;
        m_SearchText = page.m_SearchText;
        m_SearchAlternativeText = page.m_SearchAlternativeText;
        m_SearchDictionary = page.m_SearchDictionary;
        m_MenuActions = page.m_MenuActions;
        if( group == null ) {
            m_Groups = new Vector(0);
        }
        else {
            m_Groups = new Vector(1);
            m_Groups.addElement(group);
        }
        m_headerTip = page.m_headerTip;
        m_headerTemplate = page.m_headerTemplate;
    }


    public SearchPage(SearchGroup group,String id,String title,Image icon,String searchText,String searchDictionary,String headerTip,String headerTemplate,Vector menuActions)
    {
        m_ID = id;
        m_Style = "";
        m_Title = title;
        m_subTitle = "";
        m_Icon = icon;
        m_SearchText = searchText;
        m_SearchAlternativeText = null;
        m_SearchDictionary = searchDictionary;
        m_MenuActions = menuActions;
        m_Groups = new Vector(1);
        m_Groups.addElement( group );
        m_headerTip = headerTip;
        m_headerTemplate = headerTemplate;
    }

    /**
     * Takes the ID, title and icon from the group itself, so the page mirrors that single group.
     */
    public SearchPage(SearchGroup group, String searchText, String searchAlternativeText, String searchDictionary, String headerTip, String headerTemplate, Vector menuActions)
    {
        m_ID = group.m_ID;
        m_Style = "";
        m_Title = group.m_Title;
        m_subTitle = "";
        m_Icon = group.m_Icon;
        m_SearchText = searchText;
        m_SearchAlternativeText = searchAlternativeText;
        m_SearchDictionary = searchDictionary;
        m_MenuActions = menuActions;
        m_Groups = new Vector(1);
        m_Groups.addElement( group );
        m_headerTip = headerTip;
        m_headerTemplate = headerTemplate;
    }

    public SearchPage(DataInputStream din) throws IOException
    {

        m_ID = din.readUTF();
        m_Style = din.readUTF();
        m_Title = din.readUTF();
        m_subTitle = din.readUTF();
        m_showNumberOfResults = din.readBoolean();

        // An empty icon key leaves the page without an icon; otherwise the image is loaded from
        // the search_synch resource path with the key appended.
        String iconKey = din.readUTF();
        if( (iconKey != null) && ( iconKey.length() > 0) ) {
            Image iconImage = Images.getImage("/search_synch/"+iconKey, false);
            m_Icon = iconImage;
        }
        else {
            m_Icon = null;
        }

        m_headerTemplate = din.readUTF();
        m_headerTip = din.readUTF();
        m_SearchText = din.readUTF();
        m_SearchAlternativeText = din.readUTF();
        m_SearchDictionary = din.readUTF();

        // flag read and ignored
        din.readBoolean();
        // read if searchfield can be used to submit
        m_searchTextFieldEnabled = din.readBoolean();
        
        // Groups and menu actions are each a count followed by that many entries; a negative count
        // is rejected, while zero gives an empty list. These menu actions are built directly, not
        // through the shared cache of SearchMenuAction.newInstance.
        int groupCount = din.readInt();
        if (groupCount < 0)
        {
            throw new IOException("invalid group count: " + groupCount);
        }
        m_Groups = new Vector();
        for (int i = 0; i < groupCount; i++)
        {
            m_Groups.addElement( new SearchGroup( din ));
        }

        int menuActionCount = din.readInt();
        if (menuActionCount < 0)
        {
            throw new IOException("invalid menu action count: " + menuActionCount);
        }
        m_MenuActions = new Vector();
        for (int i = 0; i < menuActionCount; i++)
        {
            m_MenuActions.addElement(new SearchMenuAction(din));
        }
    }

    public SearchPage(String Id )
    {
        m_ID = Id;
        m_Style = "";
        m_Title = "";
        m_subTitle = "";
        m_Icon = null;
        m_SearchText = "";
        m_SearchAlternativeText = "";
        m_SearchDictionary = "";
        m_MenuActions = null;
        m_Groups = new Vector(0);
        m_headerTip = "";
        m_headerTemplate = "";
    }

    /**
     * Searches the groups in order and updates only the first section whose ID matches, then marks
     * that group's dynamic hash as invalid so it gets rebuilt; if no section matches, nothing
     * changes.
     */
    public void setItems(String sectionID, Vector items, int resultCount, boolean hasMoreResults)
    {
        for (int i = 0; i < m_Groups.size(); i++)
        {
            SearchGroup group = (SearchGroup)m_Groups.elementAt(i);
            for (int j = 0; j < group.m_Sections.size(); j++)
            {
                SearchSection section = (SearchSection)group.m_Sections.elementAt(j);
                if( section.m_ID.equals(sectionID) ) {
                    section.setItems(items,resultCount,hasMoreResults);
                    group.m_dynamicHashInvalidated = true;
                    return;
                }
            }
        }
        return;
    }

    public Vector getLocationItems() {
        Vector ret = new Vector();
        for (int i = 0; i < m_Groups.size(); i++) {
            SearchGroup group = (SearchGroup)m_Groups.elementAt(i);
            for (int j = 0; j < group.m_Sections.size(); j++) {
                SearchSection section = (SearchSection)group.m_Sections.elementAt(j);
                // Sections without an item list are skipped, and items whose location is null or
                // fails isValid are left out, so the result may be empty but is never null.
                for (int k = 0; (section.m_Items != null) && (k < section.m_Items.size()); k++) {
                    SearchItem item = (SearchItem) section.m_Items.elementAt(k);
                    if( (item.m_Location != null) && item.m_Location.isValid() ) {
                        ret.addElement(item.m_Location);
                    }
                }
            }
        }
        return ret;
    }
}
