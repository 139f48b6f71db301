package bradavik.common.tile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StoredSuperTileData
{
	public int m_superTileId = -1;
	public int m_superTileSize = -1;
	public int m_superTileInternalBitmask;

	public StoredSuperTileData m_next;
	public StoredSuperTileData m_prev;

	public StoredSuperTileData()
	{
	}

	StoredSuperTileData(int superTileId, int size, int bitmask)
	{
		m_superTileId = superTileId;
		m_superTileSize = size;
		m_superTileInternalBitmask = bitmask;
	}


	public StoredSuperTileData(TileID tileID)
	{
		m_superTileId = getSuperTileHashCodeFromRegualrTile(tileID);
	}


	// Only update mutable data
	public void updateChangedDataFrom(StoredSuperTileData dataSource)
	{
		m_superTileInternalBitmask = dataSource.m_superTileInternalBitmask;
		m_superTileSize = dataSource.m_superTileSize;
	} // updateChangedDataFrom


	/**
	 * Each super tile spans 4x4 tiles, so its zoom is stored as tile zoom + 2. X and Y take 20
	 * bits each above the zoom, and the top 32 bits are XORed into the low 32 bits. Example: tile
	 * (9, 6, zoom 10) gives (2, 1, 12) and id 1049100. Distinct super tiles can share an id.
	 */
	public static int getSuperTileHashCodeFromRegualrTile(TileID tile)
	{
		// id x and y are divided by 4 because we need the left top tile of the supertile
		int superTileXCord = (tile.m_idX >> 2);
		int superTileYCord = (tile.m_idY >> 2);
		short superTileZoom = (short)(tile.m_idZoomLevel + 2);

		long key = superTileXCord;
		key <<= 20;

		key += superTileYCord;
		key <<= 20;
		key += superTileZoom;
		
		// This will be the super tile id (super tile physical id)
		return (int)((key >> 32) & 0xFFFFFFFFL ^ key );
	} // getSuperTileHashCodeFromRegualrTile


	/**
	 * Gives the 0-15 slot of a tile inside its 4x4 super tile. Example: tile (9, 6) has top left
	 * (8, 4) and offset (1, 2), so its index is 1 + 2 * 4 = 9.
	 */
	public static int getInternalIndexOfTileWithinSuperTile(TileID tile)
	{
		// id x and y are divided by 4 because we need the left top tile of the supertile
		int superTileXCord = tile.m_idX >> 2;
		int superTileYCord = tile.m_idY >> 2;
		int topLeftXCord = superTileXCord << 2;
		int topLeftYCord = superTileYCord << 2;

		// (x,y) position inside the super tile, ranging from 0-3, 0-3 (from top left)
		int diffX = tile.m_idX - topLeftXCord;
		int diffY = tile.m_idY - topLeftYCord;

		//	 0   1   2   3
		//	[ ] [ ] [ ] [ ]
		//
		//	 4   5   6   7
		//	[ ] [ ] [ ] [ ]
		//
		//	 8   9  10  11
		//	[ ] [ ] [ ] [ ]
		//
		//	12  13  14  15
		//	[ ] [ ] [ ] [ ]

		int internalIndex = diffX + diffY * 4;

		return internalIndex;
	}


	/**
	 * Field order is id, bitmask, size. readStoredDataBytes must read them in the same order.
	 */
	public void writeStoredDataBytes(DataOutputStream dos) throws IOException
	{
		dos.writeInt(m_superTileId);
		dos.writeInt(m_superTileInternalBitmask);
		dos.writeInt(m_superTileSize);
	}

	public void readStoredDataBytes(DataInputStream dis) throws IOException
	{
		m_superTileId = dis.readInt();
		m_superTileInternalBitmask = dis.readInt();
		m_superTileSize = dis.readInt();
	}

	
	/**
	 * Uses only the id, matching equals.
	 */
	@Override public int hashCode()
	{
		return m_superTileId;
	}


	public boolean isEqual(StoredSuperTileData other)
	{
		return (other.m_superTileId == this.m_superTileId);
	}
	
	/**
	 * An Integer is compared directly with the id, so a plain id matches the stored entry.
	 */
	@Override
	public boolean equals(Object otherObj)
	{
		if (otherObj instanceof Integer)
		{	
			Integer myInt = (Integer) otherObj; 
			return (this.m_superTileId == myInt.intValue());
		}
		else
		{
			StoredSuperTileData data = (StoredSuperTileData)otherObj; 
			return (data.m_superTileId == this.m_superTileId);
		}
	}
} // StoredSuperTileData
