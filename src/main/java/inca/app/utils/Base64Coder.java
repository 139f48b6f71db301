package inca.app.utils;

import android.util.Base64;

/**
 * Base64 with the standard alphabet and no line breaks.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}
}
