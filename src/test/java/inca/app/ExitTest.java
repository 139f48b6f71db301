package inca.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Exit from the options menu: the app asks first; "No" keeps it, "Yes" exits at once
 * and the activity finishes.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class ExitTest {

    @Test
    public void exitAsksThenFinishes() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Exit");
            app.idle(1000);
            // the confirmation's "No", then again and "Yes"
            app.tap(258, 304);
            app.idle(1000);
            assertFalse(app.m_controller.get().isFinishing());
            OptionsMenu.pick(app, "Exit");
            app.idle(1000);
            app.tap(103, 304);
            for (int i = 0; i < 50 && !app.m_controller.get().isFinishing(); i++) {
                app.idle(100);
            }
            assertTrue(app.m_controller.get().isFinishing());
        } finally {
            app.stop();
        }
    }
}
