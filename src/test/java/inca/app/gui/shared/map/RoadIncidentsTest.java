package inca.app.gui.shared.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import bradavik.common.location.Location;
import bradavik.common.tile.TileData;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.Polaris;
import inca.app.notifications.SpeedCamNotification;

import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * Driving from Harbor Road up Tamarin Avenue to the Town Hall passes the town's speed
 * camera, which the stand-in writes into the route and the app alerts; the report button, then
 * "Accident" on the driver's side, sends the report (request 23), which the stand-in keeps and
 * serves on the map's reports layer, where the map holds it once the navigation ends.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class RoadIncidentsTest {

    @Test
    public void speedCameraAlertAndAccidentReport() throws Exception {
        // no ad: its banner would cover the map's buttons when the map is shown again
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            app.gps(32.07595, 34.78);
            app.waitForFix();
            app.m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=NAVIGATE|LAT=32.0815|LON=34.7802|NAVIGATION_MODE=RT_DRIVE"))).resume();
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            SpeedCamNotification alert = null;
            for (int i = 0; i < 100 && alert == null; i++) {
                app.idle(100);
                alert = Polaris.getInstance().m_navController.getSpeedCamNotification();
            }
            assertNotNull(alert);
            assertEquals(5, alert.getSpeedCamEvent().m_eventType);
            assertEquals(50, alert.getSpeedCamEvent().m_speedLimit);

            // the report button, then "Accident" on the driver's side
            tapOn(app, c -> "UgcButton".equals(c.getUIID()));
            tapOn(app, c -> "ReportIncidentMyDirButton".equals(c.getUIID()));
            // the dialog that tells of the sending, until it closes
            for (int i = 0; i < 100 && ScreenManager.getCurrentDialog() == null; i++) {
                app.idle(50);
            }
            for (int i = 0; i < 100 && ScreenManager.getCurrentDialog() != null; i++) {
                app.idle(50);
            }
            // back, and yes, stop the navigation
            OptionsMenu.back(app);
            tapOn(app, c -> c instanceof TouchButton && ((TouchButton) c).getCommand() != null && ((TouchButton) c).getCommand().getId() == 100023);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 20000).getClass().getSimpleName());
            // zoomed out from the Town Hall to the report's place, 600 m south
            for (int i = 0; i < 3; i++) {
                int zoom = ((AMap) Polaris.getInstance().getMapPainter()).m_zoomLevel;
                tapOn(app, c -> "ZoomBtnOut".equals(c.getUIID()));
                for (int j = 0; j < 100 && ((AMap) Polaris.getInstance().getMapPainter()).m_zoomLevel == zoom; j++) {
                    app.idle(50);
                }
            }
            Location report = null;
            for (int i = 0; i < 150 && report == null; i++) {
                app.idle(100);
                report = reportOnMap();
            }
            assertNotNull(report);
            assertEquals("2", report.m_locationParamsHash.get("ST"));
            assertEquals(32075950, report.m_latitude, 100);
            assertEquals(34780000, report.m_longitude, 100);
        } finally {
            app.stop();
        }
    }

    /** Taps the centre of the first component on screen that matches, once there is one. */
    private static void tapOn(AppSession app, Predicate<Component> which) throws InterruptedException {
        Component[] found = new Component[1];
        for (int i = 0; i < 100 && found[0] == null; i++) {
            app.idle(100);
            Display.getInstance().callSeriallyAndWait(() -> found[0] = AppSession.component(Display.getInstance().getCurrent(), which));
        }
        app.tap(found[0].getAbsoluteX() + found[0].getWidth() / 2, found[0].getAbsoluteY() + found[0].getHeight() / 2);
    }

    /** A location of the map's reports layer (layer 1), read on the app's UI thread, or null. */
    private static Location reportOnMap() {
        Location[] found = new Location[1];
        Display.getInstance().callSeriallyAndWait(() -> {
            for (TileData tile : ((AMap) Polaris.getInstance().getMapPainter()).m_tileArray) {
                for (int i = 0; tile != null && i < tile.m_genericLayers.length; i++) {
                    if (tile.m_genericLayers[i].m_id == 1 && tile.m_genericLayers[i].m_locations != null && tile.m_genericLayers[i].m_locations.length > 0) {
                        found[0] = tile.m_genericLayers[i].m_locations[0].getLoc();
                    }
                }
            }
        });
        return found[0];
    }
}
