package bradavik.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The bundled GUI texts (res/raw/text_bin), read whole into Translator as TranslationResource does. */
public class TranslatorTest {

    @Test
    public void bundledTextsServeTheirIdsAndMarkIdsPastTheEnd() throws IOException {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        InputStream in = new FileInputStream("src/main/res/raw/text_bin");
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bundle.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        Translator.initText(bundle.toByteArray());

        assertEquals("Exit", Translator.getText(1164));
        // a startup error shown before the app exits
        assertEquals("The application could not load its data and will close.", Translator.getText(1569));
        assertEquals("Avoid toll roads", Translator.getText(485, "<type>", Translator.getText(503)));
        // the key count is the highest id plus one
        assertEquals("** 1945 out of range", Translator.getText(1945));
    }
}
