/*
 * These tests build a text bundle in memory, in the layout given on `bundle`. They serve it
 * through a TranslationResource whose `getFile` is replaced, and check that loading puts the texts
 * behind the static `Translator.getText`.
 */
package inca.app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bradavik.common.util.Translator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The GUI texts, served by id from the loaded bundle. */
public class TranslationResourceTest {

    /** A bundle: int length, int key count, an offset per key into the entries, entries (u16 chars, u16 UTF length, UTF). */
    private static byte[] bundle(String... texts) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream entriesOut = new DataOutputStream(entries);
        int[] offsets = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Each offset is measured from the start of the entries, not of the file, and is taken
            // before that entry is written.
            offsets[i] = entriesOut.size();
            // The character count comes first, before the byte length that `writeUTF` writes
            // itself.
            entriesOut.writeShort(texts[i].length());
            entriesOut.writeUTF(texts[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length field is 8 header bytes, plus 4 per offset, plus the entries. For three texts
        // that is 8 + 12 + the entries' size.
        out.writeInt(8 + 4 * texts.length + entries.size());
        out.writeInt(texts.length);
        for (int offset : offsets)
            out.writeInt(offset);
        out.write(entries.toByteArray());
        return bytes.toByteArray();
    }

    private static TranslationResource resource(final byte[] file) {
        return new TranslationResource(null) {
            @Override
            public InputStream getFile(String fileName) {
                // Only "/text.bin" is answered. Any other name, or a missing bundle, gives null.
                return file == null || !"/text.bin".equals(fileName) ? null : new ByteArrayInputStream(file);
            }
        };
    }

    @Test
    public void looksTextsUpByIdAndMarksMissingOnes() throws IOException {
        // With no file, `load` reports false.
        assertFalse(resource(null).load());

        TranslationResource text = resource(bundle("Exit", "Nächste Ausfahrt", "Route"));
        assertTrue(text.load());
        // Ids are indexes into the bundle, so "Exit" is id 0 and id 1 is the second text.
        assertEquals("Nächste Ausfahrt", Translator.getText(1));
        assertEquals("Route", Translator.getText(2));
        // Id 3 is past the three texts, so `getText` returns a marker string instead of throwing.
        assertEquals("** 3 out of range", Translator.getText(3));
    }
}
