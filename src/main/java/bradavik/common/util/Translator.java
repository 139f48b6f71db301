package bradavik.common.util;

import java.util.Hashtable;

public class Translator {
	private static byte[] m_txtUtf;
	private static int    m_keyCount = 0;
	private static int    m_offsetOffset = 0;
	private static int    m_textOffset = 0;
	public static Hashtable m_textTranslations = null;
	
	// The hebrew translations are stored in a table
	public static Hashtable m_hebTranslation = new Hashtable();
	static String[][] hebWords = new String[0][];
	
	public static final void initText(byte[] txtUtf) {
		// Header is a 4-byte bundle length, a 4-byte big-endian key count, then one 4-byte offset
		// per key, then the text.
		m_txtUtf = txtUtf;
		int off = 0;
		           // <header-type> = <bundleLength>;<keyCount>, the bundle length is skipped
		int b1 = m_txtUtf[off++] & 0xFF;
		int b2 = m_txtUtf[off++] & 0xFF;
		int b3 = m_txtUtf[off++] & 0xFF;
		int b4 = m_txtUtf[off++] & 0xFF;
		             // The first four bytes, the bundle length, are discarded by this
		             // reassignment.
		             b1 = m_txtUtf[off++] & 0xFF;
		             b2 = m_txtUtf[off++] & 0xFF;
		             b3 = m_txtUtf[off++] & 0xFF;
		             b4 = m_txtUtf[off++] & 0xFF;
		m_keyCount         = (b1<<24)+(b2<<16)+(b3<<8)+(b4<<0);
		m_offsetOffset = off;
		off += (m_keyCount<<2);
		// E.g. keyCount 3 puts the text at byte 8 + 12 = 20.
		m_textOffset = off;
	}

	public static final char[] getChars(int key) {
		int keyCount = m_keyCount;
		byte[] txtUtf = m_txtUtf;
		char[] buff;
		// Errors come back as marker text and are never thrown; with keyCount 0 no bytes are read,
		// so a missing bundle is safe to query.
		if (! (0<=key) || (key>=keyCount)) {
			if (keyCount==0) buff = ("** "+key+" transNotLoad").toCharArray();
			else buff = ("** "+key+" out of range").toCharArray();
		}
		else {
			int off = (m_offsetOffset+(key<<2));
			int b1 = txtUtf[off++] & 0xFF;
			int b2 = txtUtf[off++] & 0xFF;
			int b3 = txtUtf[off++] & 0xFF;
			int b4 = txtUtf[off++] & 0xFF;
			int utfOffset = (b1<<24)+(b2<<16)+(b3<<8)+(b4<<0);
			// A set high bit makes the offset negative and marks the entry unusable.
			if (utfOffset<0) {
				buff = ("** "+key+" bad UTF").toCharArray();
			}
			else {
				// Offsets in the table are relative to the start of the text area.
				buff = TextUtil.getComplexUtf(txtUtf,m_textOffset+utfOffset,0,true);
				if (buff==null) {
					buff = ("** "+key+" bad UTF").toCharArray();
				}
			}
		}
		return buff;
	}
	
	/** Get the text using a key
	 * @param key
	 * @return String containing the translated value
	 */
	public final static String getText(int key){
		
		char[] buff = Translator.getChars(key);
		return new String(buff);
	}
	/**
	 * Get the text and do the replace of a string
	 * @param key
	 * @param macro
	 * @param replace
	 * @return the text with every macro replaced
	 */
	public static final String getText(int key, String macro, String replace) {
		return doReplace(getText(key), macro, replace);
	}
	/**
	 * Returns the given text unchanged.
	 * @param key
	 * @return key
	 */
	public static final String getText(String key) {
		return key;
	}
	/**
	 * Replace and return a string
	 * @param key
	 * @param macro
	 * @param replace
	 * @return the text with every macro replaced
	 */
	public static final String getText(String key, String macro, String replace) {
		return doReplace(key, macro, replace);
	}

	/**
	 * Replace and return a string
	 * @param key
	 * @param macro
	 * @param replace
	 * @return the text with every macro replaced
	 */
	public static final String replaceText(String key, String macro, String replace) {
		return doReplace(key, macro, replace);
	}

	private static String doReplace(String text, String macro, String replace) {
		// If one of the params is null (no Translation), then do not do the replace
		if (text != null && macro != null && replace != null && macro.length() > 0) {
			int index = text.indexOf(macro);
			while (index >= 0) {
				String prev = text.substring(0, index);
				String end = text.substring(index + macro.length());
				text = prev + replace + end;
				// continue after the inserted text so a replacement containing the macro is not replaced again
				index = text.indexOf(macro, index + replace.length());
			}
		}
		return text;
	}
	
}
