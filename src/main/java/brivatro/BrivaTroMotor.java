/*
 * Drives one stepper motor slot by running jog, homing, position-reset, manual-pulse-generator
 * (MPG) and planned-move state machines, each of which writes at most one command per cycle into
 * this motor's 8-byte slot of a shared outgoing byte array. Calls such as startJogging,
 * startHoming, setPosition and setMpgTarget only change m_State. The actual moves are produced by
 * the handle* methods that handleEverything runs in a fixed order each cycle. Those handlers read
 * the position, queue fill and home input that updateFromData decodes from the incoming data.
 * Parameters arrive through MachState observers, and reconfigureMotor converts them into steps and
 * internal speed units.
 */
package brivatro;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.Observer;

import obladex.gcode.MachState;

import java.util.EnumSet;

import brivatro.simulator.BrivaTroSimulator2;

public final class BrivaTroMotor {
	// selects the signed step count move message format
	boolean FW201 = true;

	/**
	 * The ranges in m_JogStates and m_HomingStates follow declaration order, so a constant
	 * inserted between JOG_START and JOG_STOPPING, or between HOME_START and RESET_POSITION,
	 * silently joins that set.
	 */
	enum State {
	    IDLE,
	    RUNNING,
	    JOG_START,
	    JOG_FAST,
	    JOG_SLOW,
	    JOG_STEP,
	    JOG_DECELEREATE_TO_LIMIT,
	    JOG_CRAWL_TO_LIMIT,
	    JOG_STOPPING,
	    HOME_START,
	    HOME_ACCEL_OUT_OF_REFSW,
	    HOME_DECEL_OUT_OF_REFSW,
	    HOME_ACCEL_TO_REFSW,
	    HOME_DECEL_TO_REFSW,
	    HOME_APPROACH_REFSW,
	    HOME_CRAWL_OUT_OF_REFSW,
	    HOME_STOP,
	    RESET_POSITION,
	    MPG_MODE,
	    MPG_MODE_SPEED
	}
	static final EnumSet<State> m_JogStates = EnumSet.range(State.JOG_START, State.JOG_STOPPING);
	/**
	 * The range ends at RESET_POSITION, so a plain setPosition call also counts as homing for
	 * isHoming and getMotorState.
	 */
	static final EnumSet<State> m_HomingStates = EnumSet.range(State.HOME_START, State.RESET_POSITION);

    /**
     * Written to byte 0 of the motor's slot. The 0xFF mask leaves each value unchanged.
     */
    static final int CMD_NOP             = 0xFF & 0x00;
    static final int CMD_MOVE            = 0xFF & 0x01;
    static final int CMD_RESET_POSITION  = 0xFF & 0x02;
    static final int CMD_REINIT_MOTOR    = 0xFF & 0x03;
    static final int CMD_RESET_MOTOR     = 0xFF & 0x04;

    private BrivaTroMotorController m_Controller;

	private double m_UnitSize;
	/**
	 * Static, so each constructor call overwrites the limits for every instance, and the last
	 * motor constructed sets them.
	 */
	private static int m_MaxVelo;
	private static int m_MaxTravel;
	
	/**
	 * Converts steps per cycle into speed units. With NCO size 65536, NCO frequency 100000 and
	 * cycle time 0.001, this is 0.65536 / 0.001 = 655.36, so one step per cycle is speed 655.
	 * m_Speed2StepsPerCycletime is its reciprocal, about 0.001526.
	 */
	private volatile double m_StepsPerCycletime2Speed;
	private volatile double m_Speed2StepsPerCycletime;
	private volatile double m_Cycletime;
	
	/**
	 * Decoded by updateFromData. The handlers compare m_QueueSize against small thresholds so they
	 * do not run ahead of the device queue.
	 */
	private volatile int m_QueueSize;
	private volatile int m_QueueCapacity;
	private volatile boolean m_IsMachMotor;
	private volatile boolean m_QueueFull;
	private volatile boolean m_QueueEmpty;

    // state variables
	private volatile State m_State = State.IDLE;
	/**
	 * Shared by jog, homing and MPG speed mode through accelerate, so switching between these
	 * modes keeps the last ramp speed unless a start state resets it.
	 */
	private volatile int m_CurrentSpeed;
	private volatile boolean m_CurrentDir;

    // jog parameters
	private volatile boolean m_JogForward;
	/**
	 * Every move call decrements this, whichever state machine issued the move, and it never drops
	 * below 0.
	 */
	private volatile int m_JogStepsLeft;
	private volatile int m_JogStepSpeed;
	private volatile int m_JogSlowSpeed;
	private volatile int m_JogFastSpeed;
	private volatile int m_JogSpeed;
	private volatile int m_JogStepLength;
	private volatile int m_JogAcceleration;
	private int m_JogMode = 0;

    // homing parameters
    private volatile int m_HomingMaxSpeed;
    private volatile int m_HomingCrawlSpeed;
    private volatile int m_HomingAcceleration;
    private volatile int m_HomingOvershoot;
    
    // limits
	private volatile boolean m_LimitsEnable;
    private volatile int m_LimitPositionMin;
    private volatile int m_LimitPositionMax;

    // general
	private double m_StepSize;
	
	// polarity
	volatile int m_HomePolarity;
	volatile boolean m_DirPolarity;

	// states
	private volatile boolean m_HomeInput;
	private volatile boolean m_HomeActive;
	/**
	 * Integer.MIN_VALUE here makes handleResetPosition skip the reset command.
	 */
	private volatile int m_SetMotorPositionTo;
	
	// motor position in steps
	private volatile int m_Position;
	/**
	 * Target position already sent to the device in RUNNING. handleMoves sends only the difference
	 * from it.
	 */
	private volatile int m_PlannedMotorPosition;

	private volatile boolean m_InvertEnable;
	private volatile int m_Offset;
	/**
	 * Shared with the other motors. This motor owns bytes m_Offset through m_Offset+7.
	 */
	private volatile byte[] m_MessageData;
	
	// timeout counter used for AXIS mode
	private int m_TimeOutResetValue;
	/**
	 * Reloaded to m_TimeOutResetValue whenever the state is not IDLE and decremented once per
	 * handleEverything call. With a cycle time of 0.001 it therefore stays positive for 2000
	 * cycles after the motor goes idle.
	 */
	private int m_Timeout;
	private int m_GroupId;
	
	// mode (freerun, disable, normal)
	private int m_CurrentMode;

	private volatile double m_NCOSize = 65536;

	private volatile double m_NCOFreq = 100_000;

	/**
	 * -1 means no axis is assigned. reconfigureMotor() then does nothing, and updateDependency
	 * skips removal.
	 */
	private volatile int m_Axis = -1;
	
	private volatile int m_Motor;

	private volatile MachState m_MachState;

	private volatile Observer m_MachStateObserver;

	/**
	 * -1 means there is no slave. The same holds for m_MasterMotor.
	 */
	private volatile int m_SlaveMotor = -1;

	private volatile int m_MasterMotor = -1;

	private int m_HomeStartOfBraking = 0;
	/**
	 * Set when a RESET_POSITION completes. Cleared by unsetPosition and in every cycle spent in
	 * manual jog mode.
	 */
	private boolean m_PositionReset;

    /**
     * MPG positions are in steps and speeds in internal speed units. m_MpgDir is -1, 0 or +1, and
     * 0 means stopped.
     */
    int m_MpgTargetPosition = 0;
    int m_MpgPosition = 0;
    int m_MpgSpeed = 0;
    int m_MpgDir = 0;
    int m_MpgTargetSpeed = 0;

	private BrivaTroSimulator2 m_Simulator;

    /**
     * The motor index fixes the group id (index + 1) and the byte offset (index × 8). Per-axis
     * parameters are only watched after assignAxis.
     */
    BrivaTroMotor(BrivaTroMotorController controller, BrivaTroSimulator2 simulator, MachState machState, int motor, byte[] messageData, int maxVelo, int maxTravel) {
    	m_Controller = controller;
    	m_Simulator = simulator;
    	m_MaxVelo = maxVelo;
    	m_MaxTravel = maxTravel;
    	m_Motor = motor;
    	m_GroupId = motor + 1;
		m_Offset = motor * 8;
		m_MessageData = messageData;
		m_MachState = machState;
		
		// Kept in a field so that the same observer instance can later be removed from the old
		// axis variables.
		m_MachStateObserver = (observable) -> reconfigureMotor();

		// probe input polarity
		m_MachState.getVariable(MachParam.PROBE_POLARITY).addObserver(
				(observable) -> m_Simulator.setProbePolarity(m_MachState.getParamBoolean(MachParam.PROBE_POLARITY)));

		// cycle time
		m_MachState.getVariable(MachParam.CYCLE_TIME).addObserver(m_MachStateObserver);
		// jog mode
		m_MachState.getVariable(MachParam.JOG_MODE).addObserver((observable)-> m_JogMode = m_MachState.getParamInt(MachParam.JOG_MODE));
		// travel units
		m_MachState.getVariable(MachParam.UNIT_SIZE).addObserver((observable)-> m_UnitSize = m_MachState.getParamDouble(MachParam.UNIT_SIZE)); 
	}

	public int getSlave() {
		return m_SlaveMotor;
	}
	
	public int getMaster() {
		return m_MasterMotor;
	}
	
	boolean isHoming() {
		return m_HomingStates.contains(m_State);
	}
	
	boolean isPositionReset() {
		return m_PositionReset;
	}

	/**
	 * Moves the shared observer from one axis's variable to another's. A negative axis on either
	 * side skips that half, so the first assignment only adds.
	 */
	private void updateDependency(int varIndex, int oldAxis, int newAxis) {
		if(oldAxis >= 0) {
			m_MachState.getVariable(varIndex, oldAxis).removeObserver(m_MachStateObserver);
		}
		if(newAxis >= 0) {
			m_MachState.getVariable(varIndex, newAxis).addObserver(m_MachStateObserver);
		}
	}
	
	/**
	 * Records the master and slave indices and rewires the per-axis observers. A later change to
	 * any watched variable then reconfigures the master and slave motors with the new axis.
	 */
	public void assignAxis(int newAxis, int masterMotor, int slaveMotor) {
		m_MasterMotor = masterMotor;
		m_SlaveMotor = slaveMotor;
		int oldAxis = m_Axis;
		m_Axis = newAxis;
		updateDependency( MachParam.MOTOR_STEP_RATIO_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_ACCELERATION_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_HI_VELOCITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_LO_VELOCITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_LO_VELOCITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_HI_VELOCITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_MIN_CRAWL_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.JOG_LO_VELOCITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_LIMIT_ENABLED_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_LIMIT_MIN_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_LIMIT_MAX_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_HOME_POLARITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_DIR_POLARITY_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_CURRENT_MODE_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_MACH_ENABLED_OFFSET, oldAxis, newAxis);
		updateDependency( MachParam.MOTOR_INVERT_ENABLE, oldAxis, newAxis);
	}

	/**
	 * Reads the volatile state once, so all the checks see the same value. Both MPG states fall
	 * through to BUSY.
	 */
	public MotorController.MotorState getMotorState() {
		State state = m_State;
		if(state == State.IDLE) {
			return MotorController.MotorState.READY;
		} else if(state == State.RUNNING) {
			return MotorController.MotorState.RUNNING;
		} else if(m_HomingStates.contains(state)) {
			return MotorController.MotorState.HOMING;
		} else if(m_JogStates.contains(state)) {
			return MotorController.MotorState.JOGGING;
		} else {
			return MotorController.MotorState.BUSY;
		}
	}

	/**
	 * motorIndex is the axis whose parameters are read. Speeds become value × stepLength ×
	 * cycletime × m_StepsPerCycletime2Speed, which is value × stepLength × 0.65536 with the
	 * default NCO. For example, 10 units/s at 100 steps/unit is 1 step per 0.001 s cycle, which
	 * gives speed 655. Accelerations are multiplied only by stepLength × cycletime.
	 */
	private void reconfigureMotor(int motorIndex) {
		final MachState machState = m_MachState;

		double nco2freq = m_NCOSize / m_NCOFreq;
		double stepLength = machState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, motorIndex);
		double cycletime = machState.getParamDouble(MachParam.CYCLE_TIME);
		
		m_StepSize = stepLength;
		m_Cycletime = cycletime;
		
		m_StepsPerCycletime2Speed = nco2freq / m_Cycletime;
		m_Speed2StepsPerCycletime = m_Cycletime / nco2freq;
		
		m_JogAcceleration = (int) (machState.getParamDouble(MachParam.JOG_ACCELERATION_OFFSET, motorIndex) * stepLength
				* cycletime);
		m_HomingAcceleration = (int) (machState.getParamDouble(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, motorIndex) * stepLength
				* cycletime);
		m_HomingMaxSpeed = (int) (machState.getParamDouble(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, motorIndex) * stepLength * cycletime
				* m_StepsPerCycletime2Speed);
		m_HomingCrawlSpeed = (int) (machState.getParamDouble(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, motorIndex) * stepLength
				* cycletime * m_StepsPerCycletime2Speed);
		m_JogSlowSpeed = (int) (machState.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, motorIndex) * stepLength * cycletime
				* m_StepsPerCycletime2Speed);
		m_JogFastSpeed = (int) (machState.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, motorIndex) * stepLength * cycletime
				* m_StepsPerCycletime2Speed);
		m_JogStepLength = (int) (machState.getParamDouble(MachParam.JOG_MIN_CRAWL_OFFSET, motorIndex) * stepLength);
		m_JogStepSpeed = (int) (machState.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, motorIndex) * stepLength * cycletime
				* m_StepsPerCycletime2Speed);

		m_LimitsEnable = machState.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, motorIndex);
		m_LimitPositionMin = (int) (machState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, motorIndex) * stepLength);
		m_LimitPositionMax = (int) (machState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, motorIndex) * stepLength);

		m_HomePolarity = machState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, motorIndex);
		m_DirPolarity = (machState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, motorIndex) == 1);
		m_IsMachMotor = machState.getParamBoolean(MachParam.MOTOR_MACH_ENABLED_OFFSET, motorIndex);
		// Number of cycles in 2 / cycletime, for example 2000 at a cycle time of 0.001. This value
		// reloads m_Timeout.
		m_TimeOutResetValue = (int)(2 / cycletime);
		m_CurrentMode = machState.getParamInt(MachParam.MOTOR_CURRENT_MODE_OFFSET, motorIndex);
		m_InvertEnable = machState.getParamBoolean(MachParam.MOTOR_INVERT_ENABLE, motorIndex);

		m_Simulator.setPolarities(m_Motor, m_HomePolarity == 1, m_DirPolarity);
		m_Simulator.setStepSize(m_Motor, m_StepSize);
	}

	/**
	 * Run by the observer. It reconfigures the master and slave entries in the controller's motor
	 * array using this motor's axis, rather than reconfiguring this instance directly.
	 */
	private void reconfigureMotor() {
		if( m_Axis < 0) {
			return;
		}
		
		if(m_MasterMotor >= 0) {
			m_Controller.m_Motors[m_MasterMotor].reconfigureMotor(m_Axis);
		}
		if(m_SlaveMotor >= 0) {
			m_Controller.m_Motors[m_SlaveMotor].reconfigureMotor(m_Axis);
		}
	}

	/**
	 * Accepted only from IDLE, or from JOG_STOPPING so that a restart keeps the current speed.
	 * Returns false without changing state when the motor is busy or already at the soft limit in
	 * the requested direction.
	 */
	boolean startJogging(boolean forward) throws Exception {
		if (m_State != State.IDLE && m_State != State.JOG_STOPPING) {
			return false;
		}
		if (m_LimitsEnable) {
			if (forward && m_Position >= m_LimitPositionMax) {
				return false;
			} else if (!forward && m_Position <= m_LimitPositionMin) {
				return false;
			}
		}
		
		if (m_State == State.IDLE) {
			m_CurrentSpeed = 0;
		}
		m_State = State.JOG_START;
		m_JogForward = forward;
		return true;
	}
	
	void stopJogging() {
		if (!m_JogStates.contains(m_State)) {
			return;
		}
		// Stepping modes ignore stop so that the fixed step count is completed.
		if (m_State == State.JOG_STEP) {
			return;
		}
		m_State = State.JOG_STOPPING;
	}

	/**
	 * The value is kept for RESET_POSITION at the end of the homing sequence. Integer.MIN_VALUE
	 * skips the reset.
	 */
	void startHoming(int autoSetPosition) {
		if (m_State != State.IDLE) {
			return;
		}
		m_State = State.HOME_START;
		m_SetMotorPositionTo = autoSetPosition;
	}
	
	void stopHoming() {
		if (!m_HomingStates.contains(m_State)) {
			return;
		}
		m_State = State.HOME_STOP;
	}
	
	/**
	 * Ignored unless the motor is idle. handleResetPosition then keeps sending the reset until the
	 * reported position matches.
	 */
	void setPosition(int position) {
		if (m_State != State.IDLE) {
			return;
		}
		m_SetMotorPositionTo = position;
		m_State = State.RESET_POSITION;
	}

	int getPosition() {
		return m_Position;
	}
	
	// advance the jog state machine until its state settles
	void handleJog() {
		if (m_QueueSize > 2) {
			return;
		}
		// Steps left before the soft limit in the jog direction. It is negative if the motor is
		// already beyond the limit, and Integer.MAX_VALUE when limits are off.
		int endToStop = 0;
		if (m_LimitsEnable) {
			if (m_JogForward) {
				endToStop = m_LimitPositionMax - m_Position;
			} else {
				endToStop = m_Position - m_LimitPositionMin;
			}
		} else {
			endToStop = Integer.MAX_VALUE;
		}

		State oldState;
		// Repeats whenever a case changes the state, so a transition and the first action of the
		// new state happen in the same cycle. Each move writes the same slot bytes, so only the
		// last one in a cycle takes effect.
		do {
			oldState = m_State;
			switch (m_State) {
			case JOG_START: {
				switch (m_JogMode) {
				case MachParam.JogModeFast -> {
					m_JogSpeed = m_JogFastSpeed;
					// The step length is also the minimum travel: move consumes it, and
					// JOG_STOPPING keeps moving at step speed until it reaches 0.
					m_JogStepsLeft = m_JogStepLength;
					m_State = State.JOG_FAST;
				}
				case MachParam.JogModeSlow -> {
					m_JogSpeed = m_JogSlowSpeed;
					m_JogStepsLeft = m_JogStepLength;
					m_State = State.JOG_SLOW;
				}
				case MachParam.JogModeX1000 -> {
					// The cast truncates. With m_StepSize 100 and m_UnitSize 1, X1000 gives 100
					// steps and X1 gives 0, and a count of 0 sends JOG_STEP straight to IDLE once
					// the queue is empty.
					m_JogStepsLeft = (int)(1.0 * m_StepSize * m_UnitSize);
					m_State = State.JOG_STEP;
				}
				case MachParam.JogModeX100 -> {
					m_JogStepsLeft = (int)(0.1 * m_StepSize * m_UnitSize);
					m_State = State.JOG_STEP;
				}
				case MachParam.JogModeX10 -> {
					m_JogStepsLeft = (int)(0.01 * m_StepSize * m_UnitSize);
					m_State = State.JOG_STEP;
				}
				case MachParam.JogModeX1 -> {
					m_JogStepsLeft = (int)(0.001 * m_StepSize * m_UnitSize);
					m_State = State.JOG_STEP;
				}
				case MachParam.JogModeX0 -> {
					m_JogStepsLeft = 1;
					m_State = State.JOG_STEP;
				}
				default -> {
					m_State = State.JOG_STOPPING;
				}
				}
				break;
			}
			case JOG_SLOW:
			case JOG_FAST: {
				// Stopping distance is 0.5 × a × t², where t is the time to shed the current speed
				// plus two cycles of margin. Deceleration begins as soon as the room left to the
				// limit is no longer larger than that distance.
				double brakeTime = (m_CurrentSpeed * m_Cycletime) / m_JogAcceleration + m_Cycletime * 2;
				int nextBrakeSteps = (int) (0.5 * ((m_JogAcceleration * m_Speed2StepsPerCycletime) / (m_Cycletime * m_Cycletime))
						* brakeTime * brakeTime);
				if (endToStop > nextBrakeSteps) {
					// accelerate towards the jog speed
					accelerate(m_JogForward, m_JogSpeed, m_JogAcceleration);
				} else {
					m_State = State.JOG_DECELEREATE_TO_LIMIT;
				}
				break;
			}
			case JOG_DECELEREATE_TO_LIMIT: {
				// Speed drops by one acceleration per pass. When the speed or the resulting
				// whole-step count reaches 0, the state switches to crawling, without sending a
				// zero move.
				m_CurrentSpeed -= m_JogAcceleration;
				int nStepSpeed = ((int) (m_CurrentSpeed * m_Speed2StepsPerCycletime));
				if (m_CurrentSpeed <= 0 || nStepSpeed <= 0) {
					m_State = State.JOG_CRAWL_TO_LIMIT;
				} else {
					move(m_JogForward, nStepSpeed, m_CurrentSpeed);
				}
				break;
			}
			case JOG_CRAWL_TO_LIMIT: {
				// One single-step move is issued only when the queue is empty, until the limit
				// distance reaches 0.
				if (endToStop > 0) {
					
					// if the queue gets empty we will add a single step to it in order to assure 
					// continuous movement. this is necessary!
					if( m_QueueSize == 0) {
						move(m_JogForward, 1, (int)m_StepsPerCycletime2Speed);
					}
				} else {
					m_State = State.JOG_STOPPING;
				}
				break;
			}
			case JOG_STEP: {
				// enqueue next move; up to 4 queue moves
				if (m_JogStepsLeft > 0) {
					// At most one move is added per call, because the state does not change here
					// and the loop therefore ends.
					if (m_QueueSize < 4) {
						// make move as long as possible (minimum: one step)
						int maxStepSpeed = ((int) (m_JogStepSpeed * m_Speed2StepsPerCycletime));
						if (maxStepSpeed < 1) {
							maxStepSpeed = 1;
						}
						if (maxStepSpeed > m_JogStepsLeft) {
							maxStepSpeed = m_JogStepsLeft;
						}
						move(m_JogForward, maxStepSpeed, m_JogStepSpeed);
					}
				} else {
					// Waits for the queued steps to finish before the motor reports itself idle.
					if (m_QueueSize == 0) {
						m_State = State.IDLE;
					}
				}
				break;
			}
			case JOG_STOPPING: {
				// Holds step speed while a fast or slow jog's minimum length is unfinished, then
				// ramps down to 0 before going idle.
				if (m_JogStepsLeft > 0) {
					accelerate(m_JogForward, m_JogStepSpeed, m_JogAcceleration);
				} else {
					if (accelerate(m_JogForward, 0, m_JogAcceleration)) {
						m_State = State.IDLE;
					}
				}
				break;
			}
			default: {
				break;
			}
			}
		} while (oldState != m_State);
	}

	/**
	 * In the FW201 format the count travels as a signed 16-bit value that is negated when dir
	 * differs from m_DirPolarity; for example, -5 becomes bytes FB FF. The other format keeps only
	 * the low 8 bits of the count and puts the direction in byte 3. Speed is a 16-bit
	 * little-endian value.
	 */
	private void move(boolean dir, int stepSpeed, int outSpeed) {
		// message layout per motor: byte 0 command, bytes 2-3 step count, bytes 4-5 speed
		if (stepSpeed < m_JogStepsLeft) {
			m_JogStepsLeft -= stepSpeed;
		} else {
			m_JogStepsLeft = 0;
		}

		m_MessageData[m_Offset + 0] = CMD_MOVE;
		if( FW201) {
			if( dir != m_DirPolarity) {
				stepSpeed = -stepSpeed;
			}
			m_MessageData[m_Offset + 2] = (byte) stepSpeed;
			m_MessageData[m_Offset + 3] = (byte) (stepSpeed >> 8);			
		} else {
			m_MessageData[m_Offset + 2] = (byte) (stepSpeed & 0xFF);
			m_MessageData[m_Offset + 3] = (byte) (((dir == m_DirPolarity) ? 1 : 0));
		}
		m_MessageData[m_Offset + 4] = (byte) (outSpeed >> 0 & 0xFF);
		m_MessageData[m_Offset + 5] = (byte) (outSpeed >> 8 & 0xFF);
	}

	/**
	 * Moves the speed toward the target by at most one acceleration, sends a move of speed ×
	 * m_Speed2StepsPerCycletime steps, and returns true once the target is reached. Example:
	 * current 1000, target 0, acceleration 300 gives 700, a 1-step move and false. A move is sent
	 * even when the step count rounds to 0.
	 */
	private boolean accelerate(boolean dir, int targetSpeed, int acceleration) {
		m_CurrentDir = dir;
		int speed = m_CurrentSpeed;
		if (speed < targetSpeed) {
			speed += acceleration;
			if (speed > targetSpeed) {
				speed = targetSpeed;
			}
		} else if (speed > targetSpeed) {
			speed -= acceleration;
			if (speed < targetSpeed) {
				speed = targetSpeed;
			}
		}
		m_CurrentSpeed = speed;
		move(dir, (int) (speed * m_Speed2StepsPerCycletime), speed);
		return (speed == targetSpeed);
	}

	void handleHome() {
		do {
			previousState = m_State;
			// Checked on every pass, so a pass that fills the queue ends the loop early.
			if (m_QueueSize > 2) {
				return;
			}
			switch (m_State) {
			// Sequence: if the switch is active, leave it in the positive direction and stop. Then
			// run negative until it is active and stop, go back the steps braked past the switch,
			// then crawl positive until it releases, and reset the position.
			case HOME_START: {
				// Homing always starts from standstill. If the switch is already active, the motor
				// first leaves it in the positive direction.
				m_CurrentSpeed = 0;
				if (m_HomeActive) {
					m_State = State.HOME_ACCEL_OUT_OF_REFSW;
				} else {
					m_State = State.HOME_ACCEL_TO_REFSW;
				}
				break;
			}
			case HOME_ACCEL_OUT_OF_REFSW: {
				if (m_HomeActive) {
					accelerate(true, m_HomingMaxSpeed, m_HomingAcceleration);
				} else {
					m_State = State.HOME_DECEL_OUT_OF_REFSW;
				}
				break;
			}
			case HOME_DECEL_OUT_OF_REFSW: {
				if (accelerate(true, 0, m_HomingAcceleration)) {
					m_State = State.HOME_ACCEL_TO_REFSW;
				}
				break;
			}
			case HOME_ACCEL_TO_REFSW: {
				if (!m_HomeActive) {
					accelerate(false, m_HomingMaxSpeed, m_HomingAcceleration);
				} else {
					// Counts the steps issued while braking after the switch triggered.
					// HOME_APPROACH_REFSW returns by exactly that many.
					m_HomingOvershoot = 0;
					m_State = State.HOME_DECEL_TO_REFSW;
				}
				break;
			}
			case HOME_DECEL_TO_REFSW: {
				if (accelerate(false, 0, m_HomingAcceleration)) {
					m_State = State.HOME_APPROACH_REFSW;
				}
				
				m_HomingOvershoot += (int)(m_CurrentSpeed * m_Speed2StepsPerCycletime);
				break;
			}
			case HOME_APPROACH_REFSW: {
				if (m_HomingOvershoot > 0) {
					m_CurrentSpeed = m_HomingCrawlSpeed;
					// Crawl speed converted to steps per cycle, at least 1 and at most the
					// remaining overshoot.
					int steps = ((int) (m_CurrentSpeed * m_Speed2StepsPerCycletime));
					if (steps < 1) {
						steps = 1;
					}
					if (steps > m_HomingOvershoot) {
						steps = m_HomingOvershoot;
					}
					m_HomingOvershoot -= steps;
					move(true, steps, m_CurrentSpeed);
				} else {
					m_State = State.HOME_CRAWL_OUT_OF_REFSW;
				}
				break;
			}
			case HOME_CRAWL_OUT_OF_REFSW: {
				m_CurrentSpeed = m_HomingCrawlSpeed;
				if (m_HomeActive) {
					// Sends 10-step crawl moves while the switch stays active and the queue holds
					// 8 or fewer. After the switch releases and the queue drains, RESET_POSITION
					// runs in the same handleEverything call.
					if (m_QueueSize <= 8) {
						move(true, 10, m_CurrentSpeed);
					}
				} else {
					if (m_QueueSize == 0) {
						m_State = State.RESET_POSITION;
					}
				}
				break;
			}
			case HOME_STOP: {
				// Ramps down in the last recorded direction before returning to idle.
				if (accelerate(m_CurrentDir, 0, m_HomingAcceleration)) {
					m_State = State.IDLE;
				}
				break;
			}
			// Returning here leaves unrelated states untouched.
			default: {
				return;
			}
			}
		} while (previousState != m_State);
	}

	/**
	 * Updated in each handleHome pass to detect a state change.
	 */
	State previousState; 
	
	void handleResetPosition() {
		if (m_State != State.RESET_POSITION) {
			return;
		}

		// The sign flip mirrors the decoding in updateFromData. The 32-bit value is written
		// little-endian into bytes 4–7, and the command is resent every cycle until the reported
		// position equals the requested one.
		if (m_SetMotorPositionTo != Integer.MIN_VALUE) {
			int position;
			if( m_DirPolarity) {
				position = m_SetMotorPositionTo;
			} else {
				position = -m_SetMotorPositionTo;
			}
			
			int offset = m_Offset;
			m_MessageData[offset + 0] = CMD_RESET_POSITION;
			m_MessageData[offset + 4] = (byte) (position >> 0 & 0xFF);
			m_MessageData[offset + 5] = (byte) (position >> 8 & 0xFF);
			m_MessageData[offset + 6] = (byte) (position >> 16 & 0xFF);
			m_MessageData[offset + 7] = (byte) (position >> 24 & 0xFF);
			
			if (m_Position != m_SetMotorPositionTo) {
				return;
			}
		}

		m_PositionReset = true;
		m_State = State.IDLE;
	}

	private void handleMoves(int motorMachPosition) {
		if (m_State != State.RUNNING) {
			return;
		}

		// Example: planned 100 and target 103 give 3 steps forward at speed 3 × 655.36 = 1966.
		int deltaSteps = motorMachPosition - m_PlannedMotorPosition;
		boolean dir;
		if (deltaSteps > 0) {
			dir = true;
		} else {
			dir = false;
			deltaSteps = -deltaSteps;
		}
		
		int speed = ((int) (deltaSteps * m_StepsPerCycletime2Speed));
		// The step count and speed are clamped separately, and each clamp is logged.
		if (deltaSteps > m_MaxTravel) {
			System.err.printf("motor %d move %d > %d [%d => %d]\n", m_Motor, deltaSteps, m_MaxTravel, m_PlannedMotorPosition, motorMachPosition);
			deltaSteps = m_MaxTravel;
		}
		if (speed > m_MaxVelo) {
			System.err.printf("motor %d velo %d > %d [%d => %d]\n", m_Motor, speed, m_MaxVelo, m_PlannedMotorPosition, motorMachPosition);
			speed = m_MaxVelo;
		}
		if( speed <= 0 && deltaSteps != 0 ) {
			System.err.printf("motor %d velo %d <= %d [%d => %d]\n", m_Motor, speed, 0, m_PlannedMotorPosition, motorMachPosition);
			deltaSteps = 0;
			speed = 0;
		}
		move(dir, deltaSteps, speed);

		// Equivalent to assigning motorMachPosition. The planned position advances to the full
		// target even when the move was clamped or zeroed.
		m_PlannedMotorPosition += (motorMachPosition - m_PlannedMotorPosition);
	}
	
	/**
	 * Builds byte 1 of the slot. Its low part is the group id, or 0 while a motor under mach
	 * control is RUNNING. Mode 0 adds 0x10 and mode 1 adds 0x30. Modes 2 and 3 add 0x30 while
	 * m_Timeout is running; after that, mode 2 falls back to 0x10 and mode 3 to neither.
	 * m_InvertEnable finally toggles 0x10.
	 */
	private void handleEnableAndGrouping() {
		if( m_State != State.IDLE) {
			m_Timeout = m_TimeOutResetValue;
		}
		
		byte value;
		if( m_State == State.RUNNING && m_IsMachMotor) {
			value = 0;
		} else {
			// set group id
			value = (byte)m_GroupId;
		}
		
		// In manual jog mode neither flag bit is set, and m_PositionReset is cleared.
		if( m_JogMode != MachParam.JogModeManual) {
			switch( m_CurrentMode) {
			case 0:
				value |= 0x10;
				break;
			case 1:
				value |= 0x30;
				break;
			case 2:
				if( m_Timeout > 0) {
					value |= 0x30;
				} else {
					value |= 0x10;
				}
				break;
			case 3:
				if( m_Timeout > 0) {
					value |= 0x30;
				}
				break;
			}
		} else {
			m_PositionReset = false;
		}
		
		if( m_InvertEnable) {
			value ^= 0x10;
		}
		
		m_MessageData[m_Offset + 1] = value;
	}

	/**
	 * Clears both bits, then applies the same 0x10 toggle as handleEnableAndGrouping for inverted
	 * enable.
	 */
	void disableMotor() {
		m_MessageData[m_Offset + 1] &= ~0x30;
		if( m_InvertEnable) {
			m_MessageData[m_Offset + 1] ^= 0x10;
		}
	}

	/**
	 * NOP is written first, so the slot carries no command unless a handler writes one. Each
	 * handler returns unless the motor is in its states, and homing can hand over to the reset
	 * handler within the same call. Integer.MIN_VALUE means no planned target this cycle.
	 */
	void handleEverything(int plannedMotorPosition) {
		m_MessageData[m_Offset] = CMD_NOP;
		handleEnableAndGrouping();
		handleMPG();
		handleMPGSpeedMode();
		handleJog();
		handleHome();
		handleResetPosition();
		if (plannedMotorPosition != Integer.MIN_VALUE) {
			handleMoves(plannedMotorPosition);
		}
		if (m_Timeout > 0 ) {
			m_Timeout--;
		}
	}

	/**
	 * The position is 32-bit little-endian in bytes 0–3. Byte 4 holds the queue capacity in its
	 * high nibble and the fill level in its low nibble. Bit 0 of byte 5 is the home input, which
	 * counts as active when it equals m_HomePolarity, so polarity 0 means active-low.
	 */
	void updateFromData(byte[] data) {
		int offset = m_Offset;
		int position = (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)
				+ ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 3] & 0xFF) << 24);
		if( m_DirPolarity) {
			// positive
			m_Position = position;
		} else {
			// negative
			m_Position = -position;            
		}
        // state
		m_QueueCapacity = (data[offset+4]>>4)&0xF;            
		m_QueueSize = data[offset+4]&0xF;            
		m_QueueEmpty = (m_QueueSize == 0); 
		m_QueueFull = m_QueueSize >= m_QueueCapacity;

		m_HomeInput = (data[offset+5]&1) != 0;
		m_HomeActive = (data[offset+5]&1) == m_HomePolarity;
	}

	boolean queueFull() {
		return m_QueueFull;
	}

	boolean queueEmpty() {
		return m_QueueEmpty;
	}

	boolean isMachMotor() {
		return m_IsMachMotor;
	}
	
	int queueSize() {
		return m_QueueSize;
	}

	/**
	 * Syncs the planned position with the reported one, so the first handleMoves call sends only
	 * the real difference.
	 */
	void startRunning() {
		if( m_State != State.IDLE) {
			return;
		}
		m_PlannedMotorPosition = getPosition();
		m_State = State.RUNNING;
	}

	/**
	 * Works from any state and does not ramp down.
	 */
	void stopRunning() {
		m_PlannedMotorPosition = getPosition();
		m_State = State.IDLE;
	}
	
	/**
	 * Changes only the state. Current speed, MPG values and already queued moves are left as they
	 * are.
	 */
	void abortAll() {
		m_State = State.IDLE;
	}

	boolean isHomeInputAsserted() {
		return m_HomeActive;
	}
	
	boolean getHomeInput() {
		return m_HomeInput;
	}

	public void unsetPosition() {
		m_PositionReset = false;
	}
	
	/**
	 * The sign of the target speed gives the direction. When a reversal is requested while moving,
	 * the motor first decelerates in the current direction and only then ramps the other way. This
	 * state is never left from inside this method.
	 */
	private void handleMPGSpeedMode() {
		if( m_State != State.MPG_MODE_SPEED) {
			return;
		}
		
		if( queueSize() >= 2) {
			return;
		}
		
		boolean dirRequest = m_MpgTargetSpeed > 0;

		if( dirRequest != m_CurrentDir && m_CurrentSpeed != 0) {
			// first decelerate
			accelerate( m_CurrentDir, 0, m_JogAcceleration);
			return;
		}

		accelerate( dirRequest, Math.abs(m_MpgTargetSpeed), m_JogAcceleration);
	}
	
	/**
	 * Tracks its own m_MpgPosition, advanced by each step sent instead of the reported position.
	 * The direction is chosen only at standstill. A target behind the current direction is treated
	 * as distance 0, so the motor brakes first. The motor goes idle only at the target with speed
	 * 0.
	 */
	private void handleMPG() {
		if( m_State != State.MPG_MODE) {
			return;
		}

		if( queueSize() >= 2) {
			return;
		}	
			 
		int distanceToGo = m_MpgTargetPosition - m_MpgPosition;
		if( distanceToGo == 0 && m_MpgSpeed == 0) {
			// no more steps to go == go into idle
			m_MpgDir = 0;
			m_MpgSpeed = 0;

			m_State = State.IDLE;
			return;
		}
		
		// determine the steps needed to brake from the current speed given our acceleration
		final double brakeTime = m_MpgSpeed * m_Cycletime / m_JogAcceleration + m_Cycletime*2.0;
		final int nextBrakeSteps = (int) (0.5 * (m_JogAcceleration * m_Speed2StepsPerCycletime / (m_Cycletime * m_Cycletime)) * brakeTime * brakeTime);
		
		if( ( m_MpgDir > 0 && distanceToGo < 0) || (m_MpgDir < 0 && distanceToGo > 0)) {
			distanceToGo = 0;
		}
		
		// only set direction when current speed is 0
		if( m_MpgSpeed == 0) {
			if( distanceToGo < 0) {
				m_MpgDir = -1;
			}
			if( distanceToGo > 0) {
				m_MpgDir = +1;
			}
		}

		int steps = distanceToGo < 0 ? -distanceToGo : distanceToGo;
		if ( distanceToGo == 0) {
			// decelerate to a stop
			m_MpgSpeed -= m_JogAcceleration;
			if( m_MpgSpeed <= 0 ) {
				m_MpgSpeed = 0;
				m_MpgDir = 0;
			}
		} else if( steps > nextBrakeSteps) {
			// accelerate since we need speed to move at all
			m_MpgSpeed += m_JogAcceleration;
			// clamp at targetSpeed
			if( m_MpgSpeed > m_MpgTargetSpeed) {
				m_MpgSpeed = m_MpgTargetSpeed;
			}
		} else {
			// decelerate since we need to stay within
			m_MpgSpeed -= m_JogAcceleration;
			// clamp at slow speed
			if( m_MpgSpeed <= m_JogSlowSpeed) {
				// Near the target the speed does not fall below the slow jog speed, so the final
				// steps are still covered.
				m_MpgSpeed = m_JogSlowSpeed;
			}
		}
		
		if( m_MpgSpeed > 0) {
			// compute max steps for one cycle (at least one)
			int maxSteps = (int)(m_MpgSpeed / m_StepsPerCycletime2Speed);
			if( maxSteps < 1) {
				maxSteps = 1;
			}
			
			// maximum steps to move is always the maxstepspercycle
			if( steps > maxSteps) {
				steps = maxSteps;
			}

			move(m_MpgDir > 0, steps, m_MpgSpeed);
			
			if( m_MpgDir > 0) {
				m_MpgPosition += steps;
			} else {
				m_MpgPosition -= steps;				
			}
		}
	}
	
	/**
	 * Only for motors under mach control, and only from IDLE or MPG_MODE. Targets outside enabled
	 * soft limits are dropped. Starting from idle seeds the MPG position from the reported
	 * position, and Integer.MAX_VALUE as speed selects the fast jog speed.
	 */
	void setMpgTarget(int position, int maxSpeed) {
		if (!m_IsMachMotor) {
			return;
		}
		
		if (m_State != State.IDLE && m_State != State.MPG_MODE ) {
			return;
		}
		if ( m_LimitsEnable) {
			if( position < m_LimitPositionMin || position > m_LimitPositionMax) {
				// beyond soft limits == bail out
				return;
			}
		}
		if( m_State == State.IDLE) {
			// positions & speed are 0 & dir is 0/idle
			m_MpgPosition = m_Position;
			m_MpgSpeed = 0;
			m_MpgDir = 0;
		}
		m_MpgTargetSpeed = maxSpeed;
		if (m_MpgTargetSpeed == Integer.MAX_VALUE) {
			m_MpgTargetSpeed = m_JogFastSpeed;
		}
		m_MpgTargetPosition = position;
		m_State = State.MPG_MODE;
	}

	/**
	 * Same entry rules as setMpgTarget, but without a soft-limit check. A positive speed moves
	 * forward, and zero or negative moves backward.
	 */
	void setMpgTargetSpeed(int speed) {
		if (!m_IsMachMotor) {
			return;
		}
		
		if (m_State != State.IDLE && m_State != State.MPG_MODE_SPEED ) {
			return;
		}
		if( m_State == State.IDLE) {
			// positions & speed are 0 & dir is 0/idle
			m_MpgPosition = m_Position;
			m_MpgSpeed = 0;
			m_MpgDir = 0;
		}
		m_MpgTargetSpeed = speed;
		m_State = State.MPG_MODE_SPEED;
	}
	
	boolean isInMpgMode() {
		return m_State == State.MPG_MODE;
	}

	boolean isIdle() {
		return m_State == State.IDLE;
	}

}
