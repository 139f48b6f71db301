/*
 * Runs a service at boot that keeps one record in the "Inca_notifications" store. The record holds
 * an int day threshold followed by a long save time. start first calls getRmsID, which also
 * creates m_storeManager, so it must run before any store is opened; a settings id other than -1
 * sets m_navigatorStarted. If the notification record exists, its two values are loaded into
 * fields. If it does not, the record is written with 7 days and the current time, and a daily
 * timer is started. Each daily check compares whole days elapsed against the threshold, rewrites
 * the record once it is reached, and reschedules the timer.
 */
package com.lanvino.navigator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import rms.RMSManager;

public class Notification extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only the boot-completed action starts the service; any other action is ignored.
	    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
	    	Intent serviceIntent = new Intent(context, NotificationService.class);
	    	context.startService(serviceIntent);	    	
	    }
	}
	
	/**
	 * start, the write path and the Timer thread all share these fields, with no locking between
	 * them.
	 */
	public static class NotificationService extends Service {
		private final int FIRST_NOTIFICATION_DAYS = 7;
		private final int SECOND_NOTIFICATION_DAYS = 30;
		private final int THIRD_NOTIFICATION_DAYS = 110;
		/**
		 * 24 * 60 * 60 * 1000 = 86,400,000, which is computed in int arithmetic and fits without
		 * overflow before it is widened to long.
		 */
		private final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
		private String RMS_NOTIFICATION_NAME = "Inca_notifications";
		private int RID_RMS_NOTIFICATION = 1;
	    private IStoreManager m_storeManager;
	    private IStore m_recordStore;
	    private Timer m_checkForNotificationTimer;
	    private boolean m_navigatorStarted = false;
	    /**
	     * Holds -1 until the record is read or written; the next two fields use the same sentinel.
	     */
	    private int m_daysToNotify = -1;
	    private long m_lastSavedTimeInMillis = -1;
	    private long m_currentTimeInMillis = -1;
	    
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
	     * getRmsID has to run first because it assigns m_storeManager, which getRecordStore
	     * dereferences.
	     */
	    public void start() {
	    	if(getRmsID() != -1) {
	    		m_navigatorStarted = true;
	    	}

	    	startNotificationProcess();
	    	
	    	System.out.println("PAZ start: m_navigatorStarted = " + m_navigatorStarted);
	    }
	    
	    private void startNotificationProcess() {
	    	m_recordStore = getRecordStore(RMS_NOTIFICATION_NAME);
	    	
	    	if(m_recordStore != null) {
		    	byte[] data = m_recordStore.getRecord(RID_RMS_NOTIFICATION);
		    	
		    	if(data != null) {
		    		System.out.println("PAZ startNotificationProcess: record exist, retrieve timeInMillis...");
		    		
		    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		    		DataInputStream dis = new DataInputStream(bais);
		    		
	    			try {
						m_daysToNotify = dis.readInt();
						m_lastSavedTimeInMillis = dis.readLong();
					} catch (IOException e) {
			    		System.out.println("PAZ startNotificationProcess: can't retrieve current timeInMillis");
						e.printStackTrace();
					}
		    	
	    			System.out.println("PAZ startNotificationProcess: timeInMillis retrieve succefull");
		    	} else {
		    		// The record is only absent on the first run, so that run seeds it and starts
		    		// the daily checks.
		    		writeData(m_recordStore);
	    			checkForNotificationProcess();
		    		
	    			System.out.println("PAZ startNotificationProcess: timeInMillis has been saved");
		    	}
		    	
		    	// The store is closed here, but the daily check reopens it by name on its own
		    	// whenever it has to write.
		    	m_recordStore.closeRecordStore();
		    	m_recordStore = null;
	    	}
	    }
	    
	    private IStore getRecordStore(String recordStoreName) {
	    	return m_storeManager.openRecordStore(recordStoreName, true);
	    }
	    
	    /**
	     * Resets the threshold to FIRST_NOTIFICATION_DAYS and the save time to now, then
	     * serializes them as a 4-byte int and an 8-byte long, 12 bytes in all.
	     */
	    private void writeData(IStore recordStore) {
	   		System.out.println("PAZ startNotificationProcess: record doesn't exist, saving timeInMillis...");

	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		
    		m_daysToNotify = FIRST_NOTIFICATION_DAYS;
    		
    		try {
    			dos.writeInt(m_daysToNotify);
    			m_lastSavedTimeInMillis = System.currentTimeMillis();
    			dos.writeLong(m_lastSavedTimeInMillis);
			} catch (IOException e) {
	    		System.out.println("PAZ startNotificationProcess: can't save timeInMillis");
				e.printStackTrace();
			}
    		
    		// An empty store gets a new record; otherwise record RID_RMS_NOTIFICATION is
    		// overwritten in place.
    		boolean firstTime = (recordStore.getNumRecords() == 0 ? true : false);
    		
	   		if(firstTime) {
    			recordStore.addRecord(baos.toByteArray(), 0, baos.size());
	   		} else {
	   			recordStore.setRecord(RID_RMS_NOTIFICATION,  baos.toByteArray(), 0, baos.size());
	   		}
	    }
	    
	    private void checkForNotificationProcess() {
	    	m_currentTimeInMillis = System.currentTimeMillis();
	    	
	    	// Integer division truncates toward whole days. For example, 8.5 days is 734,400,000
	    	// ms, and 734,400,000 / 86,400,000 gives 8; since 8 >= 7, the record is rewritten and
	    	// counting restarts from now.
	    	int diffDays = (int)((m_currentTimeInMillis - m_lastSavedTimeInMillis) / ONE_DAY_MILLISECONDS);
	    	
	    	if(diffDays >= m_daysToNotify){
	    		IStore recordStore = getRecordStore(RMS_NOTIFICATION_NAME);
	    		
	    		if(recordStore != null) {
		    		writeData(recordStore);
		    		recordStore.closeRecordStore();
	    		}
	    	}    	
	    	
	    	// This replaces the running timer, so each check, including one run from the timer
	    	// itself, schedules the next check a full day later.
	    	restartTimerTask();
	    }
	    
	    private void runTimerTask() {
	    	m_checkForNotificationTimer = new Timer();
	    	// The first run comes one day after scheduling and then repeats every day.
	    	m_checkForNotificationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkForNotificationProcess();
				}
			}, ONE_DAY_MILLISECONDS, ONE_DAY_MILLISECONDS);
	    }
	    
	    private void restartTimerTask() {
	    	destroyTimerTask();
	    	runTimerTask();
	    }
	    
	    /**
	     * Nulling the field lets runTimerTask install a fresh Timer, because a cancelled Timer
	     * cannot take new tasks.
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
	     * It returns -1 when the store or the record is missing, or when reading fails with any
	     * exception, such as data shorter than 12 bytes.
	     */
	    private long getRmsID() {
	    	long rmsID = -1;

	    	m_storeManager = new RMSManager();
	    	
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
	    		System.out.println("getRmsID: can't retrieve rmsID");
	    	}
	    	
	    	return rmsID;
	    }
	}
}
