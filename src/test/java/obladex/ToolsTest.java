/*
 * Starts the whole program once on a temporary home and drives it as a user would: it checks that
 * old console and debug logs are removed at startup and that new ones appear once logging is on,
 * then posts F12 and F11 and polls the open frames for the windows they bring up. Both tests share
 * the running program and m_Home through static state, so the OrderAnnotation order is required,
 * since the F11 test relies on the program the first test started.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obladex.plugin.ConnectionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import obladex.planner.Plot;
import obladex.planner.Plotter;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 29 and 27: the program started by its main on a fresh home; the logs switched on as the
 * Controller panel's check boxes do, F12 and F11 pressed on its window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsTest
{
   /**
    * Static so the one temporary home lives across both ordered tests, matching the single program
    * run.
    */
   @TempDir
   static Path m_Home;

   static boolean shows(String title)
   {
      for (Window w : Window.getWindows())
      {
         if (w.isShowing() && w instanceof Frame && title.equals(((Frame) w).getTitle()))
         {
            return true;
         }
      }
      return false;
   }

   /** Presses the key on the program's window, through the event queue as a user's key goes. */
   static void press(int key)
   {
      // Posting rather than dispatching returns at once, so the key is handled later on the event
      // dispatch thread and callers must poll for its effect.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new KeyEvent(Main.m_Window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
   }

   /** True once a file of dir whose name starts with prefix holds text. */
   static boolean logged(Path dir, String prefix, String text)
   {
      // listFiles gives null when the directory cannot be listed, and that is treated as no files.
      File[] logs = dir.toFile().listFiles((d, name) -> name.startsWith(prefix));
      try
      {
         for (File log : logs == null ? new File[0] : logs)
         {
            if (Files.readString(log.toPath()).contains(text))
            {
               return true;
            }
         }
      }
      catch (Exception e)
      {
         // A file that cannot be read counts as not holding the text, so a polling caller simply
         // tries again.
         return false;
      }
      return false;
   }

   @Test
   @Order(1)
   void logsGoToTheirDirsOldOnesAreCleanedAndF12OpensTheConsole() throws Exception
   {
      Path console = Files.createDirectories(m_Home.resolve("OblaDex/java-console"));
      // Twelve console logs dated the 10th to the 21st; startup is expected to drop the oldest, so
      // that the 11th is gone and the 12th kept.
      for (int i = 10; i < 22; i++)
      {
         Files.createFile(console.resolve("console-202401" + i + "-100000.log"));
      }
      Path debugLogs = Files.createDirectories(m_Home.resolve("OblaDex/debuglogs"));
      Path old = Files.createFile(debugLogs.resolve("toadcomm-20240101-000000.log"));
      // Eight days back is 8 × 24 × 3600 × 1000 = 691,200,000 ms, old enough that startup is
      // expected to delete this debug log.
      old.toFile().setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);

      // Set before main runs, since the test lays out its files under m_Home/OblaDex and expects
      // the program to work there.
      System.setProperty("user.home", m_Home.toString());
      Main.main(new String[0]);
      MainTest.answer("Missing configuration file", "Close");
      MainTest.answer("Load example", "Yes");
      MainTest.await(() -> !Files.exists(old));
      assertFalse(Files.exists(console.resolve("console-20240111-100000.log")));
      assertTrue(Files.exists(console.resolve("console-20240112-100000.log")));

      SwingUtilities.invokeAndWait(() ->
      {
         Main.m_Main.m_MachController.getMachState().setParam(15295, true);
         Main.m_Main.m_MachController.getMachState().setParam(15296, true);
         Main.m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
      });
      // Eleven files means the ten kept logs plus one new console log opened after logging was
      // switched on.
      MainTest.await(() -> console.toFile().list().length == 11);
      System.out.println("console marker");
      MainTest.await(() -> logged(console, "console-2", "console marker") && logged(debugLogs, "toadcomm-2", "|"));

      press(KeyEvent.VK_F12);
      MainTest.await(() -> shows("OblaDex Java Console"));
   }

   @Test
   @Order(2)
   @SuppressWarnings("unchecked")
   void f11PlotsThePlanOfTheLoadedProgram() throws Exception
   {
      MainTest.await(() -> Main.m_Main.m_MachController.getLoadedMachCode() != null);
      press(KeyEvent.VK_F11);
      // the windows show before their plotters are added
      MainTest.await(() -> shows("Trajectory") && kinematics() != null);

      // the plan starts at rest: its first velocity is 0 (the example's first sample lies at Z5)
      java.lang.reflect.Field plots = Plotter.class.getDeclaredField("m_Plots");
      plots.setAccessible(true);
      assertEquals(0, ((List<Plot>) plots.get(kinematics())).get(0).getDataPoint(0).getY());
   }

   /** The plotter of the Kinematics window, null while the window holds none. */
   static Plotter kinematics()
   {
      Plotter kinematics = null;
      for (Window w : Window.getWindows())
      {
         if (w instanceof Frame && "Kinematics".equals(((Frame) w).getTitle()))
         {
            // The loop does not stop at a match, so with several Kinematics frames the last one
            // found wins.
            kinematics = find(w, Plotter.class);
         }
      }
      return kinematics;
   }

   static <T> T find(Component c, Class<T> type)
   {
      if (type.isInstance(c))
      {
         return type.cast(c);
      }
      for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
      {
         T found = find(k, type);
         if (found != null)
         {
            return found;
         }
      }
      return null;
   }
}
