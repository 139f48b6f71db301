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
 * Settings from the options menu (job U19): choosing miles/yards in the units chooser stores the
 * imperial units of the customization, and they stay after leaving the screen.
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
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            // the units button, then "Miles / yards" in the chooser
            app.tap(60, 340);
            app.tap(50, 287);
            OptionsMenu.back(app);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 5000).getClass().getSimpleName());
            assertEquals(1, AppSettings.s_units);
        } finally {
            app.stop();
        }
    }
}
