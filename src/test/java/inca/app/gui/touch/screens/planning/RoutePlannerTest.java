package inca.app.gui.touch.screens.planning;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * "Drive" from a place's bubble with no GPS fix opens the route planner (523), waiting
 * for GPS with the place as destination; once the phone has a fix the planner takes it as the
 * origin and the navigation (route from the stand-in) starts on the car navigation screen (529).
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class RoutePlannerTest {

    @Test
    public void plannerWaitsForGpsThenNavigates() throws Exception {
        // no cell-id fix (its 2 km accuracy zooms the map out) and no ad (its banner covers the map's foot)
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_permissions &= ~0x10;
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            // Main Boulevard by the Town Hall, then the bubble's "Drive"
            app.tap(184, 272);
            app.idle(4000);
            app.tap(65, 258);
            assertEquals("RoutePlannerScreen", app.waitForForm("RoutePlannerScreen", 10000).getClass().getSimpleName());
            // the phone at the Olive Road / Almond Street junction
            app.gps(32.07865, 34.7768);
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
