package inca.app.gui.touch.screens.misc;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Form;
import com.welrevia.dalranor.AScreen;

import inca.engines.advertise.BannerAdvertiseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Ads (job U16): the stand-in's ad comes with the reply about the map's centre (chunk 41); the
 * map shows its banner when it is shown again, and the banner opens the ad's front store, whose
 * Save saves the advertised place.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class AdvertiseFrontStoreTest {

    @Test
    public void bannerOpensTheFrontStore() throws Exception {
        AppSession app = AppSession.start();
        try {
            for (int i = 0; i < 500 && BannerAdvertiseEngine.getInstance().getAdvertiseData(null, (byte) 2) == null; i++) {
                app.idle(20);
            }
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            OptionsMenu.back(app);
            AScreen map = (AScreen) app.waitForForm("MainScreen", 10000);
            // once it has slid in
            for (int i = 0; i < 500 && (map.getBanner() == null || map.getBanner().isAnimate()); i++) {
                app.idle(20);
            }
            app.tap(map.getBanner());
            Form store = app.waitForForm("AdvertiseFrontStoreScreen", 10000);
            app.tap(AppSession.button(store, 11));
            assertEquals("LocationProcessedActionScreen", app.waitForForm("LocationProcessedActionScreen", 10000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
