/*
 * Loads translation layers in order: a built-in locale, a user file, then a missing file and a
 * missing locale. It checks that later layers override earlier ones, and that missing sources
 * change nothing.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryTest
{
    @Test
    void laterLayersOverrideAndUntranslatedKeysStay(@TempDir Path dir) throws Exception
    {
        // "No=" gives an empty translation, which falls back to the key itself. The backslash
        // keeps the space in "Quit OblaDex".
        Path user = Files.writeString(dir.resolve("strings.properties"), "Save=Bewaren\nNo=\nQuit\\ OblaDex=Stoppen\n");
        Dictionary dictionary = new Dictionary("Did not");
        dictionary.load("obladex.locales.Dutch.Locale", "strings.properties");
        dictionary.load(user.toFile());
        dictionary.load(new File(dir.toFile(), "missing.properties"));
        dictionary.load("obladex.locales.Missing.Locale", "strings.properties");

        assertEquals("Werkverschuivingen", dictionary.lookup("Work Offsets"));
        assertEquals("Bewaren", dictionary.lookup("Save"));
        assertEquals("Stoppen", dictionary.lookup("Quit OblaDex"));
        assertEquals("No", dictionary.lookup("No"));
        assertEquals("Not in any layer", dictionary.lookup("Not in any layer"));
        // A leading "!" is dropped and the rest is returned untranslated.
        assertEquals("Save", dictionary.lookup("!Save"));
    }
}
