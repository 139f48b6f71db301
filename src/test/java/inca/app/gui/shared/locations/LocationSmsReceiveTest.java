package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bradavik.common.location.Location;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.SmsReceiver;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dev.infra.app.Message;

import drivers.AndroidMessageConnection;

import inca.app.Polaris;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Receive a shared location: the SMS of a share, arriving on port 16700, is resolved by
 * the server and listed under the received places with its sender; a second one after it is
 * listed too, My places' Received list showing both below the SMS notification.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsReceiveTest {

    @Test
    public void sharedLocationsAreReceived() throws Exception {
        AppSession app = AppSession.start();
        try {
            ShadowSmsManager.DataMessageParams sent = app.share("32.0842", "34.7739", "0501234567");
            ShadowSmsManager.DataMessageParams second = app.share("32.0815", "34.7802", "0501234567");
            Context context = app.m_controller.get().getApplicationContext();
            AppSession.receiveSms(context, "+15550100", 16700, new String(sent.getData()));
            Location place = received(app);
            assertEquals("+15550100", place.getSenderPhoneNumber());
            assertEquals(32084200, place.m_latitude, 10);
            assertEquals(34773900, place.m_longitude, 10);
            AppSession.receiveSms(context, "+15550101", 16700, new String(second.getData()));
            Vector list = Polaris.getInstance().m_locationRepository.getList((byte) 64);
            for (int i = 0; i < 150 && list.size() < 2; i++) {
                app.idle(100);
            }
            // My places, Received: both rows, none under the notification of the first SMS
            app.tap(300, 18);
            AScreen places = (AScreen) app.waitForForm("MyPlacesScreen", 5000);
            app.tapText("Received", 5000);
            TMList rows = (TMList) AppSession.component(places, c -> c instanceof TMList);
            Component note = places.getGuiComponent();
            for (int i = 0; i < 100 && (note == null || rows.getAbsoluteY() < note.getAbsoluteY() + note.getHeight()); i++) {
                app.idle(50);
                note = places.getGuiComponent();
            }
            assertEquals(2, rows.getModel().getSize());
            assertTrue("no SMS notification", places.isNotificationDisplayed());
            assertTrue("the first received place under the notification", rows.getAbsoluteY() >= note.getAbsoluteY() + note.getHeight());
        } finally {
            app.stop();
        }
    }

    /**
     * An SMS of two parts that arrives while no connection listens on its port is kept whole:
     * the connection that opens on that port later gets both parts.
     */
    @Test
    public void everyPartOfAnSmsWaitsForItsPort() throws Exception {
        AppSession.receiveSms(RuntimeEnvironment.getApplication(), "+15550100", 16701, "first part", "second part");
        final Vector<Message> got = new Vector<Message>();
        AndroidMessageConnection connection = new AndroidMessageConnection() {
            public void notifyTextMessageReceived(Message[] messages) {
                got.addAll(Arrays.asList(messages));
            }
        };
        connection.open("sms://:16701");
        SmsReceiver.addMessageConnection(connection);
        assertEquals(2, got.size());
        assertEquals("first part", got.elementAt(0).getPayloadText());
        assertEquals("second part", got.elementAt(1).getPayloadText());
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
