package inca.app.gui.touch.screens.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bradavik.common.location.Location;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.welrevia.dev.infra.gps.GPSPacket;

import inca.app.Polaris;
import inca.engines.widgets.findmycar.FindMyCarEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Find my car from the home screen's find-my-car folder: My car with no car saved says so; Park here
 * saves the GPS position, the car's details open and Drive navigates there.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class FindMyCarTest {

    @Test
    public void parkHereSavesTheCarAndDriveGoesThere() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.home();
            // the folder, once open its widget My car: a dialog (its OK) says none is saved
            app.tap(48, 85);
            app.tapText("My car", 5000);
            assertTrue(app.tapDialogButton(0, 5000));
            assertNull(Polaris.m_app.m_locationRepository.getMyCarLocation());
            moveTo(app, 32.0788, 34.7803);
            app.tap(48, 85);
            app.tapText("Park here", 5000);
            app.waitForForm("SaveMyLocationScreen", 5000);
            for (int i = 0; i < 100 && FindMyCarEngine.getInstance().getCarLocation() == null; i++) {
                app.idle(100);
            }
            app.tap(93, 571);
            app.waitForForm("FindMyCarLocationDetailsScreen", 5000);
            Location car = Polaris.m_app.m_locationRepository.getMyCarLocation();
            assertEquals(32078800, car.m_latitude, 20);
            assertEquals(34780300, car.m_longitude, 20);
            // away from the car, Drive (under the car's address)
            moveTo(app, 32.0815, 34.7802);
            app.tap(180, 62);
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }

    /** Puts the phone at a position (degrees) and waits for the app's fix there. */
    private static void moveTo(AppSession app, double lat, double lon) throws InterruptedException {
        app.gps(lat, lon);
        GPSPacket fix = null;
        for (int i = 0; i < 100 && (fix == null || Math.abs(fix.m_lat - lat * 1e6) > 20); i++) {
            app.idle(100);
            fix = Polaris.m_app.m_posEngine.getLastGpsPacket();
        }
    }
}
