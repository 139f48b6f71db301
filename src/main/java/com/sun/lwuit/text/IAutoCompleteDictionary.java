/*
 * Declares completion of a given text and a listing of all items.
 */
package com.sun.lwuit.text;

public interface IAutoCompleteDictionary {
	public abstract String autoComplete(String text);
	public abstract String[] getAllItems();
}
