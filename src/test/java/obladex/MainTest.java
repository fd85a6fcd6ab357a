/*
 * Starts the whole program through Main.main with user.home set to a temporary directory, then
 * drives it the way a user would, by clicking buttons in dialogs that it finds by their titles.
 * The test closes the missing-configuration dialog, accepts the example, and waits until the
 * example file exists and the loaded code ends at X0 Y0 Z5. It then saves, reads the written file
 * back into a separate MachState and compares two parameters with the window width and the split.
 * Finally it asks to quit and cancels.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1, 3, 4 and 5: the program started by its main on a fresh home, as a user meets it.
 */
class MainTest
{
   @TempDir
   static Path m_Home;

   static void await(BooleanSupplier condition) throws InterruptedException
   {
      // Polls every 50 ms for up to 20 seconds. The condition is checked once more after the loop,
      // so a timeout fails the test instead of passing silently.
      for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
      {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }

   static JDialog dialog(String title)
   {
      for (Window w : Window.getWindows())
      {
         // Only dialogs that are showing count, and calling equals on the title argument lets
         // dialogs without a title fall through.
         if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
         {
            return (JDialog) w;
         }
      }
      return null;
   }

   static AbstractButton button(Container c, String text)
   {
      for (Component k : c.getComponents())
      {
         if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
         {
            return (AbstractButton) k;
         }
         // Searches depth-first, so the first matching button in component order wins, even when
         // it sits deep in a nested panel.
         if (k instanceof Container && button((Container) k, text) != null)
         {
            return button((Container) k, text);
         }
      }
      return null;
   }

   /** Clicks the button with text in the dialog with title, once that dialog shows. */
   static void answer(String title, String text) throws Exception
   {
      await(() -> dialog(title) != null);
      // The click runs on the event dispatch thread, because Swing components must be touched
      // there.
      SwingUtilities.invokeAndWait(() -> button(dialog(title), text).doClick());
   }

   static double[] end(Machcode mc)
   {
      double[] end = null;
      for (; mc != null; mc = mc.m_Next)
      {
         // Keeps the last non-null position, trimmed to its first three values. If the chain is
         // empty or has no position at all, the result is null.
         end = mc.getPosition() != null ? Arrays.copyOf(mc.getPosition(), 3) : end;
      }
      return end;
   }

   @Test
   void startsOnAFreshHomeLoadsTheExampleAndSavesTheConfiguration() throws Exception
   {
      // This must be set before main runs, so that the configuration and the example are written
      // under the temporary directory.
      System.setProperty("user.home", m_Home.toString());
      Main.main(new String[0]);

      answer("Missing configuration file", "Close");
      answer("Load example", "Yes");
      Path example = m_Home.resolve("OblaDex/g-code-examples/obladex-logo.txt");
      // the example compiled and loaded: its last move ends at X0 Y0 Z5
      await(() -> Files.exists(example) && Arrays.equals(new double[] { 0, 0, 5 }, end(Main.m_Main.m_MachController.getLoadedMachCode())));

      SwingUtilities.invokeAndWait(() -> Main.m_MainWindow.saveAll());
      answer("Save configuration", "Yes");
      Path config = m_Home.resolve("OblaDex/OblaDex-Mach-Config.ecnc2");
      await(() -> Files.exists(config));
      // Reads the saved JSON into a separate state, so the comparison tests the file and not the
      // live state.
      MachState read = new MachState("READ", true);
      read.loadStateFromJSON(Files.readString(config));
      assertEquals(Main.m_Window.getWidth(), read.getParamInt(15218));
      assertEquals(Main.m_Main.m_Split.getSplit(), read.getParamInt(15215));

      SwingUtilities.invokeAndWait(() -> Main.m_Main.tryToQuit());
      answer("Quit OblaDex", "Cancel");
      // Cancel leaves the program running, so the window is still there.
      assertNotNull(Main.m_Window);
   }
}
