package inca.app.gui.touch.screens.userSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Component;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The hidden developer screen: four taps at the top of Settings, alternating centre and
 * right corner, open it; a wrong tap in between starts the sequence again. Its OGL map group
 * reports a pre fetch radius field left empty.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class DeveloperScreenTest {

    @Test
    public void secretTapsOpenDeveloperScreen() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            app.tap(180, 40);
            app.tap(340, 40);
            // a tap below the top band, on the "Navigation" group title
            app.tap(300, 84);
            app.tap(340, 40);
            app.tap(180, 40);
            app.tap(340, 40);
            assertEquals("SettingsScreen", app.waitForForm("DeveloperScreen", 1000).getClass().getSimpleName());
            app.tap(180, 40);
            app.tap(340, 40);
            assertEquals("DeveloperScreen", app.waitForForm("DeveloperScreen", 5000).getClass().getSimpleName());
            app.tapText("OGL map", 5000);
            // the radius field ("50") cleared in the phone's editor, then pre fetch
            Component radius = app.waitForText("50", 5000);
            app.edit(radius.getAbsoluteX() + radius.getWidth() / 2, radius.getAbsoluteY() + radius.getHeight() / 2, "");
            ((EditText) app.m_controller.get().getWindow().getDecorView().findFocus()).setText("");
            app.tap(180, 500);
            app.tapText("pre fetch", 5000);
            assertNotNull(app.waitForText("Invalid pre fetch radius!", 5000));
        } finally {
            app.stop();
        }
    }
}
