package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Share a location: the text that the server gives for the shared point goes as a data
 * SMS to port 16700 of the bare number typed; an empty field before a number is skipped.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsShareTest {

    @Test
    public void sharedLocationGoesToTheNumber() throws Exception {
        AppSession app = AppSession.start();
        try {
            ShadowSmsManager.DataMessageParams sms = app.share("32.0815", "34.7802", "0501234567");
            assertEquals("0501234567", sms.getDestinationAddress());
            assertEquals(16700, sms.getDestinationPort());
            assertTrue(new String(sms.getData()).endsWith(" id=1"));

            // a list that starts with its delimiter: the empty field is skipped, the number after it gets the SMS
            sms = app.share("32.0815", "34.7802", ";0507654321");
            assertNotNull(sms);
            assertEquals("0507654321", sms.getDestinationAddress());
        } finally {
            app.stop();
        }
    }
}
