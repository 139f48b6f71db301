package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import inca.app.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Instatiating an AResource Class will allow access to the contained resources from the contents of the corresponing
 * MArchive file from the RecordStore AND on success will allow breaking the data in separate resources
 */
public class Sounds extends AResource {
    /**
     * Assigned in load() from the store for the current resource name; release() closes it and
     * isStoreOpen() tests it for null.
     */
    private IStore m_store;

    // vector with timing for each sound file
    private int[] m_timing;
    // vector where for each record id from rms holds value whether is NOT_AVAILABLE
    private boolean[] m_isInRMS;

    /**
     * Sets the base resource name and the archive path that AResource loads. Both arrays stay null
     * until readResource() and loadTiming() run.
     */
    public Sounds(IStoreManager pStoreManager) {
        super(pStoreManager);

        m_resName = "sounds";
        m_fileName = "/s/sound.bin";

        m_timing = null;
        m_isInRMS = null;
    }

    /**
     * The name switches with the voice theme setting. With no theme selected it is "sounds",
     * otherwise "voice_themes", so lookups, the store and timings all follow the active theme.
     */
    private String getResName() {
        return "".equals(AppSettings.getCrtVoiceTheme()) ? "sounds"
                : "voice_themes";
    }

    /**
     * @param index --
     *              sound index
     * @return sound timing in millis
     */
    public int getSoundTiming(int index) {
        // Indices outside [0, m_timing.length) fall back to 2000 ms, the same default loadTiming()
        // writes.
        int retVal = 2000;
        if (index >= 0 && index < m_timing.length) {
            retVal = m_timing[index];
        }
        return retVal;
    }

    @Override
    public InputStream getFile(final String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(getResName(), fileName);
    }

    @Override
    public boolean load() {
        boolean retVal = super.load();

        // A missing or short timing record is rebuilt and stored, then read again. If that second
        // read also fails, every entry keeps the 2000 ms default.
        if (!loadTiming()) {
            updateTiming();
            loadTiming();
        }

        m_store = ResourceStoreManager.getIStore(getResName());

        return retVal;
    }

    /**
     * Load data from RMS
     *
     * @param index --
     *              index of the needed resource in MArchive file
     * @return new InputStream instance for this resource
     */
    public InputStream getFile(final int index) {
        InputStream retVal = null;

        // Sound i lives in record i + 4, so sound 0 is record 4. getTimingFromStore() uses the
        // same offset and the two must change together.
        int recordId = index + 3 + 1;

        // A flag is cleared the first time its record comes back null. Later calls for that index
        // then go straight to the JAR copy.
        if (m_isInRMS[index]) {
            // load data from DB
            byte[] rmsRecord = ResourceStoreManager.getFile(m_store, getResName(), recordId);
            if (rmsRecord != null) {
                retVal = new ByteArrayInputStream(rmsRecord);
            } else {
                // record is NOT_AVAILABLE
                m_isInRMS[index] = false;
            }
        }

        // Reached when the record is missing or the flag was already cleared.
        if (retVal == null) {
            // load data from the file imported in JAR at migrator level
            String soundName = SoundTranslator.getFileName(index);
            retVal = ResourceLoader.getResourceAsStream(soundName);
        }

        return retVal;
    }

    /**
     * Load the durations for the sounds containing in the sounds.bin file
     *
     * @return true if ok, false otherwise
     */
    private boolean loadTiming() {
        boolean retVal = true;

        int soundFileCount = SoundTranslator.getFileCount();
        m_timing = new int[soundFileCount];

        try {
            // The store is opened without creating it. If it is absent, the method falls through
            // to the defaults and returns false.
            IStore timingStore = m_pStoreManager.openRecordStore("timing", false);
            if (timingStore != null) {
                final int timingRecordId = 1;
                byte[] data = timingStore.getRecord(timingRecordId);
                // The record bytes are already in memory, so the store can be closed before
                // parsing.
                timingStore.closeRecordStore();                         // 1. close the store

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // 2. initialize array with corect timings
                for (int i = 0; i < soundFileCount; i++) {
                    // One big-endian int per sound, in the order updateTiming() writes them. Fewer
                    // ints than sounds throws EOFException, and the defaults then overwrite the
                    // whole array.
                    m_timing[i] = dis.readInt();
                }

                dis.close();
                return retVal;
            }
        } catch (Exception e) {
            Logger.info("Sounds.loadTiming(): timing not in RMS");
        }

        // 2a. set default timings
        for (int i = 0; i < m_timing.length; i++) {
            m_timing[i] = 2000;
        }

        retVal = false;

        return retVal;
    }

    /**
     * Read file from JAR mark all resource file as available
     */
    @Override
    protected void readResource(DataInputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];
        // Copies until read() returns 0 or less.
        for (int read; (read = in.read(buff)) > 0; ) {
            baos.write(buff, 0, read);
        }
        baos.close();
        // initialize sounds translator
        SoundTranslator.initSound(baos.toByteArray());
        // create array for NOT AVAILABLE record index
        int soundCount = SoundTranslator.getFileCount();
        // One flag per sound in the table just passed to SoundTranslator. All start true and
        // getFile(int) clears them lazily.
        m_isInRMS = new boolean[soundCount];
        for (int i = 0; i < soundCount; i++) {
            m_isInRMS[i] = true; // all resources initialized at migrator level
        }
    }

    /**
     * With the store gone, the next load() fails loadTiming() and so recomputes and stores fresh
     * timings.
     */
    public void invalidateTiming() {
        // just delete timing store
        m_pStoreManager.deleteRecordStore("timing");
    }

    private void updateTiming() {
        try {

            // first we compute timing according with current resource state
            int[] timing;
            // A valid synced resource takes its timings from record sizes. Otherwise the timings
            // come from the files packed in the JAR.
            if (ResourceStoreManager.isResourceValid(getResName())) {
                // compute it's timings from store
                timing = getTimingFromStore();
            } else {
                // compute it's timings from jar
                timing = getTimingFromJar();
            }

            // then we store timings in RMS
            IStore timingStore = m_pStoreManager.openRecordStore("timing", true);

            // ensure store has minimum records
            if (timingStore.getNumRecords() < 1) {
                // Record 1 must exist before setRecord(1, ...) can overwrite it.
                timingStore.addRecord(null, 0, 0);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // write records in file
            for (int i = 0; i < timing.length; i++) {
                dos.writeInt(timing[i]);
            }

            dos.close();

            // store timings in record store
            byte[] data = baos.toByteArray();
            // Any exception is swallowed, including a null array from getTimingFromJar(). In that
            // case nothing is stored and load() keeps the defaults.
            timingStore.setRecord(1, data, 0, data.length);

            timingStore.closeRecordStore();
        } catch (Exception e) {
            // ignored
        }
    }

    protected int[] getTimingFromStore() {
        final int noOfSounds = SoundTranslator.getFileCount();
        int[] timing = new int[noOfSounds];
        try {
            IStore sounds = m_pStoreManager.openRecordStore(getResName(), false);
            for (int i = 0; i < timing.length; i++) {
                int rmsIndx = i + 3 + 1;
                int size = sounds.getRecordSize(rmsIndx);
                // Duration is estimated linearly from the byte size. Integer division truncates,
                // so a sum of 2999 gives 2.
                timing[i] = ((Params.SOUND_TIMING_SLOPE * size) + Params.SOUND_TIMING_INTERCEPT) / 1000;
            }

            // An exception stops the loop, and null is returned so no timings are stored.
            sounds.closeRecordStore();
        } catch (Exception e) {
            timing = null;
        }

        return timing;
    }

    protected int[] getTimingFromJar() {
        int[] timing = null;
        InputStream is = null;

        try {
            // first get file from jar
            is = ResourceLoader.getResourceAsStream("/s/sound.bin");
            if (is != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read;
                byte[] buf = new byte[1024];
                while ((read = is.read(buf)) > -1) {
                    baos.write(buf, 0, read);
                }
                baos.close();
                byte[] data = baos.toByteArray();
                SoundTranslator.initSound(data);
                // now initialize array for timings
                final int noOfSounds = SoundTranslator.getFileCount();
                timing = new int[noOfSounds];
                // now we need to compute timings for that file--using resource loader for fetching the files
                for (int i = 0; i < timing.length; i++) {
                    // get file
                    String name = SoundTranslator.getFileName(i);
                    InputStream file = ResourceLoader.getResourceAsStream(name);
                    // Files missing from the JAR keep timing 0.
                    if (file != null) {
                        try {
                            baos = new ByteArrayOutputStream();
                            while ((read = file.read(buf)) > -1) {
                                baos.write(buf, 0, read);
                            }
                            baos.close();
                            int size = baos.toByteArray().length;
                            timing[i] = ((Params.SOUND_TIMING_SLOPE * size) + Params.SOUND_TIMING_INTERCEPT) / 1000;
                        } finally {
                            file.close();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            timing = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        // Null when sound.bin is absent from the JAR or reading it fails.
        return timing;
    }

    @Override
    public void release() {
        if (m_store != null && m_store.closeRecordStore() != 0) {

        }
        m_store = null;
    }

    public boolean isStoreOpen() {
        return m_store != null;
    }
}
