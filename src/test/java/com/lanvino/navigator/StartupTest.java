package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;

import com.sun.lwuit.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The start as a phone does it: AndroidActivity against the stand-in server, through
 * splash, resource sync and login, until the main screen (501) is the form on screen; a tap on a
 * header tab changes the form. The app keeps its statics (Polaris, Display) in the sandbox, so it
 * starts once per JVM.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartupTest {

    @Test
    public void startReachesTheMainScreen() throws Exception {
        AppSession app = AppSession.start();
        try {
            assertEquals("MainScreen", Display.getInstance().getCurrent().getClass().getSimpleName());
            // the header's third tab, "My places"
            app.tap(300, 18);
            assertEquals("MyPlacesScreen", app.waitForForm("MyPlacesScreen", 10000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
