/*
 * Follows one tile from request to server reply to storage. A tile with a layer mask and generic
 * layers writes its request bytes, reads a hand-built server record, and is then checked field by
 * field, as a decoded image, and by where it draws. The LWUIT display runs on the Android
 * implementation so that the PNG bytes decode. The generic layer list set by TileData.initStatic
 * is static and shared by every tile, so it is reset after each test. Storage is covered by
 * writing the tile through SuperTile and reading it back.
 */
package bradavik.common.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import bradavik.common.location.Location;
import bradavik.common.map.AMapObject;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.IntToObjMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lanvino.navigator.NavigatorTestRunner;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;

import dalranor.impl.AndroidImplementation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A tile's request, its record from the server and its storage form, read as the map reads them. */
@RunWith(NavigatorTestRunner.class)
public class TileDataTest {

    /**
     * Opaque blue in ARGB, the same value as Color.BLUE, so a drawn pixel of the PNG compares
     * equal to it.
     */
    private static final int BLUE = 0xff0000ff;
    /**
     * Encoded bytes of the 8x8 blue bitmap, rebuilt before every test.
     */
    private byte[] PNG;

    /** The toolkit on the Android port decodes the tile images; PNG is a blue 8x8 image. */
    @Before
    public void initDisplayAndImage() {
        // The factory has to be in place before Display.init, which builds its implementation from
        // it.
        ImplementationFactory.setInstance(new ImplementationFactory() {
            public LWUITImplementation createImplementation() {
                return new AndroidImplementation();
            }
        });
        Display.init(null);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        PNG = png.toByteArray();
    }

    @After
    public void clearLayers() {
        // Resets the static generic layer list that the first test sets to {5, 9}, so no test
        // starts with layers that another one set.
        TileData.initStatic(new int[0]);
    }

    /** A chunk 30 tile record as the server writes it, after the header the engine reads. */
    private static DataInputStream serverBody(String country, byte[] image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fields follow the order read consumes them: country code, then the ints that become
        // m_regionCode and m_dataSetVersion, then the image count, then for each image an int of
        // 1, its length and its bytes.
        out.writeUTF(country);
        out.writeInt(972);
        out.writeInt(41);
        // With a null image the count is zero and no image fields follow: the record of a tile
        // with nothing to draw.
        out.writeInt(image == null ? 0 : 1);
        if (image != null) {
            out.writeInt(1);
            out.writeInt(image.length);
            out.write(image);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void requestAsksForTheMissingLayersAndTheRecordFillsThem() throws IOException {
        TileData.initStatic(new int[] {5, 9});
        // The generic ids given here match those passed to initStatic just above.
        TileData tile = new TileData(new TileID(300, 200, (short) 2), 1 | 2, new int[] {5, 9});
        // Nothing has been received yet, so updateRequest finds data to ask for and shouldRequest
        // turns true.
        tile.updateRequest();
        assertTrue(tile.shouldRequest());
        tile.setDataPending();
        IntToObjMap layerState = new IntToObjMap();
        // Layer 5 is active with state 3 and layer 9 is switched off with state 4; writeBytes
        // looks up each generic layer in this map.
        layerState.put(5, new GenericMapLayerState(3, true));
        layerState.put(9, new GenericMapLayerState(4, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Request layout traced below: x 300, y 200, zoom 2 as a short, mask 3, the screen type,
        // then a count and an id/state pair for each active generic layer, here only 5 with state
        // 3.
        tile.writeBytes(new DataOutputStream(bytes), false, layerState);

        DataInputStream request = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(300, request.readInt());
        assertEquals(200, request.readInt());
        assertEquals(2, request.readShort());
        assertEquals(1 | 2, request.readInt());
        request.readInt(); // map screen type
        assertEquals(1, request.readInt()); // only the active generic layer
        assertEquals(5, request.readInt());
        assertEquals(3, request.readInt());
        // Nothing follows that pair, so the switched off layer 9 took no bytes.
        assertEquals(0, request.available());
        assertEquals(4, tile.m_genericLayers[1].m_state); // switched off: not asked again
        // Once the request is written, there is nothing left to ask for until data arrives or
        // sending fails.
        assertFalse(tile.shouldRequest());

        // The record carries one image, country code "il", region 972 and version 41.
        tile.read(serverBody("il", PNG), false);
        assertArrayEquals(PNG, tile.m_imageDataArray[0]);
        assertEquals("il", new String(tile.m_countryCode));
        assertEquals(972, tile.m_regionCode);
        assertEquals(41, tile.m_dataSetVersion);
        // the traffic layer was asked for and is not in the record: received, empty
        assertNull(tile.m_imageDataArray[2]);
        assertEquals(TileData.IMAGE_STATE_EMPTY, tile.m_isImage[2]);
        // Each part that was asked for now holds an image or is marked empty, so no data counts as
        // missing.
        assertFalse(tile.isDataMissing());
        // the map makes the image and draws it at the tile's place
        assertTrue(tile.makeTileImages());
        assertEquals(TileData.IMAGE_STATE_FULL, tile.m_isImage[0]);
        Image screen = Image.createImage(16, 16, 0xff000000);
        // Drawn at the tile's own mixel origin, the 8x8 image lands at the top left of the 16x16
        // black screen.
        assertTrue(tile.draw(0, screen.getGraphics(), tile.m_xyMixels, false));
        int[] pixel = new int[1];
        // (7,7) is the image's last pixel and (8,8) the first one past it, so the image covers
        // 0..7 on both axes without scaling.
        screen.getRGB(pixel, 0, 7, 7, 1, 1);
        assertEquals(BLUE, pixel[0]);
        screen.getRGB(pixel, 0, 8, 8, 1, 1);
        assertEquals(0xff000000, pixel[0]);
        // A point 5 mixels right of and below the tile's corner lies inside the tile; the point
        // (5, 5) lies outside it.
        long inside = GeomUtils.GeoPair_setMixels(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels) + 5,
                GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels) + 5);
        assertTrue(tile.containsPoint(inside));
        assertFalse(tile.containsPoint(GeomUtils.GeoPair_setMixels(5, 5)));
    }

    @Test
    public void failedSendingAsksAgain() throws IOException {
        // This constructor takes x, y and zoom directly, with layer mask 1 and no generic layers.
        TileData tile = new TileData(10, 20, (short) 3, 1, null);
        tile.updateRequest();
        tile.setDataPending();
        tile.writeBytes(new DataOutputStream(new ByteArrayOutputStream()), false, null);
        // Writing the request counts as sending it, so the tile waits instead of asking again.
        assertFalse(tile.shouldRequest());
        // A failed send puts the request back, so the next pass asks for the same tile.
        tile.sendingFailed();
        assertTrue(tile.shouldRequest());
        tile.setDataPending();
        tile.writeBytes(new DataOutputStream(new ByteArrayOutputStream()), false, null);
        // a tile without map there is received empty
        tile.read(serverBody("", null), false);
        assertEquals(TileData.IMAGE_STATE_EMPTY, tile.m_isImage[0]);
        // An empty country string is kept as no code at all.
        assertNull(tile.m_countryCode);
    }

    @Test
    public void storedTileComesBackWithItsImageAndPois() throws Exception {
        // With mask 1 | 0x10000, the image alone does not satisfy storage; a map object and a tile
        // mask update must follow.
        TileData tile = new TileData(40, 28, (short) 1, 1 | 0x10000, null);
        tile.updateRequest();
        tile.setDataPending();
        tile.writeBytes(new DataOutputStream(new ByteArrayOutputStream()), false, null);
        tile.read(serverBody("de", PNG), false);
        assertTrue(tile.isDataMissingForStorage());
        Location poi = new Location((byte) 1);
        // The POI sits 64 mixels right of and 32 below the tile's corner, so its position and
        // pixel offset can be compared after the round trip.
        poi.m_xyMixels = GeomUtils.GeoPair_setMixels(GeomUtils.GeoPair_getXOrLon(tile.m_xyMixels) + 64,
                GeomUtils.GeoPair_getYOrLat(tile.m_xyMixels) + 32);
        tile.m_mapObjectsTable[0] = new MapObjectLocation[] {new MapObjectLocation((byte) 110, poi, tile)};
        // Without this mask update, isDataMissingForStorage would stay true even with the object
        // in the table.
        tile.updateTileMask(4, AMapObject.getMaskFromType((byte) 110));
        assertFalse(tile.isDataMissingForStorage());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A super tile holding just this tile is written and read back, which is how the store
        // keeps tiles.
        new SuperTile(tile).writeSuperTileBytes(new DataOutputStream(bytes));
        SuperTile read = new SuperTile();
        read.readSuperTileBytes(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // The tile comes back from the slot that its own ids select within the super tile.
        TileData stored = read.getTileByIndex(StoredSuperTileData.getInternalIndexOfTileWithinSuperTile(tile));
        assertTrue(stored.hasSameId(tile));
        assertArrayEquals(PNG, stored.m_imageDataArray[0]);
        assertEquals("de", new String(stored.m_countryCode));
        MapObjectLocation storedPoi = (MapObjectLocation) stored.m_mapObjectsTable[0][0];
        assertEquals(110, storedPoi.m_type);
        assertEquals(poi.m_xyMixels, storedPoi.getLoc().m_xyMixels);
        assertEquals(tile.m_mapObjectsTable[0][0].m_pixelOffset, storedPoi.m_pixelOffset);
        // Asking again for the same mask finds everything already there, so a stored tile needs no
        // request.
        stored.setNeeded(1 | 0x10000, null);
        assertFalse(stored.isDataMissing());
    }
}
