package inca.app.gui.touch.screens.facebook;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import com.sun.lwuit.Component;
import com.sun.lwuit.Form;
import com.welrevia.dalranor.controls.TMTextField;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * Facebook post whose place is chosen on the map: the carousel's Post to Facebook, the
 * location button, Choose on map, a tap on the map; the post reaches the stand-in with the street
 * that its reverse geocoding gave the tapped point.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class FacebookChooseFromMapTest {

    @Test
    public void placeChosenOnTheMapReachesTheStandIn() throws Exception {
        // no ad: its banner would cover the carousel's opener
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        // the stand-in prints each post it gets
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        AppSession app = AppSession.start(data);
        try {
            // signed in to Facebook from My profiles: its login page opened as the phone's browser does
            OptionsMenu.profiles(app);
            app.tap(80, 85);
            new URL(shadowOf(app.m_controller.get()).getNextStartedActivity().getDataString()).openStream().close();

            app.openCarousel();
            Component widget = app.waitForText("Post to Facebook", 10000);
            // the carousel dragged left till the widget is on screen
            for (int i = 0; i < 5 && widget.getAbsoluteX() + widget.getWidth() / 2 > 340; i++) {
                int y = widget.getAbsoluteY() + widget.getHeight() / 2;
                app.drag(300, y, 40, y);
            }
            app.tap(widget);
            Form post = app.waitForForm("SocialPostReplyScreen", 10000);
            // the post's location button (no GPS fix), then Choose on map
            app.tap(app.waitForText("Use my location", 10000));
            app.tap(app.waitForText("Choose on map", 10000));
            app.waitForForm("FacebookChooseFromMap", 10000);
            // a street of the town near the map's middle
            app.tap(181, 275);
            app.waitForForm("SocialPostReplyScreen", 10000);
            // the tapped point's street on the post's location button
            assertNotNull(app.waitForText("Main Boulevard, Kfar Tamarin", 10000));

            Component field = AppSession.component(post, c -> c instanceof TMTextField);
            app.edit(field.getAbsoluteX() + field.getWidth() / 2, field.getAbsoluteY() + field.getHeight() / 2, "Hello from the map");
            app.tap(180, 450);
            app.tap(AppSession.button(post, 1008));
            for (int i = 0; i < 100 && !printed.toString().contains("stand-in facebook:"); i++) {
                app.idle(100);
            }
            assertTrue(printed.toString(), printed.toString().contains("posted at Main Boulevard, Kfar Tamarin: Hello from the map"));
        } finally {
            System.setOut(out);
            app.stop();
        }
    }
}
