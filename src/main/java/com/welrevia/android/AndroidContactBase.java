/*
 * Holds a picked contact's name and phone number, read from a query cursor row when one is given
 * and from the result intent's extras otherwise.
 */
package com.welrevia.android;

import android.content.Intent;
import android.database.Cursor;

public class AndroidContactBase
{
	private String mDisplayName;
	public String mPhoneNumber;
	
	public AndroidContactBase(final Cursor phonesCursor, final Intent data)
	{
		if (phonesCursor != null)
		{
			mDisplayName = phonesCursor.getString(phonesCursor.getColumnIndex("display_name"));
			mPhoneNumber = phonesCursor.getString(phonesCursor.getColumnIndex("number"));
		}
		else
		{
			mDisplayName = data.getExtras().getString("Name");		
			mPhoneNumber = data.getExtras().getString("Phone");
		}
		
		// A non-empty PHONE_NUMBER extra overrides either source; data is read on both paths, so
		// it must be non-null.
		final String number = data.getStringExtra("android.intent.extra.PHONE_NUMBER");
		
		if (number != null && number.length() > 0)
			mPhoneNumber = number;
	}
	
	public String getDisplayName()
	{
		return mDisplayName;
	}

	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}	
}
