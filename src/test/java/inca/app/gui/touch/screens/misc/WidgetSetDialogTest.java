package inca.app.gui.touch.screens.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.welrevia.dalranor.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * At the end of a drive the bundled "navEndDialog" set's first suggestion shows, a
 * WidgetSetDialog with its text and the widgets of its set.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class WidgetSetDialogTest {

    @Test
    public void anArrivalShowsTheFirstSuggestion() throws Exception {
        AppSession app = AppSession.start();
        try {
            // north on Well Street, then east on Main Boulevard to the Town Hall (DriveTest's way)
            app.drive("Town Hall");
            app.driveTo(32.0805, 34.7736, 0);
            app.driveTo(32.08135, 34.7760, 90);
            app.gps(32.08135, 34.7800, 40, 90);
            assertNotNull(app.waitForText("Park here, or find a cafe or a pharmacy nearby?", 30000));
            assertTrue(ScreenManager.getCurrentDialog() instanceof WidgetSetDialog);
            assertNotNull(app.waitForText("Park here", 0));
            assertNotNull(app.waitForText("Cafes", 0));
            assertNotNull(app.waitForText("Pharmacies", 0));
        } finally {
            app.stop();
        }
    }
}
