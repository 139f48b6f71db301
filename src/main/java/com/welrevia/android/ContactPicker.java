/*
 * Starts a contact pick and turns its result into an AndroidContactBase for a one-shot callback.
 * pickContact launches the app's own contacts activity, or the system phone picker when that class
 * can't be loaded, and records which one ran. The hosting activity forwards request code 0 to
 * onActivityResult, which builds the contact from the matching source. Static fields carry the
 * callback and the screen choice between the two calls.
 */
package com.welrevia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Helper class to choose contact from Android's contact database.
 */
public class ContactPicker
{
	static private Callback sCallback = null;
	static private boolean sUseAndroidNativeContactScreen = false;
	
	public static interface Callback
	{
		public abstract void onContactPicked(AndroidContactBase contactBase);
	}
	
	static synchronized void onActivityResult(Activity activity, int resultCode, Intent data) //data may be null when cancelled
	{
		Cursor phonesCursor = null;
		boolean cursorOpen = false;
		try
		{
			if (resultCode != Activity.RESULT_OK)
			{
				Log.i("ContactPicker", "Operation cancelled");
				return;
			}
			
			if (sCallback == null)
			{
				Log.e("ContactPicker", "Contact callback is null");
				return;
			}
			
			// The system picker returns a data URI that is queried for its first row; the custom
			// screen returns Name and Phone extras, so the cursor stays null.
			if (sUseAndroidNativeContactScreen)
			{
				cursorOpen = true;

				//Get the uri of the selected contact
				final Uri uri = data.getData();

				phonesCursor = activity.getContentResolver().query(uri, null, null, null, null);
				if (phonesCursor.moveToFirst() == false)
					return;
			}
			
			final AndroidContactBase contact = new AndroidContactBase(phonesCursor, data);
			sCallback.onContactPicked(contact);
		}
		catch (Exception e)
		{
			Log.e("ContactPicker", e.toString() + " " + Log.getStackTraceString(e));
		}
		finally
		{
			if (cursorOpen && phonesCursor != null)
			{
				phonesCursor.close();
			}
			
			// Runs on every path, including cancel, so each callback gets at most one result.
			sCallback = null;
		}
	}
	
	static synchronized boolean pickContact(Activity activity, Callback callback) // false if there's no phone number functionality
	{
		//The following code with reflection uses bradavik's customized contact activity
		try
		{
			Intent intent = new Intent(activity, Class.forName("com.welrevia.android.pim.ContactsActivity"));
			activity.startActivityForResult(intent, 0);

			sUseAndroidNativeContactScreen = false;
			sCallback = callback;
		}
		catch (Throwable classnotfoundException)
		{
			//android's native contact screen is called on failure.
			
			try
			{
                		// Any failure to load or start the custom screen lands here; if no
                		// activity handles this request either, the method returns false.
                		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                		i.setType("vnd.android.cursor.item/phone");
				activity.startActivityForResult(i, 0);
				
				sUseAndroidNativeContactScreen = true;
				sCallback = callback;
				
			}
			catch (ActivityNotFoundException activityNotFoundException)
			{
				Log.e("ContactPicker", activityNotFoundException.toString());
				return false;
			}
		}

		return true;
	}	
}
