/*
 * Connects the navigation engine to the user interface: on each GPS update while navigating it
 * copies the engine's navigation data into its own NavigationData and runs checks for GPS loss,
 * follow-road mode, speed cameras, speed limit and in-car preventive messages, adding or removing
 * notifications as a result. The checks and engine callbacks do not play audio themselves; most
 * set m_play* flags, and playSounds plays at most one of them per onGps call in a fixed priority
 * order. Route callbacks (full download, update, reroute, data status) rebuild the OpenGL route
 * polyline, POIs and road-incident models and replace the routes drawn by the tiling engine. init
 * must run before any other method, because it fetches the engines and builds the prebuilt sound
 * arrays. Navigation start queues doRun(0) to show the navigation screen, while a full route
 * download starts doRun(1) on its own thread to prefetch map tiles.
 */
package inca.app;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.repository.VPoi;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;
import bradavik.map.MapSegment;
import bradavik.map.SegSlicer;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.events.NotificationListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.navigation.OffRoadScreen;
import inca.app.gui.touch.screens.navigation.TrafficAlternativesScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.notifications.NavNotification;
import inca.app.notifications.SpeedCamNotification;
import inca.app.notifications.TrafficAltNotification;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.utils.NetworkUtils;
import inca.engines.mapping.ITilingEngine;
import inca.engines.navigation.INavigationListener;
import inca.engines.navigation.NavigationData;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.Route;
import inca.engines.navigation.RouteAlternative;
import inca.engines.navigation.RouteContext;
import inca.engines.navigation.RouteRequest;
import inca.engines.navigation.RouteUpdateRequest;
import inca.engines.navigation.TrafficAlternatives;

import java.util.Hashtable;
import java.util.Random;

/**
 * One object receives engine, dialog, notification, alarm and runnable callbacks, so every
 * callback reads and writes the same flags and notification references; the TMRunnable id passed
 * to doRun selects which job runs.
 */
public class NavController implements IAlarmWaiter, ITMDoRun, ActionListener, DialogListener, NotificationListener, INavigationListener {

	/**
	 * Candidate sounds for the preventive message; playSounds picks one index at random each time
	 * that message plays.
	 */
	private static final int[] m_incarVocalAlertSounds = {99, 100, 101};
	
	Polaris					m_app;
	ITilingEngine			m_tilingEngine;
	NavigationEngine		m_navEngine;
	/**
	 * Snapshot of the engine's navigation data, refreshed by copyDataTo at navigation start and on
	 * every navigating GPS update, so all checks in one update read the same values.
	 */
	public NavigationData	m_navData;	
	/**
	 * Set from the mute setting when navigation starts and flipped by toggleSoundOn.
	 */
	boolean                 m_isSoundOn;
	boolean 				m_isBackLightOn;
	/**
	 * Each m_play* flag marks a sound that is waiting; playSounds handles one flag per call and
	 * clears it only when playSound returns true, so a refused sound is tried again on the next
	 * GPS update.
	 */
	private boolean 		m_playTrafficUpdatedSound		= false;
	private boolean 		m_playTrafficAltSound			= false;
	private boolean 		m_playRerouteSound				= false;
	private boolean 		m_playGpsSignalLostSound		= false;
	private boolean 		m_playOffRoadSound				= false;
	private boolean 		m_playRouteDownloadSound		= false;  
	private boolean 		m_playSpeedLimitSound           = false;
	private boolean 		m_playIncarPreventiveMessage	= false;
	/**
	 * Built once in init as the alert sound followed by the phrase sounds; onLocalReroute plays it
	 * directly rather than through a flag.
	 */
	private int[] 			m_localRerouteSound;
	private int[] 			m_recalcRouteSound;
	/**
	 * Built by playTrafficAltSound and set back to null by resetTrafficAltSound and onStopNavigate
	 * together with its flag, so playSounds never reads it while it is null.
	 */
	private int[] 			m_trafficAltSound;
	/**
	 * Built by playDownloadingSound; cleared together with m_playRouteDownloadSound in
	 * onStopNavigate.
	 */
	private int[] 			m_routeDownloadSound;
	/**
	 * Set when the GPS-lost dialog is opened and cleared when the signal returns in
	 * checkGpsAvailable, so the dialog is offered once per outage.
	 */
	public 	boolean 		m_gpsLostHandled;
	/**
	 * Reloaded from GPS_SIG_LOSS_MSG_TIMEOUT each time gpsSigLostHandler opens the dialog.
	 */
	public 	int 			m_gpsSigLostCountdown;
	/**
	 * Non-null only while a GPS-lost notification is on screen; checkGpsAvailable uses null as the
	 * sign that none has been raised yet.
	 */
	private NavNotification	m_gpsLostNotification;
	private SpeedCamNotification m_speedCamNotification;
	/**
	 * Reusable buffer that the repository fills on each check; notifications are given
	 * cloneEvent() copies, so refilling this object does not change what a notification shows.
	 */
	SpeedCamEvent 			m_speedCamEvent 				= new SpeedCamEvent();
	/**
	 * Event id of the camera last alerted, or -1 for none; it stops the same camera from being
	 * announced again once its notification is gone.
	 */
	private int 			speedCamZoneAlertLastEventID 	= -1;
	/**
	 * Read from the customization in init and passed to SpeedCamNotification as the third argument
	 * when DontUseExactSpeedCamPosition is set.
	 */
	private int 			speedCamZoneAlertTime;		
	/**
	 * Logic type of the camera behind the current notification, or -1; checkSpotSpeedCamera
	 * compares it to decide whether to replace the notification or only update its event.
	 */
	private int             speedCamLastEventLogicType      = -1;
	private int             m_testIncidentIndex             = 0;
	private SpeedCamNotification m_testNotification         = null;
	private Hashtable []    m_testIncidents;				
	private boolean         m_checkUpdate                   = false;
	/**
	 * Flipped by command 3 in actionPerformed; when true, the next command 3 loads the test
	 * incidents and sets alarm 1 to fire after 3000 ms.
	 */
	private boolean         m_endNotificationSimulation     = true;
	private TrafficAltNotification m_trafficAltNotification;
	/**
	 * When set, onTrafficAlternativeRouteFetched stores the fetched route in its first
	 * alternative; onTrafficAltScreenPop sets it back to null.
	 */
	public TrafficAlternatives m_trafficAlternatives        = null;
	/**
	 * Last computed exceeded state; checkSpeedLimit queues the speed-limit sound only when this
	 * value changes.
	 */
	private boolean         m_speedLimitExceeded            = false;
	/**
	 * Set by the dialog OK and Cancel handlers and cleared when the dialog is opened;
	 * gpsCheckAndHandle reads it to decide whether to dispose a dialog still on screen.
	 */
	public boolean 			m_gpsLostDialogHandled			= false;
	private IncaAlarm		m_gpsSignalLostAlarm;
	private OGLRoutePolyLineBuilder m_oglRoutePolyLine;
	private TMDialog 		m_gpsSigLostdialog				= null;
	private int 			m_calledFrom					= -1;
	/**
	 * Recomputed on every navigating GPS update: true whenever a notification is shown or the app
	 * cannot play sound.
	 */
	boolean 				m_forceBackLightOn;	
	
	private boolean			m_preventiveMessagesEnabled;
	/**
	 * Milliseconds of follow-road mode required before the preventive message may play; init
	 * converts the configured seconds.
	 */
	private int				m_idleTimeBeforePreventiveMessage;
	/**
	 * Configured minutes converted to milliseconds by init; checkIncarPreventiveMessage compares
	 * it with the time to the first vocal instruction.
	 */
	private int				m_idleTimeAfterPreventiveMessage;
	/**
	 * Holds the System.currentTimeMillis() value of the last preventive message, not a duration;
	 * navigation start backdates it by two hours so the first check is not blocked.
	 */
	private long			m_timeSinceLastIncarPreventiveMessage;
	private boolean 		m_isInFollowRoadMode;
	/**
	 * Timestamp taken when mode 3 is entered; getLastInstructionTime measures from it.
	 */
	private long 			m_navigationFollowRoadModeStartTime;
	private Random			m_rnd;

	/**
	 * Static, so a value loaded by init is shared across all instances of the class.
	 */
	private static int		GPS_SIG_LOSS_MSG_TIMEOUT;
	
	/**
	 * Set when route data with status 3 has already delivered POIs, so onRouteFullyDownloaded does
	 * not recompute them; every new route response sets it back to false.
	 */
	private boolean 		m_routeHasPois					= false;
	
    /**
     * Must be called once before navigation starts: it pulls the tiling and navigation engines
     * from the app, registers this object for notification events and loads all customization
     * values used by the checks.
     */
    public void init(Polaris app) {
        m_app = app;
        m_tilingEngine = m_app.getTilingEngine();
        m_navEngine = m_app.m_navEngine;
        m_navData = new NavigationData();

        // pre-build the recalc-route alert & notification
        int recalcRouteAlertSound = SoundTranslator.getSound(13);
        // The recalc-route array is the single alert sound followed by the phrase sounds; for
        // example, if getSounds(14) returns 3 ids the array holds 4: the alert, then those 3.
        int[] recalcRouteSound = SoundTranslator.getSounds(14);
        m_recalcRouteSound = new int[recalcRouteSound.length + 1];
        m_recalcRouteSound[0] = recalcRouteAlertSound;
        System.arraycopy(recalcRouteSound, 0, m_recalcRouteSound, 1, recalcRouteSound.length);

        // pre-build the reroute alert & notification
        int rerouteAlertSound = SoundTranslator.getSound(17);
        // Same layout as the recalc-route array: alert sound at index 0, phrase sounds copied from
        // index 1.
        int[] rerouteSound = SoundTranslator.getSounds(18);
        m_localRerouteSound = new int[rerouteSound.length + 1];
        m_localRerouteSound[0] = rerouteAlertSound;
        System.arraycopy(rerouteSound, 0, m_localRerouteSound, 1, rerouteSound.length);

        speedCamZoneAlertTime = IncaResourceManager.getInstance().getCustomization().getInt("SPEED_CAMERAS_ZONE_ALERT_TIME");
        NotificationManager.getInstance().addNotificationListener(this);		
        m_gpsLostHandled = false;
        GPS_SIG_LOSS_MSG_TIMEOUT = IncaResourceManager.getInstance().getCustomization().getInt("C_GPS_SIGNAL_LOSS_MESSAGE_TIMEOUT");
        
        // Seconds to milliseconds; for example, a configured 30 becomes 30000.
        m_idleTimeBeforePreventiveMessage = IncaResourceManager.getInstance().getCustomization().getInt("C_SC_IDLE_BEFORE_ALERT") * 1000;
        // Minutes to milliseconds; for example, a configured 10 becomes 600000.
        m_idleTimeAfterPreventiveMessage = IncaResourceManager.getInstance().getCustomization().getInt("C_SC_IDLE_AFTER_ALERT") * 60 * 1000;
        
        m_preventiveMessagesEnabled = IncaResourceManager.getInstance().getCustomization().isTrue("C_SC_VOCAL_WARNING");
        m_rnd = new Random();
        
        m_oglRoutePolyLine = new OGLRoutePolyLineBuilder();
    }

    /**
     * Runs the per-update checks only while the engine is navigating, and pedestrian routes skip
     * every check except the link-history and backlight steps; playSounds runs on every call, so a
     * pending sound can still be played after navigation stops.
     */
    public void onGps() {
        if (m_navEngine.isNavigating()) {
            // The copy must happen first because every check below reads m_navData rather than the
            // engine's live data.
            m_navEngine.m_navigationData.copyDataTo(m_navData);

            if (!m_navEngine.isPedestrian()) {
                checkGpsAvailable();
                checkFollowRoadMode();
                checkSpeedCamera();
                // The speed-limit check runs only when the feature and both the notify and display
                // settings are on.
                if (AppSettings.V_speedLimitEnabled && AppSettings.s_notifySpeedLimit && AppSettings.s_displaySpeedLimit) {
                	checkSpeedLimit();
                }
                if (m_preventiveMessagesEnabled) {
                	checkIncarPreventiveMessage();
                }
            }

            // Feeds the engine's last m_lastLCResult into the route's link history on every
            // navigating update, pedestrian or not.
            m_navEngine.m_navRoute.updateLinkHistory(m_navEngine.m_lastLCResult);

            // manage back light
            if (NotificationManager.getInstance().getDisplayedNotification() == null && m_app.canPlaySound()) {
				m_forceBackLightOn = false;
			} else {
				m_forceBackLightOn = true;
			}
        }
        playSounds();
    }

    /**
     * Raises the GPS-lost notification and its sound once per outage, using the null notification
     * reference as the marker; when the location returns it removes the notification, clears
     * m_gpsLostHandled so the dialog can be offered again, and cancels the pending GPS-lost sound.
     */
    private void checkGpsAvailable() {
        if (m_navData.m_locationUnavailable) {
            if (m_gpsLostNotification == null) {
                Image icon = Images.getImage("/i/notify/notify_day/notify_no_gps.png");
                m_gpsLostNotification = new NavNotification("ID_NAV_ GPS_SIGNAL_LOST", 0, icon, Translator.getText(1274), null, true);
                // Priority 100 is higher than the 10 given to the traffic and route update
                // notifications in this class.
                m_gpsLostNotification.setPriority(100);
				m_gpsLostNotification.setAnimationDurations(AnimDuration.get("DownNtfy"), 0, AnimDuration.get("UpNtfy"));
				m_gpsLostNotification.setDayMode(m_navEngine.dayMode()); // set skin
                NotificationManager.getInstance().addNotification(m_gpsLostNotification);
                playGpsLostSound(true);
            }
        } else {
            if (m_gpsLostNotification != null) {
				m_gpsLostHandled = false;
                // Passing false means a normal removal rather than an immediate one.
                NotificationManager.getInstance().removeNotification(m_gpsLostNotification, false);
                m_gpsLostNotification = null;
                m_app.m_navController.playGpsLostSound(false);
            }
        }
    }

    /**
     * Asks the repository for the next speed camera relative to the current distance to
     * destination with a range of 0; logic type 0 is handled as a spot camera and 1 as a zone,
     * other types change nothing, and when no event is found the notification is removed and the
     * remembered event id cleared.
     */
    private void checkSpeedCamera() {
        int speedCamRange = 0;

        if (m_navEngine.m_navRoute.m_repository.fillSpeedCamEventByD2D(m_speedCamEvent, m_navData.getDistanceToDestination(), speedCamRange)) {
            if (0 == m_speedCamEvent.m_logicType) { // pointLogic
                checkSpotSpeedCamera();
            } else if (1 == m_speedCamEvent.m_logicType) { // zoneLogic
                checkZoneSpeedCamera();
            }
        } else {
        	resetSpeedCamNotificationVariables(true);
        }
    }
    
    /**
     * diff is how far ahead the camera lies: remaining distance minus the camera's distance to
     * destination; for example 5000 - 4700 = 300, which is inside a zone of range 500, while a
     * negative diff means the camera is behind.
     */
    public void checkZoneSpeedCamera() {

        int diff = m_navData.getDistanceToDestination() - m_speedCamEvent.m_distToDest;
        if (diff <= m_speedCamEvent.m_range && diff >= 0) {
            // A new zone replaces any current notification immediately; the same event id leaves
            // the existing notification untouched, so a zone is announced once while driving
            // through it.
            if (speedCamZoneAlertLastEventID != m_speedCamEvent.m_eventID) {
                removeSpeedCamNotification(true);
                speedCamZoneAlertLastEventID = m_speedCamEvent.m_eventID;
            	speedCamLastEventLogicType = m_speedCamEvent.m_logicType;                
                m_speedCamNotification = new SpeedCamNotification(m_speedCamEvent.cloneEvent(), m_app);
                m_speedCamNotification.setDayMode(m_navEngine.dayMode());
                NotificationManager.getInstance().addNotification(m_speedCamNotification);
            }
        } else {
			resetSpeedCamNotificationVariables(true);
        }
    }

    /**
     * Shows the camera once the remaining gap is 800 or less; for example 10000 - 9300 = 700
     * triggers it, while 1200 removes any notification. A negative gap also passes this test.
     */
    public void checkSpotSpeedCamera() {
        // 800 meters before the speed cam point
        int IND_MOVE_AT = 800;

        if (m_navData.getDistanceToDestination() - m_speedCamEvent.m_distToDest <= IND_MOVE_AT) {
            if (m_speedCamNotification == null) {
                // In this mode the notification is created with the timed constructor and guarded
                // by the event id, so after notificationFinished nulls the reference the same
                // camera is not announced again; in the other mode a new notification is made
                // whenever the reference is null.
                if (Params.DontUseExactSpeedCamPosition) {
                    if (speedCamZoneAlertLastEventID != m_speedCamEvent.m_eventID) {
                        speedCamZoneAlertLastEventID = m_speedCamEvent.m_eventID;
                        m_speedCamNotification = new SpeedCamNotification(m_speedCamEvent.cloneEvent(), m_app, speedCamZoneAlertTime);
                    }
                } else {
                    m_speedCamNotification = new SpeedCamNotification(m_speedCamEvent.cloneEvent(), m_app);
                }
                // Stays null when the event id was already alerted in the timed mode, so nothing
                // is added.
                if (m_speedCamNotification != null) {
                	speedCamLastEventLogicType = m_speedCamEvent.m_logicType;
                    m_speedCamNotification.setDayMode(m_navEngine.dayMode());
                    NotificationManager.getInstance().addNotification(m_speedCamNotification);
                }
            } else if (m_speedCamNotification.getSpeedCamEvent().m_eventID != m_speedCamEvent.m_eventID) {

                if (speedCamLastEventLogicType != m_speedCamEvent.m_logicType) {
                	speedCamLastEventLogicType = m_speedCamEvent.m_logicType;
                    NotificationManager.getInstance().removeNotification(m_speedCamNotification, true);
                    if (Params.DontUseExactSpeedCamPosition) {
                    	speedCamZoneAlertLastEventID = m_speedCamEvent.m_eventID;
                        m_speedCamNotification = new SpeedCamNotification(m_speedCamEvent.cloneEvent(), m_app, speedCamZoneAlertTime);
                    } else {
                        m_speedCamNotification = new SpeedCamNotification(m_speedCamEvent.cloneEvent(), m_app);
                    }                    
                    NotificationManager.getInstance().addNotification(m_speedCamNotification);
                } else {
                    m_speedCamNotification.setSpeedCamEvent(m_speedCamEvent.cloneEvent());
                }
                m_speedCamNotification.setDayMode(m_navEngine.dayMode());
            }
        } else {
            // Outside the 800 window the notification is removed normally, but the remembered
            // event id is kept.
            removeSpeedCamNotification();
        }
    }

    private void removeSpeedCamNotification() {
        removeSpeedCamNotification(false);
    }

    /**
     * Clearing the reference after removal lets the check methods create a fresh notification for
     * the next camera.
     */
    private void removeSpeedCamNotification(boolean imediately) {
        if (m_speedCamNotification != null) {
            NotificationManager.getInstance().removeNotification(m_speedCamNotification, imediately);
            m_speedCamNotification = null;
        }
    }

    /**
     * The else-if chain plays at most one sound per call; any lower-priority flags stay set and
     * wait for later GPS updates.
     */
    private void playSounds() {

        /**
         * Play order for the sounds 1. GPS lost sound 2. Traffic Alternative
         * sound 3. Traffic updates sound 4. Recalculate Route sound 5. Off Road
         * sound 6. Route downloading sound 7. Speed limit sound 8. In-car
         * preventive message
         */

        if (m_playGpsSignalLostSound) {
            // playSound's result is negated so the flag stays true, and the sound is retried, when
            // the request is not accepted.
            m_playGpsSignalLostSound = !m_app.playSound(SoundTranslator.getSounds(19));
        } else if (m_playTrafficAltSound) {
            m_playTrafficAltSound = !m_app.playSound(m_trafficAltSound, m_trafficAltSound.length, 0);
        } else if (m_playTrafficUpdatedSound) {
            m_playTrafficUpdatedSound = !m_app.playSound(SoundTranslator.getSounds(29));
        } else if (m_playRerouteSound) {
            m_playRerouteSound = !m_app.playSound(m_recalcRouteSound, m_recalcRouteSound.length, 0);
        } else if (m_playOffRoadSound) {
            m_playOffRoadSound = !m_app.playSound(SoundTranslator.getSounds(22));
        } else if (m_playRouteDownloadSound) {
            m_playRouteDownloadSound = !m_app.playSound(m_routeDownloadSound, m_routeDownloadSound.length, 0);
        } else if (m_playSpeedLimitSound) {
            m_playSpeedLimitSound = !m_app.playSound(56);
        } else if (m_playIncarPreventiveMessage) {
        	// nextInt(3) returns 0, 1 or 2, so each of the three sounds can be chosen.
        	m_playIncarPreventiveMessage = !m_app.playSound(m_incarVocalAlertSounds[m_rnd.nextInt(m_incarVocalAlertSounds.length)]);
        }
    }

    /**
     * Handled exactly like a navigation start.
     */
    public void onDirections() {
        onNavigationStarted();
    }

    /**
     * Resets per-trip state from settings and the engine; the nav screen is not shown here but
     * through the TMRunnable with id 0, which reaches doRun.
     */
    public void onNavigationStarted() {
        m_navEngine.m_navigationData.copyDataTo(m_navData);
        // Setting value 0 means the backlight is on; toggleBackLight writes the same encoding.
        m_isBackLightOn = (AppSettings.s_backLight == 0);
        m_isSoundOn = !AppSettings.V_soundMute;
        
        m_app.callSeriallySafe(new TMRunnable(0, this, null));
        // Two hours (2*3600*1000 = 7200000 ms) before now matches the interval in
        // checkIncarPreventiveMessage, so the interval test passes from the first update.
        m_timeSinceLastIncarPreventiveMessage = System.currentTimeMillis() - 2*3600*1000;
        m_isInFollowRoadMode = false;
        
        // Clears the reused camera buffer and all camera notification state so a camera from an
        // earlier trip is not carried over.
        m_speedCamEvent.reset();
        speedCamLastEventLogicType = -1;
        resetSpeedCamNotificationVariables(true);
    }

    /**
     * The reroute sound plays at once instead of through a flag; the polyline is rebuilt only when
     * the full route is present, and the render index and route layer are reset to the current
     * link position.
     */
    public void onLocalReroute() {
        boolean isZoneAlertOn;
        m_app.playSound(m_localRerouteSound, m_localRerouteSound.length, 0);
        if (m_navEngine.m_navRoute.hasFullRoute()) {
            m_oglRoutePolyLine.setNewRoutePolyLine(m_navEngine.m_navRoute, m_navEngine.m_navRoute.m_startLinkId,
					m_navEngine.m_navRoute.m_startLinkDist, 1);
        }

        m_navEngine.m_navRoute.m_renderIndex.onLocalReroute(m_navEngine.m_lastLCResult.m_linkID, m_navEngine.m_lastLCResult.m_distanceOnLink);
        m_tilingEngine.clearRouteLayer();

        // During a zone camera the remembered event id is kept so the same zone is not announced
        // again after the reroute; for any other type it is cleared.
        isZoneAlertOn = (m_speedCamEvent != null && m_speedCamEvent.m_logicType == 1);
        if (!isZoneAlertOn) {
            speedCamZoneAlertLastEventID = -1;
        }
    }

    /**
     * Queues the recalc sound, resets rendering and the itinerary, and pops screen 536 if it is on
     * top; the camera notification is removed only while the current event is a zone, though the
     * event id is cleared in both cases.
     */
    public void onReroute() {
        m_playRerouteSound = true;
        m_navEngine.m_navRoute.m_renderIndex.onLocalReroute(m_navEngine.m_lastLCResult.m_linkID, m_navEngine.m_lastLCResult.m_distanceOnLink);
        m_tilingEngine.clearRouteLayer();
        m_navEngine.m_navRoute.invalidateItinerary();
        int id = 536;
        if (com.welrevia.dalranor.ScreenManager.current().m_id == id) {
        	com.welrevia.dalranor.ScreenManager.pop(true);
        }
        resetSpeedCamNotificationVariables(m_speedCamEvent != null && m_speedCamEvent.m_logicType == 1);
    }

    /**
     * Ignores any route other than the engine's current navigation route; for that route it
     * rebuilds the polyline, POIs (unless already delivered) and road incidents, starts tile
     * prefetching on a separate thread, then re-adds the route to the tiling engine with
     * pedestrian or car styling.
     */
    public void onRouteFullyDownloaded(Route route) {
        if (route == m_navEngine.m_navRoute) {
            Route naveRoute = m_navEngine.m_navRoute;
            m_oglRoutePolyLine.setNewRoutePolyLine(naveRoute, naveRoute.m_startLinkId, naveRoute.m_startLinkDist,
					3);
            if (!m_routeHasPois) {
            	setOglPois();
            }
            setOglRoadIncidents();

            TMRunnable runnable = new TMRunnable(1, this, null);
            // Prefetching walks every segment of the repository, so it runs on its own thread and
            // reaches prefetchOglRouteTiles through doRun with id 1.
            Thread t = new Thread(runnable, "prefetchRouteTiles");
            t.start();
            
            // All routes are removed before adding this one, so only the navigation route is drawn
            // afterwards.
            m_tilingEngine.removeRoutes();
            if (route.m_context.m_preferences.m_isPedestrian) {
            	route.m_renderColor = Route.s_routeColourPed;
            	route.m_renderWidth = Route.s_routeWidthPed;
            	route.m_renderAlpha = Route.s_routeAlphaPed;
            } else {
            	route.m_renderColor = Route.s_routeColour;
            	route.m_renderWidth = Route.s_routeWidth;
            	route.m_renderAlpha = Route.s_routeAlpha;
            }
            m_tilingEngine.addRoute(route);
        }        
    }

    /**
     * Collects the map position and code of every POI the repository can fill and hands them to
     * the OpenGL map.
     */
    private void setOglPois() {
		IRepository repo = m_navEngine.m_navRoute.m_repository;
		TopologyUtil topoUtil = m_navEngine.m_navRoute.m_topoUtil;
        int[] geo = new int[2];
    	int numPois = repo.getVPoiCount();
    	int index = 0;
		// Arrays are sized one past the POI count, so they are never zero-length even when there
		// are no POIs.
		int[] poiLat = new int[numPois+1];
        int[] poiLon = new int[numPois+1];
        String[] poiIds = new String[numPois+1];

    	if (numPois > 0) {
    		VPoi vPoi = new VPoi();
    		for (int i=0; i<numPois; i++) {
    			// Only POIs that fill with result 1 are stored, packed from the front by index;
    			// for example, 5 POIs with 2 failures give a count of 3 in slots 0 to 2, and the
    			// count passed to setPois is index, not numPois.
    			if (repo.fillVPoi(i, vPoi) == 1) {
					// The geo buffer is reused: slot 0 receives latitude and slot 1 longitude.
					topoUtil.projectMetersToGeo(vPoi.m_wxLoc, vPoi.m_wyLoc, geo);
					poiLat[index] = geo[0];
					poiLon[index] = geo[1];
					poiIds[index] = String.valueOf(vPoi.m_poiCode);
					index++;
    			}
    		}
    	}
    	
    	m_app.getOGLMap().setPois(index, poiLat, poiLon, poiIds);
    }

    /**
     * Sends the position, direction and 3D model of each speed camera that has a model to the
     * OpenGL map; cameras are fetched with the widest range so the whole set is considered.
     */
    private void setOglRoadIncidents() {
        IRepository repository = m_navEngine.m_navRoute.m_repository;
        TopologyUtil topoUtil = m_navEngine.m_navRoute.m_topoUtil;
        int[] geo = new int[2];
        MapSegment oneSeg = new MapSegment();
        Link followLink = new Link();
        SegSlicer speedCamSlicer = new SegSlicer();

        SpeedCamEvent[] allSpeedCams = repository.getSpeedCamArrayByRange(Integer.MAX_VALUE, 0);
        
        // A null camera array is treated as zero cameras, giving empty arrays and a call with
        // count 0.
        int maxIncidents = allSpeedCams == null ? 0 : allSpeedCams.length;
        int count = 0;
        int lat0[] = new int[maxIncidents];
        int lon0[] = new int[maxIncidents];
        int lat1[] = new int[maxIncidents];
        int lon1[] = new int[maxIncidents];

        String Incident3DMODEL[] = new String [maxIncidents];

        for (int i=0; i<maxIncidents; i++) {

            SpeedCamEvent speedCamEvent = allSpeedCams[i];
            int linkId = speedCamEvent.m_linkID;
            // The first camera whose link or segment cannot be filled stops the loop; cameras
            // already collected are still sent.
            if (repository.fillLink(linkId, followLink) != 1) break;
            if (repository.fillSegment(linkId, oneSeg) != 1) break;

            oneSeg.init(linkId);
            int eventD2D = speedCamEvent.m_distToDest;
            int linkD2D = followLink.m_distanceToDestination;

            speedCamSlicer.reset();
            // The slice runs from the camera's offset along the link (link distance to destination
            // minus camera distance to destination, e.g. 3000 - 2800 = 200) to the link's own
            // value.
            speedCamSlicer.setSlice(linkD2D - eventD2D, linkD2D, linkId, oneSeg);
            int x0 = speedCamSlicer.m_wX0;
            int y0 = speedCamSlicer.m_wY0;
            // The second point is the slice start moved by the slicer's normal vector, so each
            // incident is sent as two points.
            int x1 = x0 + speedCamSlicer.m_dxNormal;
            int y1 = y0 + speedCamSlicer.m_dyNormal;
                
            String speedCamModel = m_app.getIncident3DModel(speedCamEvent);
            // Only cameras with a model are stored, packed by count, so entries without a model
            // leave no gap.
            if (null != speedCamModel) {
            	Incident3DMODEL[count] = speedCamModel;
            	// there is a 3D model for current incident
            	// set it on OGL map

                topoUtil.projectMetersToGeo(x0, y0, geo);
                lat0[count] = geo[0];
                lon0[count] = geo[1];
                topoUtil.projectMetersToGeo(x1, y1, geo);
                lat1[count] = geo[0];
                lon1[count] = geo[1];

            	count++;
            }
        }
        
        m_app.getOGLMap().setRoadIncidents(count, lat0, lon0, lat1, lon1, Incident3DMODEL);
    }

    /**
     * Builds one padded bounding box per segment of the repository and asks the OpenGL map to
     * prefetch tiles for all of them around the route origin; it runs on the prefetch thread.
     */
    private void prefetchOglRouteTiles() {
        long start = System.currentTimeMillis();
        IRepository repository = m_navEngine.m_navRoute.m_repository;
        TopologyUtil topoUtil = m_navEngine.m_navRoute.m_topoUtil;
        int[] geo = new int[2];
        int lastId = repository.getLastSegmentID();
        Segment seg = new Segment();
        int count = 0;
        // Segment ids run from 1 to lastId, so at most lastId boxes are written.
        int[] minLatArr = new int[lastId];
        int[] minLonArr = new int[lastId];
        int[] maxLatArr = new int[lastId];
        int[] maxLonArr = new int[lastId];
        for(int segID=1; segID<=lastId; segID++) {
            if (repository.fillSegment(segID, seg) == 1) {
            	// Segments with fewer than two points are skipped.
            	if (seg.m_nPoints < 2) continue;
            	int xMin, xMax, yMin, yMax;
            	// Seeding min and max with the first point lets the else-if below work, since a
            	// point cannot be both below the minimum and above the maximum.
            	xMin = xMax = seg.m_xPoints[0];
            	yMin = yMax = seg.m_yPoints[0];
            	for(int i=1; i<seg.m_nPoints; i++) {
            		int x = seg.m_xPoints[i];
            		int y = seg.m_yPoints[i];
            		if (x < xMin) {
            			xMin = x;
            		} else if (x > xMax) {
            			xMax = x;
            		}
            		if (y < yMin) {
            			yMin = y;
            		} else if (y > yMax) {
            			yMax = y;
            		}
            	}
            	// Each side is widened by 50 in map meters and the minimums are clamped at 0; for
            	// example x from 100 to 180 becomes 50 to 230.
            	xMin -= 50;
            	if (xMin < 0) xMin = 0;
            	xMax += 50;
            	yMin -= 50;
            	if (yMin < 0) yMin = 0;
            	yMax += 50;
                topoUtil.projectMetersToGeo(xMin, yMin, geo);
                minLatArr[count] = geo[0];
                minLonArr[count] = geo[1];
                topoUtil.projectMetersToGeo(xMax, yMax, geo);
                maxLatArr[count] = geo[0];
                maxLonArr[count] = geo[1];
            	count++;
            } 
        }
        long create_bb = System.currentTimeMillis();
        // No prefetch is requested when no segment produced a box.
        if (count > 0) {
        	int originLat = m_navEngine.m_navRoute.m_context.m_origin.m_latitude;
        	int originLon = m_navEngine.m_navRoute.m_context.m_origin.m_longitude;
        	m_app.getOGLMap().preFetchRouteTiles(originLat, originLon, count, minLatArr, minLonArr, maxLatArr, maxLonArr);
        }
        long end = System.currentTimeMillis();
		// Box building and prefetch times are logged at error level.
		Logger.error("Created "+count+" bounding boxes time = "+(create_bb-start));
		Logger.error("Pre fetch time = "+(end-create_bb));        
    } 

    /**
     * The error text is built by NetworkUtils; with a route loader listener it goes there,
     * otherwise navigation is stopped and the text shown in a dialog.
     */
    public void onRouteError(RouteRequest request, byte code, String msg) {

        final String message = NetworkUtils.getMessage(code, msg);

        if (m_app.m_routeLoaderListenner != null) {
            m_app.m_routeLoaderListenner.onRouteError(message);
        } else {
            m_app.stopNavigateConfirmed(true);
            TMDialog.show(message, false);
        }
    }

    public void onRouteResponse(RouteContext context) {
        // A new route response means POIs have not yet arrived for it.
        m_routeHasPois = false;
        if (m_app.m_routeLoaderListenner != null) {
            m_app.m_routeLoaderListenner.onRouteResponse(Translator.getText(1500));
        }
    }

    /**
     * Status 0 for the current, non-reroute route queues the downloading sound and, for car routes
     * whose navigation type is not 2, starts OpenGL navigation; status 1 passes the driving side
     * to the map; status 3 loads POIs and marks them as delivered.
     */
    public void onRouteData(Route route, int status) {
        if (status == 0 && route == m_navEngine.m_navRoute
                && !route.m_context.isReroute()) {
            playDownloadingSound(route.m_trafficStatus);
            if (!m_navEngine.getRouteContext().m_preferences.m_isPedestrian) {
                if (m_navEngine.getRouteContext().m_navigationType != 2) {
                    m_app.getOGLMap().onNavigationStart();
                }
            }
        } else if (status == 1) {
            m_app.getOGLMap().setIsRightDrivingSide(m_navEngine.m_navRoute.m_repository.isRightDrivingSide());
        } else if (status == 3) {
            m_routeHasPois = true;
            setOglPois();
        }
    }

    /**
     * Builds the arrival text from the destination side (1, 2 or any other value select different
     * texts), sends the arrival advertising and audit reports, then stops navigation; navigation
     * type 1 skips all of it.
     */
    public void onDestinationReached(int destinationSide) {
        if (m_navEngine.m_navRoute.m_context.m_navigationType != 1) {
            if (destinationSide != 1) {
                String sideString;
                if (destinationSide == 2) {
                    sideString = Translator.getText(551);
                } else {
                    sideString = Translator.getText(93);
                }
                m_app.m_navInstructionMessage = Translator.getText(610, "<side>", sideString);
            } else {
                m_app.m_navInstructionMessage = Translator.getText(660);
            }

            AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_navEngine.m_navRoute.m_context.m_destination, AdvertisingReportsHandler.AD_ACTION_ARRIVAL);
            LocationAuditHandler.addGeneralAuditReport(m_navEngine.m_navRoute.m_context.m_destination, 16);
            m_app.stopNavigateConfirmed(true);
        }
    }

    /**
     * The No command (id 100030) stops navigation in actionPerformed; the other command falls to
     * the default case there, which calls showNavScreen again for the next message.
     */
    private void showConfirmation(String msg) {
        Command cmdNo = new Command(Translator.getText(1238), 100030);
        TMDialog dialogConfirm = new TMDialog(msg, TMDialog.getDialogCommand(4), cmdNo);
        dialogConfirm.setCommandListener(this);
        dialogConfirm.show();
    }

    /**
     * Any command on this dialog reaches the default case of actionPerformed, which calls
     * showNavScreen again.
     */
    private void showMessage(String msg) {
        TMDialog confirm = new TMDialog(msg, TMDialog.getDialogCommand(1), null);
        confirm.setCommandListener(this);
        confirm.show();
    }

    /**
     * Shows pending confirmation messages first and then plain messages, one dialog per call; each
     * dialog's command re-enters here through actionPerformed until both queues return null, and
     * only then is the navigation screen shown.
     */
    private void showNavScreen() {
        
        String msg = m_navEngine.m_navRoute.getNextConfirmMsg();
        if (msg != null) {
            showConfirmation(msg);
        } else {
            msg = m_navEngine.m_navRoute.getNextMsg();
            if (msg != null) {
                showMessage(msg);
            } else { // show nav scren
                boolean isInCar;
                int navScreenId;
                
                // Car routes whose navigation type is not 2 use screen 529; pedestrian routes and
                // type 2 use 530.
                if (!m_navEngine.m_navRoute.m_context.m_preferences.m_isPedestrian && 
                            m_navEngine.m_navRoute.m_context.m_navigationType != 2) {
                    navScreenId = 529;
                    isInCar = true;
                } else {
                    navScreenId = 530;
                    isInCar = false;
                }                
                
                // In-car mode 2 brings the nav screen to the top (popping to it or rebuilding the
                // stack) and then opens the off-road screen over it; in-car mode 1 stops
                // navigation.
                if (isInCar && m_navData.getMode() == 2) {
					boolean used = ScreenManager.popUntil(navScreenId, false);
                	if (!used) {
                		ScreenManager.popAll();
                		ScreenManager.push(m_app.getScreen(navScreenId));
                	}
                    showOffRoadScreen();
                } else if (isInCar && m_navData.getMode() == 1) {
                    onOutOfCorridor();
                } else {
					// The nav screen is rebuilt when it is not on the stack or when
					// m_reloadNavScreen asks for it, and that flag is cleared here.
					boolean used = ScreenManager.popUntil(navScreenId, true);
                    if (!used || m_app.m_reloadNavScreen) {
                    	m_app.m_reloadNavScreen = false;
                        ScreenManager.popAll();
                        m_app.getScreen(navScreenId).show();
                    }
                }
            }
        }
    }

    /**
     * Stops navigation and shows a message dialog.
     */
    public void onOutOfCorridor() {
        m_app.stopNavigateConfirmed(true);
        TMDialog.show(Translator.getText(703), false);
    }

    /**
     * Queues the off-road sound and opens screen 546 with the last valid GPS position and the
     * current distance to the corridor.
     */
    public void showOffRoadScreen() {
        playOffRoadSound(true);
        GPSPacket packet = m_app.m_posEngine.getLastValidGpsPacket(true);
        Location loc = new Location(packet);
        ((OffRoadScreen) m_app.getScreen(546)).showOffRoad(loc,m_navEngine.m_lastLCResult.m_distanceToCorridor);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    public void onGpsFix(GPSPacket packet) {
    }

    public void onRouteRequest(RouteContext routeContext) {
    }

    /**
     * Pops the current screen and opens screen 564 with the alternatives.
     */
    public void onTrafficAlternatives(TrafficAlternatives trafficAlternatives) {
        ScreenManager.pop(false);
        ((TrafficAlternativesScreen) m_app.getScreen(564)).show(trafficAlternatives);
    }

    /**
     * Stores the fetched route in the first alternative when alternatives are held, and forwards
     * it to screen 564 only if that screen is on top.
     */
    public void onTrafficAlternativeRouteFetched(Route route) {
    	if (m_trafficAlternatives != null) {
    		m_trafficAlternatives.m_alternatives[0].m_route = route;
    	}
        AScreen current = ScreenManager.current();
        if (current.m_id == 564) {
            ((TrafficAlternativesScreen) current).onAlternativeRouteFetched(route);
        }
    }

    /**
     * Rebuilds the polyline when the update came from a request and the full route is present;
     * traffic alternatives take precedence over the route-changed notification, which in turn
     * takes precedence over the traffic-updated one; new camera data clears camera state and
     * reloads incident models.
     */
    public void onRouteUpdate(RouteUpdateRequest request, boolean routeChanged,
            TrafficAlternatives trafficAlternatives, boolean trafficDataUpdated, boolean speedCamDataUpdated) {
        if (request != null && m_navEngine.m_navRoute.hasFullRoute()) {        	
        	m_oglRoutePolyLine.setNewRoutePolyLine(m_navEngine.m_navRoute, m_navEngine.m_navRoute.m_startLinkId,
        			m_navEngine.m_navRoute.m_startLinkDist, 2);
        }
        if (trafficAlternatives != null) {
            m_trafficAltNotification = new TrafficAltNotification(m_app, trafficAlternatives);
            NotificationManager.getInstance().addNotification(m_trafficAltNotification);
            m_trafficAltNotification.setDayMode(m_navEngine.dayMode()); 
        } else {
            if (routeChanged) {
                showRouteUpdateNotification();
            } else if (trafficDataUpdated) {
                showTrafficUdpateNotification();
            } 
        }

        if (speedCamDataUpdated) {
            resetSpeedCamNotificationVariables(true);
            setOglRoadIncidents();
        }
        
	}

	/**
	 * The arrival time is device time plus time to destination plus the traffic delay at the
	 * current distance; for example 36000 + 1200 + 300 = 37500 is what gets formatted.
	 */
	private void showTrafficUdpateNotification() {
        int timeToDest = m_navData.getTimeToDestination();        
        int trafficDelay = m_navEngine.m_navRoute.getTrafficDelay(m_navData.getDistanceToDestination());
        int current = m_app.m_sysServices.getDeviceTime();
        String ETA = GuiUtil.formatTime(current + timeToDest + trafficDelay, false, (byte) 2);
        
        String subTitle = Translator.getText(548, "<ETA>", ETA) ;
        String title = Translator.getText(904);
        Image icon = Images.getImage("/i/nav/alert_notify/alertnotify_traffic.png");
        NavNotification trafficUpdateNotification = new NavNotification("ID_NAV_TRAFFIC_UPDATE", 0, icon, title, subTitle, false);
        trafficUpdateNotification.setTextStyles("TrafficUpdateNotificationText","TrafficUpdateNotificationSubText");
        trafficUpdateNotification.setTitleLabelToCenter();
        trafficUpdateNotification.setAnimationDurations(AnimDuration.get("DownNtfy"), 5000, AnimDuration.get("UpNtfy"));
        trafficUpdateNotification.setPriority(10);
		trafficUpdateNotification.setDayMode(m_navEngine.dayMode());
        NotificationManager.getInstance().addNotification(trafficUpdateNotification);
        // The sound is queued rather than played, so playSounds decides when it runs.
        m_playTrafficUpdatedSound = true;
    }

    /**
     * Ends OpenGL navigation for car routes whose navigation type is not 2, clears the pending
     * sounds and their arrays, removes the camera notification immediately, and removes
     * notifications by the ID_NAV_ string that the notification ids created in this class begin
     * with.
     */
    public void onStopNavigate() {
		RouteContext routeContext = m_navEngine.getRouteContext();
		if (routeContext != null) {
			if (!routeContext.m_preferences.m_isPedestrian) {
				if (routeContext.m_navigationType != 2) {
					m_app.getOGLMap().onNavigationEnd();
				}
			}
        }
		m_forceBackLightOn = false;
        m_playRerouteSound = false;
        m_playTrafficAltSound = false;
        m_playTrafficUpdatedSound = false;
        m_playGpsSignalLostSound = false;
        m_playOffRoadSound = false;
        m_playRouteDownloadSound = false;
        // The arrays are nulled in the same step as their flags, so playSounds cannot reach a null
        // array.
        m_trafficAltSound = null;
        m_routeDownloadSound = null;
        resetSpeedCamNotificationVariables(true);
        speedCamLastEventLogicType = -1;
        NotificationManager.getInstance().removeNotificationsByID(true, "ID_NAV_", true);
        // Returns the look and feel to day mode after navigation.
        TMLookAndFeel.getInstance().setDayMode(true);
    }

    public void playGpsLostSound(boolean shouldPlay) {
        m_playGpsSignalLostSound = shouldPlay;
    }

    public void playOffRoadSound(boolean shouldPlay) {
        m_playOffRoadSound = shouldPlay;
    }

    /**
     * Builds the sound as the state part followed by the action part; state 0 has both, states 1
     * and 2 use the same state sound, and any missing part falls back to getSounds(12); for
     * example state 1 gives getSounds(32) followed by getSounds(12).
     */
    public void playTrafficAltSound(int state) {
        int[] stateSound = null;
        int[] actionSound = null;
        if (state == 0) {
            stateSound = SoundTranslator.getSounds(30);
            actionSound = SoundTranslator.getSounds(31);
            
        } else if (state == 1){
            stateSound = SoundTranslator.getSounds(32);
        } else if (state == 2) {
            stateSound = SoundTranslator.getSounds(32);
        }
        if (stateSound == null) {
            stateSound = SoundTranslator.getSounds(12);
        }
        if (actionSound == null) {
            actionSound = SoundTranslator.getSounds(12);
        }
        m_trafficAltSound = new int[stateSound.length + actionSound.length];
        System.arraycopy(stateSound, 0, m_trafficAltSound, 0, stateSound.length);
        System.arraycopy(actionSound, 0, m_trafficAltSound, stateSound.length, actionSound.length);
        m_playTrafficAltSound = true;
    }

    /**
     * Cancels a queued traffic-alternative sound and drops its array.
     */
    public void resetTrafficAltSound() {
        m_playTrafficAltSound = false;
        m_trafficAltSound = null;
    }

    /**
     * Adds a route-updating notification and queues the traffic-alternative sound for state 2.
     */
    public void showRouteUpdateNotification() {
        NavNotification notification = new NavNotification("ID_NAV_UPDATING_ROUTE",
                0, null,
                Translator.getText(1230), null, false);
        notification.setPriority(10);
        notification.setDayMode(m_navEngine.dayMode());
        NotificationManager.getInstance().addNotification(notification);
        m_app.m_navController.playTrafficAltSound(2);
    }

    /**
     * Builds alert, download phrase and an optional traffic-status phrase into one array and tries
     * to play it at once; traffic statuses 0, 1 and 3 to 5 add a phrase, and any other status adds
     * none.
     */
    public void playDownloadingSound(byte trafficStatus) {
        int routeDownloadSoundAlert = SoundTranslator.getSound(15);
        int[] routeDownloadSound = SoundTranslator.getSounds(16);
        int[] trafficStatusSound = null;
        switch (trafficStatus) {
            case 0:
                trafficStatusSound = SoundTranslator.getSounds(25);
                break;
            case 1:
                trafficStatusSound = SoundTranslator.getSounds(26);
                break;
            case 3:
            case 4:
            case 5:
                trafficStatusSound = SoundTranslator.getSounds(27);
                break;
            default:
                break;
        }

        int soundPlayMode = 0;

        // For example 2 download sounds and a 1-sound traffic phrase give 1 + 2 + 1 = 4 entries.
        m_routeDownloadSound = new int[routeDownloadSound.length + 1
                + (trafficStatusSound == null ? 0 : trafficStatusSound.length)];
        m_routeDownloadSound[0] = routeDownloadSoundAlert;
        System.arraycopy(routeDownloadSound, 0, m_routeDownloadSound, 1,
                routeDownloadSound.length);
        if (trafficStatusSound != null) {
            System.arraycopy(trafficStatusSound, 0, m_routeDownloadSound, 1
                    + routeDownloadSound.length, trafficStatusSound.length);
        }

        // The flag is set only when the immediate play is refused, so playSounds retries it later.
        m_playRouteDownloadSound = !m_app.playSound(m_routeDownloadSound,
                m_routeDownloadSound.length, soundPlayMode);
    }

    // /////////////////////////////////////////////////////////////////////
    public void actionPerformed(ActionEvent evt) {

        if (ScreenManager.isDialogDisplayed()) {
            ScreenManager.disposeDialog();
        }

        if (evt.isConsumed()) {
            return;
        }

        switch (evt.getCommand().getId()) {
            case 3:

                // Each command 3 toggles the simulation flag; only the call that finds it true
                // loads the incidents and sets the alarm.
                if (m_endNotificationSimulation) {
                    m_endNotificationSimulation = !m_endNotificationSimulation;
                    m_testIncidents = 
                        IncaResourceManager.getInstance().getIncidents().getIncidentsSortedByIndex(
                            "SETTINGS_INDEX", 
                            AppSettings.V_ugcCurrentRoadIncidentsProvider);

                    IncaTimer.setAlarm(1, this, 3000);            
                } else {
                    m_endNotificationSimulation = !m_endNotificationSimulation;
                } 

                break;
                
            case 100030:
                m_app.stopNavigateConfirmed(true);
                break;
                
            // Every other command id, including the buttons of the message dialogs, continues the
            // message sequence in showNavScreen.
            default:
                showNavScreen();
                break;
        }

        evt.consume();
    }

    public SpeedCamNotification getSpeedCamNotification() {
        return m_speedCamNotification;
    }

    public NavNotification getNavNotification() {
        return m_gpsLostNotification;
    }

    public NavNotification getTrafficAltNotification() {
        return m_trafficAltNotification;
    }

    /**
     * Id 0 comes from the runnable queued at navigation start and id 1 from the prefetch thread;
     * mode 1 skips itinerary creation.
     */
    public void doRun(int id, Object refData) {
        if (id == 0) {
            showNavScreen();
            m_tilingEngine.clearBreadCrumbs();
            if (m_navData.getMode() != 1) {
                m_navEngine.m_navRoute.startItineraryCreation();
            }
        } else if (id == 1) {
            prefetchOglRouteTiles();
        }
    }

    /**
     * Choosing the route already being followed only pops the screen; expired alternatives show a
     * dialog whose close pops the screen through dialogClosed; navigation type 2 copies the route
     * locally and restarts directions, and other types fetch the route from the session with audit
     * 19.
     */
    public void onTrafficAlternativeSelected(TrafficAlternatives trafficAlternatives,
            int altIndex, boolean isResultOfUpdate) {
        RouteAlternative routeAlt = trafficAlternatives.m_alternatives[altIndex];
        if (routeAlt.m_route != null && routeAlt.m_route == m_app.m_navEngine.m_navRoute) {
            ScreenManager.pop(true);
        } else if (!trafficAlternatives.isValid()) {
            TMDialog expiredDlg = TMDialog.show(Translator.getText(1573), false);
            expiredDlg.addDialogListener(this);
        } else {
            if (routeAlt.m_context.m_navigationType == 2) {
                m_navEngine.m_navRoute.copyFrom(routeAlt.m_route);
                m_navEngine.m_listener.onDirections();
            } else {
                routeAlt.m_context.m_audit = 19;
                m_navEngine.fetchRouteFromSession(routeAlt.m_id, routeAlt.m_context, false, isResultOfUpdate);
                // An update shows the route-updating notification after popping; a manual choice
                // opens the route loader dialog instead.
                if (isResultOfUpdate) {
                    ScreenManager.pop(true);
                    showRouteUpdateNotification();
                } else {
                    ScreenManager.pop(true);
                    m_app.showRouteLoaderDialogTouch(true);
                }
            }
        }
    }

    /**
     * Clears all drawn routes, adds every non-selected alternative in altColor, then adds the
     * selected one with the standard style; selectedRoute must be a valid index into the
     * alternatives.
     */
    public void setRenderingRoutes(TrafficAlternatives trafficAlternatives, int selectedRoute, int altColor) {
        m_app.getTilingEngine().removeRoutes();

		RouteAlternative alternatives[] = trafficAlternatives.m_alternatives;
        Route route;
        for (int i = 0; i < alternatives.length; i++) {
        	if (i != selectedRoute) {
                route = alternatives[i].m_route;
                if (route != null) {
                	route.m_renderColor = altColor;
                	route.m_renderWidth = Route.s_routeWidth;
                	route.m_renderAlpha = Route.s_routeAlpha;
                	m_app.getTilingEngine().addRoute(route);
                }
        	}
        }

        route = alternatives[selectedRoute].m_route;
        if (route != null) {
        	route.m_renderColor = Route.s_routeColour;
        	route.m_renderWidth = Route.s_routeWidth;
        	route.m_renderAlpha = Route.s_routeAlpha;
        	m_app.getTilingEngine().addRoute(route);
        }
    }
    
    // expired traffic alternatives dialog listener
	public void dialogClosed(TMDialog dialog, Command command) {
		ScreenManager.pop(true);
	}

	public void dialogOpened(TMDialog dialog) {
	}
	
	/**
	 * Forgets the alternatives and redraws only the navigation route in its standard style.
	 */
	public void onTrafficAltScreenPop() {
		// recover old render routes
		m_trafficAlternatives = null;
        m_app.getTilingEngine().removeRoutes();
    	if (m_navEngine.m_navRoute != null) {
    		Route route = m_navEngine.m_navRoute;
    		route.m_renderColor = Route.s_routeColour;
    		route.m_renderWidth = Route.s_routeWidth;
    		route.m_renderAlpha = Route.s_routeAlpha;
    		m_app.getTilingEngine().addRoute(route);
    	}
	}
	
    public boolean isBackLightOn() {
        return m_isBackLightOn;
    }

    /**
     * Stores the new state as 0 for on and 1 for off under the settings lock and marks the
     * settings to be saved.
     */
    public void toggleBackLight() {
        m_isBackLightOn = !m_isBackLightOn;
        synchronized (AppSettings.m_rmsLock) {
			AppSettings.s_backLight = (byte) ((m_isBackLightOn) ? 0
					: 1);
			AppSettings.m_bNeedSave = true;
		}
    }

    public boolean isSoundOn() {
        return m_isSoundOn;
    }

    /**
     * Muting follows the new state: turning sound off mutes the app.
     */
    public void toggleSoundOn() {
        m_isSoundOn = !m_isSoundOn;
        m_app.muteSound(!m_isSoundOn);
    }

    public void notificationBumped(Notification notification) {
    }

    public void notificationEntering(Notification notification) {
    }

    public void notificationExiting(Notification notification) {
    }

    /**
     * Acts only when DontUseExactSpeedCamPosition is set and the finished notification is the
     * current camera notification; dropping the reference lets a later camera be shown, while the
     * remembered event id still blocks the same one.
     */
    public void notificationFinished(Notification notification) {
        if ((m_speedCamNotification == null) || (notification == m_speedCamNotification)) {
            if (Params.DontUseExactSpeedCamPosition) {
            	if (notification == m_speedCamNotification) {
            		m_speedCamNotification = null;
            	}
            }
        }
    }

    public void notificationRemoved(Notification notification) {
    }

    public void notificationWaiting(Notification notification) {
    }

    /**
     * No alarm work is done here; every call returns false.
     */
    public boolean doAlarm(int alarmID) {
        return false;
    }

    /**
     * Compares the current speed with the speed limit plus tolerance and queues the speed-limit
     * sound only when the exceeded state changes, so one sound plays per crossing in either
     * direction.
     */
    private void checkSpeedLimit() {
		boolean speedLimitExceeded = false;
		// The limit is used only when the repository has limit data, the location is known, the
		// limit is fixed and neither 0 nor 315.
		if (m_navEngine.m_navRoute.m_repository.isSpeedLimitInfoAvailable() && 
        	!m_navData.m_locationUnavailable && 
        	!m_navData.isSpeedLimitVariable() && 
    	    m_navData.getSpeedLimitValue() != 0 &&
    	    m_navData.getSpeedLimitValue() != 315) { // treat (speed limit == 315) as unknown
			int speedLimitValue = m_navData.getSpeedLimitValue() - AppSettings.V_speedLimitDecrease;
	        int units = m_navData.getSpeedLimitUnits();
	        int transformedSpeedLimitValue = speedLimitValue;
	        // Units 1 scales the limit by 1609/1000; for example 50 becomes 80 after integer
	        // division.
	        if (units == 1) {
	        	transformedSpeedLimitValue = transformedSpeedLimitValue * 1609 / 1000;
	        }
	        
	        // Speed times 36 plus 50, divided by 100, rounds to the nearest whole unit; for
	        // example 1389 gives 50054 / 100 = 500. The setting chooses GPS speed (0) or the
	        // computed speed.
	        int crtSpeedTransformed = (((AppSettings.V_currentSpeedCalculationType == 0)? 
	        		m_navData.getCurrentGPSSpeed() : m_navData.getCurrentSpeed()) * 36 + 50) / 100; 
	        int speedLimitTolerance = AppSettings.getSpeedLimitToleranceValue();
	        // For example a limit of 50 with tolerance 5 counts 56 as exceeded but not 55.
	        if (crtSpeedTransformed > transformedSpeedLimitValue + speedLimitTolerance) {
	            speedLimitExceeded = true;
	        }
        }
		if (m_speedLimitExceeded != speedLimitExceeded) {
			m_speedLimitExceeded = speedLimitExceeded;
			m_playSpeedLimitSound = m_speedLimitExceeded;
		}
	}

	public void onRouteRendererIndexChange(boolean finished) {
        m_app.onRouteRendererIndexChange(finished);
    }	
    
    /**
     * Returns true only on the call that opens the GPS-lost dialog; while the outage continues and
     * the dialog was already answered but still exists, it cancels the alarm and disposes it.
     */
    public boolean gpsCheckAndHandle(BaseScreen srcScreen) {
    	boolean ret = false;
        if (m_navData.m_locationUnavailable) {
			if (!m_gpsLostHandled) {
    	        gpsSigLostHandler(srcScreen);
    	        ret = true;
    		} else {
    	        if ( m_gpsLostDialogHandled && m_gpsSigLostdialog != null) {                 
    	        	IncaTimer.cancelAlarm(m_gpsSignalLostAlarm);
    	        	m_gpsSigLostdialog.dispose();
    	        	m_gpsSigLostdialog = null;
    	        }
    		}
        } 
        return ret;
    }
    
    /**
     * Marks the outage as handled, resets the countdown, starts alarm 2 on srcScreen after 1000 ms
     * and opens the dialog; its commands (ids 2 and 1) go to srcScreen, not to this class.
     */
    private void gpsSigLostHandler(BaseScreen srcScreen) {
    	m_gpsLostHandled = true;
    	m_gpsLostDialogHandled = false;
    	m_gpsSigLostCountdown = GPS_SIG_LOSS_MSG_TIMEOUT;

		m_gpsSignalLostAlarm = IncaTimer.setAlarm(2, srcScreen, 1000);
        TMCommand okCommand = new TMCommand(Translator.getText(1247), 2);
        TMCommand cancelCommand = new TMCommand(Translator.getText(1444), 1);
        m_gpsSigLostdialog = new TMDialog(Translator.getText(618), okCommand, cancelCommand, null);        	
    	m_gpsSigLostdialog.setCommandListener(srcScreen);
        m_gpsSigLostdialog.show();
    }  
    
    /**
     * Both dialog handlers expect the dialog to exist and clear it after cancelling the alarm.
     */
    public void gpsSigLostDialogOkHandler() {
    	m_gpsLostDialogHandled = true;
		IncaTimer.cancelAlarm(m_gpsSignalLostAlarm);
		m_gpsSigLostdialog.dispose();
		m_gpsSigLostdialog = null;
    }

    public void gpsSigLostDialogCancelHandler() {
    	m_gpsLostDialogHandled = true;
		IncaTimer.cancelAlarm(m_gpsSignalLostAlarm);
		m_gpsSigLostdialog.dispose();
		m_gpsSigLostdialog = null;
    }
    
    /**
     * Queues the preventive message when two hours (7200000 ms) have passed since the last one,
     * follow-road mode has lasted at least m_idleTimeBeforePreventiveMessage, and the time to the
     * first vocal instruction is -2 or at least m_idleTimeAfterPreventiveMessage; -1 blocks it.
     */
    private void checkIncarPreventiveMessage() {
		long currentTime = System.currentTimeMillis();
		
		if (currentTime - m_timeSinceLastIncarPreventiveMessage >= 7200000) { // play the message at most once every 2 hours
			long lastInstructionTime = getLastInstructionTime();
			// -1 means follow-road mode is not active; for example, with a 30000 ms threshold,
			// 45000 ms in the mode passes.
			if (lastInstructionTime != -1 && lastInstructionTime >= m_idleTimeBeforePreventiveMessage) {
				
				int timeToFirstVocalInstruction = getTimeToFirstVocalInstruction();
				if (timeToFirstVocalInstruction != -1) {
					if (timeToFirstVocalInstruction == -2 || 
						timeToFirstVocalInstruction >= m_idleTimeAfterPreventiveMessage) {
						m_playIncarPreventiveMessage = true;
						// The timestamp is updated only when the message is queued, so the
						// two-hour interval starts from that moment.
						m_timeSinceLastIncarPreventiveMessage = currentTime;
					}
				}
			}
		}
	}

    /**
     * The start time is taken only on entering mode 3, so staying in it keeps the original start;
     * any other mode ends it.
     */
    private void checkFollowRoadMode() {
		if (m_navData.getMode() == 3) {
			if (!m_isInFollowRoadMode) {
				m_isInFollowRoadMode = true;
				m_navigationFollowRoadModeStartTime = System.currentTimeMillis();
			}
		} else{
			m_isInFollowRoadMode = false;
		}
	}
        
    private int getTimeToFirstVocalInstruction() {
		return m_navData.getTimeToFirstSoundInst();
	}

	/**
	 * Milliseconds spent in follow-road mode, or -1 outside it.
	 */
	private long getLastInstructionTime() {
		if (!m_isInFollowRoadMode) {
			return -1;
		} else {
			return System.currentTimeMillis() - m_navigationFollowRoadModeStartTime;
		}
	}
	
    /**
     * The remembered event id is always cleared so the next camera can alert; removal, when asked
     * for, is the normal, non-immediate one.
     */
    private void resetSpeedCamNotificationVariables(boolean removeNotification) {
        if (removeNotification){
            removeSpeedCamNotification();
        }
        speedCamZoneAlertLastEventID = -1;
    }

}
