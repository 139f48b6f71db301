/*
 * Adapts HttpURLConnection to IHttpConnection. A bit mask given at construction decides proxy use
 * and whether the connection reads, writes or both. The other methods pass through to the wrapped
 * connection until close() disconnects it and drops the reference; the object must not be used
 * after that.
 */
package drivers;

import android.net.Proxy;

import com.welrevia.dev.infra.app.IHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class AndroidHTTPConnection implements IHttpConnection{
	
	protected HttpURLConnection m_connection;
	
	public AndroidHTTPConnection(String url, int mode,boolean timeout) throws Exception,IOException
	{
		this(new URL(url),mode,timeout);
	}
	
	public AndroidHTTPConnection(URL url, int mode,boolean timeout) throws IOException
	{
		
		// mode bit 4: do not use the system proxy
		String proxyHost = ((mode & 4)==0) ? Proxy.getDefaultHost() : null;
    	
		// Mode 3 (read and write) goes through the system proxy when one is configured. Mode 5
		// (read, with bit 4) always connects directly, as does any mode when no default proxy host
		// exists.
		if (proxyHost == null) 
		{			
            m_connection = (HttpURLConnection) url.openConnection();
        } 
		else 
		{
        	 InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, Proxy.getDefaultPort());
             m_connection = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyAddress));
        }
		
		// mode bit 2: write
	    if((mode&2)!=0) 
	    {
        	m_connection.setDoOutput(true);
    	}
	    
	    // mode bit 1: read
	    if((mode&1)!=0) 
	    {
        	m_connection.setDoInput(true);
    	}
	    // Caching is off for every request, whatever the mode.
	    m_connection.setUseCaches(false);
	}

	public InputStream openInputStream() throws IOException {
		return m_connection.getInputStream();
	}

	public void close() throws IOException {
		m_connection.disconnect();
		m_connection=null;
		
	}

	public OutputStream openOutputStream() throws IOException {
		
		return m_connection.getOutputStream();
	}

	public String getRequestProperty(String headerName) {
		
		// Always null, so headers set through setRequestHeader cannot be read back here.
		return null;
	}

	public int getResponseCode() throws IOException {
		
		return m_connection.getResponseCode();
	}

	public void setRequestMethod(String method) throws IOException {
		
		m_connection.setRequestMethod(method);
	}

	public void setRequestHeader(String header, String value) throws IOException {
		if(header.equalsIgnoreCase("Content-Length") && value.equals("0")){
			// An explicit zero length switches to fixed-length streaming, so an empty body is sent
			// with that length. This must happen before the connection is made.
			m_connection.setFixedLengthStreamingMode(0);
		}
		m_connection.setRequestProperty(header, value);
		
		
	}

	public long getLength() {
		
		// HttpURLConnection gives -1 when the length is unknown; the int is widened to long.
		return m_connection.getContentLength();
	}

	public String getResponseHeaderValue(String key) {
	    // Null when the response lacks that header.
	    return m_connection.getHeaderField(key);	        
	}

}
