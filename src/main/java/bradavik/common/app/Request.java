/*
 * Base for outgoing requests: subclasses give the packet type, version and body bytes, while
 * useThisResponse can arm a canned reply that writeFakeResponse later writes instead.
 */
package bradavik.common.app;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Request {
    public String m_URL;
   
    public boolean  m_runNetworkRequestFromEDT = true;
    public boolean  m_hasFailed = false;
    
    // Canned response type and data
    public byte m_fakeResponseType;
    public byte[] m_fakeResponseData;
    
    public boolean m_fake = false;

    public abstract byte getType();
    public abstract byte getVersion();
    public abstract boolean writeBytes(DataOutputStream dos) throws IOException;
    
    
    public boolean m_isLoginRequired = true;

    /**
     * Writes the stored type byte, then the stored bytes, and always returns false; call
     * useThisResponse first, or the data array is null and the write throws.
     */
    public boolean writeFakeResponse(DataOutputStream os) throws IOException {
    	os.writeByte(m_fakeResponseType);
    	os.write(m_fakeResponseData);
    	return false;
    }

	public void useThisResponse(byte packetNr, byte[] data) {
		m_fakeResponseType = packetNr;
		m_fakeResponseData = data;
		m_fake  = true;
	}

	public boolean useCurrentSessionIdOnHeader() {
		return true;
	}
	
}
