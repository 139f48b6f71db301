package inca.app.gui.touch.screens.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import inca.app.Polaris;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The app opens its home screen with the bundled widgets and finishes its start (the map
 * tab's map runs); the editor hides the web folder and shows the tips, the choice is kept after
 * back, and the tips widget opens its template screen.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeScreenTest {

    @Test
    public void editorChoosesTheWidgetsAndAWidgetOpensItsJob() throws Exception {
        AppSession app = AppSession.start();
        try {
            assertTrue(Polaris.m_app.m_applicationIsUp);
            app.home();
            app.tap(315, 85);
            app.waitForForm("HomeScreenEditor", 5000);
            // the rows of Web and Tips toggle their check boxes
            app.tapText("Web", 5000);
            app.tapText("Tips", 5000);
            OptionsMenu.back(app);
            app.waitForForm("HomeScreen", 5000);
            // the widgets after them (Cafes, Drive to, ...) stay shown
            assertEquals(Arrays.asList("findMyCar", "vouchers", "tips"), Polaris.m_app.m_carouselStore.getAllOpened("homeScreen").subList(0, 3));
            assertFalse(Polaris.m_app.m_carouselStore.getAllOpened("homeScreen").contains("web"));
            // Tips now stands third on the grid
            app.tap(226, 85);
            assertEquals("SimpleDynamicTemplateScreen", app.waitForForm("SimpleDynamicTemplateScreen", 5000).getClass().getSimpleName());
            // back home, the Share folder's E-mail us: the mailto link carries the navigation log's new lines encoded
            OptionsMenu.back(app);
            app.waitForForm("HomeScreen", 5000);
            app.tapText("Share", 5000);
            app.tapText("E-mail us", 5000);
            Intent mail = shadowOf(app.m_controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertTrue(mail.getDataString(), mail.getDataString().contains("%0A") && mail.getDataString().indexOf('\n') < 0);
        } finally {
            app.stop();
        }
    }
}
