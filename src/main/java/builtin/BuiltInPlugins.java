package builtin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The plugins shipped with the program: resources beside this class, named one per line in the
 * resource plugins.list (none is shipped at present, so there is no list).
 */
public class BuiltInPlugins
{
    /**
     * Makes targetDir (the plugins' builtin/ home) hold exactly the shipped plugins: each is copied
     * over its old copy, and files no longer shipped are deleted. Failures are printed.
     */
    public static void updateBuiltinPlugins(String targetDir)
    {
        try
        {
            InputStream list = BuiltInPlugins.class.getResourceAsStream("plugins.list");
            List<String> names = list == null ? List.of()
                    : new String(list.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            Files.createDirectories(Paths.get(targetDir));
            for (File old : new File(targetDir).listFiles())
                if (!names.contains(old.getName()))
                    old.delete();
            for (String name : names)
                Files.copy(BuiltInPlugins.class.getResourceAsStream(name), Paths.get(targetDir + name),
                        StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
