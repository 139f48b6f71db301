package inca.app;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.charset.CharsetSimple;
import bradavik.common.gps.CellIdPacket;
import bradavik.common.repository.Segment;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Params;

import com.sun.lwuit.Command;
import com.sun.lwuit.Display;
import com.sun.lwuit.TextField;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.api.Application;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IBacklightListener;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.TMUIManager;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.main.StartupDialogScreen;
import inca.app.gui.touch.screens.misc.ConfirmationScreen;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.UDMHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.Languages;
import inca.app.resources.Sounds;
import inca.app.storage.AppSettings;
import inca.app.utils.UtilsHandler;
import inca.engines.ILocationSMSListener;
import inca.engines.IPositionListener;
import inca.engines.mapping.ITilingEngine;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import inca.engines.reporting.ReportingEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Polaris extends Application implements IAlarmWaiter, IResponseListener, LanguageChangeListener, ITMDoRun, ActionListener, CallListener, IBacklightListener, IRemoteAPIListener, ISoundDataProvider, DialogListener, ILocationSMSListener, IPositionListener {
    public static Polaris m_app;

    public boolean m_applicationIsUp = false;
    public ISysServices m_sysServices;
    public NavController m_navController;
    public NavigationEngine m_navEngine;
    public byte m_navType;
    public PositionEngine m_posEngine;
    public boolean m_isBrowsingMode;
    private ScreenLoader m_screenLoader;

    public IncaAlarm m_backLightTimeoutAlarm;
    /**
     * Holds 0, 1 or 2 and changes only in setBackLight.
     */
    public byte m_backLightState = 0;

    private boolean m_posEngineStarted = false;
    private ITilingEngine m_tilingEngine = null;


    public Command CMD_PRIVACY_ACCEPT = null;
    public Command CMD_PRIVACY_REJECT = null;
    private Hashtable m_deviceSpecificNumset = null;
    private Hashtable m_backLightEnforcers = new Hashtable(5);
    private PassiveUgcController m_passiveUgcController = null;
    private boolean m_forceSetBackLight = false;

    private AScreen m_startUpDialogScreen = null;

    /**
     * Fonts must be assigned before initFontParams. The look and feel is installed before images
     * and DALRANOR resources are reloaded, and RTL is set only after init.
     */
    private void initGuiBasic() {
        TMFont.m_resource = IncaResourceManager.getInstance().getFonts();
        Style.setStyleCompatibilityMode(false);
        TMFont.initFontParams();
        TMLookAndFeel lookAndFeel = TouchLookAndFeel.getInstanceTouch();
        TMUIManager.getInstance().setLookAndFeel(lookAndFeel);
        IncaResourceManager.getInstance().reloadImages();
        IncaResourceManager.getInstance().reloadDalranor();
        setSplashNextMessage(5);
        lookAndFeel.init();
        boolean isArabicUi = AppSettings.s_uiLanguage.equals("ar");
        lookAndFeel.setRTL(isUiRTL(), isArabicUi);  // we set the default first
        // Read after the resources are reloaded, so the value comes from the current theme.
        AScreen.m_hasSubMenu = UIManager.getInstance().getExtensionBool("OptionsMenu", "hasSubMenu");
        setSplashNextMessage(1);
    }

    /**
     * Every property is optional, and an absent one keeps the current AppSettings or Params value.
     * All parsing shares one try block. A malformed number therefore skips every property after
     * it, including the sound timing defaults.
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
            // Only "false" changes the setting. Any other value leaves auto sync as it was.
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
                int iProp = Integer.parseInt(prop);
                AppSettings.V_corridorRadius = iProp;
            }


            prop = getAppProperty("Origin-Radius");

            if (prop != null) {
                int iProp = Integer.parseInt(prop);
                AppSettings.V_originRadius = iProp;
            }
            prop = getAppProperty("Destination-Radiu");

            if (prop != null) {
                int iProp = Integer.parseInt(prop);
                AppSettings.V_destinationRadius = iProp;
            }

            String soundTimingSlope = getAppProperty("SOUND_TIMING_SLOPE");
            String soundTimingIntercept = getAppProperty("SOUND_TIMING_INTERCEPT");

            // These defaults feed the segment name timing in getSoundDuration.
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
     * Returns null when languages are not loaded, the device code is empty or nothing matches. For
     * "en" and "es" only the listed dialect codes are looked for, and whichever comes first in the
     * list wins. A plain "en" entry is never returned.
     */
    public String detectDeviceLanguage() {
        String detectedLang = null;
        Languages allLanguages = IncaResourceManager.getInstance().getLanguages();

        if (allLanguages != null) {
            Languages.LanguageRecord[] m_langList = allLanguages.m_langList;
            // The device language must not be null, since its length is read directly.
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
                        // Other codes need a whole, case-insensitive match. Prefixes are not
                        // matched.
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
     * Falls back to the FIRST_LANGUAGE customization field when languages are not loaded or have
     * no current code.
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

    /**
     * This and the other language accessors without a null check require the languages to be
     * loaded.
     */
    public boolean isUiRTL() {
        return IncaResourceManager.getInstance().getLanguages().isUiRTL();
    }

    /**
     * Returns an empty string when languages are not loaded.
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
     * Returns false and changes nothing when the charset cannot be loaded.
     */
    protected boolean loadAndInitCharsets() {
        boolean z = false;

        if (IncaResourceManager.getInstance().loadCharset()) {
            CharsetSimple firstCharset = IncaResourceManager.getInstance().getCharsetResource().m_firstCharset;
            CharsetSimple secondCharset = IncaResourceManager.getInstance().getCharsetResource().m_secondCharset;

            boolean isArabicUi = AppSettings.s_uiLanguage.equals("ar");
            TMLookAndFeel.getInstance().setRTL(isUiRTL(), isArabicUi);         // we set the default first

            // The pair is swapped so that the first charset is always the active writing language.
            // A null setting keeps the loaded order.
            if (AppSettings.s_writingLanguage != null && !AppSettings.s_writingLanguage.equalsIgnoreCase(firstCharset.m_menuName)) {
                IncaResourceManager.getInstance().getCharsetResource().m_firstCharset = secondCharset;
                IncaResourceManager.getInstance().getCharsetResource().m_secondCharset = firstCharset;
                firstCharset = secondCharset;
            }

            TMTextField.setDefaultInputModeOrder(firstCharset.m_inputModeOrder, firstCharset.m_inputModeImageFileNames, firstCharset.m_LTR_CSET, firstCharset.m_inputModeLowerCaseIndex);
            // A clear command is offered only on devices without a clear key.
            TMTextField.setNeedClearCommandSupport(!m_sysServices.hasClearKey());

            m_deviceSpecificNumset = m_sysServices.getNumbersCharset();
            if (m_deviceSpecificNumset != null)
                TextField.addInputMode(CharsetSimple.NUMBERS_INPUT_MODE, m_deviceSpecificNumset, false);

            TextField.setQwertyAutoDetect(false);
            TextField.setQwertyDevice(firstCharset.isQwerty());

            z = true;
        }

        return z;
    }

    /**
     * With two charsets, any name other than the current first one switches to the other charset.
     * The name is not compared with the second charset.
     */
    public void changeWritingLanguage(TMTextField txtFld, String selectedLangName) {
        CharsetSimple firstCharset = IncaResourceManager.getInstance().getCharsetResource().m_firstCharset;

        if (!selectedLangName.equalsIgnoreCase(firstCharset.m_menuName)) {
            changeCharset(txtFld, selectedLangName);
        }
    }

    /**
     * The setting is written under the RMS lock and flagged for saving. The swap then makes the
     * former second charset the first, for both new fields and the given one.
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

    public AScreen getScreen(int id) {
        return m_screenLoader.getScreen(id);
    }

    public void showStartUpDialogScreen(String textToDisplay, boolean isNeedCancel){
        // Screen 610 must be a StartupDialogScreen. It is kept so that it can be reached later.
        m_startUpDialogScreen = getScreen(610);
        ((StartupDialogScreen)m_startUpDialogScreen).show(textToDisplay, isNeedCancel);
    }

    public void popToMainScreen(boolean show) {
        popToMainScreen(show, false);
    }

    /**
     * Any open dialog is closed first. When main screen 501 is not on the stack, or a restart is
     * asked for, a fresh instance is fetched. It is either shown or only pushed, depending on
     * show.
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
     * The main screen is always shown. The home screen is opened only when USE_HOME_SCREEN is set
     * and the main screen ended up current.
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

    private UDMHandler m_udmHandler;
    private UtilsHandler m_utilsHandler;
    private LoginHandler m_loginHandler;
    private LocationSMS m_locationSMS;

    /**
     * Handlers are created on first request and reused afterwards.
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


    private Sounds m_sounds;


    private byte[] m_voiceThemesDownloadedSound;

    /**
     * Sound support.
     */
    @Override
    public InputStream getSoundAsStream(int soundId) {
        InputStream is;
        // Ids with no bits set above the low 24 come from the bundled sounds. Any other id is
        // served from the downloaded voice theme buffer if one is pending, or else from the
        // repository.
        if ((~0xffffff & soundId) == 0)
            is = m_sounds.getFile(soundId);
        else {
            if (m_voiceThemesDownloadedSound != null) {
                is = new ByteArrayInputStream(m_voiceThemesDownloadedSound);
                // The buffer is handed out once. The next call with a high id falls through to the
                // repository.
                m_voiceThemesDownloadedSound = null;
            } else {
                is = getRepositorySound(soundId);
            }
        }

        return is;
    }

    /**
     * Returns 2000 unless a shorter or longer time can be worked out. Ids with nothing above the
     * low 24 bits take the bundled timing. Other ids are timed only when their top byte is 1 and
     * the segment name has a sound size. Any other case keeps 2000.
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
                // Only a return of 1 counts as a filled segment. Any other result leaves the
                // default.
                if (m_navEngine.m_navRoute.m_repository.fillSegmentWithNames(segId, segment) == 1) {
                    Segment.SegName segName = segment.getName(nameType);
                    if (segName != null) {
                        int size = segName.getSoundSize();
                        if (size != -1) {
                            // With the default slope 246 and intercept 140000, a sound size of
                            // 1000 gives (246000 + 140000) / 1000 = 386.
                            time = (Params.SOUND_TIMING_SLOPE * size + Params.SOUND_TIMING_INTERCEPT) / 1000;
                        }
                    }
                }
            }
        }

        return time;
    }


    /**
     * Enforcers are keyed by id. Turning the same id on twice counts once, and a single off
     * removes it however many times it was turned on.
     */
    public void forceBackLight(String id, boolean on) {
        if (on)
            m_backLightEnforcers.put(id, id);
        else
            m_backLightEnforcers.remove(id);

        // The backlight stays forced while at least one enforcer remains.
        m_forceSetBackLight = !m_backLightEnforcers.isEmpty();

        // force GPS callback
        if (!m_posEngineStarted)
            callSeriallySafe(new TMRunnable(4, this, null));
    }

    public boolean isForceBackLight() {
        return m_forceSetBackLight;
    }


    /**
     * Backlight states are 0, 1 and 2. The charger wins over navigation, and navigation wins over
     * a forced backlight. State 2 is chosen only while navigating with backlight setting 1, no
     * controller override and navigation mode 3.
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
                newState = 2;
            }
        } else if (m_forceSetBackLight)
            newState = 1;

        // Nothing happens unless the state changes, so repeated calls with the same state neither
        // restart the alarm nor call the device again.
        if (newState != m_backLightState) {
            m_backLightState = newState;
            // Going to state 0 does not touch the device here. It only starts alarm 100 with a
            // 30000 delay, and a later non-zero state cancels that alarm before it fires.
            if (m_backLightState == 0)
                m_backLightTimeoutAlarm = IncaTimer.setAlarm(100, this, 30000);
            else {
                IncaTimer.cancelAlarm(m_backLightTimeoutAlarm);
                m_sysServices.setBackLight(m_backLightState);
            }
        }
    }

    public boolean hasGpsOrCellFix() {
        return (m_posEngine.getValidPosition(30000) != null);
    }

    public boolean hasFixForNav() {
        return (m_navEngine.getValidGpsPacketForNavigation() != null);
    }

    /**
     * The controller is updated first so that screens, the carousel and the backlight all see
     * fresh navigation data. The backlight is evaluated last.
     */
    @Override
    public void onGps() {
        m_navController.onGps();

        if (m_app.getOGLMap().initialized()) {
            boolean valid = false;
            // Without a position from the last 5000, the map gets valid=false with these sentinel
            // values.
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

        if (m_navEngine.isNavigating()) {
            // Breadcrumbs are recorded only for navigation types 11 and 17.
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
     * idleTime is a budget. Each task returns the time it used, which is subtracted, and rmsFlush
     * gets what is left, which may be zero or less. Reporting runs only once the application is
     * up.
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

    @Override
    public void onCellIdServerResponse(CellIdPacket packet) {
        showPrivacyConfirmationScreen(false);
    }

    @Override
    public void onCellIdServerError(byte code, String message) {
        // Error code 3 forces the dialog even after the first launch.
        showPrivacyConfirmationScreen(code == 3);
    }

    /**
     * Shown only with USE_PRIVACY and server parameter 8 present. Text comes from server parameter
     * 9, and this application receives the accept and reject commands.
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
}
