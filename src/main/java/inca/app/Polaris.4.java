package inca.app;

import bradavik.common.AppConstants;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.gui.shared.SplashScreen;
import inca.app.gui.touch.screens.userSettings.KeySequenceHandlerDialog;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.interfaces.ILocationMoreInfoListener;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.protocol.LocationMoreInfoRequest;
import inca.app.protocol.ReverseGCRequest;
import inca.app.resources.Customization;
import inca.app.resources.ImageResource;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.Sounds;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Polaris extends Application implements IAlarmWaiter, IResponseListener,
		LanguageChangeListener, ITMDoRun, ActionListener, CallListener,
		IBacklightListener, IRemoteAPIListener, ISoundDataProvider, DialogListener, 
		ILocationSMSListener, IPositionListener
		 {
	

	static SplashScreen m_splashScreen;
	private static int SPLASH_NUM_STAGES = 22;
    
    public static int INIT_SYNC_REQ_SENT = 2;
    public static int INIT_BASIC_GUI = 3;

    private boolean m_needLanguageScreen = false;

    public CompleteInstallHandler m_installHdlr;
    
    public LocationRepository m_locationRepository;
    
    public boolean m_applicationIsUp = false;
    private int splashIndex = 0;

    /**
     * Storage manager, for accessing the DB
     */
    private IStoreManager m_pStoreManager;
    private IStoreManager m_pResourceStoreManager;
 
    public ISysServices m_sysServices ;

    private int m_timeToNextKeepAlive = 15000;
    
    private Vector m_rgcRequests;
    /**
     * some project really wants a specific language and doesn't want users to be asked etc. 
     */
    private String m_enforceLanguage = "";
    
    // flags the rebuilds we should do according to changed version numbers. 
    private int m_versionChanges = 0;
    public boolean m_quickStartup = false;

    // indices into a parsed version array, and the flags for changed version parts
    private byte VERSION_MAJOR_INDEX = 0, VERSION_MINOR_INDEX = 1, VERSION_BUILD_INDEX = 2;
    public int VERSION_MAJOR = 1, VERSION_MINOR = 2, VERSION_BUILD = 4;
    private String [] m_curVersion, m_jadVersion;

    private ILocationMoreInfoListener m_moreInfoListener;
	
    private Object m_initStateLock = new Object();
    private int m_initState;
	
	private static class ResourceSynchThread extends Thread {

		Polaris m_owner;

		public ResourceSynchThread(Polaris owner) {
			super("res_synch");
			m_owner = owner;
		}
		public void run() {
			AppConstants.time("res_synch.run",false);
			m_owner.m_installHdlr = new CompleteInstallHandler(m_owner);
			if (AppSettings.s_uiLanguage.length() < 1) {
				// no language stored yet - fill in the default one
				m_owner.setDefaultLang();
			}
				
			AppConstants.time("-syncResources",false);

			int status = m_owner.m_installHdlr.syncResources(AppSettings.s_uiLanguage, AppSettings.s_uiLangVoice);

			AppConstants.time("+syncResources",false);
			// startRun and the error dialog both need the basic GUI, so wait for it.
			m_owner.waitForInitState(INIT_BASIC_GUI);
			// Status 1 and 4 end in the exit dialog; any other status continues startup.
			if ((status != 1) && (status != 4)) {
				m_owner.startRun();
			} else {
				m_owner.showStartUpErrorExitDialog(269);
			}
		}
	}
	
	private int getVersionChanges() {
		
		// flag 'different', we'll evaluate it further
		int verChanges = 	  VERSION_MAJOR | VERSION_MINOR | VERSION_BUILD;
		String newVer = AppSettings.V_softwareVersion;

		try {
			// Opened without creating. Record 1 holds a format int; only format 0 has the version
			// string in record 2.
			IStore rs = m_pStoreManager.openRecordStore("version", false);
			if (rs != null) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				int dataVersion = dis.readInt(); dis.close();
				if (dataVersion == 0) {
					data = rs.getRecord(2);
					ByteArrayInputStream bais2 = new ByteArrayInputStream(data);
					DataInputStream dis2 = new DataInputStream(bais2);
					String oldVer = dis2.readUTF(); dis2.close();
					verChanges = compareVersions(oldVer, newVer); 
				}
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// DeletedRecord etc. Any error here shouldn't prevent us from loading
		}
		return verChanges;
	}
	
	// return flags for changed version numbers
	private int compareVersions(String version1, String version2) {
		int m = 0;
		m_curVersion = parseVersion(version1);
		m_jadVersion = parseVersion(version2);

		// Parts are compared as strings, so "05" and "5" count as changed.
		if (!m_curVersion[VERSION_MAJOR_INDEX].equals(m_jadVersion[VERSION_MAJOR_INDEX]))
			m |= VERSION_MAJOR;		
		if (!m_curVersion[VERSION_MINOR_INDEX].equals(m_jadVersion[VERSION_MINOR_INDEX]))
			m |= VERSION_MINOR;
		if (!m_curVersion[VERSION_BUILD_INDEX].equals(m_jadVersion[VERSION_BUILD_INDEX]))
			m |= VERSION_BUILD;
		return m;
	}
	
	// separate version string into an array of major, minor, build
	private String[] parseVersion(String version) {
		// Assumes a one-character minor part right after the first dot and one separator before
		// the build. For example, "5.4.12" gives major "5", minor "4" and build "12". A version
		// with no dot makes substring throw.
		String [] parsed = new String[3];
		int index = version.indexOf('.');
		parsed[VERSION_MAJOR_INDEX] = version.substring(0, index);
		parsed[VERSION_MINOR_INDEX] = version.substring(index + 1, index + 2);
		parsed[VERSION_BUILD_INDEX  ] = version.substring(index + 3);
		return parsed;
	}
	
	public void deleteRMS(boolean deleteID) {
		// Resource stores go first, then the main stores.
		deleteStores(getResourceStoreManager(), getResourceStoreManager().listRecordStores());
	    deleteStores(getStoreManager(), getStoreManager().listRecordStores());
		if (deleteID) {
			// Only with deleteID: the stored ID is reset and the application exits at once.
			AppSettings.s_rmsID = -1;
			exitImmediate(true);
		}
	}
	private void deleteStores(IStoreManager pStoreManager, String[] stores) {
		if (stores == null)
			return;
		for (int i=0; i<stores.length; i++) {
			if (stores[i] != null) {
				// Any open handle is force-closed before the delete. Null entries are skipped,
				// which is how callers keep stores.
				IStore rc = pStoreManager.openRecordStore(stores[i],false);
				if (rc != null) {
					rc.forceCloseRecordStore();
				}
				pStoreManager.deleteRecordStore(stores[i]);
			}
		}
	}
	/////////////////////////////// REGION : Reverse Geocoding ///////////////////////////////

    public void reverseGeoCode(Location loc) {
    	reverseGeoCode(loc, null);
    }

    public void reverseGeoCode(Location loc, IReverseGeoCodingListener listener) {
        // Avoid sending double requests for the same location
        int size = m_rgcRequests.size();
        boolean sendRequest = true;
        for (int i = 0; i < size; i++) {
            ReverseGCRequest tmpRequest = (ReverseGCRequest) m_rgcRequests.elementAt(i);
            if (sendRequest && tmpRequest.m_loc.getClientID().equals(loc.getClientID())) {
                sendRequest = false;
                break;
            }
        }
        if (sendRequest) {
            ReverseGCRequest request = new ReverseGCRequest(loc, listener);
            m_rgcRequests.addElement(request);
            getNetworkManager().sendRequest(request, this, 50);
        }
    }
    
    public void getLocationMoreInfo(Location loc) {
		// Callers must check hasMoreInfo first, or this throws IllegalArgumentException.
		if (!loc.hasMoreInfo()) {
			throw new IllegalArgumentException("No more info for location");
		}
		getNetworkManager().sendRequest(new LocationMoreInfoRequest(loc), this, 50);

    }
    public void setLocationMoreInfoListener(ILocationMoreInfoListener listener) {
    	m_moreInfoListener = listener;

    }
    
    public void endOfResponse(Request request) {
        // nothing
    }
    
    public void requestCancelled(Request request, boolean resend) {
        // nothing
    }
    
    public void errorReceived(Request request, byte errorCode, String errorString) {
    	// Only more-info (28) and reverse-geocode (10) errors are handled; other request types are
    	// ignored.
    	if (request.getType() == 28) {
    		LocationMoreInfoRequest moreInfoRequest = (LocationMoreInfoRequest) request;
    		if(m_moreInfoListener != null) {
    			m_moreInfoListener.onMoreInfoError(moreInfoRequest.m_location, errorCode, errorString);
    		}
    		return;
		}
    	if (request.getType() == 10) {
	        ReverseGCRequest rgcRequest = (ReverseGCRequest)request;
	        m_rgcRequests.removeElement(rgcRequest);
	
	        // these error codes are treated like a resolved location
	        if ((errorCode == -10) ||
	            (errorCode == -12)) {
	            m_locationRepository.onRevGeoCode(rgcRequest);
	            if (rgcRequest.m_listener != null) {
	                rgcRequest.m_listener.onRevGeoCode(rgcRequest.m_loc);
	            }
	        } else {
	            m_locationRepository.onRevGeoCodeError(rgcRequest.m_loc, errorCode, errorString);
	            if (rgcRequest.m_listener != null) {
	                rgcRequest.m_listener.onRevGeoCodeError(rgcRequest.m_loc, errorCode, errorString);
	            }
	        }
    	}
    }
    
    public boolean responseReceived(Request request, byte type, byte[] chunk) {
        if (type == 14){
            ReverseGCRequest rgcRequest = (ReverseGCRequest)request;
            m_rgcRequests.removeElement(rgcRequest);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
            boolean success = true;
            // keep the original coordinates, reading the response overwrites them
            Location location = rgcRequest.m_loc;
            // Saved before read() and put back after it, so the response cannot move the point or
            // its bounds. m_isResolved is set only when the read succeeds.
            int lat = location.m_latitude;
            int lon = location.m_longitude;
            int topLat = location.m_topLat;
            int bottomLat = location.m_bottomLat;
            int leftLon = location.m_leftLon;
            int rightLon = location.m_rightLon;
            long xyMixels = location.m_xyMixels;
            try {
                location.read(dis);
                location.m_latitude = lat;
                location.m_longitude = lon;
                location.m_topLat = topLat;
                location.m_bottomLat = bottomLat;
                location.m_leftLon = leftLon;
                location.m_rightLon = rightLon;
                location.m_xyMixels = xyMixels;
                location.m_isResolved = true;
            } catch (IOException e) {
                success = false;
            }
            // On a read failure neither the repository nor the listener hears of it. The request
            // is already out of m_rgcRequests, so a later call for the same location sends again.
            if (success) {
                m_locationRepository.onRevGeoCode(rgcRequest);
                if (rgcRequest.m_listener != null) {
                    rgcRequest.m_listener.onRevGeoCode(rgcRequest.m_loc);
                }
            }
        } else if (type == 46) {
			LocationMoreInfoRequest moreInfoRequest = (LocationMoreInfoRequest) request;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
        	Location loc = moreInfoRequest.m_location;
			try {
				loc.read(dis);
				// we want to consider each just one time
				loc.m_locationParamsHash.remove("MINF");
				if (m_moreInfoListener != null)
					m_moreInfoListener.onMoreInfo(loc);
			} catch (IOException e) {
				e.printStackTrace();
				if (m_moreInfoListener != null)
					m_moreInfoListener.onMoreInfoError(loc, (byte) -2, e.getClass().getName());
			}
        } else if (type == 35) {
        	// delay to the next keep alive, in minutes
        	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
        	try {
        		// readByte is signed, so the delay ranges from -128 to 127 minutes; 5 gives 300000
        		// ms.
        		m_timeToNextKeepAlive = dis.readByte() * 1000 * 60;
        		IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
        		dis.close();
        	} catch (Exception ex) {
        		// An unreadable chunk falls back to a 15000 ms alarm but leaves
        		// m_timeToNextKeepAlive unchanged.
        		IncaTimer.setAlarm(10, this, 15000);
        	}
        }
        // Always true, whatever the type.
        return true; // let the NetworkManager send other responses and 
                     // lines available to any other client
    }
	

    ///////////////////////////////////////  Init Methods /////////////////////////////////////////

    private void initStoreManagers() {
    	// AppSettings needs the store manager before any settings load.
    	m_pStoreManager = m_sysServices.getStoreManager();

        AppSettings.setStoreManager(m_pStoreManager);
        m_pResourceStoreManager = m_sysServices.getResourceStoreManager();
        IncaResourceManager.initialize(m_pResourceStoreManager, m_sysServices);
    }

    public void setSplashNextMessage(int step) {
    	if (m_applicationIsUp == false) {
    		splashIndex += step;
	    	// Percentage of SPLASH_NUM_STAGES plus jitter from the clock. With splashIndex 11 and
	    	// step 1, p is 50 and r is 0..3, so 49..52 is shown.
	    	int p = (splashIndex * 100) / SPLASH_NUM_STAGES;
	    	
	    	int r = (int)(System.currentTimeMillis());
	    	r = r % (2*(step+1));
	    	// % keeps the sign of the clock value, which can be negative after the int cast.
	    	if (r < 0) {
	    		r=-r;
	    	}
	    	p = (int)p - step + r;
	    	
	        m_splashScreen.setSplashMessage(p);
    	}
    }

    private void releaseResources(){
    	IncaResourceManager resMgr = IncaResourceManager.getInstance();
    	if (resMgr != null){
    		ImageResource image = resMgr.getImages();
    		if ( image != null && image.isStoreOpen() ){
    			image.release();
    		}
    		Sounds sound = resMgr.getSounds();
    		if ( sound != null && sound.isStoreOpen() ){
    			sound.release();
    		}
    	}
    }
    
  	private void initBBTransportSpecific() {    	
    }

	public void overrideSettings() {
	}
	
	private void loadAppSettings() {
		int jarMajor = -1, jarMinor = -1;
		if (m_jadVersion != null && m_jadVersion[VERSION_MAJOR_INDEX] != null)
			jarMajor = Integer.parseInt(m_jadVersion[VERSION_MAJOR_INDEX]);
		if (m_jadVersion != null && m_jadVersion[VERSION_MINOR_INDEX] != null)
			jarMinor = Integer.parseInt(m_jadVersion[VERSION_MINOR_INDEX]);
		int curMajor = -1, curMinor = -1;
		if (m_curVersion != null && m_curVersion[VERSION_MAJOR_INDEX] != null)
			curMajor = Integer.parseInt(m_curVersion[VERSION_MAJOR_INDEX]);
		if (m_curVersion != null && m_curVersion[VERSION_MINOR_INDEX] != null)
			curMinor = Integer.parseInt(m_curVersion[VERSION_MINOR_INDEX]);

		// True only when the minor part changed from 5.x with x below 4 to 5.y with y of 4 or
		// more, for example 5.3 to 5.4.
		boolean upgradeTo540 =
				((m_versionChanges & VERSION_MINOR) != 0) && 
				(curMajor == 5 && curMinor != -1 && curMinor < 4) && 
				(jarMajor == 5 && jarMinor >= 4); 
		
		boolean upgradeTo600 =
			((m_versionChanges & VERSION_MAJOR) != 0) && (curMajor == 5) && (jarMajor == 6);

		// A major change other than 5 to 6 wipes every store in both managers. The 5.4 upgrade and
		// any other minor or 5-to-6 change delete only resource stores, keeping "Inca_settings"
		// and "version".
		if (((m_versionChanges & VERSION_MAJOR) != 0) &&
			 (upgradeTo600 == false) 		) 
		{
			AppSettings.rmsLoad(false);  // try load (just for the RS)
			deleteRMS(false);
			AppSettings.initializeRecordStore(null, "Major version change - deleting RMS");
			saveVersion();
		} else {
			if (upgradeTo540 == true) {
				String[] recList = null;
				recList = getResourceStoreManager().listRecordStores();
				for (int i=0; i<recList.length; i++) {
					if		(("Inca_settings".equals(recList[i])) ||
							 ("version".equals(recList[i]))
							 ) // don't delete settings and version #s
						recList[i] = null;
				}
				deleteStores(getResourceStoreManager(), recList);
				AppSettings.rmsLoad(false);  // try load (at least for the RS)
				AppSettings.initializeRecordStore(null, "Upgarde to 5.40 version change - deleting RMS");
				saveVersion();
				
			}
			else if (((m_versionChanges & VERSION_MINOR) == 0) &&	
					(upgradeTo600 == false) 		)
			{   
				AppSettings.rmsLoad(true);
			} else {
				String[] recList = null;
				recList = getResourceStoreManager().listRecordStores();
				for (int i=0; i<recList.length; i++) {
					if		(("Inca_settings".equals(recList[i])) ||
							 ("version".equals(recList[i]))
							 ) // don't delete settings and version #s
						recList[i] = null;
				}
				deleteStores(getResourceStoreManager(), recList);
				
				AppSettings.rmsLoad(true);
				saveVersion();
			}
		}
		
	}
	
  	/**
  	 * Creates the network manager, starts the resource sync thread if needed
  	 * and builds the basic GUI.
  	 */
  	public void finishBasicInit() {
  		// network manager has to be started before sync() request is send/received!
  		initNetworkManager();

		boolean synchThreadStarted = false;
        // The sync thread runs only without a major change, with autoSync on and without quick
        // startup. A major change syncs later through setLanguageAndSync.
        if (((m_versionChanges & VERSION_MAJOR) == 0) &&
            (AppSettings.V_autoSync == true) && 
            (m_quickStartup == false)			) {
  			AppConstants.time("start res_synch thread", false);
  			// sync runs in another thread, in parallel; wait until its request is sent
        	new ResourceSynchThread(this).start();
  			synchThreadStarted = true;
  			// Blocks until the state reaches INIT_SYNC_REQ_SENT.
  			waitForInitState(INIT_SYNC_REQ_SENT);
        }

  		AppConstants.time("-postSyncInit");
  		postSyncInit();
  		AppConstants.time("+postSyncInit");
  		
  		AppConstants.time("-initGuiBasic");
  		initGuiBasic();
  		AppConstants.time("+initGuiBasic");
  		
    	Params.m_UseNewLoginProtocols = IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP");

  		// Releases the sync thread, which waits for INIT_BASIC_GUI before startRun or its error
  		// dialog.
  		setInitState(INIT_BASIC_GUI);
  		
  		// Tile storage is rebuilt when the major version or the sub-division factor changed, and
  		// the tiling limits are reset with it.
  		if (((m_versionChanges & VERSION_MAJOR) != 0) ||
  				(AppSettings.s_tileSubDivFactor != AppConstants.TILE_SUB_DIV_FACTOR)) {
  			deleteTileStorage();
  			AppSettings.s_tileSubDivFactor = AppConstants.TILE_SUB_DIV_FACTOR;
  			AppSettings.s_tilingStorageMaxNumOfSuperTiles = AppConstants.STORAGE_MAX_NUM_OF_SUPER_TILES;
			AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_SUPER_TILES_TO_WRITE;
			AppSettings.s_tilingStorageMinNumOfTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_TILES_TO_WRITE;
  			AppSettings.m_bNeedSave = true;
  		}
  		if ((m_versionChanges & VERSION_MAJOR) != 0) {  
  			// version change may mean that navi was completely changed, so don't rely on navi continuing.
  			AppSettings.s_isDuringNavigation = false;
  			setLanguageAndSync();
  		} else {
  			// When the sync thread runs it calls startRun itself.
  			if (!synchThreadStarted) {
  				startRun();
  			}
  		}
  	}

  	/**
  	 * Sets the initialization stage
  	 * @param state
  	 */
  	public void setInitState(int state) {
  		// States only move forward; a lower or equal state is ignored.
  		if (state > m_initState) {
  			synchronized (m_initStateLock) {
  	  			if (state > m_initState) {
  	  				AppConstants.time("set init state " + state, true);
  	  				if (state == 4) {
  	  					// up the progress animation on the splash screen
  	  	        	    setSplashNextMessage(2);
  	  				}
  	  				m_initState = state;
  	  				// notify wakes a single waiter.
  	  				m_initStateLock.notify();
  	  			}
  			}
  		}
  	}

  	public int waitForInitState(int state) {
  		if (m_initState >= state) {
  			AppConstants.time("init state is ready " + state, false);
  			return m_initState;
  		}
  		synchronized (m_initStateLock) {
  			if (m_initState < state) {
  				AppConstants.time("-wait for init state " + state, false);
  				try{
  					// Waits only once, not in a loop. An interrupt, or a notify for an earlier
  					// state, returns here with m_initState still below the requested state, so
  					// callers get the actual state back.
  					m_initStateLock.wait();
  				} catch (InterruptedException ex1){
  					
  				}
  				AppConstants.time("+wait for init state " + state, false);
  			}
  			return m_initState;
  		}
  	}
  	
	private void setLanguageAndSync() {
		int projLangMode = IncaResourceManager.getInstance().getCustomization().getInt("MULTI_LANGUAGE_MODE");
  			if (AppSettings.V_autoSync == true) {
  	  			// Mode 2 uses the device language and falls back to the language screen when none
  	  			// is found. Mode 0 always shows it, and other modes use the default.
  	  			if (projLangMode == 2) {
  	  				// language taken from the phone
  	  				AppSettings.s_uiLanguage = this.detectDeviceLanguage();
  	  				if (AppSettings.s_uiLanguage == null) {
  	  	  				m_needLanguageScreen = true;
  	  	  			}
  	  			} else if (projLangMode == 0) {
  	  	  			m_needLanguageScreen = true;
  	  			} else {
  	  				setDefaultLang();
  	  			}
  			} else {
  				setDefaultLang();
  			}
  		
  			if (m_needLanguageScreen) {
  				// do the whole show in a separate thread
  				callSeriallySafe(new TMRunnable(0, this, null));  
  			} else {
  				// Without autoSync the status stays 0, which onLanguageChange treats as success.
  				int status = 0;
  				if (AppSettings.V_autoSync == true) {
  					m_installHdlr = new CompleteInstallHandler(this);
  					status = m_installHdlr.syncResources(AppSettings.s_uiLanguage, null);
  				} 
  				AppSettings.m_bNeedSave = true;
  				// keep full screen in the "no connection" dialog.
  				if (ScreenManager.isDialogDisplayed()) {
  					ScreenManager.getCurrentDialog().getScreen().removeAllCommands();
  				}
  				onLanguageChange(status);
  			}
  	}
  	

  	private void setDefaultLang()
  	{
		Customization customization = IncaResourceManager.getInstance().getCustomization();
  		
  		if (customization.isTrue("SET_LANG_ACCORDING_TO_MCO") == true) {
  			// An enforced language wins over the user-based choice, and no language screen is
  			// shown.
  			if (!m_enforceLanguage.equals("")) {
  				AppSettings.s_uiLanguage = m_enforceLanguage;
  			} else if(this.isOUKUser())
  				AppSettings.s_uiLanguage = "enuk";
  			 else
  				AppSettings.s_uiLanguage = "fr";
  			m_needLanguageScreen = false;
  		} else {
  			String defaultLang = customization.getCustomizationField("FIRST_LANGUAGE");
  			AppSettings.s_uiLanguage = defaultLang;
  			Logger.info("Multilang mode, setting default project language = " +AppSettings.s_uiLanguage );
  		}
  		// The build version setting is filled from customization only while still empty.
  		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_ORANGE_VERSIONING") 
  				&& AppSettings.s_orangeBuildVersion.equals(""))
  		{
  			AppSettings.s_orangeBuildVersion = IncaResourceManager.getInstance().getCustomization().getCustomizationField("ORANGE_VERSION_JAVA_TOUCH");
  			AppSettings.m_bNeedSave = true;
  		}
	}
  	public void showStartUpErrorExitDialog(int displayTxt){
		ScreenManager.disposeDialog();
		KeySequenceHandlerDialog exitDialog = new KeySequenceHandlerDialog();
		exitDialog.show(Translator.getText(displayTxt), null, getExitCommand(false));
  	}
  	
  	public void showSyncWaitDialog(int displayTxt){
  		// done serially, so only one modal dialog can be displayed
  		Integer n = new Integer(displayTxt);
  		callSeriallyAndWaitSafe(new TMRunnable(1, this, n));
  	}

	public void onLanguageChange(int status) {
		m_installHdlr = null;
		// 0 and 3 succeed: the version is saved before startRun. The other statuses show the
		// language screen flow when it was needed, otherwise the exit dialog.
		if ((status == 3) ||
			(status == 0)      )
		{
			saveVersion();
			startRun();
		} 
		else if ((status == 2) ||
				 (status == 1)               )
		{
			if (m_needLanguageScreen)
				callSeriallyAndWaitSafe(new TMRunnable(2, this, null));
			else
				showStartUpErrorExitDialog(269);
		} else {
			if (m_needLanguageScreen)
				callSeriallyAndWaitSafe(new TMRunnable(3, this, null));
			else {
				showStartUpErrorExitDialog(269);
			}
		}
	}

	public void onVoiceChange(int status) {
	}
}
