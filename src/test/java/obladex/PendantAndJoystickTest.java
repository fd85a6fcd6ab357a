/*
 * Constructs Main directly on the event dispatch thread, with a prepared MachState that binds
 * actions to inputs, and marks the controller connected. Each test writes a file of input reports
 * and adds it to the purejavahidapi.standins property as a whb04b or joystick entry. Both tests
 * use the same static MachState: each clears parameter 15131, waits for it to turn true, and then
 * checks feed override parameter 15132. After all tests, user.home is restored and the property is
 * cleared.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brivatro.BrivaTroComm;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swing.SwingWidgetFactory;

/**
 * The program's Main on MACH with the stand-in board; a stand-in pendant and joystick fed with
 * input reports.
 */
class PendantAndJoystickTest
{
    @TempDir
    static Path m_Home;
    private static String m_UserHome;
    private static MachState m_State;

    /**
     * Unlike the other tests' helper, this one does not assert. Each caller checks the result
     * itself afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(50);
        }
    }

    private static Path reports(String name, String... lines) throws Exception
    {
        // The report lines are joined with newlines and written into the temporary home, and the
        // file's path is returned for the property value.
        return Files.write(m_Home.resolve(name), String.join("\n", lines).getBytes());
    }

    @BeforeAll
    static void startOnMach() throws Exception
    {
        m_UserHome = System.getProperty("user.home");
        System.setProperty("user.home", m_Home.toString());
        m_State = new MachState("MACHCONTROLLER", true);
        // Each binding text pairs an action with an input in consecutive slots from MASK_SHORTCUT.
        // For example, FEED OVERRIDE+ goes with MPG RESET, and the third slot is left empty.
        m_State.setParam(MachParam.MASK_SHORTCUT, "FEED OVERRIDE+=MPG RESET");
        m_State.setParam(MachParam.MASK_SHORTCUT + 1, "FEED OVERRIDE-=BUTTON 3");
        m_State.setParam(MachParam.MASK_SHORTCUT + 2, "");
        System.setProperty("purejavahidapi.standins", "toad");
        SwingUtilities.invokeAndWait(() -> {
            // The widget factory is set before Main is constructed, inside the same event-thread
            // task.
            UWKit.m_Factory = new SwingWidgetFactory(0, null);
            new Main(m_State, false, new Joystick(), m_Home.toString(), m_Home.resolve("config.ecnc2").toString(), new BrivaTroComm());
        });
        Main.m_Main.m_MachController.setConnectionState(ConnectionState.CONNECTED);
        // The connection state is awaited before it is asserted, because await itself never fails.
        await(() -> Main.m_Main.m_MachController.getConnectionState() == ConnectionState.CONNECTED);
        assertEquals(ConnectionState.CONNECTED, Main.m_Main.m_MachController.getConnectionState());
    }

    @AfterAll
    static void restore()
    {
        System.setProperty("user.home", m_UserHome);
        System.clearProperty("purejavahidapi.standins");
    }

    /** Job 21: the WHB04B selects X, its wheel jogs X, a button runs the action bound to it. */
    @Test
    void pendantJogsTheSelectedAxisAndReachesAShortcut() throws Exception
    {
        // The expected motor change is five wheel counts times element 0 of that parameter.
        int steps = 5 * (int) m_State.getParamDouble(-2147483646, 0);
        int x = Main.m_Main.m_MachController.getMotorPosition()[0];
        // Cleared, so that it turning true marks the bound shortcut having run.
        m_State.setParam(15131, false);
        // X selected, step knob 1 unit per count, wheel +5; then RESET pressed and released
        Path file = reports("pendant.txt", "04 00 00 00 10 11 05 00", "wait 200", "04 00 01 00 10 11 00 00", "04 00 00 00 10 11 00 00");
        // The property is changed after startup, so the pendant is picked up while the program is
        // already running. The await below then waits for both the jog and the shortcut.
        System.setProperty("purejavahidapi.standins", "toad,whb04b=" + file);

        await(() -> Main.m_Main.m_MachController.getMotorPosition()[0] == x + steps && m_State.getParamBoolean(15131));
        assertEquals(x + steps, Main.m_Main.m_MachController.getMotorPosition()[0]);
        assertEquals(1.1, m_State.getParamDouble(15132), "feed override stepped up");
    }

    /** Job 22: a joystick button runs the action bound to it. */
    @Test
    void joystickButtonReachesTheShortcutManager() throws Exception
    {
        m_State.setParam(15131, false);
        // button 3 pressed and released
        Path file = reports("joystick.txt", "wait 500", "00 00 00 00 80 80 40 00 00", "00 00 00 00 80 80 00 00 00");
        System.setProperty("purejavahidapi.standins", "toad,joystick=" + file);
        // The joystick is fetched again after the property changes. The private
        // setupShortcutListeners is then invoked reflectively on the event thread, so the
        // listeners attach to the new device.
        Main.m_Joystick = Main.getJoystick();
        Method setup = Main.class.getDeclaredMethod("setupShortcutListeners");
        setup.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                setup.invoke(null);
            }
            catch (ReflectiveOperationException e)
            {
                // The lambda cannot throw the checked exception, so it is rethrown unchecked and
                // still fails invokeAndWait.
                throw new IllegalStateException(e);
            }
        });

        await(() -> m_State.getParamBoolean(15131));
        assertEquals(0.9, m_State.getParamDouble(15132), "feed override stepped down");
    }
}
