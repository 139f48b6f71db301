package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Job U12 after an SMS whose id the server doesn't know (its reply holds no location): the next
 * SMS, of a real share, is still received.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsUnknownIdTest {

    @Test
    public void goodSmsAfterUnknownIdIsReceived() throws Exception {
        AppSession app = AppSession.start();
        try {
            ShadowSmsManager.DataMessageParams sent = app.share("32.0815", "34.7802", "0501234567");
            Context context = app.m_controller.get().getApplicationContext();
            AppSession.receiveSms(context, "+15550111", 16700, "id=7");
            AppSession.receiveSms(context, "+15550100", 16700, new String(sent.getData()));
            assertEquals("+15550100", LocationSmsReceiveTest.received(app).getSenderPhoneNumber());
        } finally {
            app.stop();
        }
    }
}
