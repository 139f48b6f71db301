package inca.app;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.location.Location;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.SoftRefImageFactory;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.misc.GenericExtendedCommand;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.gui.touch.screens.misc.GenericOptionsPopup;
import inca.app.gui.touch.screens.misc.WebControlScreen;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.gui.touch.screens.userSettings.LanguageDummyScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.PackagesProcessor;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.SyncManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.utils.ActivityMonitor;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.mapping.TilingEngine;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.RouteContext;

public class Polaris extends Application implements IAlarmWaiter, IResponseListener, LanguageChangeListener, ITMDoRun,
		ActionListener, CallListener, IBacklightListener,IRemoteAPIListener,
		ISoundDataProvider,DialogListener,ILocationSMSListener,IPositionListener {

	// The application instance
	public static Polaris m_app;

	private int m_width;
	private int m_height;
	
	private AMap m_mainTiledMap = null;


	public CompleteInstallHandler m_installHdlr;
	public NavigationEngine m_navEngine;
	public byte m_navType;
	public ISysServices m_sysServices;
	private LocationSMS m_locationSMS;
	public LocationRepository m_locationRepository;

	public ActivityMonitor m_activityMonitor;
	
	private FirstScreenPopUpManager m_dialogManager;
	
	public void sendSms(String phoneNum, String text) {
		m_locationSMS.sendRegistrationSMS(phoneNum, text);
	}

	/**
	 * Send SMS according to user selection at Privacy first launch.
	 */

	private void sendPrivacyConfirmationSms() {
		// The first-launch flag is cleared even when the SMS parameters are missing.
		if (AppSettings.s_privacyFirstLounch) {
			AppSettings.s_privacyFirstLounch = false;
			AppSettings.m_bNeedSave = true;
		}
		// The SMS is sent only when both the number (parameter 8) and the text exist.
		if (Params.isServerParamExist((short) 8)
				&& Params.isServerParamExist((short) 10)) {
			String phoneNum = Params.getServerParam((short) 8);
			String accept = Params.getServerParam((short) 10);
			sendSms(phoneNum, accept);
		}

	}

	private void sendPrivacyDeclineSms() {
		if (AppSettings.s_privacyFirstLounch) {
			AppSettings.s_privacyFirstLounch = false;
			AppSettings.m_bNeedSave = true;
		}
		if (Params.isServerParamExist((short) 8)
				&& Params.isServerParamExist((short) 11)) {
			String phoneNum = Params.getServerParam((short) 8);
			String decline = Params.getServerParam((short) 11);
			sendSms(phoneNum, decline);
		}

	}

	/**
	 * Commands of the Toll Road Pop Up
	 */
	public TMCommand CMD_TOLL_ROAD_POP_UP_YES = null;
	public TMCommand CMD_TOLL_ROAD_POP_UP_NO = null;

	public void showTollRoadPopUp() {
		// if the customization is set to true then the Toll Road pop up will be shown
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP")) {
			TMDialog toolRoadDIalog = new TMDialog(Translator.getText(769), CMD_TOLL_ROAD_POP_UP_YES,
					CMD_TOLL_ROAD_POP_UP_NO);
			// Any open dialog is disposed before the toll dialog is shown.
			ScreenManager.disposeDialog();
			toolRoadDIalog.show();
		}
	}

	public void onAvoidTollWaysPopUp(int eventId) {
		boolean isAvoidTollWays = true;
		// check if the route avoid toll ways
		if ((AppSettings.s_avoidMask & 1) != 1)
			isAvoidTollWays = false;

		switch (eventId) {
		// Bit 1 of s_avoidMask is the avoid-toll flag. YES flips it only when it is set, and NO
		// flips it only when it is clear. For example, a mask of 5 with YES becomes 4.
		case 100041:// pressed YES (it is a tool road).
			// change avoid toll roads mask only if route avoids toll roads
			if (isAvoidTollWays)
				changeAvoidTollRoad();
			break;
		case 100042:// pressed NO (it is not a tool road).
			// change avoid toll roads mask only if route doesn't avoid toll roads
			if (!isAvoidTollWays)
				changeAvoidTollRoad();
			break;
		default:
			// Unknown ids return without disposing the dialog.
			return;
		}
		ScreenManager.disposeDialog();
	}

	private void changeAvoidTollRoad() {
		// change avoid toll roads bit
		AppSettings.s_avoidMask ^= 1;
		AppSettings.m_bNeedSave = true;
	}

	public void addTraffic() {
		// Defaults to 5 * 60 * 1000 = 300,000 ms. A failed lookup or a non-positive configured
		// value also falls back to this.
		int trafficRefreshTimeMS = 5 * 60 * 1000;
		try{
			trafficRefreshTimeMS = IncaResourceManager.getInstance().getCustomization().getInt(
					"TRAFFIC_ON_MAP_REFRESH_TIMEOUT_MS");
		}catch(Exception e){
			
		}
		if (trafficRefreshTimeMS <= 0)
		{
			trafficRefreshTimeMS = 5 * 60 * 1000;
		}
		TilingEngine.getTilingEngine().startTrafficPeriodicUpdate(trafficRefreshTimeMS);
		m_mainTiledMap.initTraffic();
	}

	public void toggleTrafficPolylines() {
		if (!AppSettings.s_showTraffic) {
			// The XOR toggles bit 2, so two calls restore the mask. Nothing changes while
			// s_showTraffic is set.
			AMap.s_maskTrafficFull ^= 2;
			AMap.s_mask = AMap.s_maskTrafficFull;
			
			if (!AppSettings.s_showTrafficPolylinesAlways) {
				TilingEngine.getTilingEngine().clearTrafficPolyLayer();
			}
		}
	}

	/**
	 * Ids the first switch does not handle fall to the second. Ids unknown to both return without
	 * consuming the event, so other listeners can still take them. Only 100059 pops the screen.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		boolean needPop = false;
		boolean commandFound = true;
		switch (evt.getCommand().getId()) {
		case 100020:
			ScreenManager.pop(true);
			sendPrivacyConfirmationSms();
			break;
		case 100021:
			ScreenManager.pop(true);
			sendPrivacyDeclineSms();
			break;
		case 100023:
			ScreenManager.disposeDialog();
			stopNavigateConfirmed(true);
			break;
		case 100024:
			ScreenManager.disposeDialog();
			SyncManager.m_canceled = true;
			if (m_installHdlr != null) {
				m_installHdlr.cancelRequest();
			}
			exitImmediate(true);
			break;
		case 100025: {
			// Writing language selection dialog
			String firstLang = getFirstWritingLangName();
			String secondLang = getSecondWritingLangName();
			TMCommand src = (TMCommand) evt.getCommand();
			Command firstLangCmd = CreateLangCmd(firstLang, firstLang, (Component) src.getAdditionlData());
			Command secondLangCmd = CreateLangCmd(secondLang, secondLang, (Component) src.getAdditionlData());
			TMDialog d = new TMDialog("", firstLangCmd, secondLangCmd);
			// Focus starts on the first language when it is the current writing language.
			d.m_popupFocusPositive = firstLang.equals(AppSettings.s_writingLanguage);
			// Alignment 3 is used for right-to-left UI, and 1 otherwise.
			d.m_popupButtonAlignment = isUiRTL() ? 3 : 1;
			d.m_popupButtonStyle = "TMLangDialogButtons";
			d.showPacked();
			d.getScreen().setNegativeCommand(TMDialog.getDialogCommand(2));
			break;
		}
		case 100026:
			break;
		case 100027:
			exitImmediate(false);
			break;
		case 100028: {
			// Resume navigation to the last destination
			Location dest = AppSettings.s_lastDestination;
			// s_lastDestination must be non-null here. saveState sets it only for routes of
			// navigation type 0.
			setMapParams(new MapParams(dest, dest.getZoomLevel()), true);
			m_locationRepository.setNewOriginToGPS();
			m_locationRepository.setNewDestination(dest);
			m_navType = AppSettings.s_lastNavigationType;
			String startNavError = startNavigate();
			if (startNavError != null) {
				TMDialog.show(startNavError, false);
			}
			break;
		}
		case 100029:
			saveState(false);
			break;
		case 100037: {
			((ScreenTouch) ScreenManager.current()).removePopup();
			// Types 10, 12, 13 and 16 become 14, and types 11 and 17 become 15. Any other type
			// restarts unchanged.
			switch (m_app.m_navType) {
			case 10:
			case 12:
			case 13:
			case 16:
				m_app.m_navType = 14;
				break;
			case 11:
			case 17:
				m_app.m_navType = 15;
				break;
			default:
				break;
			}
			startNavigate();
			break;
		}
		case 100038:
		case 100039:
			// A consumed event was already handled elsewhere, so the popup is left alone.
			if (!evt.isConsumed()) {
				((ScreenTouch) ScreenManager.current()).removePopup();
				if (evt.getCommand().getId() == 100039) {
					// Wi-Fi purchase is allowed when server parameter 32 is absent or equals
					// "true".
					if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization()
							.isTrue("IS_WIFI_PURCHASE_ENABLED") && (!Params.isServerParamExist((short) 32)
							|| Params.isServerParamExist((short) 32)
							&& Params.getServerParam((short) 32).equals("true"))) {
						WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
						loginScreen.show();
						// The break leaves the outer switch, so the event is still consumed below.
						break;
					}
					handleUpgradePackage((byte) 0, "");
				}
			}
			break;
		case 100041:
		case 100042:
			onAvoidTollWaysPopUp(evt.getCommand().getId());
			break;
		case 100043:
		case 100044:
		case 100045: {
			// URL request pop up answers
			((ScreenTouch) ScreenManager.current()).removePopup();
			boolean updateRMS;
			// 100045 opens the URL and also stops future asking, saving settings at once. 100044
			// only opens it. 100043 only closes the popup.
			if (evt.getCommand().getId() == 100045) {
				updateRMS = true;
			} else {
				updateRMS = false;
			}
			if (updateRMS || evt.getCommand().getId() == 100044) {
				// The array layout is set by the callers that build the popup.
				// makeInAppURLConnection passes type "2", title, url, error, more-info flag, audit
				// flag, location (indexes 0 to 6). makeURLConnection passes type "1", URL, error.
				// Reordering either array breaks the indexes read here.
				Object[] urlParams = (Object[]) ((GenericExtendedCommand) evt.getCommand()).m_genericParamsObject;
				String type = (String) urlParams[0];
				if (type != null && type.length() > 0) {
					if (type.equals("1")) {
						m_sysServices.makeURLConnection((String) urlParams[1], (String) urlParams[2]);
					} else if (type.equals("2")) {
						WebControlScreen screen = (WebControlScreen) m_app.getScreen(599);
						screen.show((String) urlParams[1], (String) urlParams[2], (Location) urlParams[6],
								((String) urlParams[4]).equals("Moreinfo"),
								((String) urlParams[5]).equals("Audit"));
					}
				}
			}
			if (updateRMS) {
				AppSettings.V_askOnUrlReq = false;
				AppSettings.m_bNeedSave = true;
				AppSettings.rmsSave();
			}
			break;
		}
		case 100046:
			m_sysServices.openGpsSettingsScreen();
			break;
		case 100079:
			ScreenManager.disposeDialog();
			m_app.getLoginHandler().cancelPackagesRequest();
			break;
		default:
			commandFound = false;
			break;
		}
		if (!commandFound) {
			switch (evt.getCommand().getId()) {
			case 100059:
				needPop = true;
				break;
			case 100076:
			case 100077:
				CommonCommands.getInstance().actionPerformed(evt);
				break;
			default:
				return;
			}
		}
		if (needPop) {
			ScreenManager.pop(true);
		}
		evt.consume();
	}

	public boolean isOnSameButton(char c1, char c2) {
		return m_sysServices.isOnSameButton(c1, c2);
	}

	public void simulateNotifications() {
	}

	public void handleUpgradePackage(byte trigger, String info) {
		handleUpgradePackage(trigger, info, false);
	}
	
	public void handleUpgradePackage(boolean showVoicePackages, byte trigger, String info) {
		m_showVoicePackages = showVoicePackages;
		handleUpgradePackage(trigger, info, false);
	}

	/**
	 * Returns true only when the wait dialog was shown. The server-parameter-29 path returns
	 * false.
	 */
	public boolean handleUpgradePackage(byte trigger, String info, boolean upgradeAndReturnToSameScreen) {
		int dialogShown = 0;

		if (Params.isServerParamExist((short) 29)) {
			int browserType = IncaResourceManager.getInstance().getCustomization().getInt(
					"BB_UPGRADE_BROWSER_TYPE");
			String url = Params.getServerParam((short) 29);
			String errorMsg = Translator.getText(1713);
			// A value of -1 selects the upgrade connection. Any other value is passed through as
			// the browser type.
			if (browserType == -1) {
				m_app.m_sysServices.makeUpgradeConnection(url, errorMsg);
			} else {
				m_app.m_sysServices.makeURLConnectionWithType(url, errorMsg, browserType);
			}

		} else {
			Customization cust = IncaResourceManager.getInstance().getCustomization();
			
			// Show wait indication with a cancel option
			TMDialog m_dialog = new TMDialog(Translator.getText(437), null,
					new Command(Translator.getText(609), 100079));
			m_dialog.setCommandListener(this);
			// A timeout of 1,000,000 ms is about 16.7 minutes. The dialog is normally closed by
			// its cancel command 100079, which actionPerformed handles.
			m_dialog.setTimeout(1000000);
			m_dialog.show();
			dialogShown = 1;

			LoginHandler loginHandler = m_app.getLoginHandler();

			loginHandler.setPurchaseTrigger(trigger, info);
			
			int packagesMask = 3;
			
			// Skipping voice packages lasts for a single call: mask 3 is used and the flag is
			// reset to true, so the next call uses mask 7 (3 | 4) unless told otherwise.
			if (m_showVoicePackages) {
				packagesMask |= 4;
			} else {
				m_showVoicePackages = true;
			}

			if (cust.isTrue("USE_BASIC_PACKAGES_FLOW")) {
				loginHandler.sendLoginRequest((byte) 1, new PackagesProcessor(m_app,
						packagesMask, (byte) 3), (byte) 3);
			} else {
				PackagesProcessor processor = new PackagesProcessor(m_app, packagesMask,
						(byte) 3);
				processor.process(loginHandler);
			}
		}

		return dialogShown != 0;
	}
	
	/**
	 * Check if memory storage free space is lower than configured limit for current installation. 
	 * If memory is low - show dialog.
	 */ 
	private void checkStorageSpace(){
		// -1 means no problem. The check runs only when the map is initialized. A non-positive
		// free size skips the limit check.
		int err = -1;
		
		IOGLMap oglmap = getOGLMap();
		if (oglmap.initialized()){
			String path = m_sysServices.getDeviceRemovableOnUninstallDirectory();
			if (path == null){
				err = 1902;
			} else {			
				long freeSpace = m_sysServices.getAvailableSizePath(path);
				if (freeSpace > 0) {
					// Integer division floors the value. For example, 52,428,800 bytes gives 50
					// MB, and 1,048,575 bytes gives 0.
					int freeMegaByte = (int)(freeSpace/(1024*1024));
					if (!oglmap.checkStorageSpace(freeMegaByte)) {
						err = 1901;
					}
				}
			}
		}
		
		if (err != -1) {
			// Show dialog with an exit command.
			String errMsg = Translator.getText(err);
			TMDialog dialog = new TMDialog(errMsg, m_app.getExitCommand(false), null); 
			dialog.showPacked();
		} 		
		
	}

	/**
	 * Runs deferred work by id. Ids 1 and 7 require an Integer in refData.
	 */
	public void doRun(int id, Object refData) {
		switch (id) {
		case 0:
			((LanguageDummyScreen) getScreen(565)).show(false);
			break;
		case 1: {
			showStartUpDialogScreen(Translator.getText(((Integer) refData).intValue()), false);
			break;
		}
		case 2: {
			ScreenManager.disposeDialog();
			TMDialog.show(Translator.getText(269), false);
			break;
		}
		case 3:
			ScreenManager.disposeDialog();
			break;
		case 4:
			setBackLight();
			break;
			
		case 5:
			m_activityMonitor.onBackground();
			break;
			
		case 6:			
			m_activityMonitor.onForeground();
			//Checking if memory storage space is over when app enters foreground.
			checkStorageSpace();
			break;

		case 7:
			// The value 1 means the backlight is on, and any other value means off.
			boolean isOn = ((Integer) refData).intValue() == 1;
			m_activityMonitor.onBacklightChanged(isOn);
			break;

		case 8:
			m_mainTiledMap.resetTileArray();
			mapInvokeUpdateSoon();
			break;
		case 9:
		{
			// Read the mute setting before muting for the call, so that event 10 restores the
			// state the user had.
			changeCallState(1);
			boolean isMuteBefore = AppSettings.V_soundMute;
			muteSound(true);
			m_muteOnCallEnd = isMuteBefore;
		}
		
			break;
		case 10:
			changeCallState(0);
			muteSound(m_muteOnCallEnd);
			break;
			
			
		case 11 :
			ScreenManager.popAll();
			AScreen.setIsBack(true);
			MainScreen screen = (MainScreen) getScreen(501);
			screen.setMainHeaderToMap();
			screen.show();

			
			IncaResourceManager resMgr = IncaResourceManager.getInstance();
			Customization cust = resMgr.getCustomization();
			boolean useNavigationEndDialog = cust.isTrue("USE_NAVIGATION_END_DIALOG");
			// The end dialog needs both the customization and the suggestions setting.
			if (useNavigationEndDialog && AppSettings.s_provideSuggestions) {
				showNavEndDialog();
			}
			break;
		}
	}

	private boolean m_muteOnCallEnd = false;
	
	private String m_enforceLanguage = "";

	private boolean m_showVoicePackages = true;

	public boolean isOUKUser() {
		boolean res = false;
		String prefix = getUniqeIdPrefix();
		if (prefix != null) {
	
			// Only the first group of prefixes returns true. The second group only logs.
			if (prefix.equals("44") || prefix.equals("234") ||prefix.equals("235")) {
				res = true;
				Logger.debug("OUK user is identified");
			} else if (prefix.equals("33") || prefix.equals("208")){
				Logger.debug("OFR user is identified");
			}
		}
		return res;
	}

	public String getOrangeAppVersion() {
		return AppSettings.s_orangeBuildVersion;
	}

	public void sizeChanged(int w, int h) {

		// Only a real size change reaches the image factory.
		if ((m_width != w) || (m_height != h)) {
			m_width = w;
			m_height = h;
			SoftRefImageFactory.sizeChanged(m_width, m_height);
		}

	}

	public int getIncidentSoundKey(SpeedCamEvent ev, boolean isFirstWarning, boolean isMetric) {
		String key = null;

		if (isMetric) {
			if (isFirstWarning) {
				key = "S800";
			} else {
				key = "S400";
			}
		} else {
			if (isFirstWarning) {
				key = "S_HALF_MILE";
			} else {
				key = "S500Y";
			}

		}
		int ret = IncaResourceManager.getInstance().getIncidents().getIntVarFromType(ev.m_eventType, key,
				String.valueOf(ev.m_providerID));
		// A negative lookup result falls back to sound key 12.
		if (ret < 0) {
			ret = 12; // Default key / id
		}
		return ret;
	}

	public String getIncidentText(SpeedCamEvent ev) {
		String text = IncaResourceManager.getInstance().getIncidents().getVarFromType(ev.m_eventType,
				"TEXT", String.valueOf(ev.m_providerID));
		// Falls back to a translated default text when the incident type has no TEXT.
		if (text == null) {
			text = Translator.getText(102);
		}

		return text;
	}

	public String getIncidentImageName(SpeedCamEvent ev) {
		return getIncidentsVar(ev, "MAP_ICON");
	}

	public String getIncident3DModel(SpeedCamEvent ev) {
		return getIncidentsVar(ev, "MAP_3DMODEL");
	}

	public String getIncidentsVar(SpeedCamEvent ev, String varName) {
		String text = IncaResourceManager.getInstance().getIncidents().getVarFromType(ev.m_eventType, varName,
				String.valueOf(ev.m_providerID));
		return text;
	}

	/**
	 * Opens the URL in the in-app web screen, asking the user first if required.
	 */

	public void makeInAppURLConnection(String url, String title, String errorMessage, boolean ignoreAsking,
			Location location, String useMoreInfo, String useAudit) {
		if (AppSettings.V_askOnUrlReq && !ignoreAsking) {
			AScreen scrn = ScreenManager.current();

			Object genericParamsObject[] = new Object[] { "2", title, url, errorMessage,useMoreInfo,useAudit,location };
			GenericOptionsPopup genrGenericOptions = new GenericOptionsPopup((byte) 2,
					this, scrn, genericParamsObject);
			scrn.setPopup(genrGenericOptions);
		} else {
			WebControlScreen screen = (WebControlScreen) m_app
					.getScreen(599);
			screen.show( title, url, location,useMoreInfo.equals("Moreinfo"),
					useAudit.equals("Audit"));
		

		}

	}

	public void makeURLConnection(String URL, String errorMessage, boolean ignoreAsking) {

		if (AppSettings.V_askOnUrlReq && !ignoreAsking) {
			AScreen scrn = ScreenManager.current();

			String[] genericParamsObject = new String[] { "1", URL, errorMessage };
			GenericOptionsPopup genrGenericOptions = new GenericOptionsPopup((byte) 2,
					this, scrn, genericParamsObject);
			scrn.setPopup(genrGenericOptions);
		} else {
			m_sysServices.makeURLConnection(URL, errorMessage);

		}
	}

	public void saveState(boolean Immediate) {
		AppSettings.s_isDuringNavigation = false;
		NavigationEngine navEngine = m_navEngine;

		// Navigation states 1 to 4 count as active. The flag is cleared first so that any other
		// state saves as not navigating.
		if ( (navEngine != null) && navEngine.m_navigationState > 0 && navEngine.m_navigationState < 5) {
			RouteContext context = navEngine.getRouteContext();

			// Only routes of navigation type 0 are saved.
			if (context.m_navigationType == 0) {
				AppSettings.s_isDuringNavigation = true;
				AppSettings.s_lastDestination = context.m_destination;
				// Saved as 11 for pedestrian and 10 otherwise. Command 100028 copies this back
				// into m_navType when resuming.
				AppSettings.s_lastNavigationType = context.m_preferences.m_isPedestrian ? (byte) 11
						: (byte) 10;
			}
		}

		AppSettings.m_bNeedSave = true;
		// Without Immediate the settings are only marked dirty for a later save.
		if (Immediate)
			AppSettings.rmsSave();

	}

	public void dialogOpened(TMDialog dialog) {
	}

	public void dialogClosed(TMDialog dialog, Command command) {
		// show the next first screen dialog; drop the manager when none is left
		if (m_dialogManager.showNextDialog()) {
			m_dialogManager = null;
		}
	}

	public void setEnforceLanguage(String lang) {
		m_enforceLanguage = lang;
	}

	public void onRouteRendererIndexChange(boolean finished) {
		getTilingEngine().setRouteTileIndexReady(finished);
		if (finished) {
			// Posts doRun id 8 through callSeriallySafe, which resets the tile array and schedules
			// a map update.
			callSeriallySafe(new TMRunnable(8, this, null));
		}
	}

	/**
	 * Login to community
	 * 
	 * @param reLogin true if this is a re-login; the community opening screen is then not shown
	 */
	public void loginToCommunity(boolean reLogin) {
		CommunityHandler commHandler = CommunityHandler.getInstance();
		// Don't overwrite if already set - inner navigation
		if (commHandler.getCameFrom() != 5) {
			commHandler.setCameFrom(1);
		}
		if (commHandler.isCommunityAvilable()) {
			// user is signed in
			if (AppSettings.s_communityUserID > 0) {
				commHandler.signIn(false);
			} else {// user is not signed in
				// Goes to the community opening screen only if user is not
				// connected to community (signed in),
				// this is not a re-login,
				// and number of times sign in/registered screen shown is less
				// than the customized number
				if (!CommunityHandler.getInstance().isUserConnectedToCommunity()
						&& !reLogin
						&& AppSettings.s_communityNumberOfSignInShown < IncaResourceManager
								.getInstance().getCustomization()
								.getInt("WELREVIA_COMMUNITY_LOGIN_SCREEN_TO_SHOW")) {
					// The counter is raised before the screen opens. The limit comes from
					// customization.
					AppSettings.s_communityNumberOfSignInShown++;
					AppSettings.m_bNeedSave = true;
					commHandler.openCommunityOpeningScreen(true, false);
				}
			}
		}
	}
}
