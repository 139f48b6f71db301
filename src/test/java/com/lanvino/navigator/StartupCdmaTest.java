package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.sun.lwuit.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The start on a CDMA phone: its radio reports a CDMA cell (base station, system and network
 * ids) where a GSM phone reports a GSM cell; the cell data that the sync and the login send is
 * read from it, and the start reaches the main screen as on a GSM phone.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartupCdmaTest {

    @Test
    public void startOnCdmaPhoneReachesTheMainScreen() throws Exception {
        CdmaCellLocation cell = new CdmaCellLocation();
        cell.setCellLocationData(1234, 0, 0, 56, 7);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(cell);
        AppSession app = AppSession.start();
        try {
            assertEquals("MainScreen", Display.getInstance().getCurrent().getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
