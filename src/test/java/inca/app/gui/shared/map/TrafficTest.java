package inca.app.gui.shared.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import bradavik.common.map.AMapObject;
import bradavik.common.tile.TileData;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.Polaris;
import inca.engines.navigation.RouteAlternative;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The traffic toggle of the map's carousel puts the town's two traffic events on the map
 * (the tiles' traffic chunks from the stand-in) and takes them off again. A drive asked with
 * traffic alternatives (API NAVIGATE, RT_DRIVE_TRAFFIC_ALT) from Main Boulevard's west end to the
 * Town Hall meets the roadworks; the stand-in offers the way round them, which
 * TrafficAlternativesScreen takes.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class TrafficTest {

    @Test
    public void trafficOnTheMapAndTheWayRoundIt() throws Exception {
        // no ad: its banner would cover the map's buttons when the map is shown again
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            // the carousel's traffic widget: traffic on, then off
            for (int expected : new int[] {2, 0}) {
                app.openCarousel();
                app.tap(app.waitForText("Traffic", 10000));
                for (int i = 0; i < 100 && trafficEventsOnMap() != expected; i++) {
                    app.idle(100);
                }
                assertEquals(expected, trafficEventsOnMap());
            }

            app.gps(32.08135, 34.7736);
            app.waitForFix();
            app.m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=NAVIGATE|LAT=32.0815|LON=34.7802|NAVIGATION_MODE=RT_DRIVE_TRAFFIC_ALT"))).resume();
            Form screen = app.waitForForm("TrafficAlternativesScreen", 20000);
            assertEquals("TrafficAlternativesScreen", screen.getClass().getSimpleName());
            RouteAlternative[] routes = Polaris.getInstance().m_navController.m_trafficAlternatives.m_alternatives;
            // through the roadworks (4 minutes) or round them
            assertEquals(240, routes[0].m_trafficDelay);
            assertEquals(0, routes[1].m_trafficDelay);
            // the second route once the list shows both, then Drive
            TMList list = (TMList) AppSession.component(screen, c -> c instanceof TMList);
            for (int i = 0; i < 100 && (list.getModel().getSize() < 2 || list.getHeight() == 0); i++) {
                app.idle(100);
            }
            // a row is known once the list has been drawn: tap again till the second row is taken
            for (int i = 0; i < 20 && list.getSelectedIndex() != 1; i++) {
                app.tap(list.getAbsoluteX() + list.getWidth() / 2, list.getAbsoluteY() + list.getHeight() * 3 / 4);
            }
            assertEquals(1, list.getSelectedIndex());
            app.tap(AppSession.button(screen, 1009));
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            for (int i = 0; i < 100 && Polaris.getInstance().m_navEngine.m_navRoute.getTotalRouteLength() != routes[1].m_length; i++) {
                app.idle(100);
            }
            assertEquals(routes[1].m_length, Polaris.getInstance().m_navEngine.m_navRoute.getTotalRouteLength());
            assertEquals(0, Polaris.getInstance().m_navEngine.m_navRoute.m_repository.getCurrentTrafficEventsModel().getSize());
        } finally {
            app.stop();
        }
    }

    /** The traffic events the map's tiles hold, read on the app's UI thread. */
    private static int trafficEventsOnMap() {
        int[] n = new int[1];
        Display.getInstance().callSeriallyAndWait(() -> {
            for (TileData tile : ((AMap) Polaris.getInstance().getMapPainter()).m_tileArray) {
                AMapObject[][] objects = tile == null ? null : tile.m_mapObjectsTable;
                if (objects != null && objects[1] != null) {
                    n[0] += objects[1].length;
                }
            }
        });
        return n[0];
    }
}
