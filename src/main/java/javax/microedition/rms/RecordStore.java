package javax.microedition.rms;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A record store kept in the app's private files ("rms" under the files dir of
 * MIDlet.DEFAULT_ACTIVITY), one file per store. The file is a log of records, each written as
 * int id, int length and the bytes; a later entry for the same id replaces the earlier one.
 * Record ids start at 1. Opens are counted: the store really closes when every open is matched
 * by a close, and a further close throws RecordStoreNotOpenException.
 */
public class RecordStore {

	private static final String SUFFIX = ".rs";

	/** The open stores by name, so opening an open store returns the same object. */
	private static final Hashtable<String, RecordStore> s_openStores = new Hashtable<String, RecordStore>();

	private final String m_name;
	private final File m_file;
	/** Record id i is at index i - 1. */
	private final Vector<byte[]> m_records = new Vector<byte[]>();
	private int m_openCount = 0;
	private DataOutputStream m_log = null;

	private RecordStore(String name, File file) {
		m_name = name;
		m_file = file;
	}

	public static synchronized RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException {
		RecordStore rs = s_openStores.get(recordStoreName);
		if (rs == null) {
			File file = getFile(recordStoreName);
			if (!createIfNecessary && !file.exists()) {
				throw new RecordStoreNotFoundException(recordStoreName);
			}
			rs = new RecordStore(recordStoreName, file);
			try {
				rs.load();
			} catch (IOException e) {
				throw new RecordStoreException(e.toString());
			}
			s_openStores.put(recordStoreName, rs);
		}
		rs.m_openCount++;
		return rs;
	}

	/**
	 * An open store is not deleted.
	 */
	public static synchronized void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		if (s_openStores.containsKey(recordStoreName)) {
			throw new RecordStoreException(recordStoreName + " is open");
		}
		File file = getFile(recordStoreName);
		if (!file.exists()) {
			throw new RecordStoreNotFoundException(recordStoreName);
		}
		if (!file.delete()) {
			throw new RecordStoreException("cannot delete " + recordStoreName);
		}
	}

	/**
	 * Returns null when there is no store.
	 */
	public static synchronized String[] listRecordStores() {
		String[] files = getDir().list();
		Vector<String> names = new Vector<String>();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].endsWith(SUFFIX)) {
				try {
					names.addElement(URLDecoder.decode(files[i].substring(0, files[i].length() - SUFFIX.length()), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
	}

	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			if (--m_openCount == 0) {
				s_openStores.remove(m_name);
				m_records.clear();
				try {
					m_log.close();
				} catch (IOException e) {
					throw new RecordStoreException(e.toString());
				}
			}
		}
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		synchronized (RecordStore.class) {
			checkOpen();
			return m_records.size();
		}
	}

	public int getRecordSize(int recordId) throws RecordStoreException {
		synchronized (RecordStore.class) {
			return record(recordId).length;
		}
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {
		synchronized (RecordStore.class) {
			return record(recordId).clone();
		}
	}

	/**
	 * Returns the id of the new record. Null data is a record of no data.
	 */
	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			data = data == null ? new byte[0] : data;
			int recordId = m_records.size() + 1;
			write(recordId, data, offset, numBytes);
			m_records.addElement(Arrays.copyOfRange(data, offset, offset + numBytes));
			return recordId;
		}
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		synchronized (RecordStore.class) {
			record(recordId);
			newData = newData == null ? new byte[0] : newData;
			write(recordId, newData, offset, numBytes);
			m_records.setElementAt(Arrays.copyOfRange(newData, offset, offset + numBytes), recordId - 1);
		}
	}

	private static File getDir() {
		File dir = new File(MIDlet.DEFAULT_ACTIVITY.getFilesDir(), "rms");
		dir.mkdirs();
		return dir;
	}

	private static File getFile(String recordStoreName) throws RecordStoreException {
		try {
			return new File(getDir(), URLEncoder.encode(recordStoreName, "UTF-8") + SUFFIX);
		} catch (UnsupportedEncodingException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (m_openCount <= 0) {
			throw new RecordStoreNotOpenException(m_name);
		}
	}

	private byte[] record(int recordId) throws RecordStoreException {
		checkOpen();
		if (recordId < 1 || recordId > m_records.size()) {
			throw new RecordStoreException("invalid record id " + recordId);
		}
		return m_records.elementAt(recordId - 1);
	}

	/**
	 * Replays the log. When it holds replaced records or a broken tail (a write cut short), it is
	 * rewritten with the live records only before new records are appended.
	 */
	private void load() throws IOException {
		long length = m_file.length();
		long read = 0;
		int entries = 0;
		if (m_file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(m_file));
			try {
				while (read + 8 <= length) {
					int recordId = in.readInt();
					int size = in.readInt();
					if (recordId < 1 || recordId > m_records.size() + 1 || size < 0 || read + 8 + size > length) {
						break;
					}
					byte[] data = new byte[size];
					in.readFully(data);
					if (recordId > m_records.size()) {
						m_records.addElement(data);
					} else {
						m_records.setElementAt(data, recordId - 1);
					}
					read += 8 + size;
					entries++;
				}
			} finally {
				in.close();
			}
		}
		if (read != length || entries != m_records.size()) {
			File tmp = new File(m_file.getPath() + ".tmp");
			m_log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			for (int i = 0; i < m_records.size(); i++) {
				byte[] data = m_records.elementAt(i);
				m_log.writeInt(i + 1);
				m_log.writeInt(data.length);
				m_log.write(data);
			}
			m_log.close();
			if (!tmp.renameTo(m_file)) {
				throw new IOException("cannot rewrite " + m_file);
			}
		}
		m_log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file, true)));
	}

	private void write(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
		try {
			m_log.writeInt(recordId);
			m_log.writeInt(numBytes);
			m_log.write(data, offset, numBytes);
			m_log.flush();
		} catch (IOException e) {
			if (m_file.getParentFile().getUsableSpace() < numBytes + 8) {
				throw new RecordStoreFullException(e.toString());
			}
			throw new RecordStoreException(e.toString());
		}
	}
}
