package bradavik.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads GZIP compressed data: java.util.zip's reader under the name the code uses.
 */
public class GZIPInputStream extends java.util.zip.GZIPInputStream {

	public GZIPInputStream(InputStream in) throws IOException {
		super(in);
	}
}
