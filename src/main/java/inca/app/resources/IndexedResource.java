/*
 * Generic indexed resource that serves named files from the record store chosen by the name given
 * at construction. Names the store's table lacks fall back to ResourceLoader. load() always
 * reports success and substitutes an empty table when the store has none, so every lookup then
 * goes to the fallback. getFile calls load() itself when it has not run yet.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class IndexedResource extends AResource
{

    private Hashtable m_contentTable;
    private IStore m_store;

    protected IndexedResource(IStoreManager pStoreManager, String name)
    {
        super(pStoreManager);
        m_resName  = name;
        m_fileName = null;
    }

    public boolean load()
    {
        m_store        = ResourceStoreManager.getIStore(m_resName);
        m_contentTable   = ResourceStoreManager.getContentTable(m_store, m_resName);
        // An empty table lets getFile look names up without a null check.
        if (m_contentTable == null)
        	m_contentTable = new Hashtable(0);
       
        m_isLoaded = true;
        return true;
    }

    public InputStream getFile(String fileName)
    {
        // make sure we are loaded
        if (m_contentTable == null)
        	load();

        InputStream fileAsInputStream = null;
        byte[] data = null;

        // A name absent from the table falls through to the ResourceLoader lookup below.
        Integer index = (Integer)m_contentTable.get(fileName);

        if (index != null)
        {
            data = ResourceStoreManager.getFile(m_store, m_resName, index.intValue());
            fileAsInputStream = new ByteArrayInputStream(data);
        }

        if (data == null)
        {
            fileAsInputStream = ResourceLoader.getResourceAsStream(fileName);
        }
        return fileAsInputStream;
    }

    protected void readResource(DataInputStream in) throws IOException
    {
        // Intentionally Blank
    }

	public void release()
	{
		// Before load() m_store is null and nothing is closed; the close result is not acted on.
		if (m_store != null)
		{
			if(m_store.closeRecordStore() != 0)
			{
			}
		}
	}

}
