package widgets;

import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Label;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The weather widget of the main map's carousel shows the stand-in's weather for the
 * map centre (24 degrees Celsius there, shown in the default Fahrenheit).
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class WeatherWidgetTest {

    @Test
    public void weatherWidgetShowsTheTemperatureAtTheMap() throws Exception {
        // no ad: its banner would cover the carousel's opener when the map is shown again
        TownData data = TownData.load(Paths.get("stubs/server/data/town.txt"));
        data.m_ads.clear();
        AppSession app = AppSession.start(data);
        try {
            app.tap(348, 572);
            app.idle(2000);
            // the second widget of the carousel strip
            app.tap(135, 572);
            app.idle(4000);
            String shown = texts(Display.getInstance().getCurrent());
            assertTrue(shown, shown.contains("75 \u00b0F"));
        } finally {
            app.stop();
        }
    }

    private static String texts(Component c) {
        String s = c instanceof Label ? ((Label) c).getText() + "\n" : "";
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                s += texts(((Container) c).getComponentAt(i));
            }
        }
        return s;
    }
}
