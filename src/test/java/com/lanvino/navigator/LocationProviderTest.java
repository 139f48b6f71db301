package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Home defined on the map (API ADD_HOME opens My places' home definition, "Choose on
 * map", a tap on the map) is what the content provider gives other apps: query
 * ?action=special returns its type and coordinates in degrees.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationProviderTest {

    @Test
    public void homeSetOnTheMapIsGivenToOtherApps() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.m_controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.navigator.example/?APP_ID=web&ACTION=ADD_HOME"))).resume();
            app.waitForForm("HomeWorkDefineScreen", 10000);
            // "Choose on map" (under the search field's hint, once shown), then a tap on the map
            app.waitForText("Search for addresses, places and businesses", 10000);
            app.tapText("Choose on map", 10000);
            app.waitForForm("HomeWorkChooseFromMap", 10000);
            app.tap(180, 300);
            assertEquals("MyPlacesScreen", app.waitForForm("MyPlacesScreen", 10000).getClass().getSimpleName());

            Uri uri = Uri.parse("content://com.lanvino.navigator.locations/?action=special");
            Cursor c = null;
            for (int i = 0; i < 300 && (c == null || c.getCount() == 0); i++) {
                app.idle(100);
                c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
            }
            assertEquals(1, c.getCount());
            c.moveToFirst();
            double lat = c.getDouble(c.getColumnIndex("info1"));
            double lon = c.getDouble(c.getColumnIndex("info2"));
            assertTrue(lat + "," + lon, Math.abs(lat - 32.08) < 0.02 && Math.abs(lon - 34.78) < 0.02);
        } finally {
            app.stop();
        }
    }
}
