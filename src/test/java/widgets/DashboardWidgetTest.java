package widgets;

import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.welrevia.dalranor.ScreenTouch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * In a drive, the navigation carousel's Dashboard shows the distance to the destination,
 * which GPS fixes along the route count down.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class DashboardWidgetTest {

    @Test
    public void dashboardCountsDownTheDistanceInADrive() throws Exception {
        AppSession app = AppSession.start();
        try {
            // a drive to the Town Hall from the Well Street / Almond Street corner
            ScreenTouch screen = (ScreenTouch) app.drive("Town Hall");
            // the carousel's opener, then its Dashboard
            app.tap(screen.m_carouselOpener);
            app.tap(app.waitForText("Dashboard", 5000).getParent());
            int far = distance(app, screen, Integer.MAX_VALUE);

            // north on Well Street
            app.gps(32.0805, 34.7736, 40, 0);
            int near = distance(app, screen, far - 50);
            assertTrue(far + " then " + near, near <= far - 50 && near > 0);
        } finally {
            app.stop();
        }
    }

    /** The distance the screen's dashboard shows once it is below the given one (its debug read-out). */
    private static int distance(AppSession app, ScreenTouch screen, int below) throws InterruptedException {
        int shown = -1;
        for (int i = 0; i < 200 && (shown <= 0 || shown >= below); i++) {
            app.idle(100);
            Matcher m = Pattern.compile("m_distance: (\\d+)").matcher(String.valueOf(screen.getWidget()));
            shown = screen.getWidget() instanceof DashboardWidget && m.find() ? Integer.parseInt(m.group(1)) : -1;
        }
        return shown;
    }
}
