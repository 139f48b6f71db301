/*
 * Builds a developer settings screen whose main pane is a scrolling list of group buttons. Each
 * button opens one group of widgets on its own sub-screen. Every widget starts from the current
 * static settings in AppSettings and the engine classes. On leaving through the title command,
 * submitSettingsChange copies all widget values back, mostly under the settings lock, and then the
 * app either exits or pops this screen. The screen also starts side actions whose results come
 * back later: clearing RMS, deleting tile storage (finished in doRun on the UI thread), and OGL
 * tile pre-fetch, whose progress a repeating alarm polls every 2000 ms between onPush and onPop.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.UserConst;
import bradavik.common.app.ITileStorageListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.sounds.SoundsTestData;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;
import bradavik.gps.DemoGPSReader;
import bradavik.lc.LCRepository;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.SystemFont;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.impl.LWUITImplementation;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.TMUIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMComboBox;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.map.Map;
import inca.app.gui.touch.screens.voicethemes.SoundsTestScreen;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.TilesStorage;
import inca.engines.mapping.TilingEngine;
import inca.engines.navigation.Route;
import inca.engines.navigation.SafetyCarsInfo;
import inca.engines.reporting.DynamicReport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own listener for tile deletion, deferred runs, button commands, combo selection and
 * dialogs, so each callback below has to tell its sources apart by command id, alarm id or dialog
 * identity.
 */
public class DeveloperScreen extends BaseScreen implements ITileStorageListener, ITMDoRun, ActionListener, SelectionListener, DialogListener 
{
    /**
     * Main scrolling pane; it holds only the group buttons that addGroup appends, and the group
     * contents stay off it until showGroup moves them onto a sub-screen.
     */
    private Container m_pane;
    /**
     * Maps each group name to its container; addGroup fills it and showGroup reads it when a group
     * button's command comes back.
     */
    private Hashtable m_groups = new Hashtable(20);
    /**
     * Set by show(boolean) before the title is built; it picks which title command, and so which
     * exit path, the screen gets.
     */
    private boolean m_restartOnBack = false;
    /**
     * Holds the sub-screen most recently opened by showGroup; each new group visit replaces it.
     */
    private BaseScreen m_screenGroup;
    private SystemFont m_systemFontBold;
    private SystemFont m_systemFontPlain;
    /**
     * Combo boxes created once in createPopup and placed into their groups later;
     * submitSettingsChange reads their selected indices back.
     */
    private TMComboBox SERVER_POPUP;
    private TMComboBox COUNTRY_POPUP;
    private TMComboBox LOGGER_LEVEL_POPUP;
    private TMComboBox LOGGER_METHOD_POPUP;
    private TMComboBox DEMO_MODE_POPUP;
    private TMComboBox SCOUTS_TYPE_POPUP;
    private TMComboBox m_currentSpeedCalculationType;
    /**
     * Text fields and check boxes below are filled from settings while the groups are built; those
     * that stay null are either never built or built only under a condition, which is why
     * submitSettingsChange tests some of them for null.
     */
    private TMTextField m_navServerUrlTextField = null;
    private TMTextField m_LCattachDistTextField = null;
    private TMTextField m_LCattachDistJunctTextField = null;
    private TMTextField m_LCdetachBuffTextField = null;
    private TMTextField m_storageSizeTextField = null;
    private TMTextField m_storageMinNumOfSuperTilesToWriteTextField = null;
    private TMTextField m_storageMinNumOfTilesToWriteTextField = null;
    private TMTextField m_storageCleaningTimeIntervalInSeconds = null;
    private TMTextField m_storageMaxNumOfSuperTilesTextField = null;
    private TMTextField m_autoStartSearchTime = null;
    private TMTextField m_maxLocsInSavedAndRecent = null;
    private TMTextField m_maxLocsInReceived = null;
    private TMTextField m_routeColourTextField = null;
    private TMTextField m_routeWidthTextField = null;
    private TMTextField m_routeAlphaTextField = null;
    private TMTextField m_maneuverColourTextField = null;
    private TMTextField m_maneuverWidthTextField = null;
    private TMTextField m_maneuverAlphaTextField = null;
    /**
     * The two logger buffer fields are created but not added to any container; the group shows
     * labels instead, so submitSettingsChange parses back the text the fields started with.
     */
    private TMTextField m_loggerBufferSize = null;
    private TMTextField m_loggerHTTPBufferSize = null;
    private TMTextField m_repositoryMaxSize = null;
    private TMTextField m_userName = null;
    private TMTextField m_simulateNotificationInterval = null;
    private TMTextField m_tapRadius = null;
    private TMTextField m_mapSelectionListRadius = null;
    private TMTextField m_mapUseSelectionListRadius = null;
    private TMTextField m_mapObjWithinListRadius = null;
    private TMTextField m_mapTapDuration = null;
    private TMTextField m_mapTapTimeOut = null;
    private TMTextField m_mapZoomDuration = null;
    private TMComboBox m_crcURL = null;
    private TMTextField m_crcPort = null;
    private TMTextField m_crcHandshake = null;
    private TMTextField m_scoutsNumber = null;
    private TMTextField m_scoutsDistance = null;
    private TMTextField m_advertiseImpressionReportsTimeout = null;
    private TMTextField m_advertiseActionReportsTimeout = null;
    private TMTextField m_httpStreamingUrl = null;
    private TMTextField m_VoiceThemesReportsTimeout = null;
    private TMTextField m_idleTimeTextField = null;
    private TMTextField m_speedLimitDecrease = null;
    private TMTextField m_turnProbabilityFactor = null;
    private TMTextField m_periodicCheckInterval = null;
    private TMTextField m_oglMapPreFetchRadius = null;
    private TMTextField m_oglMapPreFetchPivotLocationName = null;

    
    /**
     * Parallel to AppSettings.s_oglFloatParams: built with that array's length and read back index
     * by index in submitSettingsChange, so the two lengths must match when the screen is
     * submitted.
     */
    private TMTextField m_oglFloatParams[];
    /**
     * Parallel to AppSettings.s_oglIntParams in the same way as the float fields above.
     */
    private TMTextField m_oglIntParams[];

    private CheckBoxTouch m_useVirtualGateway;
    private CheckBoxTouch m_HotZoneDebugCheckBox = null;
    private CheckBoxTouch m_forceBtGpsCheckBox = null;
    private CheckBoxTouch m_btSearchAllowComputers = null;
    private CheckBoxTouch m_latLonShowCheckBox = null;
    private CheckBoxTouch m_storageStatusCheckBox = null;
    private CheckBoxTouch m_storageDebugStatsCheckBox = null;
    private CheckBoxTouch m_manualRouteUpdate = null;
    private CheckBoxTouch m_autoRouteUpdate = null;
    private CheckBoxTouch m_trafficWidgetQuickClose = null;
    private CheckBoxTouch m_logGPS = null;
    private CheckBoxTouch m_DisableTraffic = null;
    private CheckBoxTouch m_simulateNotifications = null;
    private CheckBoxTouch m_simulateIncidents = null;
    private CheckBoxTouch m_crcAutoStartUp = null;
    private CheckBoxTouch m_crcConnectionType = null;
    private CheckBoxTouch m_debugWp7Images = null;
    private CheckBoxTouch m_showDevInNavOptions = null;
    private CheckBoxTouch m_simulateScouts = null;
    private CheckBoxTouch m_useSimpleSms = null;
    private CheckBoxTouch m_useVoiceThemesDummies = null;
    private CheckBoxTouch m_TestDetailsActions = null;
    private CheckBoxTouch m_forceUSSpeedLimitSign = null;
    private CheckBoxTouch m_ForceSendAuditImmidiately = null;
    private CheckBoxTouch m_debugOGL = null;
    private CheckBoxTouch m_profilingOGL = null;
    private CheckBoxTouch m_isFackBlock = null;
    private CheckBoxTouch m_ioroadSimulateEvents = null;
    private CheckBoxTouch m_oglMapPreFetchUseSavedLocation = null;
        
    /**
     * Entries of the search-country combo; index 0 stands for ISRA_MODE being true and index 1 for
     * false, in both the builder and submitSettingsChange.
     */
    private static final String[] country = { "ISRAEL", "Country List" };
    /**
     * Public static so other code can read it; it is written only when settings are submitted,
     * from the "Show Lan-Lon" check box.
     */
    public static boolean s_showLatLon = false;

    private boolean m_newDisplay = true;
    
    
    private TMLabel m_isPeriodicRuning = null;
    /**
     * Static, so the periodic-check check box is reachable without this instance; it stays null
     * unless the periodic check group is built.
     */
    public static CheckBoxTouch m_isPermissionChanged = null;
    
    /**
     * Shows pre-fetch progress or the idle prompt; updateOGLMapComponents rewrites it.
     */
    private TMLabel m_prefetchingTilesLabel = null;
    private ExTouchButton m_oglClearCacheBtn;
    private ExTouchButton m_oglPreFetchBtn;
    
    /**
     * Identifies the pre-fetch polling alarm, both when the alarm is created and when doAlarm
     * sorts incoming alarms.
     */
    private int OGL_PRE_FETCH_ALARM_ID = 0;
    private IncaAlarm m_oglPrefetchCheckAlarm = null;
    
    /**
     * Tile count taken when a pre-fetch starts or when the screen is pushed; it is the baseline
     * that the progress percentage is measured against.
     */
    private int m_totalNumberOfTilesTofetch = 0;     

    /**
     * Kept so dialogClosed can tell the two dialogs apart by identity; each is cleared to null
     * once it closes.
     */
    TMDialog m_rmsClearedDlg = null;
    TMDialog m_wifiWarnDlg = null;
    
    public DeveloperScreen()
    {
        // Passes the app instance and a screen id to BaseScreen; the back-to-home command is
        // switched off on the next line because the title command set in show handles leaving.
        super(Polaris.m_app, 578);
        this.m_bAddBackToHomeCommand = false;
        
        // The alarm object is made once and reused; onPush and oglMapPreFecth arm it and onPop
        // cancels it.
        m_oglPrefetchCheckAlarm = new IncaAlarm(OGL_PRE_FETCH_ALARM_ID);
        
        // Builds the whole widget tree at construction, so every field used by onPush and
        // submitSettingsChange already exists before the screen is first shown.
        init();
    }

    /**
     * On each push, picks up a pre-fetch still running from an earlier visit: it resets the
     * baseline count, redraws the progress controls, and restarts polling only when tiles remain.
     */
    public void onPush()
    {
        super.onPush();
        m_newDisplay = true;
               
        // Reading the count here makes the percentage start from 0% on this visit; for example 120
        // remaining tiles becomes the new total and shows "0% done total: 120".
        m_totalNumberOfTilesTofetch = m_app.getOGLMap().numberOfTilesToFetch();
        updateOGLMapComponents(m_totalNumberOfTilesTofetch);            
        
        if (m_totalNumberOfTilesTofetch > 0)
        {
            IncaTimer.setAlarm(m_oglPrefetchCheckAlarm, this, 2000);
        }
    }

    /**
     * Cancelling here stops doAlarm from updating widgets on a screen that is no longer shown;
     * polling starts again on the next onPush if tiles remain.
     */
    public void onPop()
    {
        super.onPop();

        IncaTimer.cancelAlarm(m_oglPrefetchCheckAlarm);
    }
    
    /**
     * The first display after a push clears m_newDisplay, which onPush sets again.
     */
    public void onDisplay()
    {
        super.onDisplay();
        if (m_newDisplay)
        {
            m_newDisplay = false;
        }
    }
    
    /**
     * createPopup must run before addElements, since the nav server, logger, scouts, search and
     * demo groups add the combo boxes it creates; in the opposite order they would add null
     * components.
     */
    private void init()
    {
        this.setUIID("SettingScreen");
        
        // Group buttons are stacked vertically in a scrollable container, so any number of groups
        // fits on the screen.
        m_pane= new ScrollableContainer();
        m_pane.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        m_pane.setScrollable(true);
        this.setContentPane(m_pane);
   
        createPopup();
        addElements();
    }
    
    /**
     * Creates the combo boxes that are shared across groups; the current-speed combo is built
     * later, inside createNavigationGroup.
     */
    private void createPopup() 
    {
        SERVER_POPUP = createMultiOptionPopupServer();
        COUNTRY_POPUP = createMultiOptionPopupForCountry();
        LOGGER_LEVEL_POPUP = createMultiOptionPopupLoggerLevel();
        LOGGER_METHOD_POPUP = createMultiOptionPopupLoggerMethod();
        DEMO_MODE_POPUP = createMultiOptionPopupDemoMode();
        SCOUTS_TYPE_POPUP = createMultiOptionPopupScoutsType();
    }
    
    /**
     * Lists the server names and preselects the one whose URL matches the current nav server URL;
     * the selection stays -1 when no name matches. This is the only combo here with a selection
     * listener, which fills the URL field.
     */
    private TMComboBox createMultiOptionPopupServer()
    {
        int selectedIndex = -1;
        Vector vec = new Vector();
        
        String currentServerName = UrlSelectionScreen.getServerNameAcordingToUrl(AppSettings.s_navServerUrl);
        // SERVER_URLS holds three cells per server, the first one being its name
        for (int i = 0; i * 3 < UserConst.SERVER_URLS.length; i ++)
        {
            // For example, with nine cells the loop reads cells 0, 3 and 6 as names for i = 0, 1,
            // 2, and i is the index used for the preselection.
            String serverName = UserConst.SERVER_URLS[i * 3];
            if (serverName != null)
            {
                // Names are compared without regard to case, so a name that differs only in letter
                // case still counts as the current server.
                if (currentServerName.equalsIgnoreCase(serverName))
                {
                    selectedIndex = i;
                }

                vec.addElement(serverName);
            }
        }
        
        // With no configured servers the list holds only the current URL, so the combo still shows
        // something.
        if(UserConst.SERVER_URLS.length == 0)
        {
            vec.addElement(AppSettings.s_navServerUrl);

        }
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setRTL(false);
        // Set after construction with the index found by the loop, or -1 when nothing matched.
        combo.setSelectedIndex(selectedIndex);
        combo.setInstructionText("Select url");
        combo.addSelectionListener(this);
        return combo;
    }
    
    /**
     * Offers speed levels from 25% to 400% in steps of 25 for the demo GPS reader; only the index
     * is stored, and submitSettingsChange turns it back into a percentage.
     */
    private TMComboBox createMultiOptionPopupDemoMode()
    {
        Vector vec = new Vector();
        
        int from = 25; // %
        int to = 400; // %
        for (int i = from;i <= to; i += 25)
        {
            vec.addElement(Integer.toString(i) + "%");
        }
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        // The selected index is the stored level divided by 25, minus 1, the inverse of the
        // (index + 1) * 25 written in submitSettingsChange. The list holds 16 entries (25% to 400%
        // in steps of 25), so indices run 0..15.
        combo.setSelectedIndex(DemoGPSReader.s_demoSpeedLevel / 25 - 1);
        combo.setTitle("Demo mode");
        return combo;
    }
    
    /**
     * Item order has to follow the values of AppSettings.s_loggerMethod, because the index is used
     * directly as the stored value both here and in submitSettingsChange.
     */
    private TMComboBox createMultiOptionPopupLoggerMethod()
    {
        Vector vec = new Vector();
        vec.addElement("NONE");
        vec.addElement("CONSOLE");
        vec.addElement("HTTP");
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setSelectedIndex(AppSettings.s_loggerMethod);
        combo.setTitle("Logger Method");
        return combo;
    }
    
    /**
     * Index and stored level are the same number: level 0 selects "NONE" and level 5 selects
     * "DEBUG". submitSettingsChange passes the index on to UserConst.setLogLevel unchanged.
     */
    private TMComboBox createMultiOptionPopupLoggerLevel()
    {
        Vector vec = new Vector();
        vec.addElement("NONE");
        vec.addElement("FATAL");
        vec.addElement("ERROR");
        vec.addElement("WARN");
        vec.addElement("INFO");
        vec.addElement("DEBUG");
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setSelectedIndex(AppSettings.s_loggerLevel);
        combo.setTitle("Logger Level");
        return combo;
    }
    
    /**
     * Two fixed choices; the selection comes only from Params.ISRA_MODE, with 0 meaning true and 1
     * meaning false.
     */
    private TMComboBox createMultiOptionPopupForCountry()
    {
        Vector vec = new Vector();

        vec.addElement(country[0]);
        vec.addElement(country[1]);
        int i = Params.ISRA_MODE?0:1;

        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setSelectedIndex(i);
        combo.setTitle("Search Countries");
        return combo;
    }
    
    /**
     * Stored scout types start at -1, so one is added to get a list index and submitSettingsChange
     * subtracts one on the way back: type -1 shows "Unknown", 0 shows "Around", 1 shows "Ahead".
     */
    private TMComboBox createMultiOptionPopupScoutsType()
    {
        Vector vec = new Vector();
        vec.addElement("Unknown");
        vec.addElement("Around");
        vec.addElement("Ahead");
        
        int selectedInd = AppSettings.V_simulatedScoutsInfo.m_type + 1;
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setSelectedIndex(selectedInd);
        combo.setTitle("Scouts type");
        return combo;
    }

    /**
     * The index is used directly as AppSettings.V_currentSpeedCalculationType, both to preselect
     * here and when it is written back on submit.
     */
    private TMComboBox createMultiOptionPopupCurrentSpeed()
    {
        Vector vec = new Vector();
        vec.addElement("GPS device speed");
        vec.addElement("Calculated speed");
        
        int selectedInd = AppSettings.V_currentSpeedCalculationType;
        
        TMComboBox combo = new TMComboBox(vec, (byte) 1);
        combo.setSelectedIndex(selectedInd);
        combo.setTitle("Speed calculation");
        return combo;
    }
    
    /**
     * Sets the exit mode before show() builds the title, because the title command is chosen from
     * m_restartOnBack at that moment.
     */
    public void show(boolean restartOnBack)
    {
        m_restartOnBack = restartOnBack;
        show();
    }
    
    public void show()
    {
        // Command 1007 makes actionPerformed submit settings and exit the app; 1008 submits and
        // pops back to the previous screen.
        setTitle(Translator.getText(1798), new Command(null, m_restartOnBack ? 1007 : 1008));
        super.show();
    }
    
    public void addGroup(String name, Container group)
    {
        addGroup(name, group, m_pane);
    }
    
    /**
     * Hashtable.put returns any earlier container stored under the name; a button is added only
     * for a new name, so a repeated name replaces the stored container without adding a second
     * button to the parent.
     */
    public void addGroup(String name, Container group, Container parent)
    {
        Object existingGroup = m_groups.put(name, group);
        if (existingGroup == null)
        {
            // The button's command carries the group name; actionPerformed passes it to showGroup
            // under id 1022, so this text must be identical to the key in m_groups.
            ExTouchButton btn = new ExTouchButton(new Command(name, 1022), this, "SettingScreenBtn2");
            btn.setText(2, name, 1, 4);
           
            parent.addComponent(btn);
        }
    }
    
    /**
     * Builds every group eagerly in the fixed order of the buttons on screen; the periodic check
     * group is added only when the customization flag is set, and otherwise its widgets stay null.
     */
    public void addElements()
    {
        addGroup("availability", createAvailabilityGroup());
        addGroup("logger", createLoggerGroup());
        addGroup("nav server", createNavServerGroup());
        addGroup("fonts", createFontGroup());
        
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP"))
        {
            addGroup("Periodic Check", createPeriodicCheckGroup());
        }
        
        // The OGL map group adds its own float and int parameter groups as nested buttons inside
        // its container, through the three-argument addGroup.
        addGroup("OGL map", createOGLMapGroup());
        
        addGroup("map", createMapGroup());
        addGroup("auto notifications", createNotificationsGroup());
        addGroup("socuts", createScoutsGroup());
        addGroup("ped lc", createPedLcGroup());
        addGroup("Tiles", createTilesGroup());
        addGroup("traffic", createTrafficGroup());
        addGroup("search", createSearchGroup());
        addGroup("locations", createLocations());     
        addGroup("repository", createRepositoryMaxSizeGroup());
        addGroup("gps", createDemoModeGroup()); 
        addGroup("renderer style", createRenderStyleGroup());
        addGroup("RestoreDefault", createRestoreDefaultGroup());
        addGroup("advertise", createAdvertiseGroup());
        addGroup("idle mode", createIdleModeGroup());
        addGroup("Voice Themes", createVoiceThemesGroup());
        addGroup("Navigation", createNavigationGroup());
        addGroup("Memory", createMemoryGroup());
        addGroup("Audit", createAuditGroup());
        addGroup("button styles", createButtonStyles());
    }
    

    /**
     * Shows one sample button for each look-and-feel style whose name contains "button" or "btn",
     * numbered in the order the Hashtable enumerates them, which has no defined order.
     */
    private Container createButtonStyles() {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        // Reads the style table of the UI manager directly; new entries in it appear on the next
        // build of this screen.
        Hashtable hash = ((TMUIManager) TMUIManager.getInstance()).m_styles;
        Enumeration items = hash.keys();
        int i = 0;
        while (items.hasMoreElements()) {
            String key = (String) items.nextElement();
            
            // only button styles, skipping the border part styles
            if (
                    key.equals("dataInputStream")
                    || (key.toLowerCase().indexOf("button") == -1 && key.toLowerCase().indexOf("btn") == -1)
                    || key.endsWith(".north")
                    || key.endsWith(".south")
                    || key.endsWith(".center")
                    || key.endsWith(".west")
                    || key.endsWith(".east")
                    )
            {
                continue;
            }
            // Each sample gets no command and no listener, so tapping it does nothing; it is there
            // only to show the style.
            ExTouchButton button = new ExTouchButton(null, null, key);
            
            // Numbering starts at 0, so after the loop i equals the number of samples, and that
            // count goes into the title.
            key = i+") "+key;
            button.setText(2, key, 1);
            
            
            button.getStyle().setMargin(Component.BOTTOM, 10);
            container.addComponent(button);
            i++;
        }

        // The title is created after the loop so it can show the final count, but it is added to
        // cont before the group container, so it still appears above the samples.
        TMLabel s = getGroupTitle("Button Styles: "+i);
        cont.addComponent(s);

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        return cont;
    }
    
    
    
    /**
     * Holds a single check box for showing the developer entry in navigation options, written back
     * to AppSettings.V_accessDevInNavigation.
     */
    private Container createAvailabilityGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Availability");
        cont.addComponent(s);

        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_showDevInNavOptions = getCheckBoxTouch("show dev button in navigation options", AppSettings.V_accessDevInNavigation);
        container.addComponent(m_showDevInNavOptions);
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }
    
    /**
     * Map touch tuning values are shown in plain pixels or time units; submitSettingsChange also
     * squares the radius values for Map.
     */
    private Container createMapGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Map");
        cont.addComponent(s);

        Container MapContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        TMLabel labelName = getTMLabel("Tap radius (pixels)");
        MapContainer.addComponent(labelName);
        
        m_tapRadius = getTMTextField("" + AppSettings.V_mapTapRadius, 2);
        MapContainer.addComponent(wrapTextField(m_tapRadius));
        
        labelName = getTMLabel("Selection List radius (pixels)");
        MapContainer.addComponent(labelName);
        
        m_mapSelectionListRadius = getTMTextField("" + AppSettings.V_mapSelectionListRadius, 2);
        MapContainer.addComponent(wrapTextField(m_mapSelectionListRadius));        
        
        labelName = getTMLabel("Use selection List radius (pixels)");
        MapContainer.addComponent(labelName);
        
        m_mapUseSelectionListRadius = getTMTextField("" + AppSettings.V_mapUseSelectionListRadius, 2);
        MapContainer.addComponent(wrapTextField(m_mapUseSelectionListRadius));   
        
        labelName = getTMLabel("Map obj within List radius (pixels)");
        MapContainer.addComponent(labelName);
        
        m_mapObjWithinListRadius = getTMTextField("" + AppSettings.V_mapObjWithinListRadius, 2);
        MapContainer.addComponent(wrapTextField(m_mapObjWithinListRadius));           
        
        labelName = getTMLabel("DoubleTap: duration of Tap");
        MapContainer.addComponent(labelName);
        
        m_mapTapDuration = getTMTextField("" + AppSettings.V_mapTapDuration, 2);
        MapContainer.addComponent(wrapTextField(m_mapTapDuration));     
        
        labelName = getTMLabel("DoubleTap: time out between taps");
        MapContainer.addComponent(labelName);
        
        m_mapTapTimeOut = getTMTextField("" + AppSettings.V_mapTapTimeOut, 2);
        MapContainer.addComponent(wrapTextField(m_mapTapTimeOut)); 
        
        labelName = getTMLabel("map zoom duration");
        MapContainer.addComponent(labelName);
        
        m_mapZoomDuration = getTMTextField("" + AppSettings.V_mapZoomDuration, 2);
        MapContainer.addComponent(wrapTextField(m_mapZoomDuration)); 
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(MapContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }
    
    /**
     * Contains the tile storage clear button, the pre-fetch inputs and button, the OGL debug
     * flags, and nested buttons for the raw float and int parameters; the pre-fetch controls are
     * switched on and off by updateOGLMapComponents.
     */
    private Container createOGLMapGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("OGL Map");
        cont.addComponent(s);

        Container oglMapContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        // Command 1025 clears the OGL tile storage at once, with no confirmation, through
        // actionPerformed.
        m_oglClearCacheBtn = new ExTouchButton(new Command(null, 1025), this, "SettingScreenBtn2");
        m_oglClearCacheBtn.setText(2, "clear storage", 1, 4);
        oglMapContainer.addComponent(m_oglClearCacheBtn);

        Container radiusCont = new Container(new BoxLayout(BoxLayout.X_AXIS));
        // pre fetch radius
        {
            radiusCont.addComponent(getTMLabel("pre fetch radius (Km)"));
            // The pre-fetch radius always starts at 50 rather than at a stored value; it is read
            // again each time the pre-fetch starts.
            m_oglMapPreFetchRadius = getTMTextField("50", 2);
            radiusCont.addComponent(m_oglMapPreFetchRadius);
        }
        oglMapContainer.addComponent(radiusCont);
        // Starts unchecked; when checked, the pre-fetch centers on the saved location named in the
        // field below instead of the current GPS position.
        m_oglMapPreFetchUseSavedLocation = getCheckBoxTouch("Use saved location", false);
        m_oglMapPreFetchUseSavedLocation.addActionListener(this);
        oglMapContainer.addComponent(m_oglMapPreFetchUseSavedLocation);
        
        // Name of the saved location used as the pre-fetch center; it is ignored unless the check
        // box above is checked.
        m_oglMapPreFetchPivotLocationName = getTMTextField("1", 0);
        oglMapContainer.addComponent(m_oglMapPreFetchPivotLocationName);

        m_prefetchingTilesLabel = getTMLabel("");
        oglMapContainer.addComponent(m_prefetchingTilesLabel);
        
        // Command 1029 starts a pre-fetch with the Wi-Fi check turned on.
        m_oglPreFetchBtn = new ExTouchButton(new Command(null, 1029), this, "SettingScreenBtn2");
        m_oglPreFetchBtn.setText(2, "pre fetch", 1, 4);
        oglMapContainer.addComponent(m_oglPreFetchBtn);

        
        m_debugOGL = getCheckBoxTouch("Debug OGL", AppSettings.s_debugOgl);
        oglMapContainer.addComponent(m_debugOGL);
        m_profilingOGL = getCheckBoxTouch("Profiling OGL", AppSettings.s_profilingOgl);
        oglMapContainer.addComponent(m_profilingOGL);

        // These two groups become nested buttons inside the OGL container rather than entries on
        // the main pane, and still open through showGroup by name.
        addGroup("OGL Float Params", createOGLFloatParamsGroup(), oglMapContainer);
        addGroup("OGL Int Params", createOGLIntParamsGroup(), oglMapContainer);


        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(oglMapContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }

    
    /**
     * Pass 0 to reset the controls for a new pre-fetch; pass the remaining count to show progress
     * and lock the inputs while tiles are still being fetched.
     */
    private void updateOGLMapComponents(int tilesToFetch)
    {
        if (tilesToFetch == 0)
        {
            m_prefetchingTilesLabel.setText("Click to fetch tiles");
            
            m_oglClearCacheBtn.setEnabled(true);
            m_oglPreFetchBtn.setEnabled(true);
            m_oglMapPreFetchRadius.setEnabled(true);
            m_oglMapPreFetchPivotLocationName.setEnabled(true);
            m_oglMapPreFetchUseSavedLocation.setEnabled(true);
        }
        else
        {
            // Percentage of tiles already fetched, in integer arithmetic: total 200 with 50
            // remaining gives (200 - 50) * 100 / 200 = 75, shown as "75% done total: 200".
            m_prefetchingTilesLabel.setText((m_totalNumberOfTilesTofetch - tilesToFetch) * 100 / m_totalNumberOfTilesTofetch + "% done total: " + m_totalNumberOfTilesTofetch);
            
            m_oglClearCacheBtn.setEnabled(false);
            m_oglPreFetchBtn.setEnabled(false);
            m_oglMapPreFetchRadius.setEnabled(false);
            m_oglMapPreFetchPivotLocationName.setEnabled(false);
            m_oglMapPreFetchUseSavedLocation.setEnabled(true);
        }
        
        // Repaints only the label; the change of enabled state for the other controls is left to
        // the components themselves.
        m_prefetchingTilesLabel.repaint();
    }
    
    /**
     * Builds one row per OGL float parameter, labelled from names where an entry exists and is not
     * null, otherwise "F" plus the index.
     */
    private Container createOGLFloatParamsGroup()
    {
        // Index 0 is null on purpose so it falls back to "F0"; with five parameters the labels are
        // F0, Car Anim, reset Labels Up, F3, F4.
        String[] names = {null, "Car Anim", "reset Labels Up"
        };

        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("OGL Float Params");
        cont.addComponent(s);

        Container oglFloatCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        int numFloats = AppSettings.s_oglFloatParams.length;
        // The array is recreated on each build, sized from the current settings array, so it stays
        // parallel to s_oglFloatParams.
        m_oglFloatParams = new TMTextField[numFloats];
        for (int i = 0; i < numFloats; i++)
        {
            Container paramCont = new Container(new BoxLayout(BoxLayout.X_AXIS));
            String name = "F" + i;
            if (i < names.length && names[i] != null)
            {
                name = names[i];
            }
            paramCont.addComponent(getTMLabel(name));
            // Values are shown through String.valueOf, so a float such as 1.5 appears as "1.5" and
            // is read back with Float.valueOf.
            m_oglFloatParams[i] = getTMTextField(String.valueOf(AppSettings.s_oglFloatParams[i]), 5);
            paramCont.addComponent(wrapTextField(m_oglFloatParams[i]));
            oglFloatCont.addComponent(paramCont);
        }

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(oglFloatCont, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }
    
    /**
     * Same layout as the float group, for integer parameters; rows past the six names are labelled
     * "I" plus the index, for example I6 and I7.
     */
    private Container createOGLIntParamsGroup()
    {
        String[] names = {"disable render", "storage size (MB)", "cache size", "profiling type", "profiling field", "pos & fps"
        };

        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("OGL Int Params");
        cont.addComponent(s);

        Container oglIntCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        int numInts = AppSettings.s_oglIntParams.length;
        m_oglIntParams = new TMTextField[numInts];
        for (int i = 0; i < numInts; i++)
        {
            Container paramCont = new Container(new BoxLayout(BoxLayout.X_AXIS));
            String name = "I" + i;
            if (i < names.length && names[i] != null)
            {
                name = names[i];
            }
            paramCont.addComponent(getTMLabel(name));
            m_oglIntParams[i] = getTMTextField(String.valueOf(AppSettings.s_oglIntParams[i]), 2);
            paramCont.addComponent(wrapTextField(m_oglIntParams[i]));
            oglIntCont.addComponent(paramCont);
        }

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(oglIntCont, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }
    
    /**
     * Built only when the quick startup customization is on; it shows whether the periodic handler
     * is running and edits its interval and two test flags, which the "update values" button
     * applies at once.
     */
    private Container createPeriodicCheckGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Periodic Check");
        cont.addComponent(s);

        Container periodicCheckContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        // The status is read only once, when the group is built, so the label does not change
        // while the screen is open.
        m_isPeriodicRuning = new TMLabel("Handler status: " + (m_app.getPeriodicCheckHandler().m_isRuning ? "Runing..." : "Stoped!"));
        periodicCheckContainer.addComponent(m_isPeriodicRuning);   

        // Assigned to the static field, so setPeriodicValues and submitSettingsChange read
        // whichever check box was built last.
        m_isPermissionChanged = new CheckBoxTouch();
        m_isPermissionChanged.setText("set Permission Changed", 2);
        m_isPermissionChanged.setChecked(AppSettings.s_isNeedRestart);

        periodicCheckContainer.addComponent(m_isPermissionChanged);

        
        m_isFackBlock = getCheckBoxTouch("set fake block", AppSettings.s_isUseFakeBlock);
        periodicCheckContainer.addComponent(m_isFackBlock);

        TMLabel intervalLabel = getTMLabel("Interval (sec)");
        periodicCheckContainer.addComponent(intervalLabel);   
        
        // Shows the handler's interval as it is now; setPeriodicValues writes it back only when
        // the button is pressed.
        m_periodicCheckInterval = getTMTextField(String.valueOf(m_app.getPeriodicCheckHandler().m_interval_time), 2);
        periodicCheckContainer.addComponent(m_periodicCheckInterval);
        
        // Command 1028 applies the periodic values immediately, without waiting for the screen to
        // be submitted.
        ExTouchButton updateValues = new ExTouchButton(new Command(null, 1028), this, "SettingScreenBtn2");
        updateValues.setText(2, "update values", 1, 4);
        periodicCheckContainer.addComponent(updateValues);

        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(periodicCheckContainer, "SettingsButtonGroupBox");
        cont.addComponent(groupContainer);

        return cont;
    }

    /**
     * The idle time is kept in milliseconds and shown in seconds, so 30000 appears as "30"; values
     * below a whole second are lost in the display.
     */
    private Container createIdleModeGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Idle Mode");
        cont.addComponent(s);

        Container idleModeContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        TMLabel auto = getTMLabel("Idle time (seconds):");
        idleModeContainer.addComponent(auto);        
        
        m_idleTimeTextField = getTMTextField("" + AppSettings.V_invisibleIdleTime / 1000, 2);
        idleModeContainer.addComponent(wrapTextField(m_idleTimeTextField));  
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(idleModeContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	    

    /**
     * The virtual gateway check box starts from whether the current URL already uses the gateway
     * form; the URL field can be typed into, or filled by picking a server in the combo.
     */
    private Container createNavServerGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Nav Server");
        cont.addComponent(s);

        Container navServerContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        // When checked, submitSettingsChange rewrites the last path segment of the URL, whatever
        // the field holds.
        m_useVirtualGateway = getCheckBoxTouch("Use Virtual Gateway", UrlSelectionScreen.isUsingVirtualGateway(AppSettings.s_navServerUrl));
        navServerContainer.addComponent(m_useVirtualGateway);

        navServerContainer.addComponent(SERVER_POPUP);

        m_navServerUrlTextField = getTMTextField(AppSettings.s_navServerUrl, 0);
        navServerContainer.addComponent(wrapTextField(m_navServerUrlTextField));
        cont.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(navServerContainer, "SettingsButtonGroupBox"));

        return cont;
    }
    
    
    /**
     * Notification and incident simulation flags and their interval; submitSettingsChange calls
     * m_app.simulateNotifications after writing them, so changes take effect when the screen is
     * submitted.
     */
    private Container createNotificationsGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Auto Notifications");
        cont.addComponent(s);

        Container NotificationsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 

        m_simulateNotifications = getCheckBoxTouch("Simulate notifications", AppSettings.s_simulateNotifications);
        NotificationsContainer.addComponent(m_simulateNotifications);

        m_simulateIncidents = getCheckBoxTouch("Simulate Incidents", AppSettings.s_simulateIncidents);
        NotificationsContainer.addComponent(m_simulateIncidents);

        TMLabel auto = getTMLabel("Interval (sec)");
        NotificationsContainer.addComponent(auto);        
        
        m_simulateNotificationInterval = getTMTextField("" + AppSettings.s_simulateNotificationsInterval, 2);
        NotificationsContainer.addComponent(wrapTextField(m_simulateNotificationInterval));   
       
        m_ioroadSimulateEvents = getCheckBoxTouch("Simulate I-On-Road events", AppSettings.s_torvodorSimulateEvents);
        NotificationsContainer.addComponent(m_ioroadSimulateEvents);

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(NotificationsContainer, "SettingsButtonGroupBox");
       
        cont.addComponent(groupContainer);
        
        return cont;
    }	

    /**
     * Scout simulation: a flag, a type combo and the number and distance values, which
     * submitSettingsChange packs into a new SafetyCarsInfo.
     */
    private Container createScoutsGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Scouts");
        cont.addComponent(s);
        
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 
        
        m_simulateScouts = getCheckBoxTouch("Simulate scouts", AppSettings.V_SimulateScouts);
        container.addComponent(m_simulateScouts);
        
        container.addComponent(SCOUTS_TYPE_POPUP);
        
        TMLabel labelName = getTMLabel("Number");
        container.addComponent(labelName);          
        
        // Number and distance are read from the current simulated info; an entry left empty on
        // submit does not keep these values, because a new SafetyCarsInfo is built.
        m_scoutsNumber = getTMTextField("" + AppSettings.V_simulatedScoutsInfo.m_number, 2);
        container.addComponent(wrapTextField(m_scoutsNumber));  
      
        labelName = getTMLabel("Distance (m)");
        container.addComponent(labelName);        
        
        m_scoutsDistance = getTMTextField("" + AppSettings.V_simulatedScoutsInfo.m_distance, 2);
        container.addComponent(wrapTextField(m_scoutsDistance)); 
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	
    
    /**
     * Pedestrian LC distances, edited directly in LCRepository statics, plus two Bluetooth GPS
     * flags.
     */
    private Container createPedLcGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Ped LC");
        cont.addComponent(s);

        Container pedLcContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        TMLabel attachDistLabel = getTMLabel("Ped LC attach distance (m)");
        pedLcContainer.addComponent(attachDistLabel);           
        
        m_LCattachDistTextField = getTMTextField("" + LCRepository.s_PED_ATTACH_DISTANCE, 2);
        pedLcContainer.addComponent(wrapTextField(m_LCattachDistTextField));
        
        TMLabel attachDistJunctLabel = getTMLabel("Ped LC attach distance to junction (m)");
        pedLcContainer.addComponent(attachDistJunctLabel);           
        
        m_LCattachDistJunctTextField = getTMTextField("" + LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION, 2);
        pedLcContainer.addComponent(wrapTextField(m_LCattachDistJunctTextField));        
        
        
        TMLabel detachBuffLabel = getTMLabel("Ped LC detach buffer (m)");
        pedLcContainer.addComponent(detachBuffLabel);           
        
        m_LCdetachBuffTextField = getTMTextField("" + LCRepository.s_PED_DETACH_BUFFER, 2);
        pedLcContainer.addComponent(wrapTextField(m_LCdetachBuffTextField));        
        
        
        m_forceBtGpsCheckBox = getCheckBoxTouch("Force BT GPS", AppSettings.s_forceBtGps);
        pedLcContainer.addComponent(m_forceBtGpsCheckBox);  
        
        m_btSearchAllowComputers = getCheckBoxTouch("BT search computers", AppSettings.s_btSearchAllowComputers);
        pedLcContainer.addComponent(m_btSearchAllowComputers); 

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(pedLcContainer, "SettingsButtonGroupBox");
        cont.addComponent(groupContainer);

        return cont;
    }

    
    /**
     * Tile storage limits; each value is copied into both AppSettings and TilesStorage on submit,
     * and TilesStorage.updateVariables then runs once.
     */
    private Container createTilesGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Tiles");
        cont.addComponent(s);        
        
        Container TemplatesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        // Starts from the static s_showLatLon, not from AppSettings, so its state lasts only as
        // long as the process.
        m_latLonShowCheckBox = getCheckBoxTouch("Show Lan-Lon", s_showLatLon);
        TemplatesContainer.addComponent(m_latLonShowCheckBox);   


        m_storageStatusCheckBox = getCheckBoxTouch("Storage Status", AppSettings.s_tilingStorageStatus);
        TemplatesContainer.addComponent(m_storageStatusCheckBox);   
        
        TMLabel auto = getTMLabel("Storage Size (bytes)");
        TemplatesContainer.addComponent(auto);    

        m_storageSizeTextField = getTMTextField("" + AppSettings.s_tilingStorageSize, 2);
        TemplatesContainer.addComponent(wrapTextField(m_storageSizeTextField));           
 
        TMLabel minStorageSuperTiles = getTMLabel("Min SuperTiles Write");
        TemplatesContainer.addComponent(minStorageSuperTiles);           

        m_storageMinNumOfSuperTilesToWriteTextField = getTMTextField("" + AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite, 2);
        TemplatesContainer.addComponent(wrapTextField(m_storageMinNumOfSuperTilesToWriteTextField)); 
        
        TMLabel minStorageTiles = getTMLabel("Min Tiles Write");
        TemplatesContainer.addComponent(minStorageTiles);           

        m_storageMinNumOfTilesToWriteTextField = getTMTextField("" + AppSettings.s_tilingStorageMinNumOfTilesToWrite, 2);
        TemplatesContainer.addComponent(wrapTextField(m_storageMinNumOfTilesToWriteTextField));   
        
        TMLabel cleanTime = getTMLabel("Clean Interval(sec)");
        TemplatesContainer.addComponent(cleanTime);           

        m_storageCleaningTimeIntervalInSeconds = getTMTextField("" + AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds, 2);
        TemplatesContainer.addComponent(wrapTextField(m_storageCleaningTimeIntervalInSeconds));   

        TMLabel SuperNum = getTMLabel("Max SuperTiles Num");
        TemplatesContainer.addComponent(SuperNum);           
        
        m_storageMaxNumOfSuperTilesTextField = getTMTextField("" + AppSettings.s_tilingStorageMaxNumOfSuperTiles, 2);
        TemplatesContainer.addComponent(wrapTextField(m_storageMaxNumOfSuperTilesTextField));  

        // A second, read-only display of the storage size, taken when the group is built; it does
        // not follow edits made in the field above.
        auto = getTMLabel("Storage Size (bytes)");
        TemplatesContainer.addComponent(auto);    

        TemplatesContainer.addComponent(getTMLabel("" + AppSettings.s_tilingStorageSize));
        
        m_storageDebugStatsCheckBox = getCheckBoxTouch("Storage Statistics", AppSettings.V_showDebugStorageStats);
        TemplatesContainer.addComponent(m_storageDebugStatsCheckBox); 

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(TemplatesContainer, "SettingsButtonGroupBox");
        cont.addComponent(groupContainer);
        
        return cont;
    }	
    
    /**
     * Traffic flags only; all four are written back on submit as they are.
     */
    private Container createTrafficGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Traffic");
        cont.addComponent(s);        
        
        Container TrafficContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));        
        
        m_manualRouteUpdate = getCheckBoxTouch("Manual route update", AppSettings.s_manualRouteUpdate);
        TrafficContainer.addComponent(m_manualRouteUpdate);
        
        m_autoRouteUpdate = getCheckBoxTouch("Automatic route update", AppSettings.s_autoRouteUpdate);
        TrafficContainer.addComponent(m_autoRouteUpdate);
  
        m_DisableTraffic = getCheckBoxTouch("Disable Traffic", AppSettings.s_developDisableTraffic);
        TrafficContainer.addComponent(m_DisableTraffic);

        m_trafficWidgetQuickClose = getCheckBoxTouch("Traffic widget quick close", AppSettings.s_trafficWidgetQuickClose);
        TrafficContainer.addComponent(m_trafficWidgetQuickClose);        
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(TrafficContainer, "SettingsButtonGroupBox");
        cont.addComponent(groupContainer);
        
        return cont;
    }        
    
    /**
     * The auto-start time is parsed on submit and negative values are raised to 0; the country
     * combo switches ISRA_MODE.
     */
    private Container createSearchGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Search");
        cont.addComponent(s);        
        
        Container SearchContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 
        
        TMLabel labelName = getTMLabel("Auto start search (M.S.):");
        SearchContainer.addComponent(labelName);

        m_autoStartSearchTime = getTMTextField("" + AppSettings.s_autoStartSearchTime, 2);
        SearchContainer.addComponent(wrapTextField(m_autoStartSearchTime)); 
        
        SearchContainer.addComponent(COUNTRY_POPUP);

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(SearchContainer, "SettingsButtonGroupBox");
        cont.addComponent(groupContainer);
        
        return cont;
    }        
    
    /**
     * The simple location share check box exists only when SMS is in use, so submitSettingsChange
     * writes it only when it is not null.
     */
    private Container createLocations()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Locations");
        cont.addComponent(s);        
        
        Container LocationsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 
        
        if(AppSettings.V_usingSMS)
        {
            m_useSimpleSms = getCheckBoxTouch("Simple location share", AppSettings.V_usingSimpleSMS);
            LocationsContainer.addComponent(m_useSimpleSms);
        }
        
        TMLabel labelName = getTMLabel("max locs in saved/recent:");
        LocationsContainer.addComponent(labelName);        
        
        m_maxLocsInSavedAndRecent = getTMTextField("" + AppSettings.s_maxLocsInSavedAndRecent, 2);
        LocationsContainer.addComponent(wrapTextField(m_maxLocsInSavedAndRecent));  
        
        labelName = getTMLabel("max locs in received:");
        LocationsContainer.addComponent(labelName);        
        
        m_maxLocsInReceived = getTMTextField("" + AppSettings.s_maxLocsInReceived, 2);
        LocationsContainer.addComponent(wrapTextField(m_maxLocsInReceived));         
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(LocationsContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	

    /**
     * Returns a titled container with two buttons and no group frame around them: 1009 clears RMS
     * and then exits, 1017 deletes the tile storage.
     */
    private Container createRestoreDefaultGroup()
    {
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel title = new TMLabel("Restore To Defaults");
        title.setRTL(false);
        title.setAlignment(Component.LEFT);
        title.setUIID("SettingScreenTitleGroupLabel");  
        container.addComponent(title);

        createNewTouchBtn(container, 1009);
        
        createNewTouchBtn(container, 1017);

        return container; 
}
    
    /**
     * A read-only report of the loaded fonts: name, sizes, ranges, then one entry per cached
     * bitmap font, with characters it cannot draw in red or a notice in blue.
     */
    private Container createFontGroup() 
    {
        TMLabel title = new TMLabel("Font");
        title.setRTL(false);
        title.setAlignment(Component.LEFT);
        title.setUIID("SettingScreenTitleGroupLabel");
        
        // Fonts are kept in fields because styleAndAddComponents applies them to every header and
        // content label made here.
        m_systemFontPlain = new SystemFont(64, 0, 16);
        m_systemFontBold = new SystemFont(64, 1, 16);
        
        Container comp = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        TMLabel fontNameTitle = new TMLabel("Font Name:");
        TMLabel fontName = new TMLabel(TMFont.m_sFontName);
        styleAndAddComponents(comp, fontNameTitle, fontName);
        
        TMLabel fontSizesTitle = new TMLabel("Font Sizes:");
        TMLabel fontSizes = new TMLabel(TMFont.m_sFontSizes);
        styleAndAddComponents(comp, fontSizesTitle, fontSizes);
        
        TMLabel fontRangesTitle = new TMLabel("Font Ranges: ");
        TMLabel fontRanges = new TMLabel(TMFont.m_sRangeNames);
        styleAndAddComponents(comp, fontRangesTitle, fontRanges);
        
        // Every value in the bitmap cache is cast to TMFont, so the cache must hold only TMFont
        // entries for this loop to work.
        Enumeration items = Font.bitmapCache.elements();
        String unSuppotredChars;
        int fgColor;
        int n = 1;
        while (items.hasMoreElements())
        {
            TMFont f = (TMFont)items.nextElement();
            
            TMLabel fontSizeAndStyle = new TMLabel(n + ") " + f.getId());
            // A null unsupported-character string means the font covers everything; any other
            // value is listed as it is.
            if (f.m_unsupportedChars != null)
            {
                unSuppotredChars = f.m_unsupportedChars;
                fgColor = 0xff0000;
            }
            else
            {
                unSuppotredChars = "All chars are supported";
                fgColor = 0x0000ff;
            }
            
            TMLabel supportedChars = new TMLabel(unSuppotredChars);
            styleAndAddComponents(comp, fontSizeAndStyle, supportedChars);
            // The colour is set after the label is added, which still takes effect because it
            // changes the same style object.
            supportedChars.getStyle().setFgColor(fgColor);
            n++;
        }
         
        
        return TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(comp, "SettingsButtonGroupBox");
    }
    
    /**
     * Adds a header and content pair in that order, with a bold header and plain content; the
     * ticker lets long content scroll rather than be cut off.
     */
    private void styleAndAddComponents(Container container, TMLabel header, TMLabel content)
    {
        header.setUIID("DeveloperScreenLabelName");
        header.getSelectedStyle().setFont(m_systemFontBold);
        header.getUnselectedStyle().setFont(m_systemFontBold);
        header.setFocusable(true);
        header.setRTL(false);
        
        content.setUIID("DeveloperScreenLabelName");
        content.getSelectedStyle().setFont(m_systemFontPlain);
        content.getUnselectedStyle().setFont(m_systemFontPlain);
        
        content.setFocusable(true);
        content.setRTL(false);
        content.setTickerEnabled(true);
        
        container.addComponent(header);
        container.addComponent(content);
    }
    
    /**
     * Logger user name, level and method can be edited; the two buffer sizes are shown as labels
     * only.
     */
    private Container createLoggerGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Logger");
        cont.addComponent(s);
        
        Container loggerContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 

        TMLabel labelName = getTMLabel("User Name");
        loggerContainer.addComponent(labelName); 
        
        m_userName = getTMTextField(AppSettings.s_userName, 0);
        loggerContainer.addComponent(wrapTextField(m_userName)); 
        
        loggerContainer.addComponent(LOGGER_LEVEL_POPUP);  
        
        loggerContainer.addComponent(LOGGER_METHOD_POPUP);

        labelName = getTMLabel("Logger Buffer Size");
        loggerContainer.addComponent(labelName); 
        
        // This field is not added to loggerContainer; the label on the next line displays the
        // value, and submit parses the field's unchanged text back into V_loggerBuffSize.
        m_loggerBufferSize = getTMTextField(String.valueOf(AppSettings.V_loggerBuffSize), 2);
        loggerContainer.addComponent(getTMLabel(String.valueOf(AppSettings.V_loggerBuffSize)));

        labelName = getTMLabel("Logger HTTP Buffer Size");
        loggerContainer.addComponent(labelName); 
        
        m_loggerHTTPBufferSize = getTMTextField(String.valueOf(AppSettings.V_loggerHttpBuffSize), 2);
        loggerContainer.addComponent(getTMLabel(String.valueOf(AppSettings.V_loggerHttpBuffSize)));
        
        m_logGPS = getCheckBoxTouch("Log GPS", AppSettings.s_logGPSData);
        loggerContainer.addComponent(m_logGPS); 

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(loggerContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }    
    
    /**
     * One numeric field for the repository maximum size, parsed on submit with no guard.
     */
    private Container createRepositoryMaxSizeGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Repository MAX Size");
        cont.addComponent(s);
        
        Container repositoryMaxSizeContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        m_repositoryMaxSize = getTMTextField("" + AppSettings.s_repositoryMaxSize, 2);
        repositoryMaxSizeContainer.addComponent(wrapTextField(m_repositoryMaxSize)); 

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(repositoryMaxSizeContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }    
    
    /**
     * Command 1024 flips the LWUIT memory debug flag each time the button is pressed.
     */
    private Container createMemoryGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Print memory");
        cont.addComponent(s);
        
        ExTouchButton memoryBtn = new ExTouchButton(new Command(null, 1024), this, "SettingScreenBtn2");
        memoryBtn.setText(2, "print memory", 1, 4);
        cont.addComponent(memoryBtn);
        
        return cont;
    }
    
    /**
     * Two flags: sending reports immediately, and running the details action test.
     */
    private Container createAuditGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Audit");
        cont.addComponent(s);

        Container reportsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_ForceSendAuditImmidiately = getCheckBoxTouch("Send immediately", DynamicReport.s_ForceSendReportImmidiately);
        reportsContainer.addComponent(m_ForceSendAuditImmidiately);

        TMLabel labelName = getTMLabel("Test Details Actions and Audit:");
        reportsContainer.addComponent(labelName);

        m_TestDetailsActions = getCheckBoxTouch("Do Test", AppSettings.V_TestDetailsActions);
        reportsContainer.addComponent(m_TestDetailsActions);

        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(reportsContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);

        return cont;
    }    
    
    /**
     * Holds only the demo speed combo created in createPopup.
     */
    private Container createDemoModeGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Demo Mode");
        cont.addComponent(s);
        
        Container demoModeContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 

        demoModeContainer.addComponent(DEMO_MODE_POPUP); 
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(demoModeContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	
    
    /**
     * Colours, widths and alpha values for the route and maneuver lines, shown as decimal integers
     * and parsed on submit with no guard.
     */
    private Container createRenderStyleGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Render style");
        cont.addComponent(s);
        
        Container renderStyleContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 

        TMLabel labelName = getTMLabel("Route line color:");
        renderStyleContainer.addComponent(labelName);        
        
        m_routeColourTextField = getTMTextField("" + Route.s_routeColour, 2);
        renderStyleContainer.addComponent(wrapTextField(m_routeColourTextField));
        
        labelName = getTMLabel("Route line width:");
        renderStyleContainer.addComponent(labelName);        
        
        m_routeWidthTextField = getTMTextField("" + Route.s_routeWidth, 2);
        renderStyleContainer.addComponent(wrapTextField(m_routeWidthTextField));        
        
        labelName = getTMLabel("Route line alpha:");
        renderStyleContainer.addComponent(labelName);        
        
        m_routeAlphaTextField = getTMTextField("" + Route.s_routeAlpha, 2);
        renderStyleContainer.addComponent(wrapTextField(m_routeAlphaTextField));      
        
        labelName = getTMLabel("Maneuver line color:");
        renderStyleContainer.addComponent(labelName);        
        
        m_maneuverColourTextField = getTMTextField("" + TilingEngine.s_maneuverColour, 2);
        renderStyleContainer.addComponent(wrapTextField(m_maneuverColourTextField));
        
        labelName = getTMLabel("Maneuver line width");
        renderStyleContainer.addComponent(labelName);        
        
        m_maneuverWidthTextField = getTMTextField("" + TilingEngine.s_maneuverWidth, 2);
        renderStyleContainer.addComponent(wrapTextField(m_maneuverWidthTextField)); 
        
        labelName = getTMLabel("Maneuver line alpha:");
        renderStyleContainer.addComponent(labelName);        
        
        m_maneuverAlphaTextField = getTMTextField("" + TilingEngine.s_maneuverAlpha, 2);
        renderStyleContainer.addComponent(wrapTextField(m_maneuverAlphaTextField));         
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(renderStyleContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	
    
      /**
       * Both timeouts are kept in milliseconds and shown in seconds: 5500 appears as "5" and, once
       * submitted, is stored as 5000.
       */
      private Container createAdvertiseGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Advertise Settings");
        cont.addComponent(s);
        
        Container advContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 

        TMLabel labelName = getTMLabel("Impression Reports Timeout:");
        advContainer.addComponent(labelName);        
        
        m_advertiseImpressionReportsTimeout = getTMTextField("" + (AppSettings.V_advertiseImpressionClickThroughReportTimeout / 1000), 2);
        advContainer.addComponent(wrapTextField(m_advertiseImpressionReportsTimeout));        
        
        labelName = getTMLabel("Action Reports Timeout:");
        advContainer.addComponent(labelName);        
        
        m_advertiseActionReportsTimeout = getTMTextField("" + (AppSettings.V_advertiseActionReportTimeout / 1000), 2);
        advContainer.addComponent(wrapTextField(m_advertiseActionReportsTimeout));   
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(advContainer, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	
      
    /**
     * Voice theme dummies flag and report timeout, in seconds on screen; the two buttons open
     * sound test screens through commands 1026 and 1027.
     */
    private Container createVoiceThemesGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Voice Themes Settings");
        cont.addComponent(s);
        
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));        
        
        m_useVoiceThemesDummies = getCheckBoxTouch("Use Dummies", AppSettings.V_usingVoiceThemesDummies);
        container.addComponent(m_useVoiceThemesDummies);
        
        TMLabel labelName = getTMLabel("Voice Themes Reports Timeout:");
        container.addComponent(labelName);        
        
        m_VoiceThemesReportsTimeout = getTMTextField("" + (AppSettings.V_voiceThemesReportsTimeout / 1000), 2);
        container.addComponent(wrapTextField(m_VoiceThemesReportsTimeout));  
     
        ExTouchButton touchBtn = new ExTouchButton(new Command(null, 1026), this, "SettingScreenBtn");
        touchBtn.setText(2, "Free Sounds", 1, 1);
        touchBtn.setContentFromStyle(4);
        container.addComponent(touchBtn);
        
        touchBtn = new ExTouchButton(new Command(null, 1027), this, "SettingScreenBtn");
        touchBtn.setText(2, "Instructions Sounds", 1, 1);
        touchBtn.setContentFromStyle(4);
        container.addComponent(touchBtn);
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }         
      
    
      /**
       * Speed limit decrease, US sign flag, speed calculation combo and turn probability factor;
       * the combo is built here rather than in createPopup.
       */
      private Container createNavigationGroup()
    {
        Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel s = getGroupTitle("Navigation Settings");
        cont.addComponent(s);
        
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS)); 
        
        TMLabel labelName = getTMLabel("Speed Limit Decrease:");
        container.addComponent(labelName);        
        
        m_speedLimitDecrease = getTMTextField("" + (AppSettings.V_speedLimitDecrease), 2);
        container.addComponent(wrapTextField(m_speedLimitDecrease)); 
        
        m_forceUSSpeedLimitSign = getCheckBoxTouch("Force US speed limit sign", AppSettings.V_forceUSSpeedLimitSign);
        container.addComponent(m_forceUSSpeedLimitSign); 
        
        m_currentSpeedCalculationType = createMultiOptionPopupCurrentSpeed();
        container.addComponent(m_currentSpeedCalculationType);
        
        labelName = getTMLabel("Turn Prob. Factor:");
        container.addComponent(labelName);        
        
        m_turnProbabilityFactor = getTMTextField("" + (AppSettings.s_turnProbabilityFactor), 2);
        container.addComponent(wrapTextField(m_turnProbabilityFactor));         
        
        Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox");

        cont.addComponent(groupContainer);
        
        return cont;
    }	
    
    /**
     * Opens one group on a new sub-screen with its own back command; the container is moved out of
     * any earlier parent each time, so the same group can be reopened.
     */
    private void showGroup(String name)
    {
        Container cont = (Container)m_groups.get(name);
        // An LWUIT component can have only one parent, so the container is detached from its
        // earlier sub-screen before it is added to the new pane.
        if (cont.getParent() != null)
            cont.getParent().removeComponent(cont);
        
        Container pane= new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        pane.addComponent(cont);
        pane.setRTL(false);
        
        // Command 1023 only pops the sub-screen; the values edited there stay in the widgets until
        // this screen is submitted.
        TMCommand cmdBack = new TMCommand(null, 1023);
        cmdBack.setActionListener(this);
        
        // A new screen is built on every visit; the previous one is simply replaced in
        // m_screenGroup.
        m_screenGroup = new BaseScreen(Polaris.getInstance(), 513);
        m_screenGroup.setUIID("SettingScreen");
        m_screenGroup.setContentPane(pane);
        m_screenGroup.setTitle(name, cmdBack);
        m_screenGroup.show();
    }
    
    /**
     * Handles every button and title command on this screen and its sub-screens, and consumes the
     * event for each id it knows; unknown ids return early and leave the event unconsumed.
     */
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.isConsumed())
            return;
            
        boolean on = true;
        switch (evt.getCommand().getId())
        {
            // Settings are submitted before the exit, so the values are already stored when
            // exitImmediate runs.
            case 1007:
                submitSettingsChange();
                m_app.exitImmediate(false);
                break;
    
            case 1008:
                submitSettingsChange();
                ScreenManager.pop(true);
                break;
                
            case 1023:
                ScreenManager.pop(true);
                break;
                
            // The command name is the group name given to addGroup, which is how the button maps
            // back to its container.
            case 1022:
                showGroup(evt.getCommand().getCommandName());
                break;
                
            // The dialog closes itself after 2000 ms, and dialogClosed then exits the app, so the
            // cleared RMS is not used by this process again.
            case 1009:
                m_app.deleteRMS(true);
                m_rmsClearedDlg = new TMDialog("RMS cleared", false);
                m_rmsClearedDlg.addDialogListener(this);
                m_rmsClearedDlg.setTimeout(2000);
                m_rmsClearedDlg.showPacked();
                break;
                
            case 1025:
                m_app.getOGLMap().clearTilesStorage();
                break;
                
            // on is always true here, so the expression switches DEBUG_MEMORY: true becomes false
            // and false becomes true.
            case 1024:
                LWUITImplementation.DEBUG_MEMORY = LWUITImplementation.DEBUG_MEMORY ? false : on;
                break;
      
            case 1026:
                processFreeSoundsCmd();
                break;

            case 1027:
                processInstructionsSoundsCmd();
                break;
                
                
            case 1016:
                TMDialog.show(Translator.getText(1005), false);
                break;
                
            case 1028:
                setPeriodicValues();
                break;
                
            // When deletion returns at once, completion is reported straight away; otherwise a
            // cancellable wait dialog is shown before deletion starts, and doRun closes it when
            // the storage reports completion.
            case 1017:  
                if (TilesStorage.getTilesStorage(m_app).isDeletionOfAllStorageReturnsImmediately())
                {
                    TilesStorage.getTilesStorage(m_app).deleteStorage(this, 0L);
                    onTileDeletionFinished(true);
                }
                else
                {
                    // The cancel command comes back here as id 1018 through the dialog's command
                    // listener.
                    Command cancelCommand = new Command(Translator.getText(1444), 1018);
                    TMDialog waitForMapsResetDialog = new TMDialog(Translator.getText(880), null, cancelCommand);
                    waitForMapsResetDialog.setCommandListener(this);
                    waitForMapsResetDialog.showPacked();
                    
                    TilesStorage.getTilesStorage(m_app).deleteStorage(this, 0L);
                }
                break;  
                
            // Closes the wait dialog and asks the storage to stop; doRun may still run later if
            // the storage reports completion.
            case 1018:
                ScreenManager.disposeDialog();
                TilesStorage.getTilesStorage(m_app).cancelDelete();
                break;
                
            case 1020:
                break;
                
            case 1029:
                // The radius comes from the field each time; text that is not a number, such as an
                // empty field, is reported like the other pre fetch errors.
                try
                {
                    oglMapPreFecth(Integer.parseInt(m_oglMapPreFetchRadius.getText()), true);
                }
                catch (NumberFormatException e)
                {
                    TMDialog.show("Invalid pre fetch radius!", false);
                }
                break;

            // Returning without consume lets unhandled commands reach other listeners.
            default:
                return;
        }
        
        
        
        evt.consume();
    }

    /**
     * Applies the periodic check test values right away: both flags go to AppSettings, the fake
     * block state goes to the app, and the interval goes straight to the handler.
     */
    private void setPeriodicValues()
    {
        AppSettings.s_isNeedRestart = m_isPermissionChanged.isChecked();
        AppSettings.s_isUseFakeBlock = m_isFackBlock.isChecked();
        // The check box state is passed to the app along with a fixed mode value, so the blocking
        // takes effect without a restart.
        m_app.setQuickStartupBlockingState((byte) 1, m_isFackBlock.isChecked());
        
        String intervalText = m_periodicCheckInterval.getText();
        int oldVal;
        oldVal = m_app.getPeriodicCheckHandler().m_interval_time;
        // An empty field keeps the current interval; non-numeric text throws before the
        // assignment, and the catch writes back the old value, so "abc" leaves, say, 60 as 60.
        if (!intervalText.equals(""))
        {
            try 
            { 
                m_app.getPeriodicCheckHandler().m_interval_time = Integer.parseInt(intervalText); 
            }
            catch (Exception e) 
            {
                m_app.getPeriodicCheckHandler().m_interval_time = oldVal; 
            }
        }
    }

    // the completion is handled by doRun (id 0) through the UI thread
    public void onTileDeletionFinished(boolean allTilesDeleted)
    {
        // The result is boxed so it can travel as refData to doRun; the call waits until the UI
        // thread has run it.
        Boolean param = new Boolean(allTilesDeleted);
        m_app.callSeriallyAndWaitSafe(new TMRunnable(0, this, param));
    }
    
    /**
     * Copies every widget back into the settings statics and engines. Flags written before the
     * lock come first; the rest is written under AppSettings.m_rmsLock; notification simulation
     * restarts after the lock is released. Fields parsed without a try throw NumberFormatException
     * on text that is not a number, which leaves earlier writes in place and skips the later ones.
     */
    protected void submitSettingsChange()
    {
        s_showLatLon = m_latLonShowCheckBox.isChecked();
        
        // This check box is never created in the builders, so the guard is what keeps the line
        // from failing.
        if (m_debugWp7Images != null)
        {
            Params.DEBUG_WP7_IMAGES = m_debugWp7Images.isChecked();
        }
        
        AppSettings.V_accessDevInNavigation = m_showDevInNavOptions.isChecked();
        AppSettings.V_SimulateScouts = m_simulateScouts.isChecked();
        // A new object replaces the stored one, so a scouts field left empty or not numeric falls
        // back to the value from the SafetyCarsInfo constructor, not to the earlier setting.
        SafetyCarsInfo safetyCarsInfo = new SafetyCarsInfo();
        // Reverses the +1 made when the combo was built: index 0 ("Unknown") gives type -1.
        safetyCarsInfo.m_type = SCOUTS_TYPE_POPUP.getSelectedIndex() - 1;
        {
            String currentValue = m_scoutsNumber.getText();
            if (!currentValue.equals(""))
            {
                try { safetyCarsInfo.m_number = Integer.parseInt(currentValue); } catch (Exception e) {}
            }
            
            currentValue = m_scoutsDistance.getText();
            if (!currentValue.equals(""))
            {
                try { safetyCarsInfo.m_distance = Integer.parseInt(currentValue); } catch (Exception e) {}
            }
        }
        AppSettings.V_simulatedScoutsInfo = safetyCarsInfo;
        
        
        if (m_useSimpleSms != null)
        { 
            AppSettings.V_usingSimpleSMS = m_useSimpleSms.isChecked();
        }

        if (m_TestDetailsActions != null)
        { 
            AppSettings.V_TestDetailsActions = m_TestDetailsActions.isChecked();
        }

        if (m_ForceSendAuditImmidiately != null)
        {
            DynamicReport.s_ForceSendReportImmidiately = m_ForceSendAuditImmidiately.isChecked();
        }

        AppSettings.V_usingVoiceThemesDummies = m_useVoiceThemesDummies.isChecked();        
        

        // Storage, location, rendering, map, logger and OGL values are written inside this lock,
        // so other code that takes m_rmsLock does not see a partly applied set.
        synchronized (AppSettings.m_rmsLock)
        {
            AppSettings.s_forceBtGps = m_forceBtGpsCheckBox.isChecked();
            AppSettings.s_btSearchAllowComputers = m_btSearchAllowComputers.isChecked();
            
            String storageSizeStr = m_storageSizeTextField.getText();
            if (!storageSizeStr.equals(""))
            {
                // Each storage value is copied into the TilesStorage static as well, but only
                // after a successful parse; a bad entry leaves both the AppSettings and the
                // TilesStorage values unchanged.
                try{AppSettings.s_tilingStorageSize = Integer.parseInt(storageSizeStr); TilesStorage.s_maxStorageSize = AppSettings.s_tilingStorageSize;} catch(Exception e){}
            }

            String attDistStr = m_LCattachDistTextField.getText();            
            if (!attDistStr.equals(""))
            {
                try{LCRepository.s_PED_ATTACH_DISTANCE = Integer.parseInt(attDistStr);} catch(Exception e){}
            }       
            
            String detDistStr = m_LCdetachBuffTextField.getText();            
            if (!detDistStr.equals(""))
            {
                try{LCRepository.s_PED_DETACH_BUFFER = Integer.parseInt(detDistStr);} catch(Exception e){}
            }              
            
            String detDistJunctStr = m_LCattachDistJunctTextField.getText();            
            if (!detDistJunctStr.equals(""))
            {
                try{LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION = Integer.parseInt(detDistJunctStr);} catch(Exception e){}
            }              
            
            
            String currentValue = m_storageMinNumOfSuperTilesToWriteTextField.getText();
            if (!currentValue.equals(""))
            {
                try{AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite = Integer.parseInt(currentValue); TilesStorage.s_minNumOfSuperTilesToWrite = AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite;} catch(Exception e){}
            }
            
            currentValue = m_storageMinNumOfTilesToWriteTextField.getText();
            if (!currentValue.equals(""))
            {
                try{ AppSettings.s_tilingStorageMinNumOfTilesToWrite = Integer.parseInt(currentValue); TilesStorage.s_minNumOfTilesToWrite = AppSettings.s_tilingStorageMinNumOfTilesToWrite;} catch(Exception e){}
            }
            
            currentValue = m_storageCleaningTimeIntervalInSeconds.getText();
            if (!currentValue.equals(""))
            {
                // The screen holds seconds while TilesStorage holds milliseconds: 60 becomes
                // 60000.
                try{AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds = Integer.parseInt(currentValue); TilesStorage.s_storageCleaningTimeInterval = AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds * 1000;} catch(Exception e){}
            }
            
            currentValue = m_storageMaxNumOfSuperTilesTextField.getText();
            if (!currentValue.equals(""))
            {
                try{AppSettings.s_tilingStorageMaxNumOfSuperTiles = Integer.parseInt(currentValue); TilesStorage.s_maxNumOfSuperTiles = AppSettings.s_tilingStorageMaxNumOfSuperTiles;} catch(Exception e){}
            }            
            // Runs once after all storage statics are set, so it sees the full new set of values.
            TilesStorage.updateVariables();
            
            AppSettings.V_showDebugStorageStats = m_storageDebugStatsCheckBox.isChecked();
            
            AppSettings.s_tilingStorageStatus = m_storageStatusCheckBox.isChecked();
            m_app.getTilingEngine().setStorageStatus(AppSettings.s_tilingStorageStatus);
            
            AppSettings.s_manualRouteUpdate = m_manualRouteUpdate.isChecked();
            AppSettings.s_autoRouteUpdate = m_autoRouteUpdate.isChecked();
            
            
            // A negative time is raised to 0; for example -5 is stored as 0. Empty text throws
            // here.
            AppSettings.s_autoStartSearchTime = Integer.parseInt(m_autoStartSearchTime.getText());
            if (AppSettings.s_autoStartSearchTime < 0)
            {
               AppSettings.s_autoStartSearchTime = 0;
            }
            
            // Each limit is written to AppSettings and to the live location repository, so the
            // change applies without a restart.
            AppSettings.s_maxLocsInSavedAndRecent = Integer.parseInt(m_maxLocsInSavedAndRecent.getText());
            m_app.m_locationRepository.m_maxLocsInSavedAndRecent = AppSettings.s_maxLocsInSavedAndRecent;
            AppSettings.s_maxLocsInReceived = Integer.parseInt(m_maxLocsInReceived.getText());
            m_app.m_locationRepository.m_maxLocsInReceived = AppSettings.s_maxLocsInReceived;
            
            Route.s_routeColour = Integer.parseInt(m_routeColourTextField.getText());
            Route.s_routeWidth = Integer.parseInt(m_routeWidthTextField.getText());
            Route.s_routeAlpha = Integer.parseInt(m_routeAlphaTextField.getText());
            
            TilingEngine.s_maneuverColour = Integer.parseInt(m_maneuverColourTextField.getText());
            TilingEngine.s_maneuverWidth = Integer.parseInt(m_maneuverWidthTextField.getText());
            TilingEngine.s_maneuverAlpha = Integer.parseInt(m_maneuverAlphaTextField.getText());
            
            
            // The URL is read from the field, which the server combo may have filled through
            // selectionChanged.
            String navServUrlString = m_navServerUrlTextField.getText();
            
            if (m_useVirtualGateway.isChecked())
            {
                // replace everything after the last '/' with the virtual gateway suffix
                navServUrlString = navServUrlString.substring(0, navServUrlString.lastIndexOf('/') + 1) + "redirect";
            }
                        
            if (!navServUrlString.equals(AppSettings.s_navServerUrl))
            {
                AppSettings.s_navServerUrl = navServUrlString;
                AppSettings.s_rmsID = -1L;
                m_app.initNetworkManager();
            }
            
            // Map keeps squared radii; a radius of 20 stores 400, and the squares are recomputed
            // only when the value has changed.
            int tapRadius = Integer.parseInt(m_tapRadius.getText());
            if (tapRadius != AppSettings.V_mapTapRadius)
            {
                Map.m_tapRadiusSquare = tapRadius * tapRadius;
                AppSettings.V_mapTapRadius = tapRadius;
            }
            
            int mapSelectionListRadius = Integer.parseInt(m_mapSelectionListRadius.getText());
            if (mapSelectionListRadius != AppSettings.V_mapSelectionListRadius)
            {
                Map.m_selectionListSquareRadius = mapSelectionListRadius * mapSelectionListRadius;
                AppSettings.V_mapSelectionListRadius = mapSelectionListRadius;
            }

            int mapUseSelectionListRadius = Integer.parseInt(m_mapUseSelectionListRadius.getText());
            if (mapUseSelectionListRadius != AppSettings.V_mapUseSelectionListRadius)
            {
                Map.m_useSelectionListSquareRadius = mapUseSelectionListRadius * mapUseSelectionListRadius;
                AppSettings.V_mapUseSelectionListRadius = mapUseSelectionListRadius;
            }
            
            
            int mapObjWithinListRadius = Integer.parseInt(m_mapObjWithinListRadius.getText());
            if (mapObjWithinListRadius != AppSettings.V_mapObjWithinListRadius)
            {
                Map.m_mapObjWithinListSquareRadius = mapObjWithinListRadius * mapObjWithinListRadius;
                AppSettings.V_mapObjWithinListRadius = mapObjWithinListRadius;
            }
            
            
            AppSettings.V_mapTapDuration = Integer.parseInt(m_mapTapDuration.getText());
            AppSettings.V_mapTapTimeOut  = Integer.parseInt(m_mapTapTimeOut.getText());
            AppSettings.V_mapZoomDuration = Integer.parseInt(m_mapZoomDuration.getText());
            
            // The map time values above and this size are parsed with no guard and stored as they
            // are.
            AppSettings.s_repositoryMaxSize = Integer.parseInt(m_repositoryMaxSize.getText());
            
            AppSettings.s_developDisableTraffic = m_DisableTraffic.isChecked();
            AppSettings.s_trafficWidgetQuickClose = m_trafficWidgetQuickClose.isChecked();
            
            AppSettings.s_logGPSData = m_logGPS.isChecked();
            // The new flag is passed to the position engine at once, so GPS logging starts or
            // stops without a restart.
            m_app.m_posEngine.logGpsData(AppSettings.s_logGPSData);
            
            AppSettings.s_userName = m_userName.getText();
            
            AppSettings.V_loggerBuffSize = Integer.parseInt(m_loggerBufferSize.getText());
            AppSettings.V_loggerHttpBuffSize = Integer.parseInt(m_loggerHTTPBufferSize.getText());

            // Index 0 ("ISRAEL") turns ISRA_MODE on; index 1 turns it off.
            int selectedIndex = COUNTRY_POPUP.getSelectedIndex();         
            Params.ISRA_MODE = (selectedIndex == 0);
            
            // The level is applied to UserConst at once, and the method through the app, so
            // logging changes take effect immediately.
            AppSettings.s_loggerLevel = LOGGER_LEVEL_POPUP.getSelectedIndex();
            UserConst.setLogLevel(AppSettings.s_loggerLevel);
            
            AppSettings.s_loggerMethod = LOGGER_METHOD_POPUP.getSelectedIndex();
            m_app.setLoggerMethod();            
            
            // Turns the index back into a percentage: index 3 gives (3 + 1) * 25 = 100.
            int speed = (DEMO_MODE_POPUP.getSelectedIndex() + 1) * 25;
            
            DemoGPSReader.s_demoSpeedLevel = speed; 
            
            // Marks the settings as needing a save; the writes that follow are still inside the
            // lock.
            AppSettings.m_bNeedSave = true;
            
            AppSettings.s_simulateNotifications = m_simulateNotifications.isChecked();
            AppSettings.s_simulateIncidents = m_simulateIncidents.isChecked();
            AppSettings.s_torvodorSimulateEvents = m_ioroadSimulateEvents.isChecked();
            
            if (m_debugOGL != null)
            {
                AppSettings.s_debugOgl = m_debugOGL.isChecked();
            }
            if (m_profilingOGL != null)
            {
                AppSettings.s_profilingOgl = m_profilingOGL.isChecked();
            }
            
            // Writes through an alias of the settings array, so values change in place; a bad
            // entry throws partway and leaves the earlier indices already updated.
            float[] oglFloatParams = AppSettings.s_oglFloatParams;
            for (int i = 0; i < oglFloatParams.length; i++)
            {
                oglFloatParams[i] = Float.valueOf(m_oglFloatParams[i].getText());
            }
            int[] oglIntParams = AppSettings.s_oglIntParams;
            for (int i = 0; i < oglIntParams.length; i++)
            {
                oglIntParams[i] = Integer.valueOf(m_oglIntParams[i].getText());
            }

            // These widgets exist only when the periodic check group was built; without it the
            // stored flags keep their values.
            if (m_isPermissionChanged != null)
            {
                AppSettings.s_isNeedRestart = m_isPermissionChanged.isChecked();
            }
            
            if (m_isFackBlock != null)
            {
                AppSettings.s_isUseFakeBlock = m_isFackBlock.isChecked();
            }
            
            // An empty or invalid interval keeps the current value, as with the scouts fields.
            currentValue = m_simulateNotificationInterval.getText();
            if (!currentValue.equals(""))
            {
                try { AppSettings.s_simulateNotificationsInterval = Integer.parseInt(currentValue); } catch (Exception e) { /* the old value will remain */}
            }
            
            // Seconds on screen become milliseconds in storage; bad text leaves the stored timeout
            // unchanged.
            try
            {
                int advertiseImpressionReportsTimeout = Integer.parseInt(m_advertiseImpressionReportsTimeout.getText());
                AppSettings.V_advertiseImpressionClickThroughReportTimeout = (advertiseImpressionReportsTimeout * 1000);
            }
            catch (Exception ex)
            {
                // do nothing
            }
            
            try
            {
                int advertiseActionReportsTimeout = Integer.parseInt(m_advertiseActionReportsTimeout.getText());   
                AppSettings.V_advertiseActionReportTimeout = (advertiseActionReportsTimeout * 1000);
            }
            catch (Exception ex)
            {
                // do nothing
            }
            
            try
            {
                int voiceThemesReportsTimeout = Integer.parseInt(m_VoiceThemesReportsTimeout.getText());
                AppSettings.V_voiceThemesReportsTimeout = voiceThemesReportsTimeout * 1000;
            }
            catch (Exception ex)
            {
                // do nothing
            }
            
            // This field is never created in the builders, so the streaming URL is left unchanged
            // here.
            if (m_httpStreamingUrl != null)
            {
                AppSettings.s_httpStreamingUrl = m_httpStreamingUrl.getText();
            }
            
            try
            {
                AppSettings.V_speedLimitDecrease = Integer.parseInt(m_speedLimitDecrease.getText());
            }
            catch (Exception ex)
            {
                // do nothing
            }
            
            AppSettings.V_currentSpeedCalculationType = m_currentSpeedCalculationType.getSelectedIndex();
            AppSettings.V_forceUSSpeedLimitSign = m_forceUSSpeedLimitSign.isChecked();
            
            
            // The factor is pushed into UserConst only when it parses; otherwise both values stay
            // as they were.
            try
            {
                AppSettings.s_turnProbabilityFactor = Integer.parseInt(m_turnProbabilityFactor.getText());
                UserConst.setTurnProbabilityFactor(AppSettings.s_turnProbabilityFactor);
            }
            catch (Exception ex)
            {
                // do nothing
            }
            
            
        }
        
        // Runs after the lock is released and after the new simulation flags and interval have
        // been stored.
        m_app.simulateNotifications();
    }
    
    /**
     * Tells the two dialogs apart by identity: closing the RMS notice exits the app, and
     * confirming the Wi-Fi warning starts the pre-fetch without asking again.
     */
    public void dialogClosed(TMDialog dialog, Command command)
    {
        if (dialog == m_rmsClearedDlg)
        {
            m_rmsClearedDlg = null;
            m_app.exitImmediate(true);
        }
        else if (dialog == m_wifiWarnDlg)
        {
            m_wifiWarnDlg = null;
            // Only dialog command 1 counts as confirmation; any other command drops the pre-fetch.
            if (command == TMDialog.getDialogCommand(1))
            {
                // Reads the radius field again and skips the Wi-Fi check, so the warning does not
                // open a second time.
                oglMapPreFecth(Integer.parseInt(m_oglMapPreFetchRadius.getText()), false);
            }
        }
    }
    
    public void dialogOpened(TMDialog dialog)
    {
        // do nothing        
    }

    /**
     * Every text field here is left-to-right, editable and left-aligned; the constraint is passed
     * straight to the field.
     */
    private TMTextField getTMTextField(String text, int constraint)
    {
        TMTextField textField = new TMTextField(text);
        textField.setRTL(false);
        textField.setUseEllipsisAttEndOfText(false);
        textField.setDisplayInputMode(false);
        textField.setAlignment(Component.LEFT);
        textField.setConstraint(constraint);
        textField.setUIID("DeveloperScreenTextAreaInnerText");
        textField.setEditable(true);
        
        return textField;
    }
    
    /**
     * Wraps a field in a flow container with the developer text area style.
     */
    private Container wrapTextField(TMTextField textField)
    {
        Container textAreaCont = new Container(new FlowLayout(1));
        textAreaCont.setUIID("DeveloperScreenTextArea");
        textAreaCont.addComponent(textField);
        return textAreaCont;
    }

    /**
     * Check boxes get the settings check box style and start in the given state.
     */
    private CheckBoxTouch getCheckBoxTouch(String text, boolean selectBit)
    {
        CheckBoxTouch checkBox = new CheckBoxTouch("SettingScreenChkBox");
        checkBox.setRTL(false);
        checkBox.setText(text, 2);
        checkBox.setChecked(selectBit);
        return checkBox;
    }
    
    private TMLabel getTMLabel(String string)
    {
        TMLabel labelName = new TMLabel(string);
        labelName.setRTL(false);
        labelName.setUIID("DeveloperScreenLabelName");
        return labelName;
    }
    
    /**
     * Builds and adds a button only for the ids listed in the switch; any other id adds nothing
     * and returns null.
     */
    private ExTouchButton createNewTouchBtn(Container cont, int cmdID)
    {
        String styleName = "SettingScreenBtn2";
        ExTouchButton touchBtn = null;
        String text = null;
        switch (cmdID)
        {
            case 1009:
                touchBtn = new ExTouchButton(new Command(null, 1009), this, styleName);
                text = "Clear RMS";
                break;

            case 1016:
                touchBtn = new ExTouchButton(new Command(null, 1016), this, styleName);
                text = "Restore Default";
                break;
            case 1017:
                touchBtn = new ExTouchButton(new Command(null, 1017), this, styleName);
                text = Translator.getText(809);
                break;
        }
        
        if (touchBtn != null)
        {
            touchBtn.setRTL(false);
            touchBtn.setText(2, text, 1, 4);
            cont.addComponent(touchBtn);
        }
        
        return touchBtn; 
    }
    
    /**
     * Called on the UI thread through callSeriallyAndWaitSafe; id 0 finishes tile deletion by
     * closing the wait dialog and, when every tile was deleted, showing a message with dialog
     * command 1.
     */
    public void doRun(int id, Object refData)
    {
        if (id == 0)
        {               
            // Closes the wait dialog that actionPerformed opened before the asynchronous deletion.
            ScreenManager.disposeDialog();
            boolean finalAllTilesDeleted = ((Boolean)refData).booleanValue();
            if (finalAllTilesDeleted)
            {
                String text = Translator.getText(585);
                TMDialog.showPacked(text, TMDialog.getDialogCommand(1), null);
            }
        }
    } 
    
    /**
     * Titles are left-to-right and left-aligned with the group title style.
     */
    private TMLabel getGroupTitle(String titleName)
    {
        TMLabel title = new TMLabel(titleName);
        title.setRTL(false);
        title.setAlignment(Component.CENTER);
        title.setUIID("SettingScreenTitleGroupLabel");  
        title.setAlignment(Component.LEFT);
        
        return title;
    }
    
    /**
     * Copies the URL of the chosen server into the URL field, which submitSettingsChange then
     * reads; changes made while the popup is not open are ignored.
     */
    public void selectionChanged(int oldSelected, int newSelected)
    {
        if (SERVER_POPUP.isOpen())
        {    
            String navServUrlString = UrlSelectionScreen.getServerUrlAcordingToServerName((String)SERVER_POPUP.getModel().getItemAt(SERVER_POPUP.getSelectedIndex()));
            m_navServerUrlTextField.setText(navServUrlString);
        } 
    }
    
    /**
     * Opens a sound test screen over the free sounds list; 1964 does the same for instruction
     * sounds.
     */
    private void processFreeSoundsCmd()
    {
        SoundsTestScreen soundsScreen = new SoundsTestScreen(SoundsTestData.FREE_SOUNDS, "Free Sounds");
        soundsScreen.show();
    }
    
    private void processInstructionsSoundsCmd()
    {
        SoundsTestScreen soundsScreen = new SoundsTestScreen(SoundsTestData.INSTRUCTIONS_SOUNDS, "Instructions Sounds");
        soundsScreen.show();
    }


      
    /**
     * Works out a center point, asks for confirmation when not on Wi-Fi if checkWiFi is set, then
     * asks the map to pre-fetch a square around the center and starts polling progress. Each
     * failure shows a dialog and returns without fetching.
     */
    private void oglMapPreFecth(int radius, boolean checkWiFi)
    {
        int pivotLat = 0;
        int pivotLon = 0;
        
        // Using a saved location needs exactly one saved location with the trimmed name; none, or
        // more than one, is reported and stops the pre-fetch.
        if (m_oglMapPreFetchUseSavedLocation.isChecked())
        {
            String pivotLocName = m_oglMapPreFetchPivotLocationName.getText().trim();

            String err = null;
            
            if (pivotLocName.length() == 0)
            {
                err = "No saved location name specified!";
            }
            else
            {
                Vector pivotLocVec = m_app.getSavedLocationByName(pivotLocName);
                if (pivotLocVec.size() == 0)
                {
                    err = "No saved location named '" + pivotLocName + "' found";
                }
                else if (pivotLocVec.size() > 1)
                {
                    err = "More then one saved locations named '" + pivotLocName + "' found";
                }
                else
                {
                    Location pivotLoc = (Location)pivotLocVec.elementAt(0);
                    pivotLat = pivotLoc.m_latitude;
                    pivotLon = pivotLoc.m_longitude;
                }
            }
            
            if (err != null)
            {
                TMDialog.show(err, false);
                return;
            }
        }
        else
        {
        
        // Without a saved location the current GPS position is used, and a null packet stops the
        // pre-fetch.
        GPSPacket packet =  m_app.m_posEngine.getValidPosition(30000);
        if(packet == null)
        {
            TMDialog.show("Unable to determine your location.", false);
            return;
        }
        
        pivotLat = packet.m_lat;
        pivotLon = packet.m_lon;

        }

        
        // The warning dialog returns here through dialogClosed with checkWiFi set to false, so the
        // center is worked out again at that point.
        if(checkWiFi && !m_app.m_sysServices.isWiFiConnected())
        {
            m_wifiWarnDlg = new TMDialog("Warning! your are about to download large amount of data over your mobile connection.", true);
            m_wifiWarnDlg.addDialogListener(this);
            m_wifiWarnDlg.show();
            return;
        }
        
        // The square extends offset units each way in the coordinate units of the pivot: a radius
        // of 50 gives 1000000 * 50 / 100 = 500000. 1000000 * radius overflows int once the radius
        // passes 2147.
        int offset = 1000000 * radius / 100;
        
        // One-element arrays, so a single box is passed to the map.
        int[] minLat = {pivotLat - offset};
        int[] minLon = {pivotLon - offset};
        int[] maxLat = {pivotLat + offset};
        int[] maxLon = {pivotLon + offset};

        m_app.getOGLMap().preFetchTiles(1, minLat, minLon, maxLat, maxLon);
        
        // The count after the request becomes the new baseline for the progress percentage.
        m_totalNumberOfTilesTofetch = m_app.getOGLMap().numberOfTilesToFetch();
        
        if (m_totalNumberOfTilesTofetch > 0)
        {
            updateOGLMapComponents(m_totalNumberOfTilesTofetch);

            IncaTimer.setAlarm(m_oglPrefetchCheckAlarm, this, 2000);
        }
        else
        {
            TMDialog.show("No new tiles to fetch!", false);
        }
    }

    /**
     * Lets the base class handle the alarm first, then polls pre-fetch progress for this screen's
     * alarm id and asks for a repeat while tiles remain; at zero it returns the base result and
     * the controls unlock.
     */
    public boolean doAlarm(int alarmID)
    {
        boolean ret = super.doAlarm(alarmID);
        
        if (alarmID == OGL_PRE_FETCH_ALARM_ID)
        {
            int tilesToFetch = m_app.getOGLMap().numberOfTilesToFetch();
            
            updateOGLMapComponents(tilesToFetch);
            
            if (tilesToFetch > 0)
            {
                // repeat this alarm
                ret = true;
            } 
        }
        
        return ret;
    }
}
