package inca.app.gui.shared.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Share a location (job U11) to a number list that starts with its delimiter: the empty field is
 * skipped and the number after it still gets the data SMS.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationSmsShareEmptyFieldTest {

    @Test
    public void numberAfterAnEmptyFieldStillGetsTheSms() throws Exception {
        AppSession app = AppSession.start();
        try {
            ShadowSmsManager.DataMessageParams sms = app.share("32.0815", "34.7802", ";0501234567");
            assertNotNull(sms);
            assertEquals("0501234567", sms.getDestinationAddress());
        } finally {
            app.stop();
        }
    }
}
