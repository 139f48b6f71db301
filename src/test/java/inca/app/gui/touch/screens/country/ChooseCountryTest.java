package inca.app.gui.touch.screens.country;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.protocol.search.SearchItemTypeLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The search bar's country (ChooseCountryScreen 539): the bundled countries' second one,
 * chosen from the list that the country button opens, is where the bar's search looks (the
 * stand-in's places of that country).
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class ChooseCountryTest {

    @Test
    public void chosenCountryIsWhereTheSearchLooks() throws Exception {
        AppSession app = AppSession.start();
        try {
            // the set-home screen's search bar (API ADD_HOME), its country button
            app.m_controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.navigator.example/?APP_ID=web&ACTION=ADD_HOME"))).resume();
            app.waitForText("Search for addresses, places and businesses", 10000);
            app.tap(AppSession.button(app.waitForForm("HomeWorkDefineScreen", 10000), 100089));
            ChooseCountryScreen countries = (ChooseCountryScreen) app.waitForForm("ChooseCountryScreen", 10000);
            for (int i = 0; i < 250 && countries.m_list.getHeight() == 0; i++) {
                app.idle(20);
            }
            // Lanvino (the current one), "All countries", Marenna
            assertEquals(3, countries.m_list.getModel().getSize());
            app.tap(60, 126);
            app.waitForForm("HomeWorkDefineScreen", 10000);
            app.edit(170, 50, "cafe");
            app.tap(346, 50);
            SearchScreen results = (SearchScreen) app.waitForForm("SearchScreen", 15000);
            assertEquals("Lake Cafe", ((SearchItemTypeLocation) results.getModel().getItemAt(0)).m_Location.getName());
        } finally {
            app.stop();
        }
    }
}
