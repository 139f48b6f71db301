/*
 * Resource named "ogl" with no data of its own: load() only marks it loaded, and getFile prefixes
 * each name with "/oglmap/" before asking IncaResourceManager for it.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OglResource extends AResource
{
	private final String filePrefix;

	public OglResource(IStoreManager pStoreManager)
	{
		super(pStoreManager);
		filePrefix = "/oglmap/";
		m_resName  = "ogl";
		m_fileName = null;
	}

	protected void readResource(DataInputStream in) throws IOException
    {
		// Intentionally Blank
    }

    public boolean load()
	{
		m_isLoaded = true;
		return true;
	}

	public InputStream getFile(String fileName)
	{
		// Example: fileName "tile.bin" is requested as "/oglmap/tile.bin" under resource "ogl".
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName,filePrefix+fileName);
	}

}
