package javax.microedition.io;

import j2ab.android.io.AndroidUdpConnection;
import j2ab.android.io.file.AndroidFileConnection;

import java.io.IOException;

/**
 * Opens the j2ab connection for the scheme of the name: "datagram://:port" binds a UDP socket on
 * that local port, "file://path" is a file under the app's private files.
 */
public class Connector {

	private static final String DATAGRAM = "datagram://";
	private static final String FILE = "file://";

	public static Connection open(String name) throws IOException {
		if (name.startsWith(DATAGRAM)) {
			return new AndroidUdpConnection(name);
		}
		if (name.startsWith(FILE)) {
			return new AndroidFileConnection(name.substring(FILE.length()));
		}
		throw new IOException("no connection for " + name);
	}
}
