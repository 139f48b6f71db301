package inca.app.gui.touch.screens.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A typed search's "Show on map" row shows its results on the map (544): the nearest
 * one's bubble first, Next the other's, and a tap on the first one's pin its bubble and count again.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchResultsOnMapTest {

    @Test
    public void typedSearchResultsOnTheMap() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.search("cafe");
            // the row after the two places
            app.tap(180, 186);
            assertEquals("SearchResultsOnMapScreen", app.waitForForm("SearchResultsOnMapScreen", 10000).getClass().getSimpleName());
            assertEquals("Almond Cafe", app.waitForBubble("Almond Cafe", 10000));
            // Next
            app.tap(300, 40);
            assertEquals("Olive Road Cafe", app.waitForBubble("Olive Road Cafe", 10000));
            // below the town: closes the bubble; then the pin of Almond Cafe
            app.tap(200, 450);
            app.tap(228, 325);
            assertEquals("Almond Cafe", app.waitForBubble("Almond Cafe", 10000));
            // the tapped pin's result is counted as Previous and Next count it: the first again
            assertNotNull(app.waitForText("1/2", 5000));
        } finally {
            app.stop();
        }
    }
}
