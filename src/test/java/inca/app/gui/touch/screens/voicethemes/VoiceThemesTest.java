/*
 * Each step here taps a spot on the 360x640 mdpi screen set by @Config or picks a menu entry, then
 * waits for the next form and asserts its simple class name. A wrong screen therefore fails at the
 * step that led to it.
 */
package inca.app.gui.touch.screens.voicethemes;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Voice themes: Settings' voice button lists the voices, a voice opens its details, and
 * "Get more voices" opens the store's voice packages from the stand-in.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class VoiceThemesTest {

    @Test
    public void voicesListDetailsAndStore() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            app.tapText("Default voice", 10000);
            assertEquals("AvailableVoicesScreen", app.waitForForm("AvailableVoicesScreen", 10000).getClass().getSimpleName());
            // Screen coordinates of the first row of the voices list.
            app.tap(60, 140);
            assertEquals("VoiceDetailsScreen", app.waitForForm("VoiceDetailsScreen", 10000).getClass().getSimpleName());
            // Waiting for the list again before the next tap keeps that tap from landing on the
            // details screen while it is still showing.
            OptionsMenu.back(app);
            app.waitForForm("AvailableVoicesScreen", 5000);
            // The row above the voices, "Get more voices", which leads to the store's packages.
            app.tap(180, 83);
            assertEquals("PackagesListScreen", app.waitForForm("PackagesListScreen", 10000).getClass().getSimpleName());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the session running into
            // the next test.
            app.stop();
        }
    }
}
