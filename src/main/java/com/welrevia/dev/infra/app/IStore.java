package com.welrevia.dev.infra.app;

/**
 * This interface represents a data record store interface for application storing tools.
 * The purpose of this interface is to differentiate and generalize the store methods
 * which are JavaME biased.
 */
public interface IStore {
	/**
	 * Adds a record with the given data (see native API).
	 */
	public int addRecord(byte[] data, int offset, int numBytes);

	/**
	 * Returns the record given its ID.
	 */
	public byte[] getRecord(int recordID);

	/**
	 * Returns the size of the record given its ID.
	 */
	public int getRecordSize(int recordID);

	/**
	 * Sets the given data to the existing record by provided record ID.
	 */
	public int setRecord(int recordID, byte[] data, int offset, int numBytes);

	/**
	 * Force closes the record store.
	 */
	public int forceCloseRecordStore();

	/**
	 * Closes the record store.
	 */
	public int closeRecordStore();

	/**
	 * Record IDs returned by addRecord are the keys for getRecord, getRecordSize and setRecord.
	 * Counts and status codes here are all ints.
	 */
	public int getNumRecords();

}
