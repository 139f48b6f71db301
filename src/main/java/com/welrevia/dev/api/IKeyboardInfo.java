package com.welrevia.dev.api;

import java.util.Hashtable;

/**
 * This interface represents the application keyboard information services
 * and tools.
 */
public interface IKeyboardInfo {
	/**
	 * This method returns the charset type.
	 * @return charset type
	 */
	public String getCharsetType();

	/**
	 * This method returns if a clear key on the handset.
	 * @return true if clear key exists
	 */
	public boolean hasClearKey();

	/**
	 * This method returns if given letters are on the same button.
	 * @param first first letter
	 * @param second second letter
	 * @return true if both letter are on the same button
	 */
	public boolean isOnSameButton(char first, char second);

	/**
	 * This method returns the numbers charset in hashtable.
	 * (Character => Integer)
	 * @return hashtable of the number charset
	 */
	public Hashtable getNumbersCharset();
}
