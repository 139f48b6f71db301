package bradavik.common.tile;

import bradavik.common.util.IntToObjMap;

/**
 * The tiling engine's cache: tiles keyed by their TileID hash code.
 */
public class TileDataMap extends IntToObjMap {

	public TileDataMap(int initialCapacity) {
		super(initialCapacity);
	}

	public TileData valueAt(int index) {
		return (TileData)super.valueAt(index);
	}
}
