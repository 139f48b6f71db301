package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoResource extends AResource {

    private final String filePrefix = "/crypto/";
    private byte[] m_encodedPublicKey = null;

    public CryptoResource(IStoreManager pStoreManager) {
        super(pStoreManager);

        m_resName = "crypto";
        m_fileName = null;
    }

    /**
     * Reads the whole key once, sizing the buffer from available(). An IOException leaves the
     * resource unloaded and makes this return false.
     */
    public boolean load() {
        boolean ret = true;
        if (!m_isLoaded){
            try{
                InputStream instream = getFile("public_key.der");
                m_encodedPublicKey = new byte[instream.available()];
                instream.read(m_encodedPublicKey);
                m_isLoaded         = true;
            }catch (IOException e){
            }
            ret = m_isLoaded;
        }
        return ret;
    }

    public InputStream getFile(String fileName) {
        // Names are resolved under /crypto/.
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, filePrefix + fileName);
    }

    public byte[] getPublicKey(){
        return m_encodedPublicKey;
    }

    protected void readResource(DataInputStream in) throws IOException {
    }
}
