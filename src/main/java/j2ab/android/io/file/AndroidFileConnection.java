/*
 * Maps a connection URL to a File under the application's private "tn" path and tracks only
 * whether the connection is open.
 */
package j2ab.android.io.file;

import java.io.File;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

public class AndroidFileConnection implements FileConnection {

	private File file;
	private boolean open;

	public static final File getFile(String url) {
		// The url is resolved as a relative path beneath the app's private "tn" file path.
		// MIDlet.DEFAULT_ACTIVITY must already be set.
		File parent = MIDlet.DEFAULT_ACTIVITY.getFileStreamPath("tn");
		return new File(parent, url);
	}
	
	public AndroidFileConnection(String url) {
		this(getFile(url));
	}
	
	public AndroidFileConnection(File file) {
		this.file = file;
		this.open = true;
	}
	
	@Override
	public void close() throws IOException {
		this.open = false;
	}

}
