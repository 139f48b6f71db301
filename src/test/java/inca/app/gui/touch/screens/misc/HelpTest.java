package inca.app.gui.touch.screens.misc;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;

import dalranor.impl.InPlaceWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Help from the options menu: WebControlScreen loads the help address that the host
 * sets (Param-Help-URL, the stand-in's help page) with the screen's help id, and the stand-in
 * answers it with its page.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class HelpTest {

    @Test
    public void helpOpensTheStandInsHelpPage() throws Exception {
        AppSession app = AppSession.start();
        try {
            OptionsMenu.pick(app, "Help");
            app.waitForForm("WebControlScreen", 5000);
            ViewGroup content = app.m_controller.get().findViewById(android.R.id.content);
            String page = null;
            // Up to 100 rounds of 50 ms idle; if nothing loads, page stays null and startsWith
            // below throws a NullPointerException rather than failing the assert.
            for (int t = 0; t < 100 && page == null; t++) {
                app.idle(50);
                for (int i = 0; i < content.getChildCount(); i++) {
                    if (content.getChildAt(i) instanceof InPlaceWebView) {
                        // The WebView is taken as child 0 of the InPlaceWebView group, so the cast
                        // fails if another view comes first.
                        page = shadowOf((WebView) ((ViewGroup) content.getChildAt(i)).getChildAt(0)).getLastLoadedUrl();
                    }
                }
            }
            assertTrue(page, page.startsWith(app.m_server.address() + "help.html?hId="));
            // The stream is closed even when the heading assert fails.
            try (InputStream in = new URL(page).openStream()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(html, html.contains("<h1>Navigator help</h1>"));
            }
        } finally {
            app.stop();
        }
    }
}
