package inca.app.utils;

/**
 * Base64 with the standard alphabet and no line breaks.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
