package inca.app.resources;

import bradavik.common.AppConstants;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.util.SoundTranslator;
import bradavik.network.NetworkManager;

import inca.app.Polaris;
import inca.app.protocol.SyncRequest;
import inca.app.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Manage (verify & get) resources (SyncResource instances). It erases resources marked as <code>to be erased</code> according with
 * response sent by content server.
 */
public class SyncManager implements IResponseListener {
    /**
     * Holds the most recently constructed manager. SyncResource.save() reaches it through
     * getInstance() to raise m_storeFull.
     */
    private static SyncManager s_instance;

    public static final SyncManager getInstance() {
        return s_instance;
    }

    // Incomming full resources (MD5 and files content)
    private SyncResource[] m_resources;
    private String[] m_resourcesNames;

    // connection with content server
    private NetworkManager m_netMgr;

    private Polaris m_app;

    // Used for synchronize send requests
    private Object m_syncResponseLock;

    // used for canceling sync at any step
    public static boolean m_canceled = false;

    // marks which resources have been modified
    private boolean[] m_isResModified;

    // last sent request
    private SyncRequest m_lastRequest;

    // indicates if store is full
    public boolean m_storeFull;

    public boolean m_areResourcesChanged;

    // 0 - error, 1 - canceled, 2 - initial, 3 - resources changed and saved
    private int m_syncResponseStatus;

    public static boolean m_initialSync = true;

    public boolean m_saveResourceError;


    public SyncManager(Polaris app) {
        this(app, true);
    }

    /**
     * m_canceled and m_initialSync are static, so constructing a manager also resets them for
     * every other user.
     */
    public SyncManager(Polaris app, boolean initialSync) {
        m_app = app;
        m_syncResponseLock = new Object();
        m_storeFull = false;
        m_canceled = false;
        m_areResourcesChanged = false;
        m_syncResponseStatus = 2;
        m_initialSync = initialSync;
        m_saveResourceError = false;
        s_instance = this;
    }

    /**
     *
     * @param netMgr             represent the network manager used at resources syncronization
     * @param resource           the resource for which to synchronize files
     * @param isUserBlocking     indicate if it this is an user felt action or a background task
     * @param crtLangId          current language code
     * @return sync status
     */
    public int syncResources(NetworkManager netMgr, SyncResource resource, boolean isUserBlocking, String crtLangId) {

        // Wraps the single resource so it takes the shared array path.
        SyncResource[] resources = new SyncResource[1];
        resources[0] = resource;

        // start sync for all resources
        syncResources(netMgr, resources, isUserBlocking, crtLangId);

        // The status is set by the response callbacks while the caller waits inside
        // syncResources().
        return m_syncResponseStatus;
    }


    /**
     *
     * @param netMgr             represent the network manager used at resources synchronization
     * @param resources          the resources to syncronize
     * @param isUserBlocking     indicate if it this is an user felt action or a background task
     * @param crtLangId          current language code
     */
    private void syncResources(NetworkManager netMgr, SyncResource[] resources, boolean isUserBlocking, String crtLangId) {
        m_saveResourceError = false;
        m_syncResponseStatus = 2;
        m_areResourcesChanged = false;
        m_netMgr = netMgr;
        m_resources = resources;
        int resourceCount = m_resources.length;
        m_isResModified = new boolean[resourceCount];
        // saveModifiedResources() nulls this array after every sync, so it is normally reallocated
        // here.
        if (m_resourcesNames == null || m_resourcesNames.length != resourceCount) {
            m_resourcesNames = new String[resourceCount];
        }

        m_lastRequest = new SyncRequest(m_resources);
        // populate request params
        m_lastRequest.m_project = AppSettings.s_projectName;     // add Project Name
        m_lastRequest.m_language = crtLangId;                    // add current language
        m_lastRequest.m_appVersion = AppSettings.V_softwareVersion;
        // A missing Build-Device property is sent as "".
        m_lastRequest.m_device = m_app.getAppProperty("Build-Device") == null ? "" :
                m_app.getAppProperty("Build-Device");
        m_lastRequest.m_homeMCC = m_app.getAppServices().getCellData().m_homeMcc;
        m_lastRequest.m_homeMNC = m_app.getAppServices().getCellData().m_homeMnc;
        m_lastRequest.m_MCC = m_app.getAppServices().getCellData().m_mcc;
        m_lastRequest.m_MNC = m_app.getAppServices().getCellData().m_mnc;

        if (!m_canceled) {
            // The request is sent while holding the lock. A callback's notify() therefore cannot
            // run before wait() releases the lock, and no wake-up is lost.
            synchronized (m_syncResponseLock) {
                int resourceLen = m_isResModified.length;
                for (int i = 0; i < resourceLen; i++) {
                    // reset all resources to be not modified
                    m_isResModified[i] = false;
                    m_resourcesNames[i] = resources[i].getType();
                }
                // log section
                AppConstants.time("sending sync req", true);
                // send request (higher priority for user blocking sync)
                m_netMgr.sendRequest(m_lastRequest, this, isUserBlocking ? 50 : 10);

                if (m_initialSync) {
                    m_app.setInitState(Polaris.INIT_SYNC_REQ_SENT);
                }

                // start waiting until sync response is processed
                try {
                    // The wait ends on notify from endOfResponse(), errorReceived() or
                    // cancelSync().
                    m_syncResponseLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            // A canceled manager reports 1 without sending anything.
            m_syncResponseStatus = 1;
        }
    }

    /**
     *
     * @param netMgr             represent the network manager used at resources synchronization
     * @param resourcesNames     the name of the resources to syncronize
     * @param isUserBlocking     indicate if it this is an user felt action or a background task
     * @param crtLangId          current language code
     * @return sync status
     */
    public int syncResources(NetworkManager netMgr, String[] resourcesNames,
                             boolean isUserBlocking, String crtLangId, String voice) {
        AppConstants.time("syncResources start", true);
        if (!m_canceled) {
            int resourceCount = resourcesNames.length;
            Vector resources = new Vector(resourceCount);

            AppConstants.time("-preparing SyncResources", false);
            for (int i = 0; i < resourceCount; i++) {
                String resourceName = resourcesNames[i];
                // voice_themes is requested only when a theme is selected, with the theme sent as
                // subcategory "voice". The resulting array can therefore be shorter than
                // resourcesNames.
                if ("voice_themes".equals(resourceName)) {
                    if (!"".equals(AppSettings.getCrtVoiceTheme())) {
                        SyncResource res = new SyncResource(resourceName);
                        res.addSubcategory("voice", AppSettings.getCrtVoiceTheme());
                        resources.addElement(res);
                    }
                } else {
                    resources.addElement(new SyncResource(resourceName));
                }
            }
            AppConstants.time("+preparing SyncResources", false);

            SyncResource[] resourcesArray = new SyncResource[resources.size()];
            resources.copyInto(resourcesArray);

            // start sync for all resources
            syncResources(netMgr, resourcesArray, isUserBlocking, crtLangId);
        }
        return m_syncResponseStatus;
    }

    /**
     * Parses the incomming messages that responds to verify request. It changes the md5 for the received resources and it
     * waits (if no other sync request is processed now) until the <code>m_app</code> is in state <code> INIT_BASIC_GUI </code>
     *
     * @param data the verify response data
     */
    private void parseVerifyResponse(byte[] data) {
        // parse response and mark resources to syncronize
        try {
            // Layout: short count, then per entry UTF type, UTF MD5 and short size in KB. After
            // that comes short error count, then per error UTF type, int code and UTF message.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));

            // first read verify blocks
            short resCount = dataIn.readShort();
            if (resCount > 0) {
                String[] changedRes = new String[resCount];

                // On the initial sync, the wait dialog is shown only once the basic GUI state is
                // reached.
                if (m_initialSync) {
                    m_app.waitForInitState(Polaris.INIT_BASIC_GUI);
                    // show wait dialog will remove the init screen
                    m_app.showSyncWaitDialog(1193);
                }

                for (int i = 0; i < resCount; i++) {
                    String resType = dataIn.readUTF();
                    String MD5 = dataIn.readUTF();
                    // read resource size (in KB)
                    dataIn.readShort();
                    // search resource in list
                    int resIdx = getResourceIndex(resType);
                    // Types not in this request are read past and ignored. A known one has its
                    // stored data cleared before the new MD5 is set.
                    if (resIdx >= 0) {
                        // update resource modified status
                        m_areResourcesChanged = true;
                        // mark resource to be refreshed -- first to clear resource
                        ResourceStoreManager.clearResourceRMS(m_resources[resIdx]);
                        m_resources[resIdx].setMD5(MD5);
                    }
                    changedRes[i] = resType;
                }
            }

            // then read verify errors
            int errCount = dataIn.readShort();
            // Errors still set m_areResourcesChanged, so endOfResponse() saves what was received
            // while keeping status 0.
            if (errCount > 0) {
                // mark sync as failed
                m_syncResponseStatus = 0;
                // we have resource changed
                m_areResourcesChanged = true;
                String[] errorRes = new String[errCount];
                for (int i = 0; i < errCount; i++) {
                    // read resource type
                    errorRes[i] = dataIn.readUTF();
                    // read error code
                    dataIn.readInt();
                    // read error message
                    dataIn.readUTF();
                }
            }

        } catch (Exception e) {
            // After status 0, responseReceived() ignores every further chunk.
            m_syncResponseStatus = 0;
        }
    }

    /**
     * Return index of resource into m_resources array
     *
     * @param resType the resource type
     * @return -1 if resource not found
     */
    private int getResourceIndex(String resType) {
        int retVal = -1;
        int size = m_resources.length;
        int index = 0;
        while (index < size) {
            // Matches on m_resourcesNames, which syncResources() fills in the same order as
            // m_resources.
            if (resType.equals(m_resourcesNames[index])) {
                retVal = index;
                break;
            }
            index++;
        }
        return retVal;
    }

    /**
     * Parses the incomming messages that responds to sync request. Store in RMS the binary file that contains the incomming resources.
     *
     * @param data the response data
     */
    private void parseSyncResponse(byte[] data) {
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
            // read resource type
            String resType = dataIn.readUTF();
            // Layout: UTF type, UTF file name, byte status. Statuses 1 and 3 carry UTF MD5, int
            // size and data. Status -1 carries int code and UTF message. Any other status is
            // ignored.
            String fileName = dataIn.readUTF();
            // read status
            byte status = dataIn.readByte();
            if ((status == 1) || (status == 3)) {
                // read resource MD5
                String md5 = dataIn.readUTF();
                // read file size
                int dataSize = dataIn.readInt();
                // The length is checked against the bytes left in the chunk. A negative or
                // oversized value fails before any allocation.
                if (dataSize < 0 || dataSize > dataIn.available()) {
                    throw new IOException("invalid file size");
                }
                byte[] fileData = new byte[dataSize];
                dataIn.readFully(fileData);

                // search resource in list
                int resIdx = getResourceIndex(resType);
                if (resIdx >= 0) {
                    // special processing for sound resources
                    fileName = "/" + fileName;
                    if ("sounds".equals(resType) || "voice_themes".equals(resType)) {
                        if ("/s/sound.bin".equals(fileName)) {
                            // Later sound files are resolved against this table. A file that
                            // arrives before it is looked up in whatever table SoundTranslator
                            // currently holds.
                            SoundTranslator.initSound(fileData);
                            // timing file is outdated => invalidate timing
                            IncaResourceManager.getInstance().invalidateSoundsTiming();

                            // we store this file in the resource list
                            int noOfSounds = SoundTranslator.getFileCount();
                            // note that there is an offset of 1 for the file index compared
                            // with the one returned from sound translator
                            // this offset appear because m_resources does not contain the sound index <=> its
                            // resource sending MUST contain its index offset +1 in record store m_store in comparison
                            // with returned value from SoundTranslator.getFileIndex(fileName)
                            // here we ensure that m_resources vector will not hold items withaout index
                            m_resources[resIdx].ensureCapacity(noOfSounds + 1);
                            // here we store this file in list of files
                            m_resources[resIdx].setFile(fileName, md5, fileData, 0);
                        } else {
                            // get sound file index
                            int index = SoundTranslator.getFileIndex(fileName);
                            // Names the table does not know (index -1) are dropped.
                            if (index > -1) {
                                // note that there is an offset of 1 for the file index compared
                                // with the one returned from sound translator
                                m_resources[resIdx].setFile(fileName, md5, fileData, index + 1);
                            }
                        }
                    } else {
                        // we store this file in the resource list
                        m_resources[resIdx].addFile(fileName, md5, fileData);
                    }
                    // mark resources as modified
                    m_isResModified[resIdx] = true;
                    // reset NOT AVAILABLE resource
                    ResourceStoreManager.resetNOTavailableResource(resType);
                }
            } else if (status == -1) {
                // read error code
                dataIn.readInt();
                // read error message
                dataIn.readUTF();
                // sync was stoped with error
                m_syncResponseStatus = 0;
            }
        } catch (IOException e) {
            m_syncResponseStatus = 0;
        }
    }

    /**
     * Save all modified resources into local db
     */
    private void saveModifiedResources() {
        // Both arrays are null before the first sync and after each save.
        if (m_isResModified == null || m_resources == null) {
            return;
        }
        // save all other resources
        int size = m_resources.length;
        for (int i = 0; i < size; i++) {
            if (!m_canceled) {
                if (m_resources[i] != null) {
                    // save each resource found in list
                    boolean save = m_resources[i].save(m_isResModified[i]);
                    // Stops at the first failed save, and later resources are left unsaved.
                    if (!save) {
                        m_syncResponseStatus = 0;
                        m_saveResourceError = true;
                        break;
                    }
                }
            } else {
                m_syncResponseStatus = 1;
                break;
            }
        }
        // Cleared so that a repeated call returns at the guard.
        m_resources = null;
        m_resourcesNames = null;
        m_isResModified = null;
    }

    /**
     * Response received from content server
     *
     * @param request Request generated the response
     * @param type    Type of the response
     * @param chunk   Content of the response
     * @return true if needs to continue receiving content, false
     *         if have enough data.
     */
    @Override
    public boolean responseReceived(Request request, byte type, byte[] chunk) {
        // Once status is 0 the chunks are discarded, but true is still returned so the response
        // runs to endOfResponse().
        if (m_syncResponseStatus != 0) {
            if (!m_canceled) {
                // check if resulted response type is sync response or verify response if is server error
                switch (type) {
                    // 15 carries verify blocks and 16 carries one file. Any other type fails the
                    // sync.
                    case 15:
                        // parse received chunk as verify response
                        parseVerifyResponse(chunk);
                        break;

                    case 16:
                        // parse received chunk as sync response
                        parseSyncResponse(chunk);
                        // Only the constructor clears m_storeFull. Once raised, every later sync
                        // chunk marks the sync failed.
                        if (m_storeFull) {
                            m_syncResponseStatus = 0;
                            m_saveResourceError = true;
                        }
                        break;

                    default:
                        m_syncResponseStatus = 0;
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Response ended
     *
     * @param request Request generated the response
     */
    @Override
    public void endOfResponse(Request request) {
        // log section
        AppConstants.time("sync endOfResponse", true);
        // With nothing changed, nothing is saved and the status stays as it was, 2 if no error
        // occurred.
        if (m_areResourcesChanged) {
            if (!m_canceled) {
                // keep error status if sync failed
                if (m_syncResponseStatus != 0) {
                    // 3 replaces only a non-error status.
                    m_syncResponseStatus = 3;
                }

                if (m_initialSync) {
                    m_app.waitForInitState(Polaris.INIT_BASIC_GUI);
                    // show wait dialog will remove the init screen
                    m_app.showSyncWaitDialog(1245);
                }

                // save received resources
                saveModifiedResources();
            } else {
                m_syncResponseStatus = 1;
            }
        }

        // allow data sending
        synchronized (m_syncResponseLock) {
            // Wakes the thread waiting in syncResources().
            m_syncResponseLock.notify();
        }

    }

    /**
     * Error received from content server
     *
     * @param request Request generated the response
     * @param code    Error code
     * @param message Error message
     */
    @Override
    public void errorReceived(Request request, byte code, String message) {
        // mark sync as stopped with error
        m_syncResponseStatus = 0;
        // allow data sending
        synchronized (m_syncResponseLock) {
            m_syncResponseLock.notify();
        }
    }

    /**
     * Request canceled before the response arrived
     *
     * @param request Request generated the response
     * @param resend  Indicate if the request will be sent again
     */
    @Override
    public void requestCancelled(Request request, boolean resend) {
        // Stores are closed only when the request will not be sent again.
        if ((!resend) && (m_resources != null)) {
            // request not renewed -- close all resources
            int size = m_resources.length;
            for (int i = 0; i < size; i++) {
                if (m_resources[i] != null) {
                    m_resources[i].close();
                }
            }
        }
    }

    /**
     * Stop the sync process
     *
     * @return sync status: 1 - canceled
     */
    public int cancelSync() {
        // The flag stays set until a new SyncManager is constructed. Until then, every sync
        // returns 1 without sending.
        m_canceled = true;
        // initialize response to canceled
        m_syncResponseStatus = 1;

        if (m_lastRequest != null) {
            // cancel request
            m_netMgr.cancelRequest(m_lastRequest, false);
            m_lastRequest = null;

            synchronized (m_syncResponseLock) {
                // Releases a caller blocked in syncResources().
                m_syncResponseLock.notify();
            }
        }

        return m_syncResponseStatus;
    }

}
