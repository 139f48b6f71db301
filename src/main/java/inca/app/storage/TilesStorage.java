package inca.app.storage;

import bradavik.common.ISuperTileStoreManager;
import bradavik.common.ITilesStorage;
import bradavik.common.app.ITileStorageListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.tile.StoredSuperTileData;
import bradavik.common.tile.SuperTile;
import bradavik.common.tile.SuperTileMap;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;
import bradavik.common.util.Logger;

import com.welrevia.dev.api.ISysServices;

import inca.app.Polaris;

public class TilesStorage implements ITilesStorage, Runnable{

	// *************************************************************************************
	// data
	// *************************************************************************************	
	public static boolean 	m_isInitialized 				= false;	

	// *************************************************************************************
	// class constants
	// *************************************************************************************	
	public static int s_maxStorageSize =  300;

	// *************************************************************************************
	// constant params
	// *************************************************************************************	
	public static int s_minNumOfSuperTilesToWrite   		= AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite;
	public static int s_minNumOfTilesToWrite                = AppSettings.s_tilingStorageMinNumOfTilesToWrite;
	/**
	 * The setting is in seconds and is converted to milliseconds for wait, for example 30 becomes
	 * 30000.
	 */
	public static int s_storageCleaningTimeInterval         = AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds * 1000;

	public static int s_maxNumOfSuperTiles                  = AppSettings.s_tilingStorageMaxNumOfSuperTiles;
	public static int NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_IMMEDIATE_REMOVE = s_maxNumOfSuperTiles; 
	/**
	 * Integer percentages of the maximum, for example 1000 gives 950 and 900, and 15 gives 14 and
	 * 13.
	 */
	public static int NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE           = (s_maxNumOfSuperTiles * 95) / 100;                    
	public static int NUM_OF_SUPER_TILES_LOWER_THRESHOLD_AFTER_REMOVE         = (s_maxNumOfSuperTiles * 90) / 100;                    

	
	private static TilesStorage s_instance = null;
	public  static int COUNT_SUPER_TILE_MERGE = 0;
	
	/**
	 * Reloads the storage limits and thresholds from the current settings.
	 */
	public static final void updateVariables()
	{
		// The static fields are reassigned in place, so the running handler thread uses the new
		// limits on its next pass.
		s_minNumOfSuperTilesToWrite = AppSettings.s_tilingStorageMinNumOfSuperTilesToWrite;
		s_minNumOfTilesToWrite      = AppSettings.s_tilingStorageMinNumOfTilesToWrite;
		s_storageCleaningTimeInterval = AppSettings.s_tilingStorageCleaningTimeIntervalInSeconds * 1000;
		
		s_maxNumOfSuperTiles          = AppSettings.s_tilingStorageMaxNumOfSuperTiles;
		NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_IMMEDIATE_REMOVE = s_maxNumOfSuperTiles; 
		NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE           = (s_maxNumOfSuperTiles * 95) / 100;                    
		NUM_OF_SUPER_TILES_LOWER_THRESHOLD_AFTER_REMOVE         = (s_maxNumOfSuperTiles * 90) / 100;
	}
	
	// *************************************************************************************
	// variables
	// *************************************************************************************	
	private SuperTileMap 		m_storedSuperTileMap = null;
	private boolean 			m_tableNeedSave = false;

	private SuperTileMap 		m_superTilesToBeStoredMap = null;
	
	private long 				m_storageSize 		= -1;

	private Object 				m_storageHandlerLock 	= new Object();
	private ISuperTileStoreManager  m_superTileStoreManager = null;
	private ISysServices 		m_sysServices			= null;
	protected IncaAlarm         m_deleteStorageAlarm = null; 
	
	// priority queue
	private StoredSuperTileData m_head			=	null;
	private StoredSuperTileData m_tail			=	null;
	
	private Thread 				m_storageHandlerThread = null;	
	private ITileStorageListener m_tileStorageListener = null;
	private boolean 			m_notifyRecieved 	= false;
	
	// *************************************************************************************
	// constructors
	// *************************************************************************************	
	
	private TilesStorage(Polaris app){		
		m_sysServices = app.m_sysServices;
		init();
	}

	/**
	 * Lazily creates the single instance; the app argument is used only on the first call.
	 */
	public static ITilesStorage getTilesStorage(Polaris app){
		if(s_instance == null)
			s_instance = new TilesStorage(app);
		return s_instance;
	}
	// *************************************************************************************
	// init
	// *************************************************************************************	
	@Override
	public void init(){	
		// The flag is static, so the maps, the file read and the handler thread are set up only
		// once per process.
		if(!m_isInitialized){
			m_isInitialized	= true;
			s_maxStorageSize =  AppSettings.s_tilingStorageSize;
			m_storedSuperTileMap        = new SuperTileMap(10);
			m_superTilesToBeStoredMap   = new SuperTileMap(10);
			m_superTileStoreManager     = m_sysServices.getSuperTilesStoreManager();
			try{
				readDataFile();
			}catch(Exception ex) {
				ex.printStackTrace();
				return;
			}
			getStorageSize(); 
			// The handler thread runs forever; it is created only after the data file has been
			// read.
			m_storageHandlerThread	= new Thread(this, "TileStorage" ); 
			m_storageHandlerThread.start();
			}
	}
	
	@Override
	public void run(){		
		int  count = 0; 
		boolean cleanPeriodPassedWithoutNotify = false;
		int NUM_OF_SUPER_TILES_TO_UPDATE_DATA_FILE_AFTER = 10; 
		
		for(;;)
		{   
			//1. wait on monitor
			//2. check the size and if it need clean perform clean
			//3. if there are tiles waiting to be stored - store them
			synchronized(m_storageHandlerLock)
			{
				try{
					// wait for tiles arrival for s_storageCleaningTimeInterval - if no tiles  
					// arrived during this time - clean and reduce the list length 
					// to keep the system idle most of the time.  
					if (m_notifyRecieved == false ){ 
						cleanPeriodPassedWithoutNotify = false;
						// If the interval is 0, wait(0) blocks until a notify arrives, so the idle
						// clean never runs.
						m_storageHandlerLock.wait(s_storageCleaningTimeInterval);
						if (m_notifyRecieved == false ){
							m_notifyRecieved = false;
							cleanPeriodPassedWithoutNotify = true; // the list didn't change during the period - store the tiles in the file	
							try{
								int numOfStoredSuperTilesBeforeClean = m_storedSuperTileMap.size();
								// Idle clean trims only down to the 95% mark, removing from the
								// head. With 980 stored and a threshold of 950, the 30 least
								// recently used super tiles are deleted.
								if (numOfStoredSuperTilesBeforeClean > NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE)
								{
									cleanSuperTiles(numOfStoredSuperTilesBeforeClean, NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE);
									saveStoredSuperTilesDataFile();
								}
							}catch(Exception ex) {
								ex.printStackTrace();
							}

						}
	                }
					m_notifyRecieved = false;
					
					int numOfStoredSuperTiles = m_storedSuperTileMap.size();
					int numOfSuperTilesToBeStored = m_superTilesToBeStoredMap.size(); 
					// Room is made before writing so stored plus pending never exceeds the limit.
					// With a max of 1000, 990 stored and 40 pending, the target is 1000 - 40 =
					// 960, capped at 950, so 40 are removed.
					if (numOfStoredSuperTiles + numOfSuperTilesToBeStored > NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_IMMEDIATE_REMOVE){						
						int newThresholdAfterCleanup =  NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_IMMEDIATE_REMOVE - numOfSuperTilesToBeStored;
						if(NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE < newThresholdAfterCleanup){
							newThresholdAfterCleanup = NUM_OF_SUPER_TILES_UPPER_THRESHOLD_FOR_REMOVE;
						}
						cleanSuperTiles(numOfStoredSuperTiles, newThresholdAfterCleanup);
						saveStoredSuperTilesDataFile();
					}

					if( m_superTilesToBeStoredMap != null ){
						// A write only runs when something is pending and one of three holds: a
						// whole idle period passed, enough super tiles are pending, or they hold
						// more than the tile minimum. Otherwise pending tiles keep gathering.
						if(numOfSuperTilesToBeStored > 0 && 
								(cleanPeriodPassedWithoutNotify  || 
										numOfSuperTilesToBeStored >= s_minNumOfSuperTilesToWrite ||
										calcNumOfTilesInTheToBeStoredSuperTiles() > s_minNumOfTilesToWrite ))
						{
							boolean continueWriteTiles = true;
							while(continueWriteTiles == true){   
								continueWriteTiles = writeNextSuperTile();
								count++;
								// save the data file every few super tiles and after the last one
								if( count % NUM_OF_SUPER_TILES_TO_UPDATE_DATA_FILE_AFTER == 0 || continueWriteTiles == false){
									m_tableNeedSave	= true;
									saveStoredSuperTilesDataFile();
								}
							}	
						}
					}
					// The counter is per batch, so the every-10 rule restarts with each burst of
					// writes.
					count = 0;					
					
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}	
		}
	}
	
	// *************************************************************************************
	// internal structure management
	// *************************************************************************************	
	
	private int  getTileCount(SuperTileMap superTileMap){
		int total 	= 0;
		// Counts the set bits of each entry's internal bitmask, so each tile present counts once;
		// null entries add nothing.
		int numElements = superTileMap.size();
		StoredSuperTileData superTileData;
		for (int n = 0; n < numElements; n++){
			superTileData = superTileMap.valueAt(n);
			if(superTileData != null)				
				total += SuperTile.countSetBits(superTileData.m_superTileInternalBitmask);
		}
		return total;
	}

	private int calcNumOfTilesInStoredSuperTiles(){
		return getTileCount(m_storedSuperTileMap);
	}
	
	private int calcNumOfTilesInTheToBeStoredSuperTiles(){
		return getTileCount(m_superTilesToBeStoredMap);
	}
	
	public void cleanSuperTiles(int currentNumOfSuperTiles, int lowerThresholdAfterRemove){ 
		// Removal walks from the head toward the tail and stops at the threshold or at the end of
		// the list, whichever comes first.
		StoredSuperTileData superTileToRemove = m_head; // the head is the least recently used super tile
		StoredSuperTileData tmpSuperTile = null;
		int currentCount = currentNumOfSuperTiles;
		int removedCount = 0;
		while (superTileToRemove != null && currentCount > lowerThresholdAfterRemove){
			tmpSuperTile = superTileToRemove.m_next; //for the while
			goDeleteSuperTile(superTileToRemove); //delete it!
			superTileToRemove = tmpSuperTile;
			currentCount--;
			removedCount++;
		}
		// Always set, so the next save runs even when nothing was removed.
		m_tableNeedSave = true; 
	}
	
	public boolean saveStoredSuperTilesDataFile(){
		boolean wasSaveSucceeded = false;
		// Nothing is written while the list is empty; the list is handed over starting from its
		// tail, together with the current size and count.
		if (m_tableNeedSave == true && m_tail != null){		
			wasSaveSucceeded = m_superTileStoreManager.writeSuperTilesStorageData(m_tail,
					m_storageSize, m_storedSuperTileMap.size()); 
		}
		return wasSaveSucceeded;
	}	
	
	private void readDataFile(){	
		synchronized (m_storageHandlerLock)
		{		
			// Read the super tiles from the file.
			try
			{
				m_storedSuperTileMap.clear();
				
				StoredSuperTileData[] cellArrayForTailAndHead = new StoredSuperTileData[2]; 
				// read the super tiles data file from the disk
				m_storageSize = m_superTileStoreManager.readSuperTilesStorageData(m_storedSuperTileMap, cellArrayForTailAndHead );
				// The manager fills the array with the tail in cell 0 and the head in cell 1. If
				// reading throws, the map stays cleared.
				m_tail = cellArrayForTailAndHead[0]; 
				m_head = cellArrayForTailAndHead[1]; 

			}//we don't have data file - go on.
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}	
		}
	}

	// *************************************************************************************
	// to be stored management
	// *************************************************************************************	
	
	@Override
	public void toBeStored(TileData tileToStore){	
		int indexOfInternalTile;

		// Tiles already stored, or already pending in their super tile, are ignored, so the same
		// tile is never queued twice.
		synchronized (m_storageHandlerLock) {
		if (doesTileExistInSuperTileHash(m_storedSuperTileMap, tileToStore) == false){
			indexOfInternalTile = getTileIndexInSuperTile(m_superTilesToBeStoredMap, tileToStore);
			if (indexOfInternalTile < 0){
				// either  1. no super tile -> we need to create one. -1
				// or      2. the tile inside the super tile was a empty location. -2
				SuperTile superTileToStore;
				if (indexOfInternalTile == -1){ 
					// case 1.
					superTileToStore = new SuperTile(tileToStore);
					m_superTilesToBeStoredMap.put(superTileToStore.m_superTileId, superTileToStore); // put the new super tile in the to be stored map
				}else if(indexOfInternalTile == -2){ 
					// case 2.
					superTileToStore = (SuperTile) getRelevantSuperTileFromHash(m_superTilesToBeStoredMap, tileToStore);
					superTileToStore.addTileToSuperTile(tileToStore); // add the tile to the relevant super tile in memory
				}				
			}
		}		
		}
	}
	
	@Override
	public void clearToBeStored() {
		synchronized (m_storageHandlerLock) {
			// Taken under the lock so the handler thread never sees the pending map half cleared
			// during a write.
			m_superTilesToBeStoredMap.clear();
		}
	}
	
	private StoredSuperTileData getRelevantSuperTileFromHash(SuperTileMap superTileMap, TileID tileToCheck){
		int superTileKey = StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(tileToCheck);
		return superTileMap.get(superTileKey);
	}
	
	/**
	 * Returns -1 when the super tile is not in the map, -2 when it is there but this tile's bit is
	 * not set, and otherwise the tile's index inside the super tile.
	 */
	private int getTileIndexInSuperTile(SuperTileMap superTileMap, TileID tileToCheck){
		StoredSuperTileData storedSuperTile = getRelevantSuperTileFromHash(superTileMap, tileToCheck);
		int internalIndex;
		if (storedSuperTile == null){
			internalIndex = -1; // need to create a complete new super tile in the hash
		}else{
			internalIndex = StoredSuperTileData.getInternalIndexOfTileWithinSuperTile(tileToCheck);
			boolean tileIsInSuperTile = SuperTile.isBitTurned(storedSuperTile.m_superTileInternalBitmask, (byte)internalIndex); 
			if (!tileIsInSuperTile)
				internalIndex = -2; // need to add the tile to the relevant super tile
		}
		return internalIndex;
	}
	
	private boolean doesTileExistInSuperTileHash(SuperTileMap superTileMap, TileID tileToCheck){
		boolean found = true; 
		int indexOfInternalTile = getTileIndexInSuperTile(superTileMap, tileToCheck);
		if (indexOfInternalTile < 0)
			found = false;		
		return found; 
	}
	
	// *************************************************************************************
	// tile arrival
	// *************************************************************************************	
	@Override
	public TileData[] getTileAndAdjacentTilesFromStorage( TileID anchorTile ){

		TileData adjacentTiles[] = null;
		int indexOfInternalTile;
		
		SuperTile superTileThatWasRead;
		
		indexOfInternalTile = getTileIndexInSuperTile(m_storedSuperTileMap, anchorTile);
		if (indexOfInternalTile == -1 || indexOfInternalTile == -2){
			return adjacentTiles; // - it means the tile asked doesn't exist in the tiling storage 
		}
		superTileThatWasRead = readSuperTileOfGivenTile(anchorTile);
		if (superTileThatWasRead == null)
			return adjacentTiles; // - it means the tile asked doesn't exist in the tiling storage 

		// check if there is some thing lost during the read:
		StoredSuperTileData storedSuperTile = getRelevantSuperTileFromHash(m_storedSuperTileMap, anchorTile);
		// The bitmask read from the store replaces the one in the index so later lookups match
		// what is actually there.
		if (superTileThatWasRead.m_superTileInternalBitmask != storedSuperTile.m_superTileInternalBitmask)
			storedSuperTile.m_superTileInternalBitmask = superTileThatWasRead.m_superTileInternalBitmask; // return the missing info
		if (superTileThatWasRead.m_tiles[indexOfInternalTile] == null)
			return adjacentTiles;
		// check that we have the right data version 
		int dataSetVersionFromSuperTile = superTileThatWasRead.m_tiles[indexOfInternalTile].m_dataSetVersion;
		int regionCodeFromSuperTile = superTileThatWasRead.m_tiles[indexOfInternalTile].m_regionCode;
		int regionCount = AppSettings.s_regionDataNum;
		int dataRegion[] = AppSettings.s_regionDataIds;
		int dataVersion[] = AppSettings.s_regionDataVals;
		
		// Only regions listed in the settings are checked; a tile whose region is not listed is
		// returned regardless of its version.
		for (int i = 0; i < regionCount; i++){
			if(dataRegion[i] == regionCodeFromSuperTile){
				// check if the data set version is ok
				if (dataVersion[i] != dataSetVersionFromSuperTile){
					// the data set version changed - delete the outdated super tile
					goDeleteSuperTile(superTileThatWasRead);
					return adjacentTiles; 
				}
			}
		}
		
		// get the tile that was asked
		TileData tileToReturn = superTileThatWasRead.getTileByIndex(indexOfInternalTile);
		if (tileToReturn != null){
			// create the adjacent tiles array to return	
			adjacentTiles = new TileData[17];
			// add the tile 
			adjacentTiles[0] = tileToReturn;
			// and it's adjacent tiles
			for (int i = 0; i < 16; i++){
				adjacentTiles[i+1] = (i == indexOfInternalTile) ? null : superTileThatWasRead.m_tiles[i];
			}
			// update priority queue
			synchronized (m_storageHandlerLock) {
				updatePriorityQueue(superTileThatWasRead, (byte)10 );
			}
		}	
		
		return adjacentTiles;
	}
	
	// *************************************************************************************
	// priority queue
	// *************************************************************************************
	
	// action 10 - add/update the item (move it to the tail), action 11 - remove the item
	private void updatePriorityQueue(StoredSuperTileData superTileData, byte action){
		// The node that gets linked is the map's instance, found by id, so a SuperTile or a read
		// copy can be passed in its place.
		StoredSuperTileData storedSuperTile = m_storedSuperTileMap.get(superTileData.m_superTileId);
		if (storedSuperTile == null){
			Logger.debug("updatePriorityQueue called with non-existing tile: " + superTileData.m_superTileId);			
			return;
		}
		
		StoredSuperTileData prevSuperTile;
		StoredSuperTileData nextSuperTile;
		switch(action)
		{
			case 10:
				if(m_head == null) // means the cache was just cleared
				{
					m_head = storedSuperTile; 
					m_tail = m_head;
					m_head.m_next = null;
					m_head.m_prev = null;
				}
				else
				{
					moveItemToTail(storedSuperTile);					
				}
				break;
			case 11:
				if(storedSuperTile.isEqual(m_head))
				{
					if(storedSuperTile.m_next != null)
						storedSuperTile.m_next.m_prev = null;
					if(storedSuperTile.isEqual(m_tail))
						m_tail = null;
					m_head = storedSuperTile.m_next;
				}
				else
				{
					prevSuperTile = storedSuperTile.m_prev;
					nextSuperTile = storedSuperTile.m_next;
					
					if(prevSuperTile != null)
					{
						prevSuperTile.m_next = nextSuperTile;
						if(nextSuperTile != null)
							nextSuperTile.m_prev = prevSuperTile;
						if(storedSuperTile.isEqual(m_tail))
							m_tail = prevSuperTile;
					}
				}		
				break;
			default:
				break;
		}
	}
	
	private void moveItemToTail(StoredSuperTileData itemToBeTail){
		// A node with no links is treated as new. In a one-item list the single node also has no
		// links, so the tail is let into the block below as well, which leaves it where it is.
		if(itemToBeTail.isEqual(m_tail) || itemToBeTail.m_next != null || itemToBeTail.m_prev != null)
		{
			if(itemToBeTail.isEqual(m_tail)){ 
				return; // do nothing
			}
			else if(itemToBeTail.isEqual(m_head))
			{
				if(itemToBeTail.m_next != null) // the list has more than 1 item
				{
					m_head = itemToBeTail.m_next;
					m_head.m_prev = null; 
					itemToBeTail.m_next = null;
					itemToBeTail.m_prev = m_tail;
					m_tail.m_next = itemToBeTail;
					m_tail = itemToBeTail;
				}
			}
			else // an item in the middle of the list: b->c->itself->e...
			{
				if(itemToBeTail.m_prev != null)
				{
					itemToBeTail.m_prev.m_next = itemToBeTail.m_next;
					if(itemToBeTail.m_next != null)
						itemToBeTail.m_next.m_prev = itemToBeTail.m_prev;
				}
				itemToBeTail.m_next = null;
				itemToBeTail.m_prev = m_tail;
				m_tail.m_next = itemToBeTail;
				m_tail = itemToBeTail;
			}
	  }
	  else if(m_tail.equals(m_head))
	  { // handles list of one item
		  m_head.m_next = itemToBeTail;
		  itemToBeTail.m_prev = m_tail;
		  m_tail.m_next = itemToBeTail;
		  m_tail = itemToBeTail;
	  }    
	  else{ // a new item and the list is longer than 1
		  	itemToBeTail.m_prev = m_tail;
	        m_tail.m_next = itemToBeTail;
	        m_tail = itemToBeTail;
	  		}
	}
	
	// *************************************************************************************
	// writting tiles
	// *************************************************************************************	
	

	public boolean writeNextSuperTile() {
		// take the first super tile from the to be stored and write it to storage
		SuperTile superTileToBeStored;
		StoredSuperTileData storedSuperTile;
		boolean hasMoreToBeStored = false;
		
		if( m_superTilesToBeStoredMap == null || m_superTilesToBeStoredMap.size() == 0){
			return false;
		}
		// get the first non-null super tile from the to be stored map
		int i =0;
		do{
			// Entries in the map may be null; the loop takes the first non-null one, or ends with
			// null when all of them are null.
			superTileToBeStored = (SuperTile) m_superTilesToBeStoredMap.valueAt(i);
			i++;
		}while (superTileToBeStored == null && m_superTilesToBeStoredMap.size() > i);
		
		if (superTileToBeStored == null) 
			return hasMoreToBeStored;

	  	// do the actual writing and update of the data file
		int superTileID = superTileToBeStored.m_superTileId;
		storedSuperTile = m_storedSuperTileMap.get(superTileID); // check if it is inside table

		SuperTile previouslyWritenSuperTile;
		// On a merge the newly arrived tiles win; a stored tile only fills a slot the new super
		// tile leaves empty.
		if (storedSuperTile != null){ // the super tile already exists > merge it with the one in the storage
			previouslyWritenSuperTile  = readSuperTileOfGivenTile(superTileID);
			if (previouslyWritenSuperTile != null){
				// add the stored tiles that are missing in the new super tile - the newly arrived have priority
				for(int k = 0; k < 16; k++){
					TileData tmpTileData = previouslyWritenSuperTile.m_tiles[k]; 
					if(tmpTileData != null && superTileToBeStored.m_tiles[k] == null)
					{
						superTileToBeStored.addTileToSuperTile(tmpTileData);
					}					
				}
				// Counts only merges where the earlier copy could be read back.
				COUNT_SUPER_TILE_MERGE++;
			}
		}
		
		writeSuperTile( superTileToBeStored); // writing to the file
		m_superTilesToBeStoredMap.delete(superTileID);
		// update the memory map
		if (storedSuperTile == null){ // the super tile didn't exist
			StoredSuperTileData storedData = superTileToBeStored.getStoredDataFromSuperTile();				
			m_storedSuperTileMap.put(storedData.m_superTileId, storedData);
		}else{
			storedSuperTile.updateChangedDataFrom(superTileToBeStored); // update the timestamp and bitmask from the super tile
		}
		//update priority queue
		updatePriorityQueue(superTileToBeStored, (byte)10 );
		
		// The result tells run whether to keep writing in the same batch.
		hasMoreToBeStored = m_superTilesToBeStoredMap.size() > 0;
		
		return hasMoreToBeStored;	
	}	

	private void writeSuperTile( SuperTile superTileToWrite ){
		// The size grows by the full super tile size on every write, including merges.
		m_storageSize      += superTileToWrite.m_superTileSize;
		m_tableNeedSave     = true;
		m_superTileStoreManager.writeSuperTile(superTileToWrite);
	}

	public SuperTile readSuperTileOfGivenTile(TileID tileID){
		SuperTile retVal;
		synchronized(m_storageHandlerLock)
		{
			StoredSuperTileData superTileData = getRelevantSuperTileFromHash(m_storedSuperTileMap, tileID);
			if (superTileData == null){ // the super tile doesn't exists 
				retVal = null;
			}else{
				retVal = m_superTileStoreManager.readSuperTile(tileID); 	
				// A super tile the manager cannot read is dropped from the index so it stops being
				// reported as stored.
				if (retVal == null){
					updatePriorityQueue(superTileData, (byte)11);
			        m_storedSuperTileMap.remove(superTileData.m_superTileId);
				}
			}
		}
		return retVal;
	}
	
	public SuperTile readSuperTileOfGivenTile(int superTileId){
		SuperTile retVal;
		synchronized(m_storageHandlerLock)
		{
			retVal = m_superTileStoreManager.readSuperTile(superTileId);
			if (retVal == null){
				StoredSuperTileData superTileData = m_storedSuperTileMap.get(superTileId);
				if (superTileData != null)
					updatePriorityQueue(superTileData, (byte)11);
				m_storedSuperTileMap.remove(superTileId);
			}
			
		}
		return retVal;
	}
	
	// *************************************************************************************
	// deletion
	// *************************************************************************************		
	private void goDeleteSuperTile(StoredSuperTileData superTileData) 
	{	// handles synchronization between the timer delete and the storage handler/delete 
		// The same lock guards the handler thread, reads and the delete threads, so a delete never
		// interleaves with a write.
		synchronized (m_storageHandlerLock)
		{
			m_superTileStoreManager.deleteSuperTile(superTileData);
			// The queue is updated before the map entry is deleted because updatePriorityQueue
			// looks the node up by id in the map; in the other order it would only log and leave
			// the node linked.
			updatePriorityQueue(superTileData, (byte)11); 
			m_storedSuperTileMap.delete(superTileData.m_superTileId); //remove from hash table
			// Keeps the size figure in step with what the manager holds, since it is written into
			// the data file.
			m_storageSize -= superTileData.m_superTileSize;  //update table file size
		}//synchronized handlerKey
	}
	
	// *************************************************************************************
	// stats
	// *************************************************************************************	
	
	@Override
	public long getStorageSize(){
		return m_storageSize;
	}
	
	@Override
	public int getStorageCntTiles() { 
		return calcNumOfTilesInStoredSuperTiles();
	}

	@Override
	public int getStorageCntSuperTiles() {
		return m_storedSuperTileMap != null ? m_storedSuperTileMap.size() : 0;
	}

	@Override
	public boolean isDeletionOfAllStorageReturnsImmediately(){
		return m_superTileStoreManager.isDeletionOfAllStorageReturnsImmediately();
	}
	
	/**
	 * Clears the data files and everything about tile storage.
	 * When the deletion runs asynchronously, the listener's onTileDeletionFinished
	 * is called from the deletion thread with the result.
	 */
	@Override
	public void deleteStorage(ITileStorageListener listener, long minimumAsyncOperationTime)
	{
		m_tileStorageListener = listener;
		
		if (m_storedSuperTileMap == null)
			init(); 
		
		// The old list, size and count are kept before clearing so the manager still knows what to
		// delete after the in-memory state is reset.
		StoredSuperTileData oldHead = m_head;
		StoredSuperTileData oldTail = m_tail;
		long oldStorageSize = m_storageSize;
		int oldNumTiles = m_storedSuperTileMap.size();

        // Zero out all storage info
		synchronized (m_storageHandlerLock){
			m_superTilesToBeStoredMap.clear();
			m_storedSuperTileMap.clear();
			m_superTilesToBeStoredMap.clear();
			m_head = null;
			m_tail = null;
			m_storageSize = 0;
			m_tableNeedSave = false;
		}
		
		// In this case deletion runs on the calling thread, and the listener is not called.
		if (m_superTileStoreManager.isDeletionOfAllStorageReturnsImmediately())
		{			
			synchronized (m_storageHandlerLock)
			{
				m_superTileStoreManager.deleteAllStorage(oldHead, oldTail, oldStorageSize, oldNumTiles);
			}
			
		}
		else
		{
			// Deletion runs at low priority so it disturbs the app as little as possible; the
			// listener is called from that thread.
			Thread actualDeletionThread = new DeleteStoreThread(this, "deleteTileStorage", oldNumTiles, oldTail, oldStorageSize, oldHead, minimumAsyncOperationTime); 
			actualDeletionThread.setPriority(Thread.MIN_PRIORITY);
			actualDeletionThread.start();
		}
		
	}
		

	/**
	 * The storage deletion will be operated from a new thread,
	 * when DeleteStoreThread:run  will be finished it will call back m_tileStorageListener.onTileDeletionFinished() from within the new thread 
	 * 	 */
	private final static class DeleteStoreThread extends Thread
	{
    	private long m_timeWaitForMapsResetDialog;
		private long m_minimumOperationTime = 0;
		
		private final int oldNumTiles;
		private final StoredSuperTileData oldTail;
		private final long oldStorageSize;
		private final StoredSuperTileData oldHead;
		
		TilesStorage m_outer;
		
		public DeleteStoreThread(TilesStorage outer, String name, int oldNumTiles, StoredSuperTileData oldTail, long oldStorageSize, StoredSuperTileData oldHead, long minimumTime)
		{
			super(name);
			this.oldNumTiles = oldNumTiles; 
			this.oldTail = oldTail;
			this.oldStorageSize = oldStorageSize;
			this.oldHead = oldHead; 
			this.m_outer = outer;
			m_minimumOperationTime = minimumTime;
		}
		
		@Override
		public void run() 
		{
			m_timeWaitForMapsResetDialog = System.currentTimeMillis();
			boolean allTilesDeleted; 
			synchronized (m_outer.m_storageHandlerLock)
			{
				allTilesDeleted = m_outer.m_superTileStoreManager.deleteAllStorage(oldHead, oldTail, oldStorageSize, oldNumTiles);
			}

			if (m_outer.m_tileStorageListener != null)
			{
				// wait for the rest of the minimum operation time
				m_timeWaitForMapsResetDialog = (m_minimumOperationTime - (System.currentTimeMillis() - m_timeWaitForMapsResetDialog));
				if (m_timeWaitForMapsResetDialog > 0)
				{
					try
					{
						Thread.sleep(m_timeWaitForMapsResetDialog);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}	
				}
				// The listener is read from the outer object when deletion finishes, so a later
				// deleteStorage call replaces the one that gets notified.
				m_outer.m_tileStorageListener.onTileDeletionFinished(allTilesDeleted);
			}
		}
		
	}
	
	// *************************************************************************************
	// Arrival
	// *************************************************************************************	
	@Override
	public void notifyStorageHanderOnTilesArrival() {
		synchronized (m_storageHandlerLock){
			m_notifyRecieved = true;
			m_storageHandlerLock.notify();	
		}		
	}
	
	@Override
	public void cancelDelete()
	{
		m_superTileStoreManager.cancelDelete();
	}
}
