package inca.app.gui.touch.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job U5: a search result's bubble on the map opens the place's details (540), built from the
 * bundled template with the place's name, address and phone.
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
            app.waitForForm("MainScreen", 10000);
            app.idle(2000);
            // the name in the place's bubble over the map centre
            app.tap(100, 234);
            Form details = app.waitForForm("LocationDetailsScreen", 10000);
            assertEquals("LocationDetailsScreen", details.getClass().getSimpleName());
            String shown = texts(details);
            assertTrue(shown, shown.contains("Olive Road Cafe") && shown.contains("7 Olive Road") && shown.contains("555-0111"));
        } finally {
            app.stop();
        }
    }

    private static String texts(Component c) {
        String s = c instanceof Label ? ((Label) c).getText() + "\n" : c instanceof TextArea ? ((TextArea) c).getText() + "\n" : "";
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                s += texts(((Container) c).getComponentAt(i));
            }
        }
        return s;
    }
}
