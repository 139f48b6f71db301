/*
 * Hosts the navigator's MIDlet inside an Android activity. At creation it sorts screen density and
 * size into fixed buckets and publishes them through DeviceConst and the Build-Device system
 * property. On each resume it reads the pending intent and turns web links, geo URIs, contact
 * entries, reverse-address requests and remote-command URIs into API commands for RealMidlet.
 * Intents are saved by onCreate and onNewIntent, consumed by processIntent in onResume and cleared
 * once handled, so one intent acts only once. onActivityResult hands camera, gallery and voice
 * results back to the listeners stored in the public fields and clears those fields afterwards.
 */
package com.lanvino.navigator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import bradavik.common.DeviceConst;
import bradavik.common.app.ARemoteAPI;

import com.sun.lwuit.Display;
import com.welrevia.dev.api.IPicturePickerListener;
import com.welrevia.dev.api.IVoiceRecognizeListener;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import dalranor.impl.AndroidUtils16;
import dalranor.impl.AndroidUtilsApi10;
import dalranor.impl.AndroidView;
import dalranor.impl.LWUITActivity;

import midlet.RealMidlet;

import remote.RemoteAPIServer;

public class AndroidActivity extends LWUITActivity {
	/**
	 * Receives the result of request codes 1 and 2 in onActivityResult; it must be set before
	 * either result arrives and is cleared after one result.
	 */
	public IPicturePickerListener m_picturePickerListener;
	/**
	 * File handed to the listener when the camera request (code 1) returns RESULT_OK; it is
	 * cleared together with the listener.
	 */
	public String m_picturePickerListenerCameraFile;
	/**
	 * Notified on the LWUIT EDT for request code 3 and cleared afterwards; it must be set when
	 * that result arrives.
	 */
	public IVoiceRecognizeListener m_voiceRecognizeListener;

	/**
	 * Build.MODEL value for which AUTO_EDIT_ON_FOCUS is switched on.
	 */
	private final String SAMSUNG_GALAXY_PRO = "GT-B7510B";

	private void modifyDeviceConst() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Starting value is the rounded mean of horizontal and vertical dpi; it is kept only if
		// the density lookup below throws.
		DeviceConst.DPI_FACTOR = Math
				.round((metrics.xdpi + metrics.ydpi) / (2.0f));

		try {
			DeviceConst.DPI_FACTOR = AndroidUtils16.getDensity(this);
		}// if this fails, keep the previous value
		catch (Throwable e) {
			;
		}

		// Snaps the density to one of four buckets: up to 150 gives 150, 151 to 180 gives 170, 310
		// or more gives 345, anything else gives 255. For 240 the bucket is 255 and the scale
		// factor is 255*1000/300 = 850; for 160 the bucket is 170 and the factor is 566.
		if (DeviceConst.DPI_FACTOR <= 150)
			DeviceConst.DPI_FACTOR = 150;
		else if (DeviceConst.DPI_FACTOR <= 180)
			DeviceConst.DPI_FACTOR = 170;
		else if (DeviceConst.DPI_FACTOR >= 310)
			DeviceConst.DPI_FACTOR = 345;
		else
			DeviceConst.DPI_FACTOR = 255;
		DeviceConst.IMAGE_SCALE_MILLI_FACTOR = (DeviceConst.DPI_FACTOR * 1000) / 300;

		// The drawing cache is used only when both screen dimensions are under 800 pixels.
		DeviceConst.USE_DRAWING_CACHE = (metrics.widthPixels < 800)
				&& (metrics.heightPixels < 800);

		// Normal size is the fallback when the size lookup throws, which leaves IS_SMALL_DEVICE
		// false.
		int size_group = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		try {
			size_group = AndroidUtils16.getScreenSize(this);
		}// if this fails, keep the default value
		catch (Throwable e) {
			;
		}
		DeviceConst.IS_SMALL_DEVICE = (size_group == Configuration.SCREENLAYOUT_SIZE_SMALL);

		if (Build.MODEL.equals(SAMSUNG_GALAXY_PRO)) {
			DeviceConst.AUTO_EDIT_ON_FOCUS = true;
		}

		overrideBuildDevice();
	}

	/**
	 * Builds android_<size>_<density> and stores it as the Build-Device system property; for
	 * example, DENSITY_HIGH on a normal-size screen gives android_medium_hdpi. Any density other
	 * than low, medium or high maps to xhdpi, and any size other than small or normal maps to
	 * large.
	 */
	public void overrideBuildDevice() {
		int densiyInt = DisplayMetrics.DENSITY_MEDIUM;
		try {
			densiyInt = AndroidUtils16.getDensity(this);
		}// if this fails, keep the default value
		catch (Throwable e) {
			;
		}

		String density = "xhdpi";
		if (densiyInt == DisplayMetrics.DENSITY_LOW) {
			density = "ldpi";
		} else if (densiyInt == DisplayMetrics.DENSITY_MEDIUM) {
			density = "mdpi";
		} else if (densiyInt == DisplayMetrics.DENSITY_HIGH) {
			density = "hdpi";
		}

		int size_group = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		try {
			size_group = AndroidUtils16.getScreenSize(this);
		}// if this fails, keep the default value
		catch (Throwable e) {
			;
		}

		String size = "small";
		if (size_group == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			size = "small";
		} else if (size_group == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			size = "medium";
		} else {
			size = "large";
		}

		String buildDevice = "android_" + size + "_" + density;
		System.getProperties().put("Build-Device", buildDevice);
	}

	private void logError(Throwable e) {
		Log.e("NavigationActivity", e.toString() + " "
				+ Log.getStackTraceString(e));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the static is already set while the superclass
		// creates the activity.
		MIDlet.DEFAULT_ACTIVITY = this;

		super.onCreate(savedInstanceState);

		// Stays true if the version lookup throws, and HTTP keep-alive is then switched off.
		boolean preFroyo = true;

		try {
			preFroyo = AndroidUtilsApi10.getOSVersion() < Build.VERSION_CODES.FROYO;
		}// if this fails, treat the platform as pre-Froyo
		catch (Throwable e) {
			;
		}

		if (preFroyo) {
			System.setProperty("http.keepAlive", "false");
		}

		modifyDeviceConst();
		setIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("NavigationActivity", "onNewIntent");

		super.onNewIntent(intent);

		// Stored so that the following onResume processes this intent instead of the previous one.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		processIntent(getIntent());
	}

	private void processIntent(Intent intent) {
		// Intents relaunched from the recent-tasks list are skipped so that an old command is not
		// replayed.
		if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return;
		}
		String action = intent.getAction();
		if (action != null) {
			Log.i("NavigationActivity", "processIntent action=" + action);

			if (action.equals(Intent.ACTION_VIEW)) {
				onIntentActionView(intent);
			} else if (action.equals("remote.ACTION_REMOTE_COMMAND")
					|| action.equals(Intent.ACTION_MAIN)) {
				onIntentActionRemoteCommand(intent);
			} else if (action.equals("com.htc.laputa.map.action.REVERSE_ADDR_ON_MAP")) {
				onReverseAddrOnMap(intent);
			}
			// Cleared after any non-null action, including unrecognised ones, so later resumes do
			// not handle it again; an intent with no action is left in place.
			setIntent(null);
		}
	}

	private void onReverseAddrOnMap(Intent intent) {
		Bundle data = intent
				.getBundleExtra("REVERSE_ADDR_ON_MAP_BUNDLE");
		if (data != null) {
			String address = data.getString("Address");

			if (address != null && address.length() > 0) {

				// Multi-line addresses are flattened so the value fits in one command field.
				String SINGLE_LINE_ADDRESS = address.replaceAll("\n", " ");

				// 17-slot command record for parseWrite: slot 1 names the target, slot 2 the
				// operation and slot 14 the address; every other slot stays null.
				String[] vals = new String[17];
				vals[1] = "Welrevia_pim";
				vals[2] = "SEARCH";
				vals[12] = null;
				vals[14] = SINGLE_LINE_ADDRESS;

				((RealMidlet) getMIDLet()).onAPICommand(ARemoteAPI
						.parseWrite(vals));
			}
		}
	}

	/**
	 * Turns the query part of a web link into a '|'-separated API command.
	 * 
	 * @param data
	 *            the link as a string
	 * @return the API command
	 */
	private String getCommandFromWeb(String data) {
		int indexQMark = data.indexOf("?");
		return data.substring(indexQMark + 1).replace('&', '|')
				.replace("%20", " ").concat("|");
	}

	private void onIntentActionView(Intent intent) {
		Uri uri = intent.getData();

		if (uri != null) {
			// Links to the two navigator web hosts carry the command in their query. Any other URI
			// is tried as a geo URI first and as a contact only if the geo parser did not handle
			// it.
			if ("http".equals(uri.getScheme())
					&& ("www.navigator.example".equals(uri.getHost()) || "wap.navigator.example"
							.equals(uri.getHost()))) {
				((RealMidlet) getMIDLet()).onAPICommand(getCommandFromWeb(intent.getDataString()));
			} else {
				boolean intentUsed = false;

				try {
					intentUsed = parseGeoLocation(uri);
				} catch (Exception e) {
					logError(e);
				}

				// parseGeoLocation also returns false after dispatching a q= search; the contact
				// parser then sees a geo scheme and does nothing.
				if (!intentUsed) {
					try {
						parseContactLocation(intent);
					} catch (Exception e) {
						logError(e);
					}
				}
			}
		}
	}

	private void onIntentActionRemoteCommand(Intent intent) {
		try {
			Uri uri = intent.getData();

			if (uri != null && "welrevia".equals(uri.getScheme())
					&& "clientapi".equals(uri.getHost())) {
				String command = intent.getDataString();
				((RealMidlet) getMIDLet()).onAPICommand(command
						.substring("welrevia://clientapi/".length()));
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Precondition: the intent has non-null data, as checked by onIntentActionView. Returns true
	 * only for a content URI from either contacts host whose query yields a row, and a SEARCH
	 * command is then sent. Columns missing from the cursor leave their slots null.
	 */
	private boolean parseContactLocation(Intent intent) {
		boolean result = false;
		Uri uri = intent.getData();

		if ("content".equals(uri.getScheme())) {
			result = true;

			String[] vals = new String[17];

			// Older contacts host: the display name goes to slot 12 and the data column to slot
			// 14.
			if ("contacts".equals(uri.getHost())) {
				Cursor cursor = getContentResolver().query(intent.getData(),
						null, null, null, null);

				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex("display_name");
					String name = null;

					if (index >= 0) {
						name = cursor.getString(index);
					}

					index = cursor
							.getColumnIndex("data");

					String phone = null;

					if (index >= 0) {
						phone = cursor.getString(index);
					}

					vals[1] = "Welrevia_pim";
					vals[2] = "SEARCH";
					vals[12] = name;
					vals[14] = phone;
				} else {
					result = false;
				}
				cursor.close();
			} else if ("com.android.contacts".equals(uri.getHost())) {
				Cursor cursor = getContentResolver().query(intent.getData(),
						null, null, null, null);

				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex("display_name");
					String name = null;

					if (index >= 0) {
						name = cursor.getString(index);
					}

					// Newer contacts host: data4, data7, data8, data10 and data9 fill slots 8, 7,
					// 5, 6 and 10, and the display name fills slot 12.
					index = cursor.getColumnIndex("data4");
					String str = null;

					if (index >= 0) {
						str = cursor.getString(index);
					}

					index = cursor.getColumnIndex("data7");
					String city = null;

					if (index >= 0) {
						city = cursor.getString(index);
					}

					index = cursor.getColumnIndex("data8");
					String region = null;

					if (index >= 0) {
						region = cursor.getString(index);
					}

					index = cursor.getColumnIndex("data9");
					String postCode = null;

					if (index >= 0) {
						postCode = cursor.getString(index);
					}

					index = cursor.getColumnIndex("data10");
					String country = null;

					if (index >= 0) {
						country = cursor.getString(index);
					}

					vals[1] = "Welrevia_pim";
					vals[2] = "SEARCH";
					vals[8] = str;
					vals[7] = city;
					vals[5] = region;
					vals[6] = country;
					vals[10] = postCode;
					vals[12] = name;
				} else {
					result = false;
				}
				cursor.close();
			} else {
				result = false;
			}

			if (result) {
				((RealMidlet) getMIDLet()).onAPICommand(ARemoteAPI
						.parseWrite(vals));
			}
		}

		return result;
	}

	/**
	 * Handles geo: URIs. The part before any '?' must hold lat,lon. If the URI also has a q=
	 * parameter, its value is sent as a search and false is returned; otherwise a navigate-to
	 * command is sent and true is returned. Example: geo:52.1,4.3?z=9 navigates to 52.1/4.3, and
	 * geo:0,0?q=Main+St searches for Main St.
	 */
	private boolean parseGeoLocation(Uri uri) {
		boolean result = false;

		if ("geo".equals(uri.getScheme())) {
			String uriStr = uri.getSchemeSpecificPart();

			if (uriStr != null && uriStr.length() != 0) {
				Log.i("NavigationActivity", "parseGeoLocation uri="
						+ uri.toString());

				String str = uriStr;

				if (str.startsWith("//")) {
					str = str.substring(2);
				}

				int index = str.indexOf('?');

				if (index > 0) {
					str = str.substring(0, index);
				}

				index = str.indexOf(',');

				// Without a comma nothing is dispatched, even when a q= query is present.
				if (index != -1) {
					String lat = str.substring(0, index).trim();
					String lon = str.substring(index + 1).trim();

					// The query is searched for in the full scheme-specific part, not in the cut
					// coordinate string; the +3 below skips the ?q= or &q= prefix.
					index = uriStr.indexOf("?q=");

					if (index == -1) {
						index = uriStr.indexOf("&q=");
					}

					if (index != -1) {
						str = uriStr.substring(index + 3);

						index = str.indexOf("&");

						if (index != -1) {
							str = str.substring(0, index);
						}

						str = str.replace("+", " ");
						Log.i("NavigationActivity", "Received geo location: "
								+ str);
						RemoteAPIServer.dispatchSearchCommand(this, str, this);
					} else {
						Log.i("NavigationActivity",
								"Received geo location: lat=" + lat + ", lon="
										+ lon);
						RemoteAPIServer.dispatchNavigateToCommand(this, lat,
								lon);
						result = true;
					}
				}
			}
		}

		return result;
	}

	@Override
	public String getFullApplicationPath() {
		return RealMidlet.class.getName();
	}

	@Override
	public View getView(Activity activity) {
		return AndroidView.createInstance(activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 3 is voice recognition, 2 a gallery pick, 1 the camera, and 4 brings the
		// MIDlet to the front; all other codes go to the superclass.
		if (requestCode == 3) {
			// voice recognition result, delivered on the EDT
			final ArrayList<String> list = (data != null) ? data
					.getStringArrayListExtra("android.speech.extra.RESULTS") : null;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (list != null && list.size() > 0) {
						// The results are copied into a Vector for the listener; an empty or
						// missing list counts as an abort.
						Vector result = new Vector();

						result.addAll(list);

						m_voiceRecognizeListener.onVoiceRecognizeDone(result);
					} else {
						m_voiceRecognizeListener.onVoiceRecognizeAbort();
					}

					m_voiceRecognizeListener = null;
				}
			};

			if (Display.getInstance().isEdt()) {
				runnable.run();
			} else {
				Display.getInstance().callSerially(runnable);
			}
		} else if (requestCode == 2) {
			// picture picked from the gallery
			String str = (data != null) ? data.getDataString() : null;

			// Success is judged only by the returned data string.
			if (str != null) {
				m_picturePickerListener.onPictureSelectDone(str);
			} else {
				m_picturePickerListener.onPictureSelectAbort();
			}

			m_picturePickerListener = null;
			m_picturePickerListenerCameraFile = null;
		} else if (requestCode == 1) {
			// picture taken with the camera
			if (resultCode == RESULT_OK && m_picturePickerListenerCameraFile != null) {
				m_picturePickerListener.onPictureSelectDone(m_picturePickerListenerCameraFile);
			} else {
				m_picturePickerListener.onPictureSelectAbort();
			}

			m_picturePickerListener = null;
			m_picturePickerListenerCameraFile = null;
		} else if (requestCode == 4) {
			((RealMidlet) getMIDLet()).bringApplicationToFront();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
