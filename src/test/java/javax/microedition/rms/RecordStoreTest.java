/*
 * Opens, fills, closes and reopens record stores kept in the app's files, and checks record ids,
 * replaced data and sizes. It also covers the open count: a second open returns the same store,
 * and the store closes only after as many closes. Missing stores are checked through both
 * RecordStore and RMSManager.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.navigator.NavigatorTestRunner;
import org.robolectric.RuntimeEnvironment;

import rms.RMSManager;
import rms.RMSStore;

/** Record stores in the app's files, with the open counting that rms/RMSStore relies on. */
@RunWith(NavigatorTestRunner.class)
public class RecordStoreTest {

    @Before
    public void setUp() {
        // The store files live in the application context set here.
        MIDlet.DEFAULT_ACTIVITY = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordsSurviveCloseAndReopen() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("login", true);
        // Offset 1 and length 2 store {1, 2}. Record ids start at 1.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2, 9}, 1, 2));
        assertEquals(2, rs.addRecord(new byte[] {3}, 0, 1));
        rs.setRecord(1, new byte[] {4, 5, 6}, 0, 3);
        rs.closeRecordStore();

        // a new object reads the file: the replaced record is the new one
        rs = RecordStore.openRecordStore("login", false);
        assertEquals(2, rs.getNumRecords());
        assertArrayEquals(new byte[] {4, 5, 6}, rs.getRecord(1));
        assertEquals(3, rs.getRecordSize(1));
        // After reopening, ids continue from the file: the next one is 3.
        assertEquals(3, rs.addRecord(new byte[] {7}, 0, 1));
        rs.closeRecordStore();

        rs = RecordStore.openRecordStore("login", false);
        assertEquals(3, rs.getNumRecords());
        assertArrayEquals(new byte[] {3}, rs.getRecord(2));
        assertArrayEquals(new byte[] {7}, rs.getRecord(3));
        try {
            // Id 4 was never added, so `getRecord` throws.
            rs.getRecord(4);
            fail();
        } catch (RecordStoreException expected) {
        }
        rs.closeRecordStore();
        assertArrayEquals(new String[] {"login"}, RecordStore.listRecordStores());
    }

    @Test
    public void nullDataIsARecordOfNoData() throws Exception {
        // the resource stores reserve their first records so
        RecordStore rs = RecordStore.openRecordStore("text", true);
        // Null data with length 0 adds a record of size 0.
        assertEquals(1, rs.addRecord(null, 0, 0));
        rs.setRecord(1, null, 0, 0);
        assertEquals(0, rs.getRecordSize(1));
        rs.closeRecordStore();
    }

    @Test
    public void opensAreCountedAndAnExtraCloseThrows() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("version", true);
        // Opening an open store returns the same object and counts one more open.
        assertSame(rs, RecordStore.openRecordStore("version", false));
        rs.closeRecordStore();
        // Opened twice and closed once, so the store is still open.
        assertEquals(0, rs.getNumRecords());
        // RMSManager cannot delete a store that is still open
        assertEquals(-2, new RMSManager().deleteRecordStore("version"));
        // the close loop ends on RecordStoreNotOpenException
        assertEquals(0, new RMSStore(rs, "version").forceCloseRecordStore());
        try {
            rs.getNumRecords();
            fail();
        } catch (RecordStoreNotOpenException expected) {
        }
        RecordStore.deleteRecordStore("version");
        // With no stores left, `listRecordStores` returns null rather than an empty array.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void missingStoresAreNotFound() throws Exception {
        try {
            // Open without create on a missing store throws instead of creating it.
            RecordStore.openRecordStore("timing", false);
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        try {
            RecordStore.deleteRecordStore("timing");
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        // RMSManager turns the not-found case into null.
        assertNull(new RMSManager().openRecordStore("timing", false));
    }
}
