package bradavik.common;

import bradavik.common.tile.StoredSuperTileData;
import bradavik.common.tile.SuperTile;
import bradavik.common.tile.SuperTileMap;
import bradavik.common.tile.TileID;

/**
 * Persists super tiles and their per-map storage records on flash.
 */
public interface ISuperTileStoreManager
{
    public boolean writeSuperTile(SuperTile superTile);
    public SuperTile readSuperTile(TileID a_tidID);
    /**
     * Looks up by storage index instead of by TileID.
     */
    public SuperTile readSuperTile(int a_supertileIndex);
	public boolean deleteSuperTile(StoredSuperTileData superTileData);

	//add/update/remove the absent/present fields to the superTileMap on flash.
	public boolean writeSuperTilesStorageData(StoredSuperTileData tail, long a_storageSize, int a_numTiles);
	
	//read from flash the storage parts of the supertiles in the given
	//map in the given list.
	public long readSuperTilesStorageData(SuperTileMap superTileMap, StoredSuperTileData[] list);

	/**
	 * Both head and tail records are passed alongside the size and tile count.
	 */
	public boolean deleteAllStorage(StoredSuperTileData head, StoredSuperTileData tail, long a_storageSize, int a_numTiles);
	void cancelDelete();
	/**
	 * Tells the caller whether deleteAllStorage finishes before returning.
	 */
	public boolean isDeletionOfAllStorageReturnsImmediately();
}
