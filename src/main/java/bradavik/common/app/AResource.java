/*
 * Base for loadable resources: a subclass supplies the stream for a file name and parses it. load
 * reads m_fileName until one attempt succeeds and reports whether the resource is loaded.
 */
package bradavik.common.app;

import bradavik.common.util.Logger;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AResource {

	public static final String ALL_RESOURCES[] = {"text","images","sounds","voice_themes","languages","countries","charset","fonts","ctemplate","customization","carousel","dictionary","dalranor","incidents","avatars","layers","ogl","crypto"};

	public String m_resName;
	public boolean m_isLoaded = false;
	protected String m_fileName;
	protected IStoreManager m_pStoreManager;

	protected AResource(IStoreManager pStoreManager)
	{
		m_pStoreManager = pStoreManager;
	}

	public abstract InputStream getFile(String fileName);

	public boolean load()
	{
		if (!m_isLoaded)
		{
			try
			{
				InputStream is = getFile(m_fileName);
				Logger.info("Loading "+m_fileName);
				// A null stream leaves m_isLoaded false, so load returns false and tries again on
				// the next call. The same happens when reading throws, because the exception is
				// only logged.
				if (is!=null)
				{
	            	DataInputStream dis = new DataInputStream(is);
	            	try
	            	{
	            		readResource(dis);
	            	}
	            	finally
	            	{
	            		// Closing in finally releases the stream even when readResource throws.
	            		dis.close();
	            	}
					m_isLoaded = true;
				}
			}
			catch (Exception e)
			{
				Logger.info("Failed to load "+m_fileName+": "+e);
			}
		}
		return m_isLoaded;
	}

	protected abstract void readResource(DataInputStream dis) throws IOException;

	public void release()
	{
	}
}
