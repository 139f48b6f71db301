/*
 * Lets the user pick one phone number from the device contacts. Contacts appear as expandable
 * groups with name and photo, and each expands to its phone numbers, queried per contact. Text
 * typed in the filter field re-queries contacts by name prefix through runQuery. Tapping a number
 * looks up that data row, returns its name and number as Name and Phone extras with RESULT_OK, and
 * finishes. Expanding a contact with no numbers collapses it and shows a toast, while
 * IDBasedImageBinder fills in photos and phone type labels.
 */
package com.welrevia.android.pim;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bradavik.common.util.Translator;

import java.io.IOException;
import java.io.InputStream;

public class ContactsActivity extends CustomizableExpandableListActivity implements FilterQueryProvider
{
	
	private MySimpleCursotTreeAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		
		// The initial list is unfiltered and sorted by display name.
		Cursor c = getContacts(null);
		
		// The group's _ID goes to the image view, where IDBasedImageBinder turns it into a photo;
		// children show the phone type from DATA2 on the first line and the number from DATA1 on
		// the second.
		String[] groupFrom = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
        int[] groupTo = { R.id.contactName, R.id.contactImage };
        String[] childFrom = { ContactsContract.Data.DATA2, ContactsContract.Data.DATA1 };
        int[] childTo = {android.R.id.text1, android.R.id.text2};
        
        // Collapsed and expanded groups share one layout, as do ordinary and last children.
        mAdapter = new MySimpleCursotTreeAdapter(this, c, R.layout.activity_contacts_list_item, R.layout.activity_contacts_list_item, groupFrom,
        										groupTo, android.R.layout.two_line_list_item, android.R.layout.two_line_list_item, childFrom, childTo);
        
        mAdapter.setViewBinder(new IDBasedImageBinder());
        
        		
        // Filtering calls back into runQuery, whose cursor replaces the adapter's.
        mAdapter.setFilterQueryProvider(this);
        setListAdapter(mAdapter);
        
        setTitle(Translator.getText(1207));
        
        
        getExpandableListView().setTextFilterEnabled(true);
        setFilterEditText();
	}

	@Override
	protected void onDestroy()
	{
		// The contacts cursor is not managed by the activity, so the adapter releases it here.
		if (mAdapter != null)
		{
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.welrevia.android.pim.CustomizableExpandableListActivity#getListActivityLayout()
	 */
	@Override
	protected View getListActivityLayout()
	{
		View v = findViewById(R.layout.activity_contacts);

		if (v == null)
		{
		    v = ((LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_contacts, null);
		}
		
		return v;
	}
	/* (non-Javadoc)
	 * @see com.welrevia.android.pim.CustomizableExpandableListActivity#getListView()
	 */
	@Override
	protected ExpandableListView getListView()
	{
		return (ExpandableListView)findViewById(R.id.list);
	}

	private void setFilterEditText()
	{
		EditText view = (EditText)findViewById(R.id.filterText);
		
		view.setHint(Translator.getText(792).toLowerCase());
		
		view.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				//nop
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after)
			{
				//nop
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (mAdapter == null)
				{
					Log.e("AndroidPim", "could not filter! adapter is null!");
					return;
				}
				
				// Each change starts an asynchronous filter pass that queries contacts whose name
				// starts with the full current text.
				mAdapter.getFilter().filter(s);	
			}
		});
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		boolean handled = false;

        // The id of a clicked child is its Data row _ID, so exactly one row must match.
        Cursor c = getChildRow(id);
        c.moveToFirst();
        if (c.getCount() == 0 || c.getCount() > 1)
        {
        	Log.e("AndroidPim", "bad count of rows id:" + id + ", count:" + c.getCount());
        	return handled;
        }

        Intent intent = getIntentWithContactEntry(c);

        c.close();
        
        handled = true;
        
        // AndroidContactBase reads these Name and Phone extras when the result reaches
        // ContactPicker.
        setResult(RESULT_OK, intent);
        finish();
		
		return handled;
	}
	
	private Intent getIntentWithContactEntry(Cursor c)
	{
        // Columns are looked up by name against getChildRow's projection, whose phone number and
        // display name columns match these keys.
        int phoneCol = c.getColumnIndex(ContactsContract.Data.DATA1);
        int nameCol = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        
        Intent i = new Intent();
        
        i.putExtra("Name", c.getString(nameCol));
        i.putExtra("Phone", c.getString(phoneCol));
        
        return i;
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) 
	{
	    //Filter contacts by display name prefix
		return getContacts(constraint);
	}
	

	@Override
	public void onGroupExpand(int groupPosition)
	{
		// Reads the flag left by the most recent getChildrenCursor call.
		if (mAdapter.lastChildCursorEmpty())
		{
			HandleEmptyKid(groupPosition);
		}
		
	}
	
	private void HandleEmptyKid(int groupPosition)             //collapse the group and show a toast
	{
		getExpandableListView().collapseGroup(groupPosition);
		
		int duration = Toast.LENGTH_LONG;
		CharSequence text = Translator.getText(1042);
		
		// An empty or missing text is only logged; the toast is still shown.
		if(text == null || text.length() == 0)
		{
		    Log.w("AndroidPim", "Translator.getText(TxtKeys.STR_NO_CONTACT_PHONE_NUMBER) returned empty string or no string");
		}
		
		Toast toast = Toast.makeText(this, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return;
	}
	
	private Cursor getChildRow(long id)
	{
        // Get the data row with the given id.
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        String selection = ContactsContract.Data._ID + " = ? ";
        String[] selectionArgs = { Long.toString(id) }; 
        String sortOrder = null;
 
        // managedQuery ties the cursor to the activity lifecycle.
        return this.managedQuery(contentUri, projection, selection, selectionArgs, sortOrder);	
	}
	
	private Cursor getContacts(CharSequence constraint)
	{
		// Null or empty text means no selection, so all contacts are returned.
		final boolean useFilter = (constraint != null && constraint.length() != 0);
		
	    // Run query
	    Uri uri = ContactsContract.Contacts.CONTENT_URI;
	    String[] projection = new String[] 
	    {
    		ContactsContract.Contacts._ID,
    		ContactsContract.Contacts.DISPLAY_NAME
	    	};
	    
	    // For example, typing Jo gives the selection DISPLAY_NAME LIKE ? with the argument Jo%,
	    // which matches names that start with Jo.
	    String selection = useFilter ? projection[1] + " LIKE ?" : null;
	    String[] selectionArgs = useFilter ? new String[] { constraint + "%" } : null;
	    String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
	    return getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);		
	}

	private class MySimpleCursotTreeAdapter extends SimpleCursorTreeAdapter
	{
		/**
		 * Set by each children query, so that onGroupExpand can tell whether the last queried
		 * contact has no phone numbers.
		 */
		private boolean mLastChildCursorEmpty = false;

		public MySimpleCursotTreeAdapter(Context context, Cursor cursor,
				int collapsedGroupLayout, int expandedGroupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				int lastChildLayout, String[] childFrom, int[] childTo)
		{
			super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo,
					childLayout, lastChildLayout, childFrom, childTo);
		}

		public boolean lastChildCursorEmpty()
		{
			return mLastChildCursorEmpty;
		}
		
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
		    // Given the group, we return a cursor for all the children within that group
			
			int _idCol = groupCursor.getColumnIndex(ContactsContract.Contacts._ID);
			// The group cursor's _ID is the contact id that filters the Data rows.
			String id = groupCursor.getString(_idCol);
			
			// Get all phone numbers.
	        Uri contentUri = ContactsContract.Data.CONTENT_URI;
	        String[] projection = {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER };
	        // Only this contact's phone rows are returned, ordered by phone type.
	        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
	        String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, id };
	        String sortOrder = ContactsContract.CommonDataKinds.Phone.TYPE + " ASC";
	 
	        Cursor res = getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);		
			
			mLastChildCursorEmpty = (res.getCount() == 0);
			
			return res;
			
		}
		
	}
	
	
	private class IDBasedImageBinder implements SimpleCursorTreeAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			// Returning false leaves the view to the adapter's default text binding, which here
			// covers the group name and the child number.
			boolean bounded = false;
			
			if (view instanceof ImageView)
			{
				setImage((ImageView)view, cursor, columnIndex);
				bounded = true;
			}
			else if (view instanceof TextView)
			{
				String typeColStr = ContactsContract.Data.DATA2;
				int typeCol = cursor.getColumnIndex(typeColStr);
				
				// Only the child cursor projects the type column, so group text views get -1 and
				// are bound by default.
				if (typeCol >= 0 && typeCol == columnIndex)
				{
					TextView tv = (TextView)view; 
					
					final int type = cursor.getInt(cursor.getColumnIndex(typeColStr));
					
					// The platform maps the numeric type to a label resource, such as the one for
					// a mobile number.
					CharSequence typeName = getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
					
					// Falls back to a Translator text when the platform label is empty.
					if (typeName == null || typeName.length() <= 0)
						typeName = Translator.getText(1548);
						
					
					tv.setText(typeName.toString());
					
					bounded = true;
				}
			}
			
			return bounded;
		}
		
		private void setImage(ImageView imageView, Cursor cursor, int columnIndex)
		{
			// columnIndex is the group's _ID column, so a contact with id 42 gets the contacts
			// content URI with 42 appended.
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(columnIndex));
			
			InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), photoUri);
			
			Drawable image;
			// A contact without a photo yields a null stream and shows the default contact
			// picture.
			if (is == null)
			{
				image = getResources().getDrawable(R.drawable.default_contact_picture);
			}
			else
			{
				try
				{
					image = new BitmapDrawable(is);
				}
				finally
				{
					// The stream is closed even if decoding throws; a failed close is only logged.
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						Log.w("AndroidPim", "could not close contact photo stream", e);
					}
				}
			}
			
			imageView.setImageDrawable(image);
		}
	}
}
