package com.welrevia.dev.api;

/**
 * This interface represents the crypto services manager for 
 * the applications.
 */
public interface ICrypto {
	/**
	 * Returns an encrypted message.
	 * 
	 * @param device_id handset's device ID
	 * @param data clear text data
	 * @return encrypted data
	 * @throws Exception if an error occurs
	 */
	public byte[] getEncryptedMsg(String device_id, byte[] data) throws Exception;
}
