package obladex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivatro.simulator.probe.ProbeSimulator;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachState;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 13-19 and the configuration file: the program started by its main from an old-format
 * configuration (Dutch, with a user locale on top), on SIMU, driven through its windows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupViewsTest
{
   @TempDir
   static Path m_Home;

   static <T> T onEdt(Callable<T> task) throws Exception
   {
      AtomicReference<T> result = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() ->
      {
         try
         {
            result.set(task.call());
         }
         catch (Exception e)
         {
            throw new IllegalStateException(e);
         }
      });
      return result.get();
   }

   static void await(long millis, BooleanSupplier condition) throws InterruptedException
   {
      for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
      {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }

   static String tr(String text)
   {
      return Main.m_Main.m_Dictionary.lookup(text);
   }

   static MachState state()
   {
      return Main.m_Main.m_MachController.getMachState();
   }

   /** The showing components of type in all windows (or in the dialog titled title). */
   static <T extends Component> List<T> showing(Class<T> type, String title)
   {
      List<T> found = new ArrayList<>();
      for (Window w : Window.getWindows())
      {
         if (w.isShowing() && (title == null || w instanceof JDialog && tr(title).equals(((JDialog) w).getTitle())))
         {
            collect(w, type, found);
         }
      }
      return found;
   }

   private static <T extends Component> void collect(Component c, Class<T> type, List<T> found)
   {
      if (!c.isShowing())
      {
         return;
      }
      if (type.isInstance(c))
      {
         found.add(type.cast(c));
      }
      if (c instanceof Container)
      {
         for (Component k : ((Container) c).getComponents())
         {
            collect(k, type, found);
         }
      }
   }

   static AbstractButton button(String text, String dialog)
   {
      // a caption of several lines shows as HTML
      String caption = tr(text).replace("\n", "");
      return showing(AbstractButton.class, dialog).stream().filter(b -> b.getText() != null && caption.equals(b.getText().replaceAll("<[^>]*>", "")))
            .findFirst().orElse(null);
   }

   static void click(String text) throws Exception
   {
      await(5000, () -> button(text, null) != null);
      onEdt(() -> { button(text, null).doClick(); return null; });
   }

   /** Clicks the button with text in the dialog with title, once that dialog shows. */
   static void answer(String title, String text) throws Exception
   {
      await(150000, () -> button(text, title) != null);
      onEdt(() -> { button(text, title).doClick(); return null; });
   }

   /** True once a label shows text (the status line follows on the next tick). */
   static boolean shows(String text) throws InterruptedException
   {
      for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
      {
         if (showing(JLabel.class, null).stream().anyMatch(l -> tr(text).equals(l.getText())))
         {
            return true;
         }
      }
      return false;
   }

   /** The showing frame titled title. */
   static JComponent frame(String title)
   {
      return showing(JComponent.class, null).stream().filter(p -> p.getBorder() instanceof TitledBorder
            && tr(title).equals(((TitledBorder) p.getBorder()).getTitle())).findFirst().orElse(null);
   }

   /** The n-th text field in the frame titled title. */
   static JTextField field(String title, int n)
   {
      List<JTextField> fields = new ArrayList<>();
      collect(frame(title), JTextField.class, fields);
      return fields.get(n);
   }

   /** The n-th component of type that follows the label with text beside it. */
   static <T extends Component> T after(String label, Class<T> type, int n)
   {
      for (JLabel l : showing(JLabel.class, null))
      {
         if (tr(label).equals(l.getText()))
         {
            List<Component> beside = List.of(l.getParent().getComponents());
            return beside.subList(beside.indexOf(l), beside.size()).stream().filter(type::isInstance).map(type::cast)
                  .skip(n).findFirst().orElse(null);
         }
      }
      return null;
   }

   /** Types text into the field and presses Enter. */
   static void edit(JTextField field, String text) throws Exception
   {
      onEdt(() -> { field.setText(text); field.postActionEvent(); return null; });
   }

   /** Runs G-code as the program runs its scripts and gives its error, "null" when none. */
   static String run(String gcode) throws Exception
   {
      AtomicReference<String> done = new AtomicReference<>();
      onEdt(() -> { Main.m_MainWindow.execute(gcode + "\nM2\n", error -> done.set("" + error)); return null; });
      await(60000, () -> done.get() != null);
      return done.get();
   }

   static double[] local(double... machine)
   {
      double[] local = state().axisToLocal(new double[] { machine[0], machine[1], machine[2], 0, 0, 0 });
      return new double[] { local[0], local[1], local[2] };
   }

   /** The machine position whose probe tip is over point px, py of the simulator's plate, on its top. */
   static double[] plate(double px, double py)
   {
      double c = Math.cos(Math.toRadians(ProbeSimulator.TOUCH_PLATE_ROT));
      double s = Math.sin(Math.toRadians(ProbeSimulator.TOUCH_PLATE_ROT));
      return new double[] { ProbeSimulator.TOUCH_PLATE_X + c * px - s * py - 1, ProbeSimulator.TOUCH_PLATE_Y + s * px + c * py - 2,
         ProbeSimulator.TOUCH_PLATE_TOP };
   }

   static double[] machine()
   {
      Main.m_Main.m_MachController.syncMachStateWithMotorPositions();
      double[] p = state().getAxisPos();
      return new double[] { p[0], p[1], p[2] };
   }

   @BeforeAll
   static void startFromAnOldFormatConfigurationOnSimu() throws Exception
   {
      System.setProperty("user.home", m_Home.toString());
      Path locale = Files.createDirectories(m_Home.resolve("OblaDex/locales/Dutch"));
      Files.writeString(locale.resolve("strings.properties"), "Mach\\ Setup=Machine-instellingen\n");
      Files.writeString(m_Home.resolve("OblaDex/OblaDex-Mach-Config.ecnc"), "0\n15299=Dutch\n1073741824[1]=3.175\n15215=300\n");
      Main.main(new String[0]);
      answer("Old configuration file", "Close");
      click("SIMU");
      await(5000, () -> Main.m_Main.m_MachController.getConnectionState() == ConnectionState.SIMULATION);
   }

   /** Job 18: the built-in Dutch texts with the user's Dutch texts on top; the combo lists the choices. */
   @Test
   @Order(1)
   void languageFromTheConfigurationAndTheUserLocale() throws Exception
   {
      assertNotNull(button("Werkverschuivingen", null));
      assertNotNull(button("Machine-instellingen", null));
      click("Mach Setup");
      click("Screen");
      JComboBox<?> languages = after("Language:", JComboBox.class, 0);
      assertEquals("<html><i>Dutch</i></html>", languages.getSelectedItem());
      assertEquals("Russian", languages.getItemAt(1));
      onEdt(() -> { languages.setSelectedIndex(1); return null; });
      assertEquals("Russian", state().getParamString(15299));
   }

   /** Job 13: a G92 offset typed in the Coordinates view moves the next run; Clear takes it away. */
   @Test
   @Order(2)
   void coordinatesOffsetReachesTheNextRun() throws Exception
   {
      click("Coordinates");
      assertEquals("null", run("G0 X0 Y0 Z0"));
      double x = machine()[0];
      edit(field("Offset (G52/G92)", 0), "10");
      assertEquals(10.0, state().getParamDouble(5211));
      assertEquals("null", run("G0 X0 Y0 Z0"));
      assertEquals(x + 10, machine()[0], 1e-3);
      edit(field("Scale (G51)", 0), "abc");
      assertEquals(1.0, state().getParamDouble(5191));
      click("Clear (G92.1)");
      assertEquals(0.0, state().getParamDouble(5211));
   }

   /**
    * Job 14: touch-offs with the edge finder, the probe and the touch plate against the
    * simulator's plate. The simulated probe tip has radius 3 and sits 1, 2 off the spindle.
    */
   @Test
   @Order(3)
   void workOffsetTouchOffsAgainstTheSimulatedPlate() throws Exception
   {
      click("Work Offsets");
      click("EDGE FINDER");
      click("Touch +X");
      assertEquals(0.5 * state().getParamDouble(15151), local(machine())[0], 1e-9);
      edit(after("Gage Height:", JTextField.class, 0), "25");
      click("Touch");
      assertEquals(25, local(machine())[2], 1e-9);

      // probing +X from X10 Y30 touches the left side of the plate (rotated 10 degrees), probing
      // down from Z15 its top
      int x = state().getWorkOffsetBaseIndex();
      double offset = state().getParamDouble(x);
      assertEquals("null", run("G53 G0 X10 Y30 Z5"));
      click("PROBE");
      click("Touch -X");
      await(20000, () -> state().getParamDouble(x) != offset);
      double c = Math.cos(Math.toRadians(ProbeSimulator.TOUCH_PLATE_ROT));
      double s = Math.sin(Math.toRadians(ProbeSimulator.TOUCH_PLATE_ROT));
      double touched = ProbeSimulator.TOUCH_PLATE_X - 1 - (ProbeSimulator.TOUCH_PLATE_WIDTH / 2 + 3 + 2 * s) / c;
      assertEquals(0, local(touched, 30, 5)[0], 0.02);
      double offsetZ = state().getParamDouble(x + 2);
      assertEquals("null", run("G53 G0 Z15\nG53 G0 X40 Y20"));
      click("Touch");
      await(20000, () -> state().getParamDouble(x + 2) != offsetZ);
      assertEquals(25, local(40, 20, ProbeSimulator.TOUCH_PLATE_TOP)[2], 0.02);

      // the origin sits inside the plate's corner by the edge distances plus the tool diameter
      // typed in; Cancel keeps the offsets
      click("TOUCH PLATE");
      edit(after("diameter:", JTextField.class, 0), "4");
      assertEquals(4.0, state().getParamDouble(15211));
      double[] kept = { state().getParamDouble(x), state().getParamDouble(x + 2) };
      click("Touch\nBot.Left");
      answer("Touch Plate Probing", "Cancel");
      assertArrayEquals(kept, new double[] { state().getParamDouble(x), state().getParamDouble(x + 2) });

      // the other corners from over each one (the SIMU start move left out), the rotation probed
      // 20 along the plate's sides
      edit(after("move X:", JTextField.class, 0), "20");
      double in = 5 + 4 - 3;
      Field step = TouchPlate.class.getDeclaredField("m_NextStep");
      step.setAccessible(true);
      for (TouchPlate.Corner corner : List.of(TouchPlate.Corner.BOTTOM_RIGHT, TouchPlate.Corner.TOP_LEFT, TouchPlate.Corner.TOP_RIGHT))
      {
         double gx = corner.name().endsWith("RIGHT") ? 1 : -1;
         double gy = corner.name().startsWith("TOP") ? 1 : -1;
         double[] start = plate(gx * (ProbeSimulator.TOUCH_PLATE_WIDTH / 2 - 5), gy * (ProbeSimulator.TOUCH_PLATE_HEIGHT / 2 - 5));
         assertEquals("null", run("G53 G0 Z15\nG53 G0 X" + start[0] + " Y" + start[1]));
         TouchPlate touch = new TouchPlate();
         SwingUtilities.invokeLater(() -> touch.startTouch(Main.m_Main, corner));
         await(5000, () -> button("Yes", "Touch Plate Probing") != null);
         step.setInt(touch, 0);
         answer("Touch Plate Probing", "Yes");
         await(90000, () -> button("Cancel", "Touch Plate Probing") == null);
         double[] origin = plate(gx * (ProbeSimulator.TOUCH_PLATE_WIDTH / 2 - in), gy * (ProbeSimulator.TOUCH_PLATE_HEIGHT / 2 - in));
         assertArrayEquals(new double[3], local(origin), 0.05, corner.name());
         assertEquals(ProbeSimulator.TOUCH_PLATE_ROT, Math.toDegrees(state().getParamDouble(x + 19)), 0.1, corner.name());
      }

      click("Touch\nBot.Left");
      answer("Touch Plate Probing", "Yes");
      await(90000, () -> button("Cancel", "Touch Plate Probing") == null);
      double cx = -ProbeSimulator.TOUCH_PLATE_WIDTH / 2 + in;
      double cy = -ProbeSimulator.TOUCH_PLATE_HEIGHT / 2 + in;
      double[] origin = { ProbeSimulator.TOUCH_PLATE_X + c * cx - s * cy - 1, ProbeSimulator.TOUCH_PLATE_Y + s * cx + c * cy - 2,
         ProbeSimulator.TOUCH_PLATE_TOP };
      assertArrayEquals(new double[3], local(origin), 0.05);
      assertEquals(ProbeSimulator.TOUCH_PLATE_ROT, Math.toDegrees(state().getParamDouble(x + 19)), 0.1);

   }

   /**
    * Job 14: the ring gauge calibration probes the bore at 0 and 180 degrees, which gives the
    * simulated tip's size (6) and offset (1, 2).
    */
   @Test
   @Order(4)
   void probeCalibrationInTheSimulatedRingGauge() throws Exception
   {
      // on SIMU the calibration goes into the gauge at Z5, so Z is machine Z again
      click("Work Offsets");
      edit(after("Z:", JTextField.class, 0), "0");
      click("Calibration");
      click("CALIBRATE");
      answer("Probe Calibration", "Yes");
      answer("Probe Calibration", "Yes");
      answer("Probe Calibration", "Yes");
      answer("Probe Calibration", "OK");
      assertEquals(2, state().getParamDouble(0x04000000, 0), 0.02);
      assertEquals(1, state().getParamDouble(0x04000000, 1), 0.02);
      assertEquals(4, state().getParamDouble(0x04000001, 0), 0.02);
      assertEquals(5, state().getParamDouble(0x04000001, 1), 0.02);
   }

   /** Job 15: the tool table shows the configuration's tool 2 and a length typed in reaches G43. */
   @Test
   @Order(5)
   void toolLengthReachesTheNextRun() throws Exception
   {
      click("Tool Setup");
      assertEquals("3.175", after("2", JTextField.class, 0).getText());
      assertEquals("null", run("G43 H0 G53 G0 Z0\nG0 Z0"));
      double z = machine()[2];
      edit(after("2", JTextField.class, 1), "5");
      assertEquals(5.0, state().getParamDouble(0x40000001, 1));
      assertEquals("null", run("G43 H2 G0 Z0"));
      assertEquals(z + 5, machine()[2], 1e-3);
      edit(after("2", JTextField.class, 1), "five");
      assertEquals(5.0, state().getParamDouble(0x40000001, 1));
      assertEquals("null", run("G43 H0"));

      // an edit redraws the length under Coordinates once, however often the tool changed
      click("Coordinates");
      AtomicInteger redrawn = new AtomicInteger();
      after("Length:", JTextField.class, 0).getDocument().addUndoableEditListener(e -> redrawn.incrementAndGet());
      click("Tool Setup");
      edit(after("2", JTextField.class, 1), "6");
      assertEquals(2, redrawn.get()); // the old text out, the new one in
      edit(after("2", JTextField.class, 1), "5");
   }

   /** Job 16: refused steps and motors keep the old values; limits switched on stop the next run. */
   @Test
   @Order(6)
   void axisSetupRefusesBadValuesAndLimitsTheNextRun() throws Exception
   {
      click("Axis Setup");
      click("X-Axis");
      edit(after("Steps/mm:", JTextField.class, 0), "-400");
      assertTrue(shows("Value must be greater than zero"));
      assertEquals(400.0, state().getParamDouble(0x80000002, 0));

      JComboBox<?> master = after("Master Motor:", JComboBox.class, 0);
      onEdt(() -> { master.setSelectedIndex(1); return null; });
      assertTrue(shows("Motor 1 is used by axis Y"));
      assertEquals(0, state().getParamInt(0x8000000A, 0));
      assertEquals(tr("Motor 0"), master.getSelectedItem());

      click("Limits enabled");
      edit(after("Max:", JTextField.class, 0), "50");
      assertEquals("Toolpath out of limits on X axis", run("G53 G0 X60"));
      click("Limits enabled");
      assertEquals("null", run("G53 G0 X60"));

      // a rotary axis stays in degrees with the length unit in inches
      state().setParam(15141, 25.4);
      click("A-Axis");
      assertEquals(state().getParamDouble(0x80000002, 3), Double.parseDouble(after("Steps/deg:", JTextField.class, 0).getText()));
      edit(after("Max:", JTextField.class, 0), "90");
      assertEquals(90.0, state().getParamDouble(0x80000007, 3));
      state().setParam(15141, 1.0);

      // a master motor the controller lacks (SIMU has motors 0..3) is refused at the next line
      // typed; the compiler goes on, so a valid motor runs it
      click("Axis ON");
      JComboBox<?> rotary = after("Master Motor:", JComboBox.class, 0);
      JTextField mdi = (JTextField) Main.m_Main.m_StatusPanel.m_TextField;
      onEdt(() -> { rotary.setSelectedIndex(4); return null; });
      edit(mdi, "G0 A45");
      assertTrue(shows("A axis uses motor 4 but the controller has motors 0..3"));
      onEdt(() -> { rotary.setSelectedIndex(3); return null; });
      edit(mdi, "G0 A45");
      MachController mc = Main.m_Main.m_MachController;
      await(20000, () -> mc.axisPositionFromMotorPosition(mc.getMotorPosition())[3] == 45);
      onEdt(() -> { rotary.setSelectedIndex(6); return null; });
      click("Axis ON");

      // B, axis 4, on motor 3 of the 4 reads back
      click("B-Axis");
      click("Axis ON");
      JComboBox<?> b = after("Master Motor:", JComboBox.class, 0);
      onEdt(() -> { b.setSelectedIndex(3); return null; });
      edit(mdi, "G0 B30");
      await(20000, () -> mc.axisPositionFromMotorPosition(mc.getMotorPosition())[4] == 30);
      onEdt(() -> { b.setSelectedIndex(6); return null; });
      click("Axis ON");
   }

   /** Job 17: every page of Mach Setup, an edit of each kind, and the motor test on SIMU. */
   @Test
   @Order(7)
   void machSetupPagesAndTheMotorTest() throws Exception
   {
      click("Mach Setup");
      String[] pages = { "Screen", "User Interface", "Options", "G-code options", "Motion", "Motion Limits", "I/O", "Probe Input",
         "Shortcuts", "Shortcuts", "Test", "Motor Test", "Controller", "Logging", "Info", "System Info" };
      for (int i = 0; i < pages.length; i += 2)
      {
         click(pages[i]);
         assertNotNull(frame(pages[i + 1]), pages[i]);
      }
      assertTrue(shows("!" + Main.m_VersionString));

      click("Motion");
      edit(after("Max Velocity:", JTextField.class, 0), "-5");
      assertTrue(shows("Value must be greater than zero"));
      edit(after("Max Velocity:", JTextField.class, 0), "40");
      assertEquals(40.0, state().getParamDouble(15149));

      click("Shortcuts");
      onEdt(() -> { button("Set", null).doClick(); return null; });
      Main.m_ShortCutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "CTRL R");
      assertTrue(shows("CTRL R"));

      click("Test");
      double x = machine()[0];
      click(" TEST ");
      answer("Confirm Test Run", "Yes");
      await(20000, () -> Math.abs(machine()[0] - x) > 1);
      assertEquals(MachiningState.TEST_START, state().getMachiningState());
      click("STOP");
      await(20000, () -> state().getMachiningState() == MachiningState.STOPPED);
      // a test run to its end stops there
      await(20000, () -> Main.m_Main.m_MachController.getMotorController().isIdle(0));
      click(" TEST ");
      await(5000, () -> state().getMachiningState() == MachiningState.TEST_START);
      await(60000, () -> state().getMachiningState() == MachiningState.STOPPED);
   }

   /** Job 19: with the keyboard on, a click into the command line opens it and its keys type there. */
   @Test
   @Order(8)
   void onScreenKeyboardTypesIntoTheClickedField() throws Exception
   {
      click("Mach Setup");
      click("Options");
      click("Enable Keyboard");
      assertTrue(state().getParamBoolean(15222));
      JTextField command = (JTextField) Main.m_Main.m_StatusPanel.m_TextField;
      onEdt(() -> { command.dispatchEvent(new MouseEvent(command, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)); return null; });
      await(5000, () -> button("ENTER", null) != null);
      Thread.sleep(200);
      for (char key : "G0X1".toCharArray())
      {
         click(String.valueOf(key));
      }
      assertTrue(showing(JTextField.class, null).stream().anyMatch(f -> "G0X1".equals(f.getText())));
      click("ENTER");
      await(20000, () -> Math.abs(local(machine())[0] - 1) < 1e-3);
      click("Enable Keyboard");
   }

   /** Saved by Save (with what the tests changed and the old file's values), read back as at a start. */
   @Test
   @Order(9)
   void savedConfigurationIsReadBack() throws Exception
   {
      click("Save");
      answer("Save configuration", "Yes");
      Path config = m_Home.resolve("OblaDex/OblaDex-Mach-Config.ecnc2");
      await(5000, () -> Files.exists(config));
      MachState read = new MachState("READ", true);
      Method reader = Main.class.getDeclaredMethod("readConfigFile", MachState.class, String.class, String.class);
      reader.setAccessible(true);
      reader.invoke(null, read, config.toString(), null);
      assertEquals("Russian", read.getParamString(15299));
      assertEquals(300, read.getParamInt(15215)); // the split as it was restored
      assertEquals(3.175, read.getParamDouble(0x40000000, 1));
      assertEquals(5.0, read.getParamDouble(0x40000001, 1));
      assertEquals(40.0, read.getParamDouble(15149));
      assertEquals(state().getParamDouble(0x04000001, 1), read.getParamDouble(0x04000001, 1));
   }
}
