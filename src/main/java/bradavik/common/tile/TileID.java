package bradavik.common.tile;

/**
 * Identifies a map tile by its x and y index and its zoom level.
 * The hash code is the tile cache key, so it depends on the three ids only; it packs them the
 * way StoredSuperTileData packs a super tile id: x above y above zoom, 20 bits each, with the
 * upper 32 bits XORed into the lower ones.
 */
public class TileID {

	public int m_idX;
	public int m_idY;
	public short m_idZoomLevel;

	public TileID() {
	}

	public TileID(int x, int y, short zoom) {
		setID(x, y, zoom);
	}

	public void setID(int x, int y, short zoom) {
		m_idX = x;
		m_idY = y;
		m_idZoomLevel = zoom;
	}

	public boolean hasIdParams(int x, int y, short zoom) {
		return m_idX == x && m_idY == y && m_idZoomLevel == zoom;
	}

	public boolean hasSameId(TileID other) {
		return other != null && hasIdParams(other.m_idX, other.m_idY, other.m_idZoomLevel);
	}

	public int hashCode() {
		long key = (((long)m_idX << 20) + m_idY << 20) + m_idZoomLevel;
		return (int)((key >> 32) & 0xFFFFFFFFL ^ key);
	}

	public boolean equals(Object other) {
		return (other instanceof TileID) && hasSameId((TileID)other);
	}
}
