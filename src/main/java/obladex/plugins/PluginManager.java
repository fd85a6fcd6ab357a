package obladex.plugins;

import com.obladex.plugin.MachController;
import com.obladex.plugin.Plugin;

import obladex.Dictionary;
import obladex.PluginMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Finds, compiles, loads and starts the plugins in ~/OblaDex/plugins/. Each subdirectory there is
 * the home of a plugin (class files in their package directories, jars, .java sources and the
 * plugin's resources); the files lying directly in the plugins dir form one more home. Each home
 * gets its own PluginClassLoader, its own dictionary and its own data directory. A plugin that
 * fails is reported (getLastInitError) and the others run on.
 */
public class PluginManager
{
    private final String m_PluginsDir;
    private final String m_CacheDir;
    private final String m_DataDir;
    private final List<Class> m_PluginClasses = new LinkedList<>();
    private final List<Plugin> m_Plugins = new LinkedList<>();
    private final Map<ClassLoader, Dictionary> m_Dictionaries = new HashMap<>();
    private final Map<ClassLoader, Class> m_ResourceClasses = new HashMap<>();
    private String m_LastInitError;

    /**
     * The plugins dir, the compile cache and the plugin data dir all lie in ~/OblaDex/.
     */
    public PluginManager()
    {
        String base = System.getProperty("user.home") + File.separator + "OblaDex" + File.separator;
        m_PluginsDir = base + "plugins" + File.separator;
        m_CacheDir = base + "plugins-cache" + File.separator;
        m_DataDir = base + "plugins-data" + File.separator;
    }

    /**
     * The plugins dir, ending in a separator.
     */
    public String getPluginsDir()
    {
        return m_PluginsDir;
    }

    private void reportError(String message, Throwable e)
    {
        e.printStackTrace();
        System.out.println(message);
        m_LastInitError = message.lines().findFirst().orElse(message);
    }

    /**
     * Loads the plugin classes of every home, compiling .java sources first.
     */
    public void loadPluginClasses()
    {
        loadHome("", 1);
        File[] homes = new File(m_PluginsDir).listFiles(File::isDirectory);
        if (homes != null)
            for (File home : homes)
                loadHome(home.getName() + File.separator, Integer.MAX_VALUE);
    }

    private void loadHome(String home, int depth)
    {
        try (Stream<Path> files = Files.walk(Paths.get(m_PluginsDir + home), depth))
        {
            PluginClassLoader loader = new PluginClassLoader(m_PluginsDir, m_CacheDir, m_DataDir, home);
            for (Path path : (Iterable<Path>) files::iterator)
            {
                String name = path.toString();
                if (name.endsWith(".jar"))
                    loader.addJarFile(name);
                if (name.endsWith(".class"))
                    loader.addClassFile(name);
                if (name.endsWith(".java"))
                    loader.addJavaFile(name);
            }
            compile(loader, home);
            m_PluginClasses.addAll(loader.findPluginClasses());
        }
        catch (Exception e)
        {
            reportError("Plugins in '" + m_PluginsDir + home + "' failed to load: " + e.getMessage(), e);
        }
    }

    /**
     * Compiles the home's .java files into its cache dir (emptied first) and adds the class files.
     */
    private void compile(PluginClassLoader loader, String home) throws Exception
    {
        String[] sources = loader.getJavaFiles();
        if (sources.length == 0)
            return;
        Path out = Paths.get(m_CacheDir + home);
        if (Files.exists(out))
            try (Stream<Path> old = Files.walk(out))
            {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        Files.createDirectories(out);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
            throw new IOException("no Java compiler for the .java plugins (it needs a JDK)");
        // the program's own classes, also when the class path does not name them directly
        String classPath = System.getProperty("java.class.path") + File.pathSeparator
                + Paths.get(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp", classPath, "-encoding", "UTF-8"));
        args.addAll(Arrays.asList(sources));
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        if (javac.run(null, messages, messages, args.toArray(new String[0])) != 0)
            throw new IOException("compile errors: " + messages);
        try (Stream<Path> classes = Files.walk(out))
        {
            classes.map(Path::toString).filter(name -> name.endsWith(".class")).forEach(loader::addClassFile);
        }
    }

    /**
     * Starts every loaded plugin: constructs it, loads its dictionary (strings.properties and
     * locales/<localeTag>/strings.properties beside its class), calls its init and adds it to
     * pluginMethods.
     */
    public void instantiatePlugins(String localeTag, PluginMethods pluginMethods, MachController machController)
    {
        for (Class<?> clazz : m_PluginClasses)
        {
            try
            {
                Plugin plugin = (Plugin) clazz.getDeclaredConstructor().newInstance();
                Dictionary dictionary = m_Dictionaries.computeIfAbsent(clazz.getClassLoader(),
                        loader -> new Dictionary("Plugin " + clazz.getName() + " did not"));
                dictionary.load(clazz, "strings.properties");
                dictionary.load(clazz, "locales/" + localeTag + "/strings.properties");
                plugin.init(localeTag, getPluginDataFilePath(plugin), machController);
                pluginMethods.addPlugin(plugin);
                m_Plugins.add(plugin);
            }
            catch (Throwable e) // a plugin may also fail with an Error, e.g. NoClassDefFoundError
            {
                reportError("Plugin '" + clazz.getName() + "' failed to start: " + e, e);
            }
        }
    }

    /**
     * The first plugin class on the caller's stack, or null when no plugin code is calling.
     */
    public Class getCallingPluginsClass()
    {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.<Class>map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(clazz -> clazz.getClassLoader() instanceof PluginClassLoader)
                        .findFirst().orElse(null));
    }

    /**
     * The dictionary of the plugin the class belongs to.
     */
    public Dictionary getDictionary(Class pluginClass)
    {
        return m_Dictionaries.get(pluginClass.getClassLoader());
    }

    /**
     * The class a plugin's images are loaded relative to: the one its plugin registered with
     * setResourceClass, else the given class.
     */
    public Class getResourceLoaderClass(Class pluginClass)
    {
        return m_ResourceClasses.getOrDefault(pluginClass.getClassLoader(), pluginClass);
    }

    /**
     * Makes the class the anchor of the images of the plugin it belongs to.
     */
    public void setResourceClass(Class resourceClass)
    {
        m_ResourceClasses.put(resourceClass.getClassLoader(), resourceClass);
    }

    public List<Plugin> getPlugins()
    {
        return m_Plugins;
    }

    /**
     * The first line of the message of the last plugin failure, or null; the console has it all.
     */
    public String getLastInitError()
    {
        return m_LastInitError;
    }

    /**
     * The file the plugin keeps its data in, in its home's data dir (created here).
     */
    public String getPluginDataFilePath(Plugin plugin)
    {
        PluginClassLoader loader = (PluginClassLoader) plugin.getClass().getClassLoader();
        String dir = loader.getDataDirPath() + loader.getPluginHomeDir();
        new File(dir).mkdirs();
        return dir + getPluginName(plugin) + ".data";
    }

    public String getPluginName(Plugin plugin)
    {
        return plugin.getClass().getName();
    }
}
