package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import inca.app.Polaris;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Sharing a location by SMS (job U11) and receiving it (U12, E2): the API SHARE command opens the
 * share bubble; the number typed and Send ask the stand-in for the SMS text (request 24), which
 * goes out through the SmsManager. That text, arriving as a data SMS on port 16700, is resolved
 * through request 15 into the received places list.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsTest {

    @Test
    public void sharedLocationIsSentAndReceived() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                    Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=SHARE|LAT=32.0815|LON=34.7802"))).resume();
            app.waitForForm("LocationProcessedActionScreen", 10000);
            // the contact field, then Send
            app.tap(180, 257);
            app.type("5550199");
            app.tap(92, 280);
            String sent = null;
            for (int i = 0; i < 100 && sent == null; i++) {
                app.idle(100);
                sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null ? null
                        : shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
            }
            assertTrue(String.valueOf(sent), sent != null && sent.contains("id=1"));

            Polaris polaris = Polaris.getInstance();
            int received = polaris.m_locationRepository.getList((byte) 64).size();
            Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16700"));
            // delivered to the manifest's receiver, as the phone's SMS service does
            sms.setClass(RuntimeEnvironment.getApplication(), SmsReceiver.class);
            sms.putExtra("pdus", new Object[] {dataPdu("5550199", 16700, sent.substring(sent.indexOf("id=")))});
            RuntimeEnvironment.getApplication().sendBroadcast(sms);
            for (int i = 0; i < 100 && polaris.m_locationRepository.getList((byte) 64).size() == received; i++) {
                app.idle(100);
            }
            assertEquals(received + 1, polaris.m_locationRepository.getList((byte) 64).size());
        } finally {
            app.stop();
        }
    }

    /** A GSM SMS-DELIVER PDU of 8-bit data addressed to a port, as a phone receives it. */
    private static byte[] dataPdu(String from, int port, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);                          // no service centre
        b.write(0x44);                       // deliver, user data header present
        b.write(from.length());
        b.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        b.write(0);                          // protocol id
        b.write(4);                          // 8-bit data
        b.write(new byte[] {0x62, 0x21, 0x61, 0, 0, 0, 0}, 0, 7);
        byte[] data = text.getBytes();
        b.write(7 + data.length);
        b.write(new byte[] {6, 5, 4, (byte) (port >> 8), (byte) port, (byte) (port >> 8), (byte) port}, 0, 7);
        b.write(data, 0, data.length);
        return b.toByteArray();
    }
}
