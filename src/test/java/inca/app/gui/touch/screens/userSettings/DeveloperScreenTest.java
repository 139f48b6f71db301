package inca.app.gui.touch.screens.userSettings;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The hidden developer screen: four taps at the top of Settings, alternating centre and
 * right corner, open it; a wrong tap in between starts the sequence again.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class DeveloperScreenTest {

    @Test
    public void secretTapsOpenDeveloperScreen() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            app.tap(180, 40);
            app.tap(340, 40);
            // a tap below the top band, on the "Navigation" group title
            app.tap(300, 84);
            app.tap(340, 40);
            app.tap(180, 40);
            app.tap(340, 40);
            assertEquals("SettingsScreen", app.waitForForm("DeveloperScreen", 1000).getClass().getSimpleName());
            app.tap(180, 40);
            app.tap(340, 40);
            assertEquals("DeveloperScreen", app.waitForForm("DeveloperScreen", 5000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
