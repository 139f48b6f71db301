/*
 * Checks in the background whether the app's server-side resources or permissions have changed,
 * and if so makes the app exit. initPeriodicCheck or onForeground starts performCheckup, which
 * sends a SyncRequest with this handler as the listener. A type 15 chunk is parsed: a change leads
 * to a restart notice, otherwise a login request follows and its outcome comes back through
 * handlePermissionResponse. If quick-startup requests are blocked, the check is put off via
 * m_isRequestBlocking until onUnblockLoginRequest or onUnblockAll. Closing the notice, or going to
 * the background while an exit is pending, exits the app.
 */
package inca.app.handlers;

import bradavik.common.AppConstants;
import bradavik.common.app.AResource;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.Polaris;
import inca.app.protocol.SyncRequest;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.SyncResource;
import inca.app.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class PeriodicCheckHandler  implements IResponseListener, DialogListener {
	
	private long m_checkupStartTime;
	/**
	 * In seconds, and compared in onForeground against the time of the last started checkup.
	 */
	public int m_interval_time = 15;	//15 sec
	private TMDialog  m_deviceNeedRestartPopUp = null;
    private Polaris    m_app;
    public boolean     m_isRuning;
	/**
	 * Set once a change is found. After that, onUnblockAll and onBackground lead to an exit
	 * instead of another check.
	 */
	private boolean    m_exitWhenReady;
    private boolean    m_isRequestBlocking;
    
	 
    public PeriodicCheckHandler (Polaris app) {
    	m_app          		   = app;
    	this.m_isRuning        = false;
    	this.m_exitWhenReady   = false;
    	m_isRequestBlocking    = false;
    }
        
    public void initPeriodicCheck () {
 
    	// A second call while running does nothing, so a check is started at most once per
    	// handler.
    	if(m_isRuning == false) {
	    	m_isRuning             = true; 
	    	m_isRequestBlocking    = false;
			m_exitWhenReady        = false;
			performCheckup();
    	}
    }
    
	private void performCheckup() {
    	
    	// When blocked, the start time is not updated and the check waits for one of the unblock
    	// calls.
    	if (!m_app.isQuickStartupRequestBlocking()) {
    		m_checkupStartTime = m_app.m_sysServices.currentTimeMillis(); 
    		onResourcesCheck(this);
    	}
    	else {
    		m_isRequestBlocking = true;
    	}
	}    
	
    public void onForeground() {
    	
    	if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP")) {
	    	long currentTime = m_app.m_sysServices.currentTimeMillis();
	    	
	    	// Example: with a checkup at 100000 ms and an interval of 15, a foreground at 114000
	    	// is too early (115000 > 114000), and one at 115000 runs it.
	    	if (m_checkupStartTime + (m_interval_time * 1000) <= currentTime)  {
	    		performCheckup();
	    	}
    	}
    }
    
    public void onBackground() {
    	if (m_exitWhenReady == true) {
    		// Uses the same path as closing the notice, so the app exits without showing a dialog.
    		dialogClosed(null, null);
        }
    }
    
	/**
     * Sends the permission (login) request unless quick startup requests are blocked.
     */
    public void onPermissionCheck() {
	
    	if (!m_app.isQuickStartupRequestBlocking()) {
    	    if (m_app.isQuickStartupNotificationBlocking()) {
    			// The byte code chosen depends on whether quick-startup notifications are blocked.
    			m_app.getLoginHandler().sendLoginRequest((byte) 101, null);
    		}
    		else {
    			m_app.getLoginHandler().sendLoginRequest((byte) 102, null);
    		}
    	}
    	else {
    		// Sets the interval on the app's registered handler, so the next elapsed-time test in
    		// that handler's onForeground passes at once.
    		m_app.getPeriodicCheckHandler().m_interval_time = 0;
    	}	
    }
	
	/**
	 * send resources check request
	 */
	private void onResourcesCheck(IResponseListener listener)
	{
		AppConstants.time("syncResources start", true);
		int resourceCount = AResource.ALL_RESOURCES.length;
		Vector resources = new Vector(resourceCount);
		AppConstants.time("-preparing SyncResources", false);
		for (int i = 0; i < resourceCount; i++) {
			String resourceName = AResource.ALL_RESOURCES[i];
			// The voice theme resource is sent only when a current theme is set, and with that
			// theme as its "voice" subcategory. Every other resource is always included.
			if ("voice_themes".equals(resourceName))
			{
				if (!"".equals(AppSettings.getCrtVoiceTheme()))
				{
					SyncResource resource = new SyncResource(resourceName);
					resource.addSubcategory("voice", AppSettings.getCrtVoiceTheme());
					resources.addElement(resource);
				}
			}
			else
			{
				resources.addElement(new SyncResource(resourceName));
			}
		}
		AppConstants.time("+preparing SyncResources", false);
		SyncResource[] resourcesArray = new SyncResource[resources.size()];
		resources.copyInto(resourcesArray);
		SyncRequest syncRequest = new SyncRequest(resourcesArray,  // resources
													(byte) 1); // syncType
		syncRequest.m_project = AppSettings.s_projectName;
		syncRequest.m_language = AppSettings.s_uiLanguage;
		syncRequest.m_appVersion = AppSettings.V_softwareVersion;
		// A missing Build-Device property is sent as an empty string.
		syncRequest.m_device = m_app.getAppProperty("Build-Device") == null ? "" : m_app.getAppProperty("Build-Device");
		syncRequest.m_homeMCC = m_app.getAppServices().getCellData().m_homeMcc;
		syncRequest.m_homeMNC = m_app.getAppServices().getCellData().m_homeMnc;
		syncRequest.m_MCC = m_app.getAppServices().getCellData().m_mcc;
		syncRequest.m_MNC = m_app.getAppServices().getCellData().m_mnc;
		AppConstants.time("sending sync req", true);
		
		// This handler is passed as the listener, so the reply comes back through
		// responseReceived.
		m_app.getNetworkManager().sendRequest(syncRequest, listener, 10);
	}

	/**
	 * Checks whether resources had changed; if so, notifies the user that a restart is needed,
	 * otherwise continues with the permission check.
	 */
	private void parseVerifyResponse(byte[] data) {
		
		boolean isResourcesChanged = isResourcesChangedFromResponse(data);
		
		if (isResourcesChanged) {
			checkIfBlockedAndNotifyUser();
		}
		else { // check for permission
			onPermissionCheck();
		}
	}
	
	public void handlePermissionResponse(boolean isPermissionChanged) {
		
		// Ignored unless initPeriodicCheck has started the handler.
		if (m_isRuning == true) {
			if (isPermissionChanged) { 
				checkIfBlockedAndNotifyUser();
			}
		}
	}
	
	private void checkIfBlockedAndNotifyUser() {
		m_exitWhenReady = true;
		// The quick startup flag is cleared and the restart setting reset before the user is told.
		// If notifications are blocked, the exit waits for onUnblockAll or onBackground.
		m_app.unsetQuickStartupFlag();
		AppSettings.s_isNeedRestart = false;
		
		if (!m_app.isQuickStartupNotificationBlocking()) {
			notifyUser("", true);
		}
	}
	
	public void onUnblockLoginRequest() {
		
		if (m_isRequestBlocking) {
		
			m_isRequestBlocking = false;
			
			// no checkup while blocked by full login or before a login response exists
			if (m_app.m_isBlockedByFullLogin == false && m_app.getLoginHandler().isLastLoginResponseExist() == true) {
				performCheckup(); 
			}
		}
	}
	
	public void onUnblockAll() {
		
		// A pending exit takes priority over the deferred check.
		if (m_exitWhenReady) { // if we have to exit - exit, else unblock quick startup request.
			notifyUser("", true);
		}
		else if (m_isRequestBlocking) {
			
			m_isRequestBlocking = false;
			
			if (m_app.m_isBlockedByFullLogin == false && m_app.getLoginHandler().isLastLoginResponseExist() == true) {
				performCheckup(); 
			}
		}
	}
	
	public void notifyUser(String message, boolean show){
		
		if(message.equals(""))
		{
			message = Translator.getText(1888);
		}
		
		// Only one notice is ever created. Later calls do nothing while it exists, and with show
		// false the app exits at once.
		if(m_deviceNeedRestartPopUp == null) {
			if(show) {
				Command CMD_DEVICE_LOCATION_DISCLAIMER_OK = new Command(Translator.getText(1247), 100036);
				m_deviceNeedRestartPopUp = new TMDialog(message,CMD_DEVICE_LOCATION_DISCLAIMER_OK,null);
				m_deviceNeedRestartPopUp.addDialogListener(this);
				m_deviceNeedRestartPopUp.show();
			}
			else {
				m_app.exitImmediate(true, true);
			}
		}
	}
	
	/**
	 * 
	 * @param data:
	 * 	[([STRING] resourceName, [UTF] resourceLink, [SHORT] error_code), ... ] - List of resources that changed
	 *  [([STRING] resourceName, [INT] error_code, [UTF] msg) , ... ] - List of resources that fail to sync
	 * @return true if the resources had changed, and false otherwise.
	 */
	private boolean isResourcesChangedFromResponse(byte[] data) {
		boolean isChanged = false;

		// With auto sync off, the response is never parsed and nothing counts as changed.
		if (AppSettings.V_autoSync) {
			
			short resCount = 0;
			int errCount = 0;
			
			try {
							
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
				
				resCount = dataIn.readShort();  // res count
				if (resCount > 0) {
					String[] changedRes = new String[resCount];
					for (int i = 0 ; i < resCount; i++) {
						String resType = dataIn.readUTF(); 	// res type 
						dataIn.readUTF(); 					// res path
						dataIn.readShort();					// error_code
						
						changedRes[i] = resType;
					}
				}
				 
				errCount = dataIn.readShort();  // error count
				if (errCount > 0) {
					String[] errorRes = new String[errCount];
					for (int i = 0 ; i < errCount; i++) {
						String resType = dataIn.readUTF(); 	// res type 
						dataIn.readInt();					// error_code
						dataIn.readUTF();					// error message
					
						errorRes[i] = resType;
					}
				}
			
			} catch (Exception e) {}
			
			// Failed resources count as a change just like changed ones, e.g. 0 changed and 1
			// failed gives true.
			if(resCount != 0 || errCount != 0) {
				isChanged = true;
			}
		}
		
		return isChanged;
	}
		
	
	public void errorReceived(Request request, byte errorCode, String message) 
	{
	}

	public boolean responseReceived(Request request, byte type, byte[] chunk)
	{
		// Only type 15 chunks are parsed, and other types are accepted and ignored.
		if(type == 15) {
			parseVerifyResponse(chunk);
		}
		
		return true;
	}

	public void requestCancelled(Request request, boolean done) {
	}

	public void endOfResponse(Request request) {
	}

	public void dialogOpened(TMDialog dialog) {
	}

	public void dialogClosed(TMDialog dialog, Command command) {
		// Called both by the notice's OK command and by onBackground with null arguments, and in
		// both cases the app exits.
		m_app.exitImmediate(true, true);
	}
}
