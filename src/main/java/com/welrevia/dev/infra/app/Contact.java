/*
 * Holds a contact's display name and phone number, handed to
 * IContactPickerCallback.onContactPicked after a pick.
 */
package com.welrevia.dev.infra.app;

/**
 *
 * This class encapsulates contact info;
 * 
 */
public class Contact {

	private String mDisplayName;
	private String mPhoneNumber;

	/**
	 * Both fields stay null until their setters are called.
	 */
	public Contact() {

	}

	public void setDisplayName(String aDisplayName) {
		mDisplayName = aDisplayName;
	}

	public void setPhoneNumber(String aPhoneNumber) {
		mPhoneNumber = aPhoneNumber;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

}
