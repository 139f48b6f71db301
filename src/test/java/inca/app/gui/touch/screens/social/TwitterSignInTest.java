package inca.app.gui.touch.screens.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import inca.app.handlers.TwitterHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Twitter sign-in (job U21) from My profiles: an account of the stand-in's data file with a wrong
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
            OptionsMenu.pick(app, "My profiles");
            assertTrue(app.waitFor(() -> AppSession.shownText().contains("Twitter: not signed in"), 10000));
            app.tap(80, 108);
            app.waitForForm("SocialSignInOutScreen", 10000);
            app.edit(180, 115, "dana_t");
            app.tap(180, 450);
            app.edit(180, 177, "olive");
            app.tap(180, 450);
            app.tap(180, 230);
            assertTrue(app.waitFor(() -> AppSession.shownText().contains("The user name or password is wrong."), 10000));
            assertEquals(2, TwitterHandler.getInstance().getSocialNetworkState());
            app.tap(180, 314);
            app.edit(180, 177, "7");
            app.tap(180, 450);
            app.tap(180, 230);
            assertTrue(app.waitFor(() -> TwitterHandler.getInstance().getSocialNetworkState() == 1, 10000));
            assertTrue(AppSession.shownText().contains("You are signed in to Twitter"));
        } finally {
            app.stop();
        }
    }
}
