/*
 * Sends 64-byte frames to BrivaTroSimulator2 and decodes its replies. A parameter query comes
 * first, then a reinit and a 266-step move for motor 0, then status polls until the position
 * arrives.
 */
package brivatro.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachState;

class BrivaTroSimulator2Test
{
    /**
     * Reads a little-endian 32-bit value and keeps the sign of the top byte; the bytes A0 86 01 00
     * give 100000.
     */
    private static int getInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }

    @Test
    void answersParameterAndMoveFrames() throws Exception
    {
        BrivaTroSimulator2 simulator = new BrivaTroSimulator2(new MachState("TEST", true));
        for (int motor = 0; motor < 4; motor++)
        {
            simulator.setStepSize(motor, 1000);
        }
        assertEquals(ConnectionState.SIMULATION, simulator.tryToOpenDevice());

        byte[] frame = new byte[64];
        frame[0] = -2;
        // Byte 63 must come back unchanged in the reply.
        frame[63] = 7;
        byte[] reply = simulator.sendMessage(frame);
        assertEquals(4, reply[3], "motors");
        assertEquals(100000, getInt(reply, 4), "NCO frequency");
        assertEquals(7, reply[63], "sequence id");

        // motor 0, alone in group 1: re-initialise, then 266 steps forward at half the NCO rate
        frame = new byte[64];
        frame[0] = BrivaTroSimulator2.CMD_REINIT_MOTOR;
        frame[1] = 1;
        simulator.sendMessage(frame);
        frame[0] = BrivaTroSimulator2.CMD_MOVE;
        // Bytes 2 and 3 carry the step count low byte first: 266 is 0x0A, 0x01.
        frame[2] = (byte) 266;
        frame[3] = (byte) (266 >> 8);
        frame[5] = (byte) 0x80;
        simulator.sendMessage(frame);

        // A fresh frame with byte 0 at zero and byte 1 at 1 asks for status. The position comes
        // back in bytes 0 to 3 and the state in byte 4.
        frame = new byte[64];
        frame[1] = 1;
        long end = System.currentTimeMillis() + 2000;
        do
        {
            Thread.sleep(10);
            reply = simulator.sendMessage(frame);
        }
        while (getInt(reply, 0) != 266 && System.currentTimeMillis() < end);
        assertEquals(266, getInt(reply, 0), "position of motor 0");
        assertEquals(128, reply[4] & 0xff, "motor 0 idle, queue empty");
        assertEquals(ConnectionState.SHUTDOWN, simulator.tryToCloseDevice());
    }
}
