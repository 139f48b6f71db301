package inca.app.gui.touch.screens.voicethemes;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.welrevia.dalranor.touch.TouchButton;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * A voice's preview: its details ask the stand-in for the voice_sample files (request
 * 11), whose image shows with the play button, and the sample plays.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class VoicePreviewTest {

    @Test
    public void previewImageAndSampleArrive() throws Exception {
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        // the account owned the captain's voice before (set by test code only)
        data.m_owned.add(201);
        AppSession app = AppSession.start(data);
        try {
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            app.tapText("Default voice", 10000);
            app.waitForForm("AvailableVoicesScreen", 10000);
            app.tap(60, 207);
            Form details = app.waitForForm("VoiceDetailsScreen", 10000);
            // the play button joins the screen with the preview image
            TouchButton play = null;
            for (int i = 0; i < 500 && play == null; i++) {
                app.idle(20);
                play = AppSession.button(details, 1009);
            }
            assertEquals(160, ((Label) play.getParent().getComponentAt(0)).getIcon().getWidth());
            app.tap(play);
            assertEquals("VoiceDetailsStopButton", play.getUIID());
        } finally {
            app.stop();
        }
    }
}
