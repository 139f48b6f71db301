package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The login's daily message (login step DAILY_MESSAGE): its dialog over a tint of the screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class DailyMessageTest {

    /** The tint under the dialog leaves the dialog's clip as it was: its right edge is drawn as its left. */
    @Test
    public void tintedDialogIsDrawnWhole() throws Exception {
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_loginStep = "DAILY_MESSAGE";
        AppSession app = AppSession.launch(data);
        try {
            assertNotNull(app.waitForText("Good morning", 60000));
            TMDialog dialog = ScreenManager.getCurrentDialog();
            int x = dialog.getAbsoluteX();
            int y = dialog.getAbsoluteY() + dialog.getHeight() / 2;
            // the left edge drawn tells that the dialog has been painted
            Bitmap screen = NavigatorLauncher.shot(app.m_controller.get());
            for (int i = 0; i < 100 && screen.getPixel(x, y) == screen.getPixel(x - 1, y); i++) {
                app.idle(50);
                screen = NavigatorLauncher.shot(app.m_controller.get());
            }
            assertEquals(Integer.toHexString(screen.getPixel(x, y)), Integer.toHexString(screen.getPixel(x + dialog.getWidth() - 1, y)));
        } finally {
            app.stop();
        }
    }
}
