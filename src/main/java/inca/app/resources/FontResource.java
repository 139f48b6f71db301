/*
 * Loads font parameters from /fonts/font_params.bin and passes them to TMFont. readResource hands
 * the stream to TMFont.readParams and only then calls TMFont.reloadAllResource, so the reload sees
 * the new parameters.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dalranor.fonts.TMFont;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontResource extends AResource {

    protected FontResource(IStoreManager storeManager) {
        super(storeManager);

        m_resName = "fonts";
        m_fileName = "/fonts/font_params.bin";
    }

    public InputStream getFile(String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
    }

    protected void readResource(DataInputStream in) throws IOException {
        TMFont.readParams(in);
        TMFont.reloadAllResource();
    }
}
