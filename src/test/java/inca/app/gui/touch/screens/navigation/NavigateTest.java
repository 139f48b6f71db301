package inca.app.gui.touch.screens.navigation;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import dalranor.impl.AndroidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job U6: a place tapped on the main map opens its bubble; its "Drive" with a GPS fix asks the
 * stand-in for a route (request 4) and shows the car navigation screen (529); back and "Yes"
 * stop the navigation and return to the main screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigateTest {

    @Test
    public void driveToATappedPlaceAndStop() throws Exception {
        AppSession app = AppSession.start();
        try {
            // Main Boulevard by the Town Hall, then wait for the bubble (double-tap time-out, pin)
            app.tap(184, 272);
            app.idle(4000);
            // the phone at the Olive Road / Almond Street junction
            app.gps(32.07865, 34.7768);
            app.idle(5000);
            // the bubble's "Drive"
            app.tap(65, 258);
            assertEquals("NavScreen", app.waitForForm("NavScreen", 20000).getClass().getSimpleName());
            app.idle(2000);
            // the phone's back key
            View view = AndroidView.createInstance(app.m_controller.get());
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            app.idle(100);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.idle(1500);
            // "Stop the navigation?" - Yes
            app.tap(103, 304);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 10000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
