/*
 * Holds the application's settings as static fields and persists them in a record store named
 * "Inca_settings" that has two records: record 1 with a version number, s_rmsID and s_ticket, and
 * record 2 with a stream of name/value pairs. rmsLoad reads record 1 and, for version 101 or
 * later, passes record 2 to loadSettings, which looks each name up in mapParamsToSwitch and lets
 * readKey decode the value for that case number. rmsSave writes the same names back, but only when
 * m_bNeedSave is set. If a load throws or meets an unknown case, initializeRecordStore rebuilds
 * the store and resetStaticValues restores the defaults. setStoreManager must run before any store
 * access, and setCustomizationValues fills first-run defaults plus the speed-limit tolerance
 * tables that setUnits and getSpeedLimitToleranceValue rely on.
 */
package inca.app.storage;

import bradavik.common.AppConstants;
import bradavik.common.location.Location;
import bradavik.common.tile.GenericMapLayer;
import bradavik.common.tile.GenericMapLayerState;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.IntToObjMap;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.gps.DemoGPSReader;
import bradavik.lc.LCRepository;
import bradavik.network.CookieManager;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AnimDuration;

import inca.app.Polaris;
import inca.app.resources.Customization;
import inca.app.resources.GenericLayersResource;
import inca.app.resources.IncaResourceManager;
import inca.engines.mapping.TilingEngine;
import inca.engines.navigation.SafetyCarsInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every field and method is static, so the class has no instance state and acts as one
 * process-wide settings holder.
 */
public class AppSettings
{
    /**
     * The V_ fields are runtime values: of them, rmsSave writes only V_askOnUrlReq and
     * V_helpServerUrl, while setCustomizationValues refills several of the others from the
     * customization resource each time it runs.
     */
    public static boolean V_askOnUrlReq;
    public static String s_projectName = "";
    public static String V_appVersion = "";
    public static String V_appDate = "";
    public static String V_softwareVersion = "";
    public static String V_buildNumber = "";
    public static String V_Resource_Number = "NA";
    public static String V_Platform_Version = "NA"; 
    public static String V_projectName = "polaris";

    public static boolean V_dayMode=true;
    public static int V_corridorRadius = 300;
    public static int V_originRadius = 600;
    public static int V_destinationRadius = 600;

    public static int V_slideMaxRotate=40; // max limits of rotation angles for MAP/MENU - slide tilt.
    public static int V_slideMaxZoom=0; // default = same size
    public static int V_manMapZoom=1;
    
    /**
     * Nothing in this class assigns these map timing and radius fields, so they stay 0 unless they
     * are set from outside.
     */
    public static int V_mapZoomDuration;
    public static int V_mapTapDuration;
    public static int V_mapTapTimeOut;
    public static int V_mapTapRadius;
    public static int V_mapSelectionListRadius;
    public static int V_mapUseSelectionListRadius;
    public static int V_mapObjWithinListRadius;
     
    public static boolean V_autoSync=true;
  
    public static int  V_loggerHttpBuffSize=1024; // 1Kb 
    public static int  V_loggerBuffSize=262144; // 256Kb 
    /**
     * None of these permit flags is written by rmsSave, so each start begins from the values given
     * here.
     */
    public static boolean V_trafficPermit=false;
    public static boolean  V_speedCamPermit=false;
    public static boolean  V_inCarPermit=false;
    public static boolean  V_cellIdPermit=false;
    public static boolean  V_publicTransportPermit=false;
    public static boolean  V_followMePermit=false;
    public static boolean  V_showAdvertisementPermit=false;
    public static boolean  V_pedestrianPermit=false;
    public static boolean  V_simulatePermit=false;
    public static boolean  V_trafficOnMapPermit=true;
    public static boolean  V_demoMode=false;
    public static boolean  V_soundMute=false;
    
    public static short V_zoomLevelPOIs = 0;
    public static short V_zoomLevelTraffic = 0;
    
    public static boolean  V_useCellId = false;
    public static boolean  V_showDebugStorageStats = false;
    
    public static int V_invisibleIdleTime = 60000;
    public static int V_visibleIdleTime = 300000;
    
    public static boolean V_showContentPortal = false;
    
    public static int[] V_providerPermissions = null;
    
    public static boolean V_isHappyMode = false;
    
    /**
     * The three provider lists are filled by setCustomizationValues from ";"-separated
     * customization fields; the current-provider and has-flags next to them are not assigned in
     * this class.
     */
    public static String [] V_ugcProviderList = null;
    public static String V_ugcCurrentProvider = null;
    public static boolean V_hasUgc = false;
    
    public static String [] V_roadIncidentsProviderList = null;
    public static String V_ugcCurrentRoadIncidentsProvider = null;    
    public static boolean V_hasRoadIncidents = false;
    
    public static String [] V_safetyCarsProviderList = null;
    public static boolean V_hasSafetyCars = false;
    public static String V_currentSafetyCarsProvider = null;
    
    //using speed limit
    public static boolean V_speedLimitEnabled = false;
    public static boolean V_backLightOnWhenChargerConnected = false;
    
    /**
     * Set from the SEARCH_AUDIT_ENABLE customization flag; the queue size below falls back to 1
     * when its field is missing or cannot be parsed as an int.
     */
    public static boolean V_searchAuditEnable = false; 
    public static int V_searchAuditQueueSize = 1;
    
    /**
     * V_usingSMS is read with the customization's isTrueLight, whereas V_usingSimpleSMS uses
     * isTrue; both are refreshed on every setCustomizationValues call.
     */
    public static boolean V_usingSMS = false;
    public static boolean V_usePackageImaging = false;
    public static boolean V_usingSimpleSMS = false;
    public static boolean V_accessDevInNavigation =false;
    
    public static boolean V_SimulateScouts = false;
    /**
     * Created once at class initialisation; resetStaticValues does not replace it.
     */
    public static SafetyCarsInfo V_simulatedScoutsInfo = new SafetyCarsInfo();
    
    public static int V_advertiseImpressionClickThroughReportTimeout = 2 * 60 * 1000; // = 2min
    public static int V_advertiseActionReportTimeout = 1 * 60 * 60 * 1000; // = 1hours

    public static boolean V_communityShowReportsOnOverviewMap = true;
    public static boolean V_communityResetShowReportsOnMapAfterNav = false;
    
    public static boolean V_usingVoiceThemesDummies = false;
    public static int V_voiceThemesReportsTimeout = 1 * 60 * 60 * 1000; // = 1hours
    
    public static int V_speedLimitDecrease = 0;
    
    public static int V_currentSpeedCalculationType = 0;

    public static boolean V_forceUSSpeedLimitSign = false;
    /**
     * Filled by setCustomizationValues from the ";"-separated SPEED_LIMIT_PROVIDER_LIST field.
     */
    public static String [] V_speedLimitProviderList = null;
    
    public static boolean V_TestDetailsActions = false;

    /**
     * Indexed by s_routeAlgoritm: setCustomizationValues stores 0 for a "fastest" default and 1
     * for "shortest", which match the first two entries.
     */
    public static String[] s_routeAlgString = 
    {
        "Fastest",
        "Shortest",
        "Pedestrian" // Walking
    };
    /**
     * Indexed by s_units: entry 0 is the metric one (isMetricUnits) and entry 1 the imperial one
     * (isYardUnits).
     */
    public static String[] s_unitsString = 
    {
        // metric:
        "Km, Meters",
        // imperial:
        "Miles, Yards"
    };
    
    /**
     * Speed-limit tolerance tables parsed in setCustomizationValues. They stay null before that
     * call, so setUnits skips the tolerance remapping while the metric table is null.
     * getSpeedLimitToleranceValues picks one of the two by s_units.
     */
    private static int[] m_SpeedLimitToleranceValuesMetric;
    private static int[] m_SpeedLimitToleranceValuesImperial;
    
    /**
     * Must be set through setStoreManager before rmsLoad, rmsSave, saveRmsId or
     * initializeRecordStore run, because each of them dereferences it.
     */
    private static IStoreManager m_storeManager;

    /**
     * Stored in record 1 together with the version and the ticket, not among the named settings of
     * record 2; resetStaticValues sets it to -1.
     */
    public static long s_rmsID;             // our RMS System ID
    public static long s_imsi;
    public static String s_imei;         // phone Manufact. ID
    public static String s_pin;
    public static String s_mdn;
    /**
     * Kept in record 1 next to s_rmsID and rewritten by saveRmsId and initializeRecordStore.
     */
    public static String s_ticket;    
    public static String s_userName;
    public static String s_gpsUrl;
    public static String s_navServerUrl;
    public static String V_helpServerUrl;
    /**
     * Persisted as one byte under "route_algorithm"; readKey also prints the loaded value to
     * standard output.
     */
    public static byte s_routeAlgoritm;
    public static int s_autoStartSearchTime;
    public static int s_maxLocsInSavedAndRecent;
    public static int s_maxLocsInReceived;
    
    public static boolean s_speedCamAware;    
    public static boolean s_bShowPOIs;
    /**
     * Bit mask of route avoidances. setCustomizationValues builds it from five flags worth 1, 2,
     * 4, 8 and 16, so avoiding ferries (4) and tollways (1) gives 5.
     */
    public static int s_avoidMask;  
    /**
     * Defaults to 7 and is written twice, under "pt_mask" and "public_transp_mask". Both names
     * load into this same field, so whichever comes later in the stream wins; rmsSave writes the
     * same value for both.
     */
    public static int s_publicTransportationMask;
    public static byte s_rerouteMode;
    /**
     * 0 means metric and 1 means yards, as isMetricUnits and isYardUnits test. Change it through
     * setUnits so that the GUI and the speed-limit tolerance index follow.
     */
    public static byte s_units;

    public static boolean s_logGPSData;
    public static int s_loggerMethod;
    public static int s_loggerLevel;

    /**
     * Serialised by GPSPacket's own write and read under "last_good_gps"; each reset creates a
     * fresh packet.
     */
    public static GPSPacket s_lastGoodGPS;

    /**
     * Both disclaimer values are stored as single bytes; a reset gives 4 and 0.
     */
    public static byte s_disclaimerAction;
    public static byte s_pangoDisclaimerAction;
    public static boolean s_privacyFirstLounch;
    
    public static boolean s_needWelcome;
    public static boolean s_diffCorrection;

    public static byte s_navigationMode; 

    /**
     * Reset value 0x007FFFFF is 8388607; it is persisted as an int under "repository_max_size".
     */
    public static int s_repositoryMaxSize;
    public static boolean s_dayLightSaving;
    
    public static String s_uiLanguage;
    public static String s_uiLangVoice;
    public static boolean s_languageChanged;
    public static String s_writingLanguage;

    public static byte s_backLight;
    public static boolean s_temperatureUnitsCelsius; 
    
    /**
     * Not persisted, unlike s_soundVolume next to it; resetStaticValues sets both to 100.
     */
    public static byte V_prevSoundVolume;
    public static byte s_soundVolume;
    public static boolean s_autoMuteDuringNavigation;
    
    public static byte s_activeState;

    /**
     * Dirty flag. rmsSave does nothing while it is false and clears it before writing.
     * setCommunityShowReportsOnMap and setCrtVoiceTheme raise it only when a value actually
     * changes.
     */
    public static boolean m_bNeedSave;

    public static boolean s_sayStreetNames; 
    public static int s_defaultGasType;
    
    public static String s_disclaimerText;
    
    /**
     * Default 10000000 after reset; persisted as an int under "tiling_storage_sz".
     */
    public static int s_tilingStorageSize;
    public static boolean s_tilingStorageStatus;
    public static int s_tilingStorageMinNumOfSuperTilesToWrite;
	public static int s_tilingStorageMinNumOfTilesToWrite;
	public static int s_tilingStorageCleaningTimeIntervalInSeconds; //seconds
	public static int s_tilingStorageMaxNumOfSuperTiles;
	public static int s_tilingPanSpeed;
	public static boolean s_tilingPrefetchOn;
	public static boolean s_tilingAskPois;
	public static boolean s_tilingAskTraffic;
	
	/**
	 * Parallel arrays whose length must match s_regionDataNum. rmsSave writes the count first and
	 * then that many ints from each array, and readKey sizes the arrays from the count it has
	 * already loaded. After a reset both arrays are null and the count is 0, so nothing is
	 * indexed.
	 */
	public static int[] s_regionDataIds;
	public static int[] s_regionDataVals;
	public static int s_regionDataNum;
	
	public static boolean s_trafficShowAltOnStart;
	public static boolean s_trafficAskBeforeUpdatingRoute;
	public static boolean s_developDisableTraffic;
	public static boolean s_developEnableTestdriveMode;
	public static boolean s_allowCellId;
	public static boolean s_registrationfinished;
	public static boolean s_showTraffic;
	public static boolean s_showTrafficPolylinesAlways;
	
	public static boolean s_confirmExitOnHardwareBack;
	
	/**
	 * rmsSave writes this flag, and s_needRedisplaySMSNotification below it, only when it is true.
	 * When it is false the name is absent from the stream, and the value from reset (false)
	 * remains after load.
	 */
	public static boolean s_shareLocationUnfinished;
	public static boolean s_needRedisplaySMSNotification;
	
	public static boolean s_manualRouteUpdate;
	public static boolean s_autoRouteUpdate;
	
	public static boolean s_trafficWidgetQuickClose;
	
	public static boolean s_simulateNotifications;
	public static boolean s_simulateIncidents;
	public static int s_simulateNotificationsInterval;
	
	public static boolean s_useWiFiWhenAvailable;
	public static boolean s_forceBtGps;
	public static boolean s_btSearchAllowComputers;
	
	/**
	 * rmsSave writes the CRC settings below only when s_crcEditManualy is set or the
	 * "Clc-auto-startup" application property is not "true". Otherwise they keep their reset
	 * values on the next load.
	 */
	public static boolean s_crcAutoStartUp;
	public static boolean s_client_automation_start;
	public static byte s_crcConnectionType;
	/**
	 * Values for s_crcConnectionType, which is stored as a byte under "crc_con_type". They are
	 * plain static fields, not final constants.
	 */
	public static byte CRC_CONN_TYPE_TCP = 0;
	public static byte CRC_CONN_TYPE_HTTP = 1;
	/**
	 * Not touched by resetStaticValues, so it keeps its last loaded value after a failed load
	 * resets the other fields.
	 */
	public static String s_crcURL = "";
	public static  String[] crcUrls = new String[] {
			"localhost",
			"crc-server.example"
	};
	/**
	 * Kept as text (default "10085" after reset) and written with writeUTF.
	 */
	public static String s_crcPort;
	/**
	 * Set to createHandshakeName() at every reset; a stored "crc_handshake" value replaces it on
	 * load.
	 */
	public static String s_crcHandshake;
	/**
	 * When true, rmsSave writes the CRC block whatever the application property says.
	 */
	public static boolean s_crcEditManualy;
	
	/**
	 * Default set in resetStaticValues; persisted as text under "http_stream_url".
	 */
	public static String s_httpStreamingUrl;
	public static boolean s_useExternalSpeakers;
	
	/**
	 * Raised by rmsLoad just before it loads record 2, when settings were requested and the
	 * version is at least 101, even if record 2 turns out to be missing. A failed load resets it
	 * to false through resetStaticValues. setCustomizationValues applies its first-run defaults
	 * only while it is false.
	 */
	public static boolean m_loadedFromRms; 
	/**
	 * -1 after reset; stored as an int under "apn_id".
	 */
	public static int s_apnID;
	
	/**
	 * Copied into AnimDuration.s_avoidAppAnimations whenever it is loaded or set from
	 * customization; it is saved under the name "run_app_animations".
	 */
	public static boolean s_avoidAppAnimations;
	
	public static String s_orangeBuildVersion;
	
	/**
	 * s_lastDestination is written only when it is non-null and is rebuilt as a new Location on
	 * load; resetStaticValues does not clear it, nor s_lastLoginTimeStamp.
	 */
	public static boolean s_isDuringNavigation;
	public static Location s_lastDestination;
	public static byte s_lastNavigationType;
    
	/**
	 * Reset to 24*60*60, and replaced from MAX_TIME_FROM_LAST_LOGIN_FOR_QUICK_STARTUP on a first
	 * run.
	 */
	public static int s_maxTimeFromLastLoginForQuickStartup;
	public static long s_lastLoginTimeStamp;
	/**
	 * Stored with writeUTF. Records older than version 103 hold an int here instead, and readKey
	 * turns that int into its decimal text. A reset gives "-1".
	 */
	public static String s_lastSessionId;
	
	/**
	 * Cell-ID sampling and reporting intervals. They are 0 after reset, set from CELL_ID_*
	 * customization ints on a first run, and persisted as ints.
	 */
	public static int s_cellIdRouteSampleInterval;
	public static int s_cellIdMapSampleInterval;
	public static int s_cellIdRouteReportInterval;
	public static int s_cellIdMapReportInterval;
	
	public static int s_routeSampleInterval;
	public static int s_routeReportInterval;
	
	/**
	 * Int mask taken from PASSIVE_UGC_MASK on a first run; this class stores it but interprets
	 * none of its bits.
	 */
	public static int s_passiveUgcMask;
	public static boolean s_passiveUgcReportWhileRoaming;
	
	/**
	 * Maps a generic layer id to its GenericMapLayerState. It is null after a reset and when zero
	 * layers were stored; in that case setGenericLayerValues rebuilds it from the layer resource.
	 * toggleGenericLayer and getLayerActiveMask need it non-null.
	 */
	protected static IntToObjMap s_genericLayerState;
	
	public static boolean s_communityAutoLogIn;
	public static int s_communityUserID;
	public static String s_communityUserEmail;
	public static String s_communityUserNickName;
	
	/**
	 * Saved as a count followed by that many ints; a stored count of 0 or less loads as null.
	 * setCommunityAvatarAttributes only copies into an existing array.
	 */
	public static int[] s_communityAvatarAttributes;
	public static boolean s_communityAliasVisible;
	public static boolean s_communityShowMe;
	public static int s_communityRank;
	public static boolean s_communityShareWithTwitter;
	public static boolean s_communityShareWithFaceBook;
	public static int s_communityNumberOfSignInShown;
	public static boolean s_communityAllowReceivingEmail;
	
	/**
	 * Private so that changes go through setCommunityShowReportsOnMap, which also toggles generic
	 * layer 1 and invalidates it in the tiling engine.
	 */
	private static boolean s_communityShowReportsOnMap;
	/**
	 * Private; setCrtVoiceTheme replaces it and marks the settings dirty only when the id differs.
	 */
	private static String s_crtVoiceThemeId;
	public static String s_crtVoiceThemeLanguage;
	
	public static boolean s_displaySafetyCars;
	public static boolean s_displaySpeedLimit;
	public static boolean s_notifySpeedLimit;
	/**
	 * Index into the active tolerance table. getSpeedLimitToleranceValue clamps it to the last
	 * entry, and setUnits remaps it to the nearest value in the other table.
	 */
	public static int s_speedLimitToleranceIndex;
	
	public static String s_suppressedRoadIncidents;
	
	public static boolean s_allowLocationServices;
	
	/**
	 * String-to-string table saved as a count followed by key/value pairs. A load adds entries to
	 * the existing table without clearing it; a reset replaces it with an empty one.
	 */
	public static Hashtable s_customizationOverrideFields;
	
	public static boolean s_showUrlSelectionScreen;
	
	/**
	 * Byte value, -1 after reset, persisted under "tile_sub_div_factor".
	 */
	public static byte s_tileSubDivFactor;
	public static boolean s_debugOgl;
	public static boolean s_profilingOgl;
	/**
	 * The array lengths (10 each after reset) fix the expected parameter counts: readKey ignores a
	 * stored list whose count differs.
	 */
	public static float[] s_oglFloatParams;
	public static int[] s_oglIntParams;
	
	/**
	 * Of the flags here, only s_torvodor_open, s_useQuickStartupInNextLogin and s_isNeedRestart
	 * are persisted. The last two are also not reset by resetStaticValues.
	 * s_torvodor_port_msg_shown, s_torvodorSimulateEvents and s_isUseFakeBlock live only in
	 * memory.
	 */
	public static boolean s_torvodor_open;
	public static boolean s_torvodor_port_msg_shown;
	public static boolean s_torvodorSimulateEvents;
	public static boolean s_useQuickStartupInNextLogin;
	public static boolean s_isNeedRestart;
	public static boolean s_isUseFakeBlock;
	/**
	 * Persisted under "vtiles_server_engine-version"; the hyphen in that name must match the map
	 * entry exactly.
	 */
	public static int s_vectorTilesServerEngineVersion;
	
	/**
	 * Defaults are true and 0. On a first run setCustomizationValues sets the flag from
	 * USE_NAVIGATION_END_DIALOG and the index back to 0.
	 */
	public static boolean s_provideSuggestions;
	public static int s_suggestionIndex;
	
	/**
	 * Held by rmsSave while it serialises every setting and writes record 2.
	 */
	public static final Object m_rmsLock = new Object();
	/**
	 * Set here and not by resetStaticValues, so a reset keeps the last loaded factor.
	 */
	public static int s_turnProbabilityFactor = 100;
	
	static {
		// Static initialisers run in textual order. This block follows all the field initialisers,
		// so its defaults are applied after them. It calls createHandshakeName, which consults
		// Polaris.getInstance() while the class is loading.
		resetStaticValues();
	}
	
	/**
	 * Maps each stored setting name to the case number that readKey switches on. Names must match
	 * what rmsSave writes character for character, including "max_locs_in_reveived". The numbers
	 * are only labels: they are not contiguous and not in write order. A new setting needs an
	 * entry here, a case in readKey and a write in rmsSave.
	 */
	public static Hashtable mapParamsToSwitch()
    {
        // An initial capacity of 200 leaves room above the current number of entries.
        Hashtable h = new Hashtable(200); 
        h.put("user_name",new Integer(0));
        h.put("gps_url",new Integer(1));
        h.put("nav_server_url",new Integer(2));
        h.put("help_server_url",new Integer(3));
        h.put("route_algorithm",new Integer(4));
        h.put("traffic_aware",new Integer(5));
        h.put("speedcam_aware",new Integer(6));
        h.put("avoid_mask",new Integer(7));
        h.put("units",new Integer(9));
        h.put("log_gps_data",new Integer(10));
        h.put("logger_level",new Integer(11));
        h.put("day_light_saving",new Integer(13));
        h.put("back_light",new Integer(14));
        h.put("logger_method",new Integer(15));
        h.put("sound_volume",new Integer(19));
        h.put("auto_mute_during_navigation",new Integer(20));
        h.put("demo_speed_level",new Integer(21));
        h.put("repository_max_size",new Integer(22));
        h.put("say_street_names",new Integer(23)); 
        h.put("main_nav_screen",new Integer(24)); 
        h.put("disclaimer_action",new Integer(25)); 
        h.put("last_good_gps",new Integer(26)); 
        h.put("need_welcome",new Integer(29));
        h.put("disclaimer_text",new Integer(30));
        h.put("slide_map_style",new Integer(33)); 
        h.put("gas_type",new Integer(34));
        h.put("show_pois",new Integer(35));
        h.put("public_transp_mask",new Integer(36));
        h.put("language_changed",new Integer(37));
        h.put("ui_language",new Integer(38));  
        // "pt_mask" (39) and "public_transp_mask" (36) reach different cases, but both cases read
        // an int into s_publicTransportationMask.
        h.put("pt_mask",new Integer(39));
        h.put("traffic_show_alt_on_start",new Integer(40));
        h.put("traffic_ask_before_update_route",new Integer(41));
        h.put("develop_disable_traffic",new Integer(42));
        h.put("develop_enable_testdrive_mode",new Integer(43));
        h.put("privacy_screen_on_login",new Integer(45));
        h.put("region_data_vals",new Integer(47));
        h.put("region_ids",new Integer(48));
        h.put("region_data_num",new Integer(49));
       
        h.put("ui_voice",new Integer(51));       
        h.put("temperature_units",new Integer(52));
        h.put("run_app_animations",new Integer(53));
        h.put("crc_active",new Integer(54));
        h.put("crc_url",new Integer(55));
        h.put("crc_port",new Integer(56));
        h.put("crc_handshake",new Integer(57));
        h.put("ask_on_url_req",new Integer(58));
        
        h.put("tiling_storage_sz",new Integer(71));
        h.put("tiling_pan_speed",new Integer(72));
        h.put("show_hide_traffic",new Integer(73));
        h.put("force_bt_gps",new Integer(74));
        h.put("manual_route_update",new Integer(75));
        h.put("auto_route_update",new Integer(76));
        h.put("auto_start_search_time",new Integer(77));
        
        // The maneuver names load into TilingEngine statics rather than fields of this class.
        h.put("maneuver_color",new Integer(81));
        h.put("maneuver_width",new Integer(82));
        h.put("maneuver_alpha",new Integer(83));
        h.put("max_locs_in_reveived",new Integer(84));
        h.put("max_locs_in_saved_and_recent",new Integer(85));
        
        h.put("registration_sms_on_login",new Integer(90));
        h.put("share_loc_unfinished",new Integer(91));
        h.put("redisplay_sms_notification",new Integer(92));
        h.put("traffic_widget_quick_close",new Integer(93));
        
        h.put("tiling_storage_status",new Integer(94));
        h.put("writing_language",new Integer(95));
        
        h.put("bt_search_allow_computers",new Integer(96));
        
        h.put("tiling_storage_min_super_tile_to_write",new Integer(97));
        h.put("tiling_storage_min_tile_to_write",new Integer(98));
        h.put("tiling_storage_clean_period_sec",new Integer(99));
        h.put("tiling_storage_max_super_tile_num",new Integer(100));
        
        h.put("apn_id", new Integer(101));
        h.put("show_hide_traffic_polylines",new Integer(102));
        
        // The lc_ names load into LCRepository pedestrian statics rather than fields of this
        // class.
        h.put("lc_attach_dist",new Integer(103));
        h.put("lc_detach_buff",new Integer(104));
        h.put("lc_detach_dist_to_junct",new Integer(105));
        
        h.put("simulate_notifications",new Integer(106));
        h.put("simulate_notifications_interval",new Integer(107));
        
        h.put("use_wifi_when_available", new Integer(108));
        
        h.put("orange_build_version", new Integer(109));
        
        h.put("privacy_status", new Integer(110));
        h.put("pango_disclaimer_status", new Integer(111));
        
        h.put("is_during_navigation", new Integer(112));
        h.put("last_destination", new Integer(113));
        h.put("last_navigation_type", new Integer(114));
        h.put("max_time_from_last_login_for_quick_startup", new Integer(115));
        h.put("last_login_time_stamp", new Integer(116));
        h.put("last_session_id", new Integer(117));
        h.put("display_safety_cars", new Integer(118));
        h.put("suppressed_road_incidents", new Integer(119));
        
        h.put("allow_location_services", new Integer(120));
        
        h.put("http_stream_url", new Integer(121));
        h.put("http_stream_id", new Integer(122));
        
        h.put("use_external_speakers", new Integer(123));
        
        h.put("cell_id_map_sample_interval", new Integer(124));
        h.put("cell_id_route_sample_interval", new Integer(125));
        h.put("cell_id_map_report_interval", new Integer(126));
        h.put("cell_id_route_report_interval", new Integer(127));
        
        h.put("route_sample_interval", new Integer(128));
        h.put("route_report_interval", new Integer(129));
        
        h.put("passive_ugc_mask", new Integer(130));
        h.put("passive_ugc_report_while_roaming", new Integer(131));
        
        h.put("community_user_nick_name", new Integer(132));
        h.put("community_avatar_attributes", new Integer(133));
        h.put("community_alias_visible", new Integer(134));
        h.put("community_show_me", new Integer(135));
        h.put("community_share_with_twitter", new Integer(136));
        h.put("community_share_with_facebook", new Integer(137));
        h.put("community_number_of_sign_in_shown", new Integer(138));
        h.put("community_auto_login", new Integer(139));
        h.put("community_rank", new Integer(140));
        h.put("community_show_reports_on_map", new Integer(141));
        h.put("community_user_id", new Integer(142));
        
        h.put("generic_layers_subtypes", new Integer(143));
        
        h.put("crt_voice_theme", new Integer(144));
        h.put("crt_voice_theme_language", new Integer(150));
        
        h.put("community_allow_receving_email", new Integer(145));
        
        h.put("crc_con_type", new Integer(146));
        
        h.put("display_speed_limit", new Integer(147));
        h.put("notify_speed_limit", new Integer(148));
        h.put("speed_limit_tolerance_index", new Integer(149));
        h.put("customization_override", new Integer(151));
        
        h.put("http_cookies", new Integer(152));
        h.put("confirm_exit_on_hdw_back", new Integer(153));
        
        h.put("show_url_selection_screen", new Integer(154));
        h.put("tile_sub_div_factor", new Integer(155));
        
        h.put("debug_ogl", new Integer(156));
        
        h.put("client_automation_start", new Integer(157));
        
        h.put("ogl_float_params", new Integer(158));
        h.put("ogl_int_params", new Integer(159));
        h.put("profiling_ogl", new Integer(160));
        
        h.put("use_quick_startup", new Integer(162));
        h.put("torvodor_is_open", new Integer(161));
        h.put("is_need_restart", new Integer(163));
        
        h.put("turn_probability_factor", new Integer(164));
        
        h.put("vtiles_server_engine-version", new Integer(165));
        
        h.put("community_user_email", new Integer(166));
        
        // The low labels 59 and 60 are added last; their position does not matter, because lookup
        // is by name.
        h.put("provide_suggestions", new Integer(59));
        h.put("suggestions_index", new Integer(60));
        
        return h;
    } // mapParamsToSwitch
    
    /**
     * Restores the defaults of the persisted fields it lists. It runs from the static block and
     * after load failures in rmsLoad and loadSettings. Fields that have only a declaration
     * initialiser, such as s_crcURL, s_turnProbabilityFactor and the V_ values, keep their current
     * values.
     */
    private static void resetStaticValues() {
        AppSettings.s_rmsID=-1;
        AppSettings.s_imsi=-1;
        AppSettings.s_imei = "";
        AppSettings.s_pin = "";
        AppSettings.s_mdn = "";
        AppSettings.s_ticket = "";
        AppSettings.s_userName="";
        AppSettings.s_useWiFiWhenAvailable = true;
		AppSettings.s_forceBtGps = false;
		AppSettings.s_btSearchAllowComputers = false;
        
        AppSettings.s_gpsUrl="";
        AppSettings.s_navServerUrl = "";
        AppSettings.V_helpServerUrl = "";
        AppSettings.s_routeAlgoritm=0;
        AppSettings.s_autoStartSearchTime = 0;
        // Both location-list limits default to 100 entries.
        s_maxLocsInSavedAndRecent = 100;
        s_maxLocsInReceived = 100;
        
        AppSettings.s_speedCamAware=false;    
        AppSettings.s_bShowPOIs=true;
        AppSettings.s_avoidMask=0;   	
        // 7 sets the three lowest mask bits (1, 2 and 4).
        AppSettings.s_publicTransportationMask = 7;
        AppSettings.s_rerouteMode=0;
        AppSettings.s_units=0;

        AppSettings.s_loggerMethod=0;
        AppSettings.s_logGPSData=false;
        AppSettings.s_loggerLevel=4;

        // A fresh packet, so any packet read earlier through case 26 is dropped.
        AppSettings.s_lastGoodGPS=new GPSPacket();
        
        AppSettings.s_disclaimerAction = 4;
        AppSettings.s_pangoDisclaimerAction = 0;
        AppSettings.s_needWelcome = true;
        
        AppSettings.s_diffCorrection=false;
        
        AppSettings.s_navigationMode=0;
        
        AppSettings.s_repositoryMaxSize=0x007FFFFF;
        AppSettings.s_dayLightSaving=false;
     
        AppSettings.s_uiLanguage = "";
        AppSettings.s_uiLangVoice = null;
        AppSettings.s_languageChanged = false;

        AppSettings.s_writingLanguage = null;
        
        AppSettings.s_backLight=0;
        AppSettings.s_temperatureUnitsCelsius=true;
        
        AppSettings.V_prevSoundVolume=100;
        AppSettings.s_soundVolume=100;
        AppSettings.s_autoMuteDuringNavigation=true;
        
        AppSettings.s_activeState=0;

        AppSettings.m_bNeedSave=false;

        AppSettings.s_sayStreetNames=true;
        AppSettings.s_defaultGasType=-1;
        
        AppSettings.s_disclaimerText="";
        
        AppSettings.s_tilingStorageSize = 10000000;
        AppSettings.s_tilingStorageStatus = true;
        
        // The tiling storage limits come from AppConstants, except the cleaning interval, which is
        // fixed at 30 seconds.
        AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_SUPER_TILES_TO_WRITE;
        AppSettings.s_tilingStorageMinNumOfTilesToWrite = AppConstants.STORAGE_MIN_NUM_OF_TILES_TO_WRITE;
        AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds = 30; 
        AppSettings.s_tilingStorageMaxNumOfSuperTiles = AppConstants.STORAGE_MAX_NUM_OF_SUPER_TILES;

        AppSettings.s_tilingPanSpeed = 2;
        AppSettings.s_tilingPrefetchOn = true;
        AppSettings.s_tilingAskPois = true;
        AppSettings.s_tilingAskTraffic = true;
    		
        AppSettings.s_regionDataIds = null;
        AppSettings.s_regionDataVals = null;
        // Null arrays paired with a count of 0 keep rmsSave's region loops from indexing them.
        AppSettings.s_regionDataNum = 0;
        
        AppSettings.s_trafficShowAltOnStart = true;
        AppSettings.s_trafficAskBeforeUpdatingRoute = true;
        AppSettings.s_developDisableTraffic = false;
        AppSettings.s_developEnableTestdriveMode = false;
        
        AppSettings.s_privacyFirstLounch = true;
        AppSettings.s_allowCellId = true;
        
        AppSettings.s_registrationfinished = false;
        AppSettings.s_showTraffic = false;
        AppSettings.s_showTrafficPolylinesAlways = false;
        
        AppSettings.s_confirmExitOnHardwareBack = true;
        
        AppSettings.s_shareLocationUnfinished = false;
        AppSettings.s_needRedisplaySMSNotification = false;
        
        AppSettings.s_manualRouteUpdate = false;
        AppSettings.s_autoRouteUpdate = true;
        
        AppSettings.s_trafficWidgetQuickClose = false;
        
        AppSettings.s_simulateNotifications = false;
        AppSettings.s_simulateIncidents = false;
        AppSettings.s_simulateNotificationsInterval = 20;
        
        AppSettings.s_crcAutoStartUp = false;
        AppSettings.s_client_automation_start = false;
        AppSettings.s_crcConnectionType = CRC_CONN_TYPE_TCP;
        AppSettings.s_crcPort = "10085";
        // Recomputed at every reset, so on a device the result depends on the Polaris instance
        // being available at that moment.
        AppSettings.s_crcHandshake = AppSettings.createHandshakeName();
        AppSettings.s_crcEditManualy = false;
        
        AppSettings.s_httpStreamingUrl = "http://localhost:10084";
    	AppSettings.m_loadedFromRms = false;
    	
    	AppSettings.s_apnID = -1;
    	
    	AppSettings.s_avoidAppAnimations = false;
    	
    	AppSettings.s_orangeBuildVersion = "";
    	AppSettings.s_useExternalSpeakers = true;
    	
    	AppSettings.s_isDuringNavigation = false;
    	AppSettings.s_lastNavigationType = 0;
    	
    	AppSettings.s_maxTimeFromLastLoginForQuickStartup = 24*60*60; //1 day
    	// Stored as the text "-1", the string form that version 103 records use for this value.
    	AppSettings.s_lastSessionId = Integer.toString(-1);
    	
        AppSettings.s_displaySafetyCars = true;
        AppSettings.s_suppressedRoadIncidents = "";
        
        AppSettings.s_allowLocationServices = true;
        
        AppSettings.s_cellIdRouteSampleInterval = 0;
    	AppSettings.s_cellIdMapSampleInterval = 0;
    	AppSettings.s_cellIdRouteReportInterval = 0;
    	AppSettings.s_cellIdMapReportInterval = 0;
    	
    	AppSettings.s_routeSampleInterval = 0;
    	AppSettings.s_routeReportInterval = 0;
    	
    	AppSettings.s_passiveUgcMask = 0;
    	AppSettings.s_passiveUgcReportWhileRoaming = false;
    	
    	// Null so that setGenericLayerValues rebuilds the defaults from the layer resource.
    	AppSettings.s_genericLayerState = null;
    	
    	AppSettings.s_communityAutoLogIn = false;
    	AppSettings.s_communityUserID = -1;
    	AppSettings.s_communityUserEmail = "";
    	AppSettings.s_communityUserNickName = "";
    	AppSettings.s_communityAvatarAttributes = null;
    	AppSettings.s_communityAliasVisible = true;
    	AppSettings.s_communityShowMe = true;
    	AppSettings.s_communityRank = 4;
    	AppSettings.s_communityShareWithTwitter = true;
    	AppSettings.s_communityShareWithFaceBook = true;
    	AppSettings.s_communityNumberOfSignInShown = 0;
    	AppSettings.s_communityAllowReceivingEmail = true;
    	
    	AppSettings.s_communityShowReportsOnMap = true;
    	
    	AppSettings.s_crtVoiceThemeId = "";
    	AppSettings.s_crtVoiceThemeLanguage = "";
    	
    	AppSettings.s_displaySpeedLimit = true;
    	AppSettings.s_notifySpeedLimit = true;
    	AppSettings.s_speedLimitToleranceIndex = 0;
    	
    	// A new table, which drops any overrides loaded earlier.
    	AppSettings.s_customizationOverrideFields = new Hashtable(50);
    	
    	AppSettings.s_showUrlSelectionScreen = true;
    	
    	AppSettings.s_tileSubDivFactor = -1;
    	
    	AppSettings.s_debugOgl = false;
    	AppSettings.s_profilingOgl = false;
    	// These lengths of 10 are the counts that readKey cases 158 and 159 accept.
    	AppSettings.s_oglFloatParams = new float[10];
    	AppSettings.s_oglIntParams = new int[10];
    	
    	AppSettings.s_torvodor_open = false;
    	AppSettings.s_torvodor_port_msg_shown = false;
    	AppSettings.s_torvodorSimulateEvents = false;
    	
    	AppSettings.s_vectorTilesServerEngineVersion = 0;
    	
    	AppSettings.s_provideSuggestions = true;
    	AppSettings.s_suggestionIndex = 0;
    }
    
    // create a handshake name
    public static String createHandshakeName() {
        // Builds the CRC handshake name. On a device that is not an emulator it joins the handset
        // type, "_" and unique id 1 from the system services. Otherwise it uses the user.name
        // system property, or "guest" when that property is null or empty.
        String handshakeName = "";
        // Both the instance check and the emulator check must pass; a missing Polaris instance
        // falls through to the user.name branch.
        if (Polaris.getInstance() != null && !Polaris.getInstance().m_sysServices.isEmulator()) {
            handshakeName = Polaris.getInstance().m_sysServices.getHandsetType() + "_" + Polaris.m_app.m_sysServices.getUniqueID(1);
        }
        else {
            handshakeName = System.getProperty("user.name");
            if (handshakeName == null || handshakeName.length() == 0) {
                handshakeName = "guest";
            } else {
                // A name containing a dot is cut to the part up to the first dot plus four more
                // characters. For "abc.defghij" the dot is at 3, so index is 8 and the result is
                // "abc.defg". A name no longer than index stays as it is.
                if (handshakeName.indexOf('.') > -1) {
                    int index;
                    index = handshakeName.indexOf('.') + 5;
                    if (handshakeName.length() > index) {
                        handshakeName = handshakeName.substring(0, index);
                    }
                }
            }
        }
        
        return handshakeName;
    }
    
    /**
     * Loads record 1 (version, s_rmsID, s_ticket). When pLoadSettings is true and the version is
     * 101 or later, it also loads the named settings of record 2 through loadSettings. A missing
     * store or record rebuilds the store without touching the fields. An exception while reading
     * also resets all fields through resetStaticValues.
     */
    public static final void rmsLoad(boolean pLoadSettings)
    {
        // Cleared first, so only changes made after loading mark the settings for rmsSave.
        AppSettings.m_bNeedSave = false;

        boolean ok = true;
        boolean fail = false;
      
        byte[] buf = null;
        IStore rst = null;

        try
        {
            // Opened without creating it (false), so on a first run rst is null and the code goes
            // on to initializeRecordStore.
            rst = AppSettings.m_storeManager.openRecordStore("Inca_settings", false);
            if (rst != null) {
                buf = rst.getRecord(1);
            }
            if (buf == null) {
                ok = false;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);

                // Record 1 layout is int version, long id, UTF ticket, the same order in which
                // saveRmsId and initializeRecordStore write it.
                int version = dis.readInt();

                AppSettings.s_rmsID = dis.readLong();
                AppSettings.s_ticket = dis.readUTF();

                // For records below version 101 only the id and ticket are used; record 2 is not
                // read. m_loadedFromRms is raised before the load so that setCustomizationValues
                // later skips its first-run defaults.
                if (pLoadSettings && version >= 101) {
                    m_loadedFromRms = true;
                	AppSettings.loadSettings(rst, version);
                }

                // The store is closed here only on the success path; on failure
                // initializeRecordStore closes it.
                rst.closeRecordStore();
            }
        }
        catch (Exception e) {
            ok = false;
            fail = true;
        }

        // ok is false both for a missing record and for an exception. Only an exception (fail)
        // also resets the in-memory values, so a first run keeps the class defaults.
        if (!ok) {
            // missing or corrupt file
            AppSettings.initializeRecordStore(rst, "Error in rmsLoad()");
            if (fail) {
                resetStaticValues();
            }
        }
    }

    
    /**
     * Decodes record 2 as a sequence of UTF names, each followed by a value whose format depends
     * on the name, and applies them through readKey. A missing record leaves the fields alone. An
     * unknown case or any exception other than end of data rebuilds the store and resets all
     * fields.
     */
    private static final void loadSettings(IStore pRst, int pVersion) {
        int key;
        boolean ok = true;
        byte[] buf = pRst.getRecord(2); // get Settings
        if (buf == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            Hashtable h = mapParamsToSwitch();

            // Continues while bytes remain and the previous readKey reported success.
            while (dis.available() > 0 && ok) {
                ok = true;
                String newKey;
                newKey = dis.readUTF();
                // Only names present in the map have their value decoded.
                Integer val = (Integer) h.get(newKey);
                if (val != null) {
                    key = val.intValue();
                    ok = readKey(dis, key, pVersion);
                }
            }
        } catch (EOFException e) {
            // end of data: what was read so far is kept
        } catch (Exception e) {
            // Any exception other than EOFException is treated as corrupt data.
            ok = false;
        }
        // On corrupt data the store is rebuilt from the s_rmsID and s_ticket currently in memory,
        // which record 1 has just supplied. Every field then returns to its default, so partly
        // applied values do not survive.
        if (!ok) {
            initializeRecordStore(pRst, "Error in loadSettings()");
            resetStaticValues();
        }
    }

    /**
     * Reads the value for one case number from dis into its static field. It returns false for a
     * number that has no case, which makes loadSettings stop and reset. Every case must consume
     * exactly the bytes rmsSave wrote for that name; otherwise the next name would be read from
     * the middle of a value. pVersion affects only case 117.
     */
    private static final boolean readKey(DataInputStream dis, int key, int pVersion) throws Exception
    {
        boolean ok = true;
        switch(key)
        {
            case 0:
            {
                AppSettings.s_userName = dis.readUTF();
                break;
            }            
            case 1:
            {
                AppSettings.s_gpsUrl = dis.readUTF();
                break;
            }
            case 2:
            {
                AppSettings.s_navServerUrl = dis.readUTF();
                break;
            }
            case 3:
            {
                AppSettings.V_helpServerUrl = dis.readUTF();
                break;
            }            
            case 4:
            {
                AppSettings.s_routeAlgoritm = dis.readByte();
                // The loaded byte is echoed to standard output.
                System.out.println(AppSettings.s_routeAlgoritm);
                break;
            }            
            case 5:
            {
                // The value is read and discarded to keep the stream aligned; cases 24, 33 and 122
                // do the same.
                dis.readBoolean();
                break;
            }
            case 6:
            {
                AppSettings.s_speedCamAware = dis.readBoolean();
                break;
            }
            case 7:
            {
                AppSettings.s_avoidMask = dis.readInt();
                break;
            }
            
            case 9:
            {
                // Goes through setUnits so that the GUI unit switch runs. If the tolerance tables
                // are still null at this point, no tolerance remapping happens.
                setUnits(dis.readByte());
                break;
            }
            
            case 10:
            {
                AppSettings.s_logGPSData = dis.readBoolean();
                break;
            }
            
            case 11:
            {
                AppSettings.s_loggerLevel = dis.readInt();
                break;
            }
            
            case 13:
            {
                AppSettings.s_dayLightSaving = dis.readBoolean();
                break;
            }      
           
            case 14:
            {
                AppSettings.s_backLight = dis.readByte();
                break;
            }      
            case 15:
            {
                AppSettings.s_loggerMethod = dis.readInt();
                break;
            }      
            case 19:
            {
                AppSettings.s_soundVolume = dis.readByte();
                break;
            }      
            case 20:
            {
                AppSettings.s_autoMuteDuringNavigation = dis.readBoolean();
                break;
            }      
                        
            case 21:
            {
                int demoSpeedLevel = dis.readInt();
                // Loaded straight into DemoGPSReader's static, which rmsSave writes back under
                // "demo_speed_level".
                DemoGPSReader.s_demoSpeedLevel = demoSpeedLevel;
                break;
            }      
            
            case 22:
            {
                AppSettings.s_repositoryMaxSize = dis.readInt();
                break;
            }
            case 23:
            {
                AppSettings.s_sayStreetNames = dis.readBoolean();
                break;
            }    
            case 24:
            {
                dis.readByte();
                break;
            }
            case 25:
            {
                s_disclaimerAction = dis.readByte();
                break;
            }
            case 26:
            {
                // GPSPacket reads its own fields; its read must consume exactly what its write
                // produced in rmsSave.
                s_lastGoodGPS.read(dis);
                break;
            }
            case 29:
            {
                AppSettings.s_needWelcome = dis.readBoolean();
                break;
            }            
            case 30:
            {
                AppSettings.s_disclaimerText = dis.readUTF();
                break;
            }
            case 33:
            {
                dis.readBoolean();
                break;
            }            
            case 34:
            {
                AppSettings.s_defaultGasType = dis.readInt();
                break;
            }    
            case 35:
            {
                AppSettings.s_bShowPOIs = dis.readBoolean();
                break;
            }    
            case 36:
            {
                AppSettings.s_publicTransportationMask = dis.readInt();
                break;
            }    
       
            case 37:
            {
                AppSettings.s_languageChanged = dis.readBoolean();
                break;
            }
            case 38:
            {
                AppSettings.s_uiLanguage = dis.readUTF();
                break;
            }            
            case  39:
            {
                AppSettings.s_publicTransportationMask = dis.readInt();
                break;                
            }
            case  40:
            {
                AppSettings.s_trafficShowAltOnStart = dis.readBoolean();
                break;
            }
            case  41:
            {
                AppSettings.s_trafficAskBeforeUpdatingRoute = dis.readBoolean();
                break;
            }
            case  42:
            {
                AppSettings.s_developDisableTraffic = dis.readBoolean();
                break;
            }
            case  43:
            {
                AppSettings.s_developEnableTestdriveMode = dis.readBoolean();
                break;
            }
            case 45:
            {
                AppSettings.s_privacyFirstLounch = dis.readBoolean();
                break;
            }
            case 47:
            {
                // Uses the count loaded by case 49. rmsSave writes "region_data_num" before
                // "region_data_vals" and "region_ids", so the arrays get the stored size. Were the
                // count to come later in the stream, the arrays would be sized with whatever count
                // was held at that moment.
                s_regionDataVals = new int[s_regionDataNum];
                for (int i = 0; i < s_regionDataNum; i++) {
                    s_regionDataVals[i] = dis.readInt();
                }
                break;
            }
            case 48:
            {
                s_regionDataIds = new int[s_regionDataNum];
                for (int i = 0; i < s_regionDataNum; i++) {
                    s_regionDataIds[i] = dis.readInt();
                }
                break;
            }
            case 49:
            {
                s_regionDataNum = dis.readInt();
                break;
            }
            case 51:
            {
                AppSettings.s_uiLangVoice = dis.readUTF();
                break;
            }
            case 52:
            {
                AppSettings.s_temperatureUnitsCelsius = dis.readBoolean();
                break;
            }
            case 53:
            {
            	s_avoidAppAnimations = dis.readBoolean();
            	// Copied into AnimDuration so that the animation code sees the loaded flag.
            	AnimDuration.s_avoidAppAnimations = s_avoidAppAnimations;
                break;
            }
            case 54:
            {
                AppSettings.s_crcAutoStartUp = dis.readBoolean();
                break;
            }
            case 55:
            {
                AppSettings.s_crcURL = dis.readUTF();
                break;
            }
            case 56:
            {
                AppSettings.s_crcPort = dis.readUTF();
                break;
            }
            case 57:
            {
                AppSettings.s_crcHandshake = dis.readUTF();
                break;
            }
            case 58:
            {
                AppSettings.V_askOnUrlReq = dis.readBoolean();
                break;
            }
            case 71:
            {
                AppSettings.s_tilingStorageSize = dis.readInt();
                break;
            }
            case 72:
            {
                AppSettings.s_tilingPanSpeed = dis.readInt();
                break;
            }
            case 73:
            {
                AppSettings.s_showTraffic = dis.readBoolean();
                break;
            }
            case 74:
            {
                AppSettings.s_forceBtGps = dis.readBoolean();
                // Forcing Bluetooth GPS also clears Params.HAS_INTERNAL_GPS; loading false leaves
                // that flag as it was.
                if( AppSettings.s_forceBtGps )
                {
                	Params.HAS_INTERNAL_GPS = false;
                }
                break;
            }
            case 75:
            {
                AppSettings.s_manualRouteUpdate = dis.readBoolean();
                break;
            }
            case 76:
            {
                AppSettings.s_autoRouteUpdate = dis.readBoolean();
                break;
            }
            case 77:
            {
                AppSettings.s_autoStartSearchTime = dis.readInt();
                break;
            }
            case 81:
            {
                // The maneuver colour, width and alpha are kept as TilingEngine statics, and
                // rmsSave writes them from there.
                TilingEngine.s_maneuverColour = dis.readInt();
                break;
            }
            case 82:
            {
                TilingEngine.s_maneuverWidth = dis.readInt();
                break;
            }
            case 83:
            {
                TilingEngine.s_maneuverAlpha = dis.readInt();
                break;
            }
            case 84:
            {
                AppSettings.s_maxLocsInReceived = dis.readInt();
                break;
            }
            case 85:
            {
                AppSettings.s_maxLocsInSavedAndRecent = dis.readInt();
                break;
            }
            case 90:
            {
            	AppSettings.s_registrationfinished = dis.readBoolean();
            	break;
            }
            case 91:
            {
            	AppSettings.s_shareLocationUnfinished = dis.readBoolean();
            	break;
            }
            case 92:
            {
            	AppSettings.s_needRedisplaySMSNotification = dis.readBoolean();
            	break;
            }
            case 93:
            {
            	AppSettings.s_trafficWidgetQuickClose = dis.readBoolean();
            	break;
            }
            case 94:
            {
            	AppSettings.s_tilingStorageStatus = dis.readBoolean();
            	break;
            }
            case 95:
            {
                AppSettings.s_writingLanguage = dis.readUTF();
                break;
            }
            case 96:
            {
            	AppSettings.s_btSearchAllowComputers = dis.readBoolean();
            	break;
            }
            case 97:
            {
            	AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite = dis.readInt();
            	break;
            }
            case 98:
            {
            	AppSettings.s_tilingStorageMinNumOfTilesToWrite = dis.readInt();
            	break;
            }
            case 99:
            {
            	AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds = dis.readInt();
            	break;
            }
            case 100:
            {
            	AppSettings.s_tilingStorageMaxNumOfSuperTiles = dis.readInt();
            	break;
            }
            case 101:
            {
            	AppSettings.s_apnID = dis.readInt();
            	break;
            }
            case 102:
            {
            	AppSettings.s_showTrafficPolylinesAlways = dis.readBoolean();
            	break;
            }
            case 103:
            {
            	// The three pedestrian distances load into LCRepository statics, which rmsSave
            	// writes back under the lc_ names.
            	LCRepository.s_PED_ATTACH_DISTANCE = dis.readInt();
            	break;
            }
            case 104:
            {
            	LCRepository.s_PED_DETACH_BUFFER = dis.readInt();
            	break;
            }
            case 105:
            {
            	LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION = dis.readInt();
            	break;
            }
            case 106:
            {
            	AppSettings.s_simulateNotifications = dis.readBoolean();
            	break;
            }
            case 107:
            {
            	AppSettings.s_simulateNotificationsInterval = dis.readInt();
            	break;
            }
            case 108:
            {
            	AppSettings.s_useWiFiWhenAvailable = dis.readBoolean();
            	// Also copied into Params.USE_WIFI_WHEN_AVAILABLE so that the network layer sees
            	// the loaded value.
            	Params.USE_WIFI_WHEN_AVAILABLE = AppSettings.s_useWiFiWhenAvailable;
            	break;
            }
            case 109:
            {
            	AppSettings.s_orangeBuildVersion = dis.readUTF();
            	break;
            }
            case 110:
            {
            	AppSettings.s_allowCellId = dis.readBoolean();
            	break;
            }
            case 111:
            {
            	AppSettings.s_pangoDisclaimerAction = dis.readByte();
            	break;
            }
            case 112:
            {
            	AppSettings.s_isDuringNavigation = dis.readBoolean();
            	break;
            }
            case 114:
            {
            	AppSettings.s_lastNavigationType = dis.readByte();
            	break;
            }
            case 115:
            {
            	AppSettings.s_maxTimeFromLastLoginForQuickStartup = dis.readInt();
            	break;
            }
            case 116:
            {
            	AppSettings.s_lastLoginTimeStamp = dis.readLong();
            	break;
            }
            case 117:
            {
            	// Version 103 and later store the session id as UTF text. Older records hold an
            	// int, which is converted to its decimal string: a stored 42 becomes "42".
            	if (pVersion >= 103) {
            		AppSettings.s_lastSessionId = dis.readUTF();
            	}
            	else {
            		AppSettings.s_lastSessionId = Integer.toString(dis.readInt());
            	}
            	break;
            }
            
            case 113:
            {
            	// Each load builds a new Location and fills it through its own read; rmsSave
            	// writes one only when s_lastDestination is non-null.
            	AppSettings.s_lastDestination = new Location();
            	AppSettings.s_lastDestination.read(dis);
            	break;
            }
            
            case 118:
            {
            	AppSettings.s_displaySafetyCars = dis.readBoolean();
            	break;
            }
            
            case 119:
            {
            	AppSettings.s_suppressedRoadIncidents = dis.readUTF();
            	break;
            }
            
            case 120:
            {
            	AppSettings.s_allowLocationServices = dis.readBoolean();
            	break;
            }
            
            case 121:
            {
            	AppSettings.s_httpStreamingUrl = dis.readUTF();
            	break;
            }
            
            case 122:
            {
            	dis.readUTF(); // read to skip the value
            	break;
            }
            
            case 123:
            {
            	AppSettings.s_useExternalSpeakers = dis.readBoolean();
            	break;
            }
            
            case 124:
            {
            	AppSettings.s_cellIdMapSampleInterval = dis.readInt();
            	break;
            }
            
            case 125:
            {
            	AppSettings.s_cellIdRouteSampleInterval = dis.readInt();
            	break;
            }
            
            case 126:
            {
            	AppSettings.s_cellIdMapReportInterval = dis.readInt();
            	break;
            }
            
            case 127:
            {
            	AppSettings.s_cellIdRouteReportInterval = dis.readInt();
            	break;
            }
            
            case 128:
            {
            	AppSettings.s_routeSampleInterval = dis.readInt();
            	break;
            }
            
            case 129:
            {
            	AppSettings.s_routeReportInterval = dis.readInt();
            	break;
            }
            
            case 130:
            {
            	AppSettings.s_passiveUgcMask = dis.readInt();
            	break;
            }
            
            case 131:
            {
            	AppSettings.s_passiveUgcReportWhileRoaming = dis.readBoolean();
            	break;
            }
            
            case 132:
            {
            	AppSettings.s_communityUserNickName = dis.readUTF();
            	break;
            }
            
            case 133:
            {
            	// Count-prefixed list. A count of 0 or less gives null, matching rmsSave writing 0
            	// for a null array. For a count of 3, the next three ints fill a new array of
            	// length 3.
            	int size = dis.readInt();
            	if (size > 0) {
            		AppSettings.s_communityAvatarAttributes = new int[size];
            		for (int i = 0; i < size; i++) {
            			 AppSettings.s_communityAvatarAttributes[i] = dis.readInt();
            		}
            	}
            	else {
            		AppSettings.s_communityAvatarAttributes = null; 
            	}
            	break;
            }
            
            case 134:
            {
            	AppSettings.s_communityAliasVisible = dis.readBoolean();
            	break;
            }
            
            case 135:
            {
            	AppSettings.s_communityShowMe = dis.readBoolean();
            	break;
            }
            
            case 136:
            {
            	AppSettings.s_communityShareWithTwitter = dis.readBoolean();
            	break;
            }
            
            case 137:
            {
            	AppSettings.s_communityShareWithFaceBook = dis.readBoolean();
            	break;
            }
            
            case 138:
            {
            	AppSettings.s_communityNumberOfSignInShown = dis.readInt();
            	break;
            }
            
            case 139:
            {
            	AppSettings.s_communityAutoLogIn = dis.readBoolean();
            	break;
            }
            
            case 140:
            {
            	AppSettings.s_communityRank = dis.readInt();
            	break;
            }
            
            case 141:
            {
            	AppSettings.s_communityShowReportsOnMap = dis.readBoolean();
            	break;
            }
            
            case 142:
            {
            	AppSettings.s_communityUserID = dis.readInt();
            	break;
            }
            
            // Always replaces the map. Count 0 is read back as null, matching how rmsSave stores
            // a null map, so setGenericLayerValues can fill in the resource defaults.
            case 143:
            {
            	int layersNum = dis.readInt();
            	s_genericLayerState = (layersNum > 0) ? new IntToObjMap() : null;
            	for (int i = 0; i < layersNum; i++) {
            		int id = dis.readInt();
            		int mask = dis.readInt();
            		boolean isActive = dis.readBoolean();
            		s_genericLayerState.appendKeyVal(id, new GenericMapLayerState(mask,isActive));
            	}
            	
            	break;
            }
            
            case 144:
            {
            	s_crtVoiceThemeId = dis.readUTF();
            	break;
            }
            
            case 145:
            {
            	AppSettings.s_communityAllowReceivingEmail = dis.readBoolean();
            	break;
            }
            
            case 146:
            {
            	AppSettings.s_crcConnectionType = dis.readByte();
            	break;
            }
            
            case 152:
            {
            	// CookieManager reads its own block, the one its write produced in rmsSave under
            	// "http_cookies".
            	CookieManager.getInstance().read(dis);
            	break;
            }
            
            case 147:
            {
            	AppSettings.s_displaySpeedLimit = dis.readBoolean();
            	break;
            }
            
            case 148:
            {
            	AppSettings.s_notifySpeedLimit = dis.readBoolean();
            	break;
            }
            
            case 149:
            {
            	AppSettings.s_speedLimitToleranceIndex = dis.readInt();
            	break;
            }
            
            case 150:
            {
            	s_crtVoiceThemeLanguage = dis.readUTF();
            	break;
            }
            
            case 151:
            {
            	// Entries are added to the existing table: keys already present are overwritten
            	// and the others are kept. Java evaluates the put arguments left to right, so the
            	// key is read before the value, in the order rmsSave writes them.
            	int numOfCustomizationOverrideFields = dis.readInt();
            	if (numOfCustomizationOverrideFields > 0) {
            		for (int i = 0; i < numOfCustomizationOverrideFields; i++) {
            			AppSettings.s_customizationOverrideFields.put(dis.readUTF(), dis.readUTF());
            		}
            	}
            	break;
            }
            
            case 153:
            {
            	AppSettings.s_confirmExitOnHardwareBack = dis.readBoolean();
            	break;
            }
            
            case 154: {
            	AppSettings.s_showUrlSelectionScreen = dis.readBoolean();
            	break;
            }
            
            case 155: {
            	AppSettings.s_tileSubDivFactor = dis.readByte();
            	break;
            }
                       
            case 156: {
            	AppSettings.s_debugOgl = dis.readBoolean();
            	break;
            }
            
            case 157: {
            	AppSettings.s_client_automation_start = dis.readBoolean();
            	break;
            }
            
            case 158: {
            	boolean discard = false;
            	// Every stored float is read even when the count differs from the array length,
            	// which keeps the stream aligned. A stored count of 8 against the 10-entry array
            	// reads 8 floats and leaves the array unchanged. Case 159 follows the same rule
            	// for ints.
            	int numPrams = dis.readInt();
            	
        		if (numPrams != AppSettings.s_oglFloatParams.length) {
        			discard = true;
        		}
        		for (int i = 0; i < numPrams; ++i) {
        			float val = dis.readFloat(); 
        			if (!discard) {
        				AppSettings.s_oglFloatParams[i] = val;
        			}
        		}
            	break;
            }

            case 159: {
            	boolean discard = false;
            	int numPrams = dis.readInt();
            	
        		if (numPrams != AppSettings.s_oglIntParams.length) {
        			discard = true;
        		}
        		for (int i = 0; i < numPrams; ++i) {
        			int val = dis.readInt();
        			if (!discard) {
        				AppSettings.s_oglIntParams[i] = val;
        			}
        		}
            	break;
            }
            
            case 160: {
            	AppSettings.s_profilingOgl = dis.readBoolean();
            	break;
            }
            
            case 161: {
            	AppSettings.s_torvodor_open = dis.readBoolean();
            	break;
            }
            
            case 162: {
            	s_useQuickStartupInNextLogin = dis.readBoolean();
            	break;
            }
            
            case 163: {
            	s_isNeedRestart = dis.readBoolean();
            	break;
            }
            
            case 164: {
            	AppSettings.s_turnProbabilityFactor = dis.readInt();
            	break;
            }
            
            case 165: {
            	AppSettings.s_vectorTilesServerEngineVersion = dis.readInt();
            	break;
            }
                        
            case 166:
            {
            	AppSettings.s_communityUserEmail = dis.readUTF();
            	break;
            }
            
            case 59:
            {
            	AppSettings.s_provideSuggestions = dis.readBoolean();
            	break;
            }
            case 60:
            {
            	AppSettings.s_suggestionIndex = dis.readInt();
            	break;
            }

            default:
            {
                // An unmapped number makes loadSettings treat the record as corrupt.
                ok = false;
            }
        } //switch
        return ok;
    }
    
    /**
     * Rewrites record 1 with version 103, s_rmsID and s_ticket, leaving record 2 untouched. It
     * returns true only if setRecord returned without throwing. The store is opened without
     * creating it, so a missing store ends in the catch with false. Close failures are ignored.
     */
    public static final boolean saveRmsId()
    {
        boolean ok = false;
        final int VERSION_NUMBER = 103;

        IStore rst = null;
        try {
            rst = AppSettings.m_storeManager.openRecordStore("Inca_settings", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // save version number
            dos.writeInt(VERSION_NUMBER);

            dos.writeLong(AppSettings.s_rmsID);
            dos.writeUTF(AppSettings.s_ticket);
            rst.setRecord(1, baos.toByteArray(), 0, baos.size());
            ok = true;
        } catch (Exception e) {
            // ignore
        }
        if (rst != null) {
            try {
                rst.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return ok;
    }

    public static final boolean rmsSave()
    {
        // -2 marks the record as not written. It stays -2 if serialisation throws, and the status
        // check after the block then rebuilds the store.
        int stat=-2;
        boolean ret;
        
        if (!AppSettings.m_bNeedSave) {
            ret = false;  // do nothing...
        } else {
            
            IStore rst = AppSettings.m_storeManager.openRecordStore("Inca_settings", false);
            if (rst != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // The flag is cleared under the lock before serialising, so a setter that raises
                // it while the stream is being built leaves the settings marked for the next save.
                synchronized (AppSettings.m_rmsLock) {
                    m_bNeedSave = false;
                    try {
                        dos.writeUTF("user_name"); dos.writeUTF(AppSettings.s_userName);
                        dos.writeUTF("gps_url"); dos.writeUTF(AppSettings.s_gpsUrl);
                        dos.writeUTF("nav_server_url"); dos.writeUTF(AppSettings.s_navServerUrl);
                        dos.writeUTF("help_server_url"); dos.writeUTF(V_helpServerUrl); // Help-On-Line URL 
                        dos.writeUTF("auto_start_search_time"); dos.writeInt(AppSettings.s_autoStartSearchTime);
                        dos.writeUTF("max_locs_in_reveived"); dos.writeInt(AppSettings.s_maxLocsInReceived);
                        dos.writeUTF("max_locs_in_saved_and_recent"); dos.writeInt(AppSettings.s_maxLocsInSavedAndRecent);
                        dos.writeUTF("route_algorithm"); dos.writeByte(AppSettings.s_routeAlgoritm);
                        dos.writeUTF("traffic_show_alt_on_start"); dos.writeBoolean(s_trafficShowAltOnStart);
                        dos.writeUTF("traffic_ask_before_update_route"); dos.writeBoolean(s_trafficAskBeforeUpdatingRoute);
                        dos.writeUTF("develop_disable_traffic"); dos.writeBoolean(s_developDisableTraffic);
                        dos.writeUTF("develop_enable_testdrive_mode"); dos.writeBoolean(s_developEnableTestdriveMode);
                        dos.writeUTF("speedcam_aware"); dos.writeBoolean(AppSettings.s_speedCamAware);    
                        dos.writeUTF("show_pois"); dos.writeBoolean(AppSettings.s_bShowPOIs);
                        dos.writeUTF("avoid_mask"); dos.writeInt(AppSettings.s_avoidMask);
                        dos.writeUTF("pt_mask"); dos.writeInt(AppSettings.s_publicTransportationMask);     
                        dos.writeUTF("units"); dos.writeByte(AppSettings.s_units);
                        dos.writeUTF("public_transp_mask"); dos.writeInt(AppSettings.s_publicTransportationMask);
                        dos.writeUTF("day_light_saving"); dos.writeBoolean(s_dayLightSaving);
                        dos.writeUTF("back_light"); dos.writeByte(s_backLight);
                        dos.writeUTF("temperature_units"); dos.writeBoolean(s_temperatureUnitsCelsius);
                        dos.writeUTF("logger_level"); dos.writeInt(s_loggerLevel);
                        dos.writeUTF("logger_method"); dos.writeInt(s_loggerMethod);
                        dos.writeUTF("log_gps_data"); dos.writeBoolean(s_logGPSData);
                        dos.writeUTF("last_good_gps"); s_lastGoodGPS.write(dos);
                        dos.writeUTF("sound_volume"); dos.writeByte(s_soundVolume);
                        dos.writeUTF("auto_mute_during_navigation"); dos.writeBoolean(s_autoMuteDuringNavigation);
                        dos.writeUTF("demo_speed_level"); dos.writeInt(DemoGPSReader.s_demoSpeedLevel); //developer item
                        dos.writeUTF("repository_max_size"); dos.writeInt(AppSettings.s_repositoryMaxSize); //developer item
                        dos.writeUTF("say_street_names"); dos.writeBoolean(s_sayStreetNames);
                        dos.writeUTF("disclaimer_action"); dos.writeByte(s_disclaimerAction);
                        dos.writeUTF("need_welcome"); dos.writeBoolean(s_needWelcome);
                        dos.writeUTF("pango_disclaimer_status"); dos.writeByte(s_pangoDisclaimerAction);
                        dos.writeUTF("disclaimer_text"); dos.writeUTF(s_disclaimerText);
                        dos.writeUTF("run_app_animations"); dos.writeBoolean(s_avoidAppAnimations);
                        dos.writeUTF("language_changed"); dos.writeBoolean(s_languageChanged);
                        dos.writeUTF("ui_language"); dos.writeUTF(s_uiLanguage);
                        // Optional names are written only when they have a value. On load their
                        // absence keeps the value from resetStaticValues or the class defaults.
                        if(s_writingLanguage != null) {
                            dos.writeUTF("writing_language"); dos.writeUTF(s_writingLanguage);
                        }
                        if (s_uiLangVoice != null) {
                            dos.writeUTF("ui_voice"); dos.writeUTF(s_uiLangVoice);
                        }
                        
                        dos.writeUTF("privacy_screen_on_login"); dos.writeBoolean(s_privacyFirstLounch);
                        dos.writeUTF("privacy_status"); dos.writeBoolean(s_allowCellId);
                        
                        dos.writeUTF("registration_sms_on_login"); dos.writeBoolean(s_registrationfinished);
                        if (s_shareLocationUnfinished ) {
                            dos.writeUTF("share_loc_unfinished"); dos.writeBoolean(s_shareLocationUnfinished);
                        }
                        if (s_needRedisplaySMSNotification) {
                            dos.writeUTF("redisplay_sms_notification"); dos.writeBoolean(s_needRedisplaySMSNotification);
                        }
                        
                        dos.writeUTF("tiling_storage_sz"); dos.writeInt(s_tilingStorageSize);
                        dos.writeUTF("lc_detach_buff"); dos.writeInt(LCRepository.s_PED_DETACH_BUFFER);        
                        dos.writeUTF("lc_attach_dist"); dos.writeInt(LCRepository.s_PED_ATTACH_DISTANCE);        
                        dos.writeUTF("lc_detach_dist_to_junct"); dos.writeInt(LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION);
                        dos.writeUTF("tiling_pan_speed"); dos.writeInt(s_tilingPanSpeed);
                        dos.writeUTF("show_hide_traffic"); dos.writeBoolean(s_showTraffic);
                        dos.writeUTF("show_hide_traffic_polylines"); dos.writeBoolean(s_showTrafficPolylinesAlways);
                        
                        // Writes the layer count, then id, mask and active flag for each layer. A
                        // null map is written as count 0, which case 143 reads back as null.
                        dos.writeUTF("generic_layers_subtypes");
                        if (s_genericLayerState != null) {
                        	dos.writeInt(s_genericLayerState.size());
	                        for (int i = 0; i < s_genericLayerState.size(); i++) {
	                        	GenericMapLayerState layerState = (GenericMapLayerState)s_genericLayerState.get(s_genericLayerState.keyAt(i));
	                        	dos.writeInt(s_genericLayerState.keyAt(i));
	                        	dos.writeInt(layerState.m_mask);
	                        	dos.writeBoolean(layerState.m_isActive);
	                        }
                        }
                        else {
                        	dos.writeInt(0);
                        }
                        
                        // The count must come before the two arrays, and both arrays must hold at
                        // least s_regionDataNum entries; otherwise the loop throws and the save
                        // falls into the rebuild path.
                        dos.writeUTF("region_data_num"); dos.writeInt(s_regionDataNum);
                        dos.writeUTF("region_data_vals"); for (int i=0; i<s_regionDataNum; i++) dos.writeInt(s_regionDataVals[i]);
                        dos.writeUTF("region_ids"); for (int i=0; i<s_regionDataNum; i++) dos.writeInt(s_regionDataIds[i]);
                        dos.writeUTF("use_wifi_when_available"); dos.writeBoolean(s_useWiFiWhenAvailable);
                        
                        dos.writeUTF("force_bt_gps"); dos.writeBoolean(s_forceBtGps);
                        dos.writeUTF("bt_search_allow_computers"); dos.writeBoolean(s_btSearchAllowComputers);
                        
                        dos.writeUTF("manual_route_update"); dos.writeBoolean(s_manualRouteUpdate);
                        dos.writeUTF("auto_route_update"); dos.writeBoolean(s_autoRouteUpdate);
                        
                        dos.writeUTF("traffic_widget_quick_close"); dos.writeBoolean(s_trafficWidgetQuickClose);
                          
                        dos.writeUTF("maneuver_color"); dos.writeInt(TilingEngine.s_maneuverColour);
                        dos.writeUTF("maneuver_width"); dos.writeInt(TilingEngine.s_maneuverWidth);
                        dos.writeUTF("maneuver_alpha"); dos.writeInt(TilingEngine.s_maneuverAlpha);
                        
                        dos.writeUTF("tiling_storage_min_super_tile_to_write"); dos.writeInt(s_tilingStorageMinNumOfSuperTilesToWrite);
                        dos.writeUTF("tiling_storage_min_tile_to_write"); dos.writeInt(s_tilingStorageMinNumOfTilesToWrite);
                        dos.writeUTF("tiling_storage_clean_period_sec"); dos.writeInt(s_tilingStorageCleaningTimeIntervalInSeconds);
                        dos.writeUTF("tiling_storage_max_super_tile_num"); dos.writeInt(s_tilingStorageMaxNumOfSuperTiles);
                        
                        dos.writeUTF("apn_id"); dos.writeInt(s_apnID);
                        dos.writeUTF("simulate_notifications"); dos.writeBoolean(s_simulateNotifications);
                        dos.writeUTF("simulate_notifications_interval"); dos.writeInt(s_simulateNotificationsInterval);
                          
                        dos.writeUTF("orange_build_version"); dos.writeUTF(s_orangeBuildVersion);
                        
                        // Needs a live Polaris instance. When this property equals "true"
                        // (ignoring case) and nothing was edited manually, the CRC names are left
                        // out of the record.
                        String customerAutoStartupString = Polaris.getInstance().m_sysServices.getTNAppProperty("Clc-auto-startup");
                        if (s_crcEditManualy || customerAutoStartupString == null || customerAutoStartupString.equalsIgnoreCase("true") == false) {
	                        dos.writeUTF("crc_active"); dos.writeBoolean(s_crcAutoStartUp);
	                        dos.writeUTF("client_automation_start"); dos.writeBoolean(s_client_automation_start);
	                        dos.writeUTF("crc_con_type"); dos.writeByte(s_crcConnectionType);
	                        dos.writeUTF("crc_url"); dos.writeUTF(s_crcURL);
	                        dos.writeUTF("crc_port"); dos.writeUTF(s_crcPort);
	                        dos.writeUTF("crc_handshake"); dos.writeUTF(s_crcHandshake);
                        }
                        dos.writeUTF("ask_on_url_req"); dos.writeBoolean(V_askOnUrlReq);
                        
                        dos.writeUTF("is_during_navigation"); dos.writeBoolean(s_isDuringNavigation);
                        if (s_lastDestination != null)
                        {
                        	// The destination name is written only when a destination exists.
                        	dos.writeUTF("last_destination"); s_lastDestination.write(dos, true);
                        }
                        dos.writeUTF("last_navigation_type"); dos.writeByte(s_lastNavigationType);
                        
                        dos.writeUTF("use_quick_startup"); dos.writeBoolean(s_useQuickStartupInNextLogin);
                        dos.writeUTF("is_need_restart"); dos.writeBoolean(s_isNeedRestart);
                        
                        dos.writeUTF("turn_probability_factor"); dos.writeInt(s_turnProbabilityFactor);
                        
                        dos.writeUTF("max_time_from_last_login_for_quick_startup"); dos.writeInt(s_maxTimeFromLastLoginForQuickStartup);
                        dos.writeUTF("last_login_time_stamp"); dos.writeLong(s_lastLoginTimeStamp);
                        dos.writeUTF("last_session_id"); dos.writeUTF(s_lastSessionId);
                        
                        dos.writeUTF("display_safety_cars"); dos.writeBoolean(s_displaySafetyCars);
                        dos.writeUTF("suppressed_road_incidents"); dos.writeUTF(s_suppressedRoadIncidents);
                        
                        dos.writeUTF("allow_location_services"); dos.writeBoolean(s_allowLocationServices);
                        
                        dos.writeUTF("http_stream_url"); dos.writeUTF(s_httpStreamingUrl);
                        
                        dos.writeUTF("use_external_speakers"); dos.writeBoolean(s_useExternalSpeakers);
                        
                        dos.writeUTF("cell_id_map_report_interval"); dos.writeInt(s_cellIdMapReportInterval);
                        dos.writeUTF("cell_id_map_sample_interval"); dos.writeInt(s_cellIdMapSampleInterval);
                        dos.writeUTF("cell_id_route_report_interval"); dos.writeInt(s_cellIdRouteReportInterval);
                        dos.writeUTF("cell_id_route_sample_interval"); dos.writeInt(s_cellIdRouteSampleInterval);
                        
                        dos.writeUTF("route_report_interval"); dos.writeInt(s_routeReportInterval);
                        dos.writeUTF("route_sample_interval"); dos.writeInt(s_routeSampleInterval);
                        
                        dos.writeUTF("passive_ugc_mask"); dos.writeInt(s_passiveUgcMask);
                        dos.writeUTF("passive_ugc_report_while_roaming"); dos.writeBoolean(s_passiveUgcReportWhileRoaming);
                        
                        dos.writeUTF("community_user_email"); dos.writeUTF(s_communityUserEmail);
                        dos.writeUTF("community_user_nick_name"); dos.writeUTF(s_communityUserNickName);
                        dos.writeUTF("torvodor_is_open"); dos.writeBoolean(s_torvodor_open);
                    	dos.writeUTF("community_avatar_attributes"); 
                    	if ( AppSettings.s_communityAvatarAttributes != null ) {
                    		dos.writeInt(AppSettings.s_communityAvatarAttributes.length);
                    		for (int i=0; i<AppSettings.s_communityAvatarAttributes.length; i++) {
                    			dos.writeInt(AppSettings.s_communityAvatarAttributes[i]);
                    		}
                    	}
                    	else {
                    		dos.writeInt(0);
                    	}
                    	
                    	dos.writeUTF("community_alias_visible"); dos.writeBoolean(s_communityAliasVisible);
                    	dos.writeUTF("community_show_me"); dos.writeBoolean(s_communityShowMe);
                    	dos.writeUTF("community_rank"); dos.writeInt(s_communityRank);
                    	dos.writeUTF("community_share_with_twitter"); dos.writeBoolean(s_communityShareWithTwitter);
                    	dos.writeUTF("community_share_with_facebook"); dos.writeBoolean(s_communityShareWithFaceBook);
                    	dos.writeUTF("community_number_of_sign_in_shown"); dos.writeInt(s_communityNumberOfSignInShown);
                    	dos.writeUTF("community_auto_login"); dos.writeBoolean(s_communityAutoLogIn);
                    	dos.writeUTF("community_show_reports_on_map"); dos.writeBoolean(s_communityShowReportsOnMap);
                    	dos.writeUTF("community_user_id"); dos.writeInt(s_communityUserID);
                    	dos.writeUTF("community_allow_receving_email"); dos.writeBoolean(s_communityAllowReceivingEmail);
                    	
                    	dos.writeUTF("crt_voice_theme"); dos.writeUTF(s_crtVoiceThemeId);
                    	
                    	// CookieManager writes its own block, which case 152 hands back to its
                    	// read.
                    	dos.writeUTF("http_cookies"); CookieManager.getInstance().write(dos);
                    	
                    	dos.writeUTF("crt_voice_theme_language"); dos.writeUTF(s_crtVoiceThemeLanguage);
                    	
                    	dos.writeUTF("display_speed_limit"); dos.writeBoolean(s_displaySpeedLimit);
                    	dos.writeUTF("notify_speed_limit"); dos.writeBoolean(s_notifySpeedLimit);
                    	dos.writeUTF("speed_limit_tolerance_index"); dos.writeInt(s_speedLimitToleranceIndex);
                    	
                    	dos.writeUTF("customization_override"); 
                    	// Hashtable enumeration order is unspecified, so the order of the pairs
                    	// may differ between saves; loading does not depend on that order.
                    	dos.writeInt(s_customizationOverrideFields.size());
                    	for (Enumeration keysEnumeration = s_customizationOverrideFields.keys(); 
                    	keysEnumeration.hasMoreElements();) {
                    		String key = (String)keysEnumeration.nextElement();
                    		String value = (String)AppSettings.s_customizationOverrideFields.get(key);
                    		dos.writeUTF(key);
                    		dos.writeUTF(value);
                    	}
                    	
                    	dos.writeUTF("show_url_selection_screen"); dos.writeBoolean(AppSettings.s_showUrlSelectionScreen);
                    	
                        dos.writeUTF("tile_sub_div_factor"); dos.writeByte(s_tileSubDivFactor);
                        dos.writeUTF("debug_ogl"); dos.writeBoolean(s_debugOgl);
                        dos.writeUTF("profiling_ogl"); dos.writeBoolean(s_profilingOgl);
                        // Writes the array length and then each float; after a reset the length is
                        // 10, which is what case 158 accepts.
                        dos.writeUTF("ogl_float_params");
                        {
                        	int numParams = s_oglFloatParams.length;
                        	dos.writeInt(numParams);
                        	for (int i = 0; i < numParams; ++i) {
                        		dos.writeFloat(s_oglFloatParams[i]);
                        	}
                        }
                        
                        dos.writeUTF("ogl_int_params");
                        {
                        	int numParams = s_oglIntParams.length;
                        	dos.writeInt(numParams);
                        	for (int i = 0; i < numParams; ++i) {
                        		dos.writeInt(s_oglIntParams[i]);
                        	}
                        }
                        
                        dos.writeUTF("vtiles_server_engine-version"); dos.writeInt(s_vectorTilesServerEngineVersion);
                        dos.writeUTF("provide_suggestions"); dos.writeBoolean(s_provideSuggestions);
                        dos.writeUTF("suggestions_index"); dos.writeInt(s_suggestionIndex);
                        // The status returned by setRecord decides whether the store is closed and
                        // whether it is rebuilt.
                        stat = rst.setRecord(2, baos.toByteArray(), 0, baos.size());
                    } catch (Exception e) {
                    }
                }
            } else {
                stat = -1; // cannot open rst
            }
            // The store is closed only after a successful write, and the close status is then
            // checked in turn.
            if (stat == 0) {
                stat = rst.closeRecordStore();
            }
            // Any nonzero status, including -1 for an unopened store and -2 after an exception,
            // rebuilds the store; the in-memory values stay as they are.
            if (stat != 0) {
                initializeRecordStore(rst, "Error in rmsSave");
            }
            ret = true;
        }
        return ret;
    }
    
    /**
     * Closes and deletes the settings store, then creates it again with record 1 holding version
     * 103, s_rmsID and s_ticket, and record 2 holding a single placeholder string. Failures in
     * either phase are swallowed, so callers cannot tell whether the store exists afterwards.
     */
    public static final void initializeRecordStore(IStore pRst, final String pOptLogMsg)
    {
        try {
            if (pRst != null) {
                pRst.closeRecordStore();
            }
            AppSettings.m_storeManager.deleteRecordStore("Inca_settings");
        } catch (Exception e1) {
            // ignore
        }
        try {
            final int VERSION_NUMBER = 103;

            int stat = 0;
            IStore rst = AppSettings.m_storeManager.openRecordStore("Inca_settings", true);
            if (rst != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // save version number
                dos.writeInt(VERSION_NUMBER);
                dos.writeLong(AppSettings.s_rmsID);
                dos.writeUTF(AppSettings.s_ticket);
                // The identity record is added first and the settings record second, so they
                // become the first and second records that getRecord and setRecord address as 1
                // and 2 elsewhere.
                stat |= rst.addRecord(baos.toByteArray(), 0, baos.size());
                // Resetting the buffer means record 2 contains only what is written after this
                // point.
                baos.reset();
                dos.writeUTF("");
                dos.close();
                stat |= rst.addRecord(baos.toByteArray(), 0, baos.size());
                stat |= rst.closeRecordStore();
            }
        } catch (Exception e2) {
            // ignore
        }
    }

    /**
     * True only for 0; s_units defaults to 0 after reset.
     */
    public static boolean isMetricUnits() {
        return AppSettings.s_units == 0;
    }
    
    /**
     * True only for 1; any other value makes both this method and isMetricUnits false.
     */
    public static boolean isYardUnits() {
        return AppSettings.s_units == 1;
    }
    
    /**
     * Must be called before any store access, because every store method in this class uses the
     * manager it is given.
     */
    public static void setStoreManager(IStoreManager pStoreManager) {
        m_storeManager = pStoreManager;
    }
    
    /**
     * Changes the unit system and re-picks the speed-limit tolerance index so that the tolerance
     * stays as close as possible to the old one. The old value is taken from the current table and
     * rescaled by 1609/1000 when the current units are not metric. updateSpeedLimitTolerance then
     * compares it with the entries of the new table, which it rescales the same way when the new
     * units are imperial.
     */
    public static void setUnits(byte units) {
    	int oldSpeedLimitToleranceValue = 0;
    	
    	if (m_SpeedLimitToleranceValuesMetric != null) {
    		oldSpeedLimitToleranceValue = AppSettings.getSpeedLimitToleranceValue();
    	}
    	
    	// This test runs before s_units changes, so it refers to the units being left. An old
    	// imperial value of 6 becomes 6*1609/1000 = 9 with integer division.
    	if (AppSettings.s_units != 0) {
    		oldSpeedLimitToleranceValue = (oldSpeedLimitToleranceValue*1609/1000);
    	}
    	
    	AppSettings.s_units = units;

        // GuiUtil is switched on every call, even when units equals the current value.
        GuiUtil.switchImperial(units);
        
        if (m_SpeedLimitToleranceValuesMetric != null) {
        	updateSpeedLimitTolerance(oldSpeedLimitToleranceValue);
        }
        
    }
    
    /**
     * Returns the live map, which is null until a load or setGenericLayerValues fills it.
     */
    public static IntToObjMap getGenericMapLayersState() {
    	return s_genericLayerState;
    }
    
    /**
     * Builds the layer state from the layer resource only when none exists yet. Non-empty state
     * loaded from the store is left as is. Nothing happens when the resource is not
     * available.
     */
    public static void setGenericLayerValues() {
    	GenericLayersResource glr = IncaResourceManager.getInstance().getLayers();
		if (glr != null && s_genericLayerState == null) {
			s_genericLayerState = new IntToObjMap();
			GenericMapLayer [] mapLayers = glr.getMapLayersAsArray();
			for (int i = 0; i < mapLayers.length; i++) {
				s_genericLayerState.appendKeyVal(mapLayers[i].m_id, new GenericMapLayerState(mapLayers[i].getFullSubtypeMask(), mapLayers[i].m_isActiveOnDefault));
			}
		}
    }
    
    /**
     * Looks id up in the layer resource and returns the full subtype mask of the first layer with
     * that id. It returns -1 when the resource is missing or no layer has the id.
     */
    public static int getFullGenericMapLayerMask(int id) {
    	int ret = -1;
    	GenericLayersResource glr = IncaResourceManager.getInstance().getLayers();

    	if (glr != null) {
			GenericMapLayer [] mapLayers = glr.getMapLayersAsArray();
			for (int i = 0; i < mapLayers.length; i++) {
				if (mapLayers[i].m_id == id) {
					ret = mapLayers[i].getFullSubtypeMask();
					break;
				}
			}
    	}
    	
    	return ret;
    }
    
    /**
     * Needs s_genericLayerState to be non-null and to contain layerId. The change is not marked
     * for saving here; setCommunityShowReportsOnMap does that for layer 1.
     */
    public static void toggleGenericLayer(int layerId, boolean isActive) {
		((GenericMapLayerState)s_genericLayerState.get(layerId)).m_isActive = isActive;
    }
    
    /**
     * Sets both speed-limit flags to true without marking the settings dirty.
     */
    public static void setDefaultValues() {
		AppSettings.s_notifySpeedLimit = true;
		AppSettings.s_displaySpeedLimit = true;
    }
    
    /**
     * Parses the two tolerance tables. On a first run, when nothing was loaded from the store, it
     * then copies defaults from the customization resource into the persisted fields and marks
     * them for saving. The lines after that block run on every call and refresh the runtime V_
     * values.
     */
    public static void setCustomizationValues() {
    	Customization cust = IncaResourceManager.getInstance().getCustomization();
		String [] values = IncaResourceManager.getInstance().getCustomization().getStringList("SPEED_LIMIT_TOLERANCE_VALUES_METRIC", ",");
		// Each entry is trimmed and then parsed, so "0, 5, 10" gives {0, 5, 10}; a non-numeric
		// entry throws NumberFormatException out of this method.
		m_SpeedLimitToleranceValuesMetric = new int[values.length];
		for (int i = 0; i < m_SpeedLimitToleranceValuesMetric.length; i++) {
			m_SpeedLimitToleranceValuesMetric[i] = Integer.parseInt(values[i].trim());
		}
		
		values = IncaResourceManager.getInstance().getCustomization().getStringList("SPEED_LIMIT_TOLERANCE_VALUES_IMPERIAL", ",");
		m_SpeedLimitToleranceValuesImperial = new int[values.length];
		for (int i = 0; i < m_SpeedLimitToleranceValuesImperial.length; i++) {
			m_SpeedLimitToleranceValuesImperial[i] = Integer.parseInt(values[i].trim());
		}
    	
    	// The first-run branch. Index 0 selects the first tolerance entry before setUnits remaps
    	// it.
    	if (m_loadedFromRms == false) {
	    	
	    	AppSettings.s_speedLimitToleranceIndex = 0;
	    	
    		// read settings from customization and write it to record
    		AppSettings.s_temperatureUnitsCelsius = (cust.isTrue("DEFAULT_USE_CELSIUS"));
    		
    		// The tables now exist, so setUnits also remaps index 0 to the nearest tolerance in
    		// the chosen unit system.
    		setUnits(cust.convertUnits("DEFAULT_DISTANCE_UNITS"));
    		
    		String routeAlg = cust.getCustomizationField("DEFAULT_ROUTE_PREF");
    		// Only "fastest" and "shortest" are recognised (ignoring case); any other value leaves
    		// s_routeAlgoritm unchanged.
    		if (routeAlg.equalsIgnoreCase("fastest")){
    		    AppSettings.s_routeAlgoritm = 0;
    		}
    		else if (routeAlg.equalsIgnoreCase("shortest")){
    		    AppSettings.s_routeAlgoritm = 1;
    		}
    		AppSettings.s_speedCamAware = cust.isTrue("DEFAULT_SPEED_CAM_ALERT");
    		AppSettings.s_displaySafetyCars = cust.isTrue("DEFAULT_SAFETY_CARS");
    		AppSettings.s_suppressedRoadIncidents = "";
    		
    		boolean avoidFerries = cust.isTrue("DEFAULT_AVOID_FERRIES");
    		boolean avoidHighways = cust.isTrue("DEFAULT_AVOID_HIGHWAYS");
    		boolean avoidTollways = cust.isTrue("DEFAULT_AVOID_TOLLWAYS");
    		boolean avoidDirtRoads = cust.isTrue("DEFAULT_AVOID_DIRT_ROADS");
    		boolean avoidPalestinian = cust.isTrue("DEFAULT_AVOID_PALESTINIAN");
    		// Each flag adds its own bit at most once, so the sum equals a bitwise OR; with all
    		// five flags set the mask is 31.
    		AppSettings.s_avoidMask = 0;
    		if (avoidFerries)
    		    AppSettings.s_avoidMask = (AppSettings.s_avoidMask + 4);
    		if (avoidHighways)
    		    AppSettings.s_avoidMask = (AppSettings.s_avoidMask + 2);
    		if (avoidTollways)
    		    AppSettings.s_avoidMask = (AppSettings.s_avoidMask + 1);
    		if (avoidDirtRoads)
    		    AppSettings.s_avoidMask = (AppSettings.s_avoidMask + 8);
			if (avoidPalestinian)
    		    AppSettings.s_avoidMask = (AppSettings.s_avoidMask + 16);   		
    		
            // Street names are spoken by default only when both USE_TTS and
            // DEFAULT_SAY_STREET_NAMES are true.
            AppSettings.s_sayStreetNames = (cust.isTrue("USE_TTS") && cust.isTrue("DEFAULT_SAY_STREET_NAMES"));
            
            AppSettings.s_showTrafficPolylinesAlways = (cust.isTrue("ALWAYS_SHOW_TRAFFIC_POLYLINES"));
            
            AppSettings.s_avoidAppAnimations = (cust.isTrue("AVOID_APPLICATION_ANIMATIONS"));
            AnimDuration.s_avoidAppAnimations = AppSettings.s_avoidAppAnimations;
            
            AppSettings.s_confirmExitOnHardwareBack = true;
            
            AppSettings.V_askOnUrlReq = cust.isTrue("ASK_ON_URL_REQ");
            
            AppSettings.s_showTraffic = IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TRAFFIC_ON_MAP_BY_DEFAULT");
            
            s_useQuickStartupInNextLogin = false;
            s_maxTimeFromLastLoginForQuickStartup = cust.getInt("MAX_TIME_FROM_LAST_LOGIN_FOR_QUICK_STARTUP");
            
            s_allowLocationServices = !cust.isTrue("USE_LOCATION_DISCLAMER");
            s_allowLocationServices = false;
            
            AppSettings.s_cellIdRouteSampleInterval = cust.getInt("CELL_ID_ROUTE_SAMPLE_INTERVAL");
            AppSettings.s_cellIdMapSampleInterval = cust.getInt("CELL_ID_MAP_SAMPLE_INTERVAL");
            AppSettings.s_cellIdMapReportInterval = cust.getInt("CELL_ID_MAP_REPORT_INTERVAL");
            AppSettings.s_cellIdRouteReportInterval = cust.getInt("CELL_ID_ROUTE_REPORT_INTERVAL");
            
            AppSettings.s_routeSampleInterval = cust.getInt("ROUTE_DATA_SAMPLE_INTERVAL");
            AppSettings.s_routeReportInterval = cust.getInt("ROUTE_DATA_REPORT_INTERVAL");
            
            AppSettings.s_passiveUgcMask = cust.getInt("PASSIVE_UGC_MASK");
            AppSettings.s_passiveUgcReportWhileRoaming = cust.isTrue("PASSIVE_UGC_ON_ROAMING");
            
            s_provideSuggestions = cust.isTrue("USE_NAVIGATION_END_DIALOG");
            s_suggestionIndex = 0;
            
            // Ensures the first-run defaults are written at the next rmsSave.
            AppSettings.m_bNeedSave = true;
    	}
    	
    	// without a location disclaimer, location services are always allowed
    	if ( AppSettings.s_allowLocationServices == false && cust.isTrue("USE_LOCATION_DISCLAMER") == false ) {
    		// Also marks the settings dirty so that the corrected flag is stored.
    		AppSettings.s_allowLocationServices = true;
    		AppSettings.m_bNeedSave = true;
    	}
        // From here on every call refreshes these V_ values, which rmsSave does not persist.
        AppSettings.V_usingSMS = cust.isTrueLight("USE_SHARE_LOCATION");
        AppSettings.V_usingSimpleSMS = cust.isTrue("USE_SIMPLE_SHARE_LOCATION");
        AppSettings.V_useCellId = cust.isTrue("USE_CELL_ID");
        AppSettings.V_ugcProviderList = cust.getStringList("UGC_PROVIDER_LIST", ";");
        AppSettings.V_roadIncidentsProviderList = cust.getStringList("ROAD_INCIDENTS_PROVIDER_LIST", ";");
        AppSettings.V_safetyCarsProviderList = cust.getStringList("SAFETY_CARS_PROVIDER_LIST", ";");
        
        AppSettings.V_searchAuditEnable = (cust.isTrue("SEARCH_AUDIT_ENABLE"));
        
        try {
            // A missing field gives 1, and a field that Integer.parseInt rejects also ends at 1
            // through the catch.
            String str = cust.getCustomizationField("SEARCH_AUDIT_QUEUE_SIZE");
            if (str != null) {
                V_searchAuditQueueSize = Integer.parseInt(str);
            } else {
                V_searchAuditQueueSize = 1;
            }
        }
        catch (Exception e) {
        	V_searchAuditQueueSize = 1;
        }
        
    	AppSettings.V_backLightOnWhenChargerConnected = (cust.isTrue("BACKLIGHT_ALWAYS_ON_WHEN_CHARGER_CONNECTED"));
    	
    	AppSettings.V_speedLimitProviderList = cust.getStringList("SPEED_LIMIT_PROVIDER_LIST", ";");
    }
    
    /**
     * Acts only on a change: it stores the flag, toggles layer 1 in s_genericLayerState,
     * invalidates layer 1 in the tiling engine and marks the settings dirty. Layer 1 must exist in
     * the map and Polaris.m_app must be set.
     */
    public static void setCommunityShowReportsOnMap(boolean showReportsOnMap) {
         if (s_communityShowReportsOnMap != showReportsOnMap) {
             s_communityShowReportsOnMap = showReportsOnMap;
             toggleGenericLayer(1, showReportsOnMap);
             Polaris.m_app.getTilingEngine().invalidateGenericLayer(1);
             m_bNeedSave = true;
         }
    }
    
    public static boolean getCommunityShowReportsOnMap() {
         return s_communityShowReportsOnMap;
    }
    
    /**
     * Copies element by element into the existing array. When the stored array is null, nothing is
     * copied; the argument must be at least as long as the stored array.
     */
    public static void setCommunityAvatarAttributes(int [] communityAvatarAttributes) {
    	if( AppSettings.s_communityAvatarAttributes != null ) {
    		for (int i=0; i<AppSettings.s_communityAvatarAttributes.length; i++) {
    			AppSettings.s_communityAvatarAttributes[i] = communityAvatarAttributes[i];
    		}
    	}
    }
    
    /**
     * Returns the stored mask for an active layer and 0 for an inactive or unknown one;
     * s_genericLayerState must be non-null.
     */
    public static int getLayerActiveMask(int layerId) {
    	int ret = 0;
    	GenericMapLayerState state = (GenericMapLayerState)AppSettings.s_genericLayerState.get(layerId);
    	if (state != null && state.m_isActive) {
    		ret = state.m_mask;
    	}
    	
    	return ret;
    }
    
    /**
     * Returns "" after a reset until a theme is loaded or set.
     */
    public static String getCrtVoiceTheme() {
    	return AppSettings.s_crtVoiceThemeId;
    }
    
    /**
     * A null language becomes "". When the language changes, SoundTranslator uses that language,
     * or falls back to s_uiLanguage when it is empty. The theme id is compared with equals and
     * replaced when it differs. Either change marks the settings dirty.
     */
    public static void setCrtVoiceTheme(String voiceThemeId, String voiceThemeLanguage) {
    	if( voiceThemeLanguage == null ) {
    		voiceThemeLanguage = "";
    	}
    	if( s_crtVoiceThemeLanguage.equals(voiceThemeLanguage) == false ) {
    		s_crtVoiceThemeLanguage = voiceThemeLanguage;
    		m_bNeedSave = true;
    		if (s_crtVoiceThemeLanguage.length() > 0) {
    			SoundTranslator.m_language = s_crtVoiceThemeLanguage;
    		}
    		else {
    			SoundTranslator.m_language = s_uiLanguage;
    		}
    	}
    	if( s_crtVoiceThemeId.equals(voiceThemeId) == false ) {
    		s_crtVoiceThemeId = voiceThemeId;
   			m_bNeedSave = true;
  	}
    }
    
    /**
     * Returns the metric table for s_units 0 and the imperial table for any other value; both are
     * null before setCustomizationValues.
     */
    public static int [] getSpeedLimitToleranceValues() {
    	boolean metric = (AppSettings.s_units == 0);
    	return metric ? m_SpeedLimitToleranceValuesMetric : m_SpeedLimitToleranceValuesImperial;
    }
    
    /**
     * Clamps an index past the end to the last entry and marks the settings dirty: index 5 with 3
     * entries becomes 2. The table must be non-empty.
     */
    public static int getSpeedLimitToleranceValue() {
    	int [] values = getSpeedLimitToleranceValues();
    	
    	if (AppSettings.s_speedLimitToleranceIndex >= values.length) {
    		s_speedLimitToleranceIndex = values.length-1;
    		m_bNeedSave = true;
    	}
    	
    	return values[AppSettings.s_speedLimitToleranceIndex];
    }
    
    /**
     * Linear nearest-value search over the new table. Because the comparison is strictly
     * greater-than, a tie keeps the earlier index. With a metric table {0, 5, 10}, an imperial
     * table {0, 3, 6} and an old metric value of 10, switching to imperial scales the candidates
     * to 0, 4 and 9, giving differences of 10, 6 and 1, so index 2 is chosen.
     */
    private static void updateSpeedLimitTolerance(int oldValue) {
    	int [] newUnitToleranceValues = getSpeedLimitToleranceValues();
    	boolean metric = (AppSettings.s_units == 0);
    	
    	int newToleranceIndex = 0;
    	// The table's first entry serves as the starting best match, so the table must not be
    	// empty.
    	int toleranceValue = newUnitToleranceValues[newToleranceIndex];
    	
    	if (metric == false) {
    		// In imperial mode each candidate is rescaled like the old value, so both sides are
    		// compared on the same scale.
    		toleranceValue = (toleranceValue*1609/1000);
    	}
    	
    	int crtMinDiff = Math.abs(toleranceValue-oldValue);
    	
    	for (int i=1; i<newUnitToleranceValues.length; i++) {
    		 toleranceValue = newUnitToleranceValues[i];
    		
    		 if (metric == false) {
     	    	toleranceValue = (toleranceValue*1609/1000);
     	     }
    		 
    		 int diff = Math.abs(toleranceValue-oldValue);
    		 if (crtMinDiff > diff) {
    			 crtMinDiff = diff;
    			 newToleranceIndex = i;
    		 }
    	}
    	
    	AppSettings.s_speedLimitToleranceIndex = newToleranceIndex;
    }
    
    public static void setCustomizationOverrideField(String key, String value) {
    }
}
