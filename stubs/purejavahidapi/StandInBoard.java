/*
 * Stand-in for the TOAD4+ board (1d50:6020) for runs without the hardware, not part of the HID
 * library: listed when the system property purejavahidapi.standins names "toad"; the program's
 * own board simulator answers its reports.
 */
package purejavahidapi;

import brivatro.simulator.BrivaTroSimulator2;

import obladex.gcode.MachState;

/**
 * The board: each 64-byte output report goes to a BrivaTroSimulator2, whose reply comes back as
 * the input report. No probe is wired to it. It keeps its state while the program runs; the
 * motor positions go to 0 on each connect because the program sends every machine motor a
 * reinit then (BrivaTroMotorController.getBrivaTroConfig), as it does on SIMU.
 */
class StandInBoard extends StandIn
{
    private final BrivaTroSimulator2 m_Simulator = new BrivaTroSimulator2(new MachState("TOAD STAND-IN", true));

    StandInBoard()
    {
        super("toad", 0x1d50, 0x6020);
        m_Simulator.setProbeSimulator(null);
    }

    /**
     * The simulated time starts again when the board is opened, so the time it was closed is not
     * simulated; the simulator and its state stay.
     */
    @Override
    synchronized void opened()
    {
        m_Simulator.tryToOpenDevice();
    }

    @Override
    synchronized void output(Device device, byte[] data)
    {
        device.input((byte) 0, m_Simulator.sendMessage(data).clone());
    }
}
