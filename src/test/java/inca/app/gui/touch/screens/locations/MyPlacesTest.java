package inca.app.gui.touch.screens.locations;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import bradavik.common.location.Location;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * My places: a place saved with a name from the save bubble (API SAVE opens it) is in
 * the saved list that the My places tab shows.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class MyPlacesTest {

    @Test
    public void savedPlaceIsListed() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                    Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=SAVE|LAT=32.0815|LON=34.7802"))).resume();
            app.waitForForm("LocationProcessedActionScreen", 10000);
            // the name field, then Save
            app.tap(180, 257);
            app.type("Hall");
            app.tap(92, 280);
            // the bubble closes after its "saved" note; then the header's "My places" tab
            app.waitForForm("MainScreen", 10000);
            app.tap(300, 18);
            assertEquals("MyPlacesScreen", app.waitForForm("MyPlacesScreen", 10000).getClass().getSimpleName());
            Vector saved = Polaris.getInstance().m_locationRepository.getList((byte) 60);
            assertEquals(1, saved.size());
            Location place = Polaris.getInstance().m_locationRepository.get(saved.elementAt(0));
            assertEquals("Hall", place.getName());
        } finally {
            app.stop();
        }
    }
}
