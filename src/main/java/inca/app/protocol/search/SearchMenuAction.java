/*
 * Models a menu action read from and written to the search protocol, with a type, an ID, a name
 * and a key byte that chooses which extra payload follows. newInstance reads through one shared
 * scratch object and keeps a static table of decoded actions, so equal actions share one instance;
 * cleanRAM empties that table. Key 13 carries a nested SearchItem, key 14 a screen name and key 6
 * a help parameter, and read and write branch on the same keys.
 */
package inca.app.protocol.search;

import inca.app.resources.IncaResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SearchMenuAction
{
    public byte m_Type, m_Key;
    public String m_Name,m_displayName;
    public SearchItem m_searchItem;
    public String m_aboutScreenName;
    public String m_helpParameter;
    public String m_ID;

    /**
     * Scratch object reused by newInstance; it is replaced only after it has been stored in the
     * cache.
     */
    private static SearchMenuAction s_working = new SearchMenuAction();
    private static Hashtable s_hash = new Hashtable(100);

    public static void cleanRAM()
    {
        s_hash.clear();
    }

    public static SearchMenuAction newInstance(DataInputStream din) throws IOException
    {
        // Example: when two reads hold the same key-14 action, both return the first decoded
        // object, and the second read stays in the scratch object for reuse. Because equals is
        // false for key 13, such actions are never matched, and each one is added to the table.
        s_working.read(din);
        SearchMenuAction ret = (SearchMenuAction)s_hash.get(s_working);
        if ( ret == null ) {
            ret = s_working;
            s_hash.put(s_working,s_working);
            s_working = new SearchMenuAction();
        }
        return ret;
    }

    SearchMenuAction(){}

    public SearchMenuAction(byte type, byte key, String name, SearchItem searchItem, String aboutScreenName, String helpParameter, String ID)
    {
        m_Type = type;
        m_Key = key;
        m_Name = name;
        m_displayName = name;
        m_searchItem = searchItem;
        m_aboutScreenName = aboutScreenName;
        m_helpParameter = helpParameter;
        m_ID = ID;
    }

    public SearchMenuAction(DataInputStream din) throws IOException
    {
        read(din);
    }

    public void read(DataInputStream din) throws IOException
    {

        m_Type = din.readByte();
        m_Key = din.readByte();
        m_ID = din.readUTF();
        m_Name = din.readUTF();
        m_displayName = m_Name;

        if (m_Key == 13)
        {
            m_aboutScreenName = null;
            m_searchItem = SearchItem.construct(din);
            // Only nested items of type 5 or 9 get a localized display name; otherwise the raw
            // name is shown.
            if( (m_searchItem.m_Type == 5)
                    || (m_searchItem.m_Type == 9) ) {
                m_displayName = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_Name);
            }
            m_helpParameter = null;
        }
        else if(m_Key == 14)
        {
            m_searchItem = null;
            m_aboutScreenName = din.readUTF();
            m_helpParameter = null;
        }
         else if(m_Key == 6)
        {
            m_searchItem = null;
            m_aboutScreenName = null;
            m_helpParameter = din.readUTF();
        }
        else
        {
            m_helpParameter = null;
            m_searchItem = null;
            m_aboutScreenName = null;
        }
    }

    public void write(DataOutputStream dout) throws IOException
    {
        dout.writeByte(m_Type);
        dout.writeByte(m_Key);
        dout.writeUTF(m_ID);
        dout.writeUTF(m_Name);

        if (m_Key == 13)
        {
            m_searchItem.write(dout);
        }
        else if (m_Key == 14)
        {
            dout.writeUTF(m_aboutScreenName);
        }
        else if (m_Key == 6)
        {
            dout.writeUTF(m_helpParameter);
        }
    }

    public boolean equals(Object in_obj)
    {
        boolean ret = false;

        if ( in_obj instanceof SearchMenuAction) {
            SearchMenuAction tmp = (SearchMenuAction)in_obj;
            // Key 13 actions never compare equal, even to themselves, so the nested search item
            // never takes part in the comparison.
            if( (tmp.m_Key == m_Key) && (m_Key != 13) ) {
                if( (m_Type == tmp.m_Type)
                        && m_ID.equals(tmp.m_ID)
                        && ( m_aboutScreenName == tmp.m_aboutScreenName || m_aboutScreenName.equals(tmp.m_aboutScreenName))
                        && ( m_helpParameter == tmp.m_helpParameter || m_helpParameter.equals(tmp.m_helpParameter))
                        && m_Name.equals(tmp.m_Name) ) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public int hashCode()
    {
        return (m_Type + m_Key + m_ID.hashCode() + m_Name.hashCode());
    }
}
