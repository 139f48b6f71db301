package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.Polaris;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Receiving a shared location after an SMS whose id the server doesn't know (its reply holds no
 * location): the next SMS, of a real share, is still received; so is one after an SMS of one
 * character (no id in it).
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
            ShadowSmsManager.DataMessageParams second = app.share("32.0842", "34.7739", "0501234567");
            Context context = app.m_controller.get().getApplicationContext();
            AppSession.receiveSms(context, "+15550111", 16700, "id=7");
            AppSession.receiveSms(context, "+15550100", 16700, new String(sent.getData()));
            assertEquals("+15550100", LocationSmsReceiveTest.received(app).getSenderPhoneNumber());
            AppSession.receiveSms(context, "+15550112", 16700, "x");
            AppSession.receiveSms(context, "+15550101", 16700, new String(second.getData()));
            Vector list = Polaris.getInstance().m_locationRepository.getList((byte) 64);
            for (int i = 0; i < 150 && list.size() < 2; i++) {
                app.idle(100);
            }
            assertEquals(2, list.size());
        } finally {
            app.stop();
        }
    }
}
