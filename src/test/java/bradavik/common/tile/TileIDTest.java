/*
 * Checks tile ids as cache keys and how they group into 4x4 super tiles. hashCode must keep
 * distinct x, y and zoom values apart, and a TileDataMap keyed by that hash must return the tile
 * for a TileID with the same ids. StoredSuperTileData must map each 4x4 block at one zoom to a
 * single super tile id, with sixteen distinct slots inside it.
 */
package bradavik.common.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.lanvino.navigator.NavigatorTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Tile ids as cache keys, and their grouping into 4x4 super tiles. */
@RunWith(NavigatorTestRunner.class)
public class TileIDTest {

    @Test
    public void hashDependsOnlyOnTheIdsAndFindsTheCachedTile() {
        Set<Integer> hashes = new HashSet<Integer>();
        for (int x = 1000; x < 1010; x++)
            for (int y = 2000; y < 2010; y++)
                for (short z = 3; z < 6; z++)
                    hashes.add(new TileID(x, y, z).hashCode());
        // 10 x values, 10 y values and 3 zooms make 300 ids, so no two hashes collide in this
        // range.
        assertEquals(300, hashes.size());

        TileDataMap cache = new TileDataMap(4);
        TileData tile = new TileData(1003, 2004, (short) 4, 1, null);
        // The map is keyed by hashCode alone, so a separately built TileID with the same ids finds
        // this TileData.
        cache.put(tile.hashCode(), tile);
        TileID lookup = new TileID(1003, 2004, (short) 4);
        assertSame(tile, cache.get(lookup.hashCode()));
        assertSame(tile, cache.valueAt(0));
        assertTrue(tile.hasSameId(lookup));
        // Equality holds across the two types when the ids match.
        assertEquals(lookup, tile);
    }

    @Test
    public void sixteenTilesShareASuperTileEachInItsOwnSlot() {
        int superId = StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(new TileID(8, 4, (short) 10));
        Set<Integer> slots = new HashSet<Integer>();
        for (int x = 8; x < 12; x++) {
            for (int y = 4; y < 8; y++) {
                TileID tile = new TileID(x, y, (short) 10);
                assertEquals(superId, StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(tile));
                slots.add(StoredSuperTileData.getInternalIndexOfTileWithinSuperTile(tile));
            }
        }
        assertEquals(16, slots.size());
        // Slots run by y, then x, within the block: x 9 and y 6 are offsets 1 and 2, and 2 * 4 + 1
        // = 9.
        assertEquals(9, StoredSuperTileData.getInternalIndexOfTileWithinSuperTile(new TileID(9, 6, (short) 10)));
        // the next block and the same block one zoom level up are other super tiles
        assertNotEquals(superId, StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(new TileID(12, 4, (short) 10)));
        assertNotEquals(superId, StoredSuperTileData.getSuperTileHashCodeFromRegualrTile(new TileID(8, 4, (short) 11)));
        // a super tile's id is the hash of its top left tile two zoom levels up
        assertEquals(new TileID(2, 1, (short) 12).hashCode(), superId);
    }
}
