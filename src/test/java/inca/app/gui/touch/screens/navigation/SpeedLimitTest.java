package inca.app.gui.touch.screens.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A drive east on Harbor Road, a street of the stand-in's town with a 50 km/h limit, at
 * 60 km/h: the speed limit sign beside the info bar shows 50 in its exceeded style.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class SpeedLimitTest {

    @Test
    public void overTheLimitShowsTheWarning() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.gps(32.07595, 34.7740, 60, 90);
            app.waitForFix();
            // API NAVIGATE to Tamarin Fuel, further east on Harbor Road
            app.m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=NAVIGATE|LAT=32.0761|LON=34.7835|NAVIGATION_MODE=RT_DRIVE"))).resume();
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            app.gps(32.07595, 34.7750, 60, 90);
            Component sign = null;
            for (int i = 0; i < 200 && sign == null; i++) {
                app.idle(100);
                sign = AppSession.component(Display.getInstance().getCurrent(), c -> c.getUIID().startsWith("SpeedLimitExceeded"));
            }
            assertNotNull(sign);
            assertEquals("50", ((Label) sign).getText());
        } finally {
            app.stop();
        }
    }
}
