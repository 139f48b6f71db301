package inca.app.gui.shared.map;

import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.sun.lwuit.Display;

import inca.app.Polaris;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The main map zoomed in twice, then out once, draws every tile of the outer level again,
 * the empty land around the town too (its empty tiles were dumped while the map was closer in).
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class ZoomOutTest {

    @Test
    public void landAroundTheTownDrawnAfterAZoomOut() throws Exception {
        // no ad: its banner covers the zoom out button's lower half
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            assertTrue(zoom(app, "ZoomBtnIn"));
            assertTrue(zoom(app, "ZoomBtnIn"));
            assertTrue(zoom(app, "ZoomBtnOut"));
        } finally {
            app.stop();
        }
    }

    /** Taps a zoom button; whether the map reached the next level with all its tiles drawn (the zoom's snapshot gone). */
    private static boolean zoom(AppSession app, String uiid) throws InterruptedException {
        AMap map = (AMap) Polaris.getInstance().getMapPainter();
        int zoom = map.m_zoomLevel;
        app.tap(AppSession.component(Display.getInstance().getCurrent(), c -> uiid.equals(c.getUIID())));
        boolean[] drawn = new boolean[1];
        for (int i = 0; i < 200 && !drawn[0]; i++) {
            app.idle(50);
            Display.getInstance().callSeriallyAndWait(() -> drawn[0] = map.m_zoomLevel != zoom && map.m_multiPointerState == 0 && map.m_allTilesWerePainted);
        }
        return drawn[0];
    }
}
