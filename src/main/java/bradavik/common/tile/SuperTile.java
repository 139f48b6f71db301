/*
 * Collects up to sixteen tiles of one 4x4 block under a shared super tile id, marking filled slots
 * in a bitmask and summing a size estimate. writeSuperTileBytes emits the id, bitmask and size
 * header, then each present tile by ascending index; readSuperTileBytes reads that header and uses
 * its bitmask to pick which slots follow.
 */
package bradavik.common.tile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SuperTile extends bradavik.common.tile.StoredSuperTileData
{
	public TileData [] m_tiles = null;
	
	public SuperTile()
	{
		m_tiles = new TileData[16];
	}

	
	
	public StoredSuperTileData getStoredDataFromSuperTile()
	{
		return new StoredSuperTileData(m_superTileId, m_superTileSize, m_superTileInternalBitmask);
	}

	
	public SuperTile(TileData tile)
	{
		super(tile);
		m_tiles = new TileData[16];
		// The parent constructor leaves size at -1, so it is zeroed before the first add.
		m_superTileSize = 0;
		addTileToSuperTile(tile);
	}

	
	public void addTileToSuperTile(TileData tile)
	{
		byte[] imageData = tile.m_imageDataArray[0];
		// Tiles lacking image data are skipped: no slot, bit or size is recorded.
		if (imageData != null)
		{
			// Tile (9, 6) lies at column 1, row 2 of its block: index 1 + 2 * 4 = 9.
			int internalIndex = StoredSuperTileData.getInternalIndexOfTileWithinSuperTile(tile);
	
			m_tiles[internalIndex] = tile;
			m_superTileInternalBitmask = setBitInBitmask(m_superTileInternalBitmask, (byte)internalIndex);
			int sizeOfTile = imageData.length +  tile.m_poiListSize + tile.m_trafficListSize + 1;
			m_superTileSize += sizeOfTile;
		}
	}
	
	
	public TileData getTileByIndex(int index)
	{
		return (0 <= index && index < 16) ? m_tiles[index] : null;
	}
	
	
	@Override
	public int hashCode()
	{
		return m_superTileId;
	}
	
	
	public boolean isTileAvailable(byte index)
	{
		return isBitTurned(m_superTileInternalBitmask, index);
	}
	
	
	public void writeSuperTileBytes(DataOutputStream dos) throws IOException
	{
		writeStoredDataBytes(dos);
		
		for (byte i = 0; i < 16; ++i)
		{
			if (isTileAvailable(i))
			{
				m_tiles[i].writeBytes(dos, true, null);
			}
		}
	}

	
	public void readSuperTileBytes(DataInputStream dis) throws Exception
	{
		readStoredDataBytes(dis);
		
		for (byte i = 0; i < 16; ++i)
		{
			if (isTileAvailable(i))
			{
				// tile data version
				if (dis.readInt() != 2)
					throw new IOException("Wrong SuperTile version.");
				
				int xCord = dis.readInt();
				int yCord = dis.readInt();
				short zoom = dis.readShort();

				TileData currentTile = new TileData(xCord, yCord, zoom, 0, null);
				currentTile.read(dis, true);
				m_tiles[i] = currentTile;
			}
		}
	}
	
	
	public static final boolean isBitTurned(int bitmask, byte bitIndex)
	{
		// Bitmask 5 (binary 101), index 2: 4 & 5 = 4, so the bit is set.
		return (((1 << bitIndex) & bitmask) > 0);
	}

	
	public static final int setBitInBitmask(int bitmask, byte bitIndexToSet)
	{
		return  ((1 << bitIndexToSet) | bitmask);
	}

	
	public static final int countSetBits(int bitmask)
	{
		int count = 0;
		
		// Only the low 16 bits, one per slot, are counted.
		for (byte i = 0; i < 16; ++i)
		{
			if (((1 << i) & bitmask) > 0)
			{
				++count;
			}
		}

		return count;
	}
} // class SuperTile
