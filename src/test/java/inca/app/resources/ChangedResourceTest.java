package inca.app.resources;

import static org.junit.Assert.assertEquals;

import bradavik.common.util.Translator;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import stubs.server.TownData;

/**
 * The resource sync: a resource changed in the stand-in's resource folder reaches the
 * app at its start (request 11, chunks 15 and 16) and is the one the app uses.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangedResourceTest {

    @Test
    public void changedTextsReachTheApp() throws Exception {
        Path dir = Files.createTempDirectory("town");
        Files.copy(Paths.get("stubs/server/data/town.txt"), dir.resolve("town.txt"));
        // the stand-in's English texts changed: they are the French ones now
        Files.createDirectories(dir.resolve("resources/en/text"));
        Files.copy(Paths.get("stubs/server/data/resources/fr/text/text.bin"), dir.resolve("resources/en/text/text.bin"));
        AppSession app = AppSession.start(TownData.load(dir.resolve("town.txt")));
        try {
            // the map tab's title
            assertEquals("Carte", Translator.getText(1700));
        } finally {
            app.stop();
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
