package inca.app;

import bradavik.common.AppConstants;
import bradavik.common.ITilesStorage;
import bradavik.common.app.ARemoteAPI;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.bbm.IBBMCallback;
import com.welrevia.dev.infra.bbm.IBBMProvider;
import com.welrevia.dev.infra.sound.ISoundPlayer;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.gui.shared.SplashScreen;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.map.Map;
import inca.app.gui.touch.screens.userSettings.KeySequenceHandlerDialog;
import inca.app.handlers.FacebookHandler;
import inca.app.handlers.LoginFlowProcessorFactory;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.TwitterHandler;
import inca.app.protocol.KeepAliveRequest;
import inca.app.protocol.search.SearchMenuAction;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.Sounds;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.storage.TilesStorage;
import inca.app.utils.ApiHelper;
import inca.app.utils.BBMCallbackImpl;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import inca.engines.reporting.ReportingEngine;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Polaris extends Application implements IAlarmWaiter,
        IResponseListener, LanguageChangeListener, ITMDoRun,
        ActionListener, CallListener, IBacklightListener,
        IRemoteAPIListener, ISoundDataProvider, DialogListener,
        ILocationSMSListener, IPositionListener {

    public static int INIT_DONE = 4;
    public static int INIT_ERROR = 5;

    public static Polaris m_app;
    static SplashScreen m_splashScreen;

    public NavigationEngine m_navEngine;
    public NavController m_navController;

    public ISysServices m_sysServices;

    public LocationRepository m_locationRepository;

    private IBBMCallback m_BBMCallbackImpl;
    private IBBMProvider m_BBMProvider;

    public Vector m_searchStack;
    public boolean m_isShuttingDown;
    private boolean m_bCallConnected = false;
    private Sounds m_sounds;
    private IStoreManager m_pResourceStoreManager;
    private IStoreManager m_pStoreManager;
    private ISoundPlayer m_pSoundPlayer;
    private IAppServices m_pAppServices;
    private Vector m_rgcRequests;
    private LocationSMS m_locationSMS;
    private ITilesStorage m_tilesStorage = null;

    public boolean m_applicationIsUp = false;
    public byte m_backLightState = 0;
    public PositionEngine m_posEngine;
    private boolean m_posEngineStarted = false;
    private AMap m_mainTiledMap = null;
    public boolean m_bSearchStackFinished = false;

    /**
     * Keep-alive period, in the units that both IncaTimer and getTimeFromLastRequest use here.
     */
    private int m_timeToNextKeepAlive = 15000;
    private ApiHelper m_apiHelper;
    private String[] m_pendingApiValues;

    private boolean m_muteOnCallEnd = false;

    public TMCommand m_exitImmediatelyCommand = null;
    public TMCommand m_exitConfirmedCommand = null;

    private IOGLMap m_OGLMap;
    private PassiveUgcController m_passiveUgcController = null;
    private LoginHandler m_loginHandler;

    public boolean m_isBlockedByFullLogin = false;
    /**
     * Bit mask read by isQuickStartupRequestBlocking and isQuickStartupNotificationBlocking.
     */
    byte m_quickStartupBlockingMask = 0;
    public byte m_navType;               // used by the keep-alive request
    public String m_navInstructionMessage;

    private boolean m_notifyOGLLanguageChanged = false;


    public int initAdvanced() {
        int err = -1;

        IOGLMap oglmap = getOGLMap();
        String path = m_sysServices.getDeviceRemovableOnUninstallDirectory();
        if (path != null) {
            // Init is tried only if the map is not ready. The second check means the language and
            // storage steps run only after a successful init; if init fails, err stays -1.
            if (!oglmap.initialized()) {
                oglmap.init(path);
            }
            if (oglmap.initialized()) {
                // Set by startRun when the language changed. It is cleared before the call so the
                // map is told only once.
                if (m_notifyOGLLanguageChanged) {
                    m_notifyOGLLanguageChanged = false;
                    oglmap.languageChanged();
                }
                long freeSpace = m_sysServices.getAvailableSizePath(path);
                // Free space is converted from bytes to megabytes before the check. For example,
                // 524288000 / 1048576 = 500. A size of 0 or less skips the check rather than
                // failing init.
                if (freeSpace > 0 && !oglmap.checkStorageSpace((int) (freeSpace / (1024L * 1024L)))) {
                    err = 1901;
                }
            }
        } else {
            err = 1902;
        }

        // -1 means no error. Every object below is created only on success, so later code that
        // uses them assumes initAdvanced returned -1.
        if (err == -1) {
            m_rgcRequests = new Vector();
            m_searchStack = new Vector();
            if (AppSettings.s_crtVoiceThemeLanguage.length() > 0)
                SoundTranslator.m_language = AppSettings.s_crtVoiceThemeLanguage;
            else
                SoundTranslator.m_language = AppSettings.s_uiLanguage;
            SoundTranslator.m_useFullNumbersForRoadNames =
                    IncaResourceManager.getInstance().getCustomization().
                    isTrue("USE_FULL_NUMBERS_FOR_ROAD_NAMES");

            m_locationRepository = new LocationRepository(this);
            m_locationRepository.rmsLoad(m_pStoreManager);

            m_locationSMS = new LocationSMS(this);
            m_locationSMS.m_listener = this;
            m_sysServices.setCallListener(this);

            LoginFlowProcessorFactory.initLoginFlowProcessorFactory(this);

            m_navInstructionMessage = null;
            ReportingEngine.getInstance().init(m_pStoreManager);
            m_navController = new NavController();

            // create navigation engine before position handler !!
            m_navEngine =
                            new NavigationEngine(m_navController, m_pAppServices, m_sysServices, m_posEngine);
            Params.DontUseExactSpeedCamPosition = IncaResourceManager.getInstance().getCustomization().
                    isTrue("SPEED_CAMERAS_NO_DISTANCE");
            Params.useStreetNameForHighWayIfPossible = IncaResourceManager.getInstance().getCustomization().
                    isTrue("USE_STREET_NAME_FOR_HIGHWAY");
            m_navEngine.setPedestrianVibration(IncaResourceManager.getInstance().getCustomization().
                    getInt("PEDESTRIAN_VIBRATION_ALERT_DURATION"));

            m_navController.init(this);

            m_navEngine.setMapSize(20, 15, false);
            // Shield height is 1.5 times the bold extra-large font height. A font 20 high gives
            // 30.
            m_navEngine.updateRequiredShieldSize(120, (int) (1.5 * TMFont.getFont(FontId.BOLD_EXLARGE).getHeight()));

            m_mainTiledMap =
                    new Map(this);

            // The listener is attached and the engine started only after the navigation engine,
            // controller and map exist, so position callbacks find them built.
            m_posEngine.setListener(this);
            m_posEngine.logGpsData(AppSettings.s_logGPSData);
            m_posEngine.useNonGpsPositioningFromGpsReader(IncaResourceManager.getInstance().getCustomization().
                    isTrue("USE_NON_GPS_POSITIONING_FROM_GPS_READER"));
            m_posEngineStarted = true;

            m_posEngine.start();

            m_passiveUgcController = new PassiveUgcController(this);

            if (IncaResourceManager.getInstance().getCustomization().
                    isTrue("USE_BB_BBM")) {
                m_BBMCallbackImpl = new BBMCallbackImpl(this);
                m_BBMProvider = m_sysServices.getBBMProvider(m_BBMCallbackImpl);
            }

            // Starts the keep-alive cycle. The first alarm with id 10 fires after
            // m_timeToNextKeepAlive, and handleKeepAlive reschedules from there.
            IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
        }

        return err;
    }

    /**
     * Tile storage is fetched lazily on first use.
     */
    private void deleteTileStorage() {
        if (m_tilesStorage == null) {
            m_tilesStorage = TilesStorage.getTilesStorage(this);
        }
        m_tilesStorage.deleteStorage(null, 0);
    }

    public void startRun() {
        AppConstants.time("startRun", true);

        // A language change discards cached tiles and defers the map notice until initAdvanced.
        if (AppSettings.s_languageChanged) {
            deleteTileStorage();
            m_notifyOGLLanguageChanged = true;
        }

        IncaResourceManager rsm = IncaResourceManager.getInstance();
        // Languages and customization must load before the GUI language and voice are set, and
        // before initAdvanced reads customization flags.
        rsm.loadLanguages();
        rsm.loadCustomization();
        setCurrGuiLang(AppSettings.s_uiLanguage);
        setCurrVoice(AppSettings.s_uiLangVoice);

        LoginHandler loginHandler = getLoginHandler();

        setSplashNextMessage(1);
        loginHandler.start(false);

        int err = -1;

        boolean successLoading = rsm.loadAllResources();

        if (successLoading) {
            AppSettings.setCustomizationValues();
            AppSettings.setGenericLayerValues();

            successLoading = loadAndInitCharsets();
            if (successLoading) {
                setSplashNextMessage(1);
                TMLookAndFeel.getInstance().initAdvanced();
                setSplashNextMessage(1);

                AppConstants.time("-initAdvanced", true);
                err = initAdvanced();
                AppConstants.time("+initAdvanced", true);

                setSplashNextMessage(2);

                if (err == -1) {
                    // The sound player is obtained only after a successful initAdvanced. Without
                    // one, playback calls do nothing.
                    m_pSoundPlayer = m_sysServices.getSoundPlayer(this);
                    if (m_pSoundPlayer != null) {
                        m_sounds = rsm.getSounds();
                        setVolumeLevel(AppSettings.s_soundVolume);
                    }
                    initCommonCommands();
                    setInitState(INIT_DONE);
                }
            }
        }

        // Any resource or charset load failure is reported as 1569, whichever step failed.
        if (!successLoading) {
            err = 1569;
        }


        // ERROR ?
        if (err != -1) {
            // On error, login is cancelled and INIT_ERROR is set before the error dialog with the
            // exit command is shown.
            loginHandler.onCancel(false);
            setInitState(INIT_ERROR);
            KeySequenceHandlerDialog dialog = ((KeySequenceHandlerDialog) m_app.getScreen(580));
            dialog.setListener(this);

            String errMsg = Translator.getText(err);
            dialog.show(errMsg,
                    m_app.getExitCommand(false), null);
        }

        simulateNotifications();
    }

    public Command getExitCommand(boolean withConfirmation) {
        return withConfirmation ? m_exitConfirmedCommand : m_exitImmediatelyCommand;
    }

    public void notifyLoginFinished(boolean jumpToMainScreen) {

        AppConstants.time("-notifyLoginFinished", true);
        System.gc();
        
        // Pops back to screen 529 only when it is on the stack and the customization flag is set.
        // Otherwise it returns to the home screen.
        final AScreen hasNavigationScreen = ScreenManager.peek(529); 
        if (IncaResourceManager.getInstance().getCustomization().
                isTrue("GO_TO_MAIN_MENU_AFTER_VOICE_THEME_DOWNLOAD_FINISH") && hasNavigationScreen != null) {
            ScreenManager.popUntil(529, true);
        } else {
            popToHomeScreen(true);
        }

        // The helper is created once, on the first login finish. Values that arrived earlier are
        // replayed here and then dropped.
        if (m_apiHelper == null) {
            m_apiHelper = new ApiHelper(this, m_locationSMS);
            if (m_pendingApiValues != null) {
                m_apiHelper.setValues(m_pendingApiValues);
                callSeriallySafe(m_apiHelper);
                m_pendingApiValues = null;
            }
        }
        m_sysServices.setContentListener(this);
        m_posEngine.useCellIdPositioning(
                AppSettings.V_useCellId && AppSettings.V_cellIdPermit && AppSettings.s_allowCellId);

        if (IncaResourceManager.getInstance().getCustomization().
                isTrue("USE_BB_BBM") && m_BBMProvider != null) {
            m_BBMProvider.initBBM(6, Translator.getText(1869, "<app_name>", Params.APP_NAME));
        }

        m_applicationIsUp = true;

        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP") &&
                m_loginHandler.m_isFirstLogin) {
            showTollRoadPopUp();
        }

        listenForIncomingSms();
        AppConstants.time("+notifyLoginFinished", true);
        // The splash screen is released once login has finished.
        m_splashScreen = null;
        loginToCommunity(false);
        loginToSocialNets();
    }

    private void loginToSocialNets() {
        FacebookHandler.getInstance().logInToSocialNetwork(false);
        TwitterHandler.getInstance().logInToSocialNetwork(false);
    }


    public IAppServices getAppServices() {
        return m_pAppServices;
    }

    /**
     * Bit 4 alone marks request blocking, while any set bit blocks notifications.
     */
    public boolean isQuickStartupRequestBlocking() {
        return (m_quickStartupBlockingMask & 4) != 0;
    }

    public boolean isQuickStartupNotificationBlocking() {
        return m_quickStartupBlockingMask != 0;
    }

    /**
     * blockId is a bit mask. Blocking sets its bits and clearing removes them. With mask 6,
     * clearing 4 leaves 2 and calls onUnblockLoginRequest; clearing 2 then leaves 0 and calls
     * onUnblockAll. Clearing a bit while bit 4 is still set calls neither.
     */
    public void setQuickStartupBlockingState(byte blockId, boolean blockIt) {
        if (blockIt) {
            // This is recomputed on every block call, not only the first.
            m_isBlockedByFullLogin = !AppSettings.s_useQuickStartupInNextLogin;
            m_quickStartupBlockingMask |= blockId;
            if (blockId == 2) {
                getLoginHandler().resendLoginReq();
            }
        } else {
            m_quickStartupBlockingMask &= ~blockId;
            if (m_quickStartupBlockingMask == 0) {
                getPeriodicCheckHandler().onUnblockAll();
            } else if (!isQuickStartupRequestBlocking()) {
                getPeriodicCheckHandler().onUnblockLoginRequest();
            }
        }
    }

    public void listenForIncomingSms() {
        m_locationSMS.listenForIncomingSms();
    }

    @Override
    public String onAPICommand(String apiCommand) {
        Display.getInstance().resetDisplay();
        if (apiCommand != null) {
            String[] values = ARemoteAPI.parseRead(apiCommand);
            if (values != null) {
                // Before notifyLoginFinished creates the helper, only the latest command's values
                // are kept, and an earlier pending command is overwritten. This method always
                // returns null.
                if (m_apiHelper == null) {
                    m_pendingApiValues = values;
                } else {
                    m_apiHelper.setValues(values);
                    callSeriallySafe(m_apiHelper);
                }
            }
        }

        return null;
    }

    public void exitImmediate(boolean isSysCommand) {
        exitImmediate(isSysCommand, false);
    }

    public void exitImmediate(boolean isSysCommand, boolean isRestartIfSupport) {
        // Repeated exit requests do nothing once m_isShuttingDown is set. The flag is set only
        // after the flush and release, so both run at most once per exit.
        if (!m_isShuttingDown) {
            m_sysServices.minimizeApplication();
            
            AScreen current = ScreenManager.current();
            if( current != null ) {
            	current.setBackCommand(null);
            }
            if (!isSysCommand) {
                rmsFlush(10000, true);
                releaseResources();
            }

            m_isShuttingDown = true;

            if (m_BBMProvider != null) {
                m_BBMProvider.initBBM(8, null);
            }

            // A system-initiated exit tears down on the calling thread. If restart is requested
            // but restartApplication returns false, it falls back to a plain exit.
            if (isSysCommand) {
                doDestroyApp();
                IncaTimer.stopTimerThread();
                if( isRestartIfSupport ) {
                    if( ! m_sysServices.restartApplication() ) {
                        m_sysServices.exitApplication();
                    }
                } else {
                    m_sysServices.exitApplication();
                }
            } else {
                // The 10000 alarm with id -77 is a watchdog for the background exit. ExitThread
                // cancels it once doDestroyApp returns. If teardown hangs, doAlarm(-77) stops the
                // timer thread and calls exitApplication, so the process still ends.
                IncaAlarm alarm = IncaTimer.setAlarm(-77, this, 10000);
                new ExitThread(this, alarm, isRestartIfSupport).start();
            }
        }
    }

    private static class ExitThread extends Thread {

        private Polaris m_owner;
        private final IncaAlarm m_alarm;
        private boolean m_isNeedToRestart;

        public ExitThread(Polaris owner, IncaAlarm alarm, boolean isNeedToRestart) {
            m_owner = owner;
            m_alarm = alarm;
            m_isNeedToRestart = isNeedToRestart;
        }

        @Override
        public void run() {
            // Exceptions are swallowed in both blocks, so exitApplication or restart is still
            // reached after a failed teardown.
            try {
                sleep(20);
                m_owner.doDestroyApp();
                IncaTimer.cancelAlarm(m_alarm);
                sleep(20);
            } catch (Exception e) {
            }
            try {
                m_owner.doAlarm(-99);
                if( m_isNeedToRestart ) {
                    if( ! m_owner.m_sysServices.restartApplication() ) {
                        m_owner.m_sysServices.exitApplication();
                    }
                } else {
                    m_owner.m_sysServices.exitApplication();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each release has its own try so one failure does not skip the rest. If initAdvanced never
     * ran, m_mainTiledMap is null and that step's exception is swallowed.
     */
    private void doDestroyApp() {
        if (m_OGLMap != null) {
            try {
                m_OGLMap.release();
            } catch (Exception e) {
            }
        }
        try {
            m_mainTiledMap.stop();
        } catch (Exception e) {
        }
        try {
            if (m_posEngine != null) {
                m_posEngine.stopEngine();
                m_posEngine = null;
            }
        } catch (Exception e) {
        }
        try {
            if (m_pSoundPlayer != null) {
                m_pSoundPlayer.terminate();
            }
        } catch (Exception e) {
        }
        try {
            NetworkManager.stopNetManager();
        } catch (Exception e) {
        }
        try {
            if (m_locationSMS != null) {
                m_locationSMS.stopListen();
            }
        } catch (Exception e) {
        }
        try {
            Display.getInstance().onExit();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean doAlarm(int id) {
        boolean again = false;
        switch (id) {
            case -77:
                // The application exits only when stopping the timer thread reports success.
                if (IncaTimer.stopTimerThread()) {
                    m_sysServices.exitApplication();
                }
                break;
            case 1:
                again = triggerSMSNotification("+15550100000");
                break;
            case 10:
                handleKeepAlive();
                break;
            case 100: {
                m_sysServices.setBackLight(m_backLightState);
                break;
            }
        }
        // Only the case 1 branch can return true.
        return again;
    }

    boolean showRealLoc = true;

    /**
     * Each call flips showRealLoc, so calls alternate. With a location and showRealLoc set, one
     * location is sent. Otherwise the array slot stays null and 7 or 5 is passed as the count.
     */
    public boolean triggerSMSNotification(String phoneNumber) {
        boolean again = true;
        Location[] locs = new Location[1];
        int numLocs = 1;
        Location loc = m_app.m_locationRepository.m_currDestination;
        if (loc == null) {
            // Falls back to the map center when there is no current destination.
            loc = m_mainTiledMap.getBestMapCenter(false);
        }
        if (showRealLoc && loc != null) {
            // The sender number is set on the cloned location, not on loc itself.
            locs[0] = loc.cloneLoc();
            locs[0].setSenderPhoneNumber(phoneNumber);
        } else {
            if (showRealLoc) {
                numLocs = 7;
            } else {
                numLocs = 5;
            }
        }
        NotificationManager.getInstance().addNotification(
                createSMSNotification(phoneNumber, locs, numLocs));
        showRealLoc = !showRealLoc;
        return again;
    }

    /**
     * A request is sent only when the interval has passed while navigating. This method sets no
     * alarm on that path. When not navigating it waits one full interval; otherwise it waits the
     * remainder, e.g. 15000 - 6000 = 9000.
     */
    private void handleKeepAlive() {
        long timeFromLastReq = getNetworkManager().getTimeFromLastRequest();

        if (timeFromLastReq >= m_timeToNextKeepAlive) {
            if (m_navEngine != null && m_navEngine.isNavigating()) {
                KeepAliveRequest req = new KeepAliveRequest();
                // Nav types 10 and 16 map to status 1, and 11 and 17 to status 2. Any other type
                // keeps the request's default status.
                if (m_navType == 10 || m_navType == 16) {
                    req.m_status = 1;
                } else if (m_navType == 11 || m_navType == 17) {
                    req.m_status = 2;
                }

                getNetworkManager().sendRequest(req, this, 10);
            } else {
                IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
            }
        } else {
            int timeToNextKeepAlive = m_timeToNextKeepAlive - (int) timeFromLastReq;
            if (timeToNextKeepAlive > 0) {
                IncaTimer.setAlarm(10, this, timeToNextKeepAlive);
            }
        }
    }

    public Image getInstructionIcon(int code, Hashtable imgCash, byte iconType) {
        return getUtilsHandler().getInstructionIcon(code, imgCash, iconType);
    }

    public String getAppProperty(String key) {
        String str = null;
        if (key != null) {
            str = m_sysServices.getTNAppProperty(key);
        }
        return str;
    }

    public IStoreManager getStoreManager() {
        return m_pStoreManager;
    }

    public IStoreManager getResourceStoreManager() {
        return m_pResourceStoreManager;
    }

    public boolean canPlaySound() {
        boolean canPlay = false;

        if (m_pSoundPlayer != null) {
            canPlay = m_pSoundPlayer.canPlay();
        }

        return canPlay;
    }

    public boolean playSound(int key) {
        int[] soundFile =
                {
                    SoundTranslator.getSound(key)
                };
        return playSound(soundFile, soundFile.length, 0);
    }

    public boolean playSound(int[] sound) {
        return playSound(sound, sound.length, 0);
    }

    private byte[] m_voiceThemesDownloadedSound;

    public boolean playSound(byte[] soundData) {
        m_voiceThemesDownloadedSound = soundData;
        // The data is kept in m_voiceThemesDownloadedSound and a single fixed id is queued in its
        // place.
        return playSound(new int[]{-16777216}, 1, 0);
    }

    public boolean playSound(int[] soundNames, int numSounds, int timing) {
        boolean bRet = true;

        // Sound is suppressed during a call. The method returns true when nothing is played, so
        // callers cannot tell a skipped sound from a played one.
        if ((m_pSoundPlayer != null) && (!m_bCallConnected)) {
            m_pSoundPlayer.useExternalSpeakers(AppSettings.s_useExternalSpeakers);
            bRet = m_pSoundPlayer.play(soundNames, numSounds, timing);
        }

        return bRet;
    }

    public void muteSound(boolean muteOn) {
        if (muteOn != AppSettings.V_soundMute) {
            AppSettings.V_soundMute = muteOn;

            if (m_pSoundPlayer != null) {
                m_pSoundPlayer.setActive(!muteOn);
            }
        }

        // Updated on every call, even when the mute state did not change.
        m_muteOnCallEnd = AppSettings.V_soundMute;
    }

    private void changeCallState(int connected) {
        // Values other than 0 and 1 leave the call state unchanged.
        switch (connected) {
            case 0:
                m_bCallConnected = false;
                break;
            case 1:
                m_bCallConnected = true;
                break;
        }
    }

    public void setVolumeLevel(int volumeLevel) {
        if (m_pSoundPlayer != null) {
            m_pSoundPlayer.setVolumeLevel(volumeLevel);
        }
    }

    public int getVolumeLevel() {
        // Returns 0 when there is no sound player.
        return ((m_pSoundPlayer != null) ? m_pSoundPlayer.getVolumeLevel() : 0);
    }

    protected void registerNewRoute(Location origin, Location destination, String navId) {
    }

    public void logMetadata() {
        String handset = m_sysServices.getHandsetType();
        Logger.metaData("Date: " + new Date().toString());
        Logger.metaData("Device: " + handset);
        Logger.metaData("User Name: " + AppSettings.s_userName);
        Logger.metaData("Application Version: " + AppSettings.V_appVersion);
    }

    public void initSearchStack() {
        if (m_bSearchStackFinished)
            clearSavedSearchStack();
    }

    public void clearSavedSearchStack() {
        // Resetting the flag lets pushToSearchStack accept screens again. The main screen is
        // refreshed only if screen 501 is on the stack.
        m_bSearchStackFinished = false;
        m_searchStack.removeAllElements();
        SearchMenuAction.cleanRAM();
        AScreen currentScrn = ScreenManager.peek(501);
        if (currentScrn != null) {
            ((MainScreen) currentScrn).checkAndSetLastSearchResults();
        }
    }

    public void pushToSearchStack(AScreen screen) {
        // Pushes are ignored once the stack is marked finished.
        if (!m_bSearchStackFinished) {
            m_searchStack.addElement(screen);
        }
    }
}
