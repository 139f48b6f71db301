package widgets;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The main map's carousel (opener at the bottom right) holds the "cafe" category widget;
 * its tap searches the category around the map and shows the matches on the map (544).
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class CategorySearchWidgetTest {

    @Test
    public void categoryWidgetShowsItsPlacesOnTheMap() throws Exception {
        // no ad: its banner would cover the carousel's opener when the map is shown again
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            // the first widget of the carousel strip
            app.openCarousel();
            app.tap(app.waitForText("cafe", 5000).getParent());
            assertEquals("SearchResultsOnMapScreen", app.waitForForm("SearchResultsOnMapScreen", 15000).getClass().getSimpleName());
            // the cafes only, nearest first: Next goes to the other cafe, not to the nearer Town Hall
            assertEquals("Almond Cafe", app.waitForBubble("Almond Cafe", 10000));
            app.tap(300, 40);
            assertEquals("Olive Road Cafe", app.waitForBubble("Olive Road Cafe", 10000));
        } finally {
            app.stop();
        }
    }
}
