package inca.app;

import bradavik.common.DeviceConst;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IMapEventsListener;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Logger;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.interfaces.IMapDawdlingListener;
import inca.app.interfaces.ISearch;
import inca.app.resources.Countries;
import inca.app.resources.Country;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.touch.notifications.SMSNotification;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.mapping.TilingEngine;
import java.util.Vector;

public class Polaris extends Application implements IAlarmWaiter, IResponseListener, LanguageChangeListener, ITMDoRun, ActionListener, CallListener, IBacklightListener, IRemoteAPIListener, ISoundDataProvider, DialogListener, ILocationSMSListener, IPositionListener
{
	public static Polaris m_app;

	private FirstScreenPopUpManager m_dialogManager;

	public LocationRepository m_locationRepository;
	public Location m_pedestrianManeuverLocation;
	public ISysServices m_sysServices;
	public boolean m_isJavaPushIdleMode;
	
	private AMap m_mainTiledMap = null;
	NotificationManager m_notificationManager = NotificationManager.getInstance();
	
	public boolean m_applicationLocationDisclaimerAlertOpened;
	public boolean m_deviceLocationDisclaimerAlertOpened;
	
	private boolean m_wasRoamingAlertDisplayed = false;


	@Override
	public void onResolvedSMSResponse(Location[] locations) 
	{
		Logger.info("Polaris::onResolvedSMSResponse");
		// Counted before the new locations are added, so this holds only older pending entries.
		// The notification total is new plus pending.
		int numSMStoRedisplay = countSMStoRedisplay();
		Logger.info("Polaris::onResolvedSMSResponse:numSMStoRedisplay="+numSMStoRedisplay);
		
		for (int i = 0; i < locations.length; i++) 
		{
			long topLeftMixels = bradavik.common.util.GeomUtils.geoToMixelsMercator(locations[i].m_topLat, locations[i].m_leftLon);
			long bottomRightMixels = bradavik.common.util.GeomUtils.geoToMixelsMercator(locations[i].m_bottomLat, locations[i].m_rightLon);
			int zoom = calcMapZoomFromBB(bradavik.common.util.GeomUtils.GeoPair_getYOrLat(topLeftMixels),
					bradavik.common.util.GeomUtils.GeoPair_getYOrLat(bottomRightMixels),
					bradavik.common.util.GeomUtils.GeoPair_getXOrLon(topLeftMixels),
					bradavik.common.util.GeomUtils.GeoPair_getXOrLon(bottomRightMixels));
			// The map is set one zoom level below the level that just fits the bounding box.
			// Anything below zero falls back to level 3. For example, 5 becomes 4, 0 stays 0, and
			// -1 becomes 3.
			if (zoom > 0)
			{
				zoom--;
			}
			if (zoom > -1)
			{
				locations[i].setZoomLevel(zoom);
			}
			else 
			{
				locations[i].setZoomLevel(3);
			}
			locations[i].m_isResolved = true;

			Logger.info("location SMS recived=" + locations[i].toPrint());
			m_locationRepository.add(locations[i], (byte) 64);
		}
		// An empty array gives a null sender. With a total of 0 or 1, createSMSNotification looks
		// up a single location itself.
		Notification smsNotification = createSMSNotification(
				(locations.length > 0 ? locations[0].getSenderPhoneNumber() : null),
				locations, 
				locations.length + numSMStoRedisplay);
		Logger.debug("play sound");
		playSound(21);
		Logger.debug("add SMS notification");
		this.m_notificationManager.addNotification(smsNotification);
		
        // If the user is on screen 552, it is reloaded so the entries just added appear.
        AScreen currScreen = ScreenManager.current();
        if (currScreen.getScreenID() == 552) {
        	Logger.debug("reload Screen");
            ((MyPlacesScreen)currScreen).reloadScreen();
        }
	}
	
	private int countSMStoRedisplay() 
	{
		Vector locVec = m_locationRepository.getList((byte) 64);
		int locVecSize = locVec.size();
		int counter = 0;
		for (int i = 0; i < locVecSize; i++) 
		{
			Location loc = (Location)m_locationRepository.get(locVec.elementAt(i));
			if (loc.needRedisplaySMSNotification())
			{
				counter++;
			}
		}
		return counter;
	}
	public void onSwitchOffStartupIdleAlarm() 
	{
		m_isJavaPushIdleMode = false;
		m_locationRepository.resetSMSRedisplayNotification();
		// Same paired update as in redisplaySMSNotification: the flag and m_bNeedSave change
		// together under m_rmsLock.
		synchronized (AppSettings.m_rmsLock) 
		{
			AppSettings.s_needRedisplaySMSNotification = false;
			AppSettings.m_bNeedSave = true;
		}
	}
	
	public void redisplaySMSNotification()
	{
		// counter[0] is read as an index into list 64 and counter[1] as the count. A single
		// location is picked only when the count is positive and the index is not negative.
		// Otherwise locArr stays null.
		int[] counter = m_locationRepository.resetSMSRedisplayNotification();
		Vector locVec = m_locationRepository.getList((byte) 64);
		String senderPhone = null;
		Location[] locArr = null;
		if (counter[1] > 0)
		{
			if (counter[0] >= 0)
			{
				locArr = new Location[] {
						(Location)m_locationRepository.get(locVec.elementAt(counter[0]))};
				senderPhone = locArr[0].getSenderPhoneNumber();
			}
		}
		Notification smsNotification = createSMSNotification(
				senderPhone,
				locArr,
				counter[1]);
		this.playSound(21);
		this.m_notificationManager.addNotification(smsNotification);
		// The persisted flag is cleared under m_rmsLock together with m_bNeedSave, so a save never
		// sees one without the other.
		synchronized (AppSettings.m_rmsLock) 
		{
			AppSettings.s_needRedisplaySMSNotification = false;
			AppSettings.m_bNeedSave = true;
		}

	}

	/**
	 * More than one location gives a summary notification with no single location. Exactly one
	 * location passed in is used directly. Otherwise the first entry in list 64 still flagged for
	 * redisplay is used. Returns null if none is flagged.
	 */
	private Notification createSMSNotification(
			String senderPhone, Location[] locations, int numOfLocations) 
	{
		Notification smsNotification;
		if (numOfLocations > 1)
		{
			smsNotification = new SMSNotification(null, numOfLocations, this, senderPhone);
		}
		else if (locations != null && locations.length == 1)
		{
			smsNotification = new SMSNotification(locations[0], 1, this, senderPhone);
		}
		else 
		{
			Vector locVec = m_locationRepository.getList((byte) 64);
			int locVecSize = locVec.size();
			for (int i = 0; i < locVecSize; i++) 
			{
				Location loc = (Location)m_locationRepository.get(locVec.elementAt(i));
				if (loc.needRedisplaySMSNotification())
				{
					return new SMSNotification(loc, 1, this, senderPhone);
				}
			}
			smsNotification = null;
		}
		return smsNotification;
	}
	
	
	@Override
	public void onSMSSendFinished(String displayMsg) 
	{
		// The current dialog is disposed first so the result message replaces it rather than
		// stacking on it.
		ScreenManager.disposeDialog();
		TMDialog.show(displayMsg, false);
	}




	public void inFirstScreen() 
	{
		// Each call creates a fresh manager, which starts its message sequence from the beginning.
		m_dialogManager = new FirstScreenPopUpManager();
		this.m_dialogManager.startShowMessages();
	}

	/**
	 * Shown only when GPS is disconnected and there is no last valid packet. The dialog offers a
	 * command only when the device GPS can be connected from the app.
	 */
	private boolean showGPSDisabledOrNoFixDialog() 
	{
		boolean displayed = false;
		if (m_app.m_posEngine.gpsDisconnected() && m_app.m_posEngine.getLastValidGpsPacket(false) == null)
		{
			if (DeviceConst.CONNECT_DEVICE_GPS_FROM_APP)
			{
				TMDialog dialog = new TMDialog(Translator.getText(532), 
						new Command(Translator.getText(330), 100046),
						TMDialog.getDialogCommand(3));
				dialog.setCommandListener(this);
				dialog.show();
				displayed = true;
			}
			else
			{
				TMDialog.show(Translator.getText(1523), false);
				displayed = true;
			}
		}
		return displayed;
	}

	/**
	 * Shows alert dialog to gain acknowledge regarding the application's usage of user's
	 * GPS position.
	 * 
	 * @return True if dialog was opened; otherwise false.
	 */
	public boolean showApplicationLocationDisclaimerDialog(DialogListener listener) 
	{
		boolean shown = true;
		// Shown only when the customization asks for it and location services have not yet been
		// allowed. activateAppLocationServices sets that permission, so the dialog does not appear
		// again afterwards.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_LOCATION_DISCLAMER") 
				&& !AppSettings.s_allowLocationServices) 
		{
			com.sun.lwuit.Command CMD_LOCATION_DISCLAIMER_ACCEPT = new com.sun.lwuit.Command(Translator
					.getText(560), 100020);
			com.sun.lwuit.Command CMD_LOCATION_DISCLAIMER_REJECT = new com.sun.lwuit.Command(Translator
					.getText(1367), 100021);
			TMDialog appLocationDisclaimer = new TMDialog(
					Translator.getText(899),
					CMD_LOCATION_DISCLAIMER_ACCEPT, CMD_LOCATION_DISCLAIMER_REJECT);
			appLocationDisclaimer.addDialogListener(this);
			appLocationDisclaimer.show();
			m_applicationLocationDisclaimerAlertOpened = true;
		} 
		else 
		{
			shown = false;
		}
		return shown;
	}

	public boolean showDeviceLocationDisclaimerDialog(DialogListener listener, boolean applicationeLocationDisclaimerRejected) 
	{
		boolean shown = true;
		// Skipped when the application disclaimer was rejected. This dialog has a single
		// acknowledge command.
		if (!applicationeLocationDisclaimerRejected 
				&& IncaResourceManager.getInstance().getCustomization().isTrue("USE_LOCATION_DISCLAMER") 
				&& m_app.m_posEngine.gpsStatus() == 2) 
		{
			com.sun.lwuit.Command CMD_DEVICE_LOCATION_DISCLAIMER_OK = new com.sun.lwuit.Command(Translator
					.getText(1022), 100036);
			TMDialog deviceLocationDisclaimer = new TMDialog(
					Translator.getText(1689),
					CMD_DEVICE_LOCATION_DISCLAIMER_OK, null);
			deviceLocationDisclaimer.addDialogListener(this);
			deviceLocationDisclaimer.show();
			m_deviceLocationDisclaimerAlertOpened = true;
		} 
		else 
		{
			shown = false;
		}
		return shown;
	}

	public void activateAppLocationServices() 
	{
		m_app.m_posEngine.useGpsReader(true);
		synchronized (AppSettings.m_rmsLock) 
		{
			// Persisted under m_rmsLock with m_bNeedSave, so the permission survives a restart.
			AppSettings.s_allowLocationServices = true;
			AppSettings.m_bNeedSave = true;
		}
	}

	private boolean m_networkDownOrWifiAlretOpened;

	private boolean showNetworkStateOrWifiDialog() 
	{
		boolean shown = true;
		String message = null;
		// A network state of -1 takes precedence over the WiFi message. The WiFi message appears
		// only when the customization does not enable WiFi connect.
		if (m_sysServices.getNetworkState() == -1) 
		{
			message = Translator.getText(1127);
		}
		else if (!IncaResourceManager.getInstance().getCustomization().isTrue("ENABLE_WIFI_CONNECT") 
				&& m_sysServices.isWiFiConnected()) 
		{
			message = Translator.getText(929);
		}
		if (message != null) 
		{
			TMDialog dlg = new TMDialog(message, false);
			dlg.addDialogListener(this);
			dlg.show();
			m_networkDownOrWifiAlretOpened = true;
		} 
		else 
		{
			shown = false;
		}
		return shown;
	}

	private boolean showRoamingDialog() 
	{
		boolean shown = true;
		IncaResourceManager im = IncaResourceManager.getInstance();
		// Shown at most once per Polaris instance, because m_wasRoamingAlertDisplayed is never
		// reset.
		if (im.getCustomization().isTrue("USE_ROAMING") && !m_wasRoamingAlertDisplayed
				&& m_sysServices.isNetworkRoaming()) 
		{
			Command roamingOK = new Command(Translator.getText(1065),
					100026);
			Command roamingCancel = new Command(Translator.getText(1444),
					100027);
			TMDialog roamingDialog = new TMDialog(Translator.getText(237), roamingOK, roamingCancel);
			roamingDialog.setCommandListener(m_app);
			roamingDialog.addDialogListener(this);
			roamingDialog.show();
			m_wasRoamingAlertDisplayed = true;
		}
		else 
		{
			shown = false;
		}
		return shown;
	}

	
	private boolean showUnfinishedSMSDialog() 
	{
		boolean shown = true;
		// One-shot: the persisted flag is cleared right after the dialog opens, so it is not shown
		// on the next start.
		if (AppSettings.s_shareLocationUnfinished) 
		{
			m_unfinishedSMSDialogOpened = true;
			TMDialog dlg = TMDialog.show(Translator.getText(1563), false);
			dlg.addDialogListener(this);
			synchronized (AppSettings.m_rmsLock) 
			{
				AppSettings.s_shareLocationUnfinished = false;
				AppSettings.m_bNeedSave = true;
			}
		}
		else 
		{
			shown = false;
		}
		return shown;
	}

	private boolean showResumeNavigationDialog() {
		boolean displayed = false;
		// s_isDuringNavigation is not cleared here, so the result depends on the command handler
		// for 100028/100029.
		if (AppSettings.s_isDuringNavigation) {
			Command resumeNavigationYes = new Command(Translator.getText(330), 100028);
			Command resumeNavigationNo = new Command(Translator.getText(1238), 100029);
			TMDialog roamingDialog = new TMDialog(Translator.getText(531), resumeNavigationYes, resumeNavigationNo);
			roamingDialog.setCommandListener(m_app);
			roamingDialog.addDialogListener(this);
			roamingDialog.show();
			displayed = true;
		}
		return displayed;
	}

	public Location m_openingFlowTitleLoc;
	public byte m_openingFlowTitleState;

	private boolean m_unfinishedSMSDialogOpened;

	private ISearch m_searchFlowListener;

	
	/**
	 * The map accessors below all delegate to m_mainTiledMap, which must be set before any of them
	 * is called.
	 */
	public Location getUserLocation(boolean updateSnapshot)
	{
		return this.m_mainTiledMap.getUserLocation(updateSnapshot);
	}

	/**
	 * Get location from map center.
	 */
	public Location getMapCenter() {
		return getMapCenter(false);
	}
	
	/**
	 * Get location from map center.
	 */
	public Location getMapCenter(boolean allowDummyTrafficLocation) {		
		return m_mainTiledMap.getBestMapCenter(allowDummyTrafficLocation);		
	}
	
	public Location getLastMapCenter() {		
		return m_mainTiledMap.getLastMapCenter();		
	}

	public void mapInvokeUpdateSoon() 
	{
		this.m_mainTiledMap.invokeUpdateSoon();
	}

	public long getMapTopLeft() {
		return m_mainTiledMap.getMapTopLeft();
	}

	public int getMapZoomLevel() {
		return m_mainTiledMap.m_zoomLevel;
	}
	
	public void reSetZoomBarUnits() 
	{
		m_mainTiledMap.reSetZoomBarUnits();
	}
	
	/**
	 * Get bounding box of the map
	 */
	public GeomUtils.BoundingBox getMapBoundingBox(boolean forConstruct) {
		return m_mainTiledMap.getMapBoundingBox(forConstruct);
	}
	
	/**
	 * Get the map painter
	 */
	public Painter getMapPainter() {
		return m_mainTiledMap;
	}
	
	/**
	 * Get the main map
	 */
	public AMap getMainMap() {
		return m_mainTiledMap;
	}


	public void setMapParams(MapParams mapParams) {
		mapParams.applyParamsOnMap(this);
	}
	
	public void setMapParams(MapParams mapParams, boolean jumpImidiately) {
		mapParams.applyParamsOnMap(this, jumpImidiately);
	}
	
	public void setMepAttNewPinchedLocToAnimate(Location pinchedLoc) {
		this.m_mainTiledMap.setNewPinchedLocToAnimate(pinchedLoc);
	}
	
	public Location getPinchedMapLoc() {
		return this.m_mainTiledMap.getPinchedMapLoc();
	}

	public void setMapAttComponent(Component comp) {
		this.m_mainTiledMap.setComponent(comp);
	}
	public void setMapAttMotionMode(byte newMode) {
		this.m_mainTiledMap.setMotionMode(newMode);
	}
	public void setMapAccuracy(boolean show) {
		this.m_mainTiledMap.showAccuracy(show);
	}
	
	public Vector setMapSearchResults(Location center, Vector results, byte mapZoomMode) {
		return this.m_mainTiledMap.setSearchResults(center, results, mapZoomMode);
	}
	
	public Vector setResultsOnMap(Vector results, boolean showOnlyInScreen) {
		return this.m_mainTiledMap.setResultsOnMap(results, showOnlyInScreen);
	}
	
	/**
	 * Moves the main map to the given location.
	 * @param newLoc - new location to move to
	 * @param futureMotionMode - motion mode
	 */
	public void moveMapToNewLoc(Location newLoc, byte futureMotionMode) {
		this.m_mainTiledMap.moveMapToNewLoc(newLoc, futureMotionMode);
	}

	/**
	 * Moves the main map to the given location.
	 * @param newLoc - new location to move to
	 * @param futureMotionMode - motion mode
	 */
	public void moveMapToNewLoc(Location newLoc, byte futureMotionMode, boolean jumpImidiately) {
		this.m_mainTiledMap.moveMapToNewLoc(newLoc, futureMotionMode, jumpImidiately);
	}
	
	/**
	 * Set a dawdling listener to the main map (see IMapDawdlingListener). 
	 */
	public void setMapDawdlingListener(IMapDawdlingListener listener, int dawdleTimeToNotify) {
		this.m_mainTiledMap.setDawdlingListener(listener, dawdleTimeToNotify);
	}
	
	/**
	 * Reset the original or resolved location of the main map
	 */
	public void resetOriginalOrResolvedLocation()
	{
		this.m_mainTiledMap.setOriginalOrResolvedLocation(null);
	}

	/**
	 * Set a listener who gets map events (see IMapEventsListener) 
	 */
	public void setMapEventsListener(IMapEventsListener listener) {
		this.m_mainTiledMap.setMapEventsListener(listener);
	}

	/**
	 * Passes a new GPS packet on to the map.
	 * @param validPacket
	 */
	public void onMapGps(GPSPacket validPacket) 
	{
		m_mainTiledMap.onNewGps(validPacket);
	}
	
	public int calcMapZoomFromBB(int top, int bottom, int left, int right) 
	{
		return m_mainTiledMap.calcZoom(top, bottom, left, right);
	}

	public int calcMapZoomFromBB(int top, int bottom, int left, int right, int mapCompH, int mapCompW) 
	{
		return m_mainTiledMap.calcZoom(top, bottom, left, right, mapCompH, mapCompW);
	}
	
	/**
	 * Returns a zoom level according the radius
	 * @param radiusMeters
	 */
	public int calcMapZoomFromRadius(int radiusMeters) {
		return m_mainTiledMap.calcZoom(radiusMeters);
	}
	
	/**
	 * m_pedestrianManeuverLocation must already exist. Lat/lon are recomputed from the new mixels.
	 */
	public final void setDisplayedManeuver(long displayedManeuverCenter) 
	{
		m_pedestrianManeuverLocation.m_xyMixels = GeomUtils.GeoPair_setMixels(displayedManeuverCenter);
		m_pedestrianManeuverLocation.populateLatLon(true);
	}
	
	

	public void refreshTraffic() 
	{
		if (AppSettings.s_showTraffic) 
		{
			// Traffic events are always cleared and reloaded. The polyline layer is cleared and
			// reloaded only when polylines are not shown always, so always-on polylines stay on
			// the map.
			TilingEngine.getTilingEngine().clearTrafficEventsLayer();

			if (!AppSettings.s_showTrafficPolylinesAlways)
			{
				TilingEngine.getTilingEngine().clearTrafficPolyLayer();
			}

			TilingEngine.getTilingEngine().addTraffic(131072);

			if (!AppSettings.s_showTrafficPolylinesAlways)
			{
				TilingEngine.getTilingEngine().addTraffic(2);
			}
		}

	}
	
	/**
	 * On the EDT the runnable runs inline and at once. From other threads it is queued.
	 */
	public void callSeriallySafe(Runnable runnable) {
        if (Display.getInstance().isEdt()) {
                runnable.run();
        } else {
                Display.getInstance().callSerially(runnable);
        }
	}
	  
	/**
	 * On the EDT the runnable runs inline rather than waiting on the EDT from within itself.
	 */
	public void callSeriallyAndWaitSafe(Runnable runnable) {
	      if (Display.getInstance().isEdt()) {
              runnable.run();
	      } else {
              Display.getInstance().callSeriallyAndWait(runnable);
	      }
	}

	private Command CreateLangCmd(String CmdTxt, String langName, Component txtFld) {
        Object[] firstLangCmdParam = {txtFld, langName};
   		return ACommonCommands.getInstance().getCommandById(100019, CmdTxt, firstLangCmdParam);
	}
	
	public boolean m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = false;
	
	/**
	 * Fallback order: the map's last valid code, then the current country, then the default
	 * country, then the static default code.
	 */
	public String getLastValidCountryCodeFromMap() 
	{
		String cc = m_mainTiledMap.getLastValidCountryCode();
		if (cc==null)
		{
			Countries countries = IncaResourceManager.getInstance().getCountries();
			if (countries!=null)
			{
				if (countries.m_currCountry!=null)
				{
					cc = countries.m_currCountry.m_code;
				}
				else 
				{
					cc = countries.m_defaultCountry.m_code;
				}
			}
		}
		if (cc==null)
		{
			IncaResourceManager.getInstance().getCountries();
			cc = Countries.getDefaultCountryCode();
		}
		return cc;
	}
	
	public Country getCurrCountry()
	{
		return getCurrCountry(false);
	}
	public Country getCurrCountry(boolean attemptToGetLastValidCountryFromMap)
	{
		Countries countries = IncaResourceManager.getInstance().getCountries();
		Country m_currCountry;
		// A country set by the user or by a resolved location is never replaced from the map.
		// Otherwise the map's last valid country is applied when there is no current country, when
		// the current one is the default, or when the caller asks for it.
		if (m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation)
		{
			m_currCountry = countries.m_currCountry;
		}
		else 
		{
			if (countries.m_currCountry==null || 
					countries.m_currCountry==countries.m_defaultCountry ||
					attemptToGetLastValidCountryFromMap)
			{
				countries.setCurrCountry(m_mainTiledMap.getLastValidCountryCode());
			}
			m_currCountry = countries.m_currCountry;
		}
		return m_currCountry;
	}
	
	public void invalidateLastCountryAsSetManuallyByUserOrValidResolvedLocation()
	{
		m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = false;
	}

	public Location setCurrCountryAndUpdateMap(Country country) {
		Countries c = IncaResourceManager.getInstance().getCountries();
		c.m_currCountry = country;
		// Marking the country as set this way stops getCurrCountry from overwriting it with the
		// map's country.
		m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = true;
		Location loc = new Location();
		loc.m_latitude = country.m_latitude;
		loc.m_longitude = country.m_longitude;
		// Mixels must be filled in from the new lat/lon before the location is handed to the map.
		loc.populateMixels();
		int zoom = calcMapZoomFromRadius(country.m_radius);
		loc.setZoomLevel(zoom);
		setMapParams(new MapParams(loc, zoom, (byte) 1), true);
		return loc;
	}

	public void openingFlowFinished() {
		this.m_openingFlowTitleState = 4;
		this.m_openingFlowTitleLoc = null;
	}
    
	public ISearch getSearchFlowListener()
	{
		return m_searchFlowListener;
	}
	
	
	public void setSearchFlowListener(ISearch listener)
	{
		m_searchFlowListener = listener;
	}
	public void removeSearchFlowListener(ISearch listener)
	{
		// A null argument always clears the listener. Any other argument clears it only if it is
		// still the current one, so an older flow cannot remove a newer listener.
		if(listener == null || m_searchFlowListener == listener)
		{
			m_searchFlowListener = null;
		}
	}
	
	/**
	 * Picks a server URL by the user's ID prefix. paramServerSingleBuild holds entries split by
	 * ';', and each entry has three '@' fields: an SMSC list, an IMSI list and a URL, each taken
	 * after its first '='. The first entry whose SMSC or IMSI list holds the prefix wins. For
	 * example, "s=97,98@i=425@u=X;s=44@i=234@u=Y" with prefix "44" gives "Y". With no prefix or no
	 * match, the input comes back unchanged.
	 */
	public String selectURL(String paramServerSingleBuild) {
		String userPrefix = getUniqeIdPrefix();
		
		if(userPrefix!=null)
		{
			Vector mcoVec = splitUrlString(paramServerSingleBuild, ';');
			for( int i = 0; i< mcoVec.size(); i++ )
			{
				Vector mco = splitUrlString(mcoVec.elementAt(i).toString(), '@');
				String smscList = mco.elementAt(0).toString();
				smscList = smscList.substring(smscList.indexOf("=")+1);

				Vector smscListVector = splitUrlString(smscList, ',');
				
				String imsiList = mco.elementAt(1).toString();
				imsiList = imsiList.substring(imsiList.indexOf("=")+1);

				Vector imsiListVector = splitUrlString(imsiList, ',');
				
				
				// Matching is exact string equality on the list items, so the prefix length from
				// getUniqeIdPrefix must match the lengths used in the lists.
				if(smscListVector.contains(userPrefix) || imsiListVector.contains(userPrefix)){
					String url = mco.elementAt(2).toString();
					url = url.substring(url.indexOf("=")+1);
					paramServerSingleBuild = url;
					break;
				}
			}
		}
		
		return paramServerSingleBuild;
	}
	
	/**
	 * Keeps empty fields and always returns at least one element. For example, "a,,b," splits into
	 * "a", "", "b", "".
	 */
	protected Vector splitUrlString(String input, char delimiter)
	{
	  Vector response = new Vector();
	  int k = -1;
	  for(int i = 0; i < input.length(); i++)
	  {
	     if(input.charAt(i) == delimiter)
	     {
	        response.addElement(input.substring(k + 1, i));
	        k = i;
	     }
	  }   
	  response.addElement(input.substring(k + 1));   
		   
	  return response;
	}
	
	/**
	 * ID 5 is preferred. A leading "+" is skipped and two characters are kept, so "+4412345" and
	 * "4412345" both give "44". Otherwise the first three characters of ID 2 are used, e.g.
	 * "23410..." gives "234". Returns null when neither ID exists.
	 */
	protected String getUniqeIdPrefix()
	{
		String uniquId = null;
		if(m_app.m_sysServices.getUniqueID(5)!=null)
		{
			uniquId = m_app.m_sysServices.getUniqueID(5);	
			if(uniquId.startsWith("+"))
				uniquId = uniquId.substring(1, 3);	
			else
				uniquId = uniquId.substring(0, 2);
		}
		else if(m_app.m_sysServices.getUniqueID(2)!=null)
		{
			uniquId = m_app.m_sysServices.getUniqueID(2).substring(0, 3);
			
		}
		return uniquId;
	}
	

}
