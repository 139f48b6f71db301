package inca.app.gui.touch.screens.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import inca.app.handlers.TwitterHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Twitter sign-in from My profiles: an account of the stand-in's data file with a wrong
 * password is refused, with the right one it is signed in.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class TwitterSignInTest {

    @Test
    public void wrongPasswordRefusedRightOneSignsIn() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.profiles(app);
            app.tap(80, 108);
            assertNotNull(app.waitForText("User name", 10000));
            app.edit(180, 115, "dana_t");
            app.tap(180, 450);
            // "olive", then "olive7": the field keeps what was typed
            signIn(app, "olive");
            assertNotNull(app.waitForText("The user name or password is wrong.", 10000));
            assertEquals(2, TwitterHandler.getInstance().getSocialNetworkState());
            app.tap(180, 314);
            signIn(app, "7");
            assertNotNull(app.waitForText("You are signed in to Twitter with Navigator.", 10000));
            assertEquals(1, TwitterHandler.getInstance().getSocialNetworkState());
        } finally {
            app.stop();
        }
    }

    /** Types into the password field, ends the edit, taps OK. */
    private static void signIn(AppSession app, String typed) throws InterruptedException {
        app.edit(180, 177, typed);
        app.tap(180, 450);
        app.tap(180, 230);
    }
}
