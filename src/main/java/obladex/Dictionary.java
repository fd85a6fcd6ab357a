package obladex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A layered table of UI texts read from strings.properties files (UTF-8). The key is the English
 * text exactly as the code writes it; a later load overrides the entries of earlier ones. A key
 * with no entry, or with an empty one, stays as it is; a key starting with "!" is a literal that
 * is shown without the "!" and never translated.
 */
public class Dictionary
{
    private final String m_NotFoundPrefix;
    private final Properties m_Strings = new Properties();

    /**
     * notFoundPrefix starts the message printed for a source that cannot be loaded, e.g.
     * "Did not" gives "Did not find strings in ...".
     */
    public Dictionary(String notFoundPrefix)
    {
        m_NotFoundPrefix = notFoundPrefix;
    }

    private void read(InputStream in, String source)
    {
        if (in == null)
        {
            System.out.println(m_NotFoundPrefix + " find strings in " + source);
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            m_Strings.load(reader);
        }
        catch (IOException e)
        {
            System.out.println(m_NotFoundPrefix + " read strings from " + source + ": " + e.getMessage());
        }
    }

    /**
     * Adds the entries of the resource found relative to anchor, if there is one.
     */
    public void load(Class anchor, String resource)
    {
        read(anchor.getResourceAsStream(resource), anchor.getName() + " " + resource);
    }

    /**
     * Adds the entries of the file, if it exists.
     */
    public void load(File file)
    {
        try
        {
            read(new FileInputStream(file), file.getPath());
        }
        catch (FileNotFoundException e)
        {
            read(null, file.getPath());
        }
    }

    /**
     * Adds the entries of the resource found relative to the named class, if the class exists.
     */
    public void load(String className, String resource)
    {
        try
        {
            load(Class.forName(className), resource);
        }
        catch (ClassNotFoundException e)
        {
            read(null, className + " " + resource);
        }
    }

    /**
     * Returns the translation of key, see the class comment.
     */
    public String lookup(String key)
    {
        if (key.startsWith("!"))
            return key.substring(1);
        String text = m_Strings.getProperty(key, "");
        return text.isEmpty() ? key : text;
    }
}
