package inca.app.gui.touch.screens.login;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The store: the options menu's Store lists the stand-in's packages; registering one
 * sends the purchase, which the stand-in answers unpaid, so the list comes back; back returns to
 * the map.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StoreTest {

    @Test
    public void purchaseComesBackUnpaidAndBackReturnsToTheMap() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Store");
            app.waitForForm("PackagesListScreen", 10000);
            // its list of packages, once laid out under the group's title
            app.waitForText("Navigation packages", 10000);
            app.tap(60, 90);
            assertEquals("PackageDetailsScreen", app.waitForForm("PackageDetailsScreen", 10000).getClass().getSimpleName());
            // Register
            app.tap(180, 571);
            assertEquals("PackagesListScreen", app.waitForForm("PackagesListScreen", 10000).getClass().getSimpleName());
            // back returns to the map: the stand-in's login lists providers
            OptionsMenu.back(app);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 10000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
