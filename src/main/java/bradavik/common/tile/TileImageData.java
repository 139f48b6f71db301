package bradavik.common.tile;

/**
 * The image layers of a tile. Index into TileData.m_imageArray, m_imageDataArray and m_isImage:
 * 0 base map (mask 1), 1 route (mask 4), 2 traffic polylines (mask 2), 3 second route (mask 8).
 */
public class TileImageData {

	private static final int[] LAYER_MASKS = {1, 4, 2, 8};

	/**
	 * @return the image layer index of a single layer bit, or -1 when it is no image layer
	 */
	public static int getIndexFromMask(int mask) {
		for (int i = 0; i < LAYER_MASKS.length; i++) {
			if (LAYER_MASKS[i] == mask)
				return i;
		}
		return -1;
	}
}
