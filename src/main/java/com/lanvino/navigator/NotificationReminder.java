/*
 * A receiver starts a reminder service at boot or on a "start_notification_service" broadcast,
 * unless that service is already running. The service stops at once if the settings store already
 * holds an id (isNavigatorStarted). Otherwise it loads or creates a record holding a phase index
 * and a save time, then runs a timer that fires immediately and then every alarm_interval
 * milliseconds. Each tick checks whether the whole days elapsed since the save time have reached
 * the threshold for the current phase. When they have, it posts that phase's message, advances the
 * index and saves a new time. The service stops after the third message, or as soon as the id
 * appears.
 */
package com.lanvino.navigator;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

import rms.RMSManager;

public class NotificationReminder extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
			intent.getAction().equals("start_notification_service")) {
	    	// This is the binary name of the nested service class, so it matches only while that
	    	// class lives in the application's own package.
	    	if(!isServiceRunning(context, context.getPackageName() + ".NotificationReminder$NotificationService")) {
	    		System.out.println("[OSNotification] Service is not running, starting service");
				        		
		    	Intent serviceIntent = new Intent(context, NotificationService.class);
                context.startService(serviceIntent);
	    	} else {
	    		System.out.println("[OSNotification] Service is already running");
	    	}
	    }
	}
	
	public boolean isServiceRunning(Context context, String serviceName) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    
	    // Integer.MAX_VALUE asks for every running service, so none is missed when matching.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (service.service.getClassName().equals(serviceName)) {
	        	return true;
	        }
	    }
	    return false;
	}
		
	/**
	 * The timer thread and the start path share the fields below without locking.
	 */
	public static class NotificationService extends Service {
		private final int FIRST_PHASE = 0;
		private final int SECOND_PHASE = 1;
		private final int THIRD_PHASE = 2;
		private final int FOURTH_PHASE = 3;		// Final phase
		private final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
		private final String RMS_NOTIFICATION_NAME = "Inca_notifications";
		private final int RID_RMS_NOTIFICATION = 1;
		private final int WELREVIA_BAR_NOTIFICATION = 1;
		
		private IStoreManager m_storeManager;
	    private IStore m_recordStore;
	    private Timer m_checkForNotificationTimer;
	    /**
	     * Three day thresholds read from resources in init, indexed by phase.
	     */
	    private int[] m_notificationDays;
	    /**
	     * -1 means no record yet, 0 to 2 means waiting for that phase's message, and 3 means all
	     * messages have been sent.
	     */
	    private int m_daysToNotifyIndex;
	    private long m_lastSavedTimeInMillis;
	    private long m_currentTimeInMillis;
		private int m_interval;
	    
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			start();
		}
		
	    /**
	     * init has to come first, because it creates m_storeManager, which isNavigatorStarted
	     * relies on through getRmsID.
	     */
	    private void start() {
	    	init();
	    	
	    	if(!isNavigatorStarted()) {
	    		System.out.println("[OSNotification] start: navigator hasn't been started yet");
	    		startNotificationProcess();
	    	} else {
	    		stopService();
	    	}
	    }
	    
	    private void init() {
	    	// Filled with this service only when nothing has set it yet, before the RMSManager is
	    	// created.
	    	if(MIDlet.DEFAULT_ACTIVITY == null) {
	    		MIDlet.DEFAULT_ACTIVITY = this;
	    	}
	    	
	    	m_storeManager = new RMSManager();
	    	
	    	Resources res = getResources();
	    	
	    	m_notificationDays = new int[3];
	    	m_notificationDays[FIRST_PHASE] = res.getInteger(R.integer.notification_days_first);
	    	m_notificationDays[SECOND_PHASE] = res.getInteger(R.integer.notification_days_second);
	    	m_notificationDays[THIRD_PHASE] = res.getInteger(R.integer.notification_days_third);
	    	
		    m_daysToNotifyIndex = -1;
		    m_lastSavedTimeInMillis = -1;
		    m_currentTimeInMillis = -1;
		    
		    // This is the timer period in milliseconds, passed directly to Timer.schedule.
		    m_interval = res.getInteger(R.integer.alarm_interval);
	    }
	    
	    private void stopService() {
	    	destroyTimerTask();

	    	stopSelf(); 
	    }
	    
	    private void startNotificationProcess() {
	    	m_recordStore = getRecordStore(RMS_NOTIFICATION_NAME);
	    	
	    	// If the store cannot be opened, no timer is started and the service simply stays
	    	// idle.
	    	if(m_recordStore != null) {
		    	byte[] data = m_recordStore.getRecord(RID_RMS_NOTIFICATION);
		    	
		    	if(data != null) {
		    		readData(data);
		    	} else {
		    		// A missing record moves the index from -1 to 0 and stores the current time,
		    		// so the first phase counts from now.
		    		onWriteData();
		    	}
		    	
		    	// m_recordStore is deliberately left open here; the first tick uses it and then
		    	// closes it.
		    	restartTimerTask();
	    	}
	    }
	    
	    /**
	     * Trace: index 0 with days {7,30,110}. After 7 days, first_msg is posted, the index
	     * becomes 1 and the time is reset, so the second message comes 30 days after the first.
	     * After the third message the index becomes 3, and onWriteData stops the service.
	     */
	    private void onCheckForShowNotification() {
	    	if(showNotification()){
	    		String msg = null;
	    		
	    		switch(m_daysToNotifyIndex) {
		    		case FIRST_PHASE: {
		    			msg = getString(R.string.first_msg);
		    			break;
		    		}
		    		
		    		case SECOND_PHASE: {
		    			msg = getString(R.string.second_msg);
		    			break;
		    		}
		    		
		    		case THIRD_PHASE: {
		    			msg = getString(R.string.third_msg);
		    			break;
		    		}
		    		
		    		default:
		    			break;
	    		}
	    		
	    		// The index is 0 to 2 at this point because the timer guard excludes FOURTH_PHASE,
	    		// so the message text is set.
	    		if(m_daysToNotifyIndex < FOURTH_PHASE && msg != null) {
		    		setNotification(msg);
	    		}
	    		
	    		// Reopens the store that an earlier tick closed, because onWriteData writes
	    		// through m_recordStore.
	    		if(m_recordStore == null) {
	    			m_recordStore = getRecordStore(RMS_NOTIFICATION_NAME);
	    		}
	    		
	    		onWriteData();
	    	} 
	    	
	    	// The store is closed after every tick, whether or not a notification was shown.
	    	if(m_recordStore != null) {
	    		m_recordStore.closeRecordStore();
	    		m_recordStore = null;
	    	}
	    }
	    
	    /**
	     * Increments the index before saving, so the stored index names the next phase to wait
	     * for.
	     */
	    private void onWriteData() {
    		++m_daysToNotifyIndex;
    		m_lastSavedTimeInMillis = System.currentTimeMillis();
    		writeData(m_recordStore, m_daysToNotifyIndex, m_lastSavedTimeInMillis);
    		
    		// Stops once the index passes THIRD_PHASE, that is, after the third message has been
    		// saved.
    		if(m_daysToNotifyIndex > THIRD_PHASE) {
    			stopService();
    		}
	    }
	    
	    private IStore getRecordStore(String recordStoreName) {
	    	return m_storeManager.openRecordStore(recordStoreName, true);
	    }
	    
	    /**
	     * Expects the same layout writeData produces, a 4-byte int index followed by an 8-byte
	     * long time.
	     */
	    private void readData(byte[] data) {
    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
    		DataInputStream dis = new DataInputStream(bais);
    		
			try {
				m_daysToNotifyIndex = dis.readInt();
				m_lastSavedTimeInMillis = dis.readLong();
			} catch (IOException e) {
	    		System.out.println("[OSNotification] startNotificationProcess: can't retrieve data from file");
				e.printStackTrace();
			}
	    	
			System.out.println("[OSNotification] startNotificationProcess: timeInMillis retrieve succefull");
	    }
	    
	    /**
	     * Serializes the fields rather than the arguments; its only caller, onWriteData, has just
	     * set the fields to those same values.
	     */
	    private void writeData(IStore recordStore, int daysToNotifyIndex, long lastSavedTimeInMillis) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		
    		try {
    			dos.writeInt(m_daysToNotifyIndex);
    			dos.writeLong(m_lastSavedTimeInMillis);
			} catch (IOException e) {
	    		System.out.println("[OSNotification], startNotificationProcess: can't save data");
				e.printStackTrace();
			}
    		
    		// The record count comes from the argument, but the write goes through m_recordStore,
    		// so both must refer to the same open store.
    		boolean firstTime = (recordStore.getNumRecords() == 0 ? true : false);
    		
	   		if(firstTime) {
    			m_recordStore.addRecord(baos.toByteArray(), 0, baos.size());
	   		} else {
	   			m_recordStore.setRecord(RID_RMS_NOTIFICATION,  baos.toByteArray(), 0, baos.size());
	   		}
	   		
	   		System.out.println("[OSNotification], startNotificationProcess: data has been saved");
	    }
	    
	    private boolean showNotification() {
	    	m_currentTimeInMillis = System.currentTimeMillis();
	    	
	    	long diffMillis = m_currentTimeInMillis - m_lastSavedTimeInMillis;
	    	// Truncates to whole days. For example, 29.9 days gives 29, which is below a threshold
	    	// of 30, so nothing is shown yet.
	    	int diffDays = (int)(diffMillis / ONE_DAY_MILLISECONDS);
	    	
	    	System.out.println("[OSNotification] " + diffDays + " = " + diffMillis + " / " + ONE_DAY_MILLISECONDS);
	    	System.out.println("[OSNotification] " + diffDays + " >= " + m_notificationDays[m_daysToNotifyIndex]);
	    	
	    	// m_daysToNotifyIndex must be 0 to 2 here; the timer guard keeps it below
	    	// FOURTH_PHASE.
	    	boolean showNotification = (diffDays >= m_notificationDays[m_daysToNotifyIndex] ? true : false);  
	    	System.out.println("[OSNotification] showNotification: showNotification = " + showNotification);
	    	return showNotification;
	    }
	    
	    private void runTimerTask() {
	    	m_checkForNotificationTimer = new Timer();
	    	// A delay of 0 runs the first check immediately on start, then every m_interval
	    	// milliseconds after that.
	    	m_checkForNotificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The settings store is read again on every tick, so an id that appears after
					// boot stops the service at the next tick.
					if(!isNavigatorStarted() && m_daysToNotifyIndex < FOURTH_PHASE) {
						onCheckForShowNotification();
					} else {
						stopService();
					}
				}
			}, 0, m_interval);
	    }
	    
	    private void restartTimerTask() {
	    	destroyTimerTask();
	    	runTimerTask();
	    }
	    
	    /**
	     * Nulling the field lets runTimerTask install a fresh Timer, since a cancelled Timer
	     * cannot be reused.
	     */
	    private void destroyTimerTask() {
	    	if(m_checkForNotificationTimer != null) {
	    		m_checkForNotificationTimer.cancel();
	    		m_checkForNotificationTimer.purge();
	    		m_checkForNotificationTimer = null;
	    		System.gc();
	    	}
	    }
	    
	    /**
	     * Reads record 1 of "Inca_settings", skips its leading int and returns the following long.
	     * It returns -1 if the store or record is missing or any exception occurs.
	     */
	    private long getRmsID() {
	    	long rmsID = -1;
	    	
	    	try{
	    		byte[] data = null;
	    		IStore rs = getRecordStore("Inca_settings");
	    		if(rs != null) {
	    			data = rs.getRecord(1);  
	    			// release RMS resource 
	    			rs.closeRecordStore();
	    		}
		
	    		if(data != null) {
		    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		    		DataInputStream dis = new DataInputStream(bais);

		    		// skip the leading int field
		    		dis.readInt();
		    		rmsID = dis.readLong();
		    		
		    		System.out.println("getRmsID: rmsID = " + rmsID);
	    		}
	    	}catch (Exception e) {
	    		System.out.println("[OSNotification] getRmsID: can't retrieve rmsID");
	    	}
	    	
	    	return rmsID;
	    }
	    
	    /**
	     * A settings id other than -1 counts as started.
	     */
	    private boolean isNavigatorStarted() {
            return (getRmsID() != -1 ? true : false);
	    }
	    
	    /**
	     * The notification opens AndroidActivity when tapped, with the app name as its title and
	     * the phase message as its text.
	     */
	    private void setNotification(String msg) {
	    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
	    	if(notificationManager != null) {
	    	    int icon = R.drawable.icon;        
	    	    CharSequence tickerText = msg;            
	    	    CharSequence contentTitle = getString(R.string.app_name);	    	    
	    	    Context context = getApplicationContext();      
	    	    String textToDisplay = msg;
	    	    
	    	    Intent notificationIntent = new Intent(this, AndroidActivity.class);
		    	    
	    	    long when = System.currentTimeMillis();

	    	    android.app.Notification notification = new android.app.Notification(icon, tickerText, when);
	    	    
	    	    notification.defaults = android.app.Notification.DEFAULT_ALL;
	    	    
	    	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    	    notification.setLatestEventInfo(context, contentTitle, textToDisplay, contentIntent);
	    	    
	    	    // A fixed id of 1 means each phase's notification replaces the previous one
	    	    // instead of stacking up.
	    	    notificationManager.notify(WELREVIA_BAR_NOTIFICATION, notification);
	    	    
	    	    System.out.println("[OSNotification] setNotification: show notification");
	    	}	    	
	    }
	}
}
