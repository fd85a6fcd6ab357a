/*
 * Drives a motion controller over a 64-byte request and reply exchange, talking either to real
 * hardware or to a simulator, from one maximum-priority background thread that the constructor
 * starts. Callers on other threads only set volatile fields or queue target positions.
 * runOnBackground brings the connection to the requested state, reads the controller configuration
 * once per connection, and then runs a cycle. Each cycle takes at most one queued move, lets every
 * BrivaTroMotor fill its slot of the shared frame, copies master slots to tandem motors, adds the
 * probe and I/O bytes, sends the frame and passes the reply to handleResponse. flush and queueMove
 * wait on that loop through two monitors.
 */
package brivatro;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observer;

import obladex.Main;
import obladex.PluginMethods;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;

import brivatro.simulator.BrivaTroSimulator2;

public class BrivaTroMotorController implements MotorController {

	/**
	 * Link to one device, either the real controller or BrivaTroSimulator2, which is assigned to
	 * this type. sendMessage returns the reply frame, which handleResponse and getBrivaTroConfig
	 * read up to byte 62.
	 */
	public static interface ToadPlusCommInterface {

		ConnectionState tryToOpenDevice();

		ConnectionState tryToCloseDevice();

		byte[] sendMessage(byte[] data) throws IOException, InterruptedException;

		boolean getAccessDenied();
	}



	final boolean FW201 = true;

	private ToadCommLogger m_ToadCommLogger;

	/**
	 * Only byte 0 is written: it is 1 between startRunning and stopRunning and 0 otherwise. The
	 * array is handed to the comm logger with every frame.
	 */
	private byte[] m_Running = new byte[16];

	/**
	 * Outgoing 64-byte frame, shared by reference with every BrivaTroMotor. Motor i owns bytes
	 * i*8 to i*8+7, and byte 0 of a slot is the command. Bytes 49, 50 and 52 carry probe arming,
	 * digital outputs and analog output.
	 */
	private volatile byte[] m_MessageData = new byte[64];

	/**
	 * When true, testMode overwrites the motor slots each cycle just before the frame is sent.
	 */
	private volatile boolean m_TestModeEnabled = false;

	private volatile double m_NCOSize = 65536;

	/**
	 * getVelocityFactor divides m_NCOSize by this value. The default is replaced by the clock
	 * frequency that getBrivaTroConfig reads.
	 */
	private volatile double m_NCOFreq = 100000;                // Hz

	/**
	 * Device in use, or null while none is open. runOnBackground idles in 100 ms steps while it is
	 * null, and it is set only after a successful open.
	 */
	private volatile ToadPlusCommInterface m_ToadPlusComm;

	private volatile ToadPlusCommInterface m_ToadPlusActualDevice;

	private volatile ToadPlusCommInterface m_ToadPlusSimulatedDevice;

	/**
	 * Written by setConnectionState from any thread. runOnBackground compares it with
	 * m_ConnectionState on each pass and calls tryToSetConnectionState while the two differ.
	 */
	private volatile ConnectionState m_RequesteConnectionState = ConnectionState.SHUTDOWN;

	private volatile ConnectionState m_ConnectionState = ConnectionState.SHUTDOWN;

	private volatile Thread m_RealTimeThread;

	/**
	 * Starts as the constructor argument. getBrivaTroConfig lowers it to the count the controller
	 * reports, capped at m_Motors.length, and every motor loop uses this value.
	 */
	private volatile int m_NumberOfMotors;

	private volatile String m_VersionString = null;

	private volatile int m_VersionMajor;

	private volatile int m_VersionMinor;

	private volatile int m_VersionBuxFix;

	/**
	 * Set by handleResponse to true when any mach motor queue is full. While it is true,
	 * runOnBackground takes no new move.
	 */
	private volatile boolean m_MachMotorQueuesFull = false;

	/**
	 * Set by handleResponse to true only when every mach motor queue is empty. flush waits for
	 * this flag.
	 */
	private volatile boolean m_MachMotorQueuesEmpty = true;

	public volatile BrivaTroMotor[] m_Motors;

	// probe
	
	private volatile boolean m_ProbePolarity = true;                            // Probe polarity setting

	private volatile boolean m_ProbeInput;                                // Value of the probe input

	private volatile boolean m_InManualMode;                            // Controller says that it's in manual mode now

	private volatile boolean m_ArcTransferInput;                            // Value of the arc transfer input

	private volatile boolean m_ProbeAsserted;                            // Probe input matches the configured polarity

	private volatile boolean m_ProbeArmed;                                // Probe triggering is enabled in the controller

	private volatile boolean m_ProbeTriggered;                            // Probe HW has seen a transition

	/**
	 * Replaced by a fresh array, indexed by motor, on each reply that flags a trigger. An array
	 * already handed out by getProbePosition is never changed afterwards.
	 */
	private volatile int[] m_ProbePosition;                                // Position when the probe HW got triggered

	// position queue

	private volatile Queue<int[]> m_MoveQueue = new ArrayDeque<int[]>(1);

	/**
	 * Monitor notified by handleResponse after every reply; flush waits on it.
	 */
	Object m_MessageReceivedSema4 = new Object();

	private volatile long m_NanoTime0;

	// digital I/O values

	private volatile byte m_DigitalOutputs;

	/**
	 * Sent as frame byte 52 on every cycle.
	 */
	private volatile byte m_AnalogOutput;

	/**
	 * Byte 52 of the last reply, in the range 0 to 255.
	 */
	private volatile int m_AnalogInput;

	public volatile BrivaTroSimulator2 m_Simulator;

	private volatile int[] m_Motor2Axis;                            // mapping from motor to axis

	/**
	 * Static flag. testWatchdog sets it, and runOnBackground clears it after replacing byte 0 of a
	 * single frame with 's'.
	 */
	private static boolean m_TestWatchdog;

	 private boolean m_IsRunning;

	/**
	 * Every debug-log method returns at once while this field is null.
	 */
	BufferedWriter m_DebugWriter;

	volatile String m_DebugMachcode;

	private void openDebugLog() {
	}

	/**
	 * The field is set to null only after close succeeds.
	 */
	private void closeDebugLog() {
		if(m_DebugWriter == null) return;
		try {
			System.out.println("closing debug log");
			m_DebugWriter.close();
			m_DebugWriter = null;
		} catch (Exception e){ 
			e.printStackTrace(); 
		}
	}

	/**
	 * Appends a '|' and the 64 frame bytes as 128 hex digits, or the word null, to the current
	 * line, then flushes.
	 */
	private void writeDebugLog(byte[] bytes) {
		if(m_DebugWriter == null) return;
		try {
			StringBuffer sb = new StringBuffer();

			sb.append("|");
			if(bytes != null) {
				for(int i = 0; i<64; i++) 
					sb.append(String.format("%02X", bytes[i]));
			} else sb.append("null");
			m_DebugWriter.write(sb.toString());
			m_DebugWriter.flush();
		}catch(Exception e){
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	/**
	 * Starts a log line with the time in milliseconds as 16 hex digits. F marks full mach motor
	 * queues and N marks a move taken this cycle, so a line ending '|F-' means the queues were
	 * full and no move was taken.
	 */
	private void debugLogNewLine(boolean controllerQueuesFull, boolean moveAvailable) {
		if(m_DebugWriter == null) return;
		try{
			m_DebugWriter.write(String.format("%016X|%c%c",
					System.currentTimeMillis(),
					controllerQueuesFull ? 'F' : '-',
					moveAvailable ? 'N' : '-'
					));
		}catch(Exception e){
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	private void debugLogEndLine() {
		if(m_DebugWriter == null) return;
		try{
			m_DebugWriter.write("\n");
			m_DebugWriter.flush();
		}catch(Exception e){
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	public void setDebugMachcode(Machcode code) {
		m_DebugMachcode = code == null ? "null" : code.toString();
	}

	/**
	 * Every motor gets the same m_MessageData array, so whatever a motor writes into its slot goes
	 * straight into the next frame. No device is opened here: requested and current state both
	 * start as SHUTDOWN, so the thread idles until setConnectionState asks for a connection.
	 */
	public BrivaTroMotorController(int numberOfMotors, ToadPlusCommInterface toadPlusComm, MachState machState, PluginMethods pluginMethods, ToadCommLogger toadCommLogger) {

		m_ToadCommLogger = toadCommLogger;

		m_NumberOfMotors = numberOfMotors;

		m_Simulator = new BrivaTroSimulator2(machState);

		m_Motors = new BrivaTroMotor[m_NumberOfMotors];
		for(int i =0; i<m_NumberOfMotors; i++)
			m_Motors[i] = new BrivaTroMotor(this, m_Simulator, machState, i, m_MessageData, this.getMaxVelo(), getMaxTravel());

		for(int axis = 0; axis<MachState.NUM_AXES; axis++) {
			final int axis_ = axis;

			// MOTOR_MASTER_MOTOR_OFFSET: motor of the axis, MOTOR_SLAVE_MOTOR_OFFSET: tandem motor of the axis
			Observer observer = o -> {
				int master = machState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis_);
				int slave = machState.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis_);
				if(master >= 0) m_Motors[master].assignAxis(axis_, master, slave);
				if(slave >= 0) m_Motors[slave].assignAxis(axis_, master, -1);
			};

			machState.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis).addObserver(observer);
			machState.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis).addObserver(observer);

			// Keeps m_ProbePolarity in step with the parameter. That value decides the arming byte
			// and the comparison behind m_ProbeAsserted.
			machState.getVariable(MachParam.PROBE_POLARITY).addObserver((o) -> m_ProbePolarity = machState.getParamBoolean(MachParam.PROBE_POLARITY));
		}

		// runOnBackground loops forever, so only an exception escaping it ends the thread, and the
		// handler then prints that exception.
		m_RealTimeThread = new Thread(() -> runOnBackground(), "ToadPlusMotorController");
		m_RealTimeThread.setPriority(Thread.MAX_PRIORITY);
		m_RealTimeThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
			System.err.println("class ToadPlusMotorController: uncaught exception");
			e.printStackTrace();
		});

		m_ToadPlusActualDevice = toadPlusComm;
		m_ToadPlusSimulatedDevice = m_Simulator;
		m_ToadPlusComm = null;

		m_NanoTime0 = System.nanoTime();

		m_RealTimeThread.start();
	}

	@Override
	public String getVersion() {
		return m_VersionString;
	}

	@Override
	public ConnectionState getConnectionState() {

		// Report the controller as found until its configuration has been read

		if(m_ConnectionState == ConnectionState.CONNECTED && !m_GotConfig) 
			return ConnectionState.CONTROLLER_FOUND;
		else
			return m_ConnectionState;
	}

	/**
	 * Acts only when the simulator is the open device. Clearing m_GotConfig and the version makes
	 * the next connection read the configuration again.
	 */
	private void closeSimulatedDevice() {
		if(m_ToadPlusComm == m_ToadPlusSimulatedDevice) {
			m_ToadPlusComm.tryToCloseDevice();
			m_ToadPlusComm = null;
			m_GotConfig = false;
			m_VersionString = null;
		}
	}

	private void closeActualDevice() {
		if(m_ToadPlusComm == m_ToadPlusActualDevice) {
			m_ToadPlusComm.tryToCloseDevice();
			m_ToadPlusComm = null;
			m_GotConfig = false;
			m_VersionString = null;
		}
	}

	@Override
	public void setConnectionState(ConnectionState set) {
		m_RequesteConnectionState = set;
	}

	/**
	 * Writes a disable command for every mach motor into the shared frame and mirrors it into the
	 * tandem slot unless either motor is homing. It then sends that one frame if a device is open.
	 * Errors are printed and swallowed, so shutdown carries on.
	 */
	private void turnOffMotorCurrents() {
		try  {
			int i;
			for(i =0; i<m_NumberOfMotors; i++) 
				if(m_Motors[i].isMachMotor()) {
					m_Motors[i].disableMotor();
					int s = m_Motors[i].getSlave();
					if(s >= 0 
							&& !m_Motors[i].isHoming() 
							&& !m_Motors[s].isHoming()) {
						System.arraycopy(m_MessageData, i*8, m_MessageData, s*8, 8);
					}
				}
			if(m_ToadPlusComm != null) m_ToadPlusComm.sendMessage(m_MessageData);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	boolean m_GotConfig = false;



	/**
	 * Called only from runOnBackground when the requested state differs from the current one. A
	 * failed open leaves m_ToadPlusComm unset and keeps the state the device returned, so the loop
	 * tries again after 500 ms.
	 */
	public void tryToSetConnectionState() {

		if(m_RequesteConnectionState == ConnectionState.CONNECTED) {
			closeSimulatedDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = m_ToadPlusActualDevice.tryToOpenDevice();
			if(m_ConnectionState == ConnectionState.CONNECTED) 
				m_ToadPlusComm = m_ToadPlusActualDevice;


		} else if(m_RequesteConnectionState == ConnectionState.SIMULATION) {
			closeActualDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = m_ToadPlusSimulatedDevice.tryToOpenDevice();
			if(m_ConnectionState == ConnectionState.SIMULATION) 
				m_ToadPlusComm = m_ToadPlusSimulatedDevice;

		} else if(m_RequesteConnectionState == ConnectionState.SHUTDOWN) {

			// The motors are disabled first, while the device is still open, so the off commands
			// reach the controller before it is closed.
			turnOffMotorCurrents();
			closeSimulatedDevice();
			closeActualDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = ConnectionState.SHUTDOWN;

		} else
			throw new IllegalArgumentException("Bad request " + m_RequesteConnectionState);

		// openDebugLog has an empty body, so only closeDebugLog changes anything here.
		if(m_ConnectionState == ConnectionState.CONNECTED)
			openDebugLog();
		else 
			closeDebugLog();
	}

	/**
	 * Limit on m_MoveQueue, enforced by queueMove. The ArrayDeque itself grows without a bound.
	 */
	final int MOVE_QUEUE_DEPTH = 16;

	long t0;

	/**
	 * Blocks the caller while 16 moves are queued, re-checking every 100 ms, and throws once the
	 * connection is lost. The array is queued as given and later indexed by axis number.
	 */
	@Override
	public void queueMove(int position[]) throws Exception {
		if(m_ConnectionState != ConnectionState.CONNECTED
				&& m_ConnectionState != ConnectionState.SIMULATION)
			throwNotConnected();

		synchronized(m_MoveQueue) {
			while(m_MoveQueue.size() >= MOVE_QUEUE_DEPTH) {
				// The queue only drains while connected.
				if(m_ConnectionState != ConnectionState.CONNECTED
						&& m_ConnectionState != ConnectionState.SIMULATION)
					throwNotConnected();
				m_MoveQueue.wait(100);
			}
			m_MoveQueue.add(position);
			// Wakes other producers waiting for room. The background loop polls without waiting,
			// so it does not depend on this call.
			m_MoveQueue.notifyAll();
		}
	}

	@Override
	public boolean startJogging(int motor, boolean direction) throws Exception {

		return m_Motors[motor].startJogging(direction);
	}

	@Override
	public void stopJogging(int motor) throws Exception {

		m_Motors[motor].stopJogging();

	}

	@Override
	public void startHoming(int motor, int homePosition) {

		// A tandem motor homes to the same position as its master.
		m_Motors[motor].startHoming(homePosition);
		int slave = m_Motors[motor].getSlave();
		if(slave >= 0) m_Motors[slave].startHoming(homePosition);
	}

	@Override
	public void stopHoming(int motor) {

		m_Motors[motor].stopHoming();
		int slave = m_Motors[motor].getSlave();
		if(slave >= 0) m_Motors[slave].stopHoming();
	}

	/**
	 * True only when the motor reports a reset position and its tandem, if it has one, does too.
	 */
	@Override
	public boolean isPositionReset(int motor) {

		if(!m_Motors[motor].isPositionReset()) return false;
		int slave = m_Motors[motor].getSlave();
		if(slave >= 0)
			return m_Motors[slave].isPositionReset();
		else return true;
	}

	/**
	 * Covers only the first m_NumberOfMotors motors, which after getBrivaTroConfig can be fewer
	 * than m_Motors.length.
	 */
	@Override
	public void abortAll() {
		int i;
		for(i = 0; i<m_NumberOfMotors; i++) {
			m_Motors[i].abortAll();
		}
	}

	@Override
	public void setPosition(int motor, int position) {
		m_Motors[motor].setPosition(position);
	}

	/**
	 * One entry per driven motor, indexed by motor number rather than by axis.
	 */
	@Override
	public int[] getMotorPosition() {
		int[] position = new int[m_NumberOfMotors];

		for(int i = 0; i<m_NumberOfMotors; i++) 
			position[i] = m_Motors[i].getPosition();

		return position;
	}

	@Override
	public void armProbe(boolean isArmed) {
		m_ProbeArmed = isArmed;
	}

	@Override
	public int[] getProbePosition() {
		return m_ProbePosition;
	}


	// Velocity multiplier

	@Override
	public double getVelocityFactor() {
		// With the defaults the factor is 65536 / 100000 = 0.65536. After the configuration is
		// read it follows the controller clock.
		return m_NCOSize/m_NCOFreq;
	}

	@Override
	public MotorState getMotorState(int i) {

		// Uses the raw state, not getConnectionState, so motors are still queried while the
		// configuration is being read.
		if(m_ConnectionState != ConnectionState.CONNECTED
				&& m_ConnectionState != ConnectionState.SIMULATION)
			return MotorState.OFFLINE;

		return m_Motors[i].getMotorState();
	}

	@Override
	public void emergencyStop() {
	}

	/**
	 * Returns only after the machine motor queues have been reported empty on two separate passes,
	 * each after at least one wait, or once the connection is lost. If no reply arrives, the 200 ms
	 * timeout re-checks the flag. This blocks for as long as the queues stay non-empty while
	 * connected.
	 */
	@Override
	public void flush() throws InterruptedException {

		//------------ wait until queue is empty ---------------

		for(int count = 0; count<2;)
			synchronized(m_MessageReceivedSema4) {
				do {
					m_MessageReceivedSema4.wait(200);
				} while(!m_MachMotorQueuesEmpty && (m_ConnectionState == ConnectionState.CONNECTED
						|| m_ConnectionState == ConnectionState.SIMULATION));
				count ++;
			}
	}

	@Override
	public void setPairXA(boolean on) {
		// no op
		
	}

	private void measureCpuUtilisation() {
	}

	/**
	 * Overwrites every motor slot with a test pattern whose velocity cycles 0, 20, 0, -20. A phase
	 * advances only on cycles where the motor queue holds fewer than 7 entries. The counter resets
	 * to 10 and runs down to -1, so each phase lasts 11 such cycles. The parameter hides the field
	 * of the same name but is the same array.
	 */
	private void testMode(byte[] m_MessageData) throws InterruptedException, IOException {
		if(m_TestPhase == null) {
			m_TestPhase = new int[m_NumberOfMotors];
			m_TestCounter = new int[m_NumberOfMotors];
		}

		int i;
		for(i = 0; i<m_NumberOfMotors; i++) {
			int offset = i*8;
			int velo = 0;

			m_MessageData[offset+1] = 1;

			switch(this.m_TestPhase[i]) {
			case 0: velo = 0; break;
			case 1: velo = 20; break;
			case 2: velo = 0; break;
			case 3: velo = -20; break;
			}

			if(velo != 0) m_MessageData[offset+1] |= 0x30;

			if(m_Motors[i].queueSize() < 7) {
				if(--m_TestCounter[i] < 0) {
					m_TestCounter[i] = 10;
					m_TestPhase[i] = (m_TestPhase[i]+1)%4;
					System.out.println("motor " + i + " test phase " + m_TestPhase[i]);
				}
				// With the default factor: 20 * 0.65536 * 100 = 131.072, truncated to 131.
				int speed = (int)(Math.abs(velo)*getVelocityFactor()*100);

				m_MessageData[offset + 0] = BrivaTroMotor.CMD_MOVE;                // move command
				// Velocity and speed are written little-endian, so a velocity of -20 becomes the
				// bytes EC FF.
				m_MessageData[offset + 2] = (byte)(velo);
				m_MessageData[offset + 3] = (byte)(velo >> 8);
				m_MessageData[offset + 4] = (byte)(speed & 0xff);
				m_MessageData[offset + 5] = (byte)((speed >> 8) & 0xff);
			}
		}
	}

	private int m_TestPhase[];

	private int m_TestCounter[];
	/**
	 * Sends a request frame with byte 0 = -2 and byte 1 = 1, then decodes the reply laid out
	 * below. A major version of 0 leaves m_GotConfig false, so runOnBackground asks again on its
	 * next pass. The same request array is then reused, with CMD_REINIT_MOTOR written into byte 0
	 * of each mach motor's slot, and sent once more.
	 */
	private void getBrivaTroConfig() throws IOException, InterruptedException {

		byte[] sendData = new byte[64];
		sendData[0] = -2;
		sendData[1] = 1;                // request the configuration

		byte[] receiveData  = m_ToadPlusComm.sendMessage(sendData);

		// (byte) version_major; (byte) version_minor; (byte) version_bugfix ; (byte) n_motors ; (int) clockFrequencyHz;

		m_VersionMajor = receiveData[0]&0xff;
		m_VersionMinor = receiveData[1]&0xff;
		m_VersionBuxFix = receiveData[2]&0xff;

		// Motors beyond those passed to the constructor are not driven.
		m_NumberOfMotors = Math.min(receiveData[3]&0xff, m_Motors.length);
		// Little-endian 32-bit clock value: the bytes A0 86 01 00 give 0x000186A0, which is 100000
		// Hz.
		m_NCOFreq = (receiveData[4]&0xff)+((receiveData[5]&0xff)<<8)+((receiveData[6]&0xff)<<16)+((receiveData[7]&0xff)<<24);

		// The format yields, for example, 2.1.0-4 for version 2.1.0 with four motors. A clear bit
		// 3 in byte 62 appends the watchdog note.
		m_VersionString = String.format("%d.%d.%d-%d", m_VersionMajor, m_VersionMinor, m_VersionBuxFix, m_NumberOfMotors);
		if((receiveData[62]&8) == 0)
			m_VersionString += " (Wathdog reset detected)";

		if(m_VersionMajor == 0) {
			System.out.println("Error, TOAD4 firmware major version number is 0");
		} else m_GotConfig = true;

		// reset the positions of all mach motors
		for(int i = 0; i<m_NumberOfMotors; i++) {
			if(m_Motors[i].isMachMotor()) {
				m_Motors[i].unsetPosition();
				sendData[8*i] = BrivaTroMotor.CMD_REINIT_MOTOR;
			}
		}
		// Moves queued before the connection was lost are dropped, so that they do not run from
		// the reset positions.
		synchronized(m_MoveQueue) {
			m_MoveQueue.clear();
		}
		m_ToadPlusComm.sendMessage(sendData);
	}
				

	/**
	 * Prints the move commands of the first four slots, labelled X, Y, Z and A. The high bytes are
	 * sign-extended by the shift, so the bytes 20 FF give -224.
	 */
	private void logMoves() {
		boolean printedHeader = true;
		boolean movedSomeThing = false;
		int axis;
		for(axis = 0; axis<4; axis++) {
			int offset = axis*8;
			if(m_MessageData[offset] == BrivaTroMotor.CMD_MOVE) {                // move command
				if(printedHeader) 
					System.out.printf("CMD_MOVE "); 
				printedHeader = false;
				movedSomeThing = true;
				int dp = m_MessageData[offset+2]&0xff | (m_MessageData[offset+3]<<8);
				int dv = m_MessageData[offset+4]&0xff | (m_MessageData[offset+5]<<8);
				String s = String.format("\u2206%c: %d  v: %d   ", "XYZABC".charAt(axis), dp, dv);
				System.out.printf(s);
			}
		}
		if(movedSomeThing) System.out.println();
	}

	int testCnt = 0;
	int pos[] = new int[4];

	/**
	 * Builds a square path of 100 steps. pos[0] rises from 0 to 19200 in steps of 800 over 25
	 * calls, then pos[1] rises, then pos[0] falls back, then pos[1] falls back. For example,
	 * testCnt 30 gives i = 5 and segment 1, so pos[1] = 4000. The same array is returned on every
	 * call.
	 */
	int[] nextTestPosition() {

		int max = 25;
		int pps = 800;

		int i = testCnt % max;
		int axis = (testCnt/max)%4;

		switch(axis) {
		case 0: pos[0] = i*pps; break;
		case 1: pos[1] = i*pps; break;
		case 2: pos[0] = (max-1-i)*pps; break;
		case 3: pos[1] = (max-1-i)*pps; break;
		}

		testCnt++;

		return pos;
	}
	/**
	 * Each pass does one of four things: it brings the connection to the requested state, idles
	 * without a device, reads the configuration, or runs one frame exchange followed by a 4 ms
	 * sleep. An exception during the exchange is printed, the device is closed through
	 * tryToCloseDevice, and the loop pauses for 5 s.
	 */
	void runOnBackground() {

		long delay = 4;

		while(true) 
			try {
				if(m_RequesteConnectionState != m_ConnectionState) {
					tryToSetConnectionState();
					// The open failed, so wait 500 ms before the next attempt.
					if(m_RequesteConnectionState != m_ConnectionState) Thread.sleep(500);
					continue;
				}
				if(m_ToadPlusComm == null) {
					Thread.sleep(100);
					continue;
				}

				try {
					if(!m_GotConfig) {
						getBrivaTroConfig();
						// After a successful read, the next pass starts exchanging frames.
						continue;
					}

					int[] position = null;

					// No move is taken while any mach motor queue is full. The target stays in
					// m_MoveQueue, and queueMove callers stay blocked once it holds 16 entries.
					if(!m_MachMotorQueuesFull) 
						synchronized(m_MoveQueue) {
							position = m_MoveQueue.poll();
							m_DebugPostion = position;
						}

					boolean anyMoveInQueue = position != null;

					for(int i =0; i<m_NumberOfMotors; i++) {
						// Integer.MIN_VALUE is passed when no move was taken or when the motor has
						// no master axis.
						int target = Integer.MIN_VALUE;
						if(position!=null) {
							int axis = m_Motors[i].getMaster(); // if this axis is a slave, then master will be -1 and position will stay at Integer.MIN_VALUE
							if(axis>=0)
								target = position[axis];
						}
						m_Motors[i].handleEverything(target);
					}

					// Runs after every motor has written its slot, so each tandem slot gets this
					// cycle's master command. While either motor is homing, both keep their own
					// commands.
					for(int i =0; i<m_NumberOfMotors; i++) {
						int src = i;
						int dest = m_Motors[src].getSlave();
						if(dest >= 0 && !m_Motors[src].isHoming() && !m_Motors[dest].isHoming()) 
							System.arraycopy(m_MessageData, src*8, m_MessageData, dest*8, 8);
					}

					// Bytes 49 to 52 are written after the motor slots: 50 carries the digital
					// outputs, 52 the analog output and 49 the probe arming.
					m_MessageData[50] = m_DigitalOutputs;

					m_MessageData[52] = m_AnalogOutput;

					if(m_ProbeArmed) {
						if(m_ProbePolarity)
							m_MessageData[49] = 1;                // arm for positive polarity
						else
							m_MessageData[49] = 2;                // arm for negative polarity
					} else
						m_MessageData[49] = 0;

					if(m_TestModeEnabled) testMode(m_MessageData);

					debugLogNewLine(m_MachMotorQueuesFull, anyMoveInQueue);
					m_ToadCommLogger.logMessage(m_Running, m_MessageData);

					// Byte 0, the first motor's command byte, is replaced with 's' for this one
					// frame only.
					if(m_TestWatchdog) {
						m_TestWatchdog = false;
						m_MessageData[0] = 's';
					}

					// handleResponse ignores a null reply.
					byte[] receiveData = m_ToadPlusComm.sendMessage(m_MessageData);


					int code60 = receiveData[60]&0xf;
					int code61 = receiveData[61]&0xf;
					int code62 = receiveData[62]&0xf;

					m_ToadCommLogger.logResponse(receiveData);
					
					debugLogEndLine();

					handleResponse(receiveData);

					Thread.sleep(delay);

					{
						long tnow = System.nanoTime();
						// m_t0 is a one-shot mark: when it is set, the elapsed time is printed if
						// it exceeds 100 ms (100000000 ns), and the mark is then cleared.
						if(m_t0 != 0) {
							long dt = tnow - m_t0;
							m_t0 = 0;
							if(dt > 100000000)
								System.out.println("dt = " + dt);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					// m_ToadPlusComm stays set here. On the next pass the state returned by the
					// close is compared with the requested one, and the connection is reopened
					// through tryToSetConnectionState if they differ.
					tryToCloseDevice();
					Thread.sleep(5000);
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
	}

	long m_t0;

	/**
	 * Each motor parses its own part of the reply first, so the queue flags and any probe snapshot
	 * use values from this reply. Only mach motors count toward the full and empty flags that
	 * throttle runOnBackground and release flush. Other reply bytes: byte 49 bit 0 is the probe
	 * input and bit 1 the trigger, byte 50 bit 0 the arc transfer input, byte 52 the analog input,
	 * and byte 53 is non-zero in manual mode.
	 */
	private void handleResponse(byte[] receiveData) {

		if(receiveData == null) return;

		int i;

		int offset = 0;
		boolean motorQueuesFull = false;
		boolean motorQueuesEmpty = true;
		for(i =0; i<m_NumberOfMotors; i++, offset += 8) 
			{
			m_Motors[i].updateFromData(receiveData);
			if(m_Motors[i].isMachMotor()) {
				if(m_Motors[i].queueFull()) 
					motorQueuesFull = true;
				if(!m_Motors[i].queueEmpty()) 
					motorQueuesEmpty = false;
			}
		}

		m_MachMotorQueuesEmpty = motorQueuesEmpty;
		m_MachMotorQueuesFull = motorQueuesFull;

		// probe

		m_ProbeInput = ( receiveData[49]&1) !=0;
		// For example, a low input with negative polarity (false) counts as asserted.
		m_ProbeAsserted = m_ProbeInput == m_ProbePolarity;

		m_AnalogInput = receiveData[52]&0xff;                            // analog 0

		m_InManualMode = receiveData[53] != 0;

		m_ArcTransferInput = (receiveData[50]&1) !=0;


		// Handle the probed position

		m_ProbeTriggered =  (receiveData[49]&2) !=0;
		if(m_ProbeTriggered) {

			// get position
			int motor;

			int[] position = new int[m_NumberOfMotors];

			for(motor = 0; motor < m_NumberOfMotors; motor ++) 
				position[motor] = m_Motors[motor].getPosition();

			// Save it for getProbePosition
			m_ProbePosition = position;
		}

		// notify response received (for flush)
		synchronized(m_MessageReceivedSema4) {
			m_MessageReceivedSema4.notifyAll();
		}
	}


	/**
	 * Clearing the configuration and the version makes the configuration be read again after the
	 * device is reopened.
	 */
	private void tryToCloseDevice() {
		m_GotConfig = false;
		m_VersionString = null;                
		m_ConnectionState = m_ToadPlusComm.tryToCloseDevice();
	}

	private void throwNotConnected() throws Exception {
		throw new IllegalArgumentException("Motor controller not connected");
	}

	@Override
	public int getNumberOfMotors() {
		// Fixed at 5, independent of m_NumberOfMotors and of the count the controller reports.
		return 5;
	}

	// Probe has seen a transition
	@Override
	public boolean getProbeTriggered() {
		return m_ProbeTriggered;
	}

	/**
	 * Starts each mach motor and its tandem. Byte 0 of m_Running marks the run in the logged
	 * frames.
	 */
	@Override
	public void startRunning() {
		m_IsRunning = true;
		m_Running[0] = 1;
		int i;
		for(i =0; i<m_NumberOfMotors; i++) 
			if(m_Motors[i].isMachMotor()) {
				m_Motors[i].startRunning();
				int s = m_Motors[i].getSlave();
				if(s>=0) m_Motors[s].startRunning();
			}
	}

	/**
	 * m_Running[0] is cleared only after every motor has been stopped.
	 */
	@Override
	public void stopRunning() {
		m_IsRunning = false;
		int i;
		for(i =0; i<m_NumberOfMotors; i++) 
			if(m_Motors[i].isMachMotor()) {
				m_Motors[i].stopRunning();
				int s = m_Motors[i].getSlave();
				if(s>=0) m_Motors[s].stopRunning();
			}
		m_Running[0] = 0;
	}

	/**
	 * Times int and double subtraction, multiplication and assignment, each repeated 100000 times
	 * over 10000 elements, and prints each result in milliseconds. Random is seeded with 1, so
	 * every run uses the same data.
	 */
	public static void test() {
		int count = 10000;
		int loops = 100000;

		int x[] = new int[count];
		double z[] = new double[count];
		Random random = new Random(1);
		int i, j;

		for(i=0; i<count; i++) {
			x[i] = random.nextInt();
			z[i] = random.nextDouble();
		}
		long t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				x[i] -= x[i-1];
		System.out.println(String.format("time needed for int subs [ms]: %s", System.currentTimeMillis()-t0));
		t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				z[i] -= z[i-1];
		System.out.println(String.format("time needed for dbl subs [ms]: %s", System.currentTimeMillis()-t0));
		t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				x[i] *= x[i-1];
		System.out.println(String.format("time needed for int mult [ms]: %s", System.currentTimeMillis()-t0));
		t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				z[i] *= z[i-1];
		System.out.println(String.format("time needed for dbl mult [ms]: %s", System.currentTimeMillis()-t0));
		t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				x[i] = x[i-1];
		System.out.println(String.format("time needed for int asgn [ms]: %s", System.currentTimeMillis()-t0));
		t0 = System.currentTimeMillis();
		for(i=1; i<count; i++)
			for(j=0;j<loops; j++) 
				z[i] = z[i-1];
		System.out.println(String.format("time needed for dbl asgn [ms]: %s", System.currentTimeMillis()-t0));

	}

	/**
	 * Runs test 1000 times in a row.
	 */
	public static void mainx(String... args) {
		int i = 0;
		for(i=0; i<1000; i++)
			test();
	}



	@Override
	public boolean getProbeInputAsserted() {
		return m_ProbeAsserted;
	}

	/**
	 * The argument indexes m_Motors directly, as a motor number.
	 */
	@Override
	public boolean getHomeInputAsserted(int axis) {
		return m_Motors[axis].isHomeInputAsserted();
	}

	@Override
	public boolean getProbeInput() {
		return m_ProbeInput;
	}

	@Override
	public boolean getArcTransferInput() {
		return m_ArcTransferInput;
	}

	@Override
	public boolean getHomeInput(int axis) {
		return m_Motors[axis].getHomeInput();
	}

	@Override
	public boolean getIsControllerInManualMode() {
		return m_InManualMode;
	}

	/**
	 * True while the motor or its tandem is homing, in line with startHoming, which homes both.
	 */
	@Override
	public boolean isHoming(int axis) {
		if(m_Motors[axis].isHoming()) return true;
		int s = m_Motors[axis].getSlave();
		if(s >= 0) return m_Motors[s].isHoming();
		return false;
	}

	// digital inputs - none available

	@Override
	public boolean getDigitalInput(int in) {
		return false;
	}

	@Override
	public void setDigitalOutput(int out, boolean value) {
		// Outputs 0 to 7 map to bits of frame byte 50, which is sent on the next cycle. For
		// example, output 3 uses the mask 0x08.
		if(out < 0 || out>7) throw new IllegalArgumentException("no such output: " + out);
		int mask = 1<<out;
		if(value) 
			m_DigitalOutputs |= mask;
		else
			m_DigitalOutputs &= ~mask;
	}

	@Override
	public int getAnalogInput(int in) {
		switch(in) {
		case 0: return m_AnalogInput;
		default: throw new IllegalArgumentException("no such input: " + in);
		}
	}


	@Override
	public void setAnalogOutput(int out, int value) {
		switch(out) {
		// Only the low 8 bits are kept, so a value of 300 becomes 44.
		case 0: m_AnalogOutput = (byte)(value); return;
		default: throw new IllegalArgumentException("no such output: " + out);
		}
	}

	@Override
	public boolean getDigitalOutput(int out) {
		if(out < 0 || out>7) throw new IllegalArgumentException("no such output: " + out);
		return (m_DigitalOutputs & (1<<out)) != 0;
	}

	@Override
	public int getAnalogOutput(int out) {
		switch(out) {
		// The & 255 undoes sign extension, so a stored byte of -1 reads back as 255.
		case 0: return m_AnalogOutput&255;
		default: throw new IllegalArgumentException("no such output: " + out);
		}
	}

	@Override
	public int getMaxVelo() {
		// The constructor passes this value to every motor.
		return 8192;
	}

	@Override
	public int getMaxTravel() {
		// The constructor passes this value to every motor as its travel limit.
		return 32767;
	}

	public void testWatchdog() {
		m_TestWatchdog = true;
	}


	/* MPG methods */
	@Override
	public void setMpgTarget(int axis, int position, int speed) {
		// The axis argument indexes m_Motors directly.
		m_Motors[axis].setMpgTarget(position, speed);
	}


	@Override
	public boolean isInMpgMode(int axis) {
		return m_Motors[axis].isInMpgMode();
	}

	@Override
	public void setMpgTargetSpeed(int axis, int speed) {
		m_Motors[axis].setMpgTargetSpeed(speed);
	}

	@Override
	public boolean isIdle(int motor) {
		return m_Motors[motor].isIdle();
	}

	@Override
	public void setTestMode(boolean on) {
		m_TestModeEnabled = on;
	}

	/**
	 * Static field, set to the result of each poll in runOnBackground and therefore null when the
	 * queue was empty.
	 */
	public static int[] m_DebugPostion = new int[4];
}
