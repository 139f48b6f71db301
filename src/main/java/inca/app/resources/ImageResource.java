/*
 * Serves image files from an indexed record store, and falls back to ResourceLoader for names the
 * store's table does not index. load() opens the store, reads its name-to-index table, hands this
 * resource to Images and sets m_isLoaded itself. readResource is therefore left empty. release()
 * needs load() to have set m_store.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Images;
import bradavik.common.util.Logger;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import inca.app.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ImageResource extends AResource
{

    /**
     * Maps a file name to its Integer record index in m_store; when it is null, getFile uses only
     * the ResourceLoader lookup.
     */
    private Hashtable m_imageTable;
    private IStore m_store;

    public ImageResource(IStoreManager pStoreManager)
    {
        super(pStoreManager);
        m_resName  = "images";
        m_fileName = null;
    }

    public boolean load()
    {
        Logger.info("Loading ImageResource");

        m_store        = ResourceStoreManager.getIStore(m_resName);
        m_imageTable   = ResourceStoreManager.getContentTable(m_store, m_resName);

		Images.init(this);
		Images.setUsePackaging(AppSettings.V_usePackageImaging);

        m_isLoaded = true;
        return true;
    }

    public InputStream getFile(String fileName)
    {
        InputStream fileAsInputStream = null;
        byte[] data = null;
        
        if(m_imageTable!=null)
        {
            Integer index = (Integer)m_imageTable.get(fileName);

            // A name absent from the table falls through to the ResourceLoader lookup below.
            if (index != null)
            {
                data = ResourceStoreManager.getFile(m_store, m_resName, index.intValue());
                fileAsInputStream = new ByteArrayInputStream(data);
            }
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

	/**
	 * Only valid after load() has set m_store. The close result is not acted on, and the field is
	 * cleared so that isStoreOpen() reports the store closed.
	 */
	public void release()
	{
		if(m_store.closeRecordStore() != 0)
		{
		}
		m_store = null;
	}

	/**
	 * @return whether the image store has been opened
	 */
	public boolean isStoreOpen()
	{
		return (m_store != null ? true : false);
	}
}
