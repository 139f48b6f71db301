package inca.app.gui.touch.screens.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;
import inca.engines.navigation.NavigationEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A place's "Plan route" opens the route planner; "Simulate" and "Drive" start a
 * simulated drive (nav type 16) whose demo GPS reader drives the stand-in's route to the
 * destination by itself.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class SimulationTest {

    @Test
    public void simulatedDriveReachesTheDestinationByItself() throws Exception {
        AppSession app = AppSession.start();
        try {
            // at the Well Street / Almond Street corner, the cafe a block east
            app.gps(32.07865, 34.7736);
            app.search("Olive Road Cafe");
            app.tap(180, 80);
            // the result's bubble on the map, whose name opens the details (the results list shows the name too)
            assertEquals("Olive Road Cafe", app.waitForBubble("Olive Road Cafe", 15000));
            assertTrue(app.tapText("Olive Road Cafe", 15000));
            assertTrue(app.tapText("Plan route", 15000));
            assertEquals("RoutePlannerScreen", app.waitForForm("RoutePlannerScreen", 10000).getClass().getSimpleName());
            assertTrue(app.tapText("Simulate", 5000));
            assertTrue(app.tapText("Drive", 5000));
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            NavigationEngine engine = Polaris.m_app.m_navEngine;
            assertEquals(16, Polaris.m_app.m_navType);
            assertTrue(Polaris.m_app.m_posEngine.demoMode());

            // no fix moves: the demo reader drives the 300 m to the destination (state 5)
            long end = System.currentTimeMillis() + 90000;
            while (engine.m_navigationState != 5 && System.currentTimeMillis() < end) {
                app.idle(100);
            }
            assertEquals(5, engine.m_navigationState);
        } finally {
            app.stop();
        }
    }
}
