package inca.app.resources;

import com.welrevia.dev.infra.app.IStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Record 1 holds the MD5 as UTF and record 2 holds the file names as a UTF sequence. File data is
 * written through ResourceStoreManager.setFile() by index.
 */
public class SyncResource {
    /**
     * Record store holding the files of this resource.
     */
    IStore m_store;

    /**
     * The subcategories in which the resource is devided: for example, for resource sounds, the respective
     * subcategories are : voice, video, etc
     */
    private Hashtable m_subcategories;
    /**
     * Adresses the files contained by this resource
     */
    String[] m_filesNames;
    private String m_MD5;
    int m_fileCount;
    private final String m_type;
    boolean m_hasBeenReset;


    /**
     * clone() passes false, so the copy is not reset and m_store is left unset.
     */
    private SyncResource(String type, boolean doReset) {
        m_MD5= "";
        m_hasBeenReset = false;
        m_type = type;
        if (doReset) {
            reset();
            ResourceStoreManager.initResource(this, false);
        }
    }


    public SyncResource(String type) {
        this(type, true);
    }


    /**
     * Saves the file names and the MD5 of this resource into its record store (when modified) and closes the store.
     */
    public boolean save(boolean isResModified) {
        boolean retVal = true;

        if (isResModified) {
            String type = m_type;
            // Both sound resource names are served by the Sounds resource, so a theme change
            // reloads "sounds".
            if ("voice_themes".equals(type)) {
                type = "sounds";
            }
            IncaResourceManager.getInstance().setResourceNeedReload(type);

            int successSetRecord = 0;

            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                // Names 0 .. m_fileCount-1 are written in order. A name's position is the index
                // its data was stored under.
                for (int i = 0; i < m_fileCount; i++) {
                    dataOut.writeUTF(m_filesNames[i]);
                }
                dataOut.close();

                byte data[] = byteOut.toByteArray();

                // File names are saved first. The MD5 is written only if they succeeded, so a
                // stored MD5 never outlives a failed name list.
                successSetRecord = m_store.setRecord(2, data, 0, data.length);

                if (successSetRecord == 0) {
                    // save MD5
                    byteOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteOut);
                    // A null MD5 is saved as "".
                    dataOut.writeUTF((m_MD5 == null) ? "" : m_MD5);
                    dataOut.close();
                    data = byteOut.toByteArray();
                    // save MD5 of resources
                    successSetRecord = m_store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // this is a fail, let's inform others
                successSetRecord = -2;
            }

            // after saving those data, check the problems with SetRecord
            if (successSetRecord != 0) {
                // check if store is full
                if (successSetRecord == -3) {
                    // -3 marks a full store. SyncManager then fails later sync chunks.
                    SyncManager.getInstance().m_storeFull = true;
                }

                // if we have problems with storing data
                retVal = false;
            }
        }

        // The store is closed even when unmodified. A close failure counts as an error only if
        // something was written.
        if (m_store != null) {
            // now close resource store
            int close = m_store.closeRecordStore();
            if ((close != 0) && (isResModified)) {
                retVal = false;
            }
        }

        return retVal;
    }


    public void reset() {
        // Capacity starts at 20 and increaseSize() adds 20 each time.
        m_fileCount = 0;
        // initialize the number of files to 20 - which is a "best guess" for most of the resources.
        m_filesNames = new String[20];
    }

    /**
     * IMPORTANT: this method is highly inneficient. Actually it is constant getting worse as the number of has-to-be-
     * searched entries is getting bigger
     */
    public void addFile(String fileName, String MD5, byte[] data) {
        int fileIndex = -1;
        for (int i = 0; i < m_fileCount; i++) {
            if (fileName.equals(m_filesNames[i])) {
                fileIndex = i;
                break;
            }
        }
        // An existing name keeps its index and only its data is overwritten. A new name is
        // appended at m_fileCount.
        if (fileIndex != -1) {
            ResourceStoreManager.setFile(m_store, data, fileIndex);
        } else {
            if (m_fileCount == m_filesNames.length) {
                increaseSize();
            }
            m_filesNames[m_fileCount] = fileName;
            ResourceStoreManager.setFile(m_store, data, m_fileCount);
            m_fileCount++;
        }
    }


    /**
     * IMPORTANT: this method accords with the following premises TAKE FOR GRANTED: the indexes are continous from the
     * beginning and once it was incremented it will continue to increment never going back
     */
    public void setFile(String fileName, String MD5, byte[] data, int index) {
        // Indices at or beyond the array length are silently dropped. The count rises only when an
        // empty slot is filled, so overwriting keeps it unchanged.
        if (index < m_filesNames.length) {
            if (m_filesNames[index] == null) {
                m_fileCount++;
            }
            m_filesNames[index] = fileName;
            ResourceStoreManager.setFile(m_store, data, index);
        }
    }

    /**
     * For example, 20 slots become 40, with all names kept.
     */
    private void increaseSize() {
        int size = m_filesNames.length;

        String[] temp = m_filesNames;
        m_filesNames = new String[size + 20];

        System.arraycopy(temp, 0, m_filesNames, 0, size);
    }


    /**
     * The new array has exactly length slots, so it can also be smaller than the old one. Only the
     * first m_fileCount names are carried over.
     */
    public void ensureCapacity(int length) {
        if (length > m_fileCount) {
            String[] temp = m_filesNames;
            m_filesNames = new String[length];

            System.arraycopy(temp, 0, m_filesNames, 0, m_fileCount);
        }
    }


    public String getMD5() {
        // A null MD5 is reported as "".
        return ((m_MD5 == null) ? "" : m_MD5);
    }


    public void setMD5(String md5) {
        m_MD5 = md5;
    }


    public String getType() {
        return m_type;
    }


    public Hashtable getSubcategories() {
        return m_subcategories;
    }


    public void addSubcategory(String key, String value) {
        // The table is created on first use, so getSubcategories() returns null until a
        // subcategory is added.
        if (m_subcategories == null) {
            m_subcategories = new Hashtable();
        }
        m_subcategories.put(key, value);
    }

    public void close() {
        // Nulling the store makes a second call a no-op.
        if (m_store != null) {
            m_store.closeRecordStore();
            m_store = null;
        }
    }


    @Override
    public Object clone() {
        // Names are copied, but the subcategory table is shared with the original.
        SyncResource ret = new SyncResource(m_type, false);

        ret.m_MD5 = m_MD5;
        ret.m_filesNames = new String[m_filesNames.length];
        System.arraycopy(m_filesNames, 0, ret.m_filesNames, 0, m_filesNames.length);
        ret.m_fileCount = m_fileCount;

        ret.m_subcategories = m_subcategories;

        return ret;
    }
}
