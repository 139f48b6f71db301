/*
 * Wraps an IntToObjMap so callers store and fetch StoredSuperTileData objects by int key without
 * casting; every other call passes straight through.
 */
package bradavik.common.tile;

import bradavik.common.util.IntToObjMap;

public class SuperTileMap
{
	private IntToObjMap mInternalMap;
	
	public SuperTileMap(int initialCapacity)
	{
		mInternalMap = new IntToObjMap(initialCapacity);
	}

	public StoredSuperTileData get(int key)
	{
		// The cast holds because put is the only way values enter the private map.
		return (StoredSuperTileData) mInternalMap.get(key);
	}

	public void put(int key, StoredSuperTileData value)
	{
		mInternalMap.put(key, value);
	}
	
	public StoredSuperTileData valueAt(int index)
	{
		return (StoredSuperTileData) mInternalMap.valueAt(index);
	}
	
	public void clear()
	{
		mInternalMap.clear();
	}
	
	public int size()
	{
		return mInternalMap.size();
	}

	public void delete(int key)
	{
		mInternalMap.delete(key);
	}

	public void remove(int key)
	{
		mInternalMap.remove(key);
	}
}
