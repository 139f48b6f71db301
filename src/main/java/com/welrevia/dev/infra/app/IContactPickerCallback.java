package com.welrevia.dev.infra.app;

/**
 * Receives the contact chosen through ISysServicesPlatform.pickContact. The receiver owns the
 * Contact passed in.
 */
public interface IContactPickerCallback {
	/**
	 * @param aPickedContact - the listener is responsible for releasing.
	 */
	public void onContactPicked(Contact aPickedContact);
}
