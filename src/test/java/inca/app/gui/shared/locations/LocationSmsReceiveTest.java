package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bradavik.common.location.Location;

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
 * Receive a shared location (job U12): the SMS of a share, arriving on port 16700, is resolved by
 * the server and listed under the received places with its sender.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsReceiveTest {

    @Test
    public void sharedLocationIsReceived() throws Exception {
        AppSession app = AppSession.start();
        try {
            ShadowSmsManager.DataMessageParams sent = app.share("32.0842", "34.7739", "0501234567");
            AppSession.receiveSms(app.m_controller.get().getApplicationContext(), "+15550100", 16700, new String(sent.getData()));
            Location place = received(app);
            assertEquals("+15550100", place.getSenderPhoneNumber());
            assertEquals(32084200, place.m_latitude, 10);
            assertEquals(34773900, place.m_longitude, 10);
        } finally {
            app.stop();
        }
    }

    /** The first place of the received list (64), once there is one. */
    static Location received(AppSession app) throws InterruptedException {
        Vector list = Polaris.getInstance().m_locationRepository.getList((byte) 64);
        for (int i = 0; i < 150 && list.isEmpty(); i++) {
            app.idle(100);
        }
        assertFalse("no place received", list.isEmpty());
        return Polaris.getInstance().m_locationRepository.get(list.elementAt(0));
    }
}
