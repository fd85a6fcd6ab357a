package brivatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obladex.plugin.ConnectionState;

import obladex.Main;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;

import org.junit.jupiter.api.Test;

class BrivaTroCommTest
{
    private static ConnectionState request(BrivaTroMotorController controller, ConnectionState state, ConnectionState awaited) throws InterruptedException
    {
        controller.setConnectionState(state);
        for (long end = System.currentTimeMillis() + 5000; controller.getConnectionState() != awaited && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        return controller.getConnectionState();
    }

    private static int[] run(BrivaTroMotorController controller) throws Exception
    {
        controller.startRunning();
        for (int i = 1; i <= 50; i++)
        {
            controller.queueMove(new int[] { 20 * i, -10 * i, 5 * i, 0, 0, 0 });
        }
        controller.flush();
        controller.stopRunning();
        return controller.getMotorPosition();
    }

    /** Job 20: MACH reaches the stand-in board through BrivaTroComm and moves as on SIMU. */
    @Test
    void machOnTheStandInBoardAnswersLikeTheSimulator() throws Exception
    {
        Main.m_ToadCommLogger = new ToadCommLogger(null);
        BrivaTroMotorController controller = new BrivaTroMotorController(6, new BrivaTroComm(), new MachState("TEST", true), null, Main.m_ToadCommLogger);
        assertEquals(ConnectionState.DEVICE_NOT_FOUND, request(controller, ConnectionState.CONNECTED, ConnectionState.DEVICE_NOT_FOUND));

        System.setProperty("purejavahidapi.standins", "toad");
        try
        {
            assertEquals(ConnectionState.CONNECTED, request(controller, ConnectionState.CONNECTED, ConnectionState.CONNECTED));
            String version = controller.getVersion();
            int[] mach = run(controller);
            assertArrayEquals(new int[] { 1000, -500, 250, 0 }, mach);

            assertEquals(ConnectionState.SIMULATION, request(controller, ConnectionState.SIMULATION, ConnectionState.SIMULATION));
            assertEquals(version, controller.getVersion());
            assertArrayEquals(mach, run(controller));
        }
        finally
        {
            controller.setConnectionState(ConnectionState.SHUTDOWN);
            System.clearProperty("purejavahidapi.standins");
        }
    }

    /** Job 24: a board that answers access denied is reported as such, which leads to the udev offer. */
    @Test
    void accessDeniedIsReported()
    {
        System.setProperty("purejavahidapi.standins", "toad");
        System.setProperty("purejavahidapi.standins.denied", "toad");
        try
        {
            BrivaTroComm comm = new BrivaTroComm();
            assertEquals(ConnectionState.ACCESS_DENIED, comm.tryToOpenDevice());
            assertTrue(comm.getAccessDenied());
        }
        finally
        {
            System.clearProperty("purejavahidapi.standins");
            System.clearProperty("purejavahidapi.standins.denied");
        }
    }
}
