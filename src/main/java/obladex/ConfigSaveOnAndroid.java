package obladex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * On Android the configuration is saved in the app's private storage; this keeps a copy where the
 * user can reach it.
 */
public class ConfigSaveOnAndroid
{
    /**
     * Copies the just saved configuration file into OblaDex/ of the shared storage
     * ($EXTERNAL_STORAGE).
     */
    public static void saveConfigToFileSystem(Main main) throws IOException
    {
        File copy = new File(System.getenv("EXTERNAL_STORAGE"), "OblaDex" + File.separator + new File(Main.m_ConfigFile).getName());
        copy.getParentFile().mkdirs();
        Files.copy(Paths.get(Main.m_ConfigFile), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
