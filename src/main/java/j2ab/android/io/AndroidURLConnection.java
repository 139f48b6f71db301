/*
 * Wraps a java.net HttpURLConnection behind the MIDP HttpConnection interface. It goes through
 * Android's default HTTP proxy when one is configured.
 */
package j2ab.android.io;

import android.net.Proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.microedition.io.HttpConnection;

public class AndroidURLConnection implements HttpConnection {

	protected HttpURLConnection m_connection;
	
	public AndroidURLConnection(String url) throws MalformedURLException, IOException {
		this(new URL(url));
	}

	public AndroidURLConnection(URL url) throws IOException {
		final String proxyHost = Proxy.getDefaultHost();
		// An empty or single-space host counts as no proxy, so the connection opens directly.
		if (proxyHost == null || "".equals(proxyHost) || " ".equals(proxyHost)) {
			m_connection = (HttpURLConnection) url.openConnection();
		} else {
			m_connection = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Proxy.getDefaultPort())));
		}
        // Allows both sending a request body and reading the response, and turns off caching,
        // before any request is made.
        m_connection.setDoOutput(true);
        m_connection.setDoInput(true);
        m_connection.setUseCaches(false);
	}

	@Override
	public void close() throws IOException {
		m_connection.disconnect();
		// Dropping the reference after disconnect leaves nothing for a later call to reuse.
		m_connection = null;
	}
}
