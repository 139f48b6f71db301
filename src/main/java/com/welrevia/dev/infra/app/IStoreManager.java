package com.welrevia.dev.infra.app;

/**
 * This interface represents a data record store factory interface for
 * application storing tools. The purpose of this interface is to differentiate
 * and generalize the store methods which are JavaME biased.
 */

public interface IStoreManager {

	/**
	 * Returns an array of the names of the currently existing record stores.
	 */
	public String[] listRecordStores();

	/**
	 * Opens the given record store name for the active application, creating if
	 * necessary (see native APIs).
	 * @return a reference to an IStore interface.
	 */
	public IStore openRecordStore(String recordStoreName, boolean createIfNecessary);

	/**
	 * Deletes the given record store.
	 */
	public int deleteRecordStore(String recordStoreName);
}
