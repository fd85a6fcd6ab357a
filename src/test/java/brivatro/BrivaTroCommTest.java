/*
 * Drives a BrivaTroMotorController over a BrivaTroComm through connection states, queued moves and
 * shutdown. Connection changes are requested and then polled until they show, because the
 * controller reports them later. Each test builds its own controller after putting a fresh logger
 * into the static Main.m_ToadCommLogger. System properties set by a test are cleared in finally
 * blocks, so they do not leak into the next test.
 */
package brivatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obladex.plugin.ConnectionState;

import obladex.Main;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class BrivaTroCommTest
{
    /**
     * Requests a state, then polls every 20 ms for up to 5 s until the awaited state shows. It
     * returns the state that holds at the end, so the caller's assertion reports the actual state
     * on a timeout. The awaited state may differ from the requested one: asking for CONNECTED with
     * no board ends in DEVICE_NOT_FOUND.
     */
    private static ConnectionState request(BrivaTroMotorController controller, ConnectionState state, ConnectionState awaited) throws InterruptedException
    {
        controller.setConnectionState(state);
        for (long end = System.currentTimeMillis() + 5000; controller.getConnectionState() != awaited && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        return controller.getConnectionState();
    }

    /**
     * Queues 50 moves and returns the motor positions after flush and stopRunning. The callers
     * compare the result with the last target, so the moves must be done by then.
     */
    private static int[] run(BrivaTroMotorController controller) throws Exception
    {
        controller.startRunning();
        for (int i = 1; i <= 50; i++)
        {
            // The last move, i = 50, targets 1000, -500 and 250 on the first three motors.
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
        // Without the property below, a connection attempt finds no device.
        assertEquals(ConnectionState.DEVICE_NOT_FOUND, request(controller, ConnectionState.CONNECTED, ConnectionState.DEVICE_NOT_FOUND));

        System.setProperty("purejavahidapi.standins", "toad");
        try
        {
            assertEquals(ConnectionState.CONNECTED, request(controller, ConnectionState.CONNECTED, ConnectionState.CONNECTED));
            String version = controller.getVersion();
            int[] mach = run(controller);
            // Only four positions are expected, although the controller was built for six motors.
            assertArrayEquals(new int[] { 1000, -500, 250, 0 }, mach);

            // Switching to SIMULATION must keep the reported version and end the same moves at the
            // same positions.
            assertEquals(ConnectionState.SIMULATION, request(controller, ConnectionState.SIMULATION, ConnectionState.SIMULATION));
            assertEquals(version, controller.getVersion());
            assertArrayEquals(mach, run(controller));
        }
        finally
        {
            // Shut down here even when an assertion failed, so the connection does not outlive the
            // test.
            controller.setConnectionState(ConnectionState.SHUTDOWN);
            System.clearProperty("purejavahidapi.standins");
        }
    }

    /** Job 10 on a board with more motors than the controller drives: a motor takes a set position. */
    @Test
    void boardWithMoreMotorsThanDriven() throws Exception
    {
        Main.m_ToadCommLogger = new ToadCommLogger(null);
        BrivaTroMotorController controller = new BrivaTroMotorController(3, new BrivaTroComm(), new MachState("TEST", true), null, Main.m_ToadCommLogger);
        try
        {
            request(controller, ConnectionState.SIMULATION, ConnectionState.SIMULATION);
            // setPosition is applied later, so motor 0 is polled until it reads 1234.
            controller.setPosition(0, 1234);
            for (long end = System.currentTimeMillis() + 5000; controller.getMotorPosition()[0] != 1234 && System.currentTimeMillis() < end; )
            {
                Thread.sleep(20);
            }
            // The array has three entries, one for each motor the controller drives.
            assertArrayEquals(new int[] { 1234, 0, 0 }, controller.getMotorPosition());
        }
        finally
        {
            controller.setConnectionState(ConnectionState.SHUTDOWN);
        }
    }

    /** Job 7: callers waiting on a full move queue or on its end are let go when the connection ends. */
    @Test
    void waitingCallersAreReleasedOnShutdown() throws Exception
    {
        Main.m_ToadCommLogger = new ToadCommLogger(null);
        BrivaTroMotorController controller = new BrivaTroMotorController(6, new BrivaTroComm(), new MachState("TEST", true), null, Main.m_ToadCommLogger);
        request(controller, ConnectionState.SIMULATION, ConnectionState.SIMULATION);
        controller.startRunning();
        // The loop never ends on its own, so only an exception from queueMove can end this thread.
        Thread feeder = new Thread(() -> {
            try
            {
                for (int i = 1; ; i++)
                {
                    controller.queueMove(new int[] { 30000 * i, 0, 0, 0, 0, 0 });
                }
            }
            catch (Exception e)
            {
            }
        });
        feeder.start();
        Thread.sleep(1000);
        // After a second of feeding, the thread is still alive because it is blocked on the full
        // queue.
        assertTrue(feeder.isAlive(), "waits on the full queue");
        request(controller, ConnectionState.SHUTDOWN, ConnectionState.SHUTDOWN);
        feeder.join(2000);
        // Shutdown must release the blocked queueMove within 2 s.
        assertFalse(feeder.isAlive());
        // After shutdown, flush must return instead of waiting for the queue to drain.
        assertTimeoutPreemptively(Duration.ofSeconds(2), controller::flush);
    }

    /** Job 24: a board that answers access denied is reported as such, which leads to the udev offer. */
    @Test
    void accessDeniedIsReported()
    {
        System.setProperty("purejavahidapi.standins", "toad");
        System.setProperty("purejavahidapi.standins.denied", "toad");
        try
        {
            // A bare comm without a controller is enough to check how the open attempt is
            // reported.
            BrivaTroComm comm = new BrivaTroComm();
            assertEquals(ConnectionState.ACCESS_DENIED, comm.tryToOpenDevice());
            // The refusal is kept on the comm as well as returned by tryToOpenDevice.
            assertTrue(comm.getAccessDenied());
        }
        finally
        {
            System.clearProperty("purejavahidapi.standins");
            System.clearProperty("purejavahidapi.standins.denied");
        }
    }
}
