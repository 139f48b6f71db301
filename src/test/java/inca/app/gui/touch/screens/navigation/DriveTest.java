package inca.app.gui.touch.screens.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * "Drive" from a search result's bubble, then GPS fixes moved along the stand-in's route:
 * the right turn ahead with its distance counting down, then arrival back on the main screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class DriveTest {

    @Test
    public void fixesAlongTheRouteCountDownToTheTurnAndArrive() throws Exception {
        AppSession app = AppSession.start();
        try {
            // from the Well Street / Almond Street corner; the Town Hall is on Main Boulevard
            assertEquals("NavScreen", app.drive("Town Hall").getClass().getSimpleName());

            // north on Well Street
            int far = app.driveTo(32.0795, 34.7736, 0);
            int near = app.driveTo(32.0805, 34.7736, 0);
            assertTrue(far + " then " + near, near < far && near > 0);
            // the maneuver icon: turn right (InstUtil, in-car icon 2)
            assertEquals(2, Polaris.m_app.m_navEngine.m_navigationData.getInstIconCode());

            // east on Main Boulevard to the Town Hall
            app.driveTo(32.08135, 34.7760, 90);
            app.gps(32.08135, 34.7800, 40, 90);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 20000).getClass().getSimpleName());
            assertNotNull(app.waitForText("Your destination is on the right", 5000));
        } finally {
            app.stop();
        }
    }
}
