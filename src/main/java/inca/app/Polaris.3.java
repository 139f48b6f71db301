package inca.app;
import bradavik.common.ITilesStorage;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.location.Location;
import bradavik.common.repository.Segment;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.events.DialogListener;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.misc.GenericOptionsPopup;
import inca.app.gui.touch.screens.misc.WidgetSetDialog;
import inca.app.gui.touch.screens.planning.RouteLoaderDialog;
import inca.app.gui.touch.screens.planning.RoutePlannerScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.interfaces.IRouteLoaderScreen;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.storage.PersistentCarouselStore;
import inca.app.storage.TilesStorage;
import inca.app.utils.UserEntries;
import inca.common.IPolaris;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.mapping.ITilingEngine;
import inca.engines.mapping.TilingEngine;
import inca.engines.navigation.AvoidData;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import inca.engines.navigation.RoutePreferences;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import widgets.CarouselWidget;
import widgets.EmptyWidget;

public class Polaris extends Application implements IAlarmWaiter, IResponseListener,
        LanguageChangeListener, ITMDoRun, ActionListener, CallListener, IBacklightListener,
        IRemoteAPIListener, ISoundDataProvider, DialogListener, ILocationSMSListener, IPositionListener {

	public ISysServices m_sysServices;
    public PositionEngine m_posEngine;
    public NavigationEngine m_navEngine;
    public LocationRepository m_locationRepository;
    
    private IAppServices m_pAppServices;
    private IStoreManager m_pStoreManager;

    public NavController m_navController;
    public boolean m_navigationIsActive = false, m_isBrowsingMode, m_overviewMapShowAllRoute;
    
    private int m_widgetSetDialogTimeout;

    public UserEntries m_userEntries;
    public PersistentCarouselStore m_carouselStore;

    public byte m_navType;
    public String m_navInstructionMessage;

    public IRouteLoaderScreen m_routeLoaderListenner;
    
    private GenericResponseListener m_genericResponseListener;
    
    public Vector m_searchStack;
    public boolean m_manualNavSuggestedRealNav = true;
    public boolean m_bSearchStackFinished = false;
    public boolean m_resultsOnMapOpenedFromSearchScreen = true;
    
    private byte m_lastNavType;
    public boolean m_isShuttingDown;

    private Object m_rmsFlushLock = new Object();

    public void popFromSearchStack(AScreen screen){
    	if(! m_bSearchStackFinished){
        	// Once the stack is finished it is frozen, and screens are not removed.
        	m_searchStack.removeElement(screen);
    	}
    }
  
    public boolean isLastSearchResultAvailable(){
        return m_searchStack.size() > 0;
    }

    /**
     * shows search results screen(s it is supposed that one screen (search results side menu) is in ScreenManager,
     * all others are initialized but not pushed in. So we push these screens
     * and then show the last screen
     */
    public void showSavedSearchStack(){
    	AScreen scr;
    	// All entries except the last are pushed, and the last is shown on top. An empty stack
    	// does nothing.
    	for (int i = 0; i < m_searchStack.size() - 1 ; i++){
    		scr = (AScreen) m_searchStack.elementAt(i);
    		if (scr != null){
    			ScreenManager.push(scr);
    		}
    	}
    	if (m_searchStack.size() > 0){
    		scr = (AScreen) m_searchStack.elementAt(m_searchStack.size() - 1);
    		scr.show();
    	}
    	if(m_resultsOnMapOpenedFromSearchScreen){
    		m_bSearchStackFinished = false;
    	}
    }
    
    public String startNavigate(){
    	Images.freeRAM();
		IncaResourceManager.getInstance().getCTemplates().freeRAM();
		ResourceFiles.freeRAM();
    	TilingEngine.s_instance.freeRAM();
    	UIManager.getInstance().freeRAM();
    	// Caches are released before the route is computed.
    	System.gc();

    	String error;

    	error = navigateTouch();
    	
    	// A null result also covers the cases where a popup or the route planner was shown
    	// instead.
    	if (error == null){
    		// Save state only in the event of success.
    		saveState(false);
    	}
		return error;
    }
    
    private String navigateTouch(){
    	String error;
		// check the permissions
		if (((!AppSettings.V_pedestrianPermit) && (m_navType == 11)) ||
			((!AppSettings.V_inCarPermit) && (m_navType == 10)) ||
			((!AppSettings.V_simulatePermit) && ((m_navType == 17) || (m_navType == 16))) ||
		    (!AppSettings.V_trafficPermit && ((m_navType == 12) || (m_navType == 13)))) {
			// not permitted: show the options popup instead
			AScreen scrn = ScreenManager.current();
			GenericOptionsPopup genrGenericOptions = new GenericOptionsPopup ((byte) 1, this, scrn, null);
			scrn.setPopup(genrGenericOptions);
			return null;
		}// end - if permitted
		m_routeLoaderListenner = null;
		
		Location origin = m_locationRepository.m_currOrigin;
		Location destination = m_locationRepository.m_currDestination;
		if (destination == null) {
			throw new IllegalArgumentException("locationRepository.m_currDestination is null. we can't start navigation when the destination is null!!");
		}
		// A previous simulated route (types 16 and 17) left the position engine in demo mode. It
		// is switched off before the new start. The last type stays 0 unless this start succeeds.
		if (m_lastNavType == 16 || m_lastNavType == 17){
			m_posEngine.demoMode(false);
		}		
		m_lastNavType = 0;
		GPSPacket packet = m_navEngine.getValidGpsPacketForNavigation();
		// Manual navigation suggests real navigation only when a usable GPS fix exists.
		m_manualNavSuggestedRealNav = packet != null;
		if (origin == null){
			if (packet == null) {
				// With no origin and no fix, types 10, 11, 14 and 15 stop any active route and
				// open the route planner so the user can pick an origin. Type 10 passes mode 1 and
				// the others pass mode 2.
				if (m_navType == 10 ||
					m_navType == 11 ||
					m_navType == 14 ||
					m_navType == 15)						
				{
					if (m_navigationIsActive){
						stopNavigateConfirmed(false);
						ScreenManager.popAll();
						popToMainScreen(true);
					}
					RoutePlannerScreen scrn = (RoutePlannerScreen) getScreen(523);
					scrn.show(destination, (m_navType != 10) ? (byte) 2 : (byte) 1);
					return null; // Escaping and specifying origin for the route
				}

				// Other types fail, and the message depends on whether the GPS is disconnected.
				error = (m_posEngine.gpsDisconnected()) ? Translator.getText(1096) : Translator.getText(56);
				return error;
			}
			origin = new Location(packet);
			m_locationRepository.setNewOrigin(origin);
		}
		// This check runs again once the origin is known. A refusal here keeps the origin stored
		// above. Returning null still makes startNavigate save state.
		if (((!AppSettings.V_pedestrianPermit) && (m_navType == 11)) ||
			((!AppSettings.V_inCarPermit) && (m_navType == 10)) ||
			((!AppSettings.V_simulatePermit) && ((m_navType == 17) || (m_navType == 16))) ||
			(!AppSettings.V_trafficPermit && ((m_navType == 12) || (m_navType == 13))))
		{
			// not permitted: show the options popup instead
			AScreen scrn = ScreenManager.current();
			GenericOptionsPopup genrGenericOptions = new GenericOptionsPopup((byte) 1, this, scrn, null);
			scrn.setPopup(genrGenericOptions);
			return null;
		}// end - if permitted
			
		// An origin equal to the destination is an error, and the engine is not started.
		if (origin.m_latitude == destination.m_latitude && origin.m_longitude == destination.m_longitude){
			error = (Translator.getText(142));
		} else {
			// fill in the route preferences from the settings
			RoutePreferences prefs = new RoutePreferences();
			prefs.m_algorithm = 		AppSettings.s_routeAlgoritm;
			prefs.m_distanceUnits = 	AppSettings.s_units;
			// Street names are spoken only when no voice theme is selected.
			prefs.m_sayStreetNames = 	AppSettings.s_sayStreetNames && AppSettings.getCrtVoiceTheme().equals("");
			prefs.m_avoids = 			createAvoidsVector();
			prefs.m_showPoi = 			AppSettings.s_bShowPOIs;
			prefs.m_speedCamAware = 	 	AppSettings.s_speedCamAware &&
										(AppSettings.V_speedCamPermit || AppSettings.V_hasRoadIncidents);
			if (prefs.m_speedCamAware) {
			    prefs.m_speedCamTypes = IncaResourceManager.getInstance().getIncidents().getIncidentIdsForRouting(AppSettings.s_suppressedRoadIncidents);
			}
			// The develop flag turns traffic off regardless of the permit.
			prefs.m_trafficAware =      AppSettings.s_developDisableTraffic ? false : (AppSettings.V_trafficPermit);
		    prefs.m_safetyCarsAware =   AppSettings.V_hasSafetyCars && AppSettings.s_displaySafetyCars;
		    prefs.m_speedLimitAware =   AppSettings.V_speedLimitEnabled && AppSettings.s_displaySpeedLimit;
			prefs.m_autoRouteUpdate = 	AppSettings.s_autoRouteUpdate;
			
			//  Activation of the navigation engine
			if (m_navigationIsActive) {
				stopNavigateConfirmed(false);
				popToMainScreen(true);
			}
			m_navInstructionMessage = null;
			error = null;
			// The route is marked active before the engine call.
			m_navigationIsActive = true;
			String navId = createNewRouteId();
			int rc = m_navEngine.startNavigate(origin, destination, prefs, m_navType, navId);
			if (rc < 0){
				error = "Unexpected Navigation Engine error, code=" + rc;
			} else {
				clearSavedSearchStack();
				// Types 10, 16, 12 and 13 show the whole route on the overview map and use the
				// in-car loader dialog.
				if ((m_navType == 10) || (m_navType == 16) ||
				    (m_navType == 12) || (m_navType == 13)){
					m_overviewMapShowAllRoute = true;
					initCommunityTipForNav();
					showRouteLoaderDialogTouch(true);
				} else {
                    showRouteLoaderDialogTouch(false);
				}
				// The route is registered under the same id passed to the engine.
				registerNewRoute(origin, destination, navId);
				m_lastNavType = m_navType;
				sendNavigationAdvertiseReport(m_navType, destination);
			}
		}
		
		return error;
    }

	private void initCommunityTipForNav(){
	    AppSettings.V_communityShowReportsOnOverviewMap = AppSettings.getCommunityShowReportsOnMap();
	    // Reports are forced on for the route, and a reset is flagged so stopNavigateConfirmed can
	    // restore the user's choice.
	    if(!AppSettings.V_communityShowReportsOnOverviewMap){
	         AppSettings.V_communityResetShowReportsOnMapAfterNav = true;
	         AppSettings.setCommunityShowReportsOnMap(true);
        }
	}
	
    private void sendNavigationAdvertiseReport(int navType, Location destination) {
        // Types 12 and 13 send no report.
        switch (navType){
	    case 10:
	    case 14:
	    case 16:	        
        	AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(destination, AdvertisingReportsHandler.AD_ACTION_ROUTE_NAV);
	        break;
	    case 11:
	    case 15:
	    case 17:
        	AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(destination, AdvertisingReportsHandler.AD_ACTION_ROUTE_PED);
	        break;
        }                            
    }
    
    public void showRouteLoaderDialogTouch(boolean inCar){
				
		AScreen lastScreeen = ScreenManager.current();
		if (lastScreeen instanceof AMapScreen){
			((AMapScreen)lastScreeen).removeLocBubble(false,true);
		}
		RouteLoaderDialog rld = new RouteLoaderDialog(this, inCar);
		// The dialog receives route loading events until the next start clears this field.
		m_routeLoaderListenner = rld;
		rld.show();
		// Blocking state 2 stays set until stopNavigateConfirmed clears it.
		setQuickStartupBlockingState((byte) 2, true);
	}
    
    public static boolean hasDrivePermissions() {
        // Either the in-car permit or the simulate permit is enough.
        return AppSettings.V_inCarPermit || AppSettings.V_simulatePermit;
    }
        
    
	private String createNewRouteId() {
		// Despite the name, this is milliseconds since the epoch.
		long utcSecs = System.currentTimeMillis();

		// The route id combines the user's RMS id with the current time
		String idSpec = String.valueOf(AppSettings.s_rmsID) + "@" + String.valueOf(utcSecs);

		return( idSpec );
    }
    
    public void stopNavFlow(boolean isDayMode){
    	Command STOP_NAVIGATION_CONFIRMED_COMMAND = new Command(Translator.getText(330), 100023);	
    	// The confirm command (id 100023) is sent back to this object as the listener.
    	TMDialog stopNavDialog = new TMDialog(Translator.getText(525), STOP_NAVIGATION_CONFIRMED_COMMAND, TMDialog.getDialogCommand(3));
		stopNavDialog.setCommandListener(this);
		stopNavDialog.dayModeChanged(isDayMode);
		stopNavDialog.showPacked();
    }
    
    public void stopNavigateConfirmed(boolean startEndNavFlow) {
    	this.m_navigationIsActive = false;
    	this.m_isBrowsingMode = false;
    	Images.freeRAM();
		IncaResourceManager.getInstance().getCTemplates().freeRAM();
		ResourceFiles.freeRAM();
		m_navController.onStopNavigate();
    	m_navEngine.stopNavigate();
    	if(startEndNavFlow){
    	    AppSettings.V_communityShowReportsOnOverviewMap = true;
	        // This undoes the change made by initCommunityTipForNav.
	        if(AppSettings.V_communityResetShowReportsOnMapAfterNav){
    	        AppSettings.V_communityResetShowReportsOnMapAfterNav = false;
    	        AppSettings.setCommunityShowReportsOnMap(false); 
    	    }
    	    AppSettings.setCommunityShowReportsOnMap(AppSettings.getCommunityShowReportsOnMap());
            if (m_navInstructionMessage == null){
                // The message is non-null from here on.
                m_navInstructionMessage = "";
            }
            // The runnable runs on the UI thread, and this call waits for it to finish.
            callSeriallyAndWaitSafe(new TMRunnable(11,this,null));
    	} else{
            clearMapAfterNav();
    	}
        muteSound(false);
    	saveState(false);
    	// This releases the blocking state set when the route loader dialog was shown.
    	setQuickStartupBlockingState((byte) 2, false);
    }

    public void showNavEndDialog(){
		

		WidgetSetDialog widgetSetDialog = new WidgetSetDialog();
		AScreen screenForWidget = widgetSetDialog.getScreen();
		Widget[] carouselWidgetSetList =  Widget.createWidgetsFromProperties(IncaResourceManager.getInstance().getCarousel().getWidgets("navEndDialog"), screenForWidget, getInstance());
		int numOfOptions = carouselWidgetSetList.length;
		
		// s_suggestionIndex cycles through the carousel widgets, one per route end. Example: with
		// 3 widgets and index 2, widget 2 is shown and the index wraps to 0.
		if(AppSettings.s_suggestionIndex >= numOfOptions){
			AppSettings.s_suggestionIndex = 0;
		}
    		
		CarouselWidget widgetBundle = (CarouselWidget) carouselWidgetSetList[AppSettings.s_suggestionIndex];
		AppSettings.s_suggestionIndex++;
		if(AppSettings.s_suggestionIndex >= numOfOptions){
			AppSettings.s_suggestionIndex = 0;
		}
		AppSettings.m_bNeedSave = true;

		// An empty widget still advances the index but shows nothing.
		if (!(widgetBundle instanceof EmptyWidget)){
			widgetSetDialog.displayWidget(widgetBundle, m_widgetSetDialogTimeout);
		}
	}

    public void clearMapAfterNav() {
	    m_navEngine.m_navRoute.m_renderIndex.reset();
        m_tilingEngine.clearRouteLayer();
        m_tilingEngine.clearBreadCrumbs();
    }
    
    // creates the tiling engine on first use
    public ITilingEngine getTilingEngine(){
    	// The engine and its tile storage are created on first use and reused after that.
    	if(m_tilingEngine == null){
    		if(m_tilesStorage == null){
    			m_tilesStorage = TilesStorage.getTilesStorage(this);
    		}
    		m_tilingEngine = TilingEngine.getTilingEngine(m_tilesStorage, m_pAppServices, 
    									IncaResourceManager.getInstance().getLayers().getMapLayersAsArray(), 
    									AppSettings.getGenericMapLayersState());
    		m_tilingEngine.setAdvertisedPOIOnMapRefreshTimeout(IncaResourceManager.getInstance().getCustomization().getInt("ADVERTISED_POI_ON_MAP_REFRESH_TIMEOUT"));
    	}
		return m_tilingEngine;
    }

    private ITilesStorage m_tilesStorage = null;
    private ITilingEngine m_tilingEngine = null;

    public NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    //****************** server connection ********************
	public void initNetworkManager() {

		String navServer = AppSettings.s_navServerUrl;

		// A stored URL shorter than 3 characters counts as unset. The fallback order is the
		// customization PRODUCTION_SERVER_URL, then the Param-Server app property.
		if ( (navServer == null) || (navServer.length() < 3) ) {
			navServer = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL");
			if ((navServer == null) || (navServer.length() < 3)){
				navServer = m_sysServices.getTNAppProperty("Param-Server");
			}
			if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_SELECT_URL")) {
				String singleBuildUrl = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL"); 
				if (singleBuildUrl != null && singleBuildUrl.indexOf("http://") != -1) {
					navServer = selectURL(singleBuildUrl);
				}
			}
			// The chosen URL is written under the RMS lock so a concurrent save sees a consistent
			// value.
			synchronized (AppSettings.m_rmsLock) {
				AppSettings.s_navServerUrl = navServer;
				AppSettings.m_bNeedSave = true; 
			}
		} else if (!IncaResourceManager.getInstance().getCustomization().isTrue("USE_SELECT_URL")) {
			// If navServer has a real value that differs from what is defined in the customization, over-write it with the customization
			String navServerCustomization = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL"); 
			// A customization URL longer than 3 characters replaces a different stored URL.
			if ((navServerCustomization != null) && (navServerCustomization.length() > 3) && (!navServer.equals(navServerCustomization))) {
	            synchronized (AppSettings.m_rmsLock) {
	            	AppSettings.s_navServerUrl = navServerCustomization;
	            	navServer = navServerCustomization;
	            	AppSettings.m_bNeedSave = true; 
	            }
			}
		}

		boolean collectCellData = IncaResourceManager.getInstance().getCustomization().isTrue("COLLECT_CELL_ID");
		NetworkManager.initNetworkManager( m_genericResponseListener, m_pAppServices, navServer,
				2, IPolaris.NET_PRIORITY,
				true,
				collectCellData,
				IncaResourceManager.getInstance().getCustomization().isTrue("CHANGE_APN_ON_SETTING"));	

	}
	
	// Saves the settings and stores while time is left; returns the time from the start to the last successful save
	public int rmsFlush(int timeLimit, boolean exiting) {
	    // Only one flush runs at a time. During shutdown it returns timeLimit at once without
	    // saving. Each later store is saved only while time remains, so a slow early save can skip
	    // the rest.
	    synchronized (m_rmsFlushLock) {
	        if(m_isShuttingDown){    
	            return timeLimit;
	        }
	        boolean saveResult;
	        long timeLeft, timeStamp, timeStart, now;
	        int numFlushes = 0;
	    
	        timeLeft = timeLimit;
	        timeStart = System.currentTimeMillis();
	        timeStamp = timeStart;
	        if (timeLeft > 0){
	            saveResult = AppSettings.rmsSave();
	            if (saveResult){
	                numFlushes++;
	                now = System.currentTimeMillis();
	                timeLeft -= (now - timeStamp);
	                timeStamp = now;
	            }
	        }
	    
	        if (timeLeft > 0 && m_carouselStore != null){
	            saveResult = m_carouselStore.save();
	            if (saveResult){
	                numFlushes++;
	                now = System.currentTimeMillis();
	                timeLeft -= (now - timeStamp);
	                timeStamp = now;
	            }
	        }
    
	        if (timeLeft > 0 && m_userEntries != null){
                saveResult = m_userEntries.save();
                if (saveResult){
                    numFlushes++;
                    now = System.currentTimeMillis();
                    timeLeft -= (now - timeStamp);
                    timeStamp = now;
                }
            }
	    
	        if (timeLeft > 0 && m_locationRepository != null){
	            saveResult = m_locationRepository.rmsSave(m_pStoreManager, exiting);
	            if (saveResult){
	                numFlushes++;
	                now = System.currentTimeMillis();
	                timeLeft -= (now - timeStamp);
	                timeStamp = now;
	            }
	        }
	    
	        // This is the time from the start to the last successful save, not the total elapsed
	        // time. A failed save does not advance timeStamp, so its duration is charged to the
	        // next success. Example: limit 1000, settings take 300 (700 left), carousel takes 800
	        // (-100 left), so the rest are skipped and 1100 is returned. If timeLimit is 0 or
	        // less, nothing is saved and 0 is returned.
	        return (int)(timeStamp - timeStart);
	    }
    }

	public void setLoggerMethod() {
	}

	//****************** avoids helpers ********************
	
	public static Vector createAvoidsVector() {
		Vector avoids = new Vector();

		// Bits 1, 2, 4 and 8 map to avoid codes 0 to 3 with factor 99. Example: mask 0x05 yields
		// codes 0 and 2.
		if ((AppSettings.s_avoidMask & 1) > 0) {
			addAvoid(avoids, (byte) 0, (short) 99, false);
		}
		if ((AppSettings.s_avoidMask & 2) > 0) {
			addAvoid(avoids, (byte) 1, (short) 99, false);
		}
		if ((AppSettings.s_avoidMask & 4) > 0) {
			addAvoid(avoids, (byte) 2, (short) 99, false);
		}
		if ((AppSettings.s_avoidMask & 8) > 0) {
			addAvoid(avoids, (byte) 3, (short) 99, false);
		}
		// Bit 0x10 is read only when SHOW_AVOID_PA is set. Codes 4 to 6 are then added either as
		// hard avoids (factor 99, fail if not avoided) or with factor 1.
		if( IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_AVOID_PA")){
			if ((AppSettings.s_avoidMask & 0x10) > 0) {
				addAvoid(avoids, (byte) 4, (short) 99, true);
				addAvoid(avoids, (byte) 5, (short) 99, true);
				addAvoid(avoids, (byte) 6, (short) 99, true);
			} else {
				addAvoid(avoids, (byte) 4, (short) 1, false);
				addAvoid(avoids, (byte) 5, (short) 1, false);
				addAvoid(avoids, (byte) 6, (short) 1, false);
			}
		}
		
		return( avoids );
	}

	// Returns the name sound of a route segment; the id holds the region (top byte), name type and segment id
	public InputStream getRepositorySound(int soundId) {
		int rgnId, segId;
		int nameType = -1;
		InputStream io = null;
		final int regionIdFlag = 0xFF000000;
		final int nameTypeFlag = 0x00FF0000;

		// Only region 1 is handled. The shift is arithmetic, so a top byte of 0x80 or more comes
		// out negative and is rejected too. Example: 0x0102ABCD gives region 1, name type 2 and
		// segment 0xABCD (43981).
		rgnId = (soundId & regionIdFlag) >> 24;				
		if (rgnId != 1) {
			return null;
		}
				
		nameType = (soundId & nameTypeFlag) >> 16;
		segId = (soundId & 0x0000FFFF);
		Segment segment = new Segment();
        int rc = m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(segId, segment);
        // Any result other than 1 means the names could not be read, so no sound is returned.
        if (rc != 1) {
            return null;
        }
        Segment.SegName segName = segment.getName(nameType);
        if (segName != null) {
        	io = segName.getSound();
        }
		return io;
	}	
	
	private static void addAvoid(Vector avoids, byte code, short factor, boolean failIfNotAvoided) {
		AvoidData avoid = new AvoidData();
		avoid.m_code = code;
		avoid.m_factor = factor;
		avoid.m_failIfNotAvoided = failIfNotAvoided;
		avoids.addElement(avoid);
	}

	public void saveVersion(){

		boolean	rsFromScrath = false;
		DataOutputStream dos, dou;
		ByteArrayOutputStream	baos = null;
		ByteArrayOutputStream	baou = null;
		byte[] barr;
		int recordId = 1;

		try {
			IStore rs = m_pStoreManager.openRecordStore("version", true);
			if (rs != null) {
				// A new store gets its two records appended. An existing store has records 1 and 2
				// overwritten in the same order: an int 0, then the version string.
				if (rs.getNumRecords() == 0) {
		        	rsFromScrath = true;
				}
	            // Construct the first integer
				baos = new ByteArrayOutputStream(); 
				dos = new DataOutputStream(baos); 
	            dos.writeInt(0);
				barr = baos.toByteArray();
	            if (rsFromScrath) {
					rs.addRecord(barr, 0, barr.length);
			    } else {
		        	rs.setRecord(recordId++, barr, 0, barr.length);
			    }
	            dos.close();
				// Construct the second string
				baou = new ByteArrayOutputStream();
				dou = new DataOutputStream(baou);
			    dou.writeUTF(AppSettings.V_softwareVersion);
				barr = baou.toByteArray();
			    if (rsFromScrath) {
					rs.addRecord(barr, 0, barr.length);
			    } else {
		        	rs.setRecord(recordId++, barr, 0, barr.length);
			    }
				dou.close();
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			return;
		}
	}

}//Polaris class
