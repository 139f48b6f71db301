/*
 * Declares the tile storage contract: init, fetching a tile with its adjacent tiles, queueing
 * tiles to store and signalling their arrival, and reporting tile, super-tile and size totals. It
 * also covers deleting all storage, with the outcome handed to an ITileStorageListener.
 */
package bradavik.common;

import bradavik.common.app.ITileStorageListener;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;

public interface ITilesStorage
{

    public abstract void init();

    public abstract TileData[] getTileAndAdjacentTilesFromStorage(TileID a_tid);

    public abstract void toBeStored(TileData a_tdToStore);

    public abstract void notifyStorageHanderOnTilesArrival();

    public int getStorageCntTiles();

    public int getStorageCntSuperTiles();

    public long getStorageSize();

    /**
	 * Cancels a storage deletion in progress.
	 */
	public void cancelDelete();

	public abstract void deleteStorage(ITileStorageListener a_itslListener, long a_minimumAsyncOperationTime);

    public boolean isDeletionOfAllStorageReturnsImmediately();
    public abstract void clearToBeStored();

}
