package inca.app.handlers;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The login flow when the server asks for a step before the main screen: with the
 * stand-in's data set to the disclaimer step, the login shows DisclaimerScreen (525); Accept
 * logs in again with the disclaimer accepted and reaches the home screen over the main screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginStepsTest {

    @Test
    public void disclaimerStepShowsAndAcceptLogsIn() throws Exception {
        Path data = Files.createTempFile("town", ".txt");
        String town = new String(Files.readAllBytes(Paths.get("stubs/server/data/town.txt")), "UTF-8");
        Files.write(data, town.replace("\nlogin|OK\n", "\nlogin|DISCLAIMER\n").getBytes("UTF-8"));
        AppSession app = AppSession.start(data.toString());
        try {
            assertEquals("DisclaimerScreen", app.waitForForm("DisclaimerScreen", 60000).getClass().getSimpleName());
            // Accept, the first of the two buttons at the bottom
            app.tap(182, 546);
            // the bundled customization opens the home screen over the main screen, the first login the
            // community's opening screen over it
            assertEquals("HomeScreen", app.skipCommunityOpening().getClass().getSimpleName());
        } finally {
            app.stop();
            Files.delete(data);
        }
    }
}
