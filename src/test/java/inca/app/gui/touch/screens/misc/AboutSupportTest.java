/*
 * Opens About and then Support from the options menu, flattens each screen's content pane into
 * text with texts, and checks that text against the version, build and serial values read from
 * AppSettings. Support is picked only once MainScreen is back in front after About.
 */
package inca.app.gui.touch.screens.misc;

import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;

import inca.app.storage.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * About and Support from the options menu: About shows the version, build and serial
 * number, Support the serial number, each from its bundled screen template.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class AboutSupportTest {

    @Test
    public void aboutAndSupportShowVersionAndSerial() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "About");
            String about = texts(app.waitForForm("AboutScreen", 10000).getContentPane());
            // The whole phrase is matched on About; Support below is matched only on a space
            // followed by the id.
            String serial = "Serial number " + AppSettings.s_rmsID;
            assertTrue(about, about.contains("Version " + AppSettings.V_appVersion) && about.contains("Build b" + AppSettings.V_buildNumber)
                    && about.contains(serial));
            OptionsMenu.back(app);
            app.waitForForm("MainScreen", 5000);
            OptionsMenu.pick(app, "Support");
            String support = texts(app.waitForForm("SupportScreen", 10000).getContentPane());
            assertTrue(support, support.contains(" " + AppSettings.s_rmsID));
        } finally {
            app.stop();
        }
    }

    /** The texts of the labels and text areas inside, one a line. */
    private static String texts(Component c) {
        if (c instanceof Label) {
            return ((Label) c).getText() + "\n";
        }
        if (c instanceof TextArea) {
            return ((TextArea) c).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        // A leaf that is neither a Label nor a TextArea fails the Container test at once and gives
        // an empty string, so a container holding Label "A" and TextArea "B" yields "A\nB\n".
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            b.append(texts(((Container) c).getComponentAt(i)));
        }
        return b.toString();
    }
}
