/*
 * Loads a DER-encoded public key from the crypto directory as raw bytes and hands them out through
 * getPublicKey. It bypasses the inherited file parsing: m_fileName is null, readResource is empty,
 * and load() reads the key file into memory itself.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayOutputStream;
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
     * Reads the whole key once, up to the end of the stream. An IOException leaves the
     * resource unloaded and makes this return false.
     */
    public boolean load() {
        boolean ret = true;
        if (!m_isLoaded){
            try{
                // getFile adds the "/crypto/" prefix, so this reads "/crypto/public_key.der".
                InputStream instream = getFile("public_key.der");
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int n;
                    // Reads in 1024-byte chunks until read returns -1, so a key of any length is
                    // captured.
                    while ((n = instream.read(chunk)) != -1) {
                        buf.write(chunk, 0, n);
                    }
                    m_encodedPublicKey = buf.toByteArray();
                    m_isLoaded         = true;
                } finally {
                    instream.close();
                }
            }catch (IOException e){
            }
            // Once loaded, later calls skip the read and return true.
            ret = m_isLoaded;
        }
        return ret;
    }

    public InputStream getFile(String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, filePrefix + fileName);
    }

    public byte[] getPublicKey(){
        // Null until load() has succeeded.
        return m_encodedPublicKey;
    }

    protected void readResource(DataInputStream in) throws IOException {
    }
}
