/*
 * Drives the app to a searched place's details and checks what they show and what Call and Save
 * do. The test locates text on screen through find, which walks the component tree in pre-order
 * and returns the first Label or TextArea whose text matches exactly. tapText taps the centre of
 * that match. texts joins every such text in the tree, so a single contains check covers the whole
 * form.
 */
package inca.app.gui.touch.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;

import inca.app.Polaris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A search result's bubble on the map opens the place's details (540), built from the
 * bundled template with the place's name, address, phone, weather and buttons: Call dials
 * the place's number; Save saves it and comes back to the details, built again.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationDetailsTest {

    @Test
    public void bubbleOpensThePlaceDetails() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.search("Olive");
            app.tap(180, 80);
            app.waitForBubble("Olive Road Cafe", 10000);
            // the name in the place's bubble over the map centre
            app.tap(100, 234);
            // Details open only from a tap on the bubble's name, so the bubble must be shown
            // first.
            Form details = app.waitForForm("LocationDetailsScreen", 10000);
            assertEquals("LocationDetailsScreen", details.getClass().getSimpleName());
            String shown = texts(details);
            assertTrue(shown, shown.contains("Olive Road Cafe") && shown.contains("7 Olive Road") && shown.contains("555-0111"));
            // the stand-in's weather there (27 and 19 degrees Celsius) moves the buttons down once it comes
            for (int i = 0; i < 200 && !texts(details).contains("66 \u00b0F"); i++) {
                // Polls for up to 200 × 50 ms = 10 s until the temperature text appears, so the
                // button positions that find reads are the final ones.
                app.idle(50);
            }
            tapText(app, details, "Call");
            // Takes the next intent the activity started from Robolectric's queue of started
            // activities.
            Intent call = shadowOf(app.m_controller.get()).getNextStartedActivity();
            // Joins the action and the data URI into one string, so a failing check shows both.
            assertEquals(Intent.ACTION_CALL + " tel:555-0111", call.getAction() + " " + call.getDataString());
            tapText(app, details, "Save");
            app.waitForForm("LocationProcessedActionScreen", 10000);
            // the bubble's Save
            app.tap(92, 280);
            // The details screen shown after Save must be the same form instance as before.
            assertEquals(details, app.waitForForm("LocationDetailsScreen", 10000));
            // List 60 must then hold exactly one place, the one just saved.
            assertEquals(1, Polaris.m_app.m_locationRepository.getList((byte) 60).size());
            assertTrue(texts(details), texts(details).contains("66 \u00b0F"));
        } finally {
            app.stop();
        }
    }

    private static void tapText(AppSession app, Component c, String text) throws InterruptedException {
        Component shown = find(c, text);
        app.tap(shown.getAbsoluteX() + shown.getWidth() / 2, shown.getAbsoluteY() + shown.getHeight() / 2);
    }

    private static Component find(Component c, String text) {
        // Components other than Label and TextArea give null, and text.equals(null) is false, so
        // they never match.
        if (text.equals(c instanceof Label ? ((Label) c).getText() : c instanceof TextArea ? ((TextArea) c).getText() : null)) {
            return c;
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            Component found = find(((Container) c).getComponentAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Null means there is no match anywhere in this subtree; tapText would then throw on the
        // null.
        return null;
    }

    private static String texts(Component c) {
        // Each text ends with a newline, so the texts of neighbouring components never run
        // together.
        String s = c instanceof Label ? ((Label) c).getText() + "\n" : c instanceof TextArea ? ((TextArea) c).getText() + "\n" : "";
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                s += texts(((Container) c).getComponentAt(i));
            }
        }
        return s;
    }
}
