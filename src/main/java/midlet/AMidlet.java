package midlet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import bradavik.common.AppConstants;
import bradavik.common.util.Params;

import com.sun.lwuit.Display;
import com.sun.lwuit.impl.ImplementationFactory;
import com.welrevia.android.AbstractMIDLetActivity;
import com.welrevia.android.AndroidContactBase;
import com.welrevia.android.ContactPicker;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.IPicturePickerListener;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.apn.IApnRecord;
import com.welrevia.dev.infra.app.Contact;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IContactPickerCallback;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.gps.IGPSReader;
import com.welrevia.dev.infra.sound.ISoundPlayer;
import com.lanvino.navigator.AndroidActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import dalranor.AndroidImplementationFactory;
import dalranor.impl.LWUITActivity;

/**
 * Base MIDlet of the application. It extends the MIDlet class and implements
 * the interface ISysServices
 */

public abstract class AMidlet extends MIDlet implements ISysServices
{
    // The following constants represent Names for different languages ids
    // compared in the getDeviceLanguage() method
    protected static String LANG_ENGLISH_US_STRING = "en-us";
    protected static String LANG_ENGLISH_UK_STRING = "en-gb";
    protected static String LANG_ENGLISH_STRING = "en";
    protected static String LANG_HEBREW_STRING = "he";
    protected static String LANG_FRENCH_STRING = "fr";
    protected static String LANG_GERMAN_STRING = "de";
    protected static String LANG_DUTCH_STRING = "nl";
    protected static String LANG_SPANISH_STRING = "es";
    protected static String LANG_SPANISH_ES_STRING = "es-es";
    protected static String LANG_SPANISH_MX_STRING = "es-mx";
    protected static String LANG_FINNISH_STRING = "fi";
    protected static String LANG_ITALIAN_STRING = "it";

    
    protected int MIN_GC_MEMORY = 0;
    
    public boolean m_isEmulator = false; // Emulator mode flag

    public String m_soundContentType = null;
    
    public boolean m_needPauseCheck = false;
    
    /**
     * Shared by every getDeviceTime call instead of allocating on each call.
     */
    protected Calendar m_calendar = Calendar.getInstance();
    protected Date m_date = new Date();
   
    protected Application m_pApp = null;
    protected IGPSReader m_pGpsReader = null;
    protected IStoreManager m_pStoreManager = null;
    protected IStoreManager m_pResourceStoreManager = null;
    
    protected ISoundPlayer m_pSoundPlayer = null;
    
    protected boolean m_started = false;
    
    protected AbstractMIDLetActivity m_activity;
    private Vibrator m_vibrator;
    private TelephonyManager m_telephonyManager;
    
    /**
     * Initializes LWUIT, the system services used by the MIDlet and the basic settings.
     */
    public AMidlet()
    {
        // initialize the LWUIT implementation factory before anything is called
        initLWUITImplFactory();
        // Fetched only after the factory is set and Display is initialized, and before basicInit,
        // so setDeviceTypeId overrides can use the activity and the services.
        m_activity = (AbstractMIDLetActivity) AbstractMIDLetActivity.getActivity();
        m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        m_telephonyManager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        
        basicInit();
    }
    
    protected void initLWUITImplFactory() {
        ImplementationFactory.setInstance(new AndroidImplementationFactory());
        
        // initialize the Android implementation of LWUIT Display
        Display.init(LWUITActivity.getActivity());
    }

    /**
     * Starts the MIDlet and creates the initial screen of the application
     */
    protected void startApp() throws MIDletStateChangeException
    {
        // Only the first call creates the application; later calls just bring it to the
        // foreground.
        if (!m_started)
        {
            m_started = true;
            
            try 
            {
                // Loaded by name, so the class needs a public no-argument constructor and must
                // implement Application.
                m_pApp = (Application) Class.forName("inca.app.Polaris").newInstance();
                m_pApp.onInit(this);
                AppConstants.time("Starting inca.app.Polaris");
            }
            catch (Exception e) 
            {
                exitApplication();
                return;
            }

            m_pApp.onStartApp(true);
            m_pApp.onForeground();
        }
        else
        {
            m_pApp.onForeground();
        }
    }

    /**
     * This method is called during the constructor and performs the basic initializations.
     */
    protected void basicInit()
    {
        // Emulator mode turns on only when the property is exactly "true".
        String str = System.getProperty("polaris.emulator");
        if (str != null && str.equals("true"))
        {
            m_isEmulator = true;
            Log.i("AMidlet", "EMULATOR MODE is ON");
        }
        // Set on every device, without any check.
        Params.HAS_INTERNAL_GPS = true;
        setDeviceTypeId();
        
        // Use Mp3 as a default audio type
        m_soundContentType = "audio/mpeg"; 
    }

    /**
     * Some advanced initialization which takes time should be done here
     */
    public void advancedInit()
    {
        // Nothing happens on default initialization
    }
    

    /**
     * Hook for subclasses. It runs from the AMidlet constructor, so subclass field initializers
     * have not run yet when it is called.
     */
    protected void setDeviceTypeId()
    {

    }
    
    /**
     * Notifies the application that it was moved to the background.
     */
    protected void pauseApp()
    {
        // m_pApp stays null until startApp has created it.
        if (m_pApp != null)
            m_pApp.onBackground();
    }

    /**
     * Called when the MIDlet manager decides to destroy the MIDlet.
     * 
     * @param unconditional
     *            A flag shows that the MIDlet must be destroyed
     * @throws MIDletStateChangeException
     *             If the MIDlet cannot be destroyed
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (m_pApp != null)
            m_pApp.onExit(true);
    }

    public IStoreManager getResourceStoreManager()
    {
        // Resources come from the same store manager as everything else.
        return getStoreManager();
    }

    // ============================================================
    // SYSTEM FUNCTIONS
    // ============================================================
    
    public String getFirmwareVersion()
    {
        return Build.VERSION.RELEASE;
    }
    
    public boolean openNativePhonebook() {
        boolean result = false;
        try {
            // Returns false only when no activity can handle the contacts view.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/"));
            m_activity.startActivity(i);
            result = true;
        } catch(ActivityNotFoundException e) {}
        return result;
    }
    
    /**
     * Performs a phone call
     * 
     * @param phoneNumber The phone number to call
     * @param errorMessage An error message from the INCA application
     * 
     * @return True if the service is supported and the operation succeeded
     */
    public boolean makePhoneCall(String phoneNumber, String errorMessage)
    {
        // ACTION_CALL places the call without confirmation and needs the call permission. A
        // missing handler throws, since nothing here catches it.
        Intent phoneCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        m_activity.startActivity(phoneCall);
        return true;
    }
    
    public boolean makeEMAILConnection(String EMAIL, String errorMessage)
    {
        // The whole string is parsed as the URI, so it must carry its own scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(EMAIL));
        m_activity.startActivity(intent);

        return true;
    }

    public boolean makeURLConnection(String URL, String errorMessage)
    {
        // A null or empty URL starts nothing but still reports success.
        if (URL != null && URL.length() > 0)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            m_activity.startActivity(intent);
        }
        return true;
    }
    
    /**
     * Opens the upgrade URL the same way as makeURLConnection
     */
    public boolean makeUpgradeConnection(String URL, String errorMessage)
    {
        makeURLConnection(URL, errorMessage);
        return true;
    }


    /**
     * Exits the application if supported
     */
    public void exitApplication()
    {
        notifyDestroyed();
    }

    /**
     * Gets the current network state (commercial, roaming, access point, etc.)
     * 
     * @return The service current network state (commercial, roaming, access point, etc.)
     */
    public byte getNetworkState()
    {
        // Note: Not fully supported yet
        return 0;
    }
    
    /**
     * Opens the GPS settings screen
     * 
     * @return True if the device has changed screens as a result of the call
     */
    
    public boolean openGpsSettingsScreen()
    {
        DEFAULT_ACTIVITY.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return true;
    }

    public boolean pickContact(final IContactPickerCallback callback)
    {
        // Returns right away; the callback runs later, only if a contact is picked.
        m_activity.pickContact(new ContactPicker.Callback() {
            public void onContactPicked(AndroidContactBase contact) {
                Contact appContact = new Contact();
                appContact.setDisplayName(contact.getDisplayName());
                appContact.setPhoneNumber(contact.getPhoneNumber());
                callback.onContactPicked(appContact);
            }
        });
        
        return true;
    }
    
    public String getDeviceClipboardText()
    {
        return null;
    }
    
    /**
     * Gets the current device language
     * 
     * @return The current device language
     */
    public String getDeviceLanguage()
    {
        // Only an exact match of the lowercased Locale.toString() form, with '_' turned into '-',
        // is mapped; any other value returns the empty string.
        String deviceLang = Locale.getDefault().toString().toLowerCase().replace('_', '-');

        // All three Spanish forms collapse to "es", while the English ones keep separate codes.
        return (deviceLang.length() == 0) ? "" : // none, won't find a match
                deviceLang.equals(LANG_ENGLISH_STRING) ? "en" :
                deviceLang.equals(LANG_ENGLISH_UK_STRING) ? "enuk" :
                deviceLang.equals(LANG_ENGLISH_US_STRING) ? "enus" :
                deviceLang.equals(LANG_SPANISH_STRING) ? "es" :
                deviceLang.equals(LANG_SPANISH_ES_STRING) ? "es" :
                deviceLang.equals(LANG_SPANISH_MX_STRING) ? "es" :
                deviceLang.equals(LANG_HEBREW_STRING) ? "he" :
                deviceLang.equals(LANG_FRENCH_STRING) ? "fr" :
                deviceLang.equals(LANG_GERMAN_STRING) ? "de" :
                deviceLang.equals(LANG_DUTCH_STRING) ? "nl" :
                deviceLang.equals(LANG_FINNISH_STRING) ? "fi" :
                deviceLang.equals(LANG_ITALIAN_STRING) ? "it":
                ""; // default, won't find a match
    }

    
    public boolean isNetworkRoaming(){
        
        return m_telephonyManager.isNetworkRoaming();

    }

	/**
     * Returns if this is an emulator 
     * 
     * @return True if emulator, else false
     */
    public boolean isEmulator()
    {
        return m_isEmulator;
    }
    

    /**
     * Gets the current time of day in seconds
     * @return seconds passed since midnight
     */
    
    public int getDeviceTime() {
        // Local time of day in seconds, from 0 to 86399. Example: 13:05:30 gives 13*3600 + 5*60 +
        // 30 = 47130.
        m_date.setTime(System.currentTimeMillis());
        m_calendar.setTime(m_date);
       
        int hours =  m_calendar.get(Calendar.HOUR_OF_DAY);
        int min = m_calendar.get(Calendar.MINUTE);
        int sec = m_calendar.get(Calendar.SECOND);
       
            return (hours * 3600) + (min * 60) + sec;
    }
    
    /**
     * Vibrate method 
     * 
     * @param  milliseconds like the time interval you need to vibrate
     * @return true  
     */
    
    public boolean vibrate(int milliseconds) {
        // Returns without waiting for the vibration to end.
        m_vibrator.vibrate(milliseconds);
        return true;
    }
    
    /**
     * Functionality that works same as Application switch- minimizes the app 
     * to be visible later.
     * 
     * @return True
     */
    public boolean minimizeApplication()
    {
        // The true argument moves the whole task back even when this activity is not its root.
        m_activity.moveTaskToBack(true);
        return true;
    }
    
    public boolean switchApplication()
    {
        return minimizeApplication();
    }
    
    /**
     * Opens a dialing screen
     * 
     * @return true If the service is supported and this method started opening the screen
     */
    public boolean openNativeDialer() 
    {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		m_activity.startActivity(dialIntent);
        return true;

    }
    
    public boolean makeURLConnectionWithType(String URL, String errorMessage, int browserType)
    {
    	// Device doesn't support several url connection methods
    	makeURLConnection(URL, errorMessage);
    	return true;
    }
    
	
	public IApnRecord getSelectedAPN()
	{
		return null; // Auto APN
	}
    
    
    /**
     * Returns the language numbers mapping table
     * 
     * @return the language numbers mapping table
     */
    public Hashtable getNumbersCharset()
    {
        return null; // Universal charset (0-9 numbers) will be used by default
    }
    
    public String getCharsetType()
    {
        return null;
    }
    
    /**
     * Returns if the phone has a native clear key and behave accordingly
     */
    public boolean hasClearKey()
    {
    	return true;
    }
    
   
    public boolean isUsingWiFi()
    {
        boolean isWifi = false;
        
        ConnectivityManager conn_manager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as not using WiFi.
        NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
        
        if (network_info != null && network_info.isConnected())
        {
            // only a connected WiFi network counts, mobile networks don't
            if (network_info.getType() == ConnectivityManager.TYPE_WIFI)
                isWifi = true;
            else
                isWifi = false;
        }
        
        return isWifi;
    }
    
    public boolean isWiFiConnected()
    {
        boolean isConnected = false;
        ConnectivityManager conn_manager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks every network, not just the active one. The loop stops at the first connected
        // WiFi, so the else branch never clears a found result.
        NetworkInfo[] network_info = conn_manager.getAllNetworkInfo();
        
        if (network_info != null)
        {
            for (int i = 0; (isConnected == false && i < network_info.length); i++)
            {
                if (network_info != null && network_info[i].isConnected())
                {
                    // only a connected WiFi network counts, mobile networks don't
                    if (network_info[i].getType() == ConnectivityManager.TYPE_WIFI)
                        isConnected = true;
                    else
                        isConnected = false;
                }
            }
        }
        
        return isConnected;
    }
    
    public int startUsingWiFi()
    {
        return 3;
    }
        
    public int stopUsingWiFi()
    {
        return 3;
    }
    
    public boolean setContentListener(IRemoteAPIListener remoteAPIListener) {
    	return false;
    }
    
    public String getTNAppProperty(String key)
    {
        return getAppProperty(key);
    }
    public boolean openNativeSMSApplication(String phoneNumber, String smsBody) {
		return false;
	}
  
    public boolean setBackLightListener(IBacklightListener listener) 
    {
        // not supported on Android
        return false;
    }
    
    
	public boolean createApplicationShortcut(final String title,
			final String iconPath, final String data) {
		return false;		
	}
	
    public boolean removeApplicationShortcut(final String title, final String data) {
    	return false;
    	
    }
    
 	public boolean pickPicture(int source, IPicturePickerListener listener)
    {
        boolean ok = false;
        
        // source 0: camera, source 1: gallery
        if (source == 0 && DEFAULT_ACTIVITY instanceof Activity)
        {
        	try
        	{
        		File photo = File.createTempFile("img", ".jpg", Environment.getExternalStorageDirectory());
	        	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
	    		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
	    		
	    		((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListenerCameraFile = "file://" + photo.getCanonicalPath();
	    		((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListener = listener;
	    		
	    		((Activity)DEFAULT_ACTIVITY).startActivityForResult(intent, 1);
	    		// Reached only if the temp file was created; an IOException leaves ok false.
	    		ok = true;
        	}
        	catch(IOException e)
        	{
        		// nothing
        	}
        }
        else if (source == 1 && DEFAULT_ACTIVITY instanceof Activity)
        {
            // The gallery uses request code 2 and the camera 1, so their results can be told
            // apart.
            Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
            gallIntent.setType("image/*");
            
            ((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListener = listener;
            
            ((Activity)DEFAULT_ACTIVITY).startActivityForResult(gallIntent, 2);
            ok = true;
        }

        return ok;
    }
    
  	public boolean makeEMAILConnection(String emailAddress, String subject, String body, String imageFilePath) {
  		
  		Intent sendIntent = new Intent(Intent.ACTION_SEND);
  		sendIntent.setType("image/jpeg");
  		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
  		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
  		// The attachment is added only for a non-null path, which is parsed as a URI and so needs
  		// a scheme.
  		if (imageFilePath != null)
  			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageFilePath));
  		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
 		m_activity.startActivity(Intent.createChooser(sendIntent, ""));

 		return true;
  	}
  	
  	public void shareTextAction(String app_txt, String app_txt_subject, String share_txt) {
  		  		    		  		    		  
  		List<Intent> targetedShareIntents = new ArrayList<Intent>();  		  
  		Intent intent = new Intent(Intent.ACTION_SEND);
  				
  		intent.setType("text/plain");  

  		PackageManager packManager = DEFAULT_ACTIVITY.getPackageManager();
  		List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent, 0);
  		
  		// When no app handles plain text, nothing is shown.
  		if ( ! resInfo.isEmpty()){
  			// leave the Facebook apps out of the chooser
  			
  		 for (ResolveInfo resolveInfo : resInfo) {  			
  			String packageName = resolveInfo.activityInfo.packageName;  
         	// Excluded by exact package name; each remaining app gets its own intent pinned to
         	// that package.
         	if(!"com.facebook.katana".equals(packageName) && !"com.facebook.orca".equals(packageName)){
  			Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
  			targetedShareIntent.setType("text/plain");
  			targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
  		    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_txt);
  		    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, app_txt_subject);
  		    targetedShareIntent.setPackage(packageName);  		    
  		    targetedShareIntents.add(targetedShareIntent);
        	}
  			
  		}
  		  
  		  // The first targeted intent becomes the chooser's main entry and the rest are passed as
  		  // initial intents.
  		  Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
  		  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
  		  m_activity.startActivity(chooserIntent);
  		}
  		  
  		}
  	

	public boolean restartApplication() 
	{
		boolean result = true;
		if (m_activity != null)		
		{
			Context mContext = m_activity.getApplicationContext();
			Intent mainIntent = new Intent(mContext, AndroidActivity.class);
			// Request code 0 and flags 0.
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					mContext, 0, mainIntent,0);
			
			// relaunch the activity shortly after the application exits
			AlarmManager mgr = (AlarmManager)m_activity.getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device. The relaunch is set 1500 ms
			// ahead so the current instance can exit first.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1500, mPendingIntent);
			
			exitApplication();
		}
		else result = false;
		// False only when there is no activity to schedule the relaunch from.
		return result;
	}
}
