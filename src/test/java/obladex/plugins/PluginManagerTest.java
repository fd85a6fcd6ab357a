/*
 * Starts PluginManager the way the program does and checks that a plugin given as Java source and
 * the same plugin packed in a jar both load, reach PluginMethods, and get their own locale texts
 * and data path; it also checks that a class lookup leaves no searched jar open. The home
 * directory is redirected to a temporary one so the plugin, cache and data directories live under
 * it.
 */
package obladex.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import builtin.BuiltInPlugins;

import com.obladex.plugin.Plugin;
import com.obladex.uwk.SimpleVariable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import obladex.PluginMethods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest
{
    private static final String SOURCE = "package demo;\n"
            + "import com.obladex.uwk.Variable;\n"
            + "import com.obladex.uwk.widgets.*;\n"
            + "import java.util.Map;\n"
            + "import obladex.gcode.Interpreter.CompilerExtension;\n"
            + "public class DemoPlugin extends com.obladex.plugin.Plugin {\n"
            + "  public void onAddViewButtons(Layout panel, Variable view, CardLayout cards) { view.setValue(\"demo-view\"); }\n"
            + "  public Map<String, CompilerExtension> getCompilerExtension() { return Map.of(\"M100\", w -> \"G0 X\" + w.get('P')); }\n"
            + "}\n";

    /** Loads the plugins the way Main does, with the locale Dutch. */
    private static PluginManager startPlugins(PluginMethods methods)
    {
        PluginManager manager = new PluginManager();
        BuiltInPlugins.updateBuiltinPlugins(manager.getPluginsDir() + "builtin/");
        manager.loadPluginClasses();
        // instantiatePlugins follows loadPluginClasses and receives the locale, so the Dutch texts
        // are the ones looked up below.
        manager.instantiatePlugins("Dutch", methods, null);
        return manager;
    }

    @Test
    void pluginsFromSourceAndJarReachPluginMethods(@TempDir Path home) throws Exception
    {
        String userHome = System.getProperty("user.home");
        // user.home is swapped so the OblaDex directories resolve under the temporary dir; the
        // finally block puts it back for other tests.
        System.setProperty("user.home", home.toString());
        try
        {
            // the source plugin in its home demo/, with its Dutch texts beside it
            Path pluginsDir = home.resolve("OblaDex/plugins");
            Path sourceDir = pluginsDir.resolve("demo/demo");
            Files.createDirectories(sourceDir.resolve("locales/Dutch"));
            Files.writeString(sourceDir.resolve("locales/Dutch/strings.properties"), "Hello=Hallo\n");
            Files.writeString(sourceDir.resolve("DemoPlugin.java"), SOURCE);
            // This first start serves to compile the source; its class file is then read from
            // plugins-cache below.
            startPlugins(new PluginMethods());

            // its compiled class, dropped in the plugins dir as a jar too
            Path compiled = home.resolve("OblaDex/plugins-cache/demo/demo/DemoPlugin.class");
            // The jar holds the compiled class and its own strings.properties beside it, saying
            // Hoi, so the two copies can be told apart.
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(pluginsDir.resolve("demo.jar"))))
            {
                jar.putNextEntry(new JarEntry("demo/DemoPlugin.class"));
                jar.write(Files.readAllBytes(compiled));
                jar.putNextEntry(new JarEntry("demo/strings.properties"));
                jar.write("Hello=Hoi\n".getBytes());
            }

            PluginMethods methods = new PluginMethods();
            PluginManager manager = startPlugins(methods);
            assertNull(manager.getLastInitError());
            List<Plugin> plugins = manager.getPlugins();
            // One plugin comes from demo.jar and one from source; the jar copy is first in the
            // list.
            assertEquals(2, plugins.size());

            SimpleVariable<String> view = new SimpleVariable<>("g-code-view");
            // PluginMethods passes the call on to the plugins, whose hook sets the view to
            // demo-view.
            methods.onAddViewButtons(null, view, null);
            assertEquals("demo-view", view.getValue());
            // The M100 extension joins "G0 X" with P = 5.0, giving "G0 X5.0".
            assertEquals("G0 X5.0", methods.getCompilerExtension().get("M100").expand(Map.of('P', 5.0)));

            // The jar copy finds its texts in strings.properties in its package, the source copy
            // in locales/Dutch beside its source.
            assertEquals("Hoi", manager.getDictionary(plugins.get(0).getClass()).lookup("Hello"));
            Plugin fromSource = plugins.get(1);
            assertEquals("Hallo", manager.getDictionary(fromSource.getClass()).lookup("Hello"));
            // The data file is named after the plugin's home dir and full class name under
            // plugins-data.
            assertEquals(Paths.get(home.toString(), "OblaDex/plugins-data/demo/demo.DemoPlugin.data").toString(),
                    manager.getPluginDataFilePath(fromSource));
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }

    /** A class lookup leaves no jar that lacks the class open (the open files as Linux lists them). */
    @Test
    void classLookupClosesTheJarsItSearched(@TempDir Path dir) throws Exception
    {
        Path jar = dir.resolve("other.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("other/Other.class"));
        }
        PluginClassLoader loader = new PluginClassLoader(dir + "/", dir + "/cache/", dir + "/data/", "");
        loader.addJarFile(jar.toString());
        // The jar lacks demo.Missing, so the lookup returns null after searching it.
        assertNull(loader.searchPluginFilesForClass("demo.Missing"));
        // /proc/self/fd lists this process's open file descriptors, so this check works only where
        // that directory exists, as on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
        {
            assertFalse(fds.anyMatch(fd -> {
                try
                {
                    return Files.isSameFile(fd, jar);
                }
                catch (IOException e)
                {
                    // A descriptor that cannot be compared, such as one closed meanwhile, counts
                    // as not the jar.
                    return false;
                }
            }), "other.jar left open");
        }
    }
}
