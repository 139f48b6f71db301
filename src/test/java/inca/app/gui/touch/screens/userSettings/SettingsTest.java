package inca.app.gui.touch.screens.userSettings;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import inca.app.storage.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Settings from the options menu: choosing miles/yards in the units chooser stores the
 * imperial units of the customization, and checking "Avoid motorways" (a row the customization
 * switches on) adds motorways to the avoid mask; both stay after leaving the screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    @Test
    public void unitsChangeIsKept() throws Exception {
        AppSession app = AppSession.start();
        try {
            assertEquals(0, AppSettings.s_units);
            assertEquals(0, AppSettings.s_avoidMask & 2);
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            app.tapText("Avoid motorways", 10000);
            // the units button, then "Miles / yards" in the chooser
            app.tapText("Kilometers", 10000);
            app.tapText("Miles / yards", 10000);
            OptionsMenu.back(app);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 5000).getClass().getSimpleName());
            assertEquals(1, AppSettings.s_units);
            assertEquals(2, AppSettings.s_avoidMask & 2);
        } finally {
            app.stop();
        }
    }
}
