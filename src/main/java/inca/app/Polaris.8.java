package inca.app;

import bradavik.common.AppConstants;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.apn.IApnRecord;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.TMUIManager;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.gui.shared.SplashScreen;
import inca.app.gui.touch.screens.login.BasePackagesScreen;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.gui.touch.screens.voicethemes.AvailableVoicesScreen;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.PackagesProcessor;
import inca.app.handlers.PeriodicCheckHandler;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.StorePackages;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.advertise.BannerAdvertiseEngine;
import inca.engines.navigation.PositionEngine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class implements the Polaris navigation application
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "ConstantConditions", "UnusedDeclaration", "SimplifiableIfStatement"})
public class Polaris extends Application implements IAlarmWaiter, IResponseListener, LanguageChangeListener,
        ITMDoRun, ActionListener, CallListener, IBacklightListener, IRemoteAPIListener, ISoundDataProvider,
        DialogListener, ILocationSMSListener, IPositionListener {

    public byte m_navType;

    public boolean m_isInFirstScreen = true;

    static SplashScreen m_splashScreen;
    public static Polaris m_app;
    private ScreenLoader m_screenLoader;

    public static boolean USE_HOPPER = false;
    public static int INIT_SPLASH = 1;
    public static int INIT_BASIC_GUI = 3;

    public ISysServices m_sysServices;
    public BannerAdvertiseEngine m_advertiseEngine;
    public PositionEngine m_posEngine;
    private IOGLMap m_OGLMap;
    public CompleteInstallHandler m_installHdlr;
    public LocationRepository m_locationRepository;
    private LoginHandler m_loginHandler;

    private RegisterPackage[] m_purchasedVoicePackages;

    private PeriodicCheckHandler m_periodicCheckHandler = null;

    private boolean m_dialogOpenedFromFirstScreen = true;
    private int m_versionChanges = 0;
    public boolean m_quickStartup = false;

    /**
     * Collects the purchased packages of type voice from the given package groups.
     */
    public void updatePurchasedVoicePackages(StorePackages packages) {
        Vector pksVector = new Vector();
        RegisterPackage pks[];

        if (packages.m_packageGroups != null) {

            // go through all package groups
            int length = packages.m_packageGroups.length;
            for (int i = 0; i < length; i++) {
                // go through all packages of a group
                pks = packages.m_packageGroups[i].getPackages();
                for (int j = 0; j < pks.length; j++) {

                    // if the package is purchased, and is of type voice pkg, add it in vector
                    if (pks[j].m_isChecked && pks[j].m_type == 2)
                        pksVector.addElement(pks[j]);
                }
            }

            // if list has at least one package, copy them in class member list.
            if (pksVector.size() > 0) {
                // The array is replaced only when at least one purchased voice package is found.
                // Otherwise the previous array, possibly null, is kept.
                m_purchasedVoicePackages = new RegisterPackage[pksVector.size()];
                pksVector.copyInto(m_purchasedVoicePackages);
            }
        }
    }

    public String getActiveVoicePackageName() {
        // An empty current theme means the default voice, reported with translated text 236. "" is
        // returned when no purchased package matches the theme id.
        if (AppSettings.getCrtVoiceTheme().equals(""))
            return Translator.getText(236);

        if (m_purchasedVoicePackages != null) {
            for (int i = 0; i < m_purchasedVoicePackages.length; i++)
                if (m_purchasedVoicePackages[i].m_nameId.compareTo(AppSettings.getCrtVoiceTheme()) == 0)
                    return m_purchasedVoicePackages[i].m_name;
        }

        return "";
    }

    public RegisterPackage[] getPurchasedVoicePackages() {
        return m_purchasedVoicePackages;
    }

    public void openMyAccountStore(int packagesMask, byte voiceThemesReportsActionOrigin) {
        // If app supports Wifi purchase, that is enabled from server
        //  and the app is using Wifi, use WiFi purchase path
        if (m_app.m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))



                )) {
            // WiFi purchase is used only while on WiFi, with the customization flag set, and with
            // server param 32 either absent or exactly "true". An absent param counts as enabled.
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(packagesMask, voiceThemesReportsActionOrigin, false);
            loginScreen.show();

        }
        else { // otherwise, continue with data-speed purchase mechanism
            openPackagesScreen(packagesMask, voiceThemesReportsActionOrigin, false);
        }
    }

    public IOGLMap getOGLMap() {
        if (m_OGLMap == null) {
            try {
                // The map class is loaded by name, so it need not be present at build time. On
                // success the instance is cached.
                m_OGLMap = (IOGLMap)Class.forName("ogl.map.OGLMap").newInstance();
            }catch (Exception e) {
                e.printStackTrace();
            }

            // A failed load is not cached, so every call retries and throws again.
            if (m_OGLMap == null)
                throw new RuntimeException("BradavikConst.USE_OGL_RENDERING is set to true but cannot instantiate ogl.map.OGLMap");
        }

        return m_OGLMap;
    }

    public PeriodicCheckHandler getPeriodicCheckHandler() {
        // The handler is created lazily on first use, without synchronization.
        if(m_periodicCheckHandler == null)
            m_periodicCheckHandler = new PeriodicCheckHandler(this);

        return m_periodicCheckHandler;
    }

    /**
     * Opens the Voice Themes screen, populating the list with available Voice Themes
     */
    public void openAvailableVoicesScreen(byte voiceThemesReportsActionOrigin) {

        // If app supports Wifi purchase, that is enabled from server
        //  and the app is using Wifi, use WiFi purchase path
        if (m_app.m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))


                )) {
            // The WiFi purchase rule is the same as in openMyAccountStore. Mask 0 with the last
            // argument true marks the available voices flow.
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(0, voiceThemesReportsActionOrigin, true);
            loginScreen.show();

        }
        else { // otherwise, continue with data-speed purchase mechanism
            openPackagesScreen(0, voiceThemesReportsActionOrigin, true);
        }
    }

    public void openPackageDetailsScreen(int packageId) {

        // If app supports Wifi purchase, that is enabled from server
        //  and the app is using Wifi, use WiFi purchase path
        if (m_app.m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))



                )) {
            // The WiFi purchase rule is the same as in openMyAccountStore.
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(packageId);
            loginScreen.show();
        }
        else { // otherwise, continue with data-speed purchase mechanism
            openDetailsScreen(packageId);
        }
    }

    public void openDetailsScreen(int packageId) {

        // Remove LoginScreen (WifiPurchase dialog), in case it was shown and canceled
        AScreen currentWifiScreen = ScreenManager.peek(602);
        // Screen 602 is removed so a canceled WiFi purchase dialog does not stay under the wait
        // dialog.
        if (currentWifiScreen != null)
            ScreenManager.removeScreen(currentWifiScreen, true);


        //Only wait screen
        TMDialog.showPacked(Translator.getText(437),
                null, new Command(Translator.getText(609), 100079));
        // The purchase trigger is reset before processing starts, so a trigger left from an
        // earlier flow is not reused.
        m_app.getLoginHandler().setPurchaseTrigger( (byte) 0, "" );

        // otherwise, continue with data-speed purchase mechanism
        PackagesProcessor m_packagesProcessor = new PackagesProcessor(m_app, packageId);
        m_packagesProcessor.process(m_app.getLoginHandler());
    }

    /**
     * Opens the packages screen
     * @param voiceThemesReportsActionOrigin The device transaction origin for voice theme and reports screens
     */
    public void openPackagesScreen(int packagesMask, byte voiceThemesReportsActionOrigin, boolean isAvailableVoicesScreen) {

        // Remove LoginScreen (WifiPurchase dialog), in case it was shown and canceled
        AScreen currentWifiScreen = ScreenManager.peek(602);
        if (currentWifiScreen != null)
            ScreenManager.removeScreen(currentWifiScreen, true);

        // if this flow is coming from available voices screen, pass reference to processor
        AScreen availableVoicesScreen = null;
        if (isAvailableVoicesScreen)
            availableVoicesScreen = (AvailableVoicesScreen)getInstance().getScreen(589);

        Customization customization = IncaResourceManager.getInstance().getCustomization();

        //Only wait screen
        TMDialog.showPacked(Translator.getText(437),
                null, new Command(Translator.getText(609), 100079));
        // The purchase trigger is reset before processing starts, so a trigger left from an
        // earlier flow is not reused.
        m_app.getLoginHandler().setPurchaseTrigger( (byte) 0, "" );

        PackagesProcessor m_packagesProcessor = new PackagesProcessor(m_app, packagesMask, voiceThemesReportsActionOrigin);
        if (isAvailableVoicesScreen)
            m_packagesProcessor.setPackagesListScreen(availableVoicesScreen);
        
        // With the basic packages flow, show the packages list screen first and then send the login request
        if (customization.isTrue("USE_BASIC_PACKAGES_FLOW")) {
            BasePackagesScreen packagesListScreen = (BasePackagesScreen)m_packagesProcessor.getPackagesListScreen();
            packagesListScreen.show(packagesMask, voiceThemesReportsActionOrigin);
            // In the basic flow the list screen is visible before the login response arrives. The
            // processor receives that response.
            m_app.getLoginHandler().sendLoginRequest( (byte) 1, m_packagesProcessor, (byte) 3 );
        }
        else { // otherwise, continue with data-speed purchase mechanism
            m_packagesProcessor.process(m_app.getLoginHandler());
        }
    }

    /**
     * searches for a saved location by name and returns matching locations
     */
    public Vector getSavedLocationByName(String locName) {

        Vector ret = new Vector();
        Location l;
        String name;

        Vector locList = m_locationRepository.getList((byte) 60);

        for (int i = 0; i < locList.size(); i++) {
            l = m_locationRepository.get(locList.elementAt(i));
            name = l.getSavedName();
            // Matching is exact and case-sensitive. Every saved location is assumed to have a
            // non-null name.
            if (name.equals(locName)) {
                ret.addElement(l);
            }
        }
        return ret;
    }

    private boolean m_useReportUrlMoreInfo = false;

    public void reportUrlAudit(String url, Location location) {
        LocationAuditHandler.addGeneralAuditReport(location, null, 17);
    }

    public void setUseReportUrlMoreInfo(boolean ReportUrlMoreInfo) {
        m_useReportUrlMoreInfo = ReportUrlMoreInfo;
    }

    public boolean getUseReportUrlMoreInfo() {
        return m_useReportUrlMoreInfo;
    }

    // Demo navigation needs exactly one saved location named "1" (origin) and one named "2"
    // (destination). A duplicate stops the scan at once, and any error is shown in an alert
    // instead of navigating.
    public void startDemoNavigation() {

        Location l;
        String name;
        Location startLoc = null;
        Location endLoc = null;
        String err = null;

        Vector locList = m_locationRepository.getList((byte) 60);

        for (int i = 0; i < locList.size(); i++) {
            l = m_locationRepository.get(locList.elementAt(i));
            name = l.getSavedName();
            if (name.equals("1")) {
                if (startLoc != null) {
                    err = "More then one start location found!";
                    break;
                }
                startLoc = l;
            } else if (name.equals("2")) {
                if (endLoc != null) {
                    err = "More then one end location found!";
                    break;
                }
                endLoc = l;
            }
        }

        if (err == null) {
            if (startLoc == null) {
                err = "Missing start location!";
            } else if (endLoc == null) {
                err = "Missing end location!";
            }
        }

        if (err == null) {
            m_locationRepository.setNewOrigin(startLoc);
            m_locationRepository.setNewDestination(endLoc);
            // The navigation type is set before startNavigate so the demo mode is already in place
            // when navigation starts.
            m_navType = 16;
            m_app.startNavigate();
        } else {
            m_app.showAlertScreen(err, 4, -1);
        }
    }

    /**
     * Marks that the next startup should use quick startup, and saves the settings.
     */
    public void setQuickStartupFlag() {
        // The persisted flag applies to the next login. It is written under m_rmsLock like the
        // other RMS-backed settings.
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_useQuickStartupInNextLogin = true;
        }
        m_quickStartup = true; // this is the immediate startup boolean flag.

        AppSettings.m_bNeedSave = true;
        // The change is saved immediately so it survives an exit right after this call.
        AppSettings.rmsSave();
    }

    public void unsetQuickStartupFlag() {
        // Marking a first login and dropping the stored last login response makes the next login
        // go through the full path.
        m_loginHandler.m_isFirstLogin = true;
        getLoginHandler().removeLastLoginResponse();
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_useQuickStartupInNextLogin = false;
        }
        m_quickStartup = false;

        AppSettings.m_bNeedSave = true;
        AppSettings.rmsSave();
    }

    private class FirstScreenPopUpManager{
        private final int APPLICATION_LOCATION_DISCLAMER_ALERT = 1;
        private final int DEVICE_LOCATION_DISCLAMER_ALERT = 2;
        private final int NETWORK_STATE_OR_WIFI_ALERT = 3;
        private final int ROAMING_ALERT = 4;
        private final int UNFINISHED_SMS_ALERT = 5;
        private final int RESUME_NAVIGATION_ALERT = 6;
        private final int GPS_DISABLED_NO_FIX_ALERT= 7;

        private final int[] MESSAGES_ARRAY = {APPLICATION_LOCATION_DISCLAMER_ALERT,
                                              DEVICE_LOCATION_DISCLAMER_ALERT,
                                              NETWORK_STATE_OR_WIFI_ALERT,
                                              ROAMING_ALERT,
                                              UNFINISHED_SMS_ALERT,
                                              RESUME_NAVIGATION_ALERT,
                                              GPS_DISABLED_NO_FIX_ALERT};
        private boolean m_applicationLocationDisclaimerAlertOpened = false;
        private boolean m_applicationLocationDisclaimerRejected = false;
        public Command m_lastDialogCommand = null;
        private Polaris m_app;
        private int m_nextMsgIndex = 0;

        public FirstScreenPopUpManager(){
            m_app = Polaris.m_app;
        }

        /**
         * Launch the PopUps, one by one
         */
        public void startShowMessages(){
            // The first screen stage is left before any popup, so callbacks made during the popups
            // see it as finished.
            m_app.m_isInFirstScreen = false;

            // clear the backlight flag
            m_app.forceBackLight("polaris_startup" , false);

            showNextDialog();

            // This records whether the first popup is still on screen. When no popup was needed,
            // the recursion has already reached the end of the list.
            m_app.m_dialogOpenedFromFirstScreen = ScreenManager.isDialogDisplayed();
            if (USE_HOPPER)
                new Hopper().start();
        }

        /**
         * Traverse on the array of PopUps, and show the next one. This method is called once for each PopUp.<br/>
         * If some PopUps aren't need to be shown some call are provoked. This due to the fact that showing PopUps,<br/>
         * is a asynchronous mechanism, where a callback is called when the user hits the soft keys.
         * @return true if application first screen stage is finished, false otherwise
         */
        public boolean showNextDialog(){
            // This section is a pre next-popUp screen.<br/>
            // It is responsible to perform some specific procedures, such as marks a flag not to do something in the post screen section below.
            if(m_applicationLocationDisclaimerAlertOpened)
                afterShowApplicationLocationDisclaimer();

            boolean isStackEmpty = false;

            boolean isShowed = false;

            if(m_nextMsgIndex < MESSAGES_ARRAY.length){
                // The post-increment advances the index even when the popup is skipped, so each
                // entry is considered at most once per run.
                switch (MESSAGES_ARRAY[m_nextMsgIndex++])
                {
                    case APPLICATION_LOCATION_DISCLAMER_ALERT:{
                        m_applicationLocationDisclaimerAlertOpened = m_app.showApplicationLocationDisclaimerDialog(m_app);

                        // If message was shown successfully set the result to be true.
                        isShowed = m_applicationLocationDisclaimerAlertOpened;

                        break;
                    }
                    case DEVICE_LOCATION_DISCLAMER_ALERT:{
                        isShowed = m_app.showDeviceLocationDisclaimerDialog(m_app, m_applicationLocationDisclaimerRejected) ;
                        break;
                    }
                    case NETWORK_STATE_OR_WIFI_ALERT:{
                        isShowed = m_app.showNetworkStateOrWifiDialog();
                        break;
                    }
                    case ROAMING_ALERT:{
                        isShowed = m_app.showRoamingDialog();
                        break;
                    }
                    case UNFINISHED_SMS_ALERT:{
                        isShowed = m_app.showUnfinishedSMSDialog();
                        break;
                    }
                    case RESUME_NAVIGATION_ALERT:{
                        isShowed = m_app.showResumeNavigationDialog();
                        break;
                    }
                    case GPS_DISABLED_NO_FIX_ALERT:{
                        // Shown only while the dialog flag from the first screen is still set
                        if(m_app.m_dialogOpenedFromFirstScreen == true){

                            // Reset the flag. It is important to reset it before show the last PopUp message
                            m_app.m_dialogOpenedFromFirstScreen = false;
                            isShowed = m_app.showGPSDisabledOrNoFixDialog();
                        }
                        break;
                    }
                }
                // If a popUp message hasn't been shown perform recursive call to show the next message.
                if(!isShowed){
                    // Skipped popups are walked through immediately. The recursion depth is
                    // bounded by the seven entries in MESSAGES_ARRAY.
                    showNextDialog();
                }
            }else{
                // The first screen stage is finished at that point.

                // Reset the flag.
                m_app.m_dialogOpenedFromFirstScreen = false;

                isStackEmpty = true;
            }
            // Return the execution state. true - if stage is finished, false otherwise.
            return isStackEmpty;
        }

        /**
         * Do actions after show Application Location Disclaimer alert
         */
        private void afterShowApplicationLocationDisclaimer(){
            m_applicationLocationDisclaimerAlertOpened = false;
            // Rejection is the default. Only the Accept command (id 100020) clears it. With no
            // recorded command it stays rejected, but the GPS reader is left as it is.
            m_applicationLocationDisclaimerRejected = true;

            // check if user rejected application location services ?
            if (m_lastDialogCommand != null) {
                // Check if the command is Accept.
                if (m_lastDialogCommand.getId() == 100020) {
                    synchronized (AppSettings.m_rmsLock) {
                        AppSettings.s_allowLocationServices = true;
                        AppSettings.m_bNeedSave = true;
                    }
                    m_applicationLocationDisclaimerRejected = false;
                } else {
                    // disable the gps reader
                    m_app.m_posEngine.useGpsReader(false);
                }
            }
        }
    }


    private static class RunningThread extends Thread
    {
        private Polaris m_owner;

        public RunningThread( Polaris owner )
        {
            m_owner = owner;
        }

        public void run(){

            // The display must be initialized before the splash screen or any other UI is created.
            Display.init( m_owner.m_sysServices );
            AppConstants.InitConsts();
            TMUIManager.getInstance();

         // Splash Screen
            try
            {
                m_splashScreen = new SplashScreen( m_owner.m_sysServices );
                m_splashScreen.show();
            } catch (Throwable ex) {
                    ex.printStackTrace();
            }

            AppConstants.time( "Polaris.run", false );
            // End Splash Screen
            m_owner.waitForInitState( INIT_SPLASH );
            m_owner.setSplashNextMessage(1);

            // set the backlight flag
            m_owner.forceBackLight("polaris_startup" , true);

            m_owner.loadMidletParams();

            m_owner.initStoreManagers();
            // Version changes are computed before the settings load so the stored quick startup
            // flag can be ignored after a version change.
            m_owner.m_versionChanges = m_owner.getVersionChanges();
            m_owner.loadAppSettings();
            m_owner.overrideSettings(); // do whatever is needed to override app settings and customization properties.
            AppSettings.V_usePackageImaging = m_owner.getAppProperty("Package-Imaging").equals("true");

            // m_quickStartup is the immediate startup boolean flag.
            if (m_owner.m_versionChanges == 0)
                m_owner.m_quickStartup = AppSettings.s_useQuickStartupInNextLogin;
            if (m_owner.m_quickStartup)
                NetworkManager.s_sessionID = AppSettings.s_lastSessionId;

            m_owner.setSplashNextMessage(1);
            // init runs only while no screen loader is set, so it happens once.
            if (m_owner.m_screenLoader == null) {
                String appName = m_owner.getAppProperty("Application-Name");

                m_owner.init(appName, new ScreenLoader());
            }

            AppConstants.time("-initBasic");
            m_owner.initBasic();
            AppConstants.time("+initBasic");

            m_owner.initBBTransportSpecific();

            m_owner.m_sysServices.advancedInit();

            IApnRecord selectedAPN = m_owner.m_sysServices.getSelectedAPN();
            // The selected APN id is recorded and marked for saving. With no APN the stored id is
            // left unchanged.
            if (selectedAPN != null)
            {
                AppSettings.s_apnID = selectedAPN.getID();
                AppSettings.m_bNeedSave = true;
            }
            m_owner.finishBasicInit();
        }
    }

    public static class GenericResponseListener implements IResponseListener
    {
        Polaris m_owner;

        public GenericResponseListener( Polaris owner )
        {
            m_owner = owner;
        }

        public void errorReceived(Request request, byte errorNum, String errorStr) {
            // Any request error clears the quick startup flag, which forces a full first login
            // next time and saves the settings. It also cancels a pending restart.
            m_app.unsetQuickStartupFlag();
            AppSettings.s_isNeedRestart = false;
            m_owner.getPeriodicCheckHandler().notifyUser(errorStr, false);
        }


        public boolean responseReceived(Request request, byte responseType, byte[] chunk) {
            boolean ret=false;
            // Type 41 is reported as handled even without an advertise engine. Every other type
            // except 50 returns false.
            if( responseType == 41 ) {
                if( m_owner.m_advertiseEngine!=null )
                    ret = m_owner.m_advertiseEngine.responseReceived(request, responseType, chunk);
                else
                    ret = true;
            } else if (responseType == 50) {
                // The response is marked as handled before parsing, so a chunk that fails to parse
                // still counts as consumed.
                ret = true;
            	handlePassiveUgcConfig(chunk);
            }
            return ret;
        }

        public void requestCancelled(Request request, boolean waitForReply) {

        }

        public void endOfResponse(Request request) {
            if( m_owner.m_advertiseEngine!=null )
                m_owner.m_advertiseEngine.endOfResponse(request);
        }
        private void handlePassiveUgcConfig(byte[] UgcConf) {
        	boolean s_settingChanged = false;
        	// s_passiveUgcReportWhileRoaming
        	byte repWhileRoaminExists = 1;
        	
        	// The payload is one flag byte (1 means report while roaming) followed by seven
        	// big-endian ints, 29 bytes in all. Every field is read before any setting is touched,
        	// so a short chunk ends in an EOFException with all settings unchanged.
        	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(UgcConf));
        	try {
				boolean reportWhileRoamin = dis.readByte() == repWhileRoaminExists;
				int passiveUgcMask = dis.readInt();
				// The server sends each interval in seconds and it is stored in milliseconds, e.g.
				// 30 becomes 30000. The product is plain int arithmetic, so values above 2147483
				// seconds wrap around.
				int routeSampleInterval = 1000 * dis.readInt();
				int routeReportInterval = 1000 * dis.readInt();
				int cellIdRouteSampleInterval = 1000 * dis.readInt();
				int cellIdRouteReportInterval = 1000 * dis.readInt();
				int cellIdMapSampleInterval = 1000 * dis.readInt();
				int cellIdMapReportInterval = 1000 * dis.readInt();
				
				if( AppSettings.s_passiveUgcReportWhileRoaming != reportWhileRoamin ){
					s_settingChanged = true;
					AppSettings.s_passiveUgcReportWhileRoaming = reportWhileRoamin;
				}
				if( AppSettings.s_passiveUgcMask != passiveUgcMask ){
					s_settingChanged = true;
					AppSettings.s_passiveUgcMask = passiveUgcMask;
				}
				if( AppSettings.s_routeSampleInterval != routeSampleInterval ){
					s_settingChanged = true;
					AppSettings.s_routeSampleInterval = routeSampleInterval;
				}
				if( AppSettings.s_routeReportInterval != routeReportInterval ){
					s_settingChanged = true;
					AppSettings.s_routeReportInterval = routeReportInterval;
				}
				if( AppSettings.s_cellIdRouteSampleInterval != cellIdRouteSampleInterval ){
					s_settingChanged = true;
					AppSettings.s_cellIdRouteSampleInterval = cellIdRouteSampleInterval;
				}
				if( AppSettings.s_cellIdRouteReportInterval != cellIdRouteReportInterval ){
					s_settingChanged = true;
					AppSettings.s_cellIdRouteReportInterval = cellIdRouteReportInterval;
				}
				if( AppSettings.s_cellIdMapSampleInterval != cellIdMapSampleInterval ){
					s_settingChanged = true;
					AppSettings.s_cellIdMapSampleInterval = cellIdMapSampleInterval;
				}
				if( AppSettings.s_cellIdMapReportInterval != cellIdMapReportInterval ){
					s_settingChanged = true;
					AppSettings.s_cellIdMapReportInterval = cellIdMapReportInterval;
				}
				// This only marks the settings as dirty when a value actually differs. The save
				// itself happens elsewhere.
				if (s_settingChanged) {
					AppSettings.m_bNeedSave = true;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

    }

    private static class ExitThread extends Thread
    {
        private Polaris m_owner;
        private final IncaAlarm m_alarm;
        private boolean m_isNeedToRestart;

        public ExitThread(Polaris owner, IncaAlarm alarm, boolean isNeedToRestart)
        {
            m_owner = owner;
            m_alarm = alarm;
            m_isNeedToRestart = isNeedToRestart;
        }

        public void run()
        {
            try
            {
                // The short sleeps and the swallowed exceptions let the exit steps below run even
                // if destroying the app fails.
                sleep( 20 );
                m_owner.doDestroyApp();
                IncaTimer.cancelAlarm( m_alarm );
                sleep( 20 );
            }
            catch( Exception ex )
            {
            }

            try
            {
                m_owner.doAlarm( -99 );
				if(m_isNeedToRestart)
				{
					// If a restart is requested but refused, the application exits instead.
					if (!m_owner.m_sysServices.restartApplication())
					{
						m_owner.m_sysServices.exitApplication();
					}
				}
				else
				{
                	m_owner.m_sysServices.exitApplication();
				}
            }
            catch( Exception exc )
            {
            }
        }
    }

    private static class ResourceSynchThread extends Thread
    {
        Polaris m_owner;

        public ResourceSynchThread( Polaris owner )
        {
            super( "res_synch" );
            m_owner = owner;
        }

        public void run()
        {
            AppConstants.time( "res_synch.run", false );
            m_owner.m_installHdlr = new CompleteInstallHandler(m_owner);
            // An empty UI language is replaced by the default before resources are synced for it.
            if( AppSettings.s_uiLanguage.length() < 1 )
                m_owner.setDefaultLang();
            AppConstants.time( "-syncResources", false );
            int status = m_owner.m_installHdlr.syncResources(AppSettings.s_uiLanguage, AppSettings.s_uiLangVoice);
            AppConstants.time( "+syncResources", false );
            // Resource sync runs in parallel with startup, but the result is acted on only after
            // the INIT_BASIC_GUI state is reached.
            m_owner.waitForInitState( INIT_BASIC_GUI );
            // Sync status 1 or 4 ends startup with error dialog 269. Any other status continues to
            // the main run.
            if( status == 1 || status == 4 )
                m_owner.showStartUpErrorExitDialog(269);
            else m_owner.startRun();
        }
    }

}
