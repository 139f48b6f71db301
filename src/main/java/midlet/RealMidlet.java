/*
 * Supplies the Android implementations behind the application's platform interface: connections,
 * GPS and cell data, storage, sound, wake locks, notifications, home-screen shortcuts, picture and
 * voice input, and the in-app upgrade. The constructor merges the bundled and external property
 * files into the System properties, which getAppProperty then reads. It also registers a battery
 * receiver that keeps mBatteryStatus current for isChargerConnected. startApp creates the
 * RemoteAPIServer that setContentListener and onAPICommand forward to. An upgrade either opens the
 * store page or runs DownloadAndInstallTask, which downloads to external storage, checks the
 * signing certificates, and hands off to bringApplicationToFront to start the installer.
 */
package midlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import bradavik.common.ISuperTileStoreManager;
import bradavik.common.app.IAppServices;

import com.welrevia.android.AbstractMIDLetActivity;
import com.welrevia.dev.api.IPicturePickerListener;
import com.welrevia.dev.api.IVoiceRecognizeListener;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.app.IMessageConnection;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISensor;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.app.IWebControl;
import com.welrevia.dev.infra.bbm.IBBMCallback;
import com.welrevia.dev.infra.bbm.IBBMProvider;
import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;
import com.welrevia.dev.infra.sound.ISoundPlayer;
import com.welrevia.midp2.util.ConcatenatedInputStream;
import com.lanvino.navigator.AndroidActivity;
import com.lanvino.navigator.NotificationReminder;

import drivers.AndroidGpsReader;
import drivers.AndroidHTTPConnection;
import drivers.AndroidMessageConnection;
import drivers.AndroidProximitySensor;
import drivers.AndroidSoundPlayer;
import drivers.AndroidSuperTilesStoreManager;

import inca.app.Polaris;

import j2ab.android.lang.ResourceAsStreamClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.microedition.midlet.MIDletStateChangeException;

import dalranor.impl.AndroidUtils20;
import dalranor.impl.InPlaceWebView;
import dalranor.impl.LWUITActivity;

import remote.RemoteAPIServer;

import rms.RMSManager;

/**
 * Fields such as DEFAULT_ACTIVITY, m_activity, m_pApp, m_pStoreManager, m_pSoundPlayer,
 * m_isEmulator and m_soundContentType are not declared in this class, so they come from AMidlet or
 * its supertypes.
 */
public class RealMidlet extends AMidlet
{
    private static final String LOG_TAG = "RealMidlet";
    /**
     * Cached by createGpsReader; it stays null on an emulator, so each call there checks again and
     * returns null.
     */
    private IGPSReader m_currentGPSReader = null;
    
    /**
     * A network-provider reader used only by getCellData, which creates and starts it on its first
     * non-emulator call.
     */
    private AndroidGpsReader m_GPSReaderIDLEmode = null;
    private NotificationManager m_notificationManager;
    private PowerManager m_powerManager = null;
    private PowerManager.WakeLock m_wakeLock = null;
    /**
     * Holds the last value passed to setBackLight (0 means no wake lock). pauseApp releases the
     * lock but keeps this value, so startApp can apply it again.
     */
    private byte m_currentBacklightState = 0;
    /**
     * Created once by the first startApp and kept across pause and resume. setContentListener uses
     * it without a null check, so it must not run before startApp.
     */
    private RemoteAPIServer m_remoteAPIServer = null;
    /**
     * Order matters: DEFAULT_ACTIVITY must be set before the system services are looked up and
     * before initJadProperties casts it to AndroidActivity.
     */
    public RealMidlet()
    {
        super();
        
        DEFAULT_ACTIVITY = AndroidActivity.getActivity();
        m_telephonyManager = (TelephonyManager)DEFAULT_ACTIVITY.getSystemService(Context.TELEPHONY_SERVICE);
        m_powerManager = (PowerManager)DEFAULT_ACTIVITY.getSystemService(Context.POWER_SERVICE);

        // Runs before any other member can call getAppProperty, so property lookups see the merged
        // values from the start.
        initJadProperties();
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver soon gets the current
        // battery status without waiting for a change.
        DEFAULT_ACTIVITY.registerReceiver(new BatteryStateListener(), ifilter);
        
        try
        {
        	// Catching Throwable means any failure here, including an Error, leaves multitouch off
        	// instead of aborting construction.
        	m_isMultiTouch = AndroidUtils20.isSupported();
        }
        catch(Throwable e)
        {
        	m_isMultiTouch = false;
        }
                
    }
    
    /**
     * Merges three sources in order: the bundled jad.properties, then the external XML file, then
     * the external plain file. Each later putAll overwrites matching keys, so the plain file wins.
     * The merged set is then copied into the System properties.
     */
    private void initJadProperties()
    {
        // do we have JAD file?
        Properties properties = new Properties();
        try
        {
            // If the resource is missing or unreadable, the exception is logged and the external
            // files are still applied.
            InputStream is = ResourceAsStreamClassLoader.getResourceAsStream("jad.properties");
            properties.load(is);
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG,e.toString() + Log.getStackTraceString(e));
        }
        
        addExternalProperties(properties,"/sdcard/Welrevia/WelreviaNav.xml",true);
        addExternalProperties(properties,"/sdcard/Welrevia/WelreviaNav.properties",false);
        // getAppProperty and getTNAppProperty read these System properties later.
        System.getProperties().putAll(properties);
        ((AndroidActivity)DEFAULT_ACTIVITY).overrideBuildDevice();
        
    }

    /**
     * Does nothing when the file is absent. Any read or parse error is logged and leaves p
     * unchanged.
     */
    private void addExternalProperties(Properties p,String filename,boolean isXML)
    {
        try
        {
            final File externalPropertiesFile = new File(filename);
            if ( externalPropertiesFile.exists() )
            {
                Log.i(LOG_TAG,"Found external properties file: " + filename);
                // Parsing into a separate Properties and merging only afterwards means a malformed
                // file adds none of its keys.
                final Properties addProperties = new Properties();
                final FileInputStream propertiesStream = new FileInputStream(externalPropertiesFile);
                if ( isXML )
                {
                    addProperties.loadFromXML(propertiesStream);
                }
                else
                {
                    addProperties.load(propertiesStream);
                }
                p.putAll(addProperties);
            }
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG,e.toString() + " " + Log.getStackTraceString(e));
        }
    }
    
	@Override
	public ISuperTileStoreManager getSuperTilesStoreManager()
	{
		// Returns a new manager on every call; unlike getStoreManager, nothing is cached.
		return new AndroidSuperTilesStoreManager(DEFAULT_ACTIVITY);
	}

    @Override
    public IMessageConnection createMessageConnection()
    {
        return new AndroidMessageConnection();
    }
    @Override
    public IHttpConnection createHttpConnection(String url, int type, boolean resetConnection) throws Exception
    {
        return new AndroidHTTPConnection(url,type,resetConnection);
    }
    @Override
    public IGPSReader createGpsReader()
    {
        // Created lazily once per instance, so every caller shares the same reader.
        if ( m_currentGPSReader == null )
        {
            m_currentGPSReader = !isEmulator()?new AndroidGpsReader(AndroidActivity.getActivity()):null;
        }
        return m_currentGPSReader;
    }
    @Override
    public String getDeviceName()
    {
        // Gives "android_imei_" followed by the telephony device id.
        return "android_" + "imei_" + m_telephonyManager.getDeviceId();
    }

    @Override
    public String getHandsetType()
    {
        return "android_" + Build.MODEL;
    }

    @Override
    public String getBBInstallationType()
    {
        // Only BlackBerry builds have an installation type. The login request writes it with
        // writeUTF, so it must not be null.
        return "";
    }

    @Override
    public ISoundPlayer getSoundPlayer(ISoundDataProvider soundDataProvider)
    {
        // Only the first provider is used; once the player exists, later calls return it and
        // ignore their argument.
        if(m_pSoundPlayer == null)
            m_pSoundPlayer = createSoundPlayer(soundDataProvider);
        return m_pSoundPlayer;
    }

    @Override
    protected void pauseApp()
    {
    	// Only the lock is released here. m_currentBacklightState is kept so that startApp can
    	// restore it.
    	super.pauseApp();
        releaseWakeLock();
    }
    
	@Override
	protected void startApp() throws MIDletStateChangeException
	{
		super.startApp();
        // The cast requires m_pApp to implement IRemoteAPIListener, or a ClassCastException is
        // thrown.
        if ( m_remoteAPIServer == null )
        {
            m_remoteAPIServer = new RemoteAPIServer((IRemoteAPIListener)m_pApp);
        }
        // Re-acquires the wake lock that pauseApp released, using the stored state.
        setBackLight(m_currentBacklightState);     
	}
    private TelephonyManager m_telephonyManager;
    
    
    /**
     * Posts an ongoing notification with id 1 that reopens AndroidActivity when tapped. It is
     * called from advancedInit, and exitApplication cancels the same id.
     */
    private void setWelreviaNotificationBar()
    {
        m_notificationManager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);         
        if (m_notificationManager != null )
        {
            int icon = 2130837504;        //icon from resources
            CharSequence tickerText = bradavik.common.util.Params.APP_NAME;              //ticker-text
            long when = System.currentTimeMillis();         //notification time
            Context context = m_activity.getApplicationContext();      //application Context
            CharSequence contentTitle = bradavik.common.util.Params.APP_NAME;  //message title
            CharSequence contentText = m_activity.getString(2131230720);      //message text
            Intent notificationIntent = new Intent(m_activity, AndroidActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(m_activity, 0, notificationIntent, 0);
                  
            //the next two lines initialize the Notification, using the configurations above
            Notification notification = new Notification(icon, tickerText, when);
            // An ongoing-event notification cannot be cleared by the user, so it stays until
            // exitApplication cancels it.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
            // The id used here is the one exitApplication passes to cancel.
            m_notificationManager.notify(1, notification);
        }
    }
    /**
     * Value 0 releases the lock, 1 takes a bright lock that also turns the screen on, and any
     * other non-zero value takes a dim lock. The log prints "DEVICE" for every value except 1,
     * including the dim case. The method always returns true.
     */
    @Override
    public boolean setBackLight(byte nTime)
    {
        Log.d(LOG_TAG,"setBacklight to " + (nTime==1?"ON":"DEVICE"));
        m_currentBacklightState = nTime;
        if ( nTime == 0 )
        {
            releaseWakeLock();
        }
        else
        {
            acquireWakeLock(nTime!=1);
        }
        return true;
    }
    /**
     * Acquires the new lock before releasing the old one, so the screen is never left without a
     * lock between them. Calling it repeatedly replaces the held lock rather than stacking locks.
     */
    private void acquireWakeLock(boolean dim)
    {
        Log.i(LOG_TAG,"acquireWakeLock");
        PowerManager.WakeLock newWakeLock = m_powerManager.newWakeLock(dim?(PowerManager.SCREEN_DIM_WAKE_LOCK):(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP), LOG_TAG);
        newWakeLock.acquire();
        releaseWakeLock();
        m_wakeLock = newWakeLock;
        
    }
    /**
     * Setting the field to null makes a second call do nothing, so the same lock is never released
     * twice.
     */
    private void releaseWakeLock()
    {
        if (m_wakeLock != null )
        {
            Log.i(LOG_TAG,"releaseWakeLock");
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }

    @Override
    public int getBatteryStatus()
    {
        // Always reports 0; charging state is exposed through isChargerConnected instead.
        return 0;
    }

    @Override
    public int getSignalStrength()
    {
        // Always reports 0.
        return 0;
    }

    @Override
    public IStoreManager getStoreManager()
    {
        // Created once and reused for the life of this object.
        if(m_pStoreManager == null)
        m_pStoreManager = new RMSManager();

        return m_pStoreManager;
    }

    @Override
    public String getUniqueID(int id)
    {
    	// Id 1 selects the IMEI and id 2 the IMSI. Any other id, and any null or empty value from
    	// telephony, gives null.
    	String ret = null;

    	switch(id)
    	{
    		case 1:
    			// IMEI, the unique device id
    			String imei = m_telephonyManager.getDeviceId();
    			
    			if(imei != null && imei.length() > 0)
    				ret = imei;
    		break;
    			
    		case 2:
    			// IMSI, the subscriber id
    			String imsi = m_telephonyManager.getSubscriberId();
    			
    			if(imsi != null && imsi.length() > 0)
    				ret = imsi;
    		break;
    		
    		default:
    	}

    	return(ret);
    }

    /**
     * Written by BatteryStateListener and read by isChargerConnected. It starts as UNKNOWN, so the
     * charger counts as disconnected until the first broadcast arrives.
     */
    int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Copies the status extra of each battery broadcast into mBatteryStatus. A missing extra maps
     * to UNKNOWN.
     */
    private class BatteryStateListener extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		if(intent != null)
    		{
    	          mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    		}
    	}
    }

	@Override
	public boolean isChargerConnected()
	{
		boolean chargerConnected = false;
	      // Only CHARGING and FULL count as connected; any status not listed keeps the initial
	      // false.
	      switch (mBatteryStatus)
	      {
		      case BatteryManager.BATTERY_STATUS_UNKNOWN:
		      case BatteryManager.BATTERY_STATUS_DISCHARGING:
  	          case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		    	  chargerConnected = false;
		    	  break;
	          case BatteryManager.BATTERY_STATUS_FULL:
	          case BatteryManager.BATTERY_STATUS_CHARGING:
	        	  chargerConnected = true;
	        	  break;
	      }
		return(chargerConnected);
	}
	/**
	 * Set once in the constructor, depending on whether AndroidUtils20 reports support.
	 */
	private boolean m_isMultiTouch = false;
	
	/**
	 * On an emulator this returns a default CellData with no fields set. Otherwise it fills the
	 * network-based position, GSM cell id and LAC, and the home and current operator codes, each
	 * only when available. It then marks the data valid even if none of them were found.
	 */
	@Override
	public CellData getCellData()
	{
		CellData cellData = new CellData();
	    
	    if(m_isEmulator == false)
	    {
	        // Started with argument 5 on first use; later calls only read its latest fix.
	        if(m_GPSReaderIDLEmode == null)
	        {
	            m_GPSReaderIDLEmode = new AndroidGpsReader(AndroidActivity.getActivity(), LocationManager.NETWORK_PROVIDER);
	            m_GPSReaderIDLEmode.start(5);
	        }
	        
	        boolean GPSRedaerIDLEEnabled = m_GPSReaderIDLEmode.isEnabled();
			GPSPacket gpsPacket = new GPSPacket();
				
	        if (GPSRedaerIDLEEnabled)
	        {
	            m_GPSReaderIDLEmode.getGPSData(gpsPacket);
	        }	        
            // The position is copied only when the reader is enabled and the packet status is 1.
            // Otherwise the coordinate fields stay unset.
            if(GPSRedaerIDLEEnabled && (gpsPacket.m_status == 1)) 
            {
	        	// The integer coordinates are stored as decimal strings.
	        	cellData.m_latitude = new Integer(gpsPacket.m_lat).toString();    
	    	    cellData.m_longitude = new Integer(gpsPacket.m_lon).toString();
	    	    cellData.m_posAccuracy = gpsPacket.m_posAccuracy;
	    	    cellData.m_isValid = true;
	        }            

	    	CellLocation loc = m_telephonyManager.getCellLocation(); 
	    	// A CDMA phone gives a CdmaCellLocation, which has no GSM cell id or LAC to read.
	    	if (loc instanceof GsmCellLocation)
	    	{
	    		GsmCellLocation gsmCellLocation = (GsmCellLocation)loc;
		        int cid = gsmCellLocation.getCid();
		        if( cid != -1)
		        {
		        	// Ids of 65536 or more are split. For example, cid 70000 gives m_cellId "4464"
		        	// (70000 % 65536) and m_ucid "70000". Smaller ids fill only m_cellId and leave
		        	// m_ucid unset.
		        	if (cid >= 65536)
		        	{
		        		cellData.m_cellId = String.valueOf(cid % 65536);	// the short cell ID of the serving cell
		        		cellData.m_ucid = String.valueOf(cid);				// the UCID of the serving cell
		        	}
		        	else
		        	{
		        		cellData.m_cellId = String.valueOf(cid);			// the short cell ID of the serving cell
		        	}
		        }
		        int iLac = gsmCellLocation.getLac();
		        // -1 means the LAC is unknown, so m_lac is left unset.
		        if(iLac != -1) 
		        {
		        	cellData.m_lac = String.valueOf(iLac);					// the LAC of the serving cell 
		        }
	    	}

	    	String operator = m_telephonyManager.getSimOperator();
	    	// The operator string is the MCC's three digits followed by the MNC. For example,
	    	// "23415" gives m_homeMcc "234" and m_homeMnc "15". Strings shorter than five
	    	// characters leave both fields unset.
	    	if(operator != null && operator.length() >= 5)
	    	{
	    	    cellData.m_homeMnc = operator.substring(3);					// the MNCHome
	    	    cellData.m_homeMcc = operator.substring(0, 3);					// the MCCHome
	    	}

	    	operator = m_telephonyManager.getNetworkOperator();
	    	if(operator != null && operator.length() >= 5)
	    	{
	    	    cellData.m_mnc = operator.substring(3);						// the MNC
	    	    cellData.m_mcc = operator.substring(0, 3);						// the MCC
	    	}
	    
	    	// This is set whether or not any cell or position field was filled.
	    	cellData.m_isValid = true;
	    }
	    
	    return cellData;
	}

  @Override
  public String getAppProperty(String key)
  {
    // Returns null for keys that none of the merged property sources defined.
    return (String)System.getProperties().get(key);
  }

    @Override
    public boolean isOnSameButton(char c1, char c2)
    {
        // There is no shared-key keypad here, so two characters share a button only when they are
        // equal.
        return c1 == c2;
    }

	@Override
	public boolean setCallListener(CallListener listener)
	{
		// Call listening is not provided; returning false reports that.
		return false;
	}

    @Override
    public boolean setContentListener(IRemoteAPIListener listener)
    {
        // A non-null listener starts the server listening and null stops it. Both paths need
        // startApp to have created m_remoteAPIServer.
        if ( listener != null )
        {
            m_remoteAPIServer.startListen(listener);
        }
        else
        {
            m_remoteAPIServer.stop();
        }
        return true;
    }

    /**
     * Commands that arrive before startApp has created the server are logged and dropped.
     */
    public void onAPICommand(String data)
    {
        if ( m_remoteAPIServer != null )
        {
            m_remoteAPIServer.onAPICommand(data);
        }
        else
        {
            Log.e(LOG_TAG,"onAPICommand called too early");
        }
    }

	@Override
	public String getTNAppProperty(String key)
	{
		// Same lookup as getAppProperty, backed by the merged System properties.
		return(getAppProperty(key));
	}
	
    @Override
    public boolean doMenuAction(final int operation)
    {
    	// Codes 1003 and 1004 run directly on the calling thread. Every other code is posted to
    	// the UI thread, where exceptions are printed and not thrown. The method returns true in
    	// every case, even when the action fails.
    	final Activity activity = AbstractMIDLetActivity.getActivity();
    	
    	// 1003/1004 enable/disable the native menu, 1001/1002 open/close it, anything else is a menu item id
    	if(operation == 1003)
    	{
    		((LWUITActivity)activity).enableNativeMenu(true);
    	}
    	else if(operation == 1004)
    	{
    		((LWUITActivity)activity).enableNativeMenu(false);
    	}
    	else
    	{
	        activity.runOnUiThread(new Runnable() 
	        {
	             @Override 
	             public void run()
	             {
	            	 try 
	            	 {
	            		 if(operation == 1001)
	            			 activity.openOptionsMenu();
	            		 else if(operation == 1002)
	            			 activity.closeOptionsMenu();
	            		 else ((LWUITActivity)activity).getMenu().performIdentifierAction(operation, 0);
	            	 } 
	            	 catch (Exception e) 
	            	 {
	            		 System.out.println("Exception in Android menu event : " + e.toString());
	            	 }
	        	}
	        });
    	}
        
        return true;
    }

    @Override
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    @Override
    public void exitApplication()
    {
        // Cancels the ongoing notification and clears the field, so a second exit does not cancel
        // again.
        if ( m_notificationManager != null )
        {
            // Id 1 matches the notify call in setWelreviaNotificationBar.
            m_notificationManager.cancel(1);
            m_notificationManager = null;
        }
        super.exitApplication();
    }

    /**
     * Posts the ongoing notification, creates the in-place web view ahead of first use, and then
     * broadcasts the start action to NotificationReminder.
     */
    @Override
    public void advancedInit()
    {
        setWelreviaNotificationBar();
        getWebControl(); //create web view
        Intent i = new Intent(DEFAULT_ACTIVITY,NotificationReminder.class);
        i.setAction("start_notification_service");        
        DEFAULT_ACTIVITY.sendBroadcast(i);
    }

    @Override
    public IWebControl getWebControl()
    {
        // Returns null when DEFAULT_ACTIVITY is not an Activity.
        return (DEFAULT_ACTIVITY instanceof Activity)?InPlaceWebView.getInstance((Activity)DEFAULT_ACTIVITY):null;

    }

    /**
     * First removes any shortcut with the same name and data, so repeated calls do not leave
     * duplicates. The shortcut launches AndroidActivity with a URI ending in /clientapi/ followed
     * by data, and it uses the named resource image as its icon when one can be decoded.
     */
    @Override
    public boolean createApplicationShortcut(final String name, final String iconName,
    		final String data)
    {
    	removeApplicationShortcut(name,data);
        //Adding shortcut for AndroidActivity
        //on Home screen
          Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
          ComponentName cn = new ComponentName(DEFAULT_ACTIVITY.getPackageName(),
                               ".AndroidActivity");
          shortcutIntent.setComponent(cn);
          shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // removeApplicationShortcut builds this same intent, so the two methods must stay in
          // step for removal to match.
          shortcutIntent.setData(Uri.parse("welrevia://clientapi/" + data));
          
          
          Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
          intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,name);
          try
          {
      	// If the URI cannot be parsed, the shortcut intent extra is missing, but the broadcast is
      	// still sent.
      	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,Intent.parseUri(shortcutIntent.toUri(0), 0));
          } catch (URISyntaxException e)
          {
      	e.printStackTrace();
          } 
      	Bitmap icon = null;   
           
      	InputStream in = ResourceAsStreamClassLoader.getResourceAsStream(iconName);
          if ( in != null )
          {
          	try
      		{
      			// On OutOfMemoryError it runs the collector and retries once from the same stream.
      			// The finally block closes the stream either way.
      			icon = BitmapFactory.decodeStream(in);
      		}
              catch (OutOfMemoryError e)
              {
      			System.gc();
      			System.gc();
                  icon =  BitmapFactory.decodeStream(in);
              } finally
              {
                  if ( in != null )
                  {
                      try
                      {
                          in.close();
                      }
                      catch(Exception e)
                      {
                      }
                      in = null;
                  }
              }
          }
      	
          // A null icon (missing resource or failed decode) sends the shortcut without an icon
          // extra.
          if ( icon != null )
          		    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,icon);
          /*
           * Sending intent which in turn calls the broadcast receiver which 
           * will be in the Home screen for adding shortcut.
           * Broadcast receiver of the Home Screen is the one listening for this broadcast.
           */
          DEFAULT_ACTIVITY.sendBroadcast(intent);
      	// Returns true as soon as the broadcast is sent; whether a launcher handles it is not
      	// checked.
      	return true;
    }
    /**
     * Rebuilds exactly the intent used by createApplicationShortcut, since removal matches the
     * name and intent given at install. It always returns true.
     */
    @Override
    public boolean removeApplicationShortcut(final String name, final String data)
    {
        //Removing shortcut for AndroidActivity
        //from Home screen
          Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
          ComponentName cn = new ComponentName(DEFAULT_ACTIVITY.getPackageName(),
                               ".AndroidActivity");
          shortcutIntent.setComponent(cn);
          shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          shortcutIntent.setData(Uri.parse("welrevia://clientapi/" + data));
          
          
          Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
          intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,name);
          try
          {
      	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,Intent.parseUri(shortcutIntent.toUri(0), 0));
          } catch (URISyntaxException e)
          {
      	e.printStackTrace();
          } 
          
          DEFAULT_ACTIVITY.sendBroadcast(intent);
      	return true;
    }
	
	/**
	 * Returns one decimal string per package signature, each being that Signature's hashCode. It
	 * returns null when the package lookup fails or there are no signatures.
	 */
	@Override
	public String[] getPackageSignatures()
	{
	    String[] sigStr = null;
	    
		Signature[] pkgSigs = null;
	    
		try
		{
			PackageInfo packageInfo = DEFAULT_ACTIVITY.getPackageManager().
					getPackageInfo(DEFAULT_ACTIVITY.getPackageName(), PackageManager.GET_SIGNATURES);

			pkgSigs = packageInfo.signatures;
			
		}
		catch(PackageManager.NameNotFoundException n){}
		
        if( (pkgSigs != null) && (pkgSigs.length > 0))
        {
        	int idx = 0;
        	
        	sigStr = new String[pkgSigs.length];

        	for(Signature sign : pkgSigs)
        	{
        		// Prefixing with "" turns the int hash into its decimal string.
        		sigStr[idx++] = "" + sign.hashCode();
        	}
        }
    
        return(sigStr);
	}

	@Override
	public boolean isVoiceRecognizeSupported()
	{
		PackageManager pm = DEFAULT_ACTIVITY.getPackageManager();
		// Supported means at least one installed activity handles the speech recognition action.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
		return activities.size() > 0;
	}

	@Override
	public boolean startVoiceRecognize(String preferredLanguage, IVoiceRecognizeListener listener)
	{
		// Request code 3 keeps this result apart from the picture requests 1 and 2 and the
		// settings request 4 used elsewhere in this class. The listener is stored on the activity
		// before the request starts, and the method returns false when recognition is unsupported
		// or DEFAULT_ACTIVITY is not an Activity.
		boolean started = false;
		
		if(isVoiceRecognizeSupported() && (DEFAULT_ACTIVITY instanceof Activity))
		{
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			// Uses the free-form language model. The language extra is added only when a preferred
			// language is given.
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			if(preferredLanguage != null)
				intent.putExtra("android.speech.extra.LANGUAGE", preferredLanguage);
			
			((AndroidActivity)DEFAULT_ACTIVITY).m_voiceRecognizeListener = listener;
			((Activity)DEFAULT_ACTIVITY).startActivityForResult(intent, 3);
			started = true;
		}
		
		return started;
	}

	@Override
	public boolean pickPicture(int source, IPicturePickerListener listener)
	{
		// Source 0 captures with the camera into a new temporary .jpg in the external storage root
		// (request code 1). Source 1 picks from the gallery (request code 2). Any other source, a
		// non-Activity host, or an IOException while creating the temporary file returns false.
		boolean ok = false;
		
		if((source == 0) && (DEFAULT_ACTIVITY instanceof Activity))
		{
			// take a new photo with the camera into a temporary file
			try
			{
				File photo = File.createTempFile("img", ".jpg", Environment.getExternalStorageDirectory());
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", Uri.fromFile(photo));
				((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListenerCameraFile = "file://" + photo.getCanonicalPath();
				((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListener = listener;
				((Activity)DEFAULT_ACTIVITY).startActivityForResult(intent, 1);
				ok = true;
			}
			catch(IOException e){}
		}
		else if((source == 1) && (DEFAULT_ACTIVITY instanceof Activity))
		{
			// pick an existing image from the gallery
			Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
			gallIntent.setType("image/*");
			((AndroidActivity)DEFAULT_ACTIVITY).m_picturePickerListener = listener;
			((Activity)DEFAULT_ACTIVITY).startActivityForResult(gallIntent, 2);
			ok = true;
		}
		
		return ok;
	}

	@Override
	public boolean makeEMAILConnection(String emailAddress, String subject, String body, String attachment)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The image/jpeg type is set even when there is no attachment. The attachment string is
		// parsed as a URI, and the chooser has an empty title. The method always returns true.
		sendIntent.setType("image/jpeg");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if(attachment != null)
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		m_activity.startActivity(Intent.createChooser(sendIntent, ""));
		return true;
	}

	@Override
	public ISensor createSensor(int sensorType)
	{
		ISensor sensor = null;
		
		// Only type 1 produces a sensor, a proximity sensor; every other type returns null.
		if(sensorType == 1)
			sensor = new AndroidProximitySensor();
		
		return sensor;
	}

	public ISoundPlayer createSoundPlayer(ISoundDataProvider dataProvider)
	{
		// Builds a new player on every call; getSoundPlayer is the method that caches one.
		return new AndroidSoundPlayer(dataProvider, m_soundContentType, ConcatenatedInputStream.class, true);
	}

	@Override
	public IBBMProvider getBBMProvider(IBBMCallback appCallbackImpl)
	{
		// No such provider on this platform, so callers get null.
		return null;
	}
	
	/**
	 * Downloads an upgrade archive to external storage. onPreExecute opens the connection and the
	 * output file on the UI thread, doInBackground copies the data and checks the signatures, and
	 * onPostExecute hands off to bringApplicationToFront. On cancellation, onCancelled deletes the
	 * partial file and closes everything. The running instance is kept in m_upgradeTask.
	 */
	private class DownloadAndInstallTask extends AsyncTask<Void, Integer, Void> 
	{
		/**
		 * After 5000 ms of downloading, the dialog message switches once from the first text to
		 * the second.
		 */
		private final long TIME_DELAY_BETWEEN_MESSAGES = 5000;
		private ProgressDialog upgradeProgressDialog;
		private long timeFirstMessage;
		private boolean textChanged;
		private long upgradeFileSize;
		private String url;

		private BufferedInputStream bis;

		private IHttpConnection upgradeConnection = null;
		private InputStream is = null;
		
		private File upgradeFile;
		private FileOutputStream upgradeFileOutput;

		private String txtErrorConnection;
		private String txtErrorConnectionLost;
		private String txtErrorMissingSDCard;
		private String txtErrorFileSystem;
		private String txtDialogTitle;
		private String txtDialogText1;
		private String txtDialogText2;

		/**
		 * Resolves all dialog and error texts up front; this requires m_pApp to be a Polaris.
		 */
		public DownloadAndInstallTask(final String downloadUrl) 
		{
			url = downloadUrl.toString();
			IAppServices iAppServices = ((Polaris)m_pApp).getAppServices();
			txtErrorConnection = iAppServices.getText(1892);
			txtErrorConnectionLost = iAppServices.getText(1893);
			txtErrorMissingSDCard = iAppServices.getText(1894);
			txtErrorFileSystem = iAppServices.getText(1895);
			txtDialogTitle = iAppServices.getText(1896);
			txtDialogText1 = iAppServices.getText(1897);
			txtDialogText2 = iAppServices.getText(1898);
		}
		
		/**
		 * Shows the progress dialog, opens the connection and stream, and creates the target file.
		 * A null url, a failed connection, a length of zero or less, or a failed file creation
		 * shows the connection error and cancels the task.
		 */
		@Override
		protected void onPreExecute() 
		{
			//create and show dialog
			createAndShowProgress();
			//connection
			boolean success = true;
			try 
			{
				if(url != null)
					upgradeConnection = createHttpConnection(url,1, false);
			} 
			catch (IOException ioe) 
			{
				Log.e(LOG_TAG, "open connection ex = " + ioe.toString());
			} 
			catch(Exception ee)
			{
				Log.e(LOG_TAG, "CREATING connection failed " + ee.toString());
			}
			
			try 
			{
				if(upgradeConnection != null)
				{
					is = upgradeConnection.openInputStream();
					upgradeFileSize = upgradeConnection.getLength();
				}
			} 
			catch (IOException ioe) 
			{
				Log.e(LOG_TAG, "get input stream ex = " + ioe.toString());
			}
		
			
			if(is != null)
				bis = new BufferedInputStream(is, 8096);

			if((bis != null) && (upgradeFileSize > 0))
			{
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) == false) 
				{
					// With no mounted external storage there is nowhere to save, so this case
					// shows its own message and cancels early.
					alertException(txtErrorMissingSDCard);
					this.cancel(true);
					return;
				}
				
				File fileDirectory = Environment.getExternalStorageDirectory();
				
				int startIndex = 0;
				while (url.indexOf(java.io.File.separator, startIndex + 1) != -1) 
				{
					startIndex = url.indexOf(java.io.File.separator, startIndex + 1);
				}
				String fileName = fileDirectory + java.io.File.separator + "Download" + java.io.File.separator + url.substring(startIndex + 1);
				
				// A null result means createFile has already shown the file-system error; the
				// connection error follows below.
				upgradeFile = createFile(fileName);
				//create output file
				if(upgradeFile != null)
				{
					try 
					{
						upgradeFileOutput = new FileOutputStream(upgradeFile);
					} 
					catch (Exception fnfe) 
					{
						Log.e(LOG_TAG, "FNFE = " + fnfe.toString());
					}
				} 
				else 
				{
					success = false;
					Log.e(LOG_TAG, "FILE is NOT GOOD");
				}
			}
			else 
			{
				success = false;
				Log.e(LOG_TAG, "bis is NULL");
			}
			
			if(success == false)
			{
				alertException(txtErrorConnection);
				this.cancel(true);
			}
			
		}
		
		@Override
		protected Void doInBackground(Void... urls) 
		{
			// Reads 1024-byte chunks until the declared length has been written or the task is
			// cancelled. After the loop it checks the file's signing certificates, and a mismatch
			// cancels the task, which deletes the file.
			timeFirstMessage = System.currentTimeMillis();
			textChanged = false;
			int downloadedSize = 0;
			int bufferLength = 0;
			byte[] buffer = new byte[1024];
			//writing into file
			try 
			{
				while((!this.isCancelled()) && (downloadedSize < upgradeFileSize)) 
				{
					try
					{
						bufferLength = bis.read(buffer);
					}
					catch(IOException e)
					{
						// A read error after cancellation is not reported, since cancel(true)
						// interrupts the worker and can make the read fail.
						if(!this.isCancelled())
						{
							Log.e(LOG_TAG, "READ EX : " + e.toString());
							alertException(txtErrorConnectionLost);
							this.cancel(true);
							return null;
						}
					}
					
					upgradeFileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					// The progress is a percentage of the declared length. For example, 256000 of
					// 512000 bytes gives 50.
					publishProgress((int)(((float)downloadedSize / (float)upgradeFileSize) * 100));
					// textChanged is set on the UI thread, so this check keeps posting until that
					// update has run.
					if((textChanged == false) &&
							(((System.currentTimeMillis() - timeFirstMessage) > TIME_DELAY_BETWEEN_MESSAGES)) && 
							(DEFAULT_ACTIVITY != null) && (DEFAULT_ACTIVITY instanceof Activity)) 
					{
						((Activity)DEFAULT_ACTIVITY).runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								upgradeProgressDialog.setMessage(txtDialogText2);
								textChanged = true;
							}
						});
					}
				}
				// This runs only after a download that was not cancelled, and it checks the file
				// as written so far.
				if(!this.isCancelled() && !isSignedByThisPackage(upgradeFile))
				{
					Log.e(LOG_TAG, "upgrade file signature does not match this package");
					alertException(txtErrorConnection);
					this.cancel(true);
				}
			} 
			catch (IOException ioe) 
			{
				Log.e(LOG_TAG, "writing ex = " + ioe.toString());
				this.cancel(true);
			}
			catch(Throwable t)
			{
				Log.e(LOG_TAG, "writing ex = " + t.toString());
				this.cancel(true);
			}

			return null;
		}
		
		
		/**
		 * AsyncTask calls this only when the task was not cancelled, so the file reached here has
		 * passed the signature check.
		 */
		@Override
		protected void onPostExecute(Void res) 
		{
			// file download finished
			bringApplicationToFront();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			upgradeProgressDialog.setProgress(progress[0]);
			// The dialog closes once the download reaches 100 percent.
			if (progress[0] >= 100) 
			{
				upgradeProgressDialog.dismiss();
			}
		}
		
		/**
		 * Runs in place of onPostExecute after any cancel: error paths, the dialog button, or
		 * replacement by a new upgrade request.
		 */
		@Override
		protected void onCancelled() 
		{
			releaseResources();
		}		
	
		
		/**
		 * Closes the output before deleting the file, then closes the streams and the connection.
		 * Each field is set to null, so a second call does nothing.
		 */
		private void releaseResources()
		{
			if(upgradeProgressDialog != null)
				upgradeProgressDialog.dismiss();

			if (upgradeFileOutput != null) {
				try {
					upgradeFileOutput.close();
				} catch (IOException ioe) {
					Log.d(LOG_TAG, "fileOutput close ex " + ioe.toString());
				}
				upgradeFileOutput = null;
			}

			if(upgradeFile != null)
			{
				upgradeFile.delete();
				upgradeFile = null;
			}

			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioe) {
					Log.d(LOG_TAG, "bis close ex " + ioe.toString());
				}
				bis = null;
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					Log.d(LOG_TAG, "is close ex " + ioe.toString());
				}
				is = null;
			}

			if (upgradeConnection != null) {
				try {
					upgradeConnection.close();
				} catch (IOException ioe) {
					Log.d(LOG_TAG, "connection close ex " + ioe.toString());
				}
				upgradeConnection = null;
			}
		}
		
		/**
		 * The back key cannot dismiss the dialog; only its button cancels. The button acts through
		 * the shared m_upgradeTask field, so it cancels whichever task is current at that moment.
		 */
		private void createAndShowProgress() 
		{
			upgradeProgressDialog = new ProgressDialog(DEFAULT_ACTIVITY);
			upgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upgradeProgressDialog.setTitle(txtDialogTitle);
			upgradeProgressDialog.setMessage(txtDialogText1);
			upgradeProgressDialog.setCancelable(false);
			upgradeProgressDialog.setButton(((Polaris)m_pApp).getAppServices().getText(609),
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface arg0, int arg1) 
						{
							if(m_upgradeTask != null)
							{
								m_upgradeTask.cancel(true);
								m_upgradeTask = null;
							}
						}
					});
			upgradeProgressDialog.setProgress(0);
			upgradeProgressDialog.show();			
		}
		
		/**
		 * Replaces any existing file at the path. It returns null, after showing the file-system
		 * error, when the file cannot be created; createNewFile throws IOException when the parent
		 * directory is missing.
		 */
		private File createFile(final String fileAbsPath) 
		{
			File file = new File(fileAbsPath);
			try 
			{
				if (file.exists()) 
				{
					file.delete();
				}
				
				if (file.createNewFile()) 
				{
					return file;
				} 
				else 
				{
					alertException(txtErrorFileSystem);
					Log.e(LOG_TAG, "File was not created or it could not be deleted");
				}
			} 
			catch (IOException ioe) 
			{
				Log.e(LOG_TAG, "Creating new file ex = " + ioe.toString());
				alertException(txtErrorFileSystem);
			}
			return null;
		}
		
		
		/**
		 * Dismisses the progress dialog and shows the message in a modal alert on the UI thread.
		 * It does nothing when DEFAULT_ACTIVITY is not an Activity.
		 */
		private void alertException(final String message) 
		{
			if (upgradeProgressDialog != null)
				upgradeProgressDialog.dismiss();

			if ((DEFAULT_ACTIVITY != null) && (DEFAULT_ACTIVITY instanceof Activity)) 
			{
				((Activity)DEFAULT_ACTIVITY).runOnUiThread(new Runnable() 
				{
					public void run() 
				    {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(
								DEFAULT_ACTIVITY);
						builder
								.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(
										((Polaris)m_pApp).getAppServices().getText(1065),
										new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,	int id) 
											{
												dialog.dismiss();
											}
										});

						AlertDialog alert = builder.create();
						alert.show();
				    }
				});
			}			
		}

		/**
		 * Opens the archive with verification on and reads each non-directory entry outside
		 * META-INF to its end. JarFile only checks an entry's digest and exposes its certificates
		 * after its data has been fully read. The method returns true only when at least one entry
		 * was checked and every checked entry carries exactly this package's certificates; any
		 * exception gives false.
		 */
		private boolean isSignedByThisPackage(final File apk)
		{
			JarFile jar = null;
			try
			{
				Signature[] own = DEFAULT_ACTIVITY.getPackageManager().getPackageInfo(
						DEFAULT_ACTIVITY.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				if (apk == null || own == null || own.length == 0)
					return false;
				jar = new JarFile(apk, true);
				byte[] buffer = new byte[8192];
				boolean hasEntries = false;
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					// META-INF holds the signature files themselves, which are not signed entries
					// and would have no certificates.
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
						continue;
					InputStream in = jar.getInputStream(entry);
					try
					{
						while (in.read(buffer) != -1) {}
					}
					finally
					{
						in.close();
					}
					if (!certificatesMatch(entry.getCertificates(), own))
						return false;
					hasEntries = true;
				}
				// An archive with nothing outside META-INF returns false.
				return hasEntries;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "verify upgrade file ex = " + e.toString());
				return false;
			}
			finally
			{
				if (jar != null)
				{
					try
					{
						jar.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}

		/**
		 * Requires the same number of certificates and signatures, and a byte-for-byte match in
		 * certs for every package signature. For example, an entry signed by two certificates
		 * against a single package signature fails on the count alone.
		 */
		private boolean certificatesMatch(final Certificate[] certs, final Signature[] own) throws Exception
		{
			if (certs == null || certs.length != own.length)
				return false;
			for (Signature s : own)
			{
				boolean found = false;
				for (Certificate c : certs)
				{
					if (Arrays.equals(c.getEncoded(), s.toByteArray()))
					{
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
			return true;
		}

		/**
		 * Opens the package installer on the downloaded file. It does nothing once
		 * releaseResources has cleared upgradeFile.
		 */
		private void installUpdate() 
		{
			if (upgradeFile != null) 
			{
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(upgradeFile),
						"application/vnd.android.package-archive");
				DEFAULT_ACTIVITY.startActivity(intent); 
			}
		}
	}

	/**
	 * The current upgrade task. downloadAndInstallUpgrade replaces it, the dialog button sets it
	 * to null, and bringApplicationToFront reads it to decide on installing.
	 */
	private DownloadAndInstallTask m_upgradeTask;
    /**
     * Counts accounts of type com.google through reflection, so AccountManager is looked up only
     * at run time and only when the SDK version is above 4. Any reflective failure is logged and
     * the count stays 0.
     */
    private int getGoogleAccountsNumber() 
    {
		int sizeGoogleAccounts = 0;
		if (AndroidActivity.getSdkVersion() > 4) 
		{
			try 
			{
				Class AccountManagerClass = Class
						.forName("android.accounts.AccountManager");
				Method methodGet = AccountManagerClass.getMethod("get",
						Context.class);
				// get is static, so the first invoke argument is ignored; the class object is
				// passed only to fill that slot.
				Object manager = methodGet.invoke(AccountManagerClass,
						DEFAULT_ACTIVITY);
				if (manager != null) 
				{
					Method methodGetAccountsByType = AccountManagerClass
							.getMethod("getAccountsByType", String.class);
					Object accounts = methodGetAccountsByType.invoke(manager,
							"com.google");
					if (accounts != null && accounts.getClass().isArray()) 
					{
						sizeGoogleAccounts = Array.getLength(accounts);
					}
				}
			} 
			catch (ClassNotFoundException cnfe)
			{
				Log.e(LOG_TAG, "ex = " + cnfe.toString()); 
			} 
			catch (NoSuchMethodException nsme) 
			{
				Log.e(LOG_TAG, "ex = " + nsme.toString()); 
			} 
			catch (InvocationTargetException ite) 
			{
				Log.e(LOG_TAG, "ex = " + ite.toString()); 
			} 
			catch (IllegalAccessException iae) 
			{
				Log.e(LOG_TAG, "ex = " + iae.toString()); 
			}
		}
		return sizeGoogleAccounts;
	}
    
    @Override
    public void downloadAndInstallUpgrade(final String url)
    {
    	// When any such account exists, the store page for this package is opened and the url is
    	// not used. Otherwise the download task is started on the UI thread, where
    	// AsyncTask.execute must be called.
    	if (getGoogleAccountsNumber() > 0) 
    	{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id="
							+ DEFAULT_ACTIVITY.getPackageName()));
			Log.e(LOG_TAG, DEFAULT_ACTIVITY.getPackageName());
			DEFAULT_ACTIVITY.startActivity(goToMarket);
		} 
    	else if ( DEFAULT_ACTIVITY != null && DEFAULT_ACTIVITY instanceof Activity)
			{
    		((Activity)DEFAULT_ACTIVITY).runOnUiThread(new Runnable()
    		{

				@Override
				public void run()
				{
					// Cancels any previous download first, so only one runs at a time; the
					// cancelled task deletes its own partial file.
					if(m_upgradeTask != null)
					{
						m_upgradeTask.cancel(true);
						m_upgradeTask = null;
					}
					
	    			m_upgradeTask = new DownloadAndInstallTask(url);
	    			m_upgradeTask.execute();
				}
    		});
		}
    }
    
	/**
	 * REORDER_TO_FRONT brings an existing instance of the activity forward instead of starting a
	 * new one.
	 */
	private Intent getIntent(Context packageContext, Class<?> cls)
	{
		Intent intent = new Intent(packageContext, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}
	
    /**
     * Called from onPostExecute after a successful download. It first brings the app to the
     * foreground if it is in the background. With a live task, it then either asks the user to
     * allow non-store installs (opening application settings with request code 4) or starts the
     * installer directly.
     */
    public void bringApplicationToFront() 
    {
	    if(((Polaris)m_pApp).m_activityMonitor.isApplicationInBackground())
	    {
	        Intent intent = getIntent(DEFAULT_ACTIVITY.getApplicationContext(), DEFAULT_ACTIVITY.getClass());
	        DEFAULT_ACTIVITY.startActivity(intent);
	    }
		if (m_upgradeTask != null && (m_upgradeTask == null || !m_upgradeTask.isCancelled())) 
		{
			// A missing setting reads as 0, which is treated as installs not allowed.
			final int allowInstallUnknownSourcesApplication = android.provider.Settings.Secure.getInt(
					DEFAULT_ACTIVITY.getContentResolver(),android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			
			if (allowInstallUnknownSourcesApplication == 0) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DEFAULT_ACTIVITY);
				builder.setMessage(((Polaris)m_pApp).getAppServices().getText(1899))
						.setCancelable(false)
						.setPositiveButton(((Polaris)m_pApp).getAppServices().getText(1065),
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,int id) 
									{
										if ((DEFAULT_ACTIVITY != null) && (DEFAULT_ACTIVITY instanceof Activity)) 
										{
											((Activity) DEFAULT_ACTIVITY).startActivityForResult(
													new Intent(Settings.ACTION_APPLICATION_SETTINGS),
													4);
										}
									}
								})
						.setNegativeButton(((Polaris) m_pApp).getAppServices().getText(609),
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,	int id) 
									{
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			} else 
			{
				m_upgradeTask.installUpdate();
			}
		}
    }

	@Override
	public long getAvailableSizePath(String path)
	{
		// Returns available blocks times block size, computed in long. For example, 1000 blocks of
		// 4096 bytes gives 4096000. A null or missing path gives 0.
		long size = 0;
		
		if(path != null)
		{
			File file = new File(path);
			if(file.exists() == true)
			{
				StatFs stat = new StatFs(path);
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
			else
				Log.e(LOG_TAG, "path " + path + " does not exist");
		}
		else Log.e(LOG_TAG, "path is null: " + path);

		return size; 
	}

	@Override
	public String getDeviceRemovableOnUninstallDirectory()
	{
		// Returns "<external storage>/Android/data/<package>/files/" after creating its
		// directories, or null when external storage is not mounted. The result of createDirs is
		// not checked.
		String ret = null;
		
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			ret = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android/data/" + DEFAULT_ACTIVITY.getPackageName() +  File.separator + "files/";

			createDirs(ret);
		}

		return(ret);
	}

	private boolean createDirs(String filePath)
	{
		// Creates each prefix that ends at a separator after the first character. For example,
		// "/sdcard/a/b/" creates "/sdcard/", "/sdcard/a/" and "/sdcard/a/b/". It stops at the
		// first failure and returns false; null also gives false. A final segment without a
		// trailing separator is not created.
		boolean ret = false;

		if(filePath != null)
		{
			ret = true;
			
			String pathString;
			int pos = 0;
			int nextPos;
		
			while((nextPos = filePath.indexOf(File.separator, pos + 1)) != -1)
			{
				pos = nextPos;
				
				pathString = filePath.substring(0, pos + 1);
				
				if((ret = createDir(pathString)) == false)
				{
					Log.e(LOG_TAG, "create path " + pathString + " failed");
					break;
				}
			}
		}
		
		return(ret);
	}
	
	private boolean createDir(String path)
	{
		// Returns true when the path already exists, whatever its type, or when mkdir creates it.
		// It does not create parent directories.
		boolean ret = true;
		
		File f = new File(path);
		if(f.exists() == false)
			ret = f.mkdir();
		
		return(ret);
	}

    @Override
    public byte[] getEncryptedMsg(final String codeToEncode, final byte[] mKeyBytes)
            throws Exception
    {
      // mKeyBytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA public key. Any parse
      // or cipher error is thrown to the caller.
      final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(mKeyBytes);

      final KeyFactory kf = KeyFactory.getInstance("RSA");
      final PublicKey pubKey = kf.generatePublic(publicKeySpec);

      // Get the cipher
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
      // The text is encoded in the platform default charset. PKCS#1 padding allows at most the key
      // size minus 11 bytes, for example 245 bytes with a 2048-bit key, and longer input makes
      // doFinal throw.
      return cipher.doFinal(codeToEncode.getBytes());
    }
    
	@Override
	public void updateWidget()
	{
	}
	@Override
	public String getStackTrace(Throwable t)
	{
	        // Prints the full stack trace, including causes, into an in-memory writer and returns
	        // it as one string.
	        final StringWriter sw = new StringWriter();
	        final PrintWriter pw = new PrintWriter(sw);
	        t.printStackTrace(pw);
	        return sw.toString();
	}
}
