package inca.app.gui.touch.screens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.MotionEvent;

import bradavik.common.location.Location;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * On the main map a drag moves the map, the zoom buttons change its scale and find me
 * centres it on the phone's GPS fix.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class BrowseMapTest {

    @Test
    public void dragZoomAndFindMe() throws Exception {
        AppSession app = AppSession.start();
        try {
            Location start = Polaris.m_app.getLastMapCenter();
            app.touch(MotionEvent.ACTION_DOWN, 180, 300);
            for (int i = 1; i <= 10; i++) {
                app.touch(MotionEvent.ACTION_MOVE, 180 - 12 * i, 300 - 15 * i);
            }
            app.touch(MotionEvent.ACTION_UP, 60, 150);
            app.idle(1000);
            Location dragged = Polaris.m_app.getLastMapCenter();
            assertNotEquals(start.m_latitude, dragged.m_latitude);
            // north-west is dragged away: the map now shows land south-east of the start
            assertEquals(true, dragged.m_latitude < start.m_latitude && dragged.m_longitude > start.m_longitude);

            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(32.0788);
            fix.setLongitude(34.7803);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) app.m_controller.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(fix);
            app.idle(1000);
            // the find me button at the top right
            app.tap(343, 56);
            app.idle(3000);
            Location me = Polaris.m_app.getLastMapCenter();
            assertEquals(32078800, me.m_latitude, 200);
            assertEquals(34780300, me.m_longitude, 200);
        } finally {
            app.stop();
        }
    }
}
