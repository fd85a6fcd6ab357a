/*
 * Stands in for the motor board behind the same comm interface, computing each reply in software.
 * sendMessage decodes the commands in the request's per-motor 8-byte blocks into each
 * StepperState's move queue. It then runs the simulation up to the current wall-clock time and
 * fills a reply with positions, queue depth, home switches and probe state. Each motor steps by a
 * 16-bit phase accumulator that emits one step per overflow. When m_SWI is raised, queued moves
 * pass from the queue to a next segment and then to the running one. Motors sharing a group start
 * their next segments together.
 */
package brivatro.simulator;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observer;

import obladex.gcode.MachState;

import brivatro.BrivaTroMotorController;
import brivatro.simulator.probe.ProbeSimulator;

public class BrivaTroSimulator2 implements BrivaTroMotorController.ToadPlusCommInterface {

	final static int CMD_MOVE = 1;
	final static int CMD_RESET_POSITION = 2;
	final static int CMD_REINIT_MOTOR = 3;
	final static int CMD_RESET_MOTOR = 4;

	/**
	 * Simulated ticks per second; a motor at speed s steps 100000 * s / 65536 times a second, so
	 * speed 30000 gives about 45776 steps per second.
	 */
	static private int NCO_FREQ = 100000;

	int m_NumberOfMotors;
	StepperState[] m_StepperState;

	byte[] m_DataIn = new byte[64];

	long m_SimuStartTime = 0;
	long m_NCOInterruptCount = 0;
	
	long m_LastTime;

	/**
	 * Raised whenever a segment starts or a queue drains, so runSimulation runs updatePos and
	 * feedMore before the next chunk of ticks.
	 */
	volatile boolean m_SWI;
	
	boolean m_ProbePolarity;
	
	int m_TotalX;

	public ProbeSimulatorInterface m_ProbeSimulator;
	
	boolean m_ProbeActive;
	boolean m_ProbeTrigOn1;
	boolean m_ProbeTrigOn0;
	boolean m_ProbeTriggered;
	
	int[] m_DebugOldPos = new int[6];
	int m_DebugCount = 0;
	
	public void setProbePolarity(boolean probePolarity) {
		this.m_ProbePolarity = probePolarity;
	}

	private static class QueueElement {
		int move;
		int speed;
	}

	public static class StepperState {
		static final int QUEUE_CAPACITY = 8;

		volatile int m_Position;
		/**
		 * Phase accumulator kept in 0..0xFFFF; bit 16 after adding speed times ticks is the step
		 * carry.
		 */
		volatile int m_Nco;
		volatile int m_Speed;
		volatile boolean m_Dir;
		volatile int m_StepCount = 0;
		volatile int m_Steps;
		volatile int m_NextSteps;
		volatile int m_NextSpeed;
		volatile boolean m_NextDir;
		volatile int m_LastSteps;
		volatile boolean m_LastDir;
		/**
		 * Bit mask of every motor in this motor's group, taken from motorGroups by
		 * processMotorCommands or set to the motor's own bit on reinit and reset.
		 */
		volatile int m_ReadyMask;
		volatile boolean m_Update;

		volatile QueueElement[] m_Queue;
		volatile int m_QueueFront;
		volatile int m_QueueRear;
		volatile int m_QueueSize;
		
		volatile boolean m_Ready;
		volatile boolean m_Busy;
		volatile boolean m_Empty;
		
		boolean m_DirPolarity;
		boolean m_HomePolarity;
		boolean m_ProbePolarity;
		
		double m_StepSize;
		
		BrivaTroSimulator2 m_Toad4Simulator;
		int m_Motor;

		/**
		 * Builds the ring queue slots once, so pushes only overwrite fields. It also registers a
		 * no-op observer on the home and direction polarity variables; the polarities used come
		 * from setPolarities.
		 */
		StepperState(BrivaTroSimulator2 toad4Simulator, MachState machState, int motor) {
			m_Motor = motor;
			m_Toad4Simulator = toad4Simulator;
			m_Queue = new QueueElement[QUEUE_CAPACITY];
			for( int i = 0; i < QUEUE_CAPACITY; i++ ) m_Queue[i] = new QueueElement();

			Observer observer = observable -> {};
			machState.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, motor).addObserver(observer);
			machState.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, motor).addObserver(observer);
		}

		boolean queueEmpty() {
			return m_QueueSize == 0;
		}

		boolean queueFull() {
			return m_QueueSize >= m_Queue.length;
		}

		/**
		 * The caller fills the slot at m_QueueRear first; this then advances the rear, wrapping
		 * from 7 to 0.
		 */
		void pushQueue() {
			if( m_QueueSize >= QUEUE_CAPACITY  ) System.err.println("StepperState:STACK OVERFLOW");				
			m_QueueSize++;
			if( m_QueueRear < QUEUE_CAPACITY - 1 ) m_QueueRear++; 
			else m_QueueRear = 0;
		}

		void popQueue() {
			if( m_QueueSize <= 0 ) System.err.println("StepperState:STACK UNDERFLOW");
			if( m_QueueFront < QUEUE_CAPACITY - 1 ) m_QueueFront++; 			
			else m_QueueFront = 0;
			m_QueueSize--;
		}

		void clearQueue() {
			m_QueueSize = 0;
			m_QueueFront = 0;
			m_QueueRear = 0;
		}

		/**
		 * runSimulation limits ticks so the accumulator overflows at most once per call, because
		 * only bit 16 is read as the carry. When no steps remain the motor goes idle. It loads its
		 * next segment only if no motor in its group was busy or ready when this tick chunk began.
		 */
		void doNcoInterruptProcessing(int ticks, int runningMotors, int readyMotors) {

			m_Nco += m_Speed * ticks;
			int carry =  m_Nco & 0x10000;
			m_Nco = m_Nco & 0xFFFF;

			if( m_Steps > 0 ) {
				if( carry != 0 ) {
					m_Steps--;
					if( m_Dir ) m_StepCount++; else m_StepCount--;
				}
			}
			else {
				m_Busy = false;					
				// A set ready bit means that motor has not yet taken its next move from the queue,
				// so a group waits until every member has one loaded and none is still stepping.
				boolean others = ((((runningMotors) & m_ReadyMask)) | (((readyMotors) & m_ReadyMask)))==0;

				if( others ) {
					m_Toad4Simulator.m_SWI = true;
					m_Update = true;
					m_Busy = true;
					m_Ready = true;
					m_Steps = m_NextSteps;
					m_Speed = m_NextSpeed;
					m_Dir = m_NextDir;
				}
			}		
		}

		/**
		 * Start position of the running segment plus or minus the steps already taken: m_Position
		 * 100, m_LastSteps 266 and 66 steps left moving forward give 300.
		 */
		int getPosition() {
			int n = m_LastSteps-m_Steps;
			if( m_LastDir ) return m_Position + n; 
			return m_Position - n;
			
		}

		/**
		 * Runs while the motor is ready, meaning its next segment has been taken. It loads the
		 * queue head into the next fields, or, once when the queue is found empty, records a
		 * zero-step next segment and raises m_SWI.
		 */
		void feedMore(BrivaTroSimulator2 simu) {

			if( m_Ready ) {
				if( queueEmpty() ) {
					if( !m_Empty ) {
						m_Empty = true;
						m_NextSteps = 0;
						m_Update = true;
						m_Toad4Simulator.m_SWI = true;
					}					
				}
				else {
					// Speed was stored as a signed short; masking restores values above 32767, so
					// 60000, stored as -5536, comes back as 60000.
					int speed = m_Queue[m_QueueFront].speed & 0xFFFF; 
					int move = m_Queue[m_QueueFront].move; 
					popQueue();

					// The sign of the move gives direction and its magnitude the step count.
					if( move < 0 ) { 
						move = -move;
						m_NextDir = false;
					}
					else {
						m_NextDir = true;						
					}

					m_NextSteps = move;
					m_NextSpeed = speed;
					m_Ready = false;
					m_Empty = false;
				}
			}	
		}

		/**
		 * Adds the finished segment to m_Position, then records the segment just started as the
		 * one getPosition measures.
		 */
		void updatePos(BrivaTroSimulator2 simu) {
			// This should be called from a SWI only
			if( m_Update ) {
				m_Update = false;
				if( m_LastDir ) {
					m_Position += m_LastSteps;
				}
				else {
					m_Position -= m_LastSteps;
				}
				m_LastSteps = m_NextSteps;
				m_LastDir = m_NextDir;
			}
		}

		/**
		 * Unlike resetMotor this also zeroes m_Position; both empty the queue and make the motor
		 * its own group. Neither clears m_StepCount.
		 */
		void reinitMotor(int motor) {

			m_Position = 0;

			m_NextDir = false;
			m_LastDir = false;
			m_NextSteps = 0;
			m_LastSteps = 0;
			m_Steps = 0;
			m_Speed = 0;
			m_Position = 0;

			m_ReadyMask = 1 << motor;
			m_Ready = true;

			clearQueue();			
		}

		void resetMotor(int motor) {			
			m_NextDir = false;
			m_LastDir = false;
			m_NextSteps = 0;
			m_LastSteps = 0;
			m_Steps = 0;
			m_Speed = 0;						
			m_ReadyMask = 1 << motor;
			m_Ready = true;
			clearQueue();			
		}

		/**
		 * Each motor owns an 8-byte block at motor * 8: byte 0 the command and the low 4 bits of
		 * byte 1 its group. For a move, bytes 2-3 hold the signed step count and bytes 4-5 the
		 * speed. For a position reset, bytes 4-7 hold a little-endian int.
		 */
		void processMotorCommands(byte[] dataOut, int motor, int[] motorGroups) {
			// These two need to be atomic

			int cmd = getByte(dataOut, motor * 8 + 0);
			m_ReadyMask =  motorGroups[getByte(dataOut, motor * 8 + 1) & 15];

			if( cmd == CMD_MOVE ) {					
				// Short indices count 2-byte units, so motor 1 reads bytes 10-11 for the move and
				// 12-13 for the speed.
				short sx = BrivaTroSimulator2.getShort(dataOut, motor  * 4 + 1);
				short sy = BrivaTroSimulator2.getShort(dataOut, motor  * 4 + 2);

				m_Queue[m_QueueRear].move = sx;
				m_Queue[m_QueueRear].speed = sy;
				if( sy > 17000 ) System.out.println("speed > 17000");

				pushQueue();
				m_Toad4Simulator.m_SWI = true;
			}

			else if( cmd == CMD_RESET_POSITION ) {
				m_Position = BrivaTroSimulator2.getInt(dataOut, motor  * 2 + 1);
			}
			else if( cmd == CMD_REINIT_MOTOR ) {
				reinitMotor( motor);
			}
			else  if( cmd == CMD_RESET_MOTOR ) {
				resetMotor( motor);
			}

		}
	}
	
	/**
	 * Four motors are always simulated; a default ProbeSimulator is installed until
	 * setProbeSimulator replaces it.
	 */
	public BrivaTroSimulator2(MachState machState) {

		m_NumberOfMotors = 4;
		m_StepperState = new StepperState[m_NumberOfMotors];

		for( int i = 0; i < m_NumberOfMotors; i++ ) {
			m_StepperState[i] = new StepperState(this, machState, i);
		}

		m_ProbeSimulator = new ProbeSimulator();
		
	}

	/**
	 * runSimulation widens these to the lowest and highest m_StepCount seen on motors 0 and 1.
	 */
	int min[] = {999999, 999999};
	int max[] = {-999999, -999999};
	
	void runSimulation() {
		try {

			long currentTime = System.nanoTime();
			// Elapsed ticks come from the start stamp set in tryToOpenDevice: a call 5 ms after
			// the previous one adds 500 ticks.
			long ncoInterruptCount = (long)((currentTime - m_SimuStartTime) * 1e-9 * NCO_FREQ);

			int ticks = (int)(ncoInterruptCount - m_NCOInterruptCount);
			m_NCOInterruptCount = ncoInterruptCount;

			m_LastTime = currentTime;

			while( ticks > 0) {

				int runningMotors = 0;
				int readyMotors = 0;

				for( int i = 0; i < m_NumberOfMotors; i++) {
					if( m_StepperState[i].m_Busy ) runningMotors |= (1 << i);  
					if( m_StepperState[i].m_Ready ) readyMotors |= (1 << i);  
				}
				
				// Now then need to calculate the max step we can make without interrupting the NCO
				// from the best (least) number of steps from each motor
				
				
				int maxSteps = Integer.MAX_VALUE;
				
				// Each chunk is the fewest ticks any running motor needs to reach its next
				// overflow. With speed 30000 and phase 0 that is 2 ticks, landing at 60000; the
				// next chunk is 0, clamped to 1, and overflows to 24464 with one step.
				for( int i = 0; i < m_NumberOfMotors; i++) {
					int speed = m_StepperState[i].m_Speed;
					int n = Integer.MAX_VALUE;
					if( speed > 0 ) n = (0x10000-m_StepperState[i].m_Nco)/speed;
					if( n < maxSteps ) maxSteps = n;
				}
				
				if( maxSteps < 1 ) maxSteps = 1;
				if( maxSteps > ticks ) maxSteps = ticks;
				
				for( int i = 0; i < m_NumberOfMotors; i++) {
					m_StepperState[i].doNcoInterruptProcessing(maxSteps, runningMotors, readyMotors);
				}


				// feedMore can raise m_SWI again, for example on finding an empty queue, so this
				// repeats until no motor asks for another pass.
				while( m_SWI) {
					m_SWI = false;
					for( int i = 0; i < m_NumberOfMotors; i++) {
						m_StepperState[i].updatePos(this);
					}
					for( int i = 0; i < m_NumberOfMotors; i++) {
						m_StepperState[i].feedMore(this);
					}
				}
				ticks-= maxSteps;
			}
			
			boolean modified = false;
			for( int i = 0; i < 2; i++) {
				if( m_StepperState[i].m_StepCount < min[i] ) {
					min[i] = m_StepperState[i].m_StepCount;
					modified = true;
				}
				if( m_StepperState[i].m_StepCount > max[i] ) {
					max[i] = m_StepperState[i].m_StepCount;
					modified = true;
				}
			}
			
		} catch (Throwable t )  {
			t.printStackTrace();
		}
	}


	/**
	 * Resets the time base so the first runSimulation counts ticks from now.
	 */
	@Override
	public ConnectionState tryToOpenDevice() {
		System.out.println("SIMULATION STARTED");

		m_SimuStartTime = System.nanoTime();
		m_NCOInterruptCount = 0;
		return ConnectionState.SIMULATION;
	}

	@Override
	public ConnectionState tryToCloseDevice() {
		System.out.println("SIMULATION STOPPED");
		return ConnectionState.SHUTDOWN;
	}

	void dumpCommands(byte[] dataOut) {
		boolean flag = false;

		for( int m = 0; m < 3; m++ ) {
			int cmd = dataOut[m * 8 + 0];
			int moto = dataOut[m * 8 + 1] & 15;

			if( cmd == CMD_MOVE ) {
				short sx = BrivaTroSimulator2.getShort(dataOut, m * 4 + 1);
				short sy = BrivaTroSimulator2.getShort(dataOut, m * 4 + 2);
				flag = true;
			}
		}
		if( flag ) System.out.println();
	}

	public void setProbeSimulator(ProbeSimulatorInterface probeSimulator) {
		this.m_ProbeSimulator = probeSimulator;
	}
	
	public interface ProbeSimulatorInterface {
		public void setProbeOrienation(boolean topToBottom);	
		public void setProbeSizeAndOffset(double size, double x, double y);
		public boolean getProbeState(double[] position);
	}
	
	/**
	 * The reply is built in m_DataIn, which is returned on every call and overwritten by the next
	 * one. Byte 63 of the request is echoed back.
	 */
	@Override
	public byte[] sendMessage(byte[] dataOut) {

		// Any new motor groups
		int[] motorGroups = new int[m_NumberOfMotors + 1];
		// motorGroups[g] collects a bit for every motor whose group nibble is g: motors 0 and 1 in
		// group 1 give motorGroups[1] = 3.
		for( int m = 0; m < m_NumberOfMotors; m++ ) motorGroups[getByte(dataOut, 1+ m*8) & 15] |= 1 << m;

		// update the commands/parameters if they have changed since last time we updated the NCO
		for( int i = 0; i < m_NumberOfMotors; i++) {
			m_StepperState[i].processMotorCommands(dataOut, i, motorGroups);
		}

		// run the simulator until current time
		runSimulation();

		// A first byte of -2 asks for parameters: status 2, board type, version, motor count, and
		// NCO_FREQ in bytes 4-7.
		if( getByte(dataOut, 0) == -2 ) { // Get parameters 
			m_DataIn[0] = 2;
			m_DataIn[1] = 0; // board type
			m_DataIn[2] = 1; // major version
			m_DataIn[3] = (byte)m_NumberOfMotors;
			m_DataIn[62] = -1;
			setInt(m_DataIn, 1, NCO_FREQ);						
		}
		else {
			
			
			m_ProbeActive = true;
			
			for( int i = 0; i < m_NumberOfMotors; i++ ) {

				int position = m_StepperState[i].getPosition();
				
				if( !m_ProbeTriggered ) {					
					// Bytes i*8 to i*8+3 hold the position; once the probe has triggered they keep
					// the last values written.
					setInt(m_DataIn, i * 2, position);
				}

				int n = m_StepperState[i].m_QueueSize;
				if( m_StepperState[i].m_Busy ) n++;
				// Queue entries plus one for the running segment, offset by 128.
				setByte(m_DataIn, 4 + i * 8, n + 128); // plus something to indicate that simulation is running

				// Home switch
				n = 0;
				int threshold = 1000 + i * 100; 
				// The switch side is past 1000 + 100 * i counted steps, negative when direction
				// polarity is set; the reported bit is whether that equals the home polarity, so
				// with home polarity false it reads 1 while the axis is not past the threshold.
				boolean hSwitchx = m_StepperState[i].m_DirPolarity?(m_StepperState[i].m_StepCount < -threshold):(m_StepperState[i].m_StepCount > threshold); 
				boolean hSwitch = hSwitchx == m_StepperState[i].m_HomePolarity? true:false;
				setByte(m_DataIn, 5 + i * 8, n + (hSwitch?1:0));
				
			}

			// Request byte 49: bit 0 arms triggering on an active probe, bit 1 on an inactive one.
			m_ProbeTrigOn1 = (dataOut[49] & 1) != 0;
			m_ProbeTrigOn0 = (dataOut[49] & 2) != 0;
			
			if( m_ProbeSimulator != null ) {
				double[] pos = new double[3];
				// Step positions of the first three motors are converted with the step sizes from
				// setStepSize and signed by direction polarity before the probe is queried.
				pos[0] = m_StepperState[0].getPosition() / m_StepperState[0].m_StepSize * (m_StepperState[0].m_DirPolarity?(+1):(-1)); 
				pos[1] = m_StepperState[1].getPosition() / m_StepperState[1].m_StepSize * (m_StepperState[1].m_DirPolarity?(+1):(-1)); 
				pos[2] = m_StepperState[2].getPosition() / m_StepperState[2].m_StepSize * (m_StepperState[2].m_DirPolarity?(+1):(-1)); 
				m_ProbeActive = m_ProbeSimulator.getProbeState(pos);
				
			}
			else {
				m_ProbeActive = false;
			}

			// The trigger latches and is cleared only when the request arms neither bit; reply
			// byte 49 reports active as bit 0 and triggered as bit 1.
			if( m_ProbeActive & m_ProbeTrigOn1 ) m_ProbeTriggered = true;
			if( !m_ProbeActive & m_ProbeTrigOn0 ) m_ProbeTriggered = true;
			
			if( !m_ProbeTrigOn1 && !m_ProbeTrigOn0 ) m_ProbeTriggered = false;
			
			setByte(m_DataIn, 49, (m_ProbeActive?(1):(0)) + (m_ProbeTriggered?(2):(0)));
		}

		// Just add the out channel number that was sent with the command
		m_DataIn[63] = dataOut[63];

		return m_DataIn;
	}

	private static int getByte(byte[] data, int position) {
		return (int)data[position];
	}

	private static void setByte(byte[] data, int position, int value) {
		data[position] = (byte)value;
	}

	/**
	 * Little-endian; the position counts 4-byte units, so getInt(data, 3) reads bytes 12-15.
	 */
	private static int getInt(byte[] data, int position) {
		int pos = position * 4;
		return (((int)data[pos++]) & 0xFF) 
				| ((((int)data[pos++]) & 0xFF) << 8)
				| ((((int)data[pos++]) & 0xFF) << 16)
				| ((((int)data[pos++]) & 0xFF) << 24)
				;
	}

	private static void setInt(byte[] data, int position, int value) {
		int pos = position * 4;
		data[pos++] = (byte)((value) & (0xFF));
		data[pos++] = (byte)((value >> 8) & (0xFF));
		data[pos++] = (byte)((value >> 16) & (0xFF));
		data[pos++] = (byte)((value >> 24) & (0xFF));		
	}

	/**
	 * Little-endian, reading two bytes at position * 2 and sign-extending the result.
	 */
	private static short getShort(byte[] data, int position) {
		int pos = position * 2;
		return (short) ((((int)data[pos++]) & 0xFF) 
				| ((((int)data[pos++]) & 0xFF) << 8)
				);
	}

	private static void setShort(byte[] data, int position, int value) {
		int pos = position * 2;
		data[pos++] = (byte)((value) & (0xFF));
		data[pos++] = (byte)((value >> 8) & (0xFF));
	}

	/**
	 * Queues two 266-step moves on motors 0 and 1, both in group 1, at speeds 60000 and 30000. It
	 * sends them twice, then 100 messages with no command that only advance time and read state.
	 */
	public static void mainx(String... args)
	{
		try {
			BrivaTroSimulator2 sim = new BrivaTroSimulator2(new MachState("TEST", true));
			sim.tryToOpenDevice();
			byte[] message = new byte[64];
			byte[] reply = new byte[64];

			int repetitions = 100;

			setByte(message, 0, CMD_MOVE); // X move
			setByte(message, 0+1, 1); // X group
			setShort(message, 1, 266);
			setShort(message, 2, 60000); // X Speed
			setByte(message, 0+8, CMD_MOVE); // Y move
			setByte(message, 0+8+1, 1); // Y group
			setShort(message, 5, 266);
			setShort(message, 6, 30000); // Y Speed

			sim.sendMessage(message);
			sim.sendMessage(message);

			for( int i = repetitions; i > 0; i-- ) {
				setByte(message, 0, 0);
				setByte(message, 0+8, 0);
				sim.sendMessage(message);
			}
			sim.tryToCloseDevice();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Motor indices outside the simulated range are ignored, as in setStepSize.
	 */
	public void setPolarities(int motor, boolean homePolarity,  boolean dirPolarity) {
		if( motor < 0 || motor >= m_StepperState.length ) return;
		m_StepperState[motor].m_DirPolarity = dirPolarity;
		m_StepperState[motor].m_HomePolarity = homePolarity;
	}

	public void setStepSize(int motor, double stepSize) {
		if( motor < 0 || motor >= m_StepperState.length ) return;
		m_StepperState[motor].m_StepSize = stepSize;				
	}
	

	/**
	 * No hardware is opened, so access can never be denied.
	 */
	@Override
	public boolean getAccessDenied() {
		return false;
	}
}
