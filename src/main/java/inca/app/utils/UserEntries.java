/*
 * Keeps short per-id lists of strings the user typed, newest first, and stores them in a record
 * store. addEntry trims input, creates the list for an id on demand and sets a dirty flag only
 * when a list really changed; save writes only while that flag is set. Record 1 holds a version
 * int written as 0, and record 2 holds the data, which load reads only when the version is 0.
 * Every access to the id map is synchronized on the map itself.
 */
package inca.app.utils;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class UserEntries 
{
    private boolean m_needSave;
    private static final String STORE_ID = "user_entries";
    private IStoreManager m_storeManager;
    private Hashtable m_entries;
    public static class Entries
    {
        public int m_count = 0;
        /**
         * Holds at most 15 strings, with slot 0 the most recent; slots from m_count up are unused.
         */
        public String[] m_data = new String[15];
        boolean addEntry(String entry)
        {
            boolean ret = false;
            int entryIndex = -1;
            // Duplicates are found with equals, so the check is case-sensitive.
            for (int i = 0; i < m_count; i++)
            {
                if (m_data[i].equals(entry))
                {
                    entryIndex = i;
                    break;
                }
            }
            // An entry already at index 0 is left in place and reports no change.
            if (entryIndex > 0)
            {
                // Shifts the entries before the match down one slot, overwriting the match's old
                // slot. For example, [a,b,c] plus c gives [c,a,b].
                System.arraycopy(m_data, 0, m_data, 1, entryIndex);
                m_data[0] = entry;
                ret =  true;
            }
            else if (entryIndex < 0)
            {
                // When the list is full, decrementing the count makes the shift overwrite the last
                // slot, which drops the oldest entry and keeps the size at 15.
                if (m_count == m_data.length)
                    m_count--;
                if (m_count > 0)
                    System.arraycopy(m_data, 0, m_data, 1, m_count);
                m_data[0] = entry;
                m_count++;
                ret =  true;
            }
            return ret;
        }
    }
    public UserEntries(IStoreManager storeManager) 
    {
        m_storeManager = storeManager;
        m_entries = new Hashtable();
    }

    public void addEntry(String id, String entry)
    {
        if (entry != null)
        {
            String s = entry.trim();
            // Strings of two characters or fewer after trimming are never stored.
            if (s.length() > 2)
            {
                synchronized (m_entries)
                {
	                Entries entries = (Entries)m_entries.get(id);
	                if (entries == null)
	                {
	                    entries = new Entries();
	                    m_entries.put(id, entries);
	                }
	                if (entries.addEntry(s))
	                    m_needSave = true;
                }
            }
        }
    }

    /**
     * Creates and registers an empty list when the id is unknown, so callers always get the object
     * that addEntry later updates.
     */
    public Entries getEnries(String id)
    {
        synchronized (m_entries)
        {
            Entries entries =  (Entries)m_entries.get(id);
            if (entries == null)
            {
                entries = new Entries();
                m_entries.put(id, entries);
            }
            return entries; 
        }
    }
    
    public boolean save()
    {
        boolean saved = false;
        if (m_needSave)
        {
            IStore rs = null;
            try
            {
                rs = m_storeManager.openRecordStore(STORE_ID, true);
                // A new store gets two empty records so that setRecord on ids 1 and 2 has records
                // to replace.
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(null, 0, 0);//reserved for version etc
                    rs.addRecord(null, 0, 0);//data!
                }
                byte[] barr ;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(0);
                barr = baos.toByteArray();
                rs.setRecord(1, barr, 0, barr.length);
                dos.close();
                
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                DataOutputStream dos1 = new DataOutputStream(baos1);
                synchronized (m_entries)
                {
                    // Layout is an int count of ids, then for each id a UTF key, an int count and
                    // that many UTF strings.
                    dos1.writeInt(m_entries.size());
                    Enumeration keys =  m_entries.keys();
	                while(keys.hasMoreElements())
	                {
	                    String key = (String)keys.nextElement();
	                    dos1.writeUTF(key);
	                    Entries entries = (Entries)m_entries.get(key);
	                    int count = entries.m_count;
	                    String[] data = entries.m_data;
	                    dos1.writeInt(count);
	                    for(int i = 0; i < count; i++)
	                    {
	                        dos1.writeUTF(data[i]);
	                    }
	                }
	                // Cleared inside the same lock that addEntry takes, so an entry added after
	                // serialization sets the flag again.
	                m_needSave = false;
                }
                barr = baos1.toByteArray();
                rs.setRecord(2, barr, 0, barr.length);
                dos1.close();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            saved = true;
        }
        return  saved;
    }

    public void load()
    {
        IStore rs = null;
        try
        {
            rs = m_storeManager.openRecordStore(STORE_ID, false);
            if (rs != null)
            {
                byte[] data = rs.getRecord(1);
                if (data != null)
                {
                	ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis= new DataInputStream(bais);
                    int dataVersion = dis.readInt();
                    dis.close();
                    if (dataVersion == 0)
                    {
                        data = rs.getRecord(2);
                        bais = new ByteArrayInputStream(data);
                        dis= new DataInputStream(bais);
                        synchronized (m_entries)
                        {
                            // Replaces every Entries object, so a reference obtained from
                            // getEnries before load keeps the old list.
                            m_entries.clear();
                            int numOfEntries = dis.readInt();
                            for (int i = 0; i < numOfEntries; i++)
                            {
                                String id = dis.readUTF();
                                Entries entries = new Entries();
                                int count = dis.readInt();
                                for (int j = 0; j < count; j++)
                                    entries.m_data[j] = dis.readUTF();
                                entries.m_count = count;
                                m_entries.put(id, entries);
                            }
                        }
                        dis.close();    
                    }
                }
            }
        } 
        catch (Exception ex)
        {
        }
        finally
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
    }
}
