package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import bradavik.common.location.Location;

import com.sun.lwuit.Display;

import inca.app.Polaris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Intents and the remote API: a welrevia://clientapi/ DESTINATION command centres the
 * main map on the point; a web link http://www.navigator.example/?.. with
 * ADD_HOME opens My places, which asks for home; a web link's key without value leaves its other
 * keys acting.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class ApiIntentTest {

    @Test
    public void apiCommandsReachTheirScreens() throws Exception {
        AppSession app = AppSession.start();
        try {
            send(app, "remote.ACTION_REMOTE_COMMAND", "welrevia://clientapi/APP_ID=test|ACTION=DESTINATION|LAT=32.0815|LON=34.7802");
            // the point becomes the map's centre (and its bubble)
            Location centre = null;
            for (int i = 0; i < 100 && (centre == null || Math.abs(centre.m_latitude - 32081500) > 100); i++) {
                app.idle(100);
                centre = mapCenter();
            }
            assertEquals(32081500, centre.m_latitude, 100);
            assertEquals(34780200, centre.m_longitude, 100);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 1000).getClass().getSimpleName());

            send(app, Intent.ACTION_VIEW, "http://www.navigator.example/?APP_ID=web&ACTION=ADD_HOME");
            // My places, which goes on to define home, since none is set
            assertEquals("HomeWorkDefineScreen", app.waitForForm("HomeWorkDefineScreen", 10000).getClass().getSimpleName());

            // a key without '=' and value (DESCRIPTION) leaves the link's other keys acting
            send(app, Intent.ACTION_VIEW, "http://www.navigator.example/?APP_ID=web&ACTION=DESTINATION&LAT=32.0788&LON=34.7803&DESCRIPTION");
            for (int i = 0; i < 100 && Math.abs(centre.m_latitude - 32078800) > 100; i++) {
                app.idle(100);
                centre = mapCenter();
            }
            assertEquals(32078800, centre.m_latitude, 100);
            assertEquals(34780300, centre.m_longitude, 100);

            // while navigating, a command without ACTION shows the alert
            app.gps(32.07865, 34.7736);
            app.waitForFix();
            send(app, "remote.ACTION_REMOTE_COMMAND", "welrevia://clientapi/APP_ID=test|ACTION=NAVIGATE|LAT=32.0815|LON=34.7802");
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            send(app, "remote.ACTION_REMOTE_COMMAND", "welrevia://clientapi/APP_ID=test|LAT=32.0815|LON=34.7802");
            assertNotNull(app.waitForText("This action is not available now.", 10000));
        } finally {
            app.stop();
        }
    }

    /** The map's centre as the app reads it: on its UI thread, where the map's tiles change. */
    private static Location mapCenter() {
        Location[] centre = new Location[1];
        Display.getInstance().callSeriallyAndWait(() -> centre[0] = Polaris.getInstance().getMapCenter());
        return centre[0];
    }

    /** An intent to the running app: the phone pauses it, hands over the intent and resumes it. */
    private static void send(AppSession app, String action, String uri) {
        app.m_controller.pause().newIntent(new Intent(action, Uri.parse(uri))).resume();
    }
}
