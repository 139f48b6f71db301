package bradavik.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * String pairs read from "key=value" lines. Each line is trimmed, empty lines are skipped, the
 * first '=' splits key from value (a line without one gives an empty value). A key that repeats
 * is an error unless duplicates are allowed; then the last value wins.
 */
public class Properties extends Hashtable {

	private boolean m_allowDuplicates = false;

	public Properties() {
	}

	public Properties(String text) throws IOException {
		parse(text);
	}

	public Properties(InputStream in) throws IOException {
		load(in);
	}

	public void setAllowDuplicates(boolean allow) {
		m_allowDuplicates = allow;
	}

	public String getProperty(String key) {
		return (String)get(key);
	}

	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		parse(new String(bytes.toByteArray(), "UTF-8"));
	}

	private void parse(String text) throws IOException {
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
				continue;
			int eq = line.indexOf('=');
			String key = (eq < 0 ? line : line.substring(0, eq)).trim();
			String value = eq < 0 ? "" : line.substring(eq + 1).trim();
			if (!m_allowDuplicates && containsKey(key))
				throw new IOException("Duplicate key " + key);
			put(key, value);
		}
	}
}
