package inca.app.gui.touch.screens.map;

import static org.junit.Assert.assertEquals;

import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;
import bradavik.common.util.GeomUtils;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;
import inca.engines.mapping.TilingEngine;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * A tap on a place of the main map (the places that come with its tiles) shows that
 * place's own bubble, not the street there; two places in turn.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class PlaceTapTest {

    @Test
    public void tappedPlaceShowsItsBubble() throws Exception {
        // no cell-id fix (its 2 km accuracy zooms the map out) and no ad (its banner covers the map's foot)
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_permissions &= ~0x10;
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            // the tile of the town's centre has brought its places
            Map map = (Map) Polaris.m_app.getMainMap();
            long xy = GeomUtils.geoToMixelsMercator(32080000, 34780000);
            TileID id = new TileID(GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getXOrLon(xy), map.getzoomLevel()),
                    GeomUtils.getTileXorYfromMixels(GeomUtils.GeoPair_getYOrLat(xy), map.getzoomLevel()), (short) map.getzoomLevel());
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; app.idle(50)) {
                TileData tile = TilingEngine.getTilingEngine().getCacheedTile(id);
                if (tile != null && tile.m_mapObjectsTable[0] != null) {
                    break;
                }
            }
            app.tap(184, 272);
            assertEquals("Town Hall", app.waitForBubble("Town Hall", 10000));
            // beside the town: closes the bubble
            app.tap(300, 450);
            app.tap(147, 276);
            assertEquals("Cedar Pharmacy", app.waitForBubble("Cedar Pharmacy", 10000));
        } finally {
            app.stop();
        }
    }
}
