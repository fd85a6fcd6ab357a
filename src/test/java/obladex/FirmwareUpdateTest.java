package obladex;

import static obladex.SetupViewsTest.after;
import static obladex.SetupViewsTest.await;
import static obladex.SetupViewsTest.click;
import static obladex.SetupViewsTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.FileDialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: a firmware file flashed from Mach Setup > Controller into the board's bootloader (the
 * stand-in that keeps what it receives).
 */
class FirmwareUpdateTest
{
   private static final String HEX = ":10080000000102030405060708090A0B0C0D0E0F70\n:047FBC00DEADBEEF89\n:00000001FF\n";

   @TempDir
   static Path m_Home;

   @Test
   void flashesTheChosenHexFile() throws Exception
   {
      System.setProperty("user.home", m_Home.toString());
      Files.writeString(m_Home.resolve("toad.hex"), HEX);
      Path flash = m_Home.resolve("flash.bin");
      System.setProperty("purejavahidapi.standins", "bootloader=" + flash);
      Main.main(new String[0]);
      MainTest.answer("Missing configuration file", "Close");
      MainTest.answer("Load example", "No");

      click("Mach Setup");
      click("Controller");
      JComboBox<?> firmwares = after("Firmware:", JComboBox.class, 0);
      onEdt(() -> { firmwares.setSelectedItem("From file..."); return null; });
      // the file dialog blocks the event thread until it is answered
      SwingUtilities.invokeLater(() -> SetupViewsTest.button("UPDATE", null).doClick());
      FileDialog[] chooser = new FileDialog[1];
      await(5000, () -> (chooser[0] = (FileDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof FileDialog && w.isShowing())
            .findFirst().orElse(null)) != null);
      // answered on the event thread (its modal loop runs it), after the dialog has set its own directory
      SwingUtilities.invokeAndWait(() ->
      {
         chooser[0].setDirectory(m_Home.toString());
         chooser[0].setFile("toad.hex");
         chooser[0].setVisible(false);
      });

      await(60000, () -> flash.toFile().length() == 32768);
      byte[] expected = new byte[32768];
      Arrays.fill(expected, (byte) 0xff);
      for (int i = 0; i < 16; i++)
      {
         expected[0x800 + i] = (byte) i;
      }
      System.arraycopy(new byte[] { (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef }, 0, expected, 0x7fbc, 4);
      assertArrayEquals(expected, Files.readAllBytes(flash));
   }
}
