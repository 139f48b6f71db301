/*
 * Runs the whole application: the platform lifecycle callbacks start a RunningThread that loads
 * settings, migrates stored data across versions, builds the basic GUI and network layer, syncs
 * resources, then creates the map, position and navigation engines. Startup stages are published
 * through m_initState with setInitState and waitForInitState, so the startup thread, the
 * resource-sync thread and the UI agree on what is ready. After startup the same object is the hub
 * for GPS callbacks, starting and stopping navigation, network responses (reverse geocoding,
 * more-info, keep-alive), timer alarms, SMS locations and the numeric command ids of its dialogs.
 * Work that touches screens is pushed onto the LWUIT event thread through callSeriallySafe with
 * TMRunnable ids that doRun dispatches. Persistent settings live in AppSettings statics, changed
 * under AppSettings.m_rmsLock, marked with m_bNeedSave and written out by rmsFlush.
 */
package inca.app;

import bradavik.common.AppConstants;
import bradavik.common.DeviceConst;
import bradavik.common.ITilesStorage;
import bradavik.common.UserConst;
import bradavik.common.app.ARemoteAPI;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IIOnRoadAgent;
import bradavik.common.app.IMapEventsListener;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.app.Request;
import bradavik.common.charset.CharsetSimple;
import bradavik.common.gps.CellIdPacket;
import bradavik.common.location.Location;
import bradavik.common.repository.Segment;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.SoftRefImageFactory;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;
import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.Painter;
import com.sun.lwuit.TextField;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.TMUIManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.apn.IApnRecord;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.bbm.IBBMCallback;
import com.welrevia.dev.infra.bbm.IBBMProvider;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;
import com.welrevia.dev.infra.sound.ISoundPlayer;
import inca.app.gui.shared.SplashScreen;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.shared.misc.GenericExtendedCommand;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.login.BasePackagesScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.main.StartupDialogScreen;
import inca.app.gui.touch.screens.map.Map;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.gui.touch.screens.misc.ConfirmationScreen;
import inca.app.gui.touch.screens.misc.GenericOptionsPopup;
import inca.app.gui.touch.screens.misc.WebControlScreen;
import inca.app.gui.touch.screens.misc.WidgetSetDialog;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.gui.touch.screens.planning.RouteLoaderDialog;
import inca.app.gui.touch.screens.planning.RoutePlannerScreen;
import inca.app.gui.touch.screens.userSettings.KeySequenceHandlerDialog;
import inca.app.gui.touch.screens.userSettings.LanguageDummyScreen;
import inca.app.gui.touch.screens.voicethemes.AvailableVoicesScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.handlers.FacebookHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.handlers.LoginFlowProcessorFactory;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.PackagesProcessor;
import inca.app.handlers.PeriodicCheckHandler;
import inca.app.handlers.TwitterHandler;
import inca.app.handlers.UDMHandler;
import inca.app.interfaces.ILocationMoreInfoListener;
import inca.app.interfaces.IMapDawdlingListener;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.interfaces.IRouteLoaderScreen;
import inca.app.interfaces.ISearch;
import inca.app.protocol.KeepAliveRequest;
import inca.app.protocol.LocationMoreInfoRequest;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.ReverseGCRequest;
import inca.app.protocol.StorePackages;
import inca.app.protocol.search.SearchMenuAction;
import inca.app.resources.Countries;
import inca.app.resources.Country;
import inca.app.resources.Customization;
import inca.app.resources.ImageResource;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.Languages;
import inca.app.resources.ResourceStoreManager;
import inca.app.resources.Sounds;
import inca.app.resources.SyncManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.storage.PersistentCarouselStore;
import inca.app.storage.TilesStorage;
import inca.app.touch.notifications.SMSNotification;
import inca.app.utils.ActivityMonitor;
import inca.app.utils.ApiHelper;
import inca.app.utils.AppServices;
import inca.app.utils.BBMCallbackImpl;
import inca.app.utils.UserEntries;
import inca.app.utils.UtilsHandler;
import inca.common.IPolaris;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.advertise.BannerAdvertiseEngine;
import inca.engines.mapping.ITilingEngine;
import inca.engines.mapping.TilingEngine;
import inca.engines.navigation.AvoidData;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import inca.engines.navigation.RouteContext;
import inca.engines.navigation.RoutePreferences;
import inca.engines.reporting.ReportingEngine;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import widgets.CarouselWidget;
import widgets.EmptyWidget;

/**
 * Single application object; the static m_app points at it once onStartApp runs. It implements the
 * timer, network, dialog, call, backlight, sound, SMS and position callback interfaces, so those
 * callbacks all arrive here and are told apart by numeric ids that are created inside this class.
 */
public class Polaris extends Application implements IAlarmWaiter, IResponseListener,
        LanguageChangeListener, ITMDoRun, ActionListener, CallListener, IBacklightListener,
        IRemoteAPIListener, ISoundDataProvider, DialogListener, ILocationSMSListener, IPositionListener {

    /**
     * Keyboard shortcut characters are static but are only filled in by the constructor, so they
     * hold the char default (zero) until a Polaris instance is created.
     */
    public static char NAV_SHORT_KEY_ITINERARY;
    public static char NAV_SHORT_KEY_DAY_NIGHT;
    public static char NAV_SHORT_KEY_BACKLIGHT;
    public static char NAV_SHORT_KEY_OVERVIEW;
    public static char NAV_SHORT_KEY_MUTE;

    public static char PED_SHORT_KEY_ITINERARY;
    public static char PED_SHORT_KEY_MUTE;
    public static char PED_SHORT_KEY_BACK_TO_MY_LOC;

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

    /**
     * When true, startShowMessages also starts a Hopper thread after the first-screen dialogs
     * begin.
     */
    public static boolean USE_HOPPER = false;
    /**
     * Divisor for the splash progress percentage in setSplashNextMessage; with 22 stages a
     * cumulative index of 11 maps to 50 percent.
     */
    private static int SPLASH_NUM_STAGES = 22;
    private static int s_automationType = -1;
    private static int s_keyboardLayout = 2;
    private static String s_serverName = "localhost";
    private static int s_serverPort = 48080;
    // the single application instance
    public static Polaris m_app;
    /**
     * Created by RunningThread and set back to null at the end of notifyLoginFinished;
     * setSplashNextMessage only touches it while m_applicationIsUp is false.
     */
    static SplashScreen m_splashScreen;
    public static Component m_component = null;
    /**
     * Set by setLanguageAndSync when the user must pick a language; onLanguageChange then chooses
     * TMRunnable ids 2 or 3 instead of the exit dialog.
     */
    private boolean m_needLanguageScreen = false;
    private int m_height;
    private int m_width;
    /**
     * Cleared by FirstScreenPopUpManager.startShowMessages when the first-screen dialog sequence
     * begins.
     */
    public boolean m_isInFirstScreen = true;
    public boolean m_isPostMainScreen = false;
    private boolean m_wasRoamingAlertDisplayed = false;
    /**
     * True when the platform started the application without the user asking for it (onStartApp
     * with byUserDemand false); onSwitchOffStartupIdleAlarm clears it.
     */
    public boolean m_isJavaPushIdleMode = false;
    private IStoreManager m_pResourceStoreManager;
    private IStoreManager m_pStoreManager;
    private Sounds m_sounds;
    private ISoundPlayer m_pSoundPlayer;
    private IAppServices m_pAppServices;
    /**
     * Set and cleared by changeCallState; while true, playSound skips the player and still reports
     * true.
     */
    private boolean m_bCallConnected = false;
    private boolean m_isKeyPressed = false;
    private ITilesStorage m_tilesStorage = null;
    /**
     * Set once by exitImmediate; from then on exitImmediate and rmsFlush return at once, so the
     * shutdown path runs only one time.
     */
    public boolean m_isShuttingDown;
    /**
     * Becomes true at the end of notifyLoginFinished; it stops splash progress updates and lets
     * onIdle run the reporting engine.
     */
    public boolean m_applicationIsUp = false;
    /**
     * Current backlight mode chosen by setBackLight: 0, 1 or 2. A change to 0 is applied only
     * after a 30000 timer delay through doAlarm id 100.
     */
    public byte m_backLightState = 0;
    public IncaAlarm m_backLightTimeoutAlarm;
    private boolean m_posEngineStarted = false;
    public PositionEngine m_posEngine;
    /**
     * Startup stage, one of the INIT_* values below; setInitState only ever raises it.
     */
    private int m_initState;
    private ITilingEngine m_tilingEngine = null;
    private AMap m_mainTiledMap = null;
    private GenericResponseListener m_genericResponseListener;
    public ISysServices m_sysServices;
    public boolean m_mainScreen_cmd_changed = false;
    /**
     * Purchased voice packages collected by updatePurchasedVoicePackages;
     * getActiveVoicePackageName matches the current voice theme against them.
     */
    private RegisterPackage[] m_purchasedVoicePackages;
    NotificationManager m_notificationManager = NotificationManager.getInstance();
    /**
     * One-shot sound buffer: playSound(byte[]) stores it and getSoundAsStream hands it out once
     * and then sets it back to null.
     */
    private byte[] m_voiceThemesDownloadedSound;
    public boolean m_manualNavSuggestedRealNav = true;
    /**
     * Created lazily by getPeriodicCheckHandler, so onForeground and onBackground check it for
     * null before use.
     */
    private PeriodicCheckHandler m_periodicCheckHandler = null;
    public boolean m_navigationStartedFromSelectOnNav = false;
    public Command CMD_PRIVACY_ACCEPT = null;
    public Command CMD_PRIVACY_REJECT = null;
    public TMCommand CMD_TOLL_ROAD_POP_UP_YES = null;
    public TMCommand CMD_TOLL_ROAD_POP_UP_NO = null;
    /**
     * Navigation type of the last successful start; navigateTouch reads it to leave demo mode when
     * the previous run was type 16 or 17.
     */
    private byte m_lastNavType;
    /**
     * Navigation type used by navigateTouch and onGps. In the shown code 11, 15 and 17 are
     * reported with AD_ACTION_ROUTE_PED, and saveState writes 11 for pedestrian routes and 10 for
     * the others.
     */
    public byte m_navType;
    public boolean m_navigationIsActive;
    public boolean m_reloadNavScreen;
    public boolean m_overviewMapShowAllRoute;
    public boolean m_isBrowsingMode;
    public boolean m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = false;
    /**
     * Screens of the last search flow, in push order; showSavedSearchStack replays them and
     * clearSavedSearchStack empties them. Created in initAdvanced.
     */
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
    /**
     * Cumulative splash step count, the numerator of the progress percentage.
     */
    private int splashIndex = 0;
    /**
     * Keep-alive period in milliseconds; starts at 15000 and is replaced by the minutes value of a
     * type 35 response.
     */
    private int m_timeToNextKeepAlive = 15000;
    public boolean m_useLWUITSplash = false;
    /**
     * Mute state to restore when a call ends; doRun case 9 records it before muting and case 10
     * restores it.
     */
    private boolean m_muteOnCallEnd = false;
    /**
     * Reverse geocode requests in flight, used by reverseGeoCode to avoid sending a second request
     * for the same location client id. Created in initAdvanced.
     */
    private Vector m_rgcRequests;
    /**
     * Language forced by setEnforceLanguage; the empty string means none is enforced, and
     * setDefaultLang checks for that.
     */
    private String m_enforceLanguage = "";
    /**
     * Exit commands with ids 100077 (immediate) and 100076 (confirmed); actionPerformed passes
     * both ids on to CommonCommands. getExitCommand picks between them.
     */
    public TMCommand m_exitImmediatelyCommand = null;
    public TMCommand m_exitConfirmedCommand = null;
    public boolean m_deadEndFlow = false;
    /// true if dialog is opened, and false otherwise
    private boolean m_unfinishedSMSDialogOpened = false;
    private boolean m_networkDownOrWifiAlretOpened = false;
    public boolean m_applicationLocationDisclaimerAlertOpened = false;
    public boolean m_deviceLocationDisclaimerAlertOpened = false;
    /**
     * Display timeout for the navigation-end widget dialog, from NAV_END_DIALOG_TIMEOUT, or 10000
     * when that value is zero or negative.
     */
    private int m_widgetSetDialogTimeout;
    /**
     * Starts true; startShowMessages sets it to whether a dialog was on screen after the first
     * showNextDialog call. The GPS step of the first-screen sequence runs only while it is true.
     */
    private boolean m_dialogOpenedFromFirstScreen = true;
    private FirstScreenPopUpManager m_dialogManager;
    /**
     * Parsed as major, minor and build by compareVersions: m_curVersion from the version stored in
     * the version record store, m_jadVersion from the Software-Version application property.
     * loadAppSettings reads them.
     */
    private String[] m_curVersion;
    private String[] m_jadVersion;
    /**
     * Bit set of VERSION_MAJOR, VERSION_MINOR and VERSION_BUILD from getVersionChanges; 0 means
     * the stored version equals the running one.
     */
    private int m_versionChanges = 0;
    /**
     * Startup flag for this run; RunningThread copies it from the saved next-login flag only when
     * no version part changed, and finishBasicInit skips the resource sync thread when it is set.
     */
    public boolean m_quickStartup = false;
    public PersistentCarouselStore m_carouselStore;
    public UserEntries m_userEntries;
    public LocationRepository m_locationRepository;
    /**
     * Serialises rmsFlush so idle-time flushes and the exit flush never write the stores at the
     * same time.
     */
    private Object m_rmsFlushLock = new Object();
    /**
     * API command values that arrived before m_apiHelper existed; notifyLoginFinished hands them
     * over once. Only the most recent command is kept.
     */
    private String[] m_pendingApiValues;
    private ScreenLoader m_screenLoader;
    public ActivityMonitor m_activityMonitor;
    public BannerAdvertiseEngine m_advertiseEngine;
    public NavController m_navController;
    public NavigationEngine m_navEngine;
    public String m_navInstructionMessage;
    /**
     * Ids of callers that want the backlight forced on; forceBackLight keeps m_forceSetBackLight
     * true while the table is not empty.
     */
    private Hashtable m_backLightEnforcers = new Hashtable(5/* capacity */);

    private PassiveUgcController m_passiveUgcController = null;

    /**
     * When false, the next handleUpgradePackage call leaves the voice package bit out of its mask
     * and then sets this back to true.
     */
    private boolean m_showVoicePackages = true;

    private LocationSMS m_locationSMS;

    private IIOnRoadAgent m_TorvoDor = null;

    public boolean m_isBlockedByFullLogin = false;
    /**
     * Bit mask of reasons the quick-startup flow is blocked; bit 4 blocks login requests, any set
     * bit blocks notifications, and bit 2 is set while navigation runs.
     */
    byte m_quickStartupBlockingMask = 0;

    /**
     * Set by startRun when the UI language changed; initAdvanced then calls languageChanged on the
     * OGL map once and clears it.
     */
    private boolean m_notifyOGLLanguageChanged = false;
    private ApiHelper m_apiHelper;
    private UtilsHandler m_utilsHandler;
    private UDMHandler m_udmHandler;
    private LoginHandler m_loginHandler;
    public CompleteInstallHandler m_installHdlr;
    /**
     * Alternates on each triggerSMSNotification call between a notification for the real
     * destination or map centre and a multi-location one.
     */
    boolean showRealLoc = true;
    private IOGLMap m_OGLMap;
    /**
     * Positions of major, minor and build in the arrays built by parseVersion.
     */
    private byte VERSION_MAJOR_INDEX = 0;
    private byte VERSION_MINOR_INDEX = 1;
    private byte VERSION_BUILD_INDEX = 2;
    /**
     * Change flags for compareVersions; 1, 2 and 4 are distinct bits, so a change of minor and
     * build gives 6.
     */
    public int VERSION_MAJOR = 1;
    public int VERSION_MINOR = 2;
    public int VERSION_BUILD = 4;
    /**
     * Monitor used by setInitState and waitForInitState to hand the startup stage between threads.
     */
    private Object m_initStateLock = new Object();
    /**
     * Startup stages in increasing order; setInitState ignores any value not above the current
     * one, so the order of these numbers matters.
     */
    public static int INIT_START = 0;
    public static int INIT_SPLASH = 1;
    public static int INIT_SYNC_REQ_SENT = 2;
    public static int INIT_BASIC_GUI = 3;
    public static int INIT_DONE = 4;
    public static int INIT_ERROR = 5;
    private ISearch m_searchFlowListener;
    /**
     * Alarm object with id 1, the id that doAlarm maps to triggerSMSNotification.
     */
    private IncaAlarm m_simulateNotificationAlarm = new IncaAlarm(1);
    /**
     * Mirror of whether m_backLightEnforcers is not empty; setBackLight reads it as the
     * lowest-priority reason to keep the light on.
     */
    private boolean m_forceSetBackLight = false;
    private ILocationMoreInfoListener m_moreInfoListener;
    private boolean m_useReportUrlMoreInfo = false;
    // BlackBerry Messenger services
    private IBBMProvider m_BBMProvider;
    private IBBMCallback m_BBMCallbackImpl;
    private AScreen m_startUpDialogScreen = null;
    /**
     * Route loader dialog of the current navigation start; navigateTouch clears it and
     * showRouteLoaderDialogTouch sets it.
     */
    public IRouteLoaderScreen m_routeLoaderListenner;

    /**
     * Fills the static shortcut keys, some from AppConstants and the rest as fixed characters;
     * zoom keys use int codes 42 and 35 so they can be compared with key codes.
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

    /**
     * Records the start time and keeps the platform services, which every later init step reads
     * through m_sysServices; the activity monitor is created here but only started at the end of
     * postSyncInit.
     */
    @Override
    public void onInit(Object sysServices) {
        AppConstants.SystemStartTime = System.currentTimeMillis();
        m_sysServices = (ISysServices) sysServices;
        m_activityMonitor = new ActivityMonitor(this);
    }

    /**
     * Publishes this instance as m_app before anything else, then marks the splash stage and
     * starts the startup thread, whose first wait for INIT_SPLASH therefore returns at once.
     */
    @Override
    public void onStartApp(boolean byUserDemand) {
        m_app = this;
        setInitState(INIT_SPLASH);
        if (!byUserDemand) {
            setIsPushed();
        }
        new RunningThread(this).start();
    }

    /**
     * Forwards to the periodic check handler and then runs doRun case 6 on the event thread, which
     * notifies the activity monitor and checks storage space.
     */
    @Override
    public void onForeground() {
        if (m_periodicCheckHandler != null) {
            m_periodicCheckHandler.onForeground();
        }
        callSeriallySafe(new TMRunnable(6, this, null));
    }

    /**
     * Counterpart of onForeground; doRun case 5 notifies the activity monitor.
     */
    @Override
    public void onBackground() {
        if (m_periodicCheckHandler != null) {
            m_periodicCheckHandler.onBackground();
        }
        callSeriallySafe(new TMRunnable(5, this, null));
    }

    /**
     * Any platform exit goes through exitImmediate; the sysCommand value decides whether settings
     * are flushed first and how the exit is finished.
     */
    @Override
    public void onExit(boolean sysCommand) {
        exitImmediate(sysCommand);
    }

    /**
     * A null name falls back to "Polaris"; initBasic later replaces Params.APP_NAME with the
     * APPLICATION_NAME customization field. The loader is kept because getScreen delegates every
     * screen id to it.
     */
    public void init(String appName, ScreenLoader loader) {
        Params.APP_NAME = appName == null ? "Polaris" : appName;
        m_screenLoader = loader;
        m_screenLoader.init(this);
    }

    public static Polaris getInstance() {
        return m_app;
    }

    /**
     * Marks a push start; cleared again by onSwitchOffStartupIdleAlarm.
     */
    public void setIsPushed() {
        m_isJavaPushIdleMode = true;
    }

    /**
     * Runs on the startup thread after the sync request is out (when a sync runs) and before the
     * basic GUI. It creates the position engine, starts the timer thread, loads preliminary
     * resources and the carousel and user-entry stores, and starts the activity monitor last.
     */
    public void postSyncInit() {
        m_posEngine = new PositionEngine(m_sysServices, true);
        IncaTimer.startTimerThread(IPolaris.TIMER_PRIORITY);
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
        // The switch value is fixed at 3, so the default branch runs and the event-thread
        // exception dialog stays off.
        switch (3) {
            case 1:
            case 2:
                Display.setEdtExceptionDialog(true);
                break;
            default:
                break;
        }
        // Without the preliminary resources the app exits through the non-system path, which
        // flushes settings and releases resources first.
        if (!IncaResourceManager.getInstance().loadPreliminaryResources()) {
            exitImmediate(false);
            return;
        }
        initCommonCommands();
        // The help URL comes from HELP_URL; a value shorter than 3 characters counts as missing
        // and the Param-Help-URL property is used instead.
        AppSettings.V_helpServerUrl = IncaResourceManager.getInstance().getCustomization()
                .getCustomizationField("HELP_URL");
        if (AppSettings.V_helpServerUrl == null || AppSettings.V_helpServerUrl.length() < 3) {
            AppSettings.V_helpServerUrl = getAppProperty("Param-Help-URL");
        }
        m_widgetSetDialogTimeout = IncaResourceManager.getInstance().getCustomization().getInt("NAV_END_DIALOG_TIMEOUT");
        if (m_widgetSetDialogTimeout <= 0) {
            m_widgetSetDialogTimeout = 10000;
        }
        // Both stores are loaded here and written back by rmsFlush, which checks them for null in
        // case flushing happens before this point.
        m_carouselStore = new PersistentCarouselStore(m_pStoreManager);
        m_carouselStore.load();
        m_userEntries = new UserEntries(m_pStoreManager);
        m_userEntries.load();
        m_activityMonitor.start();
    }

    /**
     * First init step on the startup thread: resource store, user name (device name when empty),
     * app services, customization, logging and the network manager. It must run before
     * finishBasicInit, which calls initNetworkManager again.
     */
    public void initBasic() {
        ResourceStoreManager.init(m_pResourceStoreManager);
        if (AppSettings.s_userName == null || AppSettings.s_userName.length() <= 0) {
            AppSettings.s_userName = m_sysServices.getDeviceName();
        }
        if (m_sysServices.isEmulator()) {}
        m_pAppServices = new AppServices(this);
        m_isShuttingDown = false;
        setSplashNextMessage(1);
        IncaResourceManager.getInstance().loadCustomization();
        // The configured log level is handed to UserConst and the stored setting is then reset to
        // 0.
        UserConst.setLogLevel(AppSettings.s_loggerLevel);
        AppSettings.s_loggerLevel = 0;
        setLoggerMethod();
        logMetadata();
        UserConst.setTurnProbabilityFactor(AppSettings.s_turnProbabilityFactor);
        AppSettings.setCustomizationValues();
        Customization cust = IncaResourceManager.getInstance().getCustomization();
        AppSettings.s_projectName = cust.getCustomizationField("PROJECT_NAME");
        Params.APP_NAME = cust.getCustomizationField("APPLICATION_NAME");
        // The generic listener must exist before initNetworkManager, which registers it with
        // NetworkManager.
        m_genericResponseListener = new GenericResponseListener(this);
        initNetworkManager();
        m_sysServices.setBackLightListener(this);
    }

    /**
     * Builds translated commands, so it is called from postSyncInit and again from startRun after
     * languages are loaded, replacing the earlier command objects. Privacy and toll-road commands
     * are created only when their customization flags are true and otherwise stay null.
     */
    private void initCommonCommands() {
        AScreen.initTextualCommands();
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_PRIVACY")) {
            CMD_PRIVACY_ACCEPT = new Command(Translator.getText(696), 100020);
            CMD_PRIVACY_REJECT = new Command(Translator.getText(1738), 100021);
        }
        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP")) {
            CMD_TOLL_ROAD_POP_UP_YES = new TMCommand(Translator.getText(330), 100041);
            CMD_TOLL_ROAD_POP_UP_YES.setActionListener(this);
            CMD_TOLL_ROAD_POP_UP_NO = new TMCommand(Translator.getText(1238), 100042);
            CMD_TOLL_ROAD_POP_UP_NO.setActionListener(this);
        }
        m_exitConfirmedCommand = new TMCommand(Translator.getText(1164), 100076, this);
        m_exitImmediatelyCommand = new TMCommand(Translator.getText(1164), 100077, this);
    }


    /**
     * Creates the engines that need resources and storage. Returns -1 on success or an error
     * number that startRun also uses as a Translator text id: 1902 when there is no removable
     * directory, 1901 when the OGL map reports too little space.
     */
    public int initAdvanced() {
        int err = -1;

        IOGLMap oglmap = getOGLMap();
        String path = m_sysServices.getDeviceRemovableOnUninstallDirectory();
        if (path != null) {
            if (!oglmap.initialized()) {
                oglmap.init(path);
            }
            if (oglmap.initialized()) {
                if (m_notifyOGLLanguageChanged) {
                    m_notifyOGLLanguageChanged = false;
                    oglmap.languageChanged();
                }
                // Free space is passed in whole megabytes; 52428800 bytes gives 52428800 / 1048576
                // = 50. A zero or negative size skips the check.
                long freeSpace = m_sysServices.getAvailableSizePath(path);
                if (freeSpace > 0 && !oglmap.checkStorageSpace((int) (freeSpace / (1024L * 1024L)))) {
                    err = 1901;
                }
            }
        } else {
            err = 1902;
        }

        // Everything below runs only when the storage checks passed, so on an error these fields
        // (including m_rgcRequests and m_searchStack) stay null.
        if (err == -1) {
            m_rgcRequests = new Vector();
            m_searchStack = new Vector();
            // Voice prompts use the current voice theme language when one is set, otherwise the UI
            // language.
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
            // The SMS component reports resolved locations back to this object through
            // onResolvedSMSResponse; call events also start arriving from here.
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

            // Shield height is 1.5 times the height of the bold extra-large font, cast to int; a
            // 20 pixel font gives 30.
            m_navEngine.setMapSize(20, 15, false);
            m_navEngine.updateRequiredShieldSize(120, (int) (1.5 * TMFont.getFont(FontId.BOLD_EXLARGE).getHeight()));

            m_mainTiledMap =
                    new Map(this);

            // The listener is set before start so the first position callback already reaches
            // onGps. m_posEngineStarted is set before start; forceBackLight checks it.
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

            // First keep-alive alarm, id 10, handled by handleKeepAlive through doAlarm.
            IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
        }

        return err;
    }

    /**
     * Creates the tile storage on first use and empties it; getTilingEngine later reuses the same
     * storage object.
     */
    private void deleteTileStorage() {
        if (m_tilesStorage == null) {
            m_tilesStorage = TilesStorage.getTilesStorage(this);
        }
        m_tilesStorage.deleteStorage(null, 0);
    }

    /**
     * Main load after basic init, called either from finishBasicInit, from ResourceSynchThread or
     * from onLanguageChange. It loads languages, resources and charsets, runs initAdvanced, and on
     * success marks INIT_DONE; any failure ends in an error dialog whose only command exits.
     */
    public void startRun() {
        AppConstants.time("startRun", true);

        // A language change empties the cached tiles and asks initAdvanced to tell the OGL map.
        if (AppSettings.s_languageChanged) {
            deleteTileStorage();
            m_notifyOGLLanguageChanged = true;
        }

        IncaResourceManager rsm = IncaResourceManager.getInstance();
        rsm.loadLanguages();
        rsm.loadCustomization();
        setCurrGuiLang(AppSettings.s_uiLanguage);
        setCurrVoice(AppSettings.s_uiLangVoice);

        LoginHandler loginHandler = getLoginHandler();

        setSplashNextMessage(1);
        loginHandler.start(false);

        int err = -1;

        // A failed resource load or charset load ends as error 1569, checked after this block.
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
                    m_pSoundPlayer = m_sysServices.getSoundPlayer(this);
                    if (m_pSoundPlayer != null) {
                        m_sounds = rsm.getSounds();
                        setVolumeLevel(AppSettings.s_soundVolume);
                    }
                    initCommonCommands();
                    // Reaching INIT_DONE also advances the splash by two steps inside
                    // setInitState.
                    setInitState(INIT_DONE);
                }
            }
        }

        if (!successLoading) {
            err = 1569;
        }


        // ERROR ?
        if (err != -1) {
            // On error the login is cancelled and the stage becomes INIT_ERROR, which is above
            // every other stage so no later setInitState can lower it.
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

    /**
     * Returns the command created in initCommonCommands, so it is null until that has run.
     */
    public Command getExitCommand(boolean withConfirmation) {
        return withConfirmation ? m_exitConfirmedCommand : m_exitImmediatelyCommand;
    }

    /**
     * Called when login completes. It returns to the navigation screen 529 or the home screen,
     * hands queued API commands to the new ApiHelper, turns on cell-id positioning only when all
     * three cell-id settings allow it, marks the app as up, then starts SMS listening and the
     * community and social logins.
     */
    public void notifyLoginFinished(boolean jumpToMainScreen) {

        AppConstants.time("-notifyLoginFinished", true);
        System.gc();
        
        final AScreen hasNavigationScreen = ScreenManager.peek(529); 
        if (IncaResourceManager.getInstance().getCustomization().
                isTrue("GO_TO_MAIN_MENU_AFTER_VOICE_THEME_DOWNLOAD_FINISH") && hasNavigationScreen != null) {
            ScreenManager.popUntil(529, true);
        } else {
            popToHomeScreen(true);
        }

        // ApiHelper is created once; API values queued by onAPICommand before this point run now
        // on the event thread.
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

        // The toll-road question is asked only on the first login and only when its customization
        // flag is on.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP") &&
                m_loginHandler.m_isFirstLogin) {
            showTollRoadPopUp();
        }

        listenForIncomingSms();
        AppConstants.time("+notifyLoginFinished", true);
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
     * True while bit 4 of the blocking mask is set.
     */
    public boolean isQuickStartupRequestBlocking() {
        return (m_quickStartupBlockingMask & 4) != 0;
    }

    /**
     * Any set bit blocks notifications.
     */
    public boolean isQuickStartupNotificationBlocking() {
        return m_quickStartupBlockingMask != 0;
    }

    /**
     * Setting bit 2 also resends the login request. Clearing a bit tells the periodic check
     * handler either that nothing is blocked any more or that login requests may go out again.
     * Example: mask 6, clear 2 gives 4, which still blocks requests, so nothing is called; mask 6,
     * clear 4 gives 2, so onUnblockLoginRequest runs.
     */
    public void setQuickStartupBlockingState(byte blockId, boolean blockIt) {
        if (blockIt) {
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

    /**
     * Values that parse are either queued until login finishes or run at once on the event thread.
     * The reply is always null.
     */
    @Override
    public String onAPICommand(String apiCommand) {
        Display.getInstance().resetDisplay();
        if (apiCommand != null) {
            String[] values = ARemoteAPI.parseRead(apiCommand);
            if (values != null) {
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

    /**
     * Defaults to no restart.
     */
    public void exitImmediate(boolean isSysCommand) {
        exitImmediate(isSysCommand, false);
    }

    /**
     * Runs once. A non-system exit flushes settings for up to 10000 and releases resources, then
     * leaves the teardown to ExitThread with a 10000 alarm as a fallback. A system exit tears down
     * and exits on this thread, trying a restart first when asked.
     */
    public void exitImmediate(boolean isSysCommand, boolean isRestartIfSupport) {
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
                // If ExitThread has not finished within 10000, doAlarm id -77 stops the timer
                // thread and exits.
                IncaAlarm alarm = IncaTimer.setAlarm(-77, this, 10000);
                new ExitThread(this, alarm, isRestartIfSupport).start();
            }
        }
    }

    /**
     * Tears the app down off the calling thread; every step swallows exceptions so the exit or
     * restart still happens. It cancels the fallback alarm once doDestroyApp returns.
     */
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
     * Stops the OGL map, tiled map, position engine, sound player, network manager, SMS listener
     * and display, each in its own try so one failing step does not stop the rest; a map that was
     * never created throws inside its try and is skipped.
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

    /**
     * Timer callback: -77 is the exit fallback, 1 the SMS notification, 10 the keep-alive, 100 the
     * delayed backlight change. The returned flag goes back to IncaTimer; only case 1 returns
     * true.
     */
    @Override
    public boolean doAlarm(int id) {
        boolean again = false;
        switch (id) {
            case -77:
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
        return again;
    }

    /**
     * Builds an SMS notification for the current destination, or the map centre when there is
     * none. When showRealLoc is set and a location exists it sends one cloned location with the
     * sender number; otherwise the location array stays empty and the count is 7 or 5, which makes
     * createSMSNotification build a multi-location one. The flag is flipped every call.
     */
    public boolean triggerSMSNotification(String phoneNumber) {
        boolean again = true;
        Location[] locs = new Location[1];
        int numLocs = 1;
        Location loc = m_app.m_locationRepository.m_currDestination;
        if (loc == null) {
            loc = m_mainTiledMap.getBestMapCenter(false);
        }
        if (showRealLoc && loc != null) {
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
     * Sends a keep-alive only when the network has been quiet for a full period and navigation is
     * running; status 1 for types 10 and 16, 2 for types 11 and 17, none for others. When quiet
     * but not navigating it waits a full period again.
     */
    private void handleKeepAlive() {
        long timeFromLastReq = getNetworkManager().getTimeFromLastRequest();

        if (timeFromLastReq >= m_timeToNextKeepAlive) {
            if (m_navEngine != null && m_navEngine.isNavigating()) {
                KeepAliveRequest req = new KeepAliveRequest();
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
            // Otherwise it waits for the rest of the period; with 15000 and a request 4000 ago the
            // next alarm is in 11000.
            int timeToNextKeepAlive = m_timeToNextKeepAlive - (int) timeFromLastReq;
            if (timeToNextKeepAlive > 0) {
                IncaTimer.setAlarm(10, this, timeToNextKeepAlive);
            }
        }
    }

    public Image getInstructionIcon(int code, Hashtable imgCash, byte iconType) {
        return getUtilsHandler().getInstructionIcon(code, imgCash, iconType);
    }

    /**
     * A null key returns null without asking the platform.
     */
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

    /**
     * False when no sound player exists, for example before startRun found one.
     */
    public boolean canPlaySound() {
        boolean canPlay = false;

        if (m_pSoundPlayer != null) {
            canPlay = m_pSoundPlayer.canPlay();
        }

        return canPlay;
    }

    /**
     * Plays the single sound that SoundTranslator maps to this key.
     */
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

    /**
     * The id -16777216 is 0xFF000000, whose top byte is not zero, so getSoundAsStream takes the
     * non-resource branch and returns the stored bytes once.
     */
    public boolean playSound(byte[] soundData) {
        m_voiceThemesDownloadedSound = soundData;
        return playSound(new int[]{-16777216}, 1, 0);
    }

    /**
     * Skips playback while a call is connected or before a player exists; in both cases it reports
     * true.
     */
    public boolean playSound(int[] soundNames, int numSounds, int timing) {
        boolean bRet = true;

        if ((m_pSoundPlayer != null) && (!m_bCallConnected)) {
            m_pSoundPlayer.useExternalSpeakers(AppSettings.s_useExternalSpeakers);
            bRet = m_pSoundPlayer.play(soundNames, numSounds, timing);
        }

        return bRet;
    }

    /**
     * Only a real change touches the player. The new mute state is also recorded as the state to
     * restore after a call.
     */
    public void muteSound(boolean muteOn) {
        if (muteOn != AppSettings.V_soundMute) {
            AppSettings.V_soundMute = muteOn;

            if (m_pSoundPlayer != null) {
                m_pSoundPlayer.setActive(!muteOn);
            }
        }

        m_muteOnCallEnd = AppSettings.V_soundMute;
    }

    /**
     * 1 marks a connected call and 0 a finished one; other values leave the state as it is.
     */
    private void changeCallState(int connected) {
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
        return ((m_pSoundPlayer != null) ? m_pSoundPlayer.getVolumeLevel() : 0);
    }

    /**
     * Called by navigateTouch after each successful navigation start; its body is empty here.
     */
    protected void registerNewRoute(Location origin, Location destination, String navId) {
    }

    public void logMetadata() {
        String handset = m_sysServices.getHandsetType();
        Logger.metaData("Date: " + new Date().toString());
        Logger.metaData("Device: " + handset);
        Logger.metaData("User Name: " + AppSettings.s_userName);
        Logger.metaData("Application Version: " + AppSettings.V_appVersion);
    }

    /**
     * A finished search stack is cleared before a new search starts collecting screens.
     */
    public void initSearchStack() {
        if (m_bSearchStackFinished)
            clearSavedSearchStack();
    }

    /**
     * Empties the stack and the search cache, then lets a main screen that is on the stack refresh
     * its last-search button.
     */
    public void clearSavedSearchStack() {
        m_bSearchStackFinished = false;
        m_searchStack.removeAllElements();
        SearchMenuAction.cleanRAM();
        AScreen currentScrn = ScreenManager.peek(501);
        if (currentScrn != null) {
            ((MainScreen) currentScrn).checkAndSetLastSearchResults();
        }
    }

    /**
     * Screens are collected only while the stack is not finished.
     */
    public void pushToSearchStack(AScreen screen) {
        if (!m_bSearchStackFinished) {
            m_searchStack.addElement(screen);
        }
    }

    public void popFromSearchStack(AScreen screen){
    	if(! m_bSearchStackFinished){
        	m_searchStack.removeElement(screen);
    	}
    }
  
    /**
     * Requires initAdvanced to have created the vector.
     */
    public boolean isLastSearchResultAvailable(){
        return m_searchStack.size() > 0;
    }

    /**
     * shows search results screen(s it is supposed that one screen (search results side menu) is in ScreenManager,
     * all others are initialized but not pushed in. So we push these screens
     * and then show the last screen
     */
    public void showSavedSearchStack(){
    	// All screens but the last are pushed without being shown; only the last one is shown.
    	AScreen scr;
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
    	// When results on the map came from the search screen the stack becomes open again so
    	// further screens are recorded.
    	if(m_resultsOnMapOpenedFromSearchScreen){
    		m_bSearchStackFinished = false;
    	}
    }
    
    /**
     * Frees image, template, resource file, tile and UI caches and runs the collector before
     * routing. The state is saved whenever navigateTouch returns null, which also happens when a
     * popup or the route planner was shown instead of starting.
     */
    public String startNavigate(){
    	Images.freeRAM();
		IncaResourceManager.getInstance().getCTemplates().freeRAM();
		ResourceFiles.freeRAM();
    	TilingEngine.s_instance.freeRAM();
    	UIManager.getInstance().freeRAM();
    	System.gc();

    	String error;

    	error = navigateTouch();
    	
    	if (error == null){
    		// Save state only in the event of success.
    		saveState(false);
    	}
		return error;
    }
    
    /**
     * Starts a route from the repository origin to its destination. Returns null on success or
     * when another screen took over, and a text on error. Throws when there is no destination, so
     * callers must set one first.
     */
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
		// Leaving a demo run of type 16 or 17 switches the position engine out of demo mode.
		if (m_lastNavType == 16 || m_lastNavType == 17){
			m_posEngine.demoMode(false);
		}		
		m_lastNavType = 0;
		// A valid packet both supplies a missing origin and tells manual navigation that real
		// navigation is possible.
		GPSPacket packet = m_navEngine.getValidGpsPacketForNavigation();
		m_manualNavSuggestedRealNav = packet != null;
		if (origin == null){
			// With no origin and no fix, types 10, 11, 14 and 15 go to the route planner (mode 1
			// for type 10, 2 for the others) after stopping any active run; other types return
			// text 1096 when GPS is disconnected, else 56.
			if (packet == null) {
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

				error = (m_posEngine.gpsDisconnected()) ? Translator.getText(1096) : Translator.getText(56);
				return error;
			}
			origin = new Location(packet);
			m_locationRepository.setNewOrigin(origin);
		}
		// The permission check is repeated after the origin is settled.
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
			
		// Equal coordinates return text 142 without starting the engine.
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
			// Speed camera awareness needs the user setting and either the speed-camera permit or
			// road incidents; only then are incident types filled in, leaving the suppressed ones
			// out.
			prefs.m_speedCamAware = 	 	AppSettings.s_speedCamAware &&
										(AppSettings.V_speedCamPermit || AppSettings.V_hasRoadIncidents);
			if (prefs.m_speedCamAware) {
			    prefs.m_speedCamTypes = IncaResourceManager.getInstance().getIncidents().getIncidentIdsForRouting(AppSettings.s_suppressedRoadIncidents);
			}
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
			// Set before the engine call so callbacks during startNavigate already see an active
			// run; a negative return code sets it back.
			m_navigationIsActive = true;
			String navId = createNewRouteId();
			int rc = m_navEngine.startNavigate(origin, destination, prefs, m_navType, navId);
			if (rc < 0){
				m_navigationIsActive = false;
				error = "Unexpected Navigation Engine error, code=" + rc;
			} else {
				clearSavedSearchStack();
				// Types 10, 16, 12 and 13 get the whole-route overview, the community tip and the
				// in-car loader; the rest get the other loader.
				if ((m_navType == 10) || (m_navType == 16) ||
				    (m_navType == 12) || (m_navType == 13)){
					m_overviewMapShowAllRoute = true;
					initCommunityTipForNav();
					showRouteLoaderDialogTouch(true);
				} else {
                    showRouteLoaderDialogTouch(false);
				}
				registerNewRoute(origin, destination, navId);
				m_lastNavType = m_navType;
				sendNavigationAdvertiseReport(m_navType, destination);
			}
		}
		
		return error;
    }

	/**
	 * Turns community reports on for the overview map when they were off and remembers that, so
	 * stopNavigateConfirmed can switch them off again.
	 */
	private void initCommunityTipForNav(){
	    AppSettings.V_communityShowReportsOnOverviewMap = AppSettings.getCommunityShowReportsOnMap();
	    if(!AppSettings.V_communityShowReportsOnOverviewMap){
	         AppSettings.V_communityResetShowReportsOnMapAfterNav = true;
	         AppSettings.setCommunityShowReportsOnMap(true);
        }
	}
	
    /**
     * Types 10, 14 and 16 report a car route, 11, 15 and 17 a pedestrian route; other types send
     * nothing.
     */
    private void sendNavigationAdvertiseReport(int navType, Location destination) {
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
    
    /**
     * Removes any location bubble from a map screen, shows the loader, and sets blocking bit 2,
     * which stopNavigateConfirmed clears.
     */
    public void showRouteLoaderDialogTouch(boolean inCar){
				
		AScreen lastScreeen = ScreenManager.current();
		if (lastScreeen instanceof AMapScreen){
			((AMapScreen)lastScreeen).removeLocBubble(false,true);
		}
		RouteLoaderDialog rld = new RouteLoaderDialog(this, inCar);
		m_routeLoaderListenner = rld;
		rld.show();
		setQuickStartupBlockingState((byte) 2, true);
	}
    
    public static boolean hasDrivePermissions() {
        return AppSettings.V_inCarPermit || AppSettings.V_simulatePermit;
    }
        
    
	/**
	 * The id joins the stored RMS id and the current time in milliseconds; RMS id 42 at time 1000
	 * gives "42@1000".
	 */
	private String createNewRouteId() {
		long utcSecs = System.currentTimeMillis();

		// The route id combines the user's RMS id with the current time
		String idSpec = String.valueOf(AppSettings.s_rmsID) + "@" + String.valueOf(utcSecs);

		return( idSpec );
    }
    
    /**
     * The confirm command has id 100023, which actionPerformed turns into
     * stopNavigateConfirmed(true).
     */
    public void stopNavFlow(boolean isDayMode){
    	Command STOP_NAVIGATION_CONFIRMED_COMMAND = new Command(Translator.getText(330), 100023);	
    	TMDialog stopNavDialog = new TMDialog(Translator.getText(525), STOP_NAVIGATION_CONFIRMED_COMMAND, TMDialog.getDialogCommand(3));
		stopNavDialog.setCommandListener(this);
		stopNavDialog.dayModeChanged(isDayMode);
		stopNavDialog.showPacked();
    }
    
    /**
     * Stops the controller and engine and frees caches. With startEndNavFlow it restores the
     * community map setting and waits for doRun case 11 on the event thread, which shows the main
     * screen and maybe the end dialog; otherwise it only clears the route layers. Either way sound
     * is unmuted, state saved and blocking bit 2 cleared.
     */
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
	        if(AppSettings.V_communityResetShowReportsOnMapAfterNav){
    	        AppSettings.V_communityResetShowReportsOnMapAfterNav = false;
    	        AppSettings.setCommunityShowReportsOnMap(false); 
    	    }
    	    AppSettings.setCommunityShowReportsOnMap(AppSettings.getCommunityShowReportsOnMap());
            if (m_navInstructionMessage == null){
                m_navInstructionMessage = "";
            }
            callSeriallyAndWaitSafe(new TMRunnable(11,this,null));
    	} else{
            clearMapAfterNav();
    	}
        muteSound(false);
    	saveState(false);
    	setQuickStartupBlockingState((byte) 2, false);
    }

    /**
     * Shows one navEndDialog carousel widget per call, in turn; with 3 widgets and a saved index
     * of 2 it shows widget 2 and stores 0 for next time. An index left beyond the list is reset to
     * 0 first, and an EmptyWidget shows nothing.
     */
    public void showNavEndDialog(){
		

		WidgetSetDialog widgetSetDialog = new WidgetSetDialog();
		AScreen screenForWidget = widgetSetDialog.getScreen();
		Widget[] carouselWidgetSetList =  Widget.createWidgetsFromProperties(IncaResourceManager.getInstance().getCarousel().getWidgets("navEndDialog"), screenForWidget, getInstance());
		int numOfOptions = carouselWidgetSetList.length;
		
		if(AppSettings.s_suggestionIndex >= numOfOptions){
			AppSettings.s_suggestionIndex = 0;
		}
    		
		CarouselWidget widgetBundle = (CarouselWidget) carouselWidgetSetList[AppSettings.s_suggestionIndex];
		AppSettings.s_suggestionIndex++;
		if(AppSettings.s_suggestionIndex >= numOfOptions){
			AppSettings.s_suggestionIndex = 0;
		}
		AppSettings.m_bNeedSave = true;

		if (!(widgetBundle instanceof EmptyWidget)){
			widgetSetDialog.displayWidget(widgetBundle, m_widgetSetDialogTimeout);
		}
	}

    /**
     * Resets the route render index and removes the route and breadcrumbs from the tiling layers.
     */
    public void clearMapAfterNav() {
	    m_navEngine.m_navRoute.m_renderIndex.reset();
        m_tilingEngine.clearRouteLayer();
        m_tilingEngine.clearBreadCrumbs();
    }
    
    // creates the tiling engine on first use
    public ITilingEngine getTilingEngine(){
    	// Uses the tile storage created by deleteTileStorage when that ran first, so only one
    	// storage object exists.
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

    public NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    //****************** server connection ********************
	public void initNetworkManager() {

		// The server URL comes from settings, then the PRODUCTION_SERVER_URL customization, then
		// the Param-Server property, each taken only when at least 3 characters long.
		String navServer = AppSettings.s_navServerUrl;

		if ( (navServer == null) || (navServer.length() < 3) ) {
			navServer = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL");
			if ((navServer == null) || (navServer.length() < 3)){
				navServer = m_sysServices.getTNAppProperty("Param-Server");
			}
			// With USE_SELECT_URL and a multi-entry value containing an http scheme, selectURL may
			// pick a per-user server from it.
			if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_SELECT_URL")) {
				String singleBuildUrl = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL"); 
				if (singleBuildUrl != null && singleBuildUrl.indexOf("http://") != -1) {
					navServer = selectURL(singleBuildUrl);
				}
			}
			// The chosen server is stored under the settings lock and marked for saving.
			synchronized (AppSettings.m_rmsLock) {
				AppSettings.s_navServerUrl = navServer;
				AppSettings.m_bNeedSave = true; 
			}
		} else if (!IncaResourceManager.getInstance().getCustomization().isTrue("USE_SELECT_URL")) {
			// If navServer has a real value that differs from what is defined in the customization, over-write it with the customization
			String navServerCustomization = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_SERVER_URL"); 
			// A stored server that differs from a customization value longer than 3 characters is
			// replaced by it.
			if ((navServerCustomization != null) && (navServerCustomization.length() > 3) && (!navServer.equals(navServerCustomization))) {
	            synchronized (AppSettings.m_rmsLock) {
	            	AppSettings.s_navServerUrl = navServerCustomization;
	            	navServer = navServerCustomization;
	            	AppSettings.m_bNeedSave = true; 
	            }
			}
		}

		// Cell data collection and APN switching are read from customization each time the manager
		// is initialised.
		boolean collectCellData = IncaResourceManager.getInstance().getCustomization().isTrue("COLLECT_CELL_ID");
		NetworkManager.initNetworkManager( m_genericResponseListener, m_pAppServices, navServer,
				2, IPolaris.NET_PRIORITY,
				true,
				collectCellData,
				IncaResourceManager.getInstance().getCustomization().isTrue("CHANGE_APN_ON_SETTING"));	

	}
	
	// Saves the settings and stores while time is left; returns the time from the start to the last successful save
	public int rmsFlush(int timeLimit, boolean exiting) {
	    // Saves settings, carousel, user entries and locations in that order while time is left. A
	    // failed save does not consume time. Example: limit 1000, settings take 300 and carousel
	    // 800: the user entries and locations are skipped and 1100 is returned. While shutting
	    // down it returns the limit untouched.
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
	    
	        // Only successful saves move timeStamp, so the result measures up to the last save
	        // that worked.
	        return (int)(timeStamp - timeStart);
	    }
    }

	public void setLoggerMethod() {
	}

	//****************** avoids helpers ********************
	
	public static Vector createAvoidsVector() {
		// Maps avoid mask bits to avoid entries: bit 1 code 0, bit 2 code 1, bit 4 code 2, bit 8
		// code 3, each with factor 99. Mask 5 gives codes 0 and 2.
		Vector avoids = new Vector();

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
		// With SHOW_AVOID_PA, codes 4 to 6 are always added: factor 99 and failure when not
		// avoided if bit 0x10 is set, otherwise factor 1.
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

		// The top byte must be 1; 0x01020005 gives region 1, name type 2 and segment 5. Any other
		// region returns null.
		rgnId = (soundId & regionIdFlag) >> 24;				
		if (rgnId != 1) {
			return null;
		}
				
		nameType = (soundId & nameTypeFlag) >> 16;
		segId = (soundId & 0x0000FFFF);
		Segment segment = new Segment();
        // A return code other than 1 means the segment names were not filled and there is no
        // sound.
        int rc = m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(segId, segment);
        if (rc != 1) {
            return null;
        }
        Segment.SegName segName = segment.getName(nameType);
        if (segName != null) {
        	io = segName.getSound();
        }
		return io;
	}	
	
	/**
	 * The failIfNotAvoided flag is passed to the engine unchanged.
	 */
	private static void addAvoid(Vector avoids, byte code, short factor, boolean failIfNotAvoided) {
		AvoidData avoid = new AvoidData();
		avoid.m_code = code;
		avoid.m_factor = factor;
		avoid.m_failIfNotAvoided = failIfNotAvoided;
		avoids.addElement(avoid);
	}

	/**
	 * Writes two records: record 1 an int 0 that getVersionChanges treats as the format marker,
	 * record 2 the software version as UTF. A new store gets them by addRecord, an existing one by
	 * overwriting ids 1 and 2. Errors close the store and are otherwise ignored.
	 */
	public void saveVersion(){

		boolean	rsFromScrath = false;
		DataOutputStream dos, dou;
		ByteArrayOutputStream	baos = null;
		ByteArrayOutputStream	baou = null;
		byte[] barr;
		int recordId = 1;
		IStore rs = null;

		try {
			rs = m_pStoreManager.openRecordStore("version", true);
			if (rs != null) {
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
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
			return;
		}
	}
	
	/**
	 * Runs the resource sync in parallel with postSyncInit and initGuiBasic. It waits for
	 * INIT_BASIC_GUI before calling startRun, because startRun needs the GUI; statuses 1 and 4
	 * show the exit dialog with text 269 instead.
	 */
	private static class ResourceSynchThread extends Thread {

		Polaris m_owner;

		public ResourceSynchThread(Polaris owner) {
			super("res_synch");
			m_owner = owner;
		}
		public void run() {
			AppConstants.time("res_synch.run",false);
			m_owner.m_installHdlr = new CompleteInstallHandler(m_owner);
			// With no stored UI language the default project language is chosen before syncing.
			if (AppSettings.s_uiLanguage.length() < 1) {
				// no language stored yet - fill in the default one
				m_owner.setDefaultLang();
			}
				
			AppConstants.time("-syncResources",false);

			int status = m_owner.m_installHdlr.syncResources(AppSettings.s_uiLanguage, AppSettings.s_uiLangVoice);

			AppConstants.time("+syncResources",false);
			m_owner.waitForInitState(INIT_BASIC_GUI);
			if ((status != 1) && (status != 4)) {
				m_owner.startRun();
			} else {
				m_owner.showStartUpErrorExitDialog(269);
			}
		}
	}
	
	/**
	 * Returns change flags between the stored and running versions. Without a readable store or
	 * with a marker other than 0 it returns 7, every flag set, which loadAppSettings treats as a
	 * major change.
	 */
	private int getVersionChanges() {
		
		// flag 'different', we'll evaluate it further
		int verChanges = 	  VERSION_MAJOR | VERSION_MINOR | VERSION_BUILD;
		String newVer = AppSettings.V_softwareVersion;
		IStore rs = null;

		try {
			rs = m_pStoreManager.openRecordStore("version", false);
			if (rs != null) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				int dataVersion = dis.readInt(); dis.close();
				// Only marker 0, written by saveVersion, is understood; the version string is then
				// compared.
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
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return verChanges;
	}
	
	// return flags for changed version numbers
	private int compareVersions(String version1, String version2) {
		// Sets one flag per differing part; stored "5.3.1" against running "5.4.1" gives 2.
		int changedFlags = 0;
		m_curVersion = parseVersion(version1);
		m_jadVersion = parseVersion(version2);

		if (!m_curVersion[VERSION_MAJOR_INDEX].equals(m_jadVersion[VERSION_MAJOR_INDEX]))
			changedFlags |= VERSION_MAJOR;		
		if (!m_curVersion[VERSION_MINOR_INDEX].equals(m_jadVersion[VERSION_MINOR_INDEX]))
			changedFlags |= VERSION_MINOR;
		if (!m_curVersion[VERSION_BUILD_INDEX].equals(m_jadVersion[VERSION_BUILD_INDEX]))
			changedFlags |= VERSION_BUILD;
		return changedFlags;
	}
	
	// separate version string into an array of major, minor, build
	private String[] parseVersion(String version) {
		// Expects the form major.minor.build with a one-character minor: "5.4.12" gives "5", "4"
		// and "12".
		String [] parsed = new String[3];
		int index = version.indexOf('.');
		parsed[VERSION_MAJOR_INDEX] = version.substring(0, index);
		parsed[VERSION_MINOR_INDEX] = version.substring(index + 1, index + 2);
		parsed[VERSION_BUILD_INDEX  ] = version.substring(index + 3);
		return parsed;
	}
	
	/**
	 * Deletes every resource store and every data store. With deleteID the RMS id becomes -1 and
	 * the app exits as a system command, skipping the flush.
	 */
	public void deleteRMS(boolean deleteID) {
		deleteStores(getResourceStoreManager(), getResourceStoreManager().listRecordStores());
	    deleteStores(getStoreManager(), getStoreManager().listRecordStores());
		if (deleteID) {
			AppSettings.s_rmsID = -1;
			exitImmediate(true);
		}
	}
	/**
	 * Null names are skipped, which lets callers keep chosen stores by nulling them in the list.
	 * Each store is force-closed before it is deleted.
	 */
	private void deleteStores(IStoreManager pStoreManager, String[] stores) {
		if (stores == null)
			return;
		for (int i=0; i<stores.length; i++) {
			if (stores[i] != null) {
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
    	// Sends without a listener; the repository still gets the result.
    	reverseGeoCode(loc, null);
    }

    public void reverseGeoCode(Location loc, IReverseGeoCodingListener listener) {
        // Avoid sending double requests for the same location
        int size = m_rgcRequests.size();
        boolean sendRequest = true;
        for (int i = 0; i < size; i++) {
            ReverseGCRequest tmpRequest = (ReverseGCRequest) m_rgcRequests.elementAt(i);
            // Duplicates are detected by equal location client ids among requests still in
            // m_rgcRequests.
            if (sendRequest && tmpRequest.m_loc.getClientID().equals(loc.getClientID())) {
                sendRequest = false;
                break;
            }
        }
        if (sendRequest) {
            ReverseGCRequest request = new ReverseGCRequest(loc, listener);
            m_rgcRequests.addElement(request);
            // The request stays in m_rgcRequests until a response or error removes it.
            getNetworkManager().sendRequest(request, this, 50);
        }
    }
    
    /**
     * Throws when the location has no more-info data; the result arrives as a type 46 response.
     */
    public void getLocationMoreInfo(Location loc) {
		if (!loc.hasMoreInfo()) {
			throw new IllegalArgumentException("No more info for location");
		}
		getNetworkManager().sendRequest(new LocationMoreInfoRequest(loc), this, 50);

    }
    /**
     * Only one listener is kept; a new one replaces the old.
     */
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
    	// A keep-alive error schedules the next keep-alive. Of the other types only more-info (28)
    	// and reverse-geocode (10) errors are handled; the rest are ignored.
    	if (request instanceof KeepAliveRequest) {
    		IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
    		return;
    	}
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
	            // Codes -10 and -12 are passed on as a result, like a resolved location.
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
    
    /**
     * Type 14 completes a reverse geocode, type 46 a more-info request, type 35 carries the next
     * keep-alive delay. Always returns true.
     */
    public boolean responseReceived(Request request, byte type, byte[] chunk) {
        if (type == 14){
            ReverseGCRequest rgcRequest = (ReverseGCRequest)request;
            m_rgcRequests.removeElement(rgcRequest);

            // Reading the reply into the location overwrites its coordinates and box, so they are
            // saved here and written back afterwards, and the location is then marked resolved.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
            boolean success = true;
            // keep the original coordinates, reading the response overwrites them
            Location location = rgcRequest.m_loc;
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
                m_locationRepository.onRevGeoCodeError(location, (byte) -2, e.getClass().getName());
                if (rgcRequest.m_listener != null) {
                    rgcRequest.m_listener.onRevGeoCodeError(location, (byte) -2, e.getClass().getName());
                }
            }
            // On a read failure the repository and the listener get an error. The request
            // is already out of m_rgcRequests, so a later call for the same location sends again.
            if (success) {
                m_locationRepository.onRevGeoCode(rgcRequest);
                if (rgcRequest.m_listener != null) {
                    rgcRequest.m_listener.onRevGeoCode(rgcRequest.m_loc);
                }
            }
        } else if (type == 46) {
			// Reads the extra data into the location, drops its "MINF" entry and notifies the
			// more-info listener; a read error reaches the listener as code -2.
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
        		// The byte is minutes; 2 gives 2 * 1000 * 60 = 120000. A read failure falls back
        		// to 15000.
        		m_timeToNextKeepAlive = dis.readByte() * 1000 * 60;
        		IncaTimer.setAlarm(10, this, m_timeToNextKeepAlive);
        		dis.close();
        	} catch (Exception ex) {
        		IncaTimer.setAlarm(10, this, 15000);
        	}
        }
        return true; // let the NetworkManager send other responses and 
                     // lines available to any other client
    }
	

    ///////////////////////////////////////  Init Methods /////////////////////////////////////////

    private void initStoreManagers() {
    	// The data store manager is also given to AppSettings; the resource manager initialises
    	// IncaResourceManager, which the rest of startup reads from.
    	m_pStoreManager = m_sysServices.getStoreManager();

        AppSettings.setStoreManager(m_pStoreManager);
        m_pResourceStoreManager = m_sysServices.getResourceStoreManager();
        IncaResourceManager.initialize(m_pResourceStoreManager, m_sysServices);
    }

    /**
     * Adds step to the cumulative index and shows a slightly jittered percentage: p = index * 100
     * / 22 - step + r, with r between 0 and 2 * (step + 1) - 1 taken from the clock. Index 11 with
     * step 1 shows 49 to 52. Does nothing once the app is up.
     */
    public void setSplashNextMessage(int step) {
    	if (m_applicationIsUp == false) {
    		splashIndex += step;
	    	int p = (splashIndex * 100) / SPLASH_NUM_STAGES;
	    	
	    	int r = (int)(System.currentTimeMillis());
	    	r = r % (2*(step+1));
	    	if (r < 0) {
	    		r=-r;
	    	}
	    	p = p - step + r;
	    	
	        m_splashScreen.setSplashMessage(p);
    	}
    }

    /**
     * Releases the image and sound stores only when they are open.
     */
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
	
	/**
	 * Chooses the migration from m_versionChanges. A major change that is not 5 to 6 wipes all
	 * stores and reinitialises settings. 5.x below 4 to 5.4 or later deletes resource stores
	 * except "Inca_settings" and "version". No minor change loads settings, saving the version
	 * when the build changed. Other cases delete the same resource stores and load settings.
	 */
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

		// Example: stored 5.3, running 5.4, minor flag set, so the 5.40 path runs; stored 5.4
		// running 5.5 does not match because the stored minor must be below 4.
		boolean upgradeTo540 =
				((m_versionChanges & VERSION_MINOR) != 0) && 
				(curMajor == 5 && curMinor != -1 && curMinor < 4) && 
				(jarMajor == 5 && jarMinor >= 4); 
		
		// 5 to 6 only counts when the major flag is set and the majors are exactly 5 and 6.
		boolean upgradeTo600 =
			((m_versionChanges & VERSION_MAJOR) != 0) && (curMajor == 5) && (jarMajor == 6);

		if (((m_versionChanges & VERSION_MAJOR) != 0) &&
			 (upgradeTo600 == false) 		) 
		{
			// The settings are loaded first so their record store is open before everything is
			// deleted.
			AppSettings.rmsLoad(false);  // try load (just for the RS)
			deleteRMS(false);
			AppSettings.initializeRecordStore(null, "Major version change - deleting RMS");
			saveVersion();
		} else {
			if (upgradeTo540 == true) {
				String[] recList = null;
				recList = getResourceStoreManager().listRecordStores();
				// Nulled names are skipped by deleteStores, which keeps the settings and version
				// stores.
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
				// Loads settings keeping their values; the version record is rewritten only when
				// something, here the build, changed.
				AppSettings.rmsLoad(true);
				if (m_versionChanges != 0)
					saveVersion();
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

		// The sync thread starts only without a major change, with auto sync on and without quick
		// startup. This thread then waits until the sync request is sent, so postSyncInit runs
		// while the sync is in progress.
		boolean synchThreadStarted = false;
        if (((m_versionChanges & VERSION_MAJOR) == 0) &&
            (AppSettings.V_autoSync == true) && 
            (m_quickStartup == false)			) {
  			AppConstants.time("start res_synch thread", false);
  			// sync runs in another thread, in parallel; wait until its request is sent
        	new ResourceSynchThread(this).start();
  			synchThreadStarted = true;
  			waitForInitState(INIT_SYNC_REQ_SENT);
        }

  		AppConstants.time("-postSyncInit");
  		// Fixed order: postSyncInit, then the basic GUI, then INIT_BASIC_GUI, which releases a
  		// sync thread waiting to call startRun.
  		postSyncInit();
  		AppConstants.time("+postSyncInit");
  		
  		AppConstants.time("-initGuiBasic");
  		initGuiBasic();
  		AppConstants.time("+initGuiBasic");
  		
    	Params.m_UseNewLoginProtocols = IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP");

  		setInitState(INIT_BASIC_GUI);
  		
  		// A major change or a new tile subdivision factor empties tile storage and resets the
  		// tiling storage limits to the AppConstants values.
  		if (((m_versionChanges & VERSION_MAJOR) != 0) ||
  				(AppSettings.s_tileSubDivFactor != AppConstants.TILE_SUB_DIV_FACTOR)) {
  			deleteTileStorage();
  			AppSettings.s_tileSubDivFactor = AppConstants.TILE_SUB_DIV_FACTOR;
  			AppSettings.s_tilingStorageMaxNumOfSuperTiles = AppConstants.STORAGE_MAX_NUM_OF_SUPER_TILES;
			AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_SUPER_TILES_TO_WRITE;
			AppSettings.s_tilingStorageMinNumOfTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_TILES_TO_WRITE;
  			AppSettings.m_bNeedSave = true;
  		}
  		// After a major change the language is chosen and resources synced here; without a sync
  		// thread startRun runs directly on this thread, since otherwise the sync thread calls it.
  		if ((m_versionChanges & VERSION_MAJOR) != 0) {  
  			// version change may mean that navi was completely changed, so don't rely on navi continuing.
  			AppSettings.s_isDuringNavigation = false;
  			setLanguageAndSync();
  		} else {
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
  		// Checked before and again inside the lock, so a stale or lower value never lowers the
  		// stage and the lock is only taken when the stage rises.
  		if (state > m_initState) {
  			synchronized (m_initStateLock) {
  	  			if (state > m_initState) {
  	  				AppConstants.time("set init state " + state, true);
  	  				if (state == 4) {
  	  					// up the progress animation on the splash screen
  	  	        	    setSplashNextMessage(2);
  	  				}
  	  				m_initState = state;
  	  				// notify wakes one thread waiting in waitForInitState.
  	  				m_initStateLock.notify();
  	  			}
  			}
  		}
  	}

  	/**
  	 * Returns at once when the stage is already reached. Otherwise it waits for one notification
  	 * and returns the stage current at that moment.
  	 */
  	public int waitForInitState(int state) {
  		if (m_initState >= state) {
  			AppConstants.time("init state is ready " + state, false);
  			return m_initState;
  		}
  		synchronized (m_initStateLock) {
  			if (m_initState < state) {
  				AppConstants.time("-wait for init state " + state, false);
  				try{
  					m_initStateLock.wait();
  				} catch (InterruptedException ex1){
  					
  				}
  				AppConstants.time("+wait for init state " + state, false);
  			}
  			return m_initState;
  		}
  	}
  	
	/**
	 * Picks the UI language from MULTI_LANGUAGE_MODE: 2 takes the device language, asking the user
	 * when none matches; 0 always asks; other values use the default. Without auto sync the
	 * default is used.
	 */
	private void setLanguageAndSync() {
		int projLangMode = IncaResourceManager.getInstance().getCustomization().getInt("MULTI_LANGUAGE_MODE");
  			if (AppSettings.V_autoSync == true) {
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
  		
  			// Asking runs doRun case 0 on the event thread; otherwise the sync runs here and its
  			// status goes straight to onLanguageChange, with status 0 when there is no auto sync.
  			if (m_needLanguageScreen) {
  				// do the whole show in a separate thread
  				callSeriallySafe(new TMRunnable(0, this, null));  
  			} else {
  				int status = 0;
  				if (AppSettings.V_autoSync == true) {
  					m_installHdlr = new CompleteInstallHandler(this);
  					status = m_installHdlr.syncResources(AppSettings.s_uiLanguage, null);
  				} 
  				AppSettings.m_bNeedSave = true;
  				// keep full screen in the "no connection" dialog.
  				if (ScreenManager.isDialogDisplayed()) {
  					// Commands are removed from a dialog already on screen before onLanguageChange
  					// continues.
  					ScreenManager.getCurrentDialog().getScreen().removeAllCommands();
  				}
  				onLanguageChange(status);
  			}
  	}
  	

  	private void setDefaultLang()
  	{
		Customization customization = IncaResourceManager.getInstance().getCustomization();
  		
  		// With SET_LANG_ACCORDING_TO_MCO the enforced language wins, then "enuk" when isOUKUser is
  		// true, else "fr", and no language screen is needed. Otherwise FIRST_LANGUAGE is used.
  		if (customization.isTrue("SET_LANG_ACCORDING_TO_MCO") == true) {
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
  		// The stored build version is filled from customization only when the flag is on and the
  		// stored value is empty.
  		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_ORANGE_VERSIONING") 
  				&& AppSettings.s_orangeBuildVersion.equals(""))
  		{
  			AppSettings.s_orangeBuildVersion = IncaResourceManager.getInstance().getCustomization().getCustomizationField("ORANGE_VERSION_JAVA_TOUCH");
  			AppSettings.m_bNeedSave = true;
  		}
	}
  	/**
  	 * Replaces any open dialog with one whose only command exits immediately.
  	 */
  	public void showStartUpErrorExitDialog(int displayTxt){
		ScreenManager.disposeDialog();
		KeySequenceHandlerDialog exitDialog = new KeySequenceHandlerDialog();
		exitDialog.show(Translator.getText(displayTxt), null, getExitCommand(false));
  	}
  	
  	public void showSyncWaitDialog(int displayTxt){
  		// done serially, so only one modal dialog can be displayed
  		callSeriallyAndWaitSafe(new TMRunnable(1, this, new Integer(displayTxt)));
  	}

	/**
	 * Status 0 or 3 saves the version and starts the main load. Status 1 or 2 shows text 269
	 * either as a plain dialog when a language screen is involved or with the exit command
	 * otherwise. Other statuses close the dialog when a language screen is involved, or show the
	 * exit dialog.
	 */
	public void onLanguageChange(int status) {
		m_installHdlr = null;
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

    /**
     * Sets fonts and the touch look and feel and reloads images and LWUIT resources; the RTL
     * setting applied here is the default, which loadAndInitCharsets sets again after the charsets
     * load.
     */
    private void initGuiBasic() {
        TMFont.m_resource = IncaResourceManager.getInstance().getFonts();
        Style.setStyleCompatibilityMode(false);
        TMFont.initFontParams();
        TMLookAndFeel lookAndFeel = TouchLookAndFeel.getInstanceTouch();
        TMUIManager.getInstance().setLookAndFeel(lookAndFeel);
        IncaResourceManager.getInstance().reloadImages();
        IncaResourceManager.getInstance().reloadLWUIT();
        setSplashNextMessage(5);
        lookAndFeel.init();
        boolean isArabicUi = AppSettings.s_uiLanguage.equals("ar");
        lookAndFeel.setRTL(isUiRTL(), isArabicUi);  // we set the default first
        AScreen.m_hasSubMenu = UIManager.getInstance().getExtensionBool("OptionsMenu", "hasSubMenu");
        setSplashNextMessage(1);
    }

    /**
     * Copies application properties into settings. All are read inside one try, so a number that
     * fails to parse stops the properties after it from being read. Sound timing gets 246 and
     * 140000 when its properties are absent.
     */
    protected void loadMidletParams() {
        try {
            String prop;

            prop = getAppProperty("Application-Version");
            if (prop != null)
                AppSettings.V_appVersion = prop;

            prop = getAppProperty("Polaris-date");
            if (prop != null)
                AppSettings.V_appDate = prop;

            prop = getAppProperty("Software-Version");
            if (prop != null)
                AppSettings.V_softwareVersion = prop;

            prop = getAppProperty("Platform-Version");
            if (prop != null)
                AppSettings.V_Platform_Version = prop;

            prop = getAppProperty("Resource-Number");
            if (prop != null)
                AppSettings.V_Resource_Number = prop;

            prop = getAppProperty("Auto-Sync");
            // Only the exact value "false" turns auto sync off.
            if (prop != null)
                if (prop.equals("false"))
                    AppSettings.V_autoSync = false;

            prop = getAppProperty("Build-Number");
            if (prop != null)
                AppSettings.V_buildNumber = prop;

            prop = getAppProperty("Param-Logger-Level");
            if (prop != null)
                AppSettings.s_loggerLevel = Integer.valueOf(prop).intValue();

            prop = getAppProperty("Corridor-Radius");
            if (prop != null) {
                AppSettings.V_corridorRadius = Integer.parseInt(prop);
            }


            prop = getAppProperty("Origin-Radius");

            if (prop != null) {
                AppSettings.V_originRadius = Integer.parseInt(prop);
            }
            prop = getAppProperty("Destination-Radiu");

            if (prop != null) {
                AppSettings.V_destinationRadius = Integer.parseInt(prop);
            }

            String soundTimingSlope = getAppProperty("SOUND_TIMING_SLOPE");
            String soundTimingIntercept = getAppProperty("SOUND_TIMING_INTERCEPT");

            Params.SOUND_TIMING_SLOPE = soundTimingSlope != null ? Integer.parseInt(soundTimingSlope) : 246;
            Params.SOUND_TIMING_INTERCEPT = soundTimingIntercept != null ? Integer.parseInt(soundTimingIntercept) : 140000;

            prop = getAppProperty("UDP-GPS-Port");

            if (prop != null)
                Params.UDP_GPS_PORT = Integer.parseInt(prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the project language matching the device language or null. For "en" and "es" the
     * first dialect found in list order wins ("enuk" or "enus", "esmx" or "es"); when neither is
     * listed the result is null. Other codes match case-insensitively.
     */
    public String detectDeviceLanguage() {
        String detectedLang = null;
        Languages allLanguages = IncaResourceManager.getInstance().getLanguages();

        if (allLanguages != null) {
            Languages.LanguageRecord[] m_langList = allLanguages.m_langList;
            String deviceLangCode = m_sysServices.getDeviceLanguage();

            if (deviceLangCode.length() > 0) {
                //special case - look for dialects English and Spanish
                if (deviceLangCode.equals("en")) {
                    for (int i = 0; i < m_langList.length; i++) {
                        String projLangCode = m_langList[i].m_guiLangCode;
                        if ("enuk".equals(projLangCode))
                            return "enuk";

                        if ("enus".equals(projLangCode))
                            return "enus";
                    }
                } else if (deviceLangCode.equals("es")) {
                    for (int i = 0; i < m_langList.length; i++) {
                        String projLangCode = m_langList[i].m_guiLangCode;

                        if ("esmx".equals(projLangCode))
                            return "esmx";

                        if ("es".equals(projLangCode))
                            return "es";
                    }
                } else {
                    for (int i = 0; i < m_langList.length; i++) {
                        String projLangCode = m_langList[i].m_guiLangCode;
                        if (projLangCode.equalsIgnoreCase(deviceLangCode)) {
                            detectedLang = projLangCode;
                            break;
                        }
                    }
                }
            }

        }
        return detectedLang;
    }

    /**
     * Falls back to FIRST_LANGUAGE when languages are not loaded or report no code.
     */
    public String getGuiLangCode() {
        Languages languages = IncaResourceManager.getInstance().getLanguages();
        String guiLangCode;
        if (languages != null) {
            guiLangCode = languages.getGuiLangCode();
            if (guiLangCode != null)
                return guiLangCode;
        }

        guiLangCode = IncaResourceManager.getInstance().getCustomization().getCustomizationField("FIRST_LANGUAGE");
        return guiLangCode;
    }

    public boolean isUiRTL() {
        return IncaResourceManager.getInstance().getLanguages().isUiRTL();
    }

    /**
     * Returns the empty string before languages are loaded.
     */
    public String getServerLangCode(boolean isFirst) {
        Languages languages = IncaResourceManager.getInstance().getLanguages();

        if (languages != null) {
            return isFirst ? languages.m_currLang.m_firstServerLangCode : languages.m_currLang.m_secondServerLangCode;
        }

        return "";
    }

    public void setCurrGuiLang(String code) {
        IncaResourceManager.getInstance().getLanguages().setCurrGuiLang(code);
    }

    public void setCurrVoice(String voice) {
        IncaResourceManager.getInstance().getLanguages().setCurrVoice(voice);
    }

    /**
     * Same empty-string fallback as getServerLangCode.
     */
    public String getCurrVoice() {

        Languages languages = IncaResourceManager.getInstance().getLanguages();
        if (languages != null)
            return languages.getCurrVoice();
        else
            return "";

    }

    public String getGuiLangName() {
        return IncaResourceManager.getInstance().getLanguages().getGuiLangName();
    }

    public String getFirstWritingLangName() {
        return IncaResourceManager.getInstance().getLanguages().getWritingLangName(0);
    }

    public String getSecondWritingLangName() {
        return IncaResourceManager.getInstance().getLanguages().getWritingLangName(1);
    }

    /**
     * Loads both charsets and makes the one whose menu name equals the stored writing language the
     * first charset, swapping them when needed, then sets text input modes from it. Returns false
     * when the charset resource did not load, which startRun turns into error 1569.
     */
    protected boolean loadAndInitCharsets() {
        boolean loaded = false;

        if (IncaResourceManager.getInstance().loadCharset()) {
            CharsetSimple firstCharset = IncaResourceManager.getInstance().getCharsetResource().m_firstCharset;
            CharsetSimple secondCharset = IncaResourceManager.getInstance().getCharsetResource().m_secondCharset;

            boolean isArabicUi = AppSettings.s_uiLanguage.equals("ar");
            TMLookAndFeel.getInstance().setRTL(isUiRTL(), isArabicUi);         // we set the default first

            if (AppSettings.s_writingLanguage != null && !AppSettings.s_writingLanguage.equalsIgnoreCase(firstCharset.m_menuName)) {
                IncaResourceManager.getInstance().getCharsetResource().m_firstCharset = secondCharset;
                IncaResourceManager.getInstance().getCharsetResource().m_secondCharset = firstCharset;
                firstCharset = secondCharset;
            }

            TMTextField.setDefaultInputModeOrder(firstCharset.m_inputModeOrder, firstCharset.m_inputModeImageFileNames, firstCharset.m_LTR_CSET, firstCharset.m_inputModeLowerCaseIndex);
            // A clear command is needed only on devices without a clear key.
            TMTextField.setNeedClearCommandSupport(!m_sysServices.hasClearKey());

            // Device numbers are added as an input mode only when the platform supplies them.
            m_deviceSpecificNumset = m_sysServices.getNumbersCharset();
            if (m_deviceSpecificNumset != null)
                TextField.addInputMode(CharsetSimple.NUMBERS_INPUT_MODE, m_deviceSpecificNumset, false);

            TextField.setQwertyAutoDetect(false);
            TextField.setQwertyDevice(firstCharset.isQwerty());

            loaded = true;
        }

        return loaded;
    }

    /**
     * Switches only when the selected name differs from the current first charset.
     */
    public void changeWritingLanguage(TMTextField txtFld, String selectedLangName) {
        CharsetSimple firstCharset = IncaResourceManager.getInstance().getCharsetResource().m_firstCharset;

        if (!selectedLangName.equalsIgnoreCase(firstCharset.m_menuName)) {
            changeCharset(txtFld, selectedLangName);
        }
    }

    /**
     * Saves the choice, swaps the two charsets and applies the new first one to the default input
     * order and to the given field; symbols are deactivated and activated again.
     */
    private void changeCharset(TMTextField txtFld, String selectedLangName) {
        CharsetSimple firstCharset = IncaResourceManager.getInstance().getCharsetResource().m_firstCharset;
        CharsetSimple secondCharset = IncaResourceManager.getInstance().getCharsetResource().m_secondCharset;

        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_writingLanguage = selectedLangName;
            AppSettings.m_bNeedSave = true;
        }

        IncaResourceManager.getInstance().getCharsetResource().m_firstCharset = secondCharset;
        IncaResourceManager.getInstance().getCharsetResource().m_secondCharset = firstCharset;

        TMTextField.setDefaultInputModeOrder(secondCharset.m_inputModeOrder, secondCharset.m_inputModeImageFileNames, secondCharset.m_LTR_CSET, secondCharset.m_inputModeLowerCaseIndex);
        txtFld.setInputModeOrder(secondCharset.m_inputModeOrder, secondCharset.m_inputModeImageFileNames, secondCharset.m_inputModeLowerCaseIndex);
        Display.getInstance().deactivateSymbols();
        Display.getInstance().activateSymbols();
    }

    /**
     * Every screen id goes through the loader given to init.
     */
    public AScreen getScreen(int id) {
        return m_screenLoader.getScreen(id);
    }

    /**
     * Uses screen 610 and keeps it in m_startUpDialogScreen.
     */
    public void showStartUpDialogScreen(String textToDisplay, boolean isNeedCancel){
        m_startUpDialogScreen = getScreen(610);
        ((StartupDialogScreen)m_startUpDialogScreen).show(textToDisplay, isNeedCancel);
    }

    public void popToMainScreen(boolean show) {
        popToMainScreen(show, false);
    }

    /**
     * Pops back to main screen 501. When the main screen is not on the stack, or a restart is
     * asked, a fresh one is obtained and either shown or only pushed. Any dialog is disposed
     * first.
     */
    public void popToMainScreen(boolean show, boolean restartMainScreen) {
        ScreenManager.disposeDialog();

        AScreen mainScreen = null;
        boolean mainScreenInStack = true;
        if (restartMainScreen) {
            ScreenManager.popAll();
            mainScreen = getScreen(501);
            mainScreenInStack = false;
        } else {
            if (!ScreenManager.popUntil(501, show)) {
                mainScreen = getScreen(501);
                mainScreenInStack = false;
            }
        }

        if (!mainScreenInStack) {
            if (show)
                mainScreen.show();
            else
                ScreenManager.push(mainScreen);
        }
    }

    public void popToHomeScreen() {
        popToHomeScreen(false);
    }

    /**
     * With USE_HOME_SCREEN the main screen also opens its home view, but only when it ends up as
     * the current screen.
     */
    public void popToHomeScreen(boolean resetMainScreen) {
        m_app.popToMainScreen(true, resetMainScreen);
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN"))
            if (ScreenManager.current() instanceof MainScreen)
                ((MainScreen) ScreenManager.current()).openHomeScreen();
    }

    public void showAlertScreen(String text, int alertType) {
        showAlertScreen(text, alertType, 7000);
    }

    public void showAlertScreen(String text, int alertType, int timeout) {
        TMDialog.show(text, false);
    }

    /**
     * The handlers below are created on first request and then reused.
     */
    public UDMHandler getUdmHandler() {
        if (m_udmHandler == null)
            m_udmHandler = new UDMHandler(this);

        return m_udmHandler;
    }

    public UtilsHandler getUtilsHandler() {
        if (m_utilsHandler == null)
            m_utilsHandler = new UtilsHandler(this);

        return m_utilsHandler;
    }

    public LoginHandler getLoginHandler() {
        if (m_loginHandler == null)
            m_loginHandler = new LoginHandler(this);

        return m_loginHandler;
    }

    public LocationSMS getLocationSMS() {
        return m_locationSMS;
    }

    public IBBMProvider getBBMProvider() {
        return m_BBMProvider;
    }

    /**
     * Sound support.
     */
    @Override
    public InputStream getSoundAsStream(int soundId) {
        InputStream is;
        if ((~0xffffff & soundId) == 0)
            is = m_sounds.getFile(soundId);
        else {
            if (m_voiceThemesDownloadedSound != null) {
                is = new ByteArrayInputStream(m_voiceThemesDownloadedSound);
                m_voiceThemesDownloadedSound = null;
            } else {
                is = getRepositorySound(soundId);
            }
        }

        return is;
    }

    /**
     * Resource sounds use their stored timing. A segment-name sound (top byte 1) uses the formula
     * below. Anything else keeps 2000.
     */
    public int getSoundDuration(int soundId) {
        int time = 2000;
        if ((soundId & ~0xffffff) == 0)
            time = m_sounds.getSoundTiming(soundId);
        else {
            // segment name sound: name type in bits 16-23, segment id in the low 16 bits
            if (((soundId & ~0xffffff) >> 24) == 1) {
                int nameType = (soundId & 0xff0000) >> 16;
                int segId = soundId & 0xffff;
                Segment segment = new Segment();
                if (m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(segId, segment) == 1) {
                    Segment.SegName segName = segment.getName(nameType);
                    if (segName != null) {
                        int size = segName.getSoundSize();
                        if (size != -1) {
                            // With the default slope 246 and intercept 140000 a size of 1000 gives
                            // (246000 + 140000) / 1000 = 386. A size of -1 keeps 2000.
                            time = (Params.SOUND_TIMING_SLOPE * size + Params.SOUND_TIMING_INTERCEPT) / 1000;
                        }
                    }
                }
            }
        }

        return time;
    }


    /**
     * Callers switch the light by id, so separate callers do not undo each other; the light stays
     * forced while any id remains.
     */
    public void forceBackLight(String id, boolean on) {
        if (on)
            m_backLightEnforcers.put(id, id);
        else
            m_backLightEnforcers.remove(id);

        m_forceSetBackLight = !m_backLightEnforcers.isEmpty();

        // force GPS callback
        if (!m_posEngineStarted)
            callSeriallySafe(new TMRunnable(4, this, null));
    }

    public boolean isForceBackLight() {
        return m_forceSetBackLight;
    }


    /**
     * Chooses 1 when the charger rule applies, 1 or 2 while navigation state is 1 to 4, 1 when
     * forced, else 0. Turning on is applied at once and cancels a pending delay; turning off is
     * applied 30000 later through doAlarm id 100.
     */
    private void setBackLight() {
        byte newState = 0;

        // backlight will be restored when plugged to charger
        if (AppSettings.V_backLightOnWhenChargerConnected &&
                m_sysServices.isChargerConnected()) {
            newState = 1;

        } else if (m_navEngine != null &&
                m_navEngine.m_navigationState > 0 &&
                m_navEngine.m_navigationState < 5) {
            newState = 1;
            if (AppSettings.s_backLight == 1 &&
                    !m_navController.m_forceBackLightOn &&
                    m_navController.m_navData.getMode() == 3) {
                // State 2 needs backlight setting 1, no forced light from the controller and
                // navigation data mode 3.
                newState = 2;
            }
        } else if (m_forceSetBackLight)
            newState = 1;

        if (newState != m_backLightState) {
            m_backLightState = newState;
            if (m_backLightState == 0)
                m_backLightTimeoutAlarm = IncaTimer.setAlarm(100, this, 30000);
            else {
                IncaTimer.cancelAlarm(m_backLightTimeoutAlarm);
                m_sysServices.setBackLight(m_backLightState);
            }
        }
    }

    /**
     * True when a valid position no older than 30000 exists.
     */
    public boolean hasGpsOrCellFix() {
        return (m_posEngine.getValidPosition(30000) != null);
    }

    /**
     * Uses the same packet test as navigateTouch.
     */
    public boolean hasFixForNav() {
        return (m_navEngine.getValidGpsPacketForNavigation() != null);
    }

    /**
     * Position callback: updates the controller, feeds the OGL map a position no older than 5000
     * (or an invalid one), updates the current screen and its carousel, adds breadcrumbs during
     * pedestrian navigation, then reevaluates the backlight.
     */
    @Override
    public void onGps() {
        m_navController.onGps();

        if (m_app.getOGLMap().initialized()) {
            boolean valid = false;
            int lat = Integer.MIN_VALUE;
            int lon = Integer.MIN_VALUE;
            int heading = -1;
            int velocity = -1;

            GPSPacket gpsPacket = m_app.m_posEngine.getValidPosition(5000, false);

            if (gpsPacket != null) {
                valid = true;
                lat = gpsPacket.m_lat;
                lon = gpsPacket.m_lon;
                heading = gpsPacket.m_heading;
                velocity = gpsPacket.m_velocity;
            }

            m_app.getOGLMap().setUserPosition(valid, lat, lon, heading, velocity);
        }


        AScreen current = ScreenManager.current();

        if (current != null) {
            current.onGps();
            Carousel c = current.getCarousel();

            if (c != null) {
                c.onGps();
                // Navigation data goes to the carousel only while navigating and not browsing.
                if (!m_isBrowsingMode && m_navEngine.isNavigating())
                    c.onNavigationData(m_navController.m_navData);
            }
        }

        // Types 11 and 17 add breadcrumbs; on route the position may come from any source, off
        // route only from GPS.
        if (m_navEngine.isNavigating()) {
            if (m_navType == 11 ||
                    m_navType == 17) {
                if (m_navEngine.isPedestrianOnRoute())
                    m_tilingEngine.addBreadCrumb(m_posEngine.getValidPosition(30000), true);
                else
                    m_tilingEngine.addBreadCrumb(m_posEngine.getValidGpsPacket(30000, false), false);
            }
        }

        setBackLight();
    }

    /**
     * True for types 11, 17, 15, 14 and 13.
     */
    public boolean isMapBasedNav() {
        return (m_navType == 11 ||
                m_navType == 17 ||
                m_navType == 15 ||
                m_navType == 14 ||
                m_navType == 13);
    }

    @Override
    public void onGpsReaderChanged(IGPSReader newReader) {

    }

    /**
     * Idle time goes first to reporting (once the app is up), then to passive UGC, and what is
     * left goes to rmsFlush. Example: 500 idle, 200 reporting, 100 UGC leaves 200 for flushing.
     */
    @Override
    public void onIdle(int idleTime) {
        if (ScreenManager.isIdle()) {
            if (m_applicationIsUp)
                idleTime -= ReportingEngine.getInstance().exceute(idleTime);

            idleTime -= m_passiveUgcController.exceute(idleTime);
            rmsFlush(idleTime, false);
        }
    }

    /**
     * A cell-id server reply shows the privacy screen only on first launch; error code 3 shows it
     * always.
     */
    @Override
    public void onCellIdServerResponse(CellIdPacket packet) {
        showPrivacyConfirmationScreen(false);
    }

    @Override
    public void onCellIdServerError(byte code, String message) {
        showPrivacyConfirmationScreen(code == 3);
    }

    /**
     * Needs USE_PRIVACY and server parameter 8; the screen text is server parameter 9 and its
     * commands are 100020 and 100021.
     */
    private void showPrivacyConfirmationScreen(boolean showAlways) {
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_PRIVACY")) {
            if (Params.isServerParamExist((short) 8)) {
                if (showAlways || AppSettings.s_privacyFirstLounch) {
                    ScreenManager.disposeDialog();
                    ConfirmationScreen privacyDialog = (ConfirmationScreen) getScreen(571);
                    privacyDialog.setCommandListener(m_app);
                    privacyDialog.show(IncaResourceManager.getInstance().getCustomization().getCustomizationField("APPLICATION_NAME"),
                            Params.getServerParam((short) 9),
                            CMD_PRIVACY_ACCEPT,
                            CMD_PRIVACY_REJECT,
                            false);
                }
            }
        }
    }


	/**
	 * Stores each resolved SMS location under list 64 with a zoom fitted to its box, then raises
	 * one notification that also counts earlier locations still waiting to be shown, plays sound
	 * 21, and reloads the places screen 552 when it is current.
	 */
	@Override
	public void onResolvedSMSResponse(Location[] locations) 
	{
		Logger.info("Polaris::onResolvedSMSResponse");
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
			// The fitted zoom is lowered by one when above 0; a negative result uses 3. Fitted 5
			// gives 4, fitted 0 stays 0, fitted -1 gives 3.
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
		// The sender of the first location is used; an empty array gives a null sender.
		Notification smsNotification = createSMSNotification(
				(locations.length > 0 ? locations[0].getSenderPhoneNumber() : null),
				locations, 
				locations.length + numSMStoRedisplay);
		Logger.debug("play sound");
		playSound(21);
		Logger.debug("add SMS notification");
		this.m_notificationManager.addNotification(smsNotification);
		
        AScreen currScreen = ScreenManager.current();
        if (currScreen.getScreenID() == 552) {
        	Logger.debug("reload Screen");
            ((MyPlacesScreen)currScreen).reloadScreen();
        }
	}
	
	/**
	 * Counts list-64 locations still flagged for redisplay.
	 */
	private int countSMStoRedisplay() 
	{
		Vector locVec = m_locationRepository.getList((byte) 64);
		int locVecSize = locVec.size();
		int counter = 0;
		for (int i = 0; i < locVecSize; i++) 
		{
			Location loc = m_locationRepository.get(locVec.elementAt(i));
			if (loc.needRedisplaySMSNotification())
			{
				counter++;
			}
		}
		return counter;
	}
	/**
	 * Leaves push mode and clears all redisplay flags, including the saved one.
	 */
	public void onSwitchOffStartupIdleAlarm() 
	{
		m_isJavaPushIdleMode = false;
		m_locationRepository.resetSMSRedisplayNotification();
		synchronized (AppSettings.m_rmsLock) 
		{
			AppSettings.s_needRedisplaySMSNotification = false;
			AppSettings.m_bNeedSave = true;
		}
	}
	
	/**
	 * counter[0] is the index of a single location to show and counter[1] the count. A single
	 * location is used only when the count is positive and the index is not negative; the
	 * notification is then built and the saved flag cleared.
	 */
	public void redisplaySMSNotification()
	{
		int[] counter = m_locationRepository.resetSMSRedisplayNotification();
		Vector locVec = m_locationRepository.getList((byte) 64);
		String senderPhone = null;
		Location[] locArr = null;
		if (counter[1] > 0)
		{
			if (counter[0] >= 0)
			{
				locArr = new Location[] {
						m_locationRepository.get(locVec.elementAt(counter[0]))};
				senderPhone = locArr[0].getSenderPhoneNumber();
			}
		}
		Notification smsNotification = createSMSNotification(
				senderPhone,
				locArr,
				counter[1]);
		this.playSound(21);
		this.m_notificationManager.addNotification(smsNotification);
		synchronized (AppSettings.m_rmsLock) 
		{
			AppSettings.s_needRedisplaySMSNotification = false;
			AppSettings.m_bNeedSave = true;
		}

	}

	/**
	 * More than one location gives a counting notification without a location. A one-element array
	 * uses that location. Otherwise the first list-64 location flagged for redisplay is used, or
	 * null when there is none.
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
				Location loc = m_locationRepository.get(locVec.elementAt(i));
				if (loc.needRedisplaySMSNotification())
				{
					return new SMSNotification(loc, 1, this, senderPhone);
				}
			}
			smsNotification = null;
		}
		return smsNotification;
	}
	
	
	/**
	 * Closes any open dialog and shows the result text.
	 */
	@Override
	public void onSMSSendFinished(String displayMsg) 
	{
		ScreenManager.disposeDialog();
		TMDialog.show(displayMsg, false);
	}




	/**
	 * Starts a new dialog sequence each time; dialogClosed drives it forward.
	 */
	public void inFirstScreen() 
	{
		m_dialogManager = new FirstScreenPopUpManager();
		this.m_dialogManager.startShowMessages();
	}

	private boolean showGPSDisabledOrNoFixDialog() 
	{
		boolean displayed = false;
		// Shown only when GPS is disconnected and no valid packet was ever received. When the app
		// may connect GPS itself the dialog offers command 100046, which opens the GPS settings;
		// otherwise a plain message is shown.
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
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_LOCATION_DISCLAMER") 
				&& !AppSettings.s_allowLocationServices) 
		{
			// The accept id 100020 is what afterShowApplicationLocationDisclaimer looks for in the
			// closing command.
			com.sun.lwuit.Command CMD_LOCATION_DISCLAIMER_ACCEPT = new com.sun.lwuit.Command(Translator
					.getText(560), 100020);
			com.sun.lwuit.Command CMD_LOCATION_DISCLAIMER_REJECT = new com.sun.lwuit.Command(Translator
					.getText(1367), 100021);
			TMDialog appLocationDisclaimer = new TMDialog(
					Translator.getText(899),
					CMD_LOCATION_DISCLAIMER_ACCEPT, CMD_LOCATION_DISCLAIMER_REJECT);
			appLocationDisclaimer.addDialogListener(listener);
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
		// Shown only when the app disclaimer was not rejected, USE_LOCATION_DISCLAMER is on and
		// the GPS status is 2.
		if (!applicationeLocationDisclaimerRejected 
				&& IncaResourceManager.getInstance().getCustomization().isTrue("USE_LOCATION_DISCLAMER") 
				&& m_app.m_posEngine.gpsStatus() == 2) 
		{
			com.sun.lwuit.Command CMD_DEVICE_LOCATION_DISCLAIMER_OK = new com.sun.lwuit.Command(Translator
					.getText(1022), 100036);
			TMDialog deviceLocationDisclaimer = new TMDialog(
					Translator.getText(1689),
					CMD_DEVICE_LOCATION_DISCLAIMER_OK, null);
			deviceLocationDisclaimer.addDialogListener(listener);
			deviceLocationDisclaimer.show();
			m_deviceLocationDisclaimerAlertOpened = true;
		} 
		else 
		{
			shown = false;
		}
		return shown;
	}

	/**
	 * Turns the GPS reader on and stores the permission.
	 */
	public void activateAppLocationServices() 
	{
		m_app.m_posEngine.useGpsReader(true);
		synchronized (AppSettings.m_rmsLock) 
		{
			AppSettings.s_allowLocationServices = true;
			AppSettings.m_bNeedSave = true;
		}
	}

	/**
	 * A network state of -1 shows text 1127; otherwise a Wi-Fi connection shows text 929 unless
	 * ENABLE_WIFI_CONNECT is on.
	 */
	private boolean showNetworkStateOrWifiDialog() 
	{
		boolean shown = true;
		String message = null;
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

	/**
	 * Shown at most once per run, only with USE_ROAMING while roaming; cancel id 100027 exits the
	 * app, OK id 100026 does nothing else.
	 */
	private boolean showRoamingDialog() 
	{
		boolean shown = true;
		IncaResourceManager im = IncaResourceManager.getInstance();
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

	
	/**
	 * Shown once: the saved flag is cleared as soon as the dialog appears.
	 */
	private boolean showUnfinishedSMSDialog() 
	{
		boolean shown = true;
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

	/**
	 * Asks only when the last saved state was during navigation; 100028 resumes and 100029 saves
	 * the cleared state.
	 */
	private boolean showResumeNavigationDialog() {
		boolean displayed = false;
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

	
	/**
	 * The map methods below forward to the main tiled map, so they need initAdvanced to have
	 * created it.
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
	 * The maneuver centre arrives as packed map coordinates; lat and lon are derived from it.
	 */
	public final void setDisplayedManeuver(long displayedManeuverCenter) 
	{
		m_pedestrianManeuverLocation.m_xyMixels = GeomUtils.GeoPair_setMixels(displayedManeuverCenter);
		m_pedestrianManeuverLocation.populateLatLon(true);
	}
	
	

	/**
	 * Clears and reloads traffic layers only when traffic is shown; polylines are cleared and
	 * reloaded only when they are not shown all the time.
	 */
	public void refreshTraffic() 
	{
		if (AppSettings.s_showTraffic) 
		{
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
	 * Runs at once on the LWUIT event thread, otherwise queues the task there without waiting.
	 */
	public void callSeriallySafe(Runnable runnable) {
        if (Display.getInstance().isEdt()) {
                runnable.run();
        } else {
                Display.getInstance().callSerially(runnable);
        }
	}
	  
	/**
	 * Same, but a caller off the event thread blocks until the task has run.
	 */
	public void callSeriallyAndWaitSafe(Runnable runnable) {
	      if (Display.getInstance().isEdt()) {
              runnable.run();
	      } else {
              Display.getInstance().callSeriallyAndWait(runnable);
	      }
	}

	/**
	 * Builds command 100019 carrying the text field and language name.
	 */
	private Command CreateLangCmd(String CmdTxt, String langName, Component txtFld) {
        Object[] firstLangCmdParam = {txtFld, langName};
   		return ACommonCommands.getInstance().getCommandById(100019, CmdTxt, firstLangCmdParam);
	}
	
	/**
	 * Uses the map's last country code, then the current or default country, then the static
	 * default code.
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
	/**
	 * A country set by the user or a resolved location is returned unchanged. Otherwise it is
	 * taken from the map when none is set, when it is still the default, or when asked.
	 */
	public Country getCurrCountry(boolean attemptToGetLastValidCountryFromMap)
	{
		Countries countries = IncaResourceManager.getInstance().getCountries();
		Country m_currCountry;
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

	/**
	 * Marks the country as chosen, centres the map on its coordinates at a zoom fitted to its
	 * radius and returns that location.
	 */
	public Location setCurrCountryAndUpdateMap(Country country) {
		Countries c = IncaResourceManager.getInstance().getCountries();
		c.m_currCountry = country;
		m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation = true;
		Location loc = new Location();
		loc.m_latitude = country.m_latitude;
		loc.m_longitude = country.m_longitude;
		loc.populateMixels();
		int zoom = calcMapZoomFromRadius(country.m_radius);
		loc.setZoomLevel(zoom);
		setMapParams(new MapParams(loc, zoom, (byte) 1), true);
		return loc;
	}

	/**
	 * Stage 4 with no location ends the opening-flow title.
	 */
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
	/**
	 * Null clears any listener; otherwise only the registered one is removed.
	 */
	public void removeSearchFlowListener(ISearch listener)
	{
		if(listener == null || m_searchFlowListener == listener)
		{
			m_searchFlowListener = null;
		}
	}
	
	/**
	 * Entries are separated by ';', fields by '@': field 0 holds a comma list after '=', field 1
	 * another list after '=', field 2 the URL after '='. The first entry whose lists contain the
	 * user prefix wins; with no match or no prefix the input is returned unchanged.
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
	 * Empty pieces are kept: "a;b;" split on ';' gives "a", "b" and "".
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
	 * Uses id type 5 when present: two characters after a leading '+' or the first two otherwise,
	 * so "+44123" gives "44". Otherwise the first three characters of id type 2, else null.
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
	
	public void sendSms(String phoneNum, String text) {
		m_locationSMS.sendRegistrationSMS(phoneNum, text);
	}

	/**
	 * Send SMS according to user selection at Privacy first launch.
	 */

	private void sendPrivacyConfirmationSms() {
		// Clears the first-launch flag, then sends parameter 10 to the number in parameter 8 only
		// when both exist.
		if (AppSettings.s_privacyFirstLounch) {
			AppSettings.s_privacyFirstLounch = false;
			AppSettings.m_bNeedSave = true;
		}
		if (Params.isServerParamExist((short) 8)
				&& Params.isServerParamExist((short) 10)) {
			String phoneNum = Params.getServerParam((short) 8);
			String accept = Params.getServerParam((short) 10);
			sendSms(phoneNum, accept);
		}

	}

	/**
	 * Same as the accept path but sends parameter 11.
	 */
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
	 * Uses the toll-road commands built in initCommonCommands when the same flag is on.
	 */
	public void showTollRoadPopUp() {
		// if the customization is set to true then the Toll Road pop up will be shown
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TOLL_WAYS_POP_UP")) {
			TMDialog toolRoadDIalog = new TMDialog(Translator.getText(769), CMD_TOLL_ROAD_POP_UP_YES,
					CMD_TOLL_ROAD_POP_UP_NO);
			ScreenManager.disposeDialog();
			toolRoadDIalog.show();
		}
	}

	/**
	 * Bit 1 of the avoid mask means toll roads are avoided. YES clears it when set and NO sets it
	 * when clear; mask 3 with YES becomes 2. Other ids return without closing the dialog.
	 */
	public void onAvoidTollWaysPopUp(int eventId) {
		boolean isAvoidTollWays = true;
		// check if the route avoid toll ways
		if ((AppSettings.s_avoidMask & 1) != 1)
			isAvoidTollWays = false;

		switch (eventId) {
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
			return;
		}
		ScreenManager.disposeDialog();
	}

	private void changeAvoidTollRoad() {
		// change avoid toll roads bit
		AppSettings.s_avoidMask ^= 1;
		AppSettings.m_bNeedSave = true;
	}

	/**
	 * Refresh defaults to 300000 when the value is missing, fails or is not positive.
	 */
	public void addTraffic() {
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

	/**
	 * Does nothing while traffic is shown; otherwise flips bit 2 of the full traffic mask and uses
	 * it as the map mask.
	 */
	public void toggleTrafficPolylines() {
		if (!AppSettings.s_showTraffic) {
			AMap.s_maskTrafficFull ^= 2;
			AMap.s_mask = AMap.s_maskTrafficFull;
			
			if (!AppSettings.s_showTrafficPolylinesAlways) {
				TilingEngine.getTilingEngine().clearTrafficPolyLayer();
			}
		}
	}

	/**
	 * Handles this class's command ids. Unknown ids return without consuming the event, so other
	 * listeners can see them; every handled id ends with consume.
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
		// Sync cancel: marks the sync cancelled, cancels the install request and exits as a system
		// command.
		case 100024:
			ScreenManager.disposeDialog();
			SyncManager.m_canceled = true;
			if (m_installHdlr != null) {
				m_installHdlr.cancelRequest();
			}
			exitImmediate(true);
			break;
		// Offers the two writing languages; the button matching the current writing language gets
		// focus and button alignment follows RTL.
		case 100025: {
			// Writing language selection dialog
			String firstLang = getFirstWritingLangName();
			String secondLang = getSecondWritingLangName();
			TMCommand src = (TMCommand) evt.getCommand();
			Command firstLangCmd = CreateLangCmd(firstLang, firstLang, (Component) src.getAdditionlData());
			Command secondLangCmd = CreateLangCmd(secondLang, secondLang, (Component) src.getAdditionlData());
			TMDialog d = new TMDialog("", firstLangCmd, secondLangCmd);
			d.m_popupFocusPositive = firstLang.equals(AppSettings.s_writingLanguage);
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
		// Resumes navigation to the saved destination from the current GPS position using the
		// saved type.
		case 100028: {
			// Resume navigation to the last destination
			Location dest = AppSettings.s_lastDestination;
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
		// Switches the current type to its map-based type (10, 12, 13, 16 to 14; 11, 17 to 15) and
		// restarts.
		case 100037: {
			((ScreenTouch) ScreenManager.current()).removePopup();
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
		// Ignored when already consumed. 100039 opens the Wi-Fi purchase login when that path
		// applies, otherwise the package upgrade; 100038 only removes the popup.
		case 100038:
		case 100039:
			if (!evt.isConsumed()) {
				((ScreenTouch) ScreenManager.current()).removePopup();
				if (evt.getCommand().getId() == 100039) {
					if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization()
							.isTrue("IS_WIFI_PURCHASE_ENABLED") && (!Params.isServerParamExist((short) 32)
							|| Params.isServerParamExist((short) 32)
							&& Params.getServerParam((short) 32).equals("true"))) {
						WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
						loginScreen.show();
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
		// 100044 opens the URL, 100045 opens it and stops asking from now on, 100043 only closes.
		// The parameters come from makeURLConnection (type "1") or makeInAppURLConnection (type
		// "2").
		case 100043:
		case 100044:
		case 100045: {
			// URL request pop up answers
			((ScreenTouch) ScreenManager.current()).removePopup();
			boolean updateRMS;
			if (evt.getCommand().getId() == 100045) {
				updateRMS = true;
			} else {
				updateRMS = false;
			}
			if (updateRMS || evt.getCommand().getId() == 100044) {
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
			// The never-ask choice is saved at once.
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
		// 100059 pops the current screen, 100076 and 100077 go to CommonCommands.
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

	/**
	 * Keeps the voice package setting unchanged.
	 */
	public void handleUpgradePackage(byte trigger, String info) {
		handleUpgradePackage(trigger, info, false);
	}
	
	public void handleUpgradePackage(boolean showVoicePackages, byte trigger, String info) {
		m_showVoicePackages = showVoicePackages;
		handleUpgradePackage(trigger, info, false);
	}

	/**
	 * With server parameter 29 the upgrade URL opens in the browser type from customization (-1
	 * selects the upgrade call). Otherwise a wait dialog with cancel 100079 appears and the
	 * packages are requested. Returns true only in that second case.
	 */
	public boolean handleUpgradePackage(byte trigger, String info, boolean upgradeAndReturnToSameScreen) {
		int dialogShown = 0;

		if (Params.isServerParamExist((short) 29)) {
			int browserType = IncaResourceManager.getInstance().getCustomization().getInt(
					"BB_UPGRADE_BROWSER_TYPE");
			String url = Params.getServerParam((short) 29);
			String errorMsg = Translator.getText(1713);
			if (browserType == -1) {
				m_app.m_sysServices.makeUpgradeConnection(url, errorMsg);
			} else {
				m_app.m_sysServices.makeURLConnectionWithType(url, errorMsg, browserType);
			}

		} else {
			Customization cust = IncaResourceManager.getInstance().getCustomization();
			
			// Show wait indication with a cancel option
			TMDialog waitDialog = new TMDialog(Translator.getText(437), null,
					new Command(Translator.getText(609), 100079));
			waitDialog.setCommandListener(this);
			waitDialog.setTimeout(1000000);
			waitDialog.show();
			dialogShown = 1;

			LoginHandler loginHandler = m_app.getLoginHandler();

			loginHandler.setPurchaseTrigger(trigger, info);
			
			// Mask 3 plus 4 for voice packages.
			int packagesMask = 3;
			
			if (m_showVoicePackages) {
				packagesMask |= 4;
			} else {
				m_showVoicePackages = true;
			}

			// The basic flow sends a login request that carries the processor; otherwise the
			// processor runs against the login handler directly.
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
		// Runs when the app comes to the foreground; the same 1902 and 1901 checks as
		// initAdvanced, but only once the OGL map is initialized, and a failure shows a dialog
		// whose command exits.
		int err = -1;
		
		IOGLMap oglmap = getOGLMap();
		if (oglmap.initialized()){
			String path = m_sysServices.getDeviceRemovableOnUninstallDirectory();
			if (path == null){
				err = 1902;
			} else {			
				long freeSpace = m_sysServices.getAvailableSizePath(path);
				if (freeSpace > 0) {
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
	 * Event-thread tasks queued through TMRunnable; each id here matches a caller in this class.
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

		// refData 1 means the backlight is on.
		case 7:
			boolean isOn = ((Integer) refData).intValue() == 1;
			m_activityMonitor.onBacklightChanged(isOn);
			break;

		case 8:
			m_mainTiledMap.resetTileArray();
			mapInvokeUpdateSoon();
			break;
		// Call started: remember the mute state from before, then mute.
		case 9:
		{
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
			
			
		// End of navigation: the main screen is rebuilt with the map header, and the end dialog
		// follows when USE_NAVIGATION_END_DIALOG and suggestions are on.
		case 11 :
			ScreenManager.popAll();
			AScreen.setIsBack(true);
			MainScreen screen = (MainScreen) getScreen(501);
			screen.setMainHeaderToMap();
			screen.show();

			
			IncaResourceManager resMgr = IncaResourceManager.getInstance();
			Customization cust = resMgr.getCustomization();
			boolean useNavigationEndDialog = cust.isTrue("USE_NAVIGATION_END_DIALOG");
			if (useNavigationEndDialog && AppSettings.s_provideSuggestions) {
				showNavEndDialog();
			}
			break;
		}
	}

	/**
	 * True for prefixes "44", "234" and "235"; "33" and "208" are only logged.
	 */
	public boolean isOUKUser() {
		boolean res = false;
		String prefix = getUniqeIdPrefix();
		if (prefix != null) {
	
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

	/**
	 * Image factory is told only when the size really changed.
	 */
	public void sizeChanged(int w, int h) {

		if ((m_width != w) || (m_height != h)) {
			m_width = w;
			m_height = h;
			SoftRefImageFactory.sizeChanged(m_width, m_height);
		}

	}

	/**
	 * Key "S800" or "S400" for metric units, "S_HALF_MILE" or "S500Y" otherwise, looked up for the
	 * event type and provider; a negative result gives 12.
	 */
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
		if (ret < 0) {
			ret = 12; // Default key / id
		}
		return ret;
	}

	/**
	 * Falls back to text 102 when the incident has no text.
	 */
	public String getIncidentText(SpeedCamEvent ev) {
		String text = IncaResourceManager.getInstance().getIncidents().getVarFromType(ev.m_eventType,
				"TEXT", String.valueOf(ev.m_providerID));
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
		// When asking is on the popup carries "2", title, url, error, more-info, audit and
		// location in that order, which actionPerformed reads back by index.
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

	/**
	 * The popup parameters are "1", the URL and the error text.
	 */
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

	/**
	 * Saves a navigation for resume only while the state is 1 to 4 and the route type is 0,
	 * storing 11 for pedestrian and 10 otherwise; any other case clears the flag. Immediate writes
	 * the settings at once.
	 */
	public void saveState(boolean Immediate) {
		AppSettings.s_isDuringNavigation = false;
		NavigationEngine navEngine = m_navEngine;

		if ( (navEngine != null) && navEngine.m_navigationState > 0 && navEngine.m_navigationState < 5) {
			RouteContext context = navEngine.getRouteContext();

			// Only routes of navigation type 0 are saved.
			if (context.m_navigationType == 0) {
				AppSettings.s_isDuringNavigation = true;
				AppSettings.s_lastDestination = context.m_destination;
				AppSettings.s_lastNavigationType = context.m_preferences.m_isPedestrian ? (byte) 11
						: (byte) 10;
			}
		}

		AppSettings.m_bNeedSave = true;
		if (Immediate)
			AppSettings.rmsSave();

	}

	public void dialogOpened(TMDialog dialog) {
	}

	public void dialogClosed(TMDialog dialog, Command command) {
		// the answer to the dialog just closed (the location disclaimer reads it), then the next
		// first screen dialog; drop the manager when none is left
		m_dialogManager.m_lastDialogCommand = command;
		if (m_dialogManager.showNextDialog()) {
			m_dialogManager = null;
		}
	}

	public void setEnforceLanguage(String lang) {
		m_enforceLanguage = lang;
	}

	/**
	 * When the index is finished, doRun case 8 resets the map tiles and schedules a redraw.
	 */
	public void onRouteRendererIndexChange(boolean finished) {
		getTilingEngine().setRouteTileIndexReady(finished);
		if (finished) {
			callSeriallySafe(new TMRunnable(8, this, null));
		}
	}

	/**
	 * Login to community
	 * 
	 * @param reLogin true if this is a re-login; the community opening screen is then not shown
	 */
	public void loginToCommunity(boolean reLogin) {
		// Sets the came-from value 1 unless it is 5, then signs in a known user, or opens the
		// opening screen when allowed and counts that showing.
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
					AppSettings.s_communityNumberOfSignInShown++;
					AppSettings.m_bNeedSave = true;
					commHandler.openCommunityOpeningScreen(true, false);
				}
			}
		}
	}

    /**
     * Collects the purchased packages of type voice from the given package groups.
     */
    public void updatePurchasedVoicePackages(StorePackages packages) {
        // Keeps checked packages of type 2 from every group. When none are found the previous
        // array is kept.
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
                m_purchasedVoicePackages = new RegisterPackage[pksVector.size()];
                pksVector.copyInto(m_purchasedVoicePackages);
            }
        }
    }

    /**
     * No theme gives text 236; a theme not among the purchased packages gives the empty string.
     */
    public String getActiveVoicePackageName() {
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

    /**
     * The Wi-Fi login is used on Wi-Fi with IS_WIFI_PURCHASE_ENABLED when server parameter 32 is
     * missing or "true"; otherwise the packages screen opens.
     */
    public void openMyAccountStore(int packagesMask, byte voiceThemesReportsActionOrigin) {
        // If app supports Wifi purchase, that is enabled from server
        //  and the app is using Wifi, use WiFi purchase path
        if (m_app.m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))



                )) {
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(packagesMask, voiceThemesReportsActionOrigin, false);
            loginScreen.show();

        }
        else { // otherwise, continue with data-speed purchase mechanism
            openPackagesScreen(packagesMask, voiceThemesReportsActionOrigin, false);
        }
    }

    /**
     * Loads the map class by name on first use; failure prints the error and throws.
     */
    public IOGLMap getOGLMap() {
        if (m_OGLMap == null) {
            try {
                m_OGLMap = (IOGLMap)Class.forName("ogl.map.OGLMap").newInstance();
            }catch (Exception e) {
                e.printStackTrace();
            }

            if (m_OGLMap == null)
                throw new RuntimeException("BradavikConst.USE_OGL_RENDERING is set to true but cannot instantiate ogl.map.OGLMap");
        }

        return m_OGLMap;
    }

    public PeriodicCheckHandler getPeriodicCheckHandler() {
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
            // Same Wi-Fi test, with the voices flag set.
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(0, voiceThemesReportsActionOrigin, true);
            loginScreen.show();

        }
        else { // otherwise, continue with data-speed purchase mechanism
            openPackagesScreen(0, voiceThemesReportsActionOrigin, true);
        }
    }

    /**
     * Same Wi-Fi test, for one package.
     */
    public void openPackageDetailsScreen(int packageId) {

        // If app supports Wifi purchase, that is enabled from server
        //  and the app is using Wifi, use WiFi purchase path
        if (m_app.m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))



                )) {
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(packageId);
            loginScreen.show();
        }
        else { // otherwise, continue with data-speed purchase mechanism
            openDetailsScreen(packageId);
        }
    }

    /**
     * Removes a Wi-Fi login screen 602 left on the stack, shows a wait dialog with cancel 100079
     * and processes the single package.
     */
    public void openDetailsScreen(int packageId) {

        // Remove LoginScreen (WifiPurchase dialog), in case it was shown and canceled
        AScreen currentWifiScreen = ScreenManager.peek(602);
        if (currentWifiScreen != null)
            ScreenManager.removeScreen(currentWifiScreen, true);


        //Only wait screen
        TMDialog.showPacked(Translator.getText(437),
                null, new Command(Translator.getText(609), 100079));
        m_app.getLoginHandler().setPurchaseTrigger( (byte) 0, "" );

        // otherwise, continue with data-speed purchase mechanism
        PackagesProcessor packagesProcessor = new PackagesProcessor(m_app, packageId);
        packagesProcessor.process(m_app.getLoginHandler());
    }

    /**
     * Opens the packages screen
     * @param voiceThemesReportsActionOrigin The device transaction origin for voice theme and reports screens
     */
    public void openPackagesScreen(int packagesMask, byte voiceThemesReportsActionOrigin, boolean isAvailableVoicesScreen) {

        // Remove LoginScreen (WifiPurchase dialog), in case it was shown and canceled
        AScreen currentWifiScreen = ScreenManager.peek(602);
        // Removes screen 602 as above; the voices screen 589 becomes the list screen when asked.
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
        m_app.getLoginHandler().setPurchaseTrigger( (byte) 0, "" );

        PackagesProcessor packagesProcessor = new PackagesProcessor(m_app, packagesMask, voiceThemesReportsActionOrigin);
        if (isAvailableVoicesScreen)
            packagesProcessor.setPackagesListScreen(availableVoicesScreen);
        
        // With the basic packages flow, show the packages list screen first and then send the login request
        if (customization.isTrue("USE_BASIC_PACKAGES_FLOW")) {
            // The list is shown before the login request is sent.
            BasePackagesScreen packagesListScreen = (BasePackagesScreen)packagesProcessor.getPackagesListScreen();
            packagesListScreen.show(packagesMask, voiceThemesReportsActionOrigin);
            m_app.getLoginHandler().sendLoginRequest( (byte) 1, packagesProcessor, (byte) 3 );
        }
        else { // otherwise, continue with data-speed purchase mechanism
            packagesProcessor.process(m_app.getLoginHandler());
        }
    }

    /**
     * searches for a saved location by name and returns matching locations
     */
    public Vector getSavedLocationByName(String locName) {

        // Returns every location in list 60 whose saved name equals the given name.
        Vector ret = new Vector();
        Location l;
        String name;

        Vector locList = m_locationRepository.getList((byte) 60);

        for (int i = 0; i < locList.size(); i++) {
            l = m_locationRepository.get(locList.elementAt(i));
            name = l.getSavedName();
            if (name.equals(locName)) {
                ret.addElement(l);
            }
        }
        return ret;
    }

    /**
     * The URL is not part of the report.
     */
    public void reportUrlAudit(String url, Location location) {
        LocationAuditHandler.addGeneralAuditReport(location, null, 17);
    }

    public void setUseReportUrlMoreInfo(boolean ReportUrlMoreInfo) {
        m_useReportUrlMoreInfo = ReportUrlMoreInfo;
    }

    public boolean getUseReportUrlMoreInfo() {
        return m_useReportUrlMoreInfo;
    }

    /**
     * Starts a type 16 navigation between saved locations named "1" and "2"; a missing or repeated
     * name shows an alert instead.
     */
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
        // Saves the flag for the next login and sets it for this run.
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_useQuickStartupInNextLogin = true;
        }
        m_quickStartup = true; // this is the immediate startup boolean flag.

        AppSettings.m_bNeedSave = true;
        AppSettings.rmsSave();
    }

    /**
     * Marks the next login as a first login, drops the cached login response and saves the cleared
     * flag.
     */
    public void unsetQuickStartupFlag() {
        m_loginHandler.m_isFirstLogin = true;
        getLoginHandler().removeLastLoginResponse();
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_useQuickStartupInNextLogin = false;
        }
        m_quickStartup = false;

        AppSettings.m_bNeedSave = true;
        AppSettings.rmsSave();
    }

    /**
     * Shows the first-screen dialogs one at a time in MESSAGES_ARRAY order. Each dialog's close
     * calls dialogClosed, which calls showNextDialog for the next one; steps that show nothing are
     * skipped at once.
     */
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
        /**
         * Set when the app disclaimer was shown, so the next call first reads its answer.
         */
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
            // Releases the startup backlight force set by RunningThread.
            m_app.m_isInFirstScreen = false;

            // clear the backlight flag
            m_app.forceBackLight("polaris_startup" , false);

            showNextDialog();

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

            // Each call advances the index by one step and recurses until a dialog is shown or the
            // list ends. Returns true only at the end.
            boolean isStackEmpty = false;

            boolean isShowed = false;

            if(m_nextMsgIndex < MESSAGES_ARRAY.length){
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
            // Treated as rejected unless the closing command is 100020; a closing command of
            // another id also turns the GPS reader off.
            m_applicationLocationDisclaimerAlertOpened = false;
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


    /**
     * Startup thread: display, constants, splash, settings migration, store managers, basic init
     * and then finishBasicInit. Each step depends on the ones before it.
     */
    private static class RunningThread extends Thread
    {
        private Polaris m_owner;

        public RunningThread( Polaris owner )
        {
            m_owner = owner;
        }

        public void run(){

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
            // The startup force on the backlight lasts until startShowMessages releases it.
            m_owner.setSplashNextMessage(1);

            // set the backlight flag
            m_owner.forceBackLight("polaris_startup" , true);

            m_owner.loadMidletParams();

            // The stores must exist before getVersionChanges reads the version store and
            // loadAppSettings migrates.
            m_owner.initStoreManagers();
            m_owner.m_versionChanges = m_owner.getVersionChanges();
            m_owner.loadAppSettings();
            m_owner.overrideSettings(); // do whatever is needed to override app settings and customization properties.
            AppSettings.V_usePackageImaging = "true".equals(m_owner.getAppProperty("Package-Imaging"));

            // m_quickStartup is the immediate startup boolean flag.
            if (m_owner.m_versionChanges == 0)
                m_owner.m_quickStartup = AppSettings.s_useQuickStartupInNextLogin;
            // With quick startup the last session id is reused.
            if (m_owner.m_quickStartup)
                NetworkManager.s_sessionID = AppSettings.s_lastSessionId;

            m_owner.setSplashNextMessage(1);
            // Creates a default screen loader when init was not called.
            if (m_owner.m_screenLoader == null) {
                String appName = m_owner.getAppProperty("Application-Name");

                m_owner.init(appName, new ScreenLoader());
            }

            AppConstants.time("-initBasic");
            m_owner.initBasic();
            AppConstants.time("+initBasic");

            m_owner.initBBTransportSpecific();

            m_owner.m_sysServices.advancedInit();

            // The selected APN id is stored when the platform reports one.
            IApnRecord selectedAPN = m_owner.m_sysServices.getSelectedAPN();
            if (selectedAPN != null)
            {
                AppSettings.s_apnID = selectedAPN.getID();
                AppSettings.m_bNeedSave = true;
            }
            m_owner.finishBasicInit();
        }
    }

    /**
     * Network listener for requests with no own listener. Any error clears quick startup and tells
     * the user. Type 41 goes to the advertise engine, or counts as handled when there is none;
     * type 50 is the passive UGC configuration; other types return false.
     */
    public static class GenericResponseListener implements IResponseListener
    {
        Polaris m_owner;

        public GenericResponseListener( Polaris owner )
        {
            m_owner = owner;
        }

        public void errorReceived(Request request, byte errorNum, String errorStr) {
            m_app.unsetQuickStartupFlag();
            AppSettings.s_isNeedRestart = false;
            m_owner.getPeriodicCheckHandler().notifyUser(errorStr, false);
        }


        public boolean responseReceived(Request request, byte responseType, byte[] chunk) {
            boolean ret=false;
            if( responseType == 41 ) {
                if( m_owner.m_advertiseEngine!=null )
                    ret = m_owner.m_advertiseEngine.responseReceived(request, responseType, chunk);
                else
                    ret = true;
            } else if (responseType == 50) {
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
        /**
         * Reads a byte (1 means reporting while roaming) and seven ints: the UGC mask and six
         * intervals in seconds, stored multiplied by 1000, so 30 becomes 30000. Only values that
         * differ are written and marked for saving.
         */
        private void handlePassiveUgcConfig(byte[] UgcConf) {
        	boolean settingChanged = false;
        	// s_passiveUgcReportWhileRoaming
        	byte repWhileRoaminExists = 1;
        	
        	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(UgcConf));
        	try {
				boolean reportWhileRoamin = dis.readByte() == repWhileRoaminExists;
				int passiveUgcMask = dis.readInt();
				int routeSampleInterval = 1000 * dis.readInt();
				int routeReportInterval = 1000 * dis.readInt();
				int cellIdRouteSampleInterval = 1000 * dis.readInt();
				int cellIdRouteReportInterval = 1000 * dis.readInt();
				int cellIdMapSampleInterval = 1000 * dis.readInt();
				int cellIdMapReportInterval = 1000 * dis.readInt();
				
				if( AppSettings.s_passiveUgcReportWhileRoaming != reportWhileRoamin ){
					settingChanged = true;
					AppSettings.s_passiveUgcReportWhileRoaming = reportWhileRoamin;
				}
				if( AppSettings.s_passiveUgcMask != passiveUgcMask ){
					settingChanged = true;
					AppSettings.s_passiveUgcMask = passiveUgcMask;
				}
				if( AppSettings.s_routeSampleInterval != routeSampleInterval ){
					settingChanged = true;
					AppSettings.s_routeSampleInterval = routeSampleInterval;
				}
				if( AppSettings.s_routeReportInterval != routeReportInterval ){
					settingChanged = true;
					AppSettings.s_routeReportInterval = routeReportInterval;
				}
				if( AppSettings.s_cellIdRouteSampleInterval != cellIdRouteSampleInterval ){
					settingChanged = true;
					AppSettings.s_cellIdRouteSampleInterval = cellIdRouteSampleInterval;
				}
				if( AppSettings.s_cellIdRouteReportInterval != cellIdRouteReportInterval ){
					settingChanged = true;
					AppSettings.s_cellIdRouteReportInterval = cellIdRouteReportInterval;
				}
				if( AppSettings.s_cellIdMapSampleInterval != cellIdMapSampleInterval ){
					settingChanged = true;
					AppSettings.s_cellIdMapSampleInterval = cellIdMapSampleInterval;
				}
				if( AppSettings.s_cellIdMapReportInterval != cellIdMapReportInterval ){
					settingChanged = true;
					AppSettings.s_cellIdMapReportInterval = cellIdMapReportInterval;
				}
				if (settingChanged) {
					AppSettings.m_bNeedSave = true;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

    }
}
