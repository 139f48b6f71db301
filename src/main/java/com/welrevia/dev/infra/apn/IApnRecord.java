package com.welrevia.dev.infra.apn;

/**
 * This interface represents an APN record.
 * This is platform independent.
 *
 */
public interface IApnRecord {
	/**
	 * This method returns APN record ID.
	 * @return APN record ID
	 */
	public int getID();
}
