package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivatro.BrivaTroComm;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import motorcontrol.MachController;
import motorcontrol.MachiningState;
import swing.SwingWidgetFactory;

/**
 * The machining controls of the main window on SIMU, used the way a user does: clicks and keys
 * posted to the window, the status line read back.
 */
class MachiningControlTest
{
    private static final int STEPS = 400; // steps per mm, the default step ratio

    @TempDir
    static Path m_Home;
    private static String m_UserHome;
    private static MachState m_State;
    private static MachController m_Mc;

    @BeforeAll
    static void startOnSimu() throws Exception
    {
        m_UserHome = System.getProperty("user.home");
        System.setProperty("user.home", m_Home.toString());
        m_State = new MachState("MACHCONTROLLER", true);
        Method shortcuts = Main.class.getDeclaredMethod("setupShortcutListeners");
        shortcuts.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            UWKit.m_Factory = new SwingWidgetFactory(0, null);
            new Main(m_State, false, new Joystick(), m_Home.toString(), m_Home.resolve("config.ecnc2").toString(), new BrivaTroComm());
            new MainWindow(Main.m_Main);
            UWKit.m_Factory.setRootWidget(Main.m_MainWindow.getLayout());
            UWKit.m_Factory.realize();
            try
            {
                shortcuts.invoke(null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
            Main.m_Main.start();
        });
        m_Mc = Main.m_Main.m_MachController;
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SIMULATION);
        Main.m_Main.load(program("main.nc", "G21 G90 G17", "G0 X0 Y0", "G1 X20 F1200", "M1", "G1 Y10", "G0 X0 Y0", "M30").toString());
        await(() -> m_Mc.getLoadedMachCode() != null && !Main.m_Main.m_Compiler.isCompiling());
    }

    @AfterAll
    static void shutDown() throws Exception
    {
        click("SIMU");
        System.setProperty("user.home", m_UserHome);
    }

    @BeforeEach
    void stopped() throws Exception
    {
        if (m_Mc.getMachiningState() != MachiningState.STOPPED)
        {
            click("STOP");
        }
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED);
        m_State.setParam(15168, 0);
    }

    // ------------------------------------------------------------------ the jobs

    /** Job 6: Enter activates the command line; a typed line runs, a bad one shows its error. */
    @Test
    void commandLineRunsATypedLine() throws Exception
    {
        JTextField field = (JTextField) Main.m_Main.m_StatusPanel.m_TextField;
        key(KeyEvent.VK_ENTER, 0);
        await(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == field);
        type(field, "G0 X10 Y5");
        await(() -> "Done.".equals(status()));
        assertEquals(10, local(0), 1e-9);
        assertEquals(5, local(1), 1e-9);
        assertEquals("10.000", ((JTextField) buttons("ZERO").get(0).getParent().getComponent(2)).getText());

        mdi("G999");
        await(() -> status().startsWith("Unknown code G999"));
        assertEquals("Unknown code G999 in file 'anonymous' on line 1", status());

        // a probe that does not trip leaves its error, not "Done."
        mdi("G0 X-30 Y30 Z0");
        await(() -> "Done.".equals(status()));
        mdi("G31 X-40 F300");
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED && status().startsWith("Probe failed to trip"));
        Thread.sleep(300);
        assertEquals("Probe failed to trip, on file 'anonymous' line 1", status());

        // a line refused at its start leaves the program loaded: RUN runs the program, not the line
        m_State.setParam(15168, 7); // MANUAL jog mode
        mdi("G0 X2 Y2");
        await(() -> status().startsWith("In MANUAL Jog mode"));
        m_State.setParam(15168, 0);
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED && status().startsWith("Machining stopped"));
        assertEquals(0, local(0), 1e-9);
        assertEquals(0, local(1), 1e-9);

        // a line typed while a program runs is refused
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.RUNNING);
        enter(field.getParent(), 3, "G0 X0");
        await(() -> "System is RUNing".equals(status()));
    }

    /** Job 7: SIMU off dashes a DRO once it is redrawn; SIMU on again, at the same place, shows it. */
    @Test
    void simuOffAndOnAgainShowsThePosition() throws Exception
    {
        JTextField dro = (JTextField) buttons("ZERO").get(0).getParent().getComponent(2);
        mdi("G53 G0 X0 Y0 Z0"); // where SIMU starts its motors
        await(() -> "Done.".equals(status()) && Math.abs(Double.parseDouble(dro.getText()) - local(0)) < 5e-4);
        String shown = dro.getText();
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SHUTDOWN);
        enter(dro.getParent(), 2, "5"); // refused, redrawn
        await(() -> dro.getText().contains("---"));
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SIMULATION && shown.equals(dro.getText()));
    }

    /** Job 8: after a run that ends away from 0, SIMU off and on recompiles, so RUN starts from the reset position. */
    @Test
    void runAfterReconnectionStartsFromTheResetPosition() throws Exception
    {
        open(program("up.nc", "G21 G90", "G53 G0 Z5", "G53 G0 X20 Y8", "M30"));
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED && firstMove()[0] == 20); // compiled from the end
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SHUTDOWN);
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SIMULATION && firstMove()[0] == 0);
        click("RUN");
        await(() -> motor(2) > 2 * STEPS);
        assertEquals(0, motor(0));
        assertEquals(0, motor(1));
        open(m_Home.resolve("main.nc"));
    }

    /** Job 8: RUN, HOLD and resume, M1, STEP, REVERSE, STOP, a refused start, progress, the end. */
    @Test
    void runHoldStepReverseStop() throws Exception
    {
        mdi("G0 X0 Y0");
        await(() -> "Done.".equals(status()));

        m_State.setParam(MachState.MOTOR_MASTER_MOTOR_OFFSET, 0, -1);
        click("RUN");
        await(() -> status().contains("master motor"));
        assertEquals("X axis is ON but has no master motor, see Axis Setup", status());
        m_State.setParam(MachState.MOTOR_MASTER_MOTOR_OFFSET, 0, 0);

        m_State.setParam(15166, true);
        click("RUN");
        await(() -> local(0) > 5);
        click("HOLD");
        await(() -> m_Mc.getMachiningState() == MachiningState.PAUSED);
        double held = local(0);
        assertTrue(held > 5 && held < 20, "held at " + held);
        click("RUN");
        await(() -> status().startsWith("Warning Spindle not ON"));
        click("RUN");
        // M1 with 15166 on stops after G1 X20, to go on at line 5
        await(() -> m_Mc.getMachiningState() == MachiningState.PAUSED && local(0) == 20);
        assertEquals(5, line());
        assertTrue(machinedPoints() > 0, "progress drawn on the toolpath");

        click("STEP");
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.PAUSED && local(1) == 10);
        assertEquals(6, line());
        assertEquals(20, local(0), 1e-9);

        // backwards, up to the M1 again
        click("STEP");
        click("REVERSE");
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.PAUSED && local(1) == 0);
        assertEquals(20, local(0), 1e-9);
        click("REVERSE");

        click("STOP");
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED);
        m_State.setParam(15166, false);
        click("RUN");
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED && status().startsWith("Machining stopped"));
        assertEquals(0, local(0), 1e-9);
        assertEquals(0, local(1), 1e-9);
    }

    /** Job 7: SIMU switched off while a program runs stops the run and says why. */
    @Test
    void simuOffDuringARunStopsIt() throws Exception
    {
        AtomicReference<String> error = new AtomicReference<>();
        mdi("G0 X0 Y0");
        await(() -> "Done.".equals(status()));
        edt(() -> { m_Mc.startCycle(e -> error.set("" + e)); return null; }); // RUN, reporting how the run ended
        await(() -> local(0) > 2);
        click("SIMU");
        await(() -> error.get() != null);
        assertEquals("Motor controller not connected", error.get());
        click("SIMU");
        await(() -> m_Mc.getConnectionState() == ConnectionState.SIMULATION);
        mdi("G0 X0 Y0"); // the moves left of the stopped run do not come after it
        await(() -> "Done.".equals(status()));
        assertEquals(0, local(0), 1e-9);
    }

    /** Job 8: Ctrl+Alt+click on RUN (AUTO RUN) starts the program again at its end; HOLD ends it. */
    @Test
    void autoRunStartsTheProgramAgain() throws Exception
    {
        click(button("RUN"), InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
        await(() -> local(1) > 5);
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED);
        await(() -> local(0) > 5);
        assertEquals(MachiningState.RUNNING, m_Mc.getMachiningState());
        click("HOLD");
        await(() -> m_Mc.getMachiningState() == MachiningState.PAUSED);
        Thread.sleep(500);
        assertEquals(MachiningState.PAUSED, m_Mc.getMachiningState());
    }

    /** Job 9: the jog buttons in every jog mode and the jog keys. */
    @Test
    void jogButtonsAndKeys() throws Exception
    {
        int[] steps = { 400, 40, 4, 1 };
        String[] modes = { "x1000", "x100", "x10", "x0" };
        for (int i = 0; i < modes.length; i++)
        {
            click(modes[i]);
            int x = motor(0);
            int target = x + steps[i];
            click("+X");
            await(() -> m_Mc.getMotorController().isIdle(0) && motor(0) == target);
        }
        click("SLOW");
        int slow = jog(button("-X"));
        click("FAST");
        int fast = jog(button("-X"));
        assertTrue(slow < 0 && fast < 3 * slow, "slow " + slow + ", fast " + fast);

        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        int y = motor(1);
        key(KeyEvent.VK_UP, 0);
        Thread.sleep(200);
        key(KeyEvent.VK_UP, -1);
        await(() -> m_Mc.getMotorController().isIdle(1));
        assertTrue(motor(1) > y);

        // SHIFT let go before the arrow: the Z jog still stops
        int z = motor(2);
        key(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        Thread.sleep(200);
        key(KeyEvent.VK_SHIFT, -1);
        key(KeyEvent.VK_UP, -1);
        await(() -> m_Mc.getMotorController().isIdle(2));
        assertTrue(motor(2) > z && motor(2) < z + 10 * STEPS, "Z jogged " + (motor(2) - z) + " steps");

        click("MANUAL");
        click("+X");
        await(() -> status().startsWith("In MANUAL mode"));
    }

    /** Job 10: HOME, G28.1, ZERO, a typed DRO value, safe Z, XY origin. */
    @Test
    void homeZeroDroSafeZAndOrigin() throws Exception
    {
        m_State.setParam(MachState.MOTOR_HOME_POSITION_OFFSET, 0, 5.0);
        click(buttons("HOME").get(0));
        await(() -> !m_Mc.isHoming(0) && m_Mc.getMotorController().isIdle(0) && motor(0) == 5 * STEPS);
        m_State.setParam(MachState.MOTOR_HOME_POSITION_OFFSET, 1, -2.0);
        mdi("G28.1 Y0");
        await(() -> "Done.".equals(status()) && motor(1) == -2 * STEPS);
        // Y on motor 3: G28.1 homes that motor
        m_State.setParam(MachState.MOTOR_MASTER_MOTOR_OFFSET, 1, 3);
        mdi("G28.1 Y0");
        await(() -> "Done.".equals(status()) && motor(3) == -2 * STEPS);
        m_State.setParam(MachState.MOTOR_MASTER_MOTOR_OFFSET, 1, 1);
        // Z without a home switch takes its home position where it stands
        m_State.setParam(MachState.MOTOR_HOME_POLARITY_OFFSET, 2, -1);
        m_State.setParam(MachState.MOTOR_HOME_POSITION_OFFSET, 2, 3.0);
        mdi("G28.1 Z0");
        await(() -> "Done.".equals(status()) && motor(2) == 3 * STEPS);
        m_State.setParam(MachState.MOTOR_HOME_POLARITY_OFFSET, 2, 1);
        m_State.setParam(MachState.MOTOR_HOME_POSITION_OFFSET, 2, 0.0);
        mdi("G0 X12 Y7 Z3");
        await(() -> "Done.".equals(status()));

        click(buttons("ZERO").get(1));
        await(() -> local(1) == 0);
        int g54 = MachState.getWorkOffsetBaseIndex(m_State.getParamInt(5220));
        assertEquals(m_State.getParamDouble(g54 + 1), machine(1), 1e-9);
        // the next compile starts from the new offset: G0 X0 Y0 of the program goes to the new zero
        await(() -> firstMove()[1] == machine(1) && m_Mc.getMachiningState() == MachiningState.STOPPED);

        enter(buttons("ZERO").get(2).getParent(), 2, "12.5");
        await(() -> local(2) == 12.5);
        assertEquals(machine(2) - 12.5, m_State.getParamDouble(g54 + 2), 1e-9);

        click("SAFE Z");
        await(() -> "Safe Z not set".equals(status()));
        m_State.setParam(15192, 20.0);
        click("SAFE Z");
        await(() -> m_Mc.getMotorController().isIdle(2) && motor(2) == 20 * STEPS);

        Main.m_MainWindow.gotoXYOrigin(); // the pendant's W-HOME
        await(() -> m_Mc.getMotorController().isIdle(0) && local(0) == 0 && local(1) == 0);

        // in inches (G20) the typed value is in inches
        mdi("G20");
        await(() -> "Done.".equals(status()));
        enter(buttons("ZERO").get(0).getParent(), 2, "1");
        await(() -> local(0) == 25.4);
        mdi("G21");
        await(() -> "Done.".equals(status()));
    }

    /** Job 11: spindle, its speed and override, coolant, feed override; auto-off at the end. */
    @Test
    void spindleCoolantAndFeedOverride() throws Exception
    {
        MotorController out = m_Mc.getMotorController();
        mdi("G0 X0");
        await(() -> "Done.".equals(status()));
        m_State.setParam(15127, 12000.0);
        click("SPINDLE");
        assertTrue(m_State.getParamBoolean(15126));
        assertTrue(out.getDigitalOutput(MachController.SPINDLE_FORWARD_OUTPUT));
        assertEquals(128, out.getAnalogOutput(MachController.SPEED_ANALOG_OUTPUT));
        click("+");
        assertTrue(m_State.getParamBoolean(15162));
        assertEquals(13000, m_State.getParamDouble(15161));
        click("+");
        assertEquals(149, out.getAnalogOutput(MachController.SPEED_ANALOG_OUTPUT));
        click(buttons("OVERRIDE").get(0));
        assertFalse(m_State.getParamBoolean(15162));
        assertEquals(128, out.getAnalogOutput(MachController.SPEED_ANALOG_OUTPUT));
        enter(buttons("OVERRIDE").get(0).getParent(), 1, "6000");
        assertTrue(m_State.getParamBoolean(15162));
        assertEquals(6000, m_State.getParamDouble(15161));

        click("COOLANT");
        assertTrue(m_State.getParamBoolean(15124));
        assertTrue(out.getDigitalOutput(MachController.COOLANT_OUTPUT));

        click(buttons("+").get(1));
        assertTrue(m_State.getParamBoolean(15131));
        assertEquals(1.1, m_State.getParamDouble(15132), 1e-9);
        enter(buttons("OVERRIDE").get(1).getParent(), 0, "50");
        assertEquals(0.5, m_State.getParamDouble(15132), 1e-9);
        long start = System.currentTimeMillis();
        mdi("G1 X10 F1200");
        await(() -> "Done.".equals(status()));
        assertTrue(System.currentTimeMillis() - start > 900, "10 mm at half of 20 mm/s");
        // the end of the run switched both off (15174, 15175)
        assertFalse(m_State.getParamBoolean(15126));
        assertFalse(out.getDigitalOutput(MachController.COOLANT_OUTPUT));

        click(buttons("OVERRIDE").get(1));
        assertFalse(m_State.getParamBoolean(15131));
        m_State.setParam(15174, false);
        click("SPINDLE");
        mdi("G0 X0");
        await(() -> "Done.".equals(status()));
        assertTrue(m_State.getParamBoolean(15126));
        click("SPINDLE");
        m_State.setParam(15174, true);
    }

    /** Job 12: F1..F8 run their G-code file; an unassigned one says so. */
    @Test
    void userButtonsRunTheirFile() throws Exception
    {
        m_State.setParam(15311, "");
        click("F2");
        await(() -> status().startsWith("User function F2"));
        assertEquals("User function F2 not set, press long to set", status());

        // what a long press on F2 stores
        m_State.setParam(15311, program("f2.nc", "G0 X3 Y4").toString());
        click("F2");
        await(() -> "Done.".equals(status()) && local(0) == 3);
        assertEquals(4, local(1), 1e-9);

        m_State.setParam(15317, program("f8.nc", "G0 X8").toString());
        key(KeyEvent.VK_F8, 0);
        key(KeyEvent.VK_F8, -1);
        await(() -> "Done.".equals(status()) && local(0) == 8);
    }

    // ------------------------------------------------------------------ helpers

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for the condition; fails when it does not come. */
    private static void await(Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); )
        {
            assertTrue(System.currentTimeMillis() < end, "timed out; status " + status() + ", " + m_Mc.getMachiningState());
            Thread.sleep(20);
        }
    }

    private static <T> T edt(Callable<T> c) throws Exception
    {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result[0] = c.call();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static Path program(String name, String... lines) throws Exception
    {
        return Files.write(m_Home.resolve(name), String.join("\n", lines).getBytes());
    }

    /** Opens file in the editor and waits until the controller holds its code. */
    private static void open(Path file) throws Exception
    {
        Main.m_Main.load(file.toString());
        await(() -> {
            Machcode mc = m_Mc.getLoadedMachCode();
            while (mc.m_FilePos == null)
            {
                mc = mc.m_Next;
            }
            return file.getFileName().toString().equals(mc.m_FilePos.getFileName());
        });
    }

    private static List<AbstractButton> buttons(String text) throws Exception
    {
        return edt(() -> {
            List<AbstractButton> found = new ArrayList<>();
            collect(SwingWidgetFactory.m_Window, text, found);
            return found;
        });
    }

    private static void collect(Container c, String text, List<AbstractButton> found)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && child.isShowing() && text.equals(((AbstractButton) child).getText()))
            {
                found.add((AbstractButton) child);
            }
            if (child instanceof Container)
            {
                collect((Container) child, text, found);
            }
        }
    }

    private static AbstractButton button(String text) throws Exception
    {
        return buttons(text).get(0);
    }

    private static void post(Component source, int id, int modifiers)
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(source, id, System.currentTimeMillis(),
                modifiers, source.getWidth() / 2, source.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
    }

    /** A mouse click with the modifier keys held; returns once the click is handled. */
    private static void click(AbstractButton b, int modifiers) throws Exception
    {
        post(b, MouseEvent.MOUSE_PRESSED, modifiers | InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(50);
        post(b, MouseEvent.MOUSE_RELEASED, modifiers);
        EventQueue.invokeAndWait(() -> { });
    }

    private static void click(AbstractButton b) throws Exception
    {
        click(b, 0);
    }

    private static void click(String text) throws Exception
    {
        click(button(text));
    }

    /** Holds a jog button for 300 ms; returns the steps the X motor made. */
    private static int jog(AbstractButton b) throws Exception
    {
        int x = motor(0);
        post(b, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
        post(b, MouseEvent.MOUSE_RELEASED, 0);
        Thread.sleep(100);
        await(() -> m_Mc.getMotorController().isIdle(0));
        return motor(0) - x;
    }

    /** A key going down with the modifiers held, or with modifiers -1 coming up with none. */
    private static void key(int code, int modifiers) throws Exception
    {
        Component to = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(to != null ? to : SwingWidgetFactory.m_Window,
                modifiers < 0 ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED, System.currentTimeMillis(), Math.max(modifiers, 0),
                code, KeyEvent.CHAR_UNDEFINED));
        EventQueue.invokeAndWait(() -> { });
    }

    /** Types text into the focused field and presses Enter. */
    private static void type(JTextField field, String text) throws Exception
    {
        for (char c : text.toCharArray())
        {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(field, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        }
        key(KeyEvent.VK_ENTER, 0);
    }

    /** Runs a line from the command line once the machine is stopped, with no "Done." shown. */
    private static void mdi(String line) throws Exception
    {
        await(() -> m_Mc.getMachiningState() == MachiningState.STOPPED);
        Main.m_Main.m_StatusPanel.setButtonError("");
        await(() -> !"Done.".equals(status()));
        enter((Container) Main.m_Main.m_StatusPanel.getLayout(), 3, line);
    }

    /** The message line of the status panel. */
    private static String status() throws Exception
    {
        return edt(() -> ((JLabel) ((Container) Main.m_Main.m_StatusPanel.getLayout()).getComponent(0)).getText());
    }

    /** Enters text into the text field at index i of panel. */
    private static void enter(Container panel, int i, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = (JTextField) panel.getComponent(i);
            field.setText(text);
            field.postActionEvent();
        });
    }

    private static int motor(int axis)
    {
        return m_Mc.getMotorPosition()[axis];
    }

    private static double machine(int axis)
    {
        return m_Mc.axisPositionFromMotorPosition(m_Mc.getMotorPosition())[axis];
    }

    private static double local(int axis)
    {
        return Math.round(m_State.axisToLocal(m_Mc.axisPositionFromMotorPosition(m_Mc.getMotorPosition()))[axis] * 1e6) / 1e6;
    }

    private static int line()
    {
        return m_Mc.getCurrentMachCodeFilePos().getLineNo();
    }

    private static double[] firstMove()
    {
        Machcode mc = m_Mc.getLoadedMachCode();
        while (mc.m_Type != Machcode.SegmentType.MOVE_LINEAR)
        {
            mc = mc.m_Next;
        }
        return mc.getPosition();
    }

    private static int machinedPoints() throws Exception
    {
        Object path = field(Main.m_Main.m_ToolpathDisplayPanel, "m_MachinedToolPath");
        return (Integer) field(path, "m_VertexCount");
    }

    private static Object field(Object o, String name) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
