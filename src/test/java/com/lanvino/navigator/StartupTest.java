package com.lanvino.navigator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;

import inca.app.gui.touch.screens.main.MainScreen;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;
import stubs.server.TownData;

/**
 * The start as a phone does it (job S1): AndroidActivity against the stand-in server, through
 * splash, resource sync and login, until the main screen (501) is the form on screen. The app
 * keeps its statics (Polaris, Display) in the sandbox, so it starts once per JVM.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartupTest {

    @Test
    public void startReachesTheMainScreen() throws Exception {
        StandInServer server = new StandInServer(TownData.load(Paths.get("stubs/server/data/town.txt")));
        server.start(0);
        try {
            System.setProperty("Param-Server", "http://127.0.0.1:" + server.getPort() + "/");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Robolectric.buildActivity(AndroidActivity.class).setup();

            Form form = null;
            long end = System.currentTimeMillis() + 60000;
            while (!(form instanceof MainScreen) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                form = Display.getInstance().getCurrent();
            }
            assertTrue("form on screen: " + form, form instanceof MainScreen);
        } finally {
            server.stop();
        }
    }
}
