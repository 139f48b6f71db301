package inca.app;

import bradavik.common.AppConstants;
import bradavik.common.ITilesStorage;
import bradavik.common.UserConst;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IIOnRoadAgent;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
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
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.gui.shared.SplashScreen;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.PeriodicCheckHandler;
import inca.app.handlers.UDMHandler;
import inca.app.interfaces.ILocationMoreInfoListener;
import inca.app.interfaces.IRouteLoaderScreen;
import inca.app.interfaces.ISearch;
import inca.app.protocol.RegisterPackage;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.ResourceStoreManager;
import inca.app.resources.Sounds;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.storage.PersistentCarouselStore;
import inca.app.utils.ActivityMonitor;
import inca.app.utils.ApiHelper;
import inca.app.utils.AppServices;
import inca.app.utils.UserEntries;
import inca.app.utils.UtilsHandler;
import inca.common.IPolaris;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.advertise.BannerAdvertiseEngine;
import inca.engines.mapping.ITilingEngine;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application entry point. It also acts as the listener for alarms, responses, language changes,
 * calls, backlight, remote API, sound data, dialogs, location SMS and position updates. onStartApp
 * stores the running instance in m_app.
 */
public class Polaris extends Application implements IAlarmWaiter, IResponseListener,
        LanguageChangeListener, ITMDoRun, ActionListener, CallListener, IBacklightListener,
        IRemoteAPIListener, ISoundDataProvider, DialogListener, ILocationSMSListener, IPositionListener {

    /**
     * These shortcut keys are static but assigned in the constructor, so every new Polaris
     * instance overwrites them for all readers.
     */
    public static char NAV_SHORT_KEY_ITINERARY;
    public static char NAV_SHORT_KEY_DAY_NIGHT;
    public static char NAV_SHORT_KEY_BACKLIGHT;
    public static char NAV_SHORT_KEY_OVERVIEW;
    public static char NAV_SHORT_KEY_MUTE;

    public static char PED_SHORT_KEY_ITINERARY;
    public static char PED_SHORT_KEY_MUTE;
    public static char PED_SHORT_KEY_BACK_TO_MY_LOC;

    /**
     * The zoom keys are ints holding character codes, so they compare against raw key codes rather
     * than chars.
     */
    public static int MAP_SHORT_KEY_ZOOM_OUT;
    public static int MAP_SHORT_KEY_ZOOM_IN;
    public static char MAP_SHORT_KEY_DETAILS;
    public static char EXPLORE_MAP_SHORT_KEY_BACK_TO_MY_LOC;
    public static char EXPLORE_MAP_SHORT_KEY_SHOW_HIDE_TRAFIC;
    public static char ROUTE_OVERVIEW_SHORT_KEY_BACK_TO_MY_LOC;
    public static char ROUTE_OVERVIEW_SHORT_KEY_SHOW_HIDE_TRAFIC;
    public static char ROUTE_OVERVIEW_SHORT_KEY_TOGGLE_OVERVIEW;
    public static char ROUTE_PLANNER_SHORT_KEY_SHOW_HIDE_TRAFIC;
    public static char ADVERTISE_SHORT_KEY_OPEN;
    public static int MAP_SHORT_KEY_ZOOM_OUT_2;
    public static int MAP_SHORT_KEY_ZOOM_IN_2;
    public static char SHOW_WIDGETS;
    public static char PED_EXP_MAP_SHORT_KEY_NEXT_INSTRUCTION;
    public static char PED_EXP_MAP_SHORT_KEY_PREV_INSTRUCTION;

    public static boolean USE_HOPPER = false;
    /**
     * Total number of splash progress steps used by the splash screen.
     */
    private static int SPLASH_NUM_STAGES = 22;
    private static int s_automationType = -1;
    private static int s_keyboardLayout = 2;
    private static String s_serverName = "localhost";
    private static int s_serverPort = 48080;
    // the single application instance
    public static Polaris m_app;
    static SplashScreen m_splashScreen;
    public static Component m_component = null;
    private boolean m_needLanguageScreen = false;
    private int m_height;
    private int m_width;
    public boolean m_isInFirstScreen = true;
    public boolean m_isPostMainScreen = false;
    private boolean m_wasRoamingAlertDisplayed = false;
    public boolean m_isJavaPushIdleMode = false;
    private IStoreManager m_pResourceStoreManager;
    private IStoreManager m_pStoreManager;
    private Sounds m_sounds;
    private ISoundPlayer m_pSoundPlayer;
    private IAppServices m_pAppServices;
    private boolean m_bCallConnected = false;
    private boolean m_isKeyPressed = false;
    private ITilesStorage m_tilesStorage = null;
    public boolean m_isShuttingDown;
    public boolean m_applicationIsUp = false;
    public byte m_backLightState = 0;
    public IncaAlarm m_backLightTimeoutAlarm;
    private boolean m_posEngineStarted = false;
    public PositionEngine m_posEngine;
    /**
     * Holds one of the INIT_* values below, starting from INIT_SPLASH once onStartApp runs.
     */
    private int m_initState;
    private ITilingEngine m_tilingEngine = null;
    private AMap m_mainTiledMap = null;
    private GenericResponseListener m_genericResponseListener;
    public ISysServices m_sysServices;
    public boolean m_mainScreen_cmd_changed = false;
    private RegisterPackage[] m_purchasedVoicePackages;
    NotificationManager m_notificationManager = NotificationManager.getInstance();
    private byte[] m_voiceThemesDownloadedSound;
    /**
     * Defaults to true until something clears it.
     */
    public boolean m_manualNavSuggestedRealNav = true;
    private PeriodicCheckHandler m_periodicCheckHandler = null;
    public boolean m_navigationStartedFromSelectOnNav = false;
    public Command CMD_PRIVACY_ACCEPT = null;
    public Command CMD_PRIVACY_REJECT = null;
    public TMCommand CMD_TOLL_ROAD_POP_UP_YES = null;
    public TMCommand CMD_TOLL_ROAD_POP_UP_NO = null;
    private byte m_lastNavType;
    public byte m_navType;
    public boolean m_navigationIsActive;
    public boolean m_reloadNavScreen;
    public boolean m_overviewMapShowAllRoute;
    public boolean m_isBrowsingMode;
    public boolean m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = false;
    public Vector m_searchStack;
    public boolean m_bSearchStackFinished = false;
    public boolean m_resultsOnMapOpenedFromSearchScreen = true;
    public int m_lastZoomLevelForBackToSearchResults = 0;
    public byte m_openingFlowTitleState = 0;
    public Location m_openingFlowTitleLoc;
    public Location m_pedestrianManeuverLocation;
    public int m_pedestrianArrowAngle;
    public int m_pedestrianArrowX;
    public int m_pedestrianArrowY;
    private Hashtable m_deviceSpecificNumset = null;
    private String m_prevDeviceInputLanguage = null;
    private int splashIndex = 0;
    private int m_timeToNextKeepAlive = 15000;
    public boolean m_useDALRANORSplash = false;
    private boolean m_muteOnCallEnd = false;
    private Vector m_rgcRequests;
    private String m_enforceLanguage = "";
    public TMCommand m_exitImmediatelyCommand = null;
    public TMCommand m_exitConfirmedCommand = null;
    public boolean m_deadEndFlow = false;
    /// true if dialog is opened, and false otherwise
    private boolean m_unfinishedSMSDialogOpened = false;
    private boolean m_networkDownOrWifiAlretOpened = false;
    public boolean m_applicationLocationDisclaimerAlertOpened = false;
    public boolean m_deviceLocationDisclaimerAlertOpened = false;
    private int m_widgetSetDialogTimeout;
    private boolean m_dialogOpenedFromFirstScreen = true;
    private FirstScreenPopUpManager m_dialogManager;
    private String[] m_curVersion;
    private String[] m_jadVersion;
    private int m_versionChanges = 0;
    public boolean m_quickStartup = false;
    public PersistentCarouselStore m_carouselStore;
    public UserEntries m_userEntries;
    public LocationRepository m_locationRepository;
    private Object m_rmsFlushLock = new Object();
    private String[] m_pendingApiValues;
    private ScreenLoader m_screenLoader;
    public ActivityMonitor m_activityMonitor;
    public BannerAdvertiseEngine m_advertiseEngine;
    public NavController m_navController;
    public NavigationEngine m_navEngine;
    public String m_navInstructionMessage;
    /**
     * Starts with room for 5 entries. The Hashtable grows if more are added.
     */
    private Hashtable m_backLightEnforcers = new Hashtable(5/* capacity */);

    private PassiveUgcController m_passiveUgcController = null;

    private boolean m_showVoicePackages = true;

    private LocationSMS m_locationSMS;

    private IIOnRoadAgent m_TorvoDor = null;

    public boolean m_isBlockedByFullLogin = false;
    byte m_quickStartupBlockingMask = 0;

    private boolean m_notifyOGLLanguageChanged = false;
    private ApiHelper m_apiHelper;
    private UtilsHandler m_utilsHandler;
    private UDMHandler m_udmHandler;
    private LoginHandler m_loginHandler;
    public CompleteInstallHandler m_installHdlr;
    boolean showRealLoc = true;
    private IOGLMap m_OGLMap;
    private byte VERSION_MAJOR_INDEX = 0;
    private byte VERSION_MINOR_INDEX = 1;
    private byte VERSION_BUILD_INDEX = 2;
    public int VERSION_MAJOR = 1;
    public int VERSION_MINOR = 2;
    public int VERSION_BUILD = 4;
    private Object m_initStateLock = new Object();
    /**
     * Startup states in the order they are reached, with INIT_ERROR outside that sequence. Keep
     * the values distinct because m_initState holds exactly one of them.
     */
    public static int INIT_START = 0;
    public static int INIT_SPLASH = 1;
    public static int INIT_SYNC_REQ_SENT = 2;
    public static int INIT_BASIC_GUI = 3;
    public static int INIT_DONE = 4;
    public static int INIT_ERROR = 5;
    private ISearch m_searchFlowListener;
    private IncaAlarm m_simulateNotificationAlarm = new IncaAlarm(1);
    private boolean m_forceSetBackLight = false;
    private ILocationMoreInfoListener m_moreInfoListener;
    private boolean m_useReportUrlMoreInfo = false;
    // BlackBerry Messenger services
    private IBBMProvider m_BBMProvider;
    private IBBMCallback m_BBMCallbackImpl;
    private AScreen m_startUpDialogScreen = null;
    public IRouteLoaderScreen m_routeLoaderListenner;

    /**
     * Fills the static shortcut-key table. The mute keys for nav and pedestrian share 'm'. The '0'
     * back-to-my-location key is reused across the pedestrian, explore and overview screens. Each
     * key only has to be unique within its own screen.
     */
    public Polaris() {
        NAV_SHORT_KEY_ITINERARY = AppConstants.NAV_SHORT_KEY_ITINERARY();
        NAV_SHORT_KEY_DAY_NIGHT = AppConstants.NAV_SHORT_KEY_DAY_NIGHT();
        NAV_SHORT_KEY_BACKLIGHT = AppConstants.NAV_SHORT_KEY_BACKLIGHT();
        NAV_SHORT_KEY_OVERVIEW = AppConstants.NAV_SHORT_KEY_OVERVIEW();
        NAV_SHORT_KEY_MUTE = 'm';
        PED_SHORT_KEY_ITINERARY = AppConstants.PED_SHORT_KEY_ITINERARY();
        PED_SHORT_KEY_MUTE = 'm';
        PED_SHORT_KEY_BACK_TO_MY_LOC = '0';
        MAP_SHORT_KEY_ZOOM_OUT = 42;//'*'
        MAP_SHORT_KEY_ZOOM_IN = 35;//'#'
        MAP_SHORT_KEY_DETAILS = '1';
        EXPLORE_MAP_SHORT_KEY_BACK_TO_MY_LOC = '0';
        EXPLORE_MAP_SHORT_KEY_SHOW_HIDE_TRAFIC = '2';
        ROUTE_OVERVIEW_SHORT_KEY_BACK_TO_MY_LOC = '0';
        ROUTE_OVERVIEW_SHORT_KEY_SHOW_HIDE_TRAFIC = '2';
        ROUTE_OVERVIEW_SHORT_KEY_TOGGLE_OVERVIEW = '9';
        ROUTE_PLANNER_SHORT_KEY_SHOW_HIDE_TRAFIC = '2';
        ADVERTISE_SHORT_KEY_OPEN = '3';
        MAP_SHORT_KEY_ZOOM_OUT_2 = 42;//'*'
        MAP_SHORT_KEY_ZOOM_IN_2 = 35;//'#'
        SHOW_WIDGETS = ' ';
        PED_EXP_MAP_SHORT_KEY_NEXT_INSTRUCTION = '6';
        PED_EXP_MAP_SHORT_KEY_PREV_INSTRUCTION = '4';
    }

    @Override
    public void onInit(Object sysServices) {
        // Marks application start time before any other setup so later elapsed-time measurements
        // include all of init.
        AppConstants.SystemStartTime = System.currentTimeMillis();
        // The platform must pass an ISysServices here. Any other type throws ClassCastException.
        m_sysServices = (ISysServices) sysServices;
        // Created here but started only at the end of postSyncInit, once the stores it may touch
        // are loaded.
        m_activityMonitor = new ActivityMonitor(this);
    }

    @Override
    public void onStartApp(boolean byUserDemand) {
        // Published before the worker thread starts so getInstance() is already non-null on that
        // thread.
        m_app = this;
        setInitState(INIT_SPLASH);
        // A start not requested by the user is treated as push-triggered idle mode.
        if (!byUserDemand) {
            setIsPushed();
        }
        new RunningThread(this).start();
    }

    @Override
    public void onForeground() {
        // The handler is null until created later in startup, so foreground/background events
        // before that skip it.
        if (m_periodicCheckHandler != null) {
            m_periodicCheckHandler.onForeground();
        }
        // Run through callSeriallySafe on this object as a TMRunnable with code 6; onBackground
        // uses code 5 for the opposite transition.
        callSeriallySafe(new TMRunnable(6, this, null));
    }

    @Override
    public void onBackground() {
        if (m_periodicCheckHandler != null) {
            m_periodicCheckHandler.onBackground();
        }
        callSeriallySafe(new TMRunnable(5, this, null));
    }

    @Override
    public void onExit(boolean sysCommand) {
        exitImmediate(sysCommand);
    }

    public void init(String appName, ScreenLoader loader) {
        // Falls back to "Polaris" on null. initBasic later replaces it with the APPLICATION_NAME
        // customization field.
        Params.APP_NAME = appName == null ? "Polaris" : appName;
        m_screenLoader = loader;
        // loader must be non-null. It receives this instance during init.
        m_screenLoader.init(this);
    }

    public static Polaris getInstance() {
        return m_app;
    }

    public void setIsPushed() {
        m_isJavaPushIdleMode = true;
    }

    public void postSyncInit() {
        // Must run after initBasic. Location.setAppServices below reads m_pAppServices, which only
        // initBasic assigns.
        m_posEngine = new PositionEngine(m_sysServices, true);
        IncaTimer.startTimerThread(IPolaris.TIMER_PRIORITY);
        // The arrow starts at (0,0) with angle -1 until a pedestrian maneuver sets real values.
        m_pedestrianManeuverLocation = new Location((byte) 12);
        m_pedestrianArrowX = 0;
        m_pedestrianArrowY = 0;
        m_pedestrianArrowAngle = -1;
        Location.setAppServices(m_pAppServices);
        m_advertiseEngine = BannerAdvertiseEngine.getInstance();
        ACommonCommands.initializeCommandsFactory(this);
        CommonCommands.initializeCommands(this);
        SoundTranslator.setPrefix("/s/");
        SoundTranslator.setSuffix(".mp3");
        switch (3) {
            case 1:
            case 2:
                Display.setEdtExceptionDialog(true);
                break;
            default:
                break;
        }
        // Preliminary resources are loaded before initCommonCommands, whose command labels come
        // from Translator.getText.
        if (!IncaResourceManager.getInstance().loadPreliminaryResources()) {
            exitImmediate(false);
        }
        initCommonCommands();
        AppSettings.V_helpServerUrl = IncaResourceManager.getInstance().getCustomization()
                .getCustomizationField("HELP_URL");
        // A customization URL that is null or shorter than 3 characters counts as absent. The
        // Param-Help-URL application property is used instead.
        if (AppSettings.V_helpServerUrl == null || AppSettings.V_helpServerUrl.length() < 3) {
            AppSettings.V_helpServerUrl = getAppProperty("Param-Help-URL");
        }
        m_widgetSetDialogTimeout = IncaResourceManager.getInstance().getCustomization().getInt("NAV_END_DIALOG_TIMEOUT");
        // Zero or negative customization values fall back to 10000.
        if (m_widgetSetDialogTimeout <= 0) {
            m_widgetSetDialogTimeout = 10000;
        }
        m_carouselStore = new PersistentCarouselStore(m_pStoreManager);
        m_carouselStore.load();
        m_userEntries = new UserEntries(m_pStoreManager);
        m_userEntries.load();
        // Started last so monitoring begins only after the carousel and user-entry stores are
        // loaded.
        m_activityMonitor.start();
    }

    /**
     * Basic startup: resource store, user name, app services, customization, logging, network and
     * backlight listener. Must precede postSyncInit.
     */
    public void initBasic() {
        // The resource store must be initialised before loadCustomization reads from it.
        ResourceStoreManager.init(m_pResourceStoreManager);
        // A null or empty stored user name is replaced with the device name.
        if (AppSettings.s_userName == null || AppSettings.s_userName.length() <= 0) {
            AppSettings.s_userName = m_sysServices.getDeviceName();
        }
        if (m_sysServices.isEmulator()) {}
        m_pAppServices = new AppServices(this);
        m_isShuttingDown = false;
        setSplashNextMessage(1);
        IncaResourceManager.getInstance().loadCustomization();
        // The stored level is passed to UserConst first and only then reset to 0. Swapping these
        // two lines would always apply level 0.
        UserConst.setLogLevel(AppSettings.s_loggerLevel);
        AppSettings.s_loggerLevel = 0;
        setLoggerMethod();
        logMetadata();
        UserConst.setTurnProbabilityFactor(AppSettings.s_turnProbabilityFactor);
        // Requires loadCustomization above to have run.
        AppSettings.setCustomizationValues();
        Customization cust = IncaResourceManager.getInstance().getCustomization();
        AppSettings.s_projectName = cust.getCustomizationField("PROJECT_NAME");
        Params.APP_NAME = cust.getCustomizationField("APPLICATION_NAME");
        m_genericResponseListener = new GenericResponseListener(this);
        initNetworkManager();
        m_sysServices.setBackLightListener(this);
    }

    /**
     * Builds commands shared across screens. Labels come from Translator, so translations must
     * already be loaded.
     */
    private void initCommonCommands() {
        AScreen.initTextualCommands();
        // Without USE_PRIVACY the privacy commands stay null, so users must null-check them. No
        // action listener is attached here.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_PRIVACY")) {
            CMD_PRIVACY_ACCEPT = new Command(Translator.getText(696), 100020);
            CMD_PRIVACY_REJECT = new Command(Translator.getText(1738), 100021);
        }
        // Toll-road commands exist only with SHOW_TOLL_WAYS_POP_UP and route their actions to this
        // object.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP")) {
            CMD_TOLL_ROAD_POP_UP_YES = new TMCommand(Translator.getText(330), 100041);
            CMD_TOLL_ROAD_POP_UP_YES.setActionListener(this);
            CMD_TOLL_ROAD_POP_UP_NO = new TMCommand(Translator.getText(1238), 100042);
            CMD_TOLL_ROAD_POP_UP_NO.setActionListener(this);
        }
        // Both exit commands carry the same label. Only their ids, 100076 and 100077, tell the
        // confirmed and immediate exit paths apart.
        m_exitConfirmedCommand = new TMCommand(Translator.getText(1164), 100076, this);
        m_exitImmediatelyCommand = new TMCommand(Translator.getText(1164), 100077, this);
    }
}
