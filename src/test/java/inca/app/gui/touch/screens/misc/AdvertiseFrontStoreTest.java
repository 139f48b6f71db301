package inca.app.gui.touch.screens.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Form;
import com.welrevia.dalranor.AScreen;

import inca.app.Polaris;
import inca.engines.advertise.BannerAdvertiseEngine;
import inca.engines.reporting.DynamicReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Ads: the stand-in's ad comes with the reply about the map's centre (chunk 41); the
 * map shows its banner when it is shown again, and the banner opens the ad's front store, whose
 * Save saves the advertised place. The banner's showing and its tap reach the stand-in as the
 * ad's reports (request 23, report type 6), sent at once as the developer settings' "Send
 * immediately" has them.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class AdvertiseFrontStoreTest {

    @Test
    public void bannerOpensTheFrontStore() throws Exception {
        AppSession app = AppSession.start();
        DynamicReport.s_ForceSendReportImmidiately = true;
        try {
            for (int i = 0; i < 500 && BannerAdvertiseEngine.getInstance().getAdvertiseData(null, (byte) 2) == null; i++) {
                app.idle(20);
            }
            OptionsMenu.pick(app, "Settings");
            app.waitForForm("SettingsScreen", 10000);
            OptionsMenu.back(app);
            AScreen map = (AScreen) app.waitForForm("MainScreen", 10000);
            // once it has slid in
            for (int i = 0; i < 500 && (map.getBanner() == null || map.getBanner().isAnimate()); i++) {
                app.idle(20);
            }
            app.tap(map.getBanner());
            Form store = app.waitForForm("AdvertiseFrontStoreScreen", 10000);
            for (int i = 0; i < 500 && !adActions(app).containsAll(Arrays.asList("AD_IMPRESSION p4", "AD_LANDINGPAGE p4")); i++) {
                app.idle(20);
            }
            assertTrue(adActions(app).toString(), adActions(app).containsAll(Arrays.asList("AD_IMPRESSION p4", "AD_LANDINGPAGE p4")));
            app.tap(AppSession.button(store, 11));
            assertEquals("LocationProcessedActionScreen", app.waitForForm("LocationProcessedActionScreen", 10000).getClass().getSimpleName());
            // a place's details show the ad; a tap on the map south of the town (the first closes the
            // park's bubble) brings a new ad with the street's bubble, whose details show the new ad too
            OptionsMenu.back(app);
            OptionsMenu.back(app);
            app.waitForForm("MainScreen", 10000);
            // once the map has taken the saved place's zoom (taps before it land on other places)
            for (int i = 0; i < 500 && Polaris.m_app.getMainMap().m_zoomLevel != 4; i++) {
                app.idle(20);
            }
            app.tap(172, 244);
            app.waitForBubble("Old Mill Park", 10000);
            app.tap(88, 177);
            app.waitForForm("LocationDetailsScreen", 10000);
            OptionsMenu.back(app);
            app.tap(181, 340);
            app.tap(181, 340);
            app.waitForBubble("Harbor Road", 10000);
            app.tap(96, 252);
            AScreen details = (AScreen) app.waitForForm("LocationDetailsScreen", 10000);
            for (int i = 0; i < 500 && details.getBanner() == null; i++) {
                app.idle(20);
            }
            assertNotNull(details.getBanner());
        } finally {
            DynamicReport.s_ForceSendReportImmidiately = false;
            app.stop();
        }
    }

    /** The action and advertised place of each ad report that the stand-in took. */
    private static List<String> adActions(AppSession app) {
        List<String> actions = new ArrayList<String>();
        for (Map<Integer, String> report : app.m_server.m_reports.getOrDefault(6, new ArrayList<Map<Integer, String>>())) {
            actions.add(report.get(6) + " " + report.get(10));
        }
        return actions;
    }
}
