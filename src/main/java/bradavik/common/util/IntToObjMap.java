package bradavik.common.util;

import android.util.SparseArray;

/**
 * Map from int keys to objects, kept sorted by key: Android's SparseArray under the name the
 * code uses.
 */
public class IntToObjMap extends SparseArray<Object> {

	public IntToObjMap() {
		super();
	}

	public IntToObjMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Puts a pair whose key is greater than all keys already held (falls back to put otherwise).
	 */
	public void appendKeyVal(int key, Object value) {
		append(key, value);
	}
}
