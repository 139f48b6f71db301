/*
 * Static helpers over per-resource record stores opened through an IStoreManager. init must run
 * first, because every store operation goes through m_storeManager. In each store, record 1 holds
 * an MD5 string, record 2 holds the list of file names, and the files themselves start at record
 * 3. parseContentTable turns record 2 into a map from name to record id, which getFile and
 * getContentTable use. A resource type whose store could not be opened is remembered in
 * m_NOTavailableResources, so that getFile and getIStore stop trying to open it. initResource or
 * resetNOTavailableResource clears that mark. Most failures are swallowed and end in null or
 * false.
 */
package inca.app.resources;

import com.sun.lwuit.resources.ResourceLoader;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceStoreManager
{
	private static IStoreManager	m_storeManager;

	/**
	 * Both key and value are the resource type. Only getFile adds entries, and it does so when
	 * openRecordStore returns null.
	 */
	static Hashtable				m_NOTavailableResources	= new Hashtable();

	public static void init(IStoreManager storeManager)
	{
		m_storeManager = storeManager;
	}

	/**
	 * Opens the store, creating it when createStore is set, and clears the type's unavailable
	 * mark. A store with no usable MD5 is reset. The MD5 comes from record 1, or else from the
	 * bundled version file. setMD5 may receive null when neither source has one. On any exception,
	 * the file names become empty, the count becomes 0, and the MD5 is left untouched.
	 */
	public static void initResource(SyncResource resource, boolean createStore)
	{
		try
		{
			String resName = resource.getType();
			String resMD5 = null;
					
			resource.m_store = m_storeManager.openRecordStore(resName, createStore);
			m_NOTavailableResources.remove(resName);

			if (resource.m_store != null)
			{
				if (!isRMSValid(resource.m_store))
				{
					// clearResourceRMS replaces resource.m_store, so record 1 below is read from
					// the reset store.
					clearResourceRMS(resource);
				}

				// record 1 holds the MD5 of the resource
				byte[] record = resource.m_store.getRecord(1);
				if (record != null)
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
					resMD5 = in.readUTF();
					in.close();
				}
			}
			
			// fall back to the version file bundled with the application
			if (resMD5 == null)
			{
				// For example, type "incidents" gives "/incidents.ver".
				String fileName = "/" + resource.getType() + ".ver";
				InputStream is = ResourceLoader.getResourceAsStream(fileName);
				if (is != null)
				{
							DataInputStream dis =new DataInputStream(is);
							resMD5 = dis.readUTF();
							is.close();
				}
			}
			
			resource.setMD5(resMD5);
		}
		catch (Exception e)
		{
			resource.m_filesNames = new String[0];
			resource.m_fileCount = 0;
		}
	}

	public static Hashtable getContentTable(IStore store, String resourceType)
	{
		// Returns null when the store is null or when parsing throws.
		Hashtable theTable = null;
		if (store != null)
		{
			try
			{
				theTable = parseContentTable(store);
			}
			catch (Exception e)
			{
			}
		}
		return theTable;
	}

	/**
	 * Returns null for a type marked unavailable or when opening throws. A returned store is left
	 * open for the caller to close.
	 */
	public static IStore getIStore(String resourceType)
	{
		IStore store = null;

		if (!m_NOTavailableResources.containsKey(resourceType))
		{
			try
			{
				store = m_storeManager.openRecordStore(resourceType, false);
			}
			catch (Exception e)
			{
			}
		}

		return store;
	}

	/**
	 * Looks the name up in the content table and reads its record, then closes the store. The
	 * result is null when the type is marked unavailable, the name is absent, or any step throws.
	 */
	public static byte[] getFile(String resourceType, String fileName)
	{
		byte[] theFile = null;

		if (!m_NOTavailableResources.containsKey(resourceType))
		{
			IStore store = null;
			try
			{
				store = m_storeManager.openRecordStore(resourceType, false);
				if (store != null)
				{
					Hashtable theTable = parseContentTable(store);
					Integer fileIndex = (Integer) theTable.get(fileName);
					if (fileIndex != null)
					{
						theFile = store.getRecord(fileIndex.intValue());
					}
				}
				else
				{
					// A store that does not exist marks the type, so later calls skip it.
					m_NOTavailableResources.put(resourceType, resourceType);
				}
			}
			catch (Exception e)
			{
			}

			// The store is closed after the catch, so it is closed even when parsing throws.
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		return theFile;
	}

	/**
	 * fileIndex is used here as the record id itself, without the offset of 3 that setFile adds.
	 */
	public static byte[] getFile(IStore store, String type, int fileIndex)
	{
		byte[] theFile = null;
		if (store != null)
		{
			theFile = store.getRecord(fileIndex);
		}
		return theFile;
	}

	// record 2 holds the file names, files are stored from record 3 on
	private static Hashtable parseContentTable(IStore store) throws Exception
	{
		int numRecords = store.getNumRecords();
		int count = numRecords - 3 + 1;

		Hashtable theTable = new Hashtable(count * 10 / 7); //row_count * 10/7
		byte[] barr = store.getRecord(2);
		if (barr != null)
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(barr));

			String fileName;
			Integer fileIndex;

			for (int i = 0; i < count; i++)
			{
				fileName = dis.readUTF();
				fileIndex = new Integer(i + 3);
				theTable.put(fileName, fileIndex);
			}
			dis.close();
		}
		return theTable;
	}

	public static void setFile(IStore store, byte[] data, int fileIndex)
	{
		// fileIndex 0 maps to record 3.
		final int recId = fileIndex + 3;
		
		int result = 0;
		// Pads the store with empty records until recId exists. For example, with 3 records and
		// fileIndex 2, recId is 5, so records 4 and 5 are added and then record 5 is set.
		for (int i = store.getNumRecords(); i < recId; i++)
		{
			result = store.addRecord(null, 0, 0);
			// A failed add stops the padding and also skips the setRecord below.
			if (result != 0)
			{
				break;
			}
		}	
		if (result == 0)
		{
			result = store.setRecord(recId, data, 0, data.length);
		}
		if (result != 0)
		{
			if (result == -3)
			{
				// mark the store as full
				SyncManager.getInstance().m_storeFull = true;
			}
		}
	}

	public static void resetNOTavailableResource(String resourceType)
	{
		// Lets getFile and getIStore try to open this type again.
		m_NOTavailableResources.remove(resourceType);
	}

	/**
	 * 
	 * @param type
	 * @return true if the RMS is valid and could be used.
	 */
	public static boolean isResourceValid(String type)
	{
		boolean retVal = false;
		IStore store = null;
		try
		{
			// Opens without creating, so a missing store gives false.
			store = m_storeManager.openRecordStore(type, false);
			if (store != null)
			{
				retVal = isRMSValid(store);
			}
		}
		catch (Exception e)
		{

		}

		if (store != null)
		{
			store.closeRecordStore();
		}

		return retVal;
	}

	/**
	 * True only when record 1 decodes to a non-empty UTF string. A null record, an unreadable
	 * record or an empty string all give false.
	 */
	private static boolean isRMSValid(IStore store)
	{
		boolean retVal = false;

		try
		{
			byte[] record = store.getRecord(1);

			if (record != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				String resMD5 = in.readUTF();
				in.close();

				if (resMD5.length() > 0)
				{
					retVal = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	/**
	 * Runs at most once per SyncResource, guarded by m_hasBeenReset. When no store is open, the
	 * existing store is only reopened, not deleted. Otherwise it is force-closed and deleted, and
	 * deletion is attempted only if the close returned 0. The store is then opened with create,
	 * and three empty records are added so that ids 1 to 3 exist. An Exception is thrown when the
	 * close, the delete or the reopen fails.
	 */
	public static void clearResourceRMS(SyncResource resource) throws Exception
	{
		
		if (!resource.m_hasBeenReset)
		{
			boolean openRs = false;
			boolean success = false;

			if (resource.m_store == null)
			{
				openRs = true;
			}
			else if (	resource.m_store.forceCloseRecordStore() == 0 && 
						m_storeManager.deleteRecordStore(resource.getType()) == 0)
			{
				openRs = true;
			}

			if (openRs)
			{
				resource.m_store = m_storeManager.openRecordStore(resource.getType(), true);
				if(resource.m_store != null)
				{
					resource.m_store.addRecord(null, 0, 0);
					resource.m_store.addRecord(null, 0, 0);
					resource.m_store.addRecord(null, 0, 0);
					resource.m_hasBeenReset = true;
					success = true;
				}
			}

			if (!success)
			{
				String msg = "ResourceStoreManager.clearResourceRMS: RMS " + resource.getType() + " failed to clear";
				throw new Exception(msg);
			}
		}
	}

}
