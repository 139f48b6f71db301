/*
 * Drives the client's login exchange with the server. It builds a LoginRequest from device
 * identifiers, settings and queued extra parameters and sends it through the network manager with
 * itself as response listener, then decodes the binary reply into permission flags, message and
 * disclaimer data, packages, server parameters and region versions. The step byte from the reply,
 * or the enforced or button-chosen step, goes to proceed, which takes the next processor from a
 * flow-processor factory and handles some steps itself. m_currentRequest and
 * m_currentRequestCanceled are shared by sending, cancelling and both callbacks so that replies to
 * a cancelled current request are dropped. A successful non-periodic reply is stored in the
 * "login" record store and, under quick startup, replayed for the next first login.
 */
package inca.app.handlers;

import bradavik.common.AppConstants;
import bradavik.common.app.ILoginListener;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IUDMListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Display;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.touch.screens.login.DailyMsgDialog;
import inca.app.gui.touch.screens.userSettings.KeySequenceHandlerDialog;
import inca.app.interfaces.ILoginFlowProcessor;
import inca.app.protocol.LoginRequest;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.RemoteAddressRequest;
import inca.app.protocol.RemoteLocsImportRequest;
import inca.app.protocol.StorePackages;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.LocationRepository;
import inca.app.storage.TilesStorage;
import inca.app.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance holds the state of the login in flight and serves as login listener, network
 * response listener and UDM listener; it is its own default login listener.
 */
public class LoginHandler implements ILoginListener, IResponseListener,
        IUDMListener {

    /**
     * Disclaimer fields decoded from the last parsed login reply; title, subtitle and text are
     * overwritten only when the reply's string is non-empty, so earlier or default values stay
     * otherwise.
     */
    public static class DisclaimerData {
        public int m_disclaimerType = 1;

        public String m_disclaimerTitle = "";

        public String m_disclaimerSubTitle = "";

        public String m_disclaimerText = "";

        /**
         * Parallel to m_disclaimerButtonTexts: entry i is the action byte of button i, and both
         * are sized by m_numberOfDisclaimerButtons.
         */
        public byte[] m_disclaimerActions;

        public byte m_numberOfDisclaimerButtons;

        public Vector m_disclaimerButtonTexts = new Vector();

    };

    private Polaris m_app;

    /**
     * Static, so shared by every handler; when set, loginOK pops to the main screen instead of
     * finishing the normal login path.
     */
    public static boolean s_isUpgradeSubscription = false;

    /**
     * Set once m_currentRequest is cancelled; both response callbacks then ignore replies for that
     * request, and onCancel checks it so it cancels only once.
     */
    private boolean m_currentRequestCanceled;

    /**
     * Compared by identity in the callbacks: only a reply to this exact request is dropped after
     * cancellation, while replies to other requests go on being processed.
     */
    private Request m_currentRequest;

    /**
     * Processor for the current flow step; proceed replaces it only when it is null or allows
     * replacement, and its skipListener decides whether errors and step 1 go to it or to
     * m_listener.
     */
    ILoginFlowProcessor m_currentLoginFlowProcessor;

    /**
     * Receives loginOK and loginFaild; starts as this handler and is replaced by onLogin(byte,
     * ILoginListener).
     */
    ILoginListener m_listener;

    /**
     * UDM progress: 1 until the first UDM reply or error while the address book is enabled, then
     * 2; it is never reset, so updateServer runs at most once per handler.
     */
    private byte m_udmState = 1;

    public boolean m_isRegistrationMsgScreenExists = false;

    public boolean m_isFirstLogin = false;

    /**
     * -1 means the reply carries no message and responseReceived proceeds at once; 1 to 3 show
     * DailyMsgDialog, whose buttons call onMsgContinue or onMsgChangeFlow.
     */
    public byte m_msgType = -1;

    /**
     * Step read first from the reply; used when no message is shown and by onMsgContinue.
     */
    public byte m_continueNextStep = 5;

    /**
     * Step read from the reply and used only when the message's change-flow button calls
     * onMsgChangeFlow.
     */
    public byte m_changeFlowNextStep = 5;

    /**
     * The value 5 means no enforced step; any other value replaces m_continueNextStep when the
     * reply carries no message, and such replies are not saved for replay.
     */
    public byte m_enforcedNextStep = 5;

    public String m_upgradeVersionURL = null;

    public String m_msgTitle = null;

    public String m_msgSubTitle = null;

    public String m_dailyMsg = null;

    public String m_continueBtnTxt = null;

    public String m_changeFlowBtnTxt = null;

    public String m_transactionID = null;

    /**
     * Rebuilt on every parsed reply; updateRegisteredPackagesIds walks its groups, so a reply must
     * have been parsed before that call.
     */
    public StorePackages m_storePackages = null;

    public DisclaimerData m_disclaimerData = new DisclaimerData();

    /**
     * Five key slots, paired with the value array below, filled from 0 upward;
     * m_extraRequestParamsIndex is the last filled slot or -1 when empty. Each login itself adds
     * the Wi-Fi flag and, when present, signatures and Wi-Fi credentials, so at most two slots are
     * left for addExtraRequestParam calls before a send.
     */
    private short m_extraRequestParamsKeys[] = new short[5];

    private String m_extraRequestParamsValue[] = new String[5];

    private byte m_extraRequestParamsIndex = -1;

    /**
     * Set by loginOK and copied into every request; while false, the callbacks wait for app init
     * and a stored reply may be replayed.
     */
    private boolean m_initialLoginDone;

    /**
     * Bit mask read from the reply; each bit drives one AppSettings permit flag.
     */
    private int m_userPermissions;

    /**
     * Package IDs sent with action 4; built by updateRegisteredPackagesIds, with a negative entry
     * for an unchecked package.
     */
    private int m_packageIDS[];

    /**
     * Sub-type set by setloginType and sent only when the action is 1.
     */
    private byte m_loginType;

    public String m_activationCode = null;

    private boolean m_displayDisclaimerFromLogin = true;

    /**
     * Read from the reply as an int; -1 until a reply has been parsed.
     */
    public int m_trafficLifeExp = -1;

    /**
     * Parallel to m_dataVersion: entry i of each is one region id and its data version from the
     * last reply.
     */
    public int[] m_dataRegion = null;

    public int[] m_dataVersion = null;

    /**
     * Identifier fetched from an external server; when non-empty, addRegisterWithSmsIds sends it
     * as ID key 5 with every later login.
     */
    private String m_strPhoneNum = null;

    /**
     * Purchase trigger and info are sent only with action 4 and cleared as soon as that request is
     * built.
     */
    byte m_purchaseTrigger = 0;

    String m_purchaseInfo = null;

    /**
     * Set by setWifiPurchaseCredentials; the next login that sends the credentials nulls it, so
     * they go out once.
     */
    private Hashtable m_wifiPurchase = new Hashtable();

    /**
     * Set before proceed runs, so a loginOK reached from proceed can see whether the reply came
     * from a periodic request and return early.
     */
    private boolean m_isLastResponseIsPeriodicType = false;
    
    /**
     * True when a new login replaced a periodic login that had no reply yet; the next parsed reply
     * then reruns the periodic permission check.
     */
    private boolean m_shouldResendPeriodicLoginReq = false;

    /**
     * The handler starts as its own listener, with no Wi-Fi purchase credentials.
     */
    public LoginHandler(Polaris pApp) {
        m_app = pApp;
        m_listener = this;
        m_wifiPurchase = null;
    }

    /**
     * Begins a type 1 login with this handler as the listener.
     */
    public void start(boolean displayDisclaimerFromLogin) {
        onLogin(this);
    }

    /**
     * Stores the listener before sending, so the callbacks of this login report to it; the
     * enforced step defaults to 5, meaning none.
     */
    public void onLogin(byte loginType, ILoginListener listener) {
        m_listener = listener;
        sendLoginRequest(loginType, null);
        AppConstants.time("sendLoginRequest", true);

    }

    /**
     * Resets the purchase trigger to 0 with empty info, then sends a type 1 login.
     */
    public void onLogin(ILoginListener listener) {
        setPurchaseTrigger((byte) 0, "");
        onLogin((byte) 1, listener);
    }

    /**
     * With autoModel the message dialog is closed here; otherwise it is marked as still present.
     * Either way the flow goes on with the reply's continue step.
     */
    public void onMsgContinue(boolean autoModel) {
        if (autoModel) {
            ScreenManager.disposeDialog();
        } else {
            m_isRegistrationMsgScreenExists = true;
        }
        proceed(m_continueNextStep);
    }

    /**
     * Follows the alternate step the reply offered for the message's second button.
     */
    public void onMsgChangeFlow() {
        proceed(m_changeFlowNextStep);
    }

    /**
     * Sends without an enforced step, which is encoded as 5.
     */
    public void sendLoginRequest(byte loginType,
            ILoginFlowProcessor loginFlowProcessor) {
        sendLoginRequest(loginType, loginFlowProcessor, (byte) 5);
    }

    /**
     * Fills a LoginRequest from settings, device data and queued extras, makes it the current
     * request and sends it. Login types 100, 101 and 102 are turned into action 1 with different
     * sub-types, and the action decides which extra fields go out.
     */
    public void sendLoginRequest(byte loginType,
            ILoginFlowProcessor loginFlowProcessor, byte enforcedNextStep) {
        // Startup blocking is set here and cleared in errorReceived, responseReceived and
        // onCancel.
        m_app.setQuickStartupBlockingState((byte) 4, true);
        // Computed before setloginType, which may cancel this same request, so it still sees the
        // unanswered periodic login that is being replaced.
        m_shouldResendPeriodicLoginReq = (m_currentRequest != null 
                && ((LoginRequest) m_currentRequest).isPeriodicType() 
                && !((LoginRequest) m_currentRequest).isResponseReceivedForThisReq());
        // For example, 101 stores sub-type 3 and returns action 1; 2, 3, 4 and 9 pass through
        // unchanged.
        byte realLoginType = setloginType(loginType);
        m_enforcedNextStep = enforcedNextStep;
        // An rms id of -1 means no login has been saved yet; responseReceived then applies default
        // units once.
        if (AppSettings.s_rmsID == -1) {
            m_isFirstLogin = true;
        }
        m_currentLoginFlowProcessor = loginFlowProcessor;
        LoginRequest lr = new LoginRequest();
        // Type 100 acts as type 1 (sub-type 4 from setloginType) but first resets the network
        // manager's server code.
        if (realLoginType == 100) {
            NetworkManager.getInstance().m_serverCode = "FF";
            realLoginType = 1;
        }
        lr.m_action = realLoginType;
        switch (realLoginType) {
        case 1: {
            lr.m_loginType = m_loginType;
        }
            break;
        case 3: {
            lr.m_activationKey = m_activationCode;
        }
            break;
        case 4: {
            lr.m_packagesIDs = m_packageIDS;
            lr.m_purchaseTrigger = m_purchaseTrigger;
            lr.m_purchaseInfo = m_purchaseInfo;
            // Cleared right after copying, so the trigger and info travel with this one request
            // only.
            setPurchaseTrigger((byte) 0, null);
        }
            break;
        default: {
        }
            break;
        }

        Polaris pApp = m_app;

        // A pending language change is consumed under the settings lock and replaces the stored
        // disclaimer action with 4, only for action 1; the flag is saved as cleared.
        if (AppSettings.s_languageChanged && realLoginType == 1) {
            synchronized (AppSettings.m_rmsLock) {
                AppSettings.s_languageChanged = false;
                AppSettings.m_bNeedSave = true;
                lr.m_disclaimerStatus = 4;
            }
        } else {
            lr.m_disclaimerStatus = AppSettings.s_disclaimerAction;
        }
        lr.m_rmsID = AppSettings.s_rmsID;
        lr.m_project = AppSettings.s_projectName;

        lr.m_firstWritinglang = pApp.getServerLangCode(true);
        lr.m_secondWritingLang = pApp.getServerLangCode(false);
        lr.m_swVersion = AppSettings.V_softwareVersion;
        lr.m_device = pApp.m_sysServices.getHandsetType();
        lr.m_firmware = pApp.m_sysServices.getFirmwareVersion();

        lr.m_deviceType = lr.m_device;
        lr.m_BBInstallationType = pApp.m_sysServices.getBBInstallationType();

        lr.m_screenWidth = Display.getInstance().getDisplayWidth(null);
        lr.m_screenHeight = Display.getInstance().getDisplayHeight(null);
        // Joins the three version parts with dots; for example 4, 12 and 3 give "4.12.3".
        lr.m_swFullVersion = AppSettings.V_softwareVersion + "." + AppSettings.V_Resource_Number + "." + AppSettings.V_Platform_Version;

        lr.m_vectorTilesRequestVersion = m_app.getOGLMap().getTilesRequestVersion();
        // fillUniqueIDs writes into the request's own arrays and returns how many slots it filled.
        lr.m_numIDs = fillUniqueIDs(lr.m_idKeys, lr.m_idValues);
        
        lr.m_TtsNumberOfParameters = pApp.getAppServices().getTtsValues(lr.m_TtsKeys, lr.m_TtsValues);
  
        // Must run after fillUniqueIDs, because it appends after the first m_numIDs entries.
        addRegisterWithSmsIds(lr);

        // Each of these may add one extra parameter; the Wi-Fi flag is always added, so the copy
        // block below always runs.
        setIsUsingWifiForLogin();
        setWifiCredentials();
        setPackageSignatureForLogin();

        // Copies slots 0 to the index; an index of 1 sends two parameters. The index is then reset
        // to -1 so the next login starts empty.
        if (m_extraRequestParamsIndex != -1) {
            lr.m_extraParamsNum = (byte) (m_extraRequestParamsIndex + 1);
            lr.m_extraKeys = new short[lr.m_extraParamsNum];
            lr.m_extraValues = new String[lr.m_extraParamsNum];

            for (int i = 0; i < lr.m_extraParamsNum; i++) {
                lr.m_extraKeys[i] = m_extraRequestParamsKeys[i];
                lr.m_extraValues[i] = m_extraRequestParamsValue[i];
            }

            m_extraRequestParamsIndex = -1;
        }

        lr.m_initialLoginDone = m_initialLoginDone;
        lr.m_homeMCC = m_app.getAppServices().getCellData().m_homeMcc;
        lr.m_homeMNC = m_app.getAppServices().getCellData().m_homeMnc;
        lr.m_MCC = m_app.getAppServices().getCellData().m_mcc;
        lr.m_MNC = m_app.getAppServices().getCellData().m_mnc;
        // Stored before sending, so the callbacks and onCancel refer to this request and a cancel
        // of the previous one no longer counts.
        m_currentRequest = lr;
        m_currentRequestCanceled = false;
        // Only a plain first login under quick startup, with no enforced step, attaches the reply
        // stored by updateLastLoginInfo as a type 11 response, the type responseReceived decodes.
        if (realLoginType == 1 &&
                enforcedNextStep == 5 &&
                !m_initialLoginDone && pApp.m_quickStartup) {
            byte[] lastLoginResponseData = loadLastLoginResponse();

            if (lastLoginResponseData != null) {
                lr.useThisResponse((byte) 11, lastLoginResponseData);
            }
        }
        // A non-empty PRODUCTION_LOGIN_URL customization field replaces the request URL; otherwise
        // the request keeps its own.
        if ("PRODUCTION_LOGIN_URL" != null
                && !"PRODUCTION_LOGIN_URL".equals("")) {
            if (IncaResourceManager.getInstance().getCustomization() != null) {
                String customLoginUrl = IncaResourceManager.getInstance().getCustomization().getCustomizationField("PRODUCTION_LOGIN_URL");
                if (customLoginUrl != null && !customLoginUrl.equals("")) {
                    lr.m_URL = customLoginUrl;
                }
            }
        }
        // This handler receives the outcome through responseReceived or errorReceived.
        pApp.getNetworkManager().sendRequest(lr, this, 50);

    }

    /**
     * Maps the caller's login type to the action to send and records the sub-type in m_loginType.
     * Types 1 and 100 cancel any current request, while 2, 3, 4 and 9 cancel it only when it is
     * periodic.
     */
    private byte setloginType(byte loginType) {
        byte retLoginType = loginType;
        switch (retLoginType) {
            case 1:
            case 100:
                if (m_currentRequest != null) {
                    m_app.getNetworkManager().cancelRequest(m_currentRequest, false);
                    m_currentRequestCanceled = true;
                }
                m_loginType = 4;
                break;
            case 2:
            case 3:
            case 4:
            case 9:
                if (m_currentRequest != null && ((LoginRequest) m_currentRequest).isPeriodicType()) {
                    m_app.getNetworkManager().cancelRequest(m_currentRequest, false);
                    m_currentRequestCanceled = true;
                }
                break;
            // 101 and 102 are sent as action 1 and differ only in the sub-type, 3 or 2.
            case 101:
                m_loginType = 3;
                retLoginType = 1;
                break;
            case 102:
                m_loginType = 2;
                retLoginType = 1;
                break;
        }
        return retLoginType;
    }

    /**
     * Runs once the login is accepted: it starts the remote-location import and tells the app
     * whether to return to the main screen.
     */
    private void loginFinished() {
        AppConstants.time("loginFinished", true);
        m_app.setSplashNextMessage(6);

        boolean useUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
        boolean useUdmSentLocations = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_SENT_LOCATIONS");

        // With both flags on and push idle mode off, this sends types 1 and 7 with their last
        // server indexes and a count of 2; each type is added in order at the next free slot.
        if (useUdmAddressBook || useUdmSentLocations) {
            RemoteLocsImportRequest rlir = new RemoteLocsImportRequest();
            if (useUdmAddressBook) {
                rlir.m_types[rlir.m_numTypesToImport] = 1;
                rlir.m_lastIndexes[rlir.m_numTypesToImport] = LocationRepository.s_savedLocLastIndexOnServer;
                rlir.m_numTypesToImport++;
            }
            // Sent locations are left out in push idle mode even when enabled.
            if (useUdmSentLocations && !m_app.m_isJavaPushIdleMode) {
                rlir.m_types[rlir.m_numTypesToImport] = 7;
                rlir.m_lastIndexes[rlir.m_numTypesToImport] = LocationSMS.s_smsLastIndexOnServer;
                rlir.m_numTypesToImport++;
            }
            m_app.getUdmHandler().processRequest(rlir, this, false);
        }

        boolean returnToMainScreen = true;
        // Stays true unless the current processor is a PackagesProcessor that asks to return to
        // the same screen after an upgrade.
        if (m_currentLoginFlowProcessor instanceof PackagesProcessor) {
            if (!((PackagesProcessor) m_currentLoginFlowProcessor).getReturnToSameScreenAfterUpgrade()) {
                returnToMainScreen = true;
            } else {
                returnToMainScreen = false;
            }
        }

        m_app.notifyLoginFinished(returnToMainScreen);
    }

    /**
     * Tells the previous processor that its step got a reply, takes a new processor for nextStep
     * when allowed and runs it; then some steps act directly.
     */
    private void proceed(byte nextStep) {
        if (m_currentLoginFlowProcessor != null) {
            m_currentLoginFlowProcessor.onReceivedResponseToPreviousStep();
        }
        LoginFlowProcessorFactory factory = LoginFlowProcessorFactory.getInstance();
        if (factory == null) {
            Logger.error("FlowProcessorFactory is not initialized");
        }
        // A processor may keep itself for the next step; a null one is always replaced.
        if (shouldGetNewILoginFlowProcessor()) {
            m_currentLoginFlowProcessor = factory.getILoginFlowProcessor(nextStep);
        }

        if (m_currentLoginFlowProcessor != null) {
            m_currentLoginFlowProcessor.process(this);
        }
        // some steps notify the listener directly
        switch (nextStep) {
        case 1:
            // Step 1 reaches the listener unless a processor exists and asks to skip it.
            if (m_currentLoginFlowProcessor == null || !m_currentLoginFlowProcessor.skipListener()) {
                m_listener.loginOK();
            }
            break;

        // Steps 6 and 21 open the upgrade URL from the reply with a translated text that names the
        // app.
        case 6:
        case 21: {
            m_app.m_sysServices.makeUpgradeConnection(m_upgradeVersionURL,
                    Translator.getText(1138, "<app_name>", Params.APP_NAME));

            break;
        }

        case 22: {
            // Step 22 downloads and installs from the same upgrade URL.
            m_app.m_sysServices.downloadAndInstallUpgrade(m_upgradeVersionURL);
            break;
        }

        case 4: {
            // A non-empty transaction ID is shown in a dialog; an empty one makes the app exit at
            // once.
            if (m_transactionID.length() > 0) {
                int id = 1836;
                String s = Translator.getText(id, "<TRANZ_ID>", m_transactionID);
                TMDialog dialog = new TMDialog(s, false);
                dialog.show();
            } else {
                m_app.exitImmediate(false);
            }
            break;
        }

        case 16: {
            // Step 16 fetches an identifier from an external server, which ends by sending a new
            // login.
            updateIdentifiersFromExtServer();

            break;
        }

        case 12: {
            // Step 12 always notifies the listener, regardless of skipListener.
            m_listener.loginOK();
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Runs only when server parameter 23, used as the URL, exists; when parameter 31 also exists
     * its value is POSTed as the body, otherwise a GET is made.
     */
    public void updateIdentifiersFromExtServer() {
        if (Params.isServerParamExist((short) 23)) {
            if (Params.isServerParamExist((short) 31)) {
                getIdentifierHttpPost();
            } else {
                getIdentifierHttpGet();
            }
        }
    }

    /**
     * Reads the whole GET body as the identifier and always ends by sending a type 1 login
     * carrying it, or "fault" on any failure.
     */
    public void getIdentifierHttpGet() {
        IHttpConnection httpConn = null;
        DataInputStream dis = null;
        String s = "NA";
        try {
            String url = Params.getServerParam((short) 23);
            httpConn = m_app.getAppServices().getHttpConnection(url, 3, true);
            httpConn.setRequestMethod("GET");
            dis = new DataInputStream(httpConn.openInputStream());
            int ch;
            StringBuffer sb = new StringBuffer();
            // Each byte becomes one char, so the body is treated as single-byte text.
            while ((ch = dis.read()) != -1) {
                sb.append((char) ch);
            }
            if (sb.length() != 0) {
                s = sb.toString();
            }
            dis.close();
            // An empty or "NA" body counts as a failure and is turned into "fault" by the catch.
            if (s.equalsIgnoreCase("") || s.equalsIgnoreCase("NA")) {
                throw new Exception();
            }

        } catch (Exception ex) {
            s = "fault";
            Logger.debug(ex.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex2) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex1) {
                    s = "fault";
                }
            }
            // Runs on success and failure alike, so the login is resent either way; "fault" is
            // non-empty and is therefore also sent as ID key 5.
            m_strPhoneNum = s;
            sendLoginRequest((byte) 1, null);
        }
    }

    /**
     * Same as the GET variant, but POSTs parameter 31 as XML; an empty or "NA" body is kept as it
     * is.
     */
    public void getIdentifierHttpPost() {
        IHttpConnection httpConn = null;
        DataInputStream dis = null;
        String s = "NA";
        try {
            String url = Params.getServerParam((short) 23);
            httpConn = m_app.getAppServices().getHttpConnection(url, 3, true);

            String xml = Params.getServerParam((short) 31);
            // getBytes uses the platform default encoding, and Content-Length is the byte count,
            // not the character count.
            byte[] xmlBytes = xml.getBytes();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestHeader("Content-Type", "text/xml");
            httpConn.setRequestHeader("Content-Length", String.valueOf(xmlBytes.length));
            OutputStream os = httpConn.openOutputStream();
            os.write(xmlBytes);
            os.flush();
            os.close();

            // The response code is read before the stream is opened, but its value is not checked.
            httpConn.getResponseCode();
            dis = new DataInputStream(httpConn.openInputStream());
            int ch;
            StringBuffer sb = new StringBuffer();
            while ((ch = dis.read()) != -1) {
                sb.append((char) ch);
            }
            if (sb.length() != 0) {
                s = sb.toString();
            }
            dis.close();

        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
            s = "fault";
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex2) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex1) {
                    s = "fault";
                }
            }
            m_strPhoneNum = s;
            sendLoginRequest((byte) 1, null);
        }
    }

    /**
     * When an external identifier is known, writes it as key 5 at the first slot already holding
     * key 5, or right after the filled slots if none does.
     */
    private void addRegisterWithSmsIds(LoginRequest lr) {
        if (m_strPhoneNum != null && m_strPhoneNum.length() > 0) {
            int i = 0;
            for (; i < lr.m_numIDs && 5 != lr.m_idKeys[i]; i++) {
            }
            lr.m_idKeys[i] = 5;
            lr.m_idValues[i] = m_strPhoneNum;
            lr.m_numIDs++;
        }
    }

    /**
     * Always adds key 43 with "true" or "false", depending on whether the app is on Wi-Fi.
     */
    private void setIsUsingWifiForLogin() {
        m_extraRequestParamsIndex++;
        boolean isUsingWifi = m_app.getAppServices().isUsingWiFi();
        m_extraRequestParamsKeys[m_extraRequestParamsIndex] = 43;
        m_extraRequestParamsValue[m_extraRequestParamsIndex] = isUsingWifi ? "true" : "false";
    }

    /**
     * Joins all signatures with commas, for example {"a","b"} gives "a,b", and adds them as key
     * 51; nothing is added when there are none.
     */
    private void setPackageSignatureForLogin() {
        String[] sgn = m_app.m_sysServices.getPackageSignatures();
        if (sgn != null && sgn.length > 0) {
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < sgn.length; i++) {
                if (buff.length() > 0) {
                    buff.append(',');
                }
                buff.append(sgn[i]);
            }
            m_extraRequestParamsIndex++;
            m_extraRequestParamsKeys[m_extraRequestParamsIndex] = 51;
            m_extraRequestParamsValue[m_extraRequestParamsIndex] = buff.toString();
        }

    }

    /**
     * Builds a new package set from the reply stream and passes it to the app as the purchased
     * voice packages.
     */
    private void readPackages(DataInputStream dis) throws IOException {
        m_storePackages = new StorePackages();
        if (AppSettings.V_usingVoiceThemesDummies) {
            m_storePackages.readDummyData();
            // the real data is still read from the stream and discarded
            new StorePackages().read(dis);
        } else {
            m_storePackages.read(dis);
        }
        // In dummy mode the app receives the dummy set, not the one from the stream.
        Polaris.getInstance().updatePurchasedVoicePackages(m_storePackages);
    }

    /**
     * Returns the first position of value in providers, or -1 when the array is null or has no
     * match; value must not be null.
     */
    private int indexOfString(String[] providers, String value) {
        if (providers != null) {
            for (int i = 0; i < providers.length; i++) {
                if (value.equals(providers[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    // --------- IResponseListener Implementation Begin ---------//

    @Override
    public void requestCancelled(Request request, boolean timeout) {
    }

    /**
     * No work is done at end of response; replies are handled in responseReceived.
     */
    @Override
    public void endOfResponse(Request p_request) {
        if (p_request instanceof LoginRequest) {
        }
    }

    /**
     * Clears startup blocking first, even for errors that are then ignored.
     */
    @Override
    public void errorReceived(Request p_request, byte err, String responseMessage) {
        m_app.setQuickStartupBlockingState((byte) 4, false);
        // Errors for the cancelled current request are dropped.
        if (m_currentRequest == p_request && m_currentRequestCanceled) {
            return;
        }
        // Only requests of type 8 are handled here, and they are treated as LoginRequest below.
        if (p_request.getType() != 8) {
            return;
        }
        // Before the first login the error waits for app init; if init failed it is dropped.
        if (!((LoginRequest) p_request).m_initialLoginDone) {
            // try wait for init.
            int retValue = m_app.waitForInitState(Polaris.INIT_DONE);
            if (retValue == Polaris.INIT_ERROR) {
                return;
            }
        }
        // Every pending network request is discarded before the error is reported.
        m_app.getNetworkManager().removeAllPendingRequests();

        // Error -61 is not reported at all; otherwise a processor that skips the listener gets the
        // formatted message, and the listener gets the raw error.
        if (err != -61 && m_listener != null) {
            if (m_currentLoginFlowProcessor != null && m_currentLoginFlowProcessor.skipListener()) {
                String mes = NetworkUtils.getMessage(err, responseMessage);
                m_currentLoginFlowProcessor.onReceivedErrorResponseToPreviousStep(mes);
            } else {
                m_listener.loginFaild(p_request, err, responseMessage);
            }
        }
    }

    /**
     * Marks the request answered, drops it if it is the cancelled current one, then decodes a type
     * 11 reply field by field, updates settings and moves the flow on. It always returns true.
     */
    @Override
    public boolean responseReceived(Request p_request, byte responseType,
            byte[] reply) {
        ((LoginRequest) p_request).setResponseReceivedForReq();
        if (m_currentRequest == p_request && m_currentRequestCanceled) {
            return true;
        }
        // Only type 11 replies are decoded; other types just return true.
        if (responseType == 11) {
            if (!((LoginRequest) p_request).m_initialLoginDone) {
                int retValue = m_app.waitForInitState(Polaris.INIT_DONE);
                if (retValue == Polaris.INIT_ERROR) {
                    return true;
                }
            }

            boolean proceed = true;
            // The periodic check is started on every decoded reply when quick startup is on.
            if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP")) {
                m_app.getPeriodicCheckHandler().initPeriodicCheck();
            }
            // Fields are read in a fixed order that must match the server's layout; one wrong read
            // shifts all later fields and ends in the catch.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(reply));
            try {

                m_continueNextStep = dis.readByte();
                String sid = dis.readUTF();
                m_app.getNetworkManager().m_serverCode = sid;
                AppSettings.s_rmsID = dis.readLong();
                AppSettings.saveRmsId();
                m_userPermissions = dis.readInt();

                // Permits are updated only for step 1 with a non-zero mask; otherwise the earlier
                // flags stay.
                boolean readUserData = 
                        (m_continueNextStep == 1) &&
                        m_userPermissions != 0;

                if (readUserData) {

                    // For a mask of 0x12, 0x12 & 2 is 2 and 0x12 & 0x10 is 0x10, so traffic and
                    // cell ID are permitted and the other bits are off.
                    AppSettings.V_trafficPermit =
                            (m_userPermissions & 2) ==
                                    2;

                    AppSettings.V_speedCamPermit =
                            (m_userPermissions & 4) ==
                                    4;

                    AppSettings.V_inCarPermit =
                            (m_userPermissions & 8) ==
                                    8;
                    
                    AppSettings.V_cellIdPermit =
                            (m_userPermissions & 0x10) ==
                                    0x10;

                    AppSettings.V_publicTransportPermit =
                            (m_userPermissions & 0x20) 
                                    == 0x20;

                    AppSettings.V_followMePermit =
                            (m_userPermissions & 0x40) ==
                                    0x40;

                    AppSettings.V_showAdvertisementPermit =
                            (m_userPermissions & 0x80) ==
                                    0x80;

                    AppSettings.V_pedestrianPermit =
                            (m_userPermissions & 0x100) ==
                                    0x100;

                    AppSettings.V_simulatePermit =
                            (m_userPermissions & 0x200) ==
                                    0x200;
                    //traffic on map permit is a feature which is controlled by the customization only and not by the server
                    AppSettings.V_trafficOnMapPermit = IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_TRAFFIC_ON_MAP_TOGGLE");

                    // Traffic is added only when permitted.
                    if (AppSettings.V_trafficPermit) {
                        m_app.addTraffic();
                    }

                    Logger.info("Permissions :\n" + "========\n" + "trafficPermit="
                            + AppSettings.V_trafficPermit + "\n" + "speedCamPermit="
                            + AppSettings.V_speedCamPermit + "\n" + "cellIdPermit="
                            + AppSettings.V_cellIdPermit + "\n"
                            + "publicTransportPermit="
                            + AppSettings.V_publicTransportPermit + "\n"
                            + "followMePermit="
                            + AppSettings.V_followMePermit + "\n"
                            + "inCarPermit="
                            + AppSettings.V_inCarPermit + "\n"
                            + "pedestrianPermit="
                            + AppSettings.V_pedestrianPermit + "\n"
                            + "simulatePermit="
                            + AppSettings.V_simulatePermit + "\n"
                            + "showAdvertisementPermit="
                            + AppSettings.V_showAdvertisementPermit + "\n"
                            + "trafficOnMapPermit="
                            + AppSettings.V_trafficOnMapPermit + "\n"
                            + "----------");

                }
                m_transactionID = dis.readUTF();

                m_msgType = dis.readByte();

                m_msgTitle = dis.readUTF();

                m_msgSubTitle = dis.readUTF();

                m_dailyMsg = dis.readUTF();

                m_continueBtnTxt = dis.readUTF();

                m_changeFlowBtnTxt = dis.readUTF();

                m_changeFlowNextStep = dis.readByte();

                m_upgradeVersionURL = dis.readUTF();

                // After the message fields come the disclaimer type, three strings and the button
                // list.
                m_disclaimerData.m_disclaimerType = dis.readByte();

                String disclaimerTitle = dis.readUTF();
                if (disclaimerTitle.length() > 0) {
                    m_disclaimerData.m_disclaimerTitle = disclaimerTitle;
                }

                String disclaimerSubTitle = dis.readUTF();
                if (disclaimerSubTitle.length() > 0) {
                    m_disclaimerData.m_disclaimerSubTitle = disclaimerSubTitle;
                }

                String disclaimerText = dis.readUTF();
                if (disclaimerText.length() > 0) {
                    m_disclaimerData.m_disclaimerText = disclaimerText;
                }

                m_disclaimerData.m_numberOfDisclaimerButtons = dis.readByte();

                // The action array is sized by the button count and the text list is emptied
                // first, so the texts do not pile up across replies; a negative count throws and
                // is reported as a parse error.
                m_disclaimerData.m_disclaimerActions = new byte[m_disclaimerData.m_numberOfDisclaimerButtons];
                m_disclaimerData.m_disclaimerButtonTexts.removeAllElements();
                for (int i = 0; i < m_disclaimerData.m_numberOfDisclaimerButtons; i++) {
                    disclaimerText = dis.readUTF();
                    byte disclaimerAction = dis.readByte();

                    m_disclaimerData.m_disclaimerActions[i] = disclaimerAction;
                    m_disclaimerData.m_disclaimerButtonTexts.addElement(disclaimerText);
                }

                // Packages sit between the disclaimer buttons and the server parameters, so they
                // must be read here even in dummy mode.
                readPackages(dis);
                
                short numOfParams = dis.readShort();
                // The server parameter tables are replaced only when the count is positive; a
                // count of 0 keeps the previous ones.
                if (numOfParams > 0) {
                    Params.SERVER_PARAMS_KEYS = new short[numOfParams];
                    Params.SERVER_PARAMS_VALUES = new String[numOfParams];
                    for (short i = 0; i < numOfParams; i++) {
                        Params.SERVER_PARAMS_KEYS[i] = dis.readShort();
                        Params.SERVER_PARAMS_VALUES[i] = dis.readUTF();
                    }
                }
                
                m_trafficLifeExp = dis.readInt();
                
                AppSettings.V_zoomLevelPOIs = dis.readShort();
                AppSettings.V_zoomLevelTraffic = dis.readShort();

                // Region ids and versions come as int pairs after a byte count.
                byte dataRegionCount = dis.readByte();

                m_dataRegion = new int[dataRegionCount];
                m_dataVersion = new int[dataRegionCount];

                for (int i = 0; i < dataRegionCount; i++) {
                    m_dataRegion[i] = dis.readInt();
                    m_dataVersion[i] = dis.readInt();
                }

                // The server sends seconds; 30 becomes 30000.
                int CellDataInterval = dis.readInt() * 1000;

                NetworkManager.setCellIdCollectionInterval(CellDataInterval);

                // With no stored region data, the reply's arrays are taken as they are and saved.
                if (AppSettings.s_regionDataIds == null || AppSettings.s_regionDataVals == null) {
                    synchronized (AppSettings.m_rmsLock) {
                        AppSettings.s_regionDataIds = m_dataRegion;
                        AppSettings.s_regionDataVals = m_dataVersion;
                        AppSettings.s_regionDataNum = dataRegionCount;
                        AppSettings.m_bNeedSave = true;
                    }
                } else {
                    // For sub-types other than 3, a region found in both lists with different
                    // versions triggers the change; regions only in the reply are not compared.
                    // For example, stored region 5 at version 2 and reply region 5 at version 3
                    // clears the tiles storage, tells the map and stores the new arrays.
                    if (((LoginRequest) p_request).m_loginType != 3) {
                        boolean bVersionChanged = false;
                        for (int i = 0; i < dataRegionCount; i++) {
                            for (int j = 0; j < AppSettings.s_regionDataNum; j++) {
                                if (AppSettings.s_regionDataIds[j] == m_dataRegion[i]) { // equal
                                    // region
                                    if (AppSettings.s_regionDataVals[j] != m_dataVersion[i]) {
                                        bVersionChanged = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (bVersionChanged) {
                            TilesStorage.getTilesStorage(m_app).deleteStorage(null, 0l);

                            m_app.getOGLMap().versionChanged(1);
                            AppSettings.s_regionDataIds = m_dataRegion;
                            AppSettings.s_regionDataVals = m_dataVersion;
                            AppSettings.s_regionDataNum = dataRegionCount;
                            AppSettings.m_bNeedSave = true;

                        }
                    }
                }
                
                // Default units are applied only on the first login and only when the
                // customization asks for them.
                if (IncaResourceManager.getInstance().getCustomization().isTrue("SET_DEFAULT_UNITS")) {
                    if(m_isFirstLogin) {                
                        AppSettings.setUnits(IncaResourceManager.getInstance().getCustomization().convertUnits("DEFAULT_DISTANCE_UNITS"));
                    }
                }

                AppSettings.V_showContentPortal = dis.readBoolean();

                // Replaced on every reply; the provider loop below reads it.
                int providerListLength = dis.readInt();
                AppSettings.V_providerPermissions = new int[providerListLength];
                for (int i = 0; i < providerListLength; i++) {
                    AppSettings.V_providerPermissions[i] = dis.readInt();
                }

                boolean hideHappyFaces = dis.readBoolean();
                AppSettings.V_isHappyMode = hideHappyFaces;

                // Protocol version 25 and later carries an engine version; a change is applied
                // unless it equals 1 or the sub-type is 3.
                if (p_request.getVersion() >= 25) {
                    int engVersion = dis.readInt();
                    
                    if (((LoginRequest)p_request).m_loginType != 3 && 
                            engVersion != 1 &&
                            AppSettings.s_vectorTilesServerEngineVersion != engVersion) {
                        m_app.getOGLMap().versionChanged(2);

                        AppSettings.s_vectorTilesServerEngineVersion = engVersion;
                        AppSettings.m_bNeedSave = true;
                    }
                } 
                // Version 30 and later carries the full-login flag and the delay to the next
                // login; both are applied only for step 1, with a 15 second floor, so 10 becomes
                // 15 and 60 stays 60.
                if (p_request.getVersion() >= 30) {
                    boolean isFullLogingNeeded = dis.readBoolean();
                    int secToNextLogin = dis.readInt();
                    
                    if (m_continueNextStep == 1){
                        m_app.getPeriodicCheckHandler().handlePermissionResponse(isFullLogingNeeded);
                        m_app.getPeriodicCheckHandler().m_interval_time = (((secToNextLogin > 15) ? secToNextLogin : 15));
                    }
                }
                dis.close();

                // Provider flags are reset so they reflect only this reply's permissions.
                AppSettings.V_hasUgc = false;
                AppSettings.V_ugcCurrentProvider = null;
                AppSettings.V_hasRoadIncidents = false;
                AppSettings.V_ugcCurrentRoadIncidentsProvider = null;
                AppSettings.V_hasSafetyCars = false;
                AppSettings.V_currentSafetyCarsProvider = null;
                AppSettings.V_speedLimitEnabled = false;

                // Each permission is matched as a string against four provider lists; when several
                // match, the last one sets the current provider.
                for (int i = 0; i < AppSettings.V_providerPermissions.length; i++) {
                    String providerPermission = String.valueOf(AppSettings.V_providerPermissions[i]);
                    if (indexOfString(AppSettings.V_ugcProviderList, providerPermission) != -1) {
                        AppSettings.V_hasUgc = true;
                        AppSettings.V_ugcCurrentProvider = providerPermission;
                    }
                    if (indexOfString(AppSettings.V_roadIncidentsProviderList, providerPermission) != -1) {
                        AppSettings.V_hasRoadIncidents = true;
                        AppSettings.V_ugcCurrentRoadIncidentsProvider = providerPermission;
                    }
                    if (indexOfString(AppSettings.V_safetyCarsProviderList, providerPermission) != -1) {
                        AppSettings.V_hasSafetyCars = true;
                        AppSettings.V_currentSafetyCarsProvider = providerPermission;
                    }
                    if (indexOfString(AppSettings.V_speedLimitProviderList, providerPermission) != -1) {
                        AppSettings.V_speedLimitEnabled = IncaResourceManager.getInstance().getCustomization().isTrue("USE_SPEED_LIMIT");
                    }
                }
                // Runs after the provider flags, since it may override the road-incident provider
                // and safety cars.
                validateUgcProvider();

            } catch (Exception ex) {
                // Any failure while decoding stops the flow and reports error -2 to the listener.
                proceed = false;
                m_listener.loginFaild(p_request, (byte) -2,
                        NetworkUtils.getMessage((byte) -2, "Error parsing response"));
            }
            boolean saveLogin = false;
            // Set before proceed, because proceed may call loginOK, which reads it.
            m_isLastResponseIsPeriodicType = ((LoginRequest) p_request).isPeriodicType();
            if (proceed) {
                switch (m_msgType) {
                case -1: {
                    // With no message, an enforced step wins; only the reply's own step 1 marks
                    // the reply for saving.
                    if (m_enforcedNextStep != 5) {
                        proceed(m_enforcedNextStep);
                    } else {
                        proceed(m_continueNextStep);
                        saveLogin = m_continueNextStep == 1;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // The processor is dropped unless it is a packages or voice-theme purchase
                    // processor, so after the dialog proceed takes a fresh one from the factory.
                    if (!(m_currentLoginFlowProcessor instanceof PackagesProcessor)
                        && !(m_currentLoginFlowProcessor instanceof VoiceThemesPurchaseProcessor)) {
                            m_currentLoginFlowProcessor = null;
                    }

                    DailyMsgDialog dialog = new DailyMsgDialog(this);
                    dialog.show();

                    break;
                }
                default: {

                }
                }
            }

            // Only a real, non-periodic reply that went on to step 1 is stored for quick startup
            // replay.
            if (!p_request.m_fake && !((LoginRequest) p_request).isPeriodicType() && saveLogin) {
                updateLastLoginInfo(reply);
            }
            m_app.setQuickStartupBlockingState((byte) 4, false);
            // Reruns the periodic permission check once, because the periodic login this one
            // replaced never got its reply.
            if(m_shouldResendPeriodicLoginReq) {
                m_shouldResendPeriodicLoginReq = false;
                m_app.getPeriodicCheckHandler().onPermissionCheck();
            } 
        }
        return true;
    }

    /**
     * When the UGC provider is "140", the road-incident provider is forced to the same value and
     * safety cars are turned off.
     */
    private void validateUgcProvider() {
         final String streetipsID = "140";
        if (AppSettings.V_ugcCurrentProvider != null && AppSettings.V_ugcCurrentProvider.equals(streetipsID)) {
            if (AppSettings.V_ugcCurrentRoadIncidentsProvider == null ||
                AppSettings.V_ugcCurrentRoadIncidentsProvider != null && !AppSettings.V_ugcCurrentRoadIncidentsProvider.equals(streetipsID) 
            ) {
                AppSettings.V_ugcCurrentRoadIncidentsProvider = streetipsID;
                AppSettings.V_hasSafetyCars = false;
            }
        }
    }

    /**
     * Marks the first login done, then, unless the reply was periodic, pops back to the main
     * screen for an upgrade subscription or finishes the normal login.
     */
    @Override
    public void loginOK() {
        m_initialLoginDone = true;
        if (m_isLastResponseIsPeriodicType) {
            return;
        }
        if (s_isUpgradeSubscription) {
            m_app.popToMainScreen(false);
        } else {
        	// When server parameter 16 exists and registration has not finished, the login screens
        	// stay and loginFinished does not run.
        	if (Params.isServerParamExist((short) 16) &&
        			!AppSettings.s_registrationfinished) {
                return;
        	}
            ScreenManager.pop(true);
            TouchLookAndFeel.getInstanceTouch().resetMainHeader(-1);
            loginFinished();
        }
    }

    /**
     * Shows the formatted error in the key-sequence dialog screen with the app's exit command.
     */
    @Override
    public void loginFaild(Request request, byte errorCode, String errorString) {
        String mes = NetworkUtils.getMessage(errorCode, errorString);
        KeySequenceHandlerDialog dlg = ((KeySequenceHandlerDialog) m_app.getScreen(580));
        dlg.show(mes, m_app.getExitCommand(false), null);
    }

    /**
     * Cancels the current request once; later calls do nothing until a new login resets the flag.
     */
    public void onCancel(boolean isBackCommand) {
        if (!m_currentRequestCanceled) {
            m_app.getNetworkManager().cancelRequest(m_currentRequest, false);
            m_currentRequestCanceled = true;
            m_app.setQuickStartupBlockingState((byte) 4, false);
        }
    }

    /**
     * An error while the address book is on also moves the UDM state to 2, so updateServer is not
     * run afterwards.
     */
    @Override
    public void errorOnUDM(Request request, String response) {
        boolean useUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
        if (useUdmAddressBook && m_udmState == 1) {
            m_udmState = 2;
        }
        m_app.m_locationRepository.errorOnUDM(request, response);
    }

    /**
     * The first reply while the address book is on moves the state to 2 and uploads local
     * addresses; sent locations alone are passed to the repository only while the state is 1.
     */
    @Override
    public void responseReceivedOnUDM(Request request) {
        boolean useUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
        boolean useUdmSentLocations = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_SENT_LOCATIONS");

        if (useUdmAddressBook) {
            m_app.m_locationRepository.responseReceivedOnUDM(request);
        }

        if (m_udmState == 1) {
            if (useUdmSentLocations && !useUdmAddressBook) {
                m_app.m_locationRepository.responseReceivedOnUDM(request);
            }

            if (useUdmAddressBook) {
                m_udmState = 2;
                updateServer();
            }
        }

    }

    /**
     * Uploads every location from list 60 that has no positive server ID as a new address of type
     * 1; nothing is sent when all are known to the server.
     */
    private void updateServer() {
        Vector listToSave = m_app.m_locationRepository.getList((byte) 60);
        byte size = (byte) listToSave.size();

        RemoteAddressRequest addrReq = new RemoteAddressRequest();

        boolean updateNeeded = false;

        addrReq.reset();
        addrReq.m_newAddresess = new Location[size];
        addrReq.m_type = 1;
        addrReq.m_numDeletedAdds = 0;
        addrReq.m_numEditAdds = 0;

        for (int i = 0; i < size; i++) {
            Object selectedObject = listToSave.elementAt(i);
            Location loc = m_app.m_locationRepository.get(selectedObject);

            // A server ID of 0 or less marks a location that the server does not have yet.
            if (loc.getServerId() <= 0) // not existing in server
            {
                addrReq.m_newAddresess[addrReq.m_numNewAdds] = loc;
                addrReq.m_numNewAdds++;
                updateNeeded = true;
            }
        }

        if (updateNeeded) {
            m_app.getUdmHandler().processRequest(addrReq, this, false);
        }
    }

    // ---------------- IUDMListener Implementation (end)
    // ------------------//

    public int fillUniqueIDs(byte keys[], String values[]) {
        // Fills the arrays in a fixed order (Bluetooth URL, IMSI, IMEI, PIN, email), skips empty
        // values, stops at the array length and returns the number filled.
        int index = 0;
        // Bluetooth url
        if (keys.length > index) {
            // Only this first lookup is wrapped in a try; a failure there just skips the Bluetooth
            // URL.
            try {
                String btURL = m_app.m_sysServices.getUniqueID(0);
                if (btURL != null && btURL.length() > 0) {
                    keys[index] = 8;
                    values[index] = btURL;
                    index++;
                }
            } catch (Exception e) {
            }
        }
        // IMSI
        if (keys.length > index) {
            String imsi = m_app.m_sysServices.getUniqueID(2);
            if (imsi != null && imsi.trim().length() > 0) {
            	imsi = imsi.trim();
                int lenImsi = imsi.length();
                // A trailing non-digit is cut off, so "12345F" becomes "12345"; any other
                // non-digit makes Long.parseLong throw.
                char lastCh = imsi.charAt(lenImsi-1);
                if(lastCh<'0' || lastCh>'9'){
                    imsi = imsi.substring(0,lenImsi-1);
                }
                
                keys[index] = 9;
                values[index] = imsi;
                index++;
                AppSettings.s_imsi = Long.parseLong(imsi);
            }
        }
        // IMEI
        if (keys.length > index) {
            String imei = m_app.m_sysServices.getUniqueID(1);
            if (imei != null && imei.trim().length() > 0) {
                keys[index] = 7;
                values[index] = imei;
                index++;

                // IMEI and PIN are also kept in settings; the email is only sent.
                AppSettings.s_imei = imei;
            }
        }
        // PIN
        if (keys.length > index) {
            String pinCode = m_app.m_sysServices.getUniqueID(3);
            if (pinCode != null && pinCode.trim().length() > 0) {
                keys[index] = 11;
                values[index] = pinCode;
                AppSettings.s_pin = values[index];

                index++;

            }
        }
        // EMAIL
        if (keys.length > index) {
            String email = m_app.m_sysServices.getUniqueID(4);
            if (email != null && email.trim().length() > 0) {
                keys[index] = 4;
                values[index] = email;
                index++;
            }
        }

        return index;
    }

    /**
     * A new processor is needed when there is none or the current one asks to be replaced.
     */
    private boolean shouldGetNewILoginFlowProcessor() {
        return m_currentLoginFlowProcessor == null || 
               m_currentLoginFlowProcessor.shouldGetNewILoginFlowProcessor();
    }

    /**
     * Cancels the current request only when it is a LoginRequest with action 4 or 9; other logins
     * keep running.
     */
    public void cancelPackagesRequest() {
        if (!(m_currentRequest instanceof LoginRequest)) {
            return;
        }
        LoginRequest loginRequest = (LoginRequest) m_currentRequest;
        if (loginRequest.m_action == 4
            || loginRequest.m_action == 9) {
            m_app.getNetworkManager().cancelRequest(loginRequest, false);
        }
    }

    /**
     * Stores the reply in the "login" record store and records the time and session ID; when the
     * store cannot be opened or closed, the timestamp becomes 0 and the session ID "-1".
     */
    private void updateLastLoginInfo(byte[] loginResponse) {
        if (loginResponse != null) {
            int stat = 0;
            IStore rs = m_app.getStoreManager().openRecordStore("login", true);
            if (rs != null) {
                // The first save adds the record; later saves overwrite record 1, so only the
                // latest reply is kept.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(loginResponse, 0, loginResponse.length);
                } else {
                    rs.setRecord(1, loginResponse, 0, loginResponse.length);
                }
                stat = rs.closeRecordStore();
            }
            if (rs == null || stat != 0) {
                loginResponse = null;
            } else if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_QUICK_STARTUP")) {
                // only quick startup replays this login at the next start (its periodic check syncs later)
                m_app.setQuickStartupFlag();
            }
        }
        // Settings are changed under the same lock used elsewhere and flagged for saving.
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_lastLoginTimeStamp = loginResponse == null ? 0 : System.currentTimeMillis();
            AppSettings.s_lastSessionId = loginResponse == null ? Integer.toString(-1) : NetworkManager.s_sessionID;
            AppSettings.m_bNeedSave = true;
        }

    }

    /**
     * Deletes the stored reply, so no replay happens on the next quick startup.
     */
    public void removeLastLoginResponse() {
        m_app.getStoreManager().deleteRecordStore("login");
    }

    /**
     * Returns record 1 of the "login" store, or null when the store does not exist, since it is
     * opened without creating it.
     */
    private byte[] loadLastLoginResponse() {
        byte[] loginResponseData = null;

        IStore rs = m_app.getStoreManager().openRecordStore("login", false);
        if (rs != null) {
            loginResponseData = rs.getRecord(1);
            rs.closeRecordStore();
        }
        return loginResponseData;

    }

    /**
     * The store is opened without creating it, so its existence is the answer; it is closed right
     * away.
     */
    public boolean isLastLoginResponseExist() {
        IStore rs = m_app.getStoreManager().openRecordStore("login", false);
        if (rs != null) {
            rs.closeRecordStore();
        }
        return rs != null;
    }

    /**
     * Only the timestamp is cleared; the stored reply itself remains.
     */
    public void resetSavedLoginRequest() {
        synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_lastLoginTimeStamp = 0;
            AppSettings.m_bNeedSave = true;
        }

    }

    /**
     * Sent only with an action 4 request, which then clears it.
     */
    public void setPurchaseTrigger(byte trigger, String purchaseInfo) {
        m_purchaseTrigger = trigger;
        m_purchaseInfo = purchaseInfo;
    }

    /**
     * Builds the package list for an action 4 login: the changed package first, negated when
     * unchecked, then every other checked package. For example, unchecking 7 with 3 and 7 checked
     * gives {-7, 3}.
     */
    public void updateRegisteredPackagesIds(int updatePackageId, boolean isChecked) {
        Vector newPackageIds = new Vector();
        newPackageIds.addElement(new Integer(isChecked ? updatePackageId : -updatePackageId));

        for (int i = 0, length = m_storePackages.m_packageGroups.length; i < length; i++) {
            RegisterPackage[] packagesInGroup = m_storePackages.m_packageGroups[i].getPackages();
            for (int j = 0; j < packagesInGroup.length; j++) {
                if (packagesInGroup[j].m_isChecked && packagesInGroup[j].m_ID != updatePackageId) {
                    newPackageIds.addElement(new Integer(packagesInGroup[j].m_ID));
                }
            }
        }
        m_packageIDS = new int[newPackageIds.size()];
        for (int i = 0; i < m_packageIDS.length; i++) {
            m_packageIDS[i] = ((Integer) newPackageIds.elementAt(i)).intValue();
        }
    }

    /**
     * Kept until the next login sends them.
     */
    public void setWifiPurchaseCredentials(Hashtable wifiPurchase) {
        m_wifiPurchase = wifiPurchase;
    }

    /**
     * Sent as key 45 only when the credential string is longer than one character, and then
     * cleared.
     */
    private void setWifiCredentials() {
        if (m_wifiPurchase != null && m_wifiPurchase.get("WIFI_PURCHASE_CREDENTIALS") != null && m_wifiPurchase.get("WIFI_PURCHASE_CREDENTIALS").toString().length() > 1) {
            m_extraRequestParamsIndex++;
            m_extraRequestParamsKeys[m_extraRequestParamsIndex] = 45;
            m_extraRequestParamsValue[m_extraRequestParamsIndex] = m_wifiPurchase.get("WIFI_PURCHASE_CREDENTIALS").toString();
            m_wifiPurchase = null;
        }
    }
    
    /**
     * Queues one key/value pair for the next login; it takes a slot from the same five-slot arrays
     * the login's own parameters use.
     */
    public void addExtraRequestParam(short key, String value) {
        m_extraRequestParamsIndex++;
        m_extraRequestParamsKeys[m_extraRequestParamsIndex] = key;
        m_extraRequestParamsValue[m_extraRequestParamsIndex] = value;
    }
    
    /**
     * If the current periodic login has no reply yet, cancels it, starts the periodic check again
     * and returns true; otherwise returns false.
     */
    public boolean resendLoginReq() {
        boolean ret = false;
        if (m_currentRequest != null 
                && ((LoginRequest) m_currentRequest).isPeriodicType() 
                && !((LoginRequest) m_currentRequest).isResponseReceivedForThisReq()) {
            onCancel(false);
            m_app.getPeriodicCheckHandler().onPermissionCheck();
            ret = true;
        }
        return ret;
    }
}
