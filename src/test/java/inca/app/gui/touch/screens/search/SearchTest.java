package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import inca.app.gui.shared.search.SearchingModel;
import inca.app.protocol.search.SearchItemTypeLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * "Where to?", a place name typed into the search bar and go: the stand-in's matches
 * are the rows of the results screen (553), and a row shows its place on the main map.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

    @Test
    public void typedPlaceNameListsItsMatches() throws Exception {
        AppSession app = AppSession.start();
        try {
            SearchScreen results = (SearchScreen) app.search("Cafe");
            SearchingModel model = results.getModel();
            // the two places and the row that shows them on the map
            assertEquals(3, model.getSize());
            assertEquals("Almond Cafe", ((SearchItemTypeLocation) model.getItemAt(0)).m_Location.getName());
            assertEquals("Olive Road Cafe", ((SearchItemTypeLocation) model.getItemAt(1)).m_Location.getName());
            // the second row
            app.tap(180, 150);
            assertEquals("MainScreen", app.waitForForm("MainScreen", 10000).getClass().getSimpleName());
        } finally {
            app.stop();
        }
    }
}
