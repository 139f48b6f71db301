/*
 * Serves ctemplate files by path, preferring copies held in a record store and falling back to
 * resources bundled with the application. load() opens the store named "ctemplate", fetches its
 * table mapping file paths to record indexes, marks the resource loaded and then reads
 * filterMap.bin into a name/value filter lookup. getFile reloads the table on demand if freeRAM
 * dropped it, and release closes the store.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Images;
import bradavik.common.util.Logger;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class CTemplateResource extends AResource {
    private Hashtable m_ctemplatesTable;
    private Hashtable m_filterMap;
    private IStore m_store;

    public CTemplateResource(IStoreManager pStoreManager) {
        super(pStoreManager);
        m_resName = "ctemplate";
        m_fileName = null;
    }

    public boolean load()
    {
        Logger.info("Loading CTemplate");
        // Sets the shared template directory on Images before any template file is read.
        Images.CTEMPLATE_DIR="/ctemplate/";

        m_store               = ResourceStoreManager.getIStore(m_resName);
        m_ctemplatesTable     = ResourceStoreManager.getContentTable(m_store, m_resName);
        if (m_ctemplatesTable == null)
        {
            // An empty table keeps getFile's lookups from failing on null; every request then
            // falls back to bundled resources.
            m_ctemplatesTable = new Hashtable(0);
        }
        m_isLoaded        = true;

        // Must come after the table is set, because loadFilterMap reads through getFile, which
        // would otherwise call load() again.
        loadFilterMap();

        return true;
    }

    public void loadFilterMap()
    {
        // Any failure is swallowed, leaving m_filterMap null or partly filled; getFilterName then
        // returns the affected keys unchanged.
        try
        {
            InputStream in = getFile("filterMap.bin");
            Logger.info("Loading filter map: /ctemplate/filterMap.bin");
            if (in != null)
            {
                DataInputStream dataIn = new DataInputStream(in);
                int numOfProperties = dataIn.readInt();
                // Initial capacity is the count divided by 0.7; for example 14 properties give 14
                // * 10 / 7 = 20.
                m_filterMap = new Hashtable(numOfProperties * 10 / 7);

                for (int i=0; i<numOfProperties; i++)
                {
                    String propertyName  = dataIn.readUTF();
                    String propertyValue = dataIn.readUTF();
                    m_filterMap.put(propertyName, propertyValue);
                }
                dataIn.close();
            }
        }
        catch (Exception e) {}
    }

    public String getFilterName(String filterKey)
    {
        // Keys are matched in lower case. An unknown key, or any key when no filter map was
        // loaded, is returned unchanged.
        String ret = (m_filterMap != null) ? (String) m_filterMap.get(filterKey.toLowerCase()) : null;
        return (ret != null) ? ret : filterKey;
    }

    public InputStream getFile(String fileName) {
        if (m_ctemplatesTable == null) {
            // After freeRAM the table is null, so the first request reloads it.
            load();
        }
        byte[] data = null;
        // Backslashes become slashes only for relative names; for example "a\b.png" ends up as
        // "/ctemplate/a/b.png".
        if (!fileName.startsWith("/")) {
            fileName = fileName.replace('\\', '/');
        }
        String filePath;
        // A name already under /ctemplate/ is used unchanged; any other is prefixed with it.
        if (fileName.startsWith("/ctemplate/")) {
            filePath = fileName;
        } else {
            filePath = "/ctemplate/" + fileName;
        }

        // The table maps the full path to an Integer record index in the store.
        Integer index = (Integer) m_ctemplatesTable.get(filePath);
        if (index != null) {
            data = ResourceStoreManager.getFile(m_store, m_resName, index.intValue());
        }

        InputStream fileAsInputStream;
        if (data != null) {
            fileAsInputStream = new ByteArrayInputStream(data);
        }
        else {
            // fall back to the bundled resource; an empty stream counts as missing
            fileAsInputStream = ResourceLoader.getResourceAsStream(filePath);
            if (fileAsInputStream != null) {
                try {
                    if (fileAsInputStream.available() <= 0) {
                        fileAsInputStream = null;
                    }
                } catch (IOException e) {
                }
            }
        }

        return fileAsInputStream;
    }


    protected void readResource(DataInputStream in) throws IOException {
    }


	public void freeRAM() {
        // Drops only the path table; the store stays open and the next getFile call runs load()
        // again.
        m_ctemplatesTable = null;
    }

	public void release()
    {
        int res = m_store.closeRecordStore();
		if (res!=0)
        {
		}
    }
}
