/*
 * Exposes the stored home and work locations to other apps through a read-only content provider. A
 * query with action=special reads the location repository record store and returns one row per
 * location found, with its type and its coordinates in degrees. Update, insert, delete and getType
 * do nothing and return 0 or null.
 */
package com.lanvino.navigator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import bradavik.common.location.Location;

import com.welrevia.dev.infra.app.IStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import rms.RMSManager;

public class LocationRepositoryContentProvider  extends ContentProvider {

	public boolean onCreate() {
		// Gives MIDlet.DEFAULT_ACTIVITY a context when the provider starts before any activity has
		// set it.
		if(MIDlet.DEFAULT_ACTIVITY==null){
			MIDlet.DEFAULT_ACTIVITY = getContext();
		}
		return false;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {		
		return 0;
	}

	public Uri insert(Uri uri, ContentValues values) {		
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {		
		return 0;
	}

	public String getType(Uri uri) {		
		return null;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Null is returned for any other action, when no locations were read, or when building the
		// rows throws.
		MatrixCursor multiList = null;
		try {			
			if ("special".equalsIgnoreCase(uri.getQueryParameter("action"))) {
				Location[] loc = readLocations(this.getContext());
				if (loc != null) {
					String[] columns = new String[] { "_id", "type", "info1", "info2"};
					multiList = new MatrixCursor(columns);
					for (int i = 0; i < loc.length; i++) {						
						Location tempLoc = loc[i];
						if (tempLoc != null) {
							multiList.addRow(new Object[] {i, 
									tempLoc.getSpecialType(),
									toGoogleFormt(tempLoc.m_latitude),
									toGoogleFormt(tempLoc.m_longitude)});
						}
					}
				}
			}
		} catch (Throwable e) {			
			e.printStackTrace();
			
		}
		return multiList;
	}
	
	/**
	 * Record 2 of the store holds an int count followed by that many serialised Locations. Entries
	 * without a client id, and entries that are neither home nor work, are skipped. The first
	 * matches fill a two-slot array in the order found, and the loop stops once both a home and a
	 * work location have been seen. Returns null if the store or the record is missing; the store
	 * is closed in finally.
	 */
	private Location[] readLocations(Context context) {
		Location[] locations = null; 
		IStore rs = null;
		try {		
			RMSManager rm = new RMSManager();
			rs = rm.openRecordStore("polaris_locationRep", false);
			if (rs != null) {
					byte[] data = rs.getRecord(2);
					if (data == null)
						return null;
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(data));
					Location loc;
					boolean isHomeLoaded = false;
					boolean isWorkLoaded = false;

					int size = dis.readInt();
					locations = new Location[2];
					locations[0] = null;
					locations[1] = null;
					for (int j = 0, index = 0; j < size; j++) {
						loc = new Location(dis);						
						// only locations with a client id are considered
						if (loc.getClientID() == null)
							continue;

							loc.setRepNavLocType((byte) -1);

							if ( loc.isHomeLocation()){
								isHomeLoaded = true;
								locations[index++] = loc;
							}
							else if ( loc.isWorkLocation()) {
								isWorkLoaded = true;
								locations[index++] = loc;
							}else
								continue;
							if (isHomeLoaded && isWorkLoaded) {
								break;
							}
					}
					dis.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (rs != null)
				rs.closeRecordStore();
		}
		return locations;
	}
	
	/**
	 * Coordinates are stored as millionths of a degree, so 52370216 becomes 52.370216.
	 */
	private double toGoogleFormt(int n){
		return n/1000000.0;
	}
}
