/*
 * Stores super tiles as files in the app cache under a "tiles" folder, one "<id>.tn" file per
 * super tile id, plus "DataFile.tn", which holds a size total, a count and the chain of
 * stored-tile records. Tile contents and records are written and read through streams that
 * SuperTile and StoredSuperTileData fill themselves. Failures are caught and come back as false,
 * null or -1. Clearing all storage renames the folder to a timestamped temp folder, recreates it
 * empty and starts a low-priority thread that removes every temp folder. The constructor also
 * starts that thread when the folder already exists, and all such threads queue on one static
 * lock.
 */
package drivers;

import android.content.Context;

import bradavik.common.ISuperTileStoreManager;
import bradavik.common.tile.StoredSuperTileData;
import bradavik.common.tile.SuperTile;
import bradavik.common.tile.SuperTileMap;
import bradavik.common.tile.TileID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AndroidSuperTilesStoreManager implements ISuperTileStoreManager {
	
	/**
	 * Static, so the deletion threads of every instance take turns scanning the cache root.
	 */
	private static Object m_deleteSync = new Object();
	/**
	 * Ends with a separator so getTilePath and the data-file path can append names directly.
	 */
	private static final String FOLDER = "tiles" + File.separator;
	
	private Context mContext;
	/**
	 * For example "<cache>/tiles/", which gives "<cache>/tiles/42.tn" for tile id 42.
	 */
	private String mRootPath = null;
	
	/**
	 * Adds a separator only when the cache path lacks one. With "" it returns the cache root
	 * itself, which the deletion thread lists.
	 */
	private String getCacheFullPath(String folderName) {
		String cacheFolder = mContext.getCacheDir().getAbsolutePath();
		StringBuilder pathBuilder = new StringBuilder(cacheFolder);
		if (!cacheFolder.endsWith(File.separator))
			pathBuilder.append(File.separator);
		pathBuilder.append(folderName);
		return pathBuilder.toString();
	}
	
	public AndroidSuperTilesStoreManager(Context context) {
		mContext = context;
		mRootPath = getCacheFullPath(FOLDER);
		File root = new File(mRootPath);
		if (!root.exists()) {
			root.mkdirs();	
		} else {
			// An existing folder may sit next to temp folders left by an earlier deleteAllStorage,
			// so cleanup runs again.
			startActualDelete();
		}
	}
	
	/**
	 * Empty, so errors surface to callers only through return values.
	 */
	private void logError(Exception e) {
	}
	
	private void logDebug(String str) {
	}
	
	@Override
	public boolean writeSuperTile(SuperTile superTileToWrite) {
		boolean result = true;
		logDebug("writeSuperTile");
		try {
			String tilePath = getTilePath(superTileToWrite.m_superTileId);
			File file = new File(tilePath);
			if (!file.exists())
				file.createNewFile();
			
			// FileOutputStream without append replaces whatever an earlier write left for the same
			// id.
			DataOutputStream dout = new DataOutputStream(new FileOutputStream(file));
			superTileToWrite.writeSuperTileBytes(dout);		
			dout.close();	
		} catch (Exception e1) {
			logError(e1);
			result = false;
		}
		return result;
	}
	
	@Override
	public boolean deleteSuperTile(StoredSuperTileData superTileToDelete) {
		boolean delete = true;
		logDebug("deleteSuprerTile");
		try {
			String tilePath = getTilePath(superTileToDelete.m_superTileId);
			File file = new File(tilePath);
			// File.delete returns false for a missing file, so deleting an unstored tile reports
			// failure.
			delete = file.delete();
		} catch (Exception e1) {	
			logError(e1);
			delete = false;
		}
		
		return delete;
	}
	
	private String getTilePath(int tileId) {
		return mRootPath + tileId + ".tn";
	}	
	
	@Override
	public SuperTile readSuperTile(TileID tileId) {
		// Maps a regular tile id to its super tile hash code, then reads the file named by that
		// code.
		return readSuperTile( StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(tileId));
	}
	
	@Override
	public SuperTile readSuperTile(int tileIdToRead) {
		logDebug("readSuperTile, tileId=" + tileIdToRead);
		SuperTile superTileToRead = new SuperTile();
		try {		
			String tilePath = getTilePath(tileIdToRead);
			FileInputStream fileConnection = new FileInputStream(tilePath);	
			DataInputStream dis = new DataInputStream(fileConnection);
			superTileToRead.readSuperTileBytes(dis);			
			dis.close();
			fileConnection.close();	
		} catch (Exception e1) {
			logError(e1);
			// Any failure, including a missing file, yields null rather than a partly filled tile.
			superTileToRead = null;
		}			
		return superTileToRead;
	}
	
	/**
	 * Returns whether deleteAllStorage returns before the actual deletion is done.
	 * Here the actual deletion runs in a background thread.
	 */
	@Override
	public boolean isDeletionOfAllStorageReturnsImmediately() {
		// True because deleteAllStorage only renames; emptying the disk happens on
		// ActualDeletionThread.
		return true;
	}
	
	/**
	 * Deletes all the storage: the tiles folder is renamed to a temporary folder,
	 * recreated empty, and the temporary folder is deleted in the background.
	 */
	@Override
	public boolean deleteAllStorage(StoredSuperTileData headDontUse,  StoredSuperTileData tailDontUse,
			long sizeOfSuperTiles,int numOfTitlesDontUse) {
		// Only mRootPath is used; the list ends, size and count arguments are ignored. A missing
		// root returns true without doing anything.
		logDebug("deleteAllStorage");
		boolean result = true;
		
		try {		
			File file = new File(mRootPath);
			
			if (file.exists()) {		
				// The timestamp gives each call its own temp name, so a second clear does not
				// collide with a folder still being deleted. The thread finds it by the
				// "tilesTmpToDel" substring.
				String tmp = getCacheFullPath("tilesTmpToDel" + System.currentTimeMillis());
				File newTempDir = new File(tmp);
				boolean ok = file.renameTo(newTempDir);
				// If the rename fails, the tiles stay where they were and nothing is recreated.
				if (!ok) {
					result = false;
					return result;
				}
				
				// creates root dir again
				File fileConnectionReinit  = new File(mRootPath); 
				// After the rename the root is gone. If mkdir fails, result becomes false and no
				// thread starts.
				if (!fileConnectionReinit.exists())
					result = fileConnectionReinit.mkdir();
			
				if (result)
					startActualDelete();
			}
		} catch (Exception e1) {
			logError(e1);
			result = false;
		}
		return result;
	}
	
	private void startActualDelete() {
		ActualDeletionThread myThread = new ActualDeletionThread();
		// Below normal priority, so cleanup yields to the rest of the app.
		myThread.setPriority(Thread.NORM_PRIORITY - 1);
		myThread.start();
	}
	
	private class ActualDeletionThread extends Thread {

		public ActualDeletionThread() {};
		
		@Override
		public void run() {
			try {
				synchronized (m_deleteSync) {
					File dirFileConnection = new File(getCacheFullPath(""));
					// list returns null when the path is not a readable directory, and then
					// nothing is done.
					String[] dirNames = dirFileConnection.list();
					if (dirNames != null) {
						
						// a loop on all files in root folder
						for (int i  = 0; i < dirNames.length; i++) {
							
							// deletes all the tmp folders
							if (dirNames[i].indexOf("tilesTmpToDel") != -1) {
								File files = new File(getCacheFullPath(dirNames[i]));
								String[] filesNames = files.list();
								if (filesNames != null) {
									
									String dirName = files.getPath();
									// Removes the direct children only. The folder delete after
									// the loop succeeds only once the folder is empty.
									for (int j = 0; j < filesNames.length; j++) {
										String currentFileNameToDelete = filesNames[j];
										currentFileNameToDelete = dirName + File.separator + currentFileNameToDelete;
			
										// deletes file
										File delFile = new File(currentFileNameToDelete);
										delFile.delete();
									}
								}
								
								// removes the tmp folder
								files.delete();
							}
						}					
					}	
				} 
			} catch (Exception e) {
				logError(e);
			}
		}
	}

	@Override
	public boolean writeSuperTilesStorageData(StoredSuperTileData allSuperTilesTail,long sizeOfSuperTiles, int numOfTitles) {
		logDebug("writeSuperTilesStorageData");
		boolean result = false;
		try {
			// Layout: int 0, long size, int count, then one record per list node. false truncates
			// the previous file.
			DataOutputStream dout = new DataOutputStream(new FileOutputStream(mRootPath + "DataFile" + ".tn",false));
			// A placeholder that readSuperTilesStorageData reads and discards.
			dout.writeInt(0);
			dout.writeLong(sizeOfSuperTiles);
			// The count is taken from the caller, not from walking the list, and the reader trusts
			// it.
			dout.writeInt(numOfTitles);			
			StoredSuperTileData currStruct = allSuperTilesTail; 
			// Starts at the tail and follows m_prev, so records are stored tail first.
			while (currStruct != null) {
				currStruct.writeStoredDataBytes(dout);
				currStruct = currStruct.m_prev;
			}
			dout.close();
			result = true;
		} catch (Exception e1) {
			logError(e1);
		}
		return result;
	}

	@Override
	public long readSuperTilesStorageData(SuperTileMap tilesStoreHashMap, StoredSuperTileData[] cellArrayForTailAndHead) {
		logDebug("readSuperTilesStorageData");
		long result = 0;
			
		try {
			File fileConnection = new File(mRootPath + "DataFile" + ".tn");
			if (!fileConnection.exists()) {
				result = -1;
			}
			else {	
				DataInputStream dis = new DataInputStream(new FileInputStream(fileConnection));
				// the first int is not needed here
				dis.readInt();				
				result = dis.readLong();
				
				StoredSuperTileData newStoredSuperTileData = null; 
				int numOfSuperTiles = dis.readInt();
				StoredSuperTileData previousStoredSuperTileData = null;
				// If the file holds fewer records than the count says, readStoredDataBytes throws.
				// The result is then -1, although the map already holds the records read so far.
				for (int i = 0; i < numOfSuperTiles; i++) {
					newStoredSuperTileData = new StoredSuperTileData();
					newStoredSuperTileData.readStoredDataBytes(dis);
					tilesStoreHashMap.put(newStoredSuperTileData.hashCode(),newStoredSuperTileData);
					
					if (i == 0) {// Head
						cellArrayForTailAndHead[0] = newStoredSuperTileData;
					}
					else {
						// Record i gets m_prev pointing to record i+1, and record i+1 gets m_next
						// pointing back to i. For records A, B, C this gives A.m_prev=B,
						// B.m_prev=C, C.m_next=B and B.m_next=A, which rebuilds the m_prev chain
						// the writer followed.
						previousStoredSuperTileData.m_prev = newStoredSuperTileData;
						newStoredSuperTileData.m_next = previousStoredSuperTileData;
					}
					previousStoredSuperTileData = newStoredSuperTileData; 
				}
				// With a count of 0 this stores null and leaves slot 0 untouched.
				cellArrayForTailAndHead[1] = previousStoredSuperTileData; // Tail
					
				dis.close();
			}
			
		} catch (Exception e1) {		
			logError(e1);
			result = -1;
		}	
		
		return result;
	}
	
	@Override
	public void cancelDelete() {
		
	}
}
