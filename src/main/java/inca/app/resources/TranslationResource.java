package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Translator;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The GUI texts. The resource sync stores the bundle of the current GUI language, and
 * Translator.getText(int) serves its entries by id.
 */
public class TranslationResource extends AResource
{
	protected TranslationResource(IStoreManager storeManager)
	{
		super(storeManager);
		m_resName  = "text";
		m_fileName = "/text.bin";
	}

	public InputStream getFile(String fileName)
	{
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
	}

	/**
	 * The whole file is the bundle: the Translator keeps the bytes and reads entries on demand.
	 */
	protected void readResource(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			bundle.write(buf, 0, n);
		}
		Translator.initText(bundle.toByteArray());
	}
}
