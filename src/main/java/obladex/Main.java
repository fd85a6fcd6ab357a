/*
 * Starts the desktop application and holds the state the rest of the program reaches through
 * static fields. main parses command-line switches, detects the operating system, reads the
 * machine configuration into a MachState and derives the install path. It then builds the Main
 * instance, the main window and the widget factory on the Swing event thread, places the window
 * and installs a replacement event queue. The constructor wires plugins, interpreter, parser,
 * background compiler, motor controller and status panel in a fixed order. start schedules a task
 * on the event thread that notifies listeners, reconciles connection states and may auto-start
 * cycles, while key events pass through the event queue into save, debug, user-button and shortcut
 * dispatch.
 */
package obladex;

import builtin.BuiltInPlugins;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.OblaDex;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.Translator;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ChangeListener;
import com.obladex.uwk.widgets.SplitLayout;
import com.jogamp.opengl.JoglVersion;

import obladex.configfile.OldFormatConfiFileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Parser;
import obladex.plugins.PluginManager;
import obladex.udevrules.UdevRules;

import examples.Examples;

import graphics.GraphicsLoader;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

import swing.SwingWidgetFactory;

import brivatro.BrivaTroComm;
import brivatro.BrivaTroMotorController;

import allalio.MachSimulator;

public class Main {

    /**
     * Assigned in this class only by launchSimulator, and each launch replaces the earlier
     * instance.
     */
    public static MachSimulator m_Simulator;

    /**
     * Read from SwingWidgetFactory.m_Window after new MainWindow(m_Main) runs in main, and null
     * before that. centerWindow, postInitialization and the split setup all need it set first.
     */
    public static JFrame m_Window;
    /**
     * Snapshot of param 15298, taken in main after the constructor. Any nonzero value means
     * compact UI, which also shrinks button margins. getUIsize reads the param live instead of
     * using this copy.
     */
    static int m_UIsize;

    public static String m_HomeDir;
    /**
     * The "debuglogs" directory under m_HomeDir, with a trailing separator. It is passed to
     * ToadCommLogger except on Android, where null is passed instead.
     */
    public static String m_DebugLogsDir;

    /**
     * Filled by loadDictionary from up to four sources. The translator installed by configureUWKit
     * uses it for every lookup that does not come from a plugin.
     */
    public Dictionary m_Dictionary;

    /**
     * Empty from class load until the constructor stores the path main chose: either the
     * -configfile value or the default .ecnc2 path under the home directory.
     */
    public static String m_ConfigFile;
    public static ToadCommLogger m_ToadCommLogger;
    public static String m_VersionString;
    public static String m_CopyrightString;

    /**
     * Set by the constructor and copied to OblaDex.m_Main. Static methods such as centerWindow,
     * autoRun and installAndOpenExample reach instance state through it, so they must not run
     * before construction.
     */
    public static Main m_Main;
    /**
     * Comes from the constructor argument. getJoystick can return null, and setupShortcutListeners
     * then skips the joystick wiring.
     */
    public static Joystick m_Joystick;

    public UserActions m_Actions;

    public PluginManager m_PluginManager;

    public PluginMethods m_PluginMethods;

    public MachController m_MachController;
    public MachState m_ActualMachState;

    /**
     * Install location computed in main before the UI is built. setWindowsFileAssociaton uses it
     * as the icon source and as the executable in the open command.
     */
    private static String m_MyPath;

    public Interpreter m_Interpreter;
    public Parser m_Parser;
    public BackgroundCompiler m_Compiler;
    public GCodeEditorPanel m_GCodeEditor;
    public SplitLayout m_Split;
    public StatusPanel m_StatusPanel;
    public static ShortcutManager m_ShortCutManager;
    public BrivaTroMotorController.ToadPlusCommInterface m_ToadComm;
    public PendantManager m_PendantManager;
    public PendantActions m_PendantActions;
    public static MainWindow m_MainWindow;
    /**
     * Becomes true in main only after postInitialization and start have returned on the event
     * thread.
     */
    public static boolean m_Started;
    public JMenuItem m_NewMenuItem;
    public JMenuItem m_SaveMenuItem;
    public JMenuItem m_OpenMenuItem;
    public JMenuItem m_CloseMenuItem;
    public JMenuItem m_UndoMenuItem;
    public JMenuItem m_RedoMenuItem;
    public JMenuItem m_CopyMenuItem;
    public JMenuItem m_CutMenuItem;
    public JMenuItem m_PasteMenuItem;
    public ToolpathDisplayPanel m_ToolpathDisplayPanel;
    public JMenuBar m_MenuBar;

    /**
     * The last four flags are set in main from os.name and /proc/cpuinfo before the UI is built.
     * m_OSisAndroid comes from the constructor argument, which main passes as false.
     */
    public static boolean m_OSisAndroid;
    public static boolean m_OSisWindows;
    public static boolean m_OSisMacOS;
    public static boolean m_OSisLinux;
    public static boolean m_OSisRasbian;

    private static boolean m_NoJavaConsole;
    private static boolean m_DevelopmentMode;

    /**
     * Toggled by startAutoRun and stopAutoRun and checked on every run of the task scheduled in
     * start.
     */
    private static boolean m_AutoRunEnabled;

    private static boolean m_AutomaticTestMode;
    /**
     * Created on the first toggle and then reused: later toggles only start or stop it.
     */
    private static Timer m_AutomaticTestModeSchedulerTimer;

    /**
     * Each listener is called with null on every run of the task scheduled in start. The
     * constructor registers one listener, which runs checkAccessDenied.
     */
    private LinkedList<ChangeListener> m_Listeners = new LinkedList<>();
    /**
     * Overwritten by the event queue at the start of every key event, so it reflects the last key
     * event rather than the live keyboard.
     */
    private static boolean m_IsSpecialDown;
    static ScreenCapture m_ScreenCap;
    /**
     * Only recorded by requestConnectionStatus. updateConnections later pushes it to the motor
     * controller and to each plugin.
     */
    private ConnectionState m_TargetConnectionStatus;

    public static MyEventQueue m_EventQueue;
    /**
     * Makes sure the udev help is offered at most once per run, even though checkAccessDenied is
     * called on every tick.
     */
    private boolean m_AllReadyOfferedUdevHelp =false;

    static
    {
        Properties properties = fetchOblaDexProperties();
        m_VersionString = properties.getProperty("version", "?.?.?");
        m_CopyrightString = properties.getProperty("copyright", "Copyright © 2023 Jane Example");
        m_ConfigFile="";
        // Created here so generateScreenDumps can collect its variable list whenever the shortcut
        // fires.
        m_ScreenCap = new ScreenCapture();
    }

    public static boolean isSpecialDown()
    {
        return m_IsSpecialDown;
    }

    public static boolean isMacOS()
    {
        return m_OSisMacOS;
    }

    public static boolean isLinux()
    {
        return m_OSisLinux;
    }

    public static boolean isWindows()
    {
        return m_OSisWindows;
    }

    public static boolean isAndroid()
    {
        return m_OSisAndroid;
    }

    public void addChangeListener(ChangeListener l)
    {
        m_Listeners.add(l);
    }

    /**
     * Any nonzero m_UIsize counts as compact. The value comes from the snapshot, not from the live
     * param.
     */
    public static boolean compactUI()
    {
        return m_UIsize != 0;
    }

    /**
     * Called twice in main: before the splash and again after Main is built. Compact button
     * margins are put into the look-and-feel defaults only after the second call, because
     * installing a look and feel replaces its defaults.
     */
    static void setLookAndFeel()
    {
        try {
            String laf = UIManager.getCrossPlatformLookAndFeelClassName();
            laf = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
            UIManager.setLookAndFeel(laf);
            // Frames keep the native window-manager decorations instead of ones drawn by the look
            // and feel.
            JFrame.setDefaultLookAndFeelDecorated(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs shutdown.BAT or shutdown.sh from the home dir through $SHELL (when unset, cmd /c on
     * Windows, else sh) if present, otherwise "shutdown now". It waits up to 1 s for the process;
     * a timeout only prints a message. After a further 1 s pause the caller exits anyway.
     */
    private void runShutdownScript()
    {
        try {
            // m_HomeDir already ends in a separator, so this gives for example
            // "/home/u/OblaDex/shutdown", with ".sh" or ".BAT" added below.
            String script = m_HomeDir + "shutdown";
            String scriptName;
            if (m_OSisWindows)
                scriptName = script+".BAT";
            else
                scriptName = script + ".sh";
            String[] args;
            if (new File(scriptName).exists())
            {
                // With SHELL set, the script is passed as that shell's only argument. The null
                // check below replaces the whole array when SHELL is unset.
                String sh = System.getenv("SHELL");
                args = new String[2];
                args[0] = sh;
                script = scriptName;
                args[1] = script;
                if (sh == null)
                    args = m_OSisWindows ? new String[] { "cmd", "/c", script } : new String[] { "sh", script };
            }
            else
            {
                args = new String[] { "shutdown", "now" };
            }
            
            ProcessBuilder pb = new ProcessBuilder(args);
            // inheritIO sends the child's output to this process's own standard streams, so it
            // appears in the console.
            Process p = pb.inheritIO().start();
            if (!p.waitFor(1000, TimeUnit.MILLISECONDS)) {
                System.err.println("shutdown failed");
            }
            Thread.sleep(1000);

        } catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }

    /**
     * Also reached from the frame's windowClosing, since the frame is set to do nothing on close.
     * Only the YES option continues, and the process exits only inside the callback handed to
     * closeAllSourceCodeEditors; Cancel leaves everything running.
     */
    public void tryToQuit() {
        UWKit.showConfirmDialog("Quit OblaDex", "<b>Are you sure you want to Quit OblaDex?</b><br><br>This will abort any machining operation in progress and<br>lose unsaved machine setup information.<br>", "Yes", null, "Cancel", new DialogCallback() {
            public void onClose(DialogCallback.DialogOptions opt) {
                if (opt == DialogCallback.DialogOptions.YES) {
                    m_GCodeEditor.closeAllSourceCodeEditors(new Runnable() {
                        public void run() {
                            // shut down the operating system too if configured
                            if (m_Main.m_MachController.m_MachState.getParamBoolean(MachParam.SHUTDOWN_ON_QUIT))
                            {
                                runShutdownScript();
                            }
                            System.exit(0);
                            return;
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads five logo sizes from 32 to 512 pixels next to GraphicsLoader. If any load throws,
     * setIconImages is never reached and the frame keeps its default icon.
     */
    private static void setWindowIcons(JFrame w) {
        try {
            LinkedList<Image> icons = new LinkedList<Image>();
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-32.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-64.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-128.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-256.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-512.png")).getImage());
            w.setIconImages(icons);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the stream to System.out on its own thread until end of stream. The buffer holds one
     * byte, so each read returns 1 or -1 and writing the whole array is exact. Both child streams
     * land on System.out and their bytes may interleave.
     */
    private static void output(final InputStream inputStream) {
        Thread t = new java.lang.Thread() {
            public void run() {
                byte[] bs = new byte[1];
                int len;

                try {
                    while ((len = inputStream.read(bs)) >= 0) {
                        System.out.write(bs);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            };
        };
        t.setUncaughtExceptionHandler((t2, e) -> {
            System.err.println("class Main: uncaught exception");
            e.printStackTrace();
        });
        t.start();
    }

    /**
     * Echoes the command, then starts it directly without a shell. Both output streams are drained
     * on separate threads so the child cannot stall on a full pipe. It does not wait for the child
     * to exit.
     */
    private static void exec(String[] args) {
        System.out.println("Executing ");
        for (int i = 0; i < args.length; i++)
            System.out.print(args[i] + " ");
        System.out.println();
        try {
            Process process = Runtime.getRuntime().exec(args);
            InputStream inputStream = process.getInputStream();
            InputStream errorStream = process.getErrorStream();
            output(inputStream);
            output(errorStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps ".ecnc" to the "obladex" type, with a description, the icon at index 0 of m_MyPath and
     * an open command passing the file as %1. /f overwrites without prompting. Failures show only
     * in the child's output.
     */
    private static void setWindowsFileAssociaton() {
        try {
            String appName = "obladex";

            // exec does not wait, so these four REG processes may run at the same time; each one
            // writes a different key.
            exec(new String[] { "REG", "ADD", "HKCR\\." + "ecnc", "/f", "/v", "\"\"", "/t", "REG_SZ", "/d", appName });

            exec(new String[] { "REG", "ADD", "HKCR\\" + appName, "/f", "/v", "\"\"", "/t", "REG_SZ", "/d",
                    "\"OblaDex - machine configuration file\"" });

            exec(new String[] { "REG", "ADD", "HKCR\\" + appName + "\\DefaultIcon", "/f", "/v", "\"\"", "/t", "REG_SZ",
                    "/d", "\"" + m_MyPath + "\",0" });

            exec(new String[] { "REG", "ADD", "HKCR\\" + appName + "\\shell\\open\\command", "/f", "/v", "\"\"", "/t",
                    "REG_SZ", "/d", "\"" + m_MyPath + "\" \"%1\"" });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the event thread after the window is realized and before start. The w and h
     * arguments are not read here.
     */
    private void postInitialization(int w, int h) {
        if (m_OSisWindows)
            setWindowsFileAssociaton();

        if (m_OSisMacOS) {
            try {
                // The class is loaded by name, so it only needs to exist on macOS. If the class or
                // its Main-typed constructor is missing, the exception is caught and printed.
                Class macStuff = Class.forName("macstuff.MacStuff");
                Constructor constructor = macStuff.getConstructor(new Class[] { this.getClass() });
                constructor.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Records the UI size in use, the same value main already stored there.
        m_MainWindow.m_Old_UI_SIZE = m_UIsize;

        // With param WINDOW_SPLIT at 0, the split goes to half the width, e.g. 800 for a 1600-pixel
        // window.
        if (m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_SPLIT) == 0)
            m_Main.m_Split.setSplit(m_Window.getWidth() / 2);
    }

    /**
     * The resource is resolved next to Main's package. A null stream is allowed by
     * try-with-resources and simply leaves the Properties empty.
     */
    private static Properties fetchOblaDexProperties()
    {
        Properties properties = new Properties();
        try (InputStream propertiesStream = Main.class.getResourceAsStream("obladex.properties"))
        {
            if (propertiesStream != null)
            {
                properties.load(propertiesStream);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Uses the static m_Main, not this. When not connected, it shows an error on the main window,
     * beeps and returns false, and the caller must stop on false.
     */
    public boolean checkConnected()
    {
        if (!m_Main.m_MachController.isConnected())
        {
            m_MainWindow.setButtonErrorAndBeep("Motor controller not connected");
            return false;
        }
        return true;
    }

    /**
     * The order of construction matters. m_PluginMethods must exist before MachController, which
     * receives it. loadDictionary and configureUWKit run before instantiatePlugins, so the
     * translator and resource loader are already installed when plugins are created.
     */
    public Main(MachState machState, boolean androidOS, Joystick joystick, String homeBase, String configFile,
            BrivaTroMotorController.ToadPlusCommInterface toadComm)
    {
        m_Main = this;
        OblaDex.m_Main = m_Main;

        m_PluginManager = new PluginManager();
        // Runs on the plugins directory's "builtin/" subfolder before loadPluginClasses, so the
        // class load sees whatever is there afterwards.
        BuiltInPlugins.updateBuiltinPlugins(m_PluginManager.getPluginsDir() + "builtin/");
        m_PluginManager.loadPluginClasses();

        m_PluginMethods = new PluginMethods();

        // Always ends in a separator. Example: "/home/u" gives "/home/u/OblaDex/". Static fields
        // set here must be in place before runShutdownScript or installAndOpenExample use
        // m_HomeDir.
        m_HomeDir = homeBase + File.separator + "OblaDex" + File.separator;
        m_ConfigFile=configFile;
        m_DebugLogsDir = m_HomeDir + "debuglogs" + File.separator;
        // Uses the androidOS argument directly, because m_OSisAndroid is only assigned on the next
        // line.
        m_ToadCommLogger = new ToadCommLogger(androidOS ? null : m_DebugLogsDir);
        m_OSisAndroid = androidOS;
        m_Joystick = joystick;
        m_Interpreter = new Interpreter();

        m_ToolpathDisplayPanel = new ToolpathDisplayPanel();

        m_StatusPanel = new StatusPanel(this);

        m_ToadComm = toadComm;

        m_MachController = new MachController(machState, 6, m_ToadComm, m_StatusPanel, m_ToolpathDisplayPanel, m_PluginMethods);
        // Keeps a direct reference to the controller's state. That state is the MachState main
        // filled from the config file before construction.
        m_ActualMachState=m_MachController.getMachState();
        // Deferred until the controller exists, because the status panel needs both it and the
        // toolpath panel.
        m_StatusPanel.init(m_MachController, m_ToolpathDisplayPanel);

        m_Parser = new Parser(m_Interpreter);

        m_Compiler = new BackgroundCompiler(this);

        m_ShortCutManager = new ShortcutManager(this);

        // Shortcuts come from the config-loaded state, so they are in place before UserActions and
        // the event queue use them.
        m_ShortCutManager.loadShortcuts(m_MachController.getMachState());
        m_Actions = new UserActions(this);

        // The string param 15299 is used as the locale tag for both the main dictionary and the
        // plugins.
        String localeTag = m_MachController.getMachState().getParamString(15299);
        loadDictionary(localeTag);
        configureUWKit();

        m_PluginManager.instantiatePlugins(localeTag, m_PluginMethods, createMachControllerProxy());

        // Must follow instantiatePlugins, since compiler extensions are collected from the
        // plugins' methods.
        m_Interpreter.setExtensions(m_PluginMethods.getCompilerExtension());

        // No pendant manager exists on Android.
        if (!m_OSisAndroid)
            m_PendantManager = new PendantManager(this);
        // This listener runs on every tick of the task scheduled in start.
        addChangeListener(x -> {
            checkAccessDenied();
        });
    }

    /**
     * Loads the four sources in order: the resource next to Main, the file in the home directory,
     * the resource in the locale package, and the file in the locale folder. With tag "de", the
     * last two are resolved in package "obladex.locales.de.Locale" and at
     * "<home>/OblaDex/locales/de/strings.properties".
     */
    private void loadDictionary(String localeTag)
    {
        m_Dictionary = new Dictionary("Did not");
        m_Dictionary.load(getClass(), "strings.properties");
        m_Dictionary.load(new File(m_HomeDir + File.separator + "strings.properties"));
        m_Dictionary.load("obladex.locales." + localeTag + ".Locale", "strings.properties");
        m_Dictionary.load(new File(m_HomeDir + "locales" + File.separator + localeTag + File.separator + "strings.properties"));
    }

    /**
     * Both installed hooks first ask the plugin manager whether the call comes from a plugin
     * class.
     */
    private void configureUWKit()
    {
        UWKit.setTranslator(new Translator()
        {
            public String translate(String key)
            {
                Dictionary dict;
                Class pluginClass = m_PluginManager.getCallingPluginsClass();
                // A plugin call uses only that plugin's dictionary. If the plugin has none, the
                // raw key is returned and the main dictionary is not consulted.
                if (pluginClass != null)
                {
                    dict = m_PluginManager.getDictionary(pluginClass);
                    if (dict != null)
                        return dict.lookup(key);
                    return key;
                }
                return m_Dictionary.lookup(key);
            }
        });

        UWKit.setResourceLoader(new ResourceLoader()
        {
            public BufferedImage loadImage(String imagePath)
            {
                Class anchorClass = GraphicsLoader.class;
                Class pluginClass = m_PluginManager.getCallingPluginsClass();
                if (pluginClass != null)
                {
                    Class pluginAnchorClass = m_PluginManager.getResourceLoaderClass(pluginClass);
                    // The plugin's anchor class is chosen only if it actually has the resource.
                    // Otherwise the lookup falls back to GraphicsLoader, so plugins can use shared
                    // images.
                    if ((null != pluginAnchorClass) && (pluginAnchorClass.getResource(imagePath) != null))
                    {
                        anchorClass = pluginAnchorClass;
                    }
                }
                return GraphicsLoader.loadImage(anchorClass, imagePath);
            }

            public ImageIcon loadIcon(String iconPath)
            {
                Class anchorClass = GraphicsLoader.class;
                Class pluginClass = m_PluginManager.getCallingPluginsClass();
                if (pluginClass != null)
                {
                    Class pluginAnchorClass = m_PluginManager.getResourceLoaderClass(pluginClass);
                    if ((null != pluginAnchorClass) && (pluginAnchorClass.getResource(iconPath) != null))
                    {
                        anchorClass = pluginAnchorClass;
                    }
                }
                return GraphicsLoader.loadIcon(anchorClass, iconPath);
            }

            public void setResourceClass(Class resourceClass)
            {
                // Registers the given class as the anchor of the calling plugin's resources; nothing
                // happens when the caller is not a plugin.
                Class pluginClass = m_PluginManager.getCallingPluginsClass();
                if (pluginClass != null)
                {
                    m_PluginManager.setResourceClass(resourceClass);
                }
            }
        });
        // Three fixed decimals, so for example 1.5 is shown as "1.500" and 2 as "2.000".
        UWKit.setDefaultFloatFormat(new DecimalFormat("0.000"));
    }

    /**
     * Only records the target state. The change takes effect on the next run of the task scheduled
     * in start, through updateConnections.
     */
    public void requestConnectionStatus(ConnectionState connStat)
    {
        m_TargetConnectionStatus=connStat;
    }

    /**
     * Setters are called only where the current state differs from the target, so ticks with no
     * change cause no calls.
     */
    private void updateConnections()
    {
        // check connection to motor controller
        if (m_TargetConnectionStatus!=m_MachController.getConnectionState())
        {
            m_MachController.setConnectionState(m_TargetConnectionStatus);
        }
        // check connection to plugins
        List<Plugin> plugins=m_PluginManager.getPlugins();
        for(Plugin pl:plugins)
        {
            if (m_TargetConnectionStatus!=pl.getConnectionState())
            {
                pl.setConnectionState(m_TargetConnectionStatus);
            }
        }
    }

    /**
     * Acts only when CONNECTED or in SIMULATION and not RUNNING. Because it is called on every
     * tick while enabled, a new cycle is requested each time machining leaves RUNNING. startCycle
     * failures are only printed.
     */
    private void autoRun() {
        if (m_Main.m_MachController.getConnectionState()==ConnectionState.CONNECTED || m_Main.m_MachController.getConnectionState()==ConnectionState.SIMULATION)
        {
            if (m_Main.m_MachController.getMachiningState() != MachiningState.RUNNING) {
                UWKit.scheduleInEDT(new Runnable()
                {
                    public void run()
                    {
                        try {
                            m_Main.m_MachController.startCycle(true);
                        } catch (Exception ex) {
                            System.out.println("autoRun/startCycle exception: " + ex.getMessage());
                        }
                    }
                });
            }
        }
    }

    public void start() {

        UWKit.scheduleInEDT(() -> { // run the background compiler below EDT priority
            // Gives the compiler thread a priority two below the event thread's, for example 4 if
            // the event thread runs at 6.
            m_Compiler.setPriority(Thread.currentThread().getPriority() - 2);
        });

        // A plugin initialization error is shown on the main window once, at start.
        if (m_PluginManager.getLastInitError()!=null)
        {
            m_MainWindow.setButtonErrorAndBeep(m_PluginManager.getLastInitError());
        }

        m_ToadCommLogger.cleanupLogDir();

        // The scheduled runnable does all the per-tick work below. The two 100 arguments are
        // passed to UWKit.scheduleInEDT.
        UWKit.scheduleInEDT(100, 100, new Runnable()
        {
            public void run()
            {
                // Params 15295 and 15296 are read again on each run, so toggling them in the
                // settings takes effect without a restart.
                m_ToadCommLogger.enableToadCommLogging(m_MachController.m_MachState.getParamBoolean(15295));
                JavaConsole.enableJavaConsoleLogToFile(m_MachController.m_MachState.getParamBoolean(15296));

                // updateConnections and autoRun run once per listener, inside the same try, so
                // with the one listener from the constructor they run once per tick, and with an
                // empty list they do not run. An exception in one listener is printed and the loop
                // continues.
                for (ChangeListener l : m_Listeners)
                {
                    try {
                        l.stateChanged(null);
                        updateConnections();
                        if (m_AutoRunEnabled)
                            autoRun();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void startAutoRun()
    {
        m_AutoRunEnabled=true;
    }

    public void stopAutoRun()
    {
        m_AutoRunEnabled=false;
    }

    /**
     * If several devices match vendor 0x810 and product 5, the last one in the list is used. A
     * match is opened and fed into a new Joystick. If opening fails, null is returned. With no
     * match, a Joystick without a device is returned.
     */
    public static Joystick getJoystick()
    {
        System.out.print("looking for joystick... ");

        List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
        HidDeviceInfo target = null;

        for (HidDeviceInfo joystick : devList)
        {
            if (joystick.getVendorId() == 0x810)
                if (joystick.getProductId() == 5)
                    target = joystick;

        }

        if (target != null)
        {
            System.out.println("found");
            try
            {
                Joystick j = new Joystick();

                HidDevice device = PureJavaHidApi.openDevice(target);
                device.setInputReportListener(j);

                return j;
            } catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }
        else
            System.out.println("not found");

        return new Joystick();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // AUTOMATIC TESTS
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static void toggleAutomaticTest()
    {
        System.out.println("AUTOMATIC TEST STARTED");
        if (!m_AutomaticTestMode)
        {
            m_AutomaticTestMode = true;
            // The timer fires every 250 ms after a first delay of 1000 ms. At the end of a program
            // it sends STOP, and when paused or stopped it sends RUN, so a program is run over and
            // over.
            if (m_AutomaticTestModeSchedulerTimer == null)
            {
                m_AutomaticTestModeSchedulerTimer = new Timer(250, new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (m_Main.m_MachController.machiningIsAtEnd())
                            m_Main.m_Actions.m_Action_STOP.onAction();
                        else if (m_Main.m_MachController.getMachiningState() == MachiningState.PAUSED
                                || m_Main.m_MachController.getMachiningState() == MachiningState.STOPPED)
                            m_Main.m_Actions.m_Action_RUN.onAction();
                    }
                });

                m_AutomaticTestModeSchedulerTimer.setInitialDelay(1000);
            }
            m_AutomaticTestModeSchedulerTimer.start();
        }
        else
        {
            // Turning the mode off stops the timer but keeps it for the next toggle.
            m_AutomaticTestMode = false;
            if (m_AutomaticTestModeSchedulerTimer != null)
                m_AutomaticTestModeSchedulerTimer.stop();
        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SCREENDUMPS
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void generateScreenDumps()
    {
        System.out.println("generating screen dump");
        LinkedList<ScreenCapture.VariableValue> variables = new LinkedList<ScreenCapture.VariableValue>();
        // Every captured variable value becomes one queued step, and each step later produces one
        // screenshot.
        m_ScreenCap.formFlatList(variables); // collect all variable values to capture
        new File("screencaps").mkdirs();
        // One-element arrays give the timer lambda mutable state: the path to capture next and
        // whether the next capture is the first.
        final String[] capturePath = { null };
        final boolean[] firstDump = { true };
        // Each tick first captures the state set on the previous tick, which leaves one 100 ms
        // tick for repainting, and then applies the next value. The first shot passes 1 as the
        // last argument and later shots pass 0.5.
        Timer t = new Timer(100, e -> {
            if (capturePath[0] != null)
            {
                System.out.println("creating screen dump: " + capturePath[0]);
                SwingWidgetFactory.makeScreenshot(new File(capturePath[0]), 0, firstDump[0] ? 1 : 0.5);
                firstDump[0] = false;
            }
            // The list empties only after the last value has been set, so the tick that stops the
            // timer has already taken the final screenshot.
            if (variables.isEmpty())
            {
                Timer timer = (Timer) e.getSource();
                timer.stop(); // stop generating dumps
                return;
            }

            ScreenCapture.VariableValue next = variables.removeFirst();
            next.m_Variable.setValue(next.m_Value);

            // Removes every slash from the variable path. For example "a/b/c" becomes "abc", and
            // the file becomes "screencaps/abc.png".
            String name = next.m_Path;
            int idx = name.indexOf("/");
            while (idx >= 0)
            {
                name = name.substring(0, idx) + name.substring(idx + 1);
                idx = name.indexOf("/");
            }

            capturePath[0] = "screencaps/" + name + ".png";
        });
        t.start();
    }

    private static void launchSimulator() {
        m_Simulator = new MachSimulator();

        m_Simulator.resimulate();
    }

    /**
     * Every AWT event passes through the pushed queue's dispatchEvent. A true result from
     * stealKeyEvent consumes a key event before normal dispatch.
     */
    private static void setupShortcutListeners() {

        Toolkit.getDefaultToolkit().getSystemEventQueue().push(m_EventQueue = new MyEventQueue() {

            // Indexed by key code. A code of 1024 or more throws inside the try below, is printed,
            // and the event continues to normal dispatch.
            public boolean[] m_Pressed = new boolean[1024];

            // Limits the save to one call per key press. Any key release clears it.
            public boolean m_IgnoreSave;

            boolean stealKeyEvent(KeyEvent keyEvent)
            {
                try {

                    // ///////////////////////////////////////////////////////////////////////
                    // CHECK IF THE ALT, CTRL AND META KEYS ARE ALL DOWN
                    // ///////////////////////////////////////////////////////////////////////
                    m_IsSpecialDown = keyEvent.isAltDown() && keyEvent.isControlDown() && keyEvent.isMetaDown();

                    // Any F12 press is consumed. Without modifiers it opens the console, and with
                    // Ctrl, Meta and Alt together it runs the watchdog test.
                    if (keyEvent.getKeyCode() == KeyEvent.VK_F12 && keyEvent.getID() == KeyEvent.KEY_PRESSED)
                    {
                        if (!keyEvent.isShiftDown() && !keyEvent.isControlDown() && !keyEvent.isAltDown()
                                && !keyEvent.isAltGraphDown() && !keyEvent.isMetaDown())
                            JavaConsole.openConsole(false, true, true);


                        if (keyEvent.isControlDown() && keyEvent.isMetaDown() && keyEvent.isAltDown())
                        {
                            m_Main.m_MachController.m_MotorController.testWatchdog();
                        }

                        return true;
                    }

                    // LAUNCH SIMULATOR
                    if (keyEvent.getKeyCode() == KeyEvent.VK_F10 && keyEvent.getID() == KeyEvent.KEY_PRESSED && !keyEvent.isAltDown()
                            && keyEvent.isMetaDown())
                    {
                        launchSimulator();
                        return true;
                    }

                    // SHOW PLANPLOTTER DEBUG WINDOW
                    if (keyEvent.getKeyCode() == KeyEvent.VK_F11 && keyEvent.getID() == KeyEvent.KEY_PRESSED)
                    {
                        m_Main.m_MachController.showPlanPlotter();
                        return true;
                    }

                    // START SCREENSHOT GENERATIONS TEST
                    if (keyEvent.getKeyCode() == KeyEvent.VK_F10 && keyEvent.getID() == KeyEvent.KEY_PRESSED && keyEvent.isAltDown()
                            && keyEvent.isControlDown())
                    {
                        generateScreenDumps();
                        return true;
                    }

                    // Save chords: Cmd+Alt+S on macOS, and Ctrl+S with no other modifier on Linux
                    // and Windows. The save runs before the focus check, so it works while typing,
                    // and the S key still goes on to the checks below.
                    boolean saveFound = false;
                    // /////////////////////////////////////////////
                    // HANDLE SAVE SHORTCUT PER PLATFORM
                    // /////////////////////////////////////////////
                    if (isMacOS() && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                        if (keyEvent.getKeyCode() == KeyEvent.VK_S) {
                            saveFound = keyEvent.isAltDown() && !keyEvent.isAltGraphDown() && !keyEvent.isControlDown()
                                    && keyEvent.isMetaDown() && !keyEvent.isShiftDown();
                        }
                    }

                    if (isLinux() && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                        if (keyEvent.getKeyCode() == KeyEvent.VK_S) {
                            saveFound = !keyEvent.isAltDown() && !keyEvent.isAltGraphDown() && keyEvent.isControlDown()
                                    && !keyEvent.isMetaDown() && !keyEvent.isShiftDown();
                        }
                    }

                    if (isWindows() && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                        if (keyEvent.getKeyCode() == KeyEvent.VK_S) {
                            saveFound = !keyEvent.isAltDown() && !keyEvent.isAltGraphDown() && keyEvent.isControlDown()
                                    && !keyEvent.isMetaDown() && !keyEvent.isShiftDown();
                        }
                    }

                    if (saveFound && !m_IgnoreSave) {
                        m_Main.m_MainWindow.saveAll();
                        m_IgnoreSave = true;
                    }

                    if (keyEvent.getID() == KeyEvent.KEY_RELEASED)
                        m_IgnoreSave = false;

                    // //////////////////////////////////////////////////
                    // IF A TEXTCOMPONENT HAS KEYBOARD FOCUS USER IS PROBABLY TYPING IN SOME TEXT INPUT
                    // THEN EXIT, LET THE TEXTCOMPONENT TAKE HIS HARDEARNED KEYTYPINGS
                    // //////////////////////////////////////////////////
                    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (focused != null && focused instanceof JTextComponent) {
                        return false;
                    }

                    // Enter is consumed even when the command line is not visible.
                    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                        m_Main.m_StatusPanel.activateCommandLineEntry(); // activeate command line entry (if visible)
                        return true;
                    }

                    // /////////////////////////////////////////////////////////////
                    // Interested only in pressed and released events after this
                    // /////////////////////////////////////////////////////////////
                    if (keyEvent.getID() != KeyEvent.KEY_PRESSED && keyEvent.getID() != KeyEvent.KEY_RELEASED)
                        return false;

                    // /////////////////////////////////////////////////////////////
                    // DISCARD MODIFIER KEYS IN THEMSELVES. WE EXPECT THE USER TO HOLD DOWN ONE OR MORE
                    // FOR CHORDED PRESSING. OF A SECONDARY KEY AT THE SAME TIME.
                    // /////////////////////////////////////////////////////////////
                    int keyCode = keyEvent.getKeyCode();

                    if (KeyEvent.VK_ALT == keyCode)
                        return false;

                    if (KeyEvent.VK_ALT_GRAPH == keyCode) {
                        return false;
                    }

                    if (KeyEvent.VK_CAPS_LOCK == keyCode)
                        return false;

                    if (KeyEvent.VK_CONTROL == keyCode) {
                        return false;
                    }

                    if (KeyEvent.VK_META == keyCode) // ( Meta = CMD in MacOS)
                    {
                        return false;
                    }

                    if (KeyEvent.VK_SHIFT == keyCode)
                        return false;

                    // /////////////////////////////////////////////////////////////
                    // KEEP TRACK OF ALL PRESSED AND RELEASED KEYS ON OUR MASK
                    // /////////////////////////////////////////////////////////////
                    boolean pressed = keyEvent.getID() == KeyEvent.KEY_PRESSED;

                    // /////////////////////////////////////////////////////////////
                    // DISCARD DUPLICATES
                    // /////////////////////////////////////////////////////////////
                    if (pressed && m_Pressed[keyCode]) // no duplicate "pressed" -messages for down keys
                        return true;

                    m_Pressed[keyCode] = pressed;

                    // /////////////////////////////////////////////////////////////
                    // CREATE FULL SHORTCUT STRING
                    // /////////////////////////////////////////////////////////////
                    String modifiers = "";
                    if (keyEvent.isAltGraphDown()) {
                        modifiers += "ALT-GRAPH ";
                    }

                    if (keyEvent.isControlDown())
                        modifiers += "CTRL ";
                    if (keyEvent.isMetaDown())
                        modifiers += "CMD ";

                    if (keyEvent.isShiftDown())
                        modifiers += "SHIFT ";

                    String keyName;
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.VK_SPACE:
                            keyName = "SPACE";
                            break;
                        case KeyEvent.VK_LEFT:
                            keyName = "LEFT";
                            break;
                        case KeyEvent.VK_UP:
                            keyName = "UP";
                            break;
                        case KeyEvent.VK_RIGHT:
                            keyName = "RIGHT";
                            break;
                        case KeyEvent.VK_DOWN:
                            keyName = "DOWN";
                            break;
                        default:
                            keyName = KeyEvent.getKeyText(keyEvent.getKeyCode());
                            break;
                    }

                    String shortCut = modifiers + keyName;

                    // User buttons get the first chance at a key. The shortcut manager runs only
                    // if no user button took it, and a false result lets the event reach the
                    // focused component.
                    if (UserButtons.executeUserButtonFromKey(pressed, shortCut)) {
                        return true;
                    }

                    if (!m_ShortCutManager.dispatchShortcutEvent(keyEvent, pressed ? ShortcutManager.Press.PRESSED : ShortcutManager.Press.RELEASED, shortCut))
                        return false;
                    return true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                return false;
            }
            @Override
            public void dispatchEvent(AWTEvent event)
            {
                // A consumed key event never reaches super. All other events get the click sound
                // on mouse press and, on the Raspberry flag, tactile feedback on both press and
                // release before normal dispatch.
                if (event instanceof KeyEvent && stealKeyEvent((KeyEvent) event))
                    return;

                if (event.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    SwingWidgetFactory.playClickSound();
                }

                if (m_OSisRasbian && event.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    OnscreenKeyboard.tactileFeedback();
                }

                if (m_OSisRasbian && event.getID() == MouseEvent.MOUSE_RELEASED)
                {
                    OnscreenKeyboard.tactileFeedback();
                }

                super.dispatchEvent(event);
            }
        });

        // Wiring happens only once, when a joystick exists and no listener is set yet.
        if (m_Joystick != null)
        {

            if (m_Joystick.getJoystickListener() == null)
            {
                m_Joystick.setJoystickListener(new JoystickListener() {

                    public void stickDeflected(int x, int y)
                    {
                    }

                    public void buttonPressed(final int button, final boolean pressed)
                    {
                        // Moves handling onto the event thread, where the shortcut manager is also
                        // called for keyboard events.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run() {
                                String name = null;
                                // Codes 1 to 10 map to button names and 32 to 35 to stick
                                // directions. Any other code leaves name null and is ignored.
                                switch (button) {
                                    case 1:
                                        name = "BUTTON 1";
                                        break;
                                    case 2:
                                        name = "BUTTON 2";
                                        break;
                                    case 3:
                                        name = "BUTTON 3";
                                        break;
                                    case 4:
                                        name = "BUTTON 4";
                                        break;
                                    case 5:
                                        name = "BUTTON 5";
                                        break;
                                    case 6:
                                        name = " BUTTON 6";
                                        break;
                                    case 7:
                                        name = " BUTTON 7";
                                        break;
                                    case 8:
                                        name = "BUTTON 8";
                                        break;
                                    case 9:
                                        name = "BUTTON 9";
                                        break;
                                    case 10:
                                        name = "BUTTON 10";
                                        break;

                                    case 32:
                                        name = "STICK LEFT";
                                        break;
                                    case 33:
                                        name = "STICK RIGHT";
                                        break;
                                    case 34:
                                        name = "STICK DOWN";
                                        break;
                                    case 35:
                                        name = "STICK UP";
                                        break;
                                }

                                if (name != null)
                                {
                                    // With shift lock on, the name gets a "SHIFT " prefix, for
                                    // example "SHIFT BUTTON 3", so it matches keyboard-style
                                    // shortcut strings.
                                    if (m_Main.m_Joystick.getShiftLock())
                                        name = "SHIFT " + name;

                                    m_Main.m_ShortCutManager.dispatchShortcutEvent(m_Main.m_Joystick, pressed ? ShortcutManager.Press.PRESSED : ShortcutManager.Press.RELEASED, name);
                                }
                            }
                        });

                    }

                });
            }
        }

    }

    /**
     * The zoom-out is requested before the load, so it applies to the newly loaded file. The
     * editor is created during the window setup, so calls made before it exists only log an error.
     */
    public void load(String fileName) throws Exception
    {
        if (m_GCodeEditor != null) {
            m_GCodeEditor.scheduleZoomOut(false);
            m_GCodeEditor.loadFile(false, new File(fileName));
        }
        else
            System.err.println("could not load '"+fileName+"' because m_GCodeEditor was null");
    }

    /**
     * Reads param 15298 live, while m_UIsize keeps the value from startup.
     */
    public int getUIsize()
    {
        return m_MachController.m_MachState.getParamInt(15298);
    }

    /**
     * Restores the saved bounds from params WINDOW_POS_X to WINDOW_HEIGHT, read as x, y, width and height. They
     * are used only when width and height are positive and both corners fall inside one
     * configuration of the default screen device. Example: x 100, width 800 puts the right corner
     * at 899.
     */
    private static void centerWindow(java.awt.Window w) {
        // check if window fits this display...
        Toolkit toolkit = w.getToolkit();
        Dimension screen = toolkit.getScreenSize();

        int x = m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_POS_X);
        int y = m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_POS_Y);
        int ww = m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_WIDTH);
        int hh = m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_HEIGHT);

        boolean fits = false;

        // On platforms other than macOS, full-screen mode leaves the bounds to the full-screen
        // window.
        if (!m_OSisMacOS && m_Main.m_MachController.m_MachState.getParamInt(MachParam.FULLSCREEN_MODE) == MachParam.FullScreenMode_Full)
        {
            System.out.println("DONT TOUCH FULL SCREEN!");
            return;
        }

        Point p1 = new Point(x, y);
        Point p2 = new Point(x + ww - 1, y + hh - 1);

        if (ww > 0 && hh > 0)
        {
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();

            GraphicsConfiguration[] configurations = defaultScreenDevice.getConfigurations();

            // Each configuration's bounds are printed. Both corners must fall in the same
            // rectangle, so a window spanning two monitors does not count as fitting.
            for (GraphicsConfiguration configuration : configurations)
            {

                Rectangle rr = configuration.getBounds();
                System.out.printf(" x %d y %d w %d h %d\n", rr.x, rr.y, rr.width, rr.height);

                if (rr.contains(p1) && rr.contains(p2))
                    fits = true;

            }
        }

        if (fits)
        {
            w.setBounds(x, y, ww, hh);
        }
        else
        {
            // The fallback keeps the current size and uses the toolkit's screen size. For example
            // a 1200x900 window on 1920x1080 goes to x 360, y 60: centered horizontally and one
            // third of the free height down.
            Rectangle projectedScreenRect = new Rectangle(0, 0, screen.width, screen.height);
            Dimension ss = w.getSize();
            w.setBounds((projectedScreenRect.width - ss.width) / 2 + projectedScreenRect.x,
                    (projectedScreenRect.height - ss.height) / 3 + projectedScreenRect.y, ss.width, ss.height);
        }

    }

    /**
     * The old-format file is a fallback only when main passed a non-null backup path, that is,
     * when no -configfile was given.
     */
    private static void readConfigFile(MachState machState, String configFile, String backupConfigFile) throws Exception
    {
        System.out.println("Reading config file '" + configFile + "'");
        String fileContents;
        try {
            fileContents = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
        }
        catch (NoSuchFileException ex)
        {
            System.err.println("...could not find config file '" + configFile + "'");
            if (backupConfigFile != null && new File (backupConfigFile).exists())
            {
                configFile = backupConfigFile;
                try {
                    System.out.println("...reading old format config file '" + configFile + "'");
                    fileContents = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
                }
                catch (Exception ex3)
                {
                    System.err.println("...could not read config file '" + configFile + "'");
                    ex.printStackTrace();
                    throw ex3;
                }
            }
            else
            {
                // Rethrowing NoSuchFileException unchanged lets reportReadConfigExcepion show the
                // missing-file dialog and the example offer.
                throw ex;
            }
        }
        try
        {
            // A file starting with "0" is old format. It is still read fully into machState, and
            // the exception that follows only tells the caller to show the conversion notice.
            if (fileContents.startsWith("0"))
            {
                OldFormatConfiFileReader.read(machState, fileContents);
                throw new OldConfigFileException();
            }
            // Any parse failure goes to the general catch below, which the report maps to the
            // bad-configuration dialog.
            machState.loadStateFromJSON(fileContents);
        }
        catch (OldConfigFileException ex2)
        {
            throw ex2;
        }
        catch (Exception ex3)
        {
            System.err.println("...could not parse config file '" + configFile + "'");
            ex3.printStackTrace();
            throw ex3;
        }

    }

    /**
     * Runs on every tick through the constructor's listener. On Linux, the first access-denied
     * report from either the comm link or the pendant brings up the udev offer, and later reports
     * are ignored.
     */
    private void checkAccessDenied()
    {
        if ((m_ToadComm.getAccessDenied() || m_PendantManager.getAccessDenied()) && m_OSisLinux && !m_AllReadyOfferedUdevHelp)
        {    
        m_AllReadyOfferedUdevHelp=true;
    	UdevRules.offerToFixUdevRule(m_ToadComm.getAccessDenied(),m_PendantManager.getAccessDenied(), m_HomeDir);    
        }
    }

    /**
     * Files.copy without a replace option throws FileAlreadyExistsException when the target
     * exists. A copy from an earlier run is therefore kept as is and loaded anyway.
     */
    private static void installAndOpenExample()
    {
            File gCodeDir = new File(m_HomeDir + "g-code-examples/");
            File file = new File(gCodeDir.getAbsolutePath() + "/obladex-logo.txt");
            try {
                    gCodeDir.mkdirs();
					Files.copy(Examples.class.getResourceAsStream("obladex-logo.txt"), file.toPath());
			} catch (FileAlreadyExistsException x) {
				//Nothing to do
			}
			 catch (Exception x) {
				x.printStackTrace();
			}
            try
            {
                m_Main.load(file.getAbsolutePath());
            }
            catch (Exception eix)
            {
                eix.printStackTrace();
            }
    }

    /**
     * Selects the dialog by exception type: an old format gives a notice, a missing file gives a
     * warning followed by the example offer, and anything else gives a generic bad-configuration
     * warning.
     */
    private static void reportReadConfigExcepion(Exception ex)
    {
        if (ex instanceof OldConfigFileException)
        {
            UWKit.showInformationDialog("Old configuration file",
                    "Configuration was read from old format file ('.ecnc').<br><br><b>The configuration will be saved in the new format '.ecnc2'.</b>"
                ,"Close", null, null, null);
        }
        else if (ex instanceof NoSuchFileException)
        {
            UWKit.showWarningDialog("Missing configuration file",
                    "No configuration file was found.<br><br>"+
                        "You are now running with the default values.<br>"+
                        " <br>"+
                        "<b>Do not attempt real machining with the default settings!</b>"
                ,"Close", null, null, e->{
                    UWKit.showConfirmDialog("Load example",
                    "It appears you are trying OblaDex for the first time.<br><br>Would you like to load an example G-code file?"
                        ,"Yes", "No", null, option -> {
                    if (option == DialogCallback.DialogOptions.YES)
                        installAndOpenExample();
                });
            });
        }
        else
        {
            UWKit.showWarningDialog("Bad configuration file",
                    "You are now running with the default values.<br>" +
                            " <br>" +
                            "<b>Do not attempt real machining with the default settings!</b>"
                , "Close", null, null, null);
        }
    }

    /**
     * Config reading, console logging and path detection happen on the main thread. All UI
     * creation then runs inside invokeAndWait, which blocks main until the window setup returns.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("OblaDex starting... ");
        setLookAndFeel();

        Splash.displaySplash(m_VersionString,m_CopyrightString);

        JavaConsole.redirectStdOutputStreamsToConsole();

        // Both the default handler and this thread's handler only print, so an uncaught exception
        // does not stop the startup sequence.
        Thread.setDefaultUncaughtExceptionHandler((thr, e) -> e.printStackTrace());
        Thread.currentThread().setUncaughtExceptionHandler( (t, e) -> e.printStackTrace() );

        String loadFileName = null;
        String configFile = null;

        // arg defaults to "" when the switch is the last argument. For example a trailing
        // "-configfile" sets configFile to "", which also skips the default paths below.
        for (int i = 0; i < args.length; i++) {
            String switsch = args[i];
            String arg = "";
            if (i + 1 < args.length)
                arg = args[i + 1];

            if ("-noconsole".equals(switsch)) {
                m_NoJavaConsole = true;
            }

            if ("-developmode".equals(switsch)) {
                m_DevelopmentMode = true;
            }

            // options with a value consume the following argument
            if ("-configfile".equals(switsch)) {
                if (++i > 0)
                    configFile = arg;
            }

            if ("-loadfile".equals(switsch)) {
                if (++i > 0)
                    loadFileName = arg;
            }

        }

        // Plain substring tests on the lowercased name, for example "windows 10" contains "win"
        // and "mac os x" contains "mac os".
        String opSys = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

        m_OSisWindows = opSys.indexOf("win") >= 0;
        m_OSisMacOS = opSys.indexOf("mac os") >= 0;
        m_OSisLinux = opSys.indexOf("nux") >= 0;

        if (m_OSisLinux)
        {
            try {
                // The Raspberry flag is set only on Linux, when /proc/cpuinfo contains
                // "Raspberry". A read failure leaves it false.
                String cpuInfo=Files.readString(Paths.get("/proc/cpuinfo"), StandardCharsets.US_ASCII);
                m_OSisRasbian = cpuInfo.contains("Raspberry");
            } catch (Exception eix) {
                eix.printStackTrace();
            }
        }

        System.out.println("m_OSisRasbian " + m_OSisRasbian);

        final String fileToLoad = loadFileName;
        String homeDir=System.getProperty("user.home");
        String backupConfigFile = null;

        // Without -configfile, the new .ecnc2 file is tried first and the old .ecnc file serves as
        // its fallback.
        if (configFile == null)
        {
            backupConfigFile = homeDir + File.separator + "OblaDex" + File.separator + "OblaDex-Mach-Config.ecnc";
            configFile = homeDir + File.separator + "OblaDex" + File.separator + "OblaDex-Mach-Config.ecnc2";
        }

        JavaConsole.setLogDir(homeDir + File.separator + "OblaDex" + File.separator + "java-console" + File.separator);

        // (note that config-file is read here not in controller-constructor because java console log redundance
        // depends on it)
        MachState machControllerState = new MachState("MACHCONTROLLER", true);

        Exception readConfigEx = null;
        // A read error is held and reported on the event thread only after the window exists,
        // because the dialogs need the UI. Whatever was read before the failure stays in the
        // state.
        try {
            readConfigFile(machControllerState, configFile, backupConfigFile);
        } catch (Exception ex)
        {
            readConfigEx=ex;
        }
        final Exception readConfigException = readConfigEx;

        // Param 15296 from the freshly read config decides file logging before the old logs are
        // cleaned up.
        JavaConsole.enableJavaConsoleLogToFile(machControllerState.getParamBoolean(15296));
        JavaConsole.cleanupLogDir();

        System.out.println("JOGAMP JoglVersion");
        System.out.println(com.jogamp.opengl.JoglVersion.getInstance());

        try {

            // Derives the install path, percent-escapes decoded. Example: Windows
            // "file:/C:/OblaDex/obladex.jar!/" gives "C:\OblaDex\obladex.jar". On macOS,
            // "/Applications/OblaDex.app/Contents/Resources/Java" gives "/Applications".
            URL url = Main.class.getProtectionDomain().getCodeSource().getLocation();
            String uS = new URI(url.getPath()).getPath();

            // obladex_0900_WIN.jar!/
            int idx = uS.indexOf("!");
            if (idx >= 0)
                uS = uS.substring(0, idx);

            String filePrefix = "file:";

            if (uS.startsWith(filePrefix))
                uS = uS.substring(filePrefix.length());

            if (m_OSisWindows) {
                if (uS.startsWith("/"))
                    uS = uS.substring(1);

                uS = uS.replace('/', File.separatorChar);
            }

            if (m_OSisMacOS)
            {
                // e.g. <install dir>/OblaDex.app/Contents/Resources/Java

                String sufix = ".app/Contents/Resources/Java";
                if (uS.endsWith(sufix))
                {
                    uS = uS.substring(0, uS.length() - sufix.length());
                    uS = uS.substring(0, uS.lastIndexOf("/")); // chop OblaDex.app
                }
            }

            m_MyPath = uS;
            final String configFileName=configFile;
            // The constructor, and with it the plugins and controller, is built on the event
            // thread together with the window.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        Thread.currentThread().setUncaughtExceptionHandler((thr, e) -> e.printStackTrace() );

                        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "OblaDex");

                        System.setProperty("apple.laf.useScreenMenuBar", "true");

                        m_Main = new Main(
                                machControllerState,
                                false
                                ,getJoystick(), System.getProperty("user.home"), configFileName
                                ,new BrivaTroComm()

                        );
                        // Taken only after construction, because the param lives in the
                        // controller's state.
                        m_UIsize=m_Main.m_MachController.m_MachState.getParamInt(15298);

                        boolean compact = m_UIsize != 0;

                        setLookAndFeel();

                        if (compact) {
                            Insets insets = new Insets(6, 6, 6, 6);
                            // set Insets for every button
                            UIManager.getLookAndFeelDefaults().put("Button.contentMargins", insets);
                            UIManager.getLookAndFeelDefaults().put("ToggleButton.contentMargins", insets);
                        }
                        // The factory must exist before MainWindow is built. Its callback hides
                        // the splash.
                        UWKit.m_Factory = new SwingWidgetFactory(m_UIsize, () -> {
                            Splash.hideSplash();
                        });

                        new MainWindow(m_Main);

                        m_Window = SwingWidgetFactory.m_Window;

                        m_Window.setTitle("OblaDex - " + m_VersionString);

                        if (isMacOS())
                        {
                            enableOSXFullscreen(m_Window);
                            requestOSXFullscreen(m_Window);
                        }

                        // Any mode other than None removes the decorations, and Full additionally
                        // takes the whole screen below, except on macOS.
                        if (m_Main.m_MachController.m_MachState.getParamInt(MachParam.FULLSCREEN_MODE) != MachParam.FullScreenMode_None)
                            m_Window.setUndecorated(true);

                        setWindowIcons(m_Window);

                        boolean fullyScreenized = false;


                        if (!m_OSisMacOS && m_Main.m_MachController.m_MachState.getParamInt(MachParam.FULLSCREEN_MODE) == MachParam.FullScreenMode_Full)
                        {
                            fullyScreenized = true;
                        }

                        if (fullyScreenized) {
                            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
                            m_Window.setUndecorated(true);

                            try {
                                // If entering full screen throws, passing null leaves the device
                                // in windowed mode.
                                defaultScreenDevice.setFullScreenWindow(m_Window);
                            } catch (Exception ex) {
                                defaultScreenDevice.setFullScreenWindow(null);
                            }
                        }

                        // Closing the frame goes through tryToQuit, so the confirmation and
                        // shutdown script are not bypassed.
                        m_Window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

                        m_Window.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                m_Main.tryToQuit();
                            }
                        });

                        // realize must come before centerWindow, which reads the realized size for
                        // the fallback placement.
                        UWKit.m_Factory.setRootWidget(m_MainWindow.getLayout());
                        UWKit.m_Factory.realize();

                        m_MainWindow.m_Old_UI_SIZE = m_UIsize;

                        if (m_Main.m_MachController.m_MachState.getParamInt(MachParam.WINDOW_SPLIT) == 0)
                            m_Main.m_Split.setSplit(m_Window.getWidth() / 2);


                        centerWindow(m_Window);

                        m_Window.addWindowFocusListener(new WindowFocusListener()
                        {
                            public void windowLostFocus(WindowEvent e)
                            {
                            }

                            // Clearing the focus owner whenever the window regains focus means no
                            // text component holds focus afterwards, so key events reach the
                            // shortcut handling in stealKeyEvent.
                            public void windowGainedFocus(WindowEvent e)
                            {
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                            }
                        });

                        // The queue is pushed only after the window is realized and the
                        // constructor is done, because its handlers use m_Main, the status panel
                        // and the main window.
                        setupShortcutListeners();

                        m_Main.postInitialization(m_Window.getWidth(), m_Window.getHeight());
                        m_Main.start();
                        m_Started=true;
                        // A -loadfile path is loaded only if the file exists, otherwise a message
                        // is printed.
                        if (fileToLoad != null)
                        {
                            if (new File(fileToLoad).exists())
                            {
                                m_Main.load(fileToLoad);
                            }
                            else
                            {
                                System.out.println("Argument -loadfile '" + fileToLoad
                                        + "' was given on the commandline but the file does not exist");
                            }
                        }
                        if (readConfigException != null)
                        {
                            reportReadConfigExcepion(readConfigException);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void enableOSXFullscreen(Window window) {
    }

    public static void requestOSXFullscreen(Window window) {
    }



    /**
     * The plugin-facing controller handed to instantiatePlugins. Its two methods are overridden
     * here.
     */
    com.obladex.plugin.MachController createMachControllerProxy()
    {
        return new com.obladex.plugin.MachController()
        {

            @Override
            public void startHoming(int axis)
            {
                System.out.println("HOMING!");
            }

            @Override
            public void setWorkOffset(int x, int y, int z)
            {

            }

        };
    }

    private static void showFullScreenFrame()
    {
        JFrame f = new JFrame("");
        f.setVisible(true);
        GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();

        try {
            defaultScreenDevice.setFullScreenWindow(f);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * The type of m_EventQueue. The subclass pushed in setupShortcutListeners overrides
     * dispatchEvent to filter events.
     */
    static class MyEventQueue extends EventQueue
    {
        @Override
        public void dispatchEvent(AWTEvent newEvent)
        {
            super.dispatchEvent(newEvent);
        }

    }

    /**
     * Thrown by readConfigFile after an old-format file has been read successfully, so the caller
     * shows the conversion notice while keeping the loaded values.
     */
    private static class OldConfigFileException extends Exception {
        public OldConfigFileException() {
        }
    }

}
