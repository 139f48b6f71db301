/*
 * Holds a selectable filter read from a binary stream: a title and an ordered list of checkable
 * options, each with an ID, a raw name and a localized display name. After the base SearchItem
 * part, the constructor and write handle the same fields in the same order, so a change to one
 * needs the same change in the other. Display names are looked up from the raw names at read time
 * and are never written, so they are rebuilt on each read.
 */
package inca.app.protocol.search;

import inca.app.resources.IncaResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchItemTypeMultiSelection extends SearchItem
{
    public final String m_Title;
    public final String m_displayTitle;
    public final Vector m_SelectionItems;
    public final boolean m_IsMultiSelection;

    public SearchItemTypeMultiSelection(DataInputStream din) throws IOException
    {
        super((byte) 5,din);
        m_Title = din.readUTF();
        m_displayTitle = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_Title);
        m_IsMultiSelection = din.readBoolean();
        // A negative count is rejected rather than treated as empty; zero gives an empty list.
        int selectionItemCount = din.readInt();
        if (selectionItemCount < 0) {
            throw new IOException("invalid selection item count: " + selectionItemCount);
        }
        m_SelectionItems = new Vector();
        for (int i = 0; i < selectionItemCount; i++) {
            m_SelectionItems.addElement(new SelectionItem(din));
        }
    }

    public void setItemSelection(int itemIndex, boolean bIsSelected)
    {
        // An index at or past the end is ignored, so a stale index raises no error.
        if( itemIndex < m_SelectionItems.size() ) {
            SelectionItem item = (SelectionItem) m_SelectionItems.elementAt(itemIndex);
            item.m_IsChecked = bIsSelected;
        }
    }

    public void setSelectionForAllItems(boolean bIsSelected)
    {
        for( int i=0; i < m_SelectionItems.size(); i++ ) {
            setItemSelection(i, bIsSelected );
        }
    }

    public void write(DataOutputStream dout) throws IOException
    {
        super.write(dout);
        dout.writeUTF(m_Title);
        // The order matches the constructor: title, multi flag, count, then each option; the
        // localized title is not sent.
        dout.writeBoolean(m_IsMultiSelection);
        dout.writeInt(m_SelectionItems.size());
        for (int i = 0; i < m_SelectionItems.size(); i++) {
            SelectionItem item = (SelectionItem)m_SelectionItems.elementAt(i);
            item.write(dout);
        }
    }

    public String getDescription()
    {
        return m_displayTitle;
    }
    
    public static class SelectionItem
    {
        public final String m_ID;
        public final String m_Name;
        public final String m_DisplayName;
        public boolean m_IsChecked;

        public SelectionItem(DataInputStream din) throws IOException
        {
            m_ID = din.readUTF();
            m_Name = din.readUTF();
            m_DisplayName = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_Name);
            m_IsChecked = din.readBoolean();

        }

        public void write(DataOutputStream dout) throws IOException
        {
            dout.writeUTF(m_ID);
            dout.writeUTF(m_Name);
            dout.writeBoolean(m_IsChecked);
        }

        public String toString()
        {
            return m_DisplayName; 
        }
    }
}
