package inca.app.gui.touch.screens.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import inca.app.storage.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Community sign-in from My profiles: a member of the stand-in's data file types a
 * wrong password and is refused with the stand-in's message, then the right one and is signed in
 * with the nickname the stand-in keeps.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class CommunitySignInTest {

    @Test
    public void wrongPasswordRefusedRightOneSignsIn() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.profiles(app);
            app.tap(50, 62);
            assertNotNull(app.waitForText("Email", 10000));
            app.edit(180, 132, "dana@example.invalid");
            app.tap(180, 450);
            // "Sign in with your account"
            app.tap(180, 207);
            assertNotNull(app.waitForText("Password", 10000));
            // "olive", then "olive7": the field keeps what was typed
            signIn(app, "olive");
            assertNotNull(app.waitForText("The password is wrong.", 10000));
            assertFalse(AppSettings.s_communityAutoLogIn);
            app.tap(180, 304);
            signIn(app, "7");
            assertEquals("CommunityMyProfilesScreen", app.waitForForm("CommunityMyProfilesScreen", 10000).getClass().getSimpleName());
            assertTrue(AppSettings.s_communityAutoLogIn);
            assertEquals("Dana", AppSettings.s_communityUserNickName);
        } finally {
            app.stop();
        }
    }

    /** Types into the password field, ends the edit, taps Sign in. */
    private static void signIn(AppSession app, String typed) throws InterruptedException {
        app.edit(180, 150, typed);
        app.tap(180, 450);
        app.tap(330, 182);
    }
}
