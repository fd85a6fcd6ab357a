package motorcontrol;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;

import obladex.LimitChecker;
import obladex.Main;
import obladex.PluginMethods;
import obladex.ToolpathDisplayPanel;
import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.ParameterValidators;
import obladex.planner.MovePipeline;
import obladex.planner.PlotDataDouble;
import obladex.planner.PlotDataObject;
import obladex.planner.QuinticToolPathPlanner;
import obladex.planner.ToolPathPlanner;
import obladex.planner.ToolPathPlannerInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import brivatro.BrivaTroMotorController;

/**
 * Links interpreted Machcode to the motor controller. The machining state lives in MachState;
 * public calls request changes and m_RealTimeThread carries them out. Two planners run: one
 * drives the motors and the other only draws the planned path.
 */
public final class MachController
{
	
	private static final boolean LOG_EXCECUTE = false;
	/**
	 * Index of the analog output written through setAnalogOutput; the three digital outputs below
	 * are indexes for setDigitalOutput, so output 0 appears once per kind.
	 */
	public static final int SPEED_ANALOG_OUTPUT = 0;
	public static final int SPINDLE_FORWARD_OUTPUT = 0;
	public static final int SPINDLE_REVERSE_OUTPUT = 1;
	public static final int COOLANT_OUTPUT = 2;
	public static final int ARC_START_OUTPUT = 3;		
	public static final int MOTOR_CONTROLLER_TOAD4 = 1;
	public static final int MOTOR_CONTROLLER_TOAD4_PLUS = 2;
	/**
	 * Mirrors the last value passed to setPairXA, which also forwards it to the motor controller.
	 */
	private volatile boolean m_PairXA;
	private boolean m_IsBrivaTro;
	/**
	 * Created once in the constructor; moves, outputs, jogging, homing and probing all go through
	 * it.
	 */
	public volatile BrivaTroMotorController m_MotorController;
	/**
	 * Plans the real run: its output goes through limitPipeline to the motors, and it is restarted
	 * by startRunning, seek-home, work-offset reset, probing and the motor test.
	 */
	private volatile ToolPathPlannerInterface m_MovePlanner;
	/**
	 * Plans the whole program during loading into displayPipeline, which only draws; its
	 * stopPlanner result becomes the run-time estimate.
	 */
	private volatile ToolPathPlannerInterface m_DisplayPlanner;
	/**
	 * Copy made from m_MachState in the constructor; loadMachCode applies SET_PARAMETER segments
	 * to it, so loading never changes the live machine parameters.
	 */
	private volatile MachState m_DisplayMachState;
	/**
	 * Rebuilt from the current parameters by each startLoading and used by both pipelines; while
	 * it is null the pipelines skip the limit check.
	 */
	private volatile LimitChecker m_MoveLimitChecker;
	public int HISTOGRAM_SIZE = 100;
	public static final int HISTOGRAM_BUCKETS = 1000;
	/**
	 * Indexed by axis, holding the master motor number or a negative value for none; written by
	 * the parameter observers set up in the constructor.
	 */
	private volatile int[] m_MotorFromAxis;
	/**
	 * Reverse of m_MotorFromAxis, indexed by motor; an axis with a negative master motor leaves it
	 * unchanged.
	 */
	private volatile int[] m_AxisFromMotor;
	private volatile MachiningState m_PreviousState = null;
	private Machcode debugCurrentMachCode;
	MachiningState m_State0;

	public void setTestMode(boolean testMode) {
	}
	public void setPairXA(boolean pairXA) {
		m_PairXA = pairXA;
		m_MotorController.setPairXA(pairXA);
		
	}
	public boolean isPairXA() {
		return m_PairXA;
	}

	/**
	 * Allowed only while PAUSED or STOPPED; the state JSON is written as UTF-8, creating the file
	 * or replacing its contents.
	 */
	public synchronized void saveState(String fileName) throws Exception
	{
		ensurePausedOrStopped(null);
		String json = m_MachState.getStateAsJSON();
		Files.write(Paths.get(fileName), json.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Receives operator messages from OPERATOR_MSG segments; this class passes null to clear the
	 * message when a cycle starts and when stopping.
	 */
	public interface StatusDisplay {
		public void setOperatorMessage(String msg);

		public void setMacroMessage(String msg);
	}

	/**
	 * Called on the background thread after a pause or stop completes, with the run's error text,
	 * or null when the run ended without one.
	 */
	public interface CompletionCallback {
		void onComplete(Object data);
	}

	/**
	 * In reverse mode the run ends at the program start, so the at-start flag is reported instead.
	 */
	public boolean machiningIsAtEnd()
	{
		return m_RunReverseMode ?  m_MachiningAtStart : m_MachiningAtEnd; 
	}
	public synchronized boolean checkIfLoadedMachCodeIsStale()
	{
		return false;
	}
	/**
	 * Compares the first segment's position with the live axis position over the shorter of the
	 * two lengths; any exact mismatch counts as stale, and with nothing loaded the result is
	 * false.
	 */
	private synchronized boolean checkLoadedMachCodeStale()
	{
		if (this.m_FirstMachCode == null)
		{
			return false;
		}
		double[] loaded = this.m_FirstMachCode.getPosition();
		double [] current = getAxisPos();
		int n = Math.min(loaded.length, current.length);
		for (int i = 0; i < n; i++)
		{
			if (loaded[i] != current[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads the program with capture on the display planner. Each callback must report the same
	 * motor count. maxVelocity ends as the largest velo seen. One-element arrays let the lambda
	 * update these values.
	 */
	public void showPlanPlotter()
	{
		try
		{
			// With no program loaded there is nothing to plot.
			if (this.m_FirstMachCode == null)
			{
				return;
			}
			final PlotDataObject plotDataObject = new PlotDataObject();
			final PlotDataDouble plotDataDouble = new PlotDataDouble(); 
			final int[] motors = { 0 };
			final double[] maxVelocity = {0};
			// The capture is installed before the reload so each point the display planner
			// produces during the load reaches the two plot buffers.
			m_DisplayPlanner.setCapture((origin, simu, velo, position) -> {
				plotDataObject.add(origin); 
				int m = position.length; 
				if (motors[0] == 0) {
					motors[0] = m; 
				}else if (motors[0] != m) {
					throw new IllegalArgumentException("BUG, inconsistent capture data lengths " + motors[0] + " != " + m); 
				}
				for (int i = 0; i < position.length; i++) {
					plotDataDouble.add(position[i]);
				}
				if (velo > maxVelocity[0]) {
					maxVelocity[0] = velo;
				}
			});
			// Passing true keeps the current resume point; load blocks until the loading states
			// have ended.
			load(this.m_FirstMachCode, true);
			// Cleared so that later loads do not keep filling these buffers.
			m_DisplayPlanner.setCapture(null);
			TrajectoryPathPlotter.showTrajectoryData(plotDataObject, plotDataDouble, motors[0], m_MachState.getParamDouble(MachParam.CYCLE_TIME), maxVelocity[0], m_MachState.getParamDouble(MachParam.MAX_ACCELERATION), m_MachState.getParamDouble(MachParam.MAX_JERK));
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Runs only from STOPPED and throws after zeroing, so startCycle stops there and the operator
	 * must press RUN again. For each axis with MOTOR_AUTO_ZERO_OFFSET set whose local position is
	 * not zero, the work offset is changed so the local position becomes 0 and the axis letter is
	 * collected; axes already at zero are not reported, and with none zeroed no exception is
	 * thrown.
	 */
	private void checkAutoZero()
	{
		if (this.getMachiningState() != MachiningState.STOPPED)
		{
			return;
		}
		// Reads the motors first so the local positions tested below are where the machine really
		// stands.
		syncMachStateWithMotorPositions();
		LinkedList<String> zeroedList = new LinkedList<String>();
		for (int i = 0; i < MachState.NUM_AXES; i++)
		{
			if (getMachState().getParamBoolean(MachParam.MOTOR_AUTO_ZERO_OFFSET, i))
			{
				double local = getMachState().getLocalPos(i);
				if (local != 0)
				{
					getMachState().setWorkOffsetFromLocal(i, 0);
					zeroedList.add(this.getAxisLetterFromMotor(this.motorFromAxis(i)));
				}
			}
		}
		if (zeroedList.isEmpty())
		{
			return;
		}
		String message = "";
		// One axis gives "X axis has"; for X, Y and Z the loop appends "X", then ",Y", then " and
		// Z", giving "X,Y and Z axes have".
		if (zeroedList.size() == 1)
		{
			message += zeroedList.getFirst() + " axis has";
		}else
		{
			for (String axis: zeroedList)
			{
				if (!message.isEmpty())
				{
					if (axis == zeroedList.getLast())
					{
						message += " and ";
					}else
					{
						message += ",";
					}
				}
				message += axis;
			}
			message += " axes have";
		}
		message += " been auto ZEROed, press RUN again to start machining.";
		throw new IllegalArgumentException(message);
	}
	
	/**
	 * One-shot warning flags: each check throws once, then lets the next RUN through; the STOPPING
	 * step clears both.
	 */
	private boolean m_SpindleOnWarningGiven;
	private boolean m_SpeedAndFeedWarningGiven;
	/**
	 * While true, updateSpindle, updateCoolant and updateArcStart drive their outputs from the
	 * override variables below instead of MachState.
	 */
	private SimpleVariable m_OutputOverrideOn = new SimpleVariable(false);
	/**
	 * Read as a Double percentage and passed straight to hwPwm2ReqPwm when the output override is
	 * on.
	 */
	private SimpleVariable m_SpindleSpeedOverride = new NumericVariable(0D, 0, 100);
	private SimpleVariable m_SpindleForwardOverride = new SimpleVariable(false);
	private SimpleVariable m_SpindleReverseOverride = new SimpleVariable(false);
	private SimpleVariable m_CoolantOverride = new SimpleVariable(false);
	private SimpleVariable m_ArcStartOverride = new SimpleVariable(false);
	
	/**
	 * Warns once, and only when resuming from PAUSED. m_SpindleOnWarningGiven is cleared on STOPPING, so
	 * the next RUN goes ahead.
	 */
	private void checkSpindleOn()
	{
		if (this.getMachiningState() != MachiningState.PAUSED)
		{
			return; 
		}
		if (this.m_MachState.getParamBoolean(MachParam.SPINDLE_ON))
		{
			return;
		}
		
		if (this.m_SpindleOnWarningGiven)
		{
			return;
		}

		this.m_SpindleOnWarningGiven = true;
		throw new IllegalArgumentException("Warning Spindle not ON!!!  Press RUN again to start machining.");
	}

	/**
	 * Local position recorded when a probe is armed; updateProbedPostion uses it to find the
	 * direction of travel.
	 */
	double[] m_ProbeStartPos;
	/**
	 * Local position where the probe last tripped; set to null when a probe is armed.
	 */
	double[] m_ProbedPosition;
	public double[] getProbedPosition() { return m_ProbedPosition; }
	public SimpleVariable getOutputOverrideOn() {
		return m_OutputOverrideOn;
	}
	public SimpleVariable getSpindleSpeedOverride() {
		return m_SpindleSpeedOverride;
	}
	public SimpleVariable getSpindleForwardOverride() {
		return m_SpindleForwardOverride;
	}
	public SimpleVariable getSpindleReverseOverride() {
		return m_SpindleReverseOverride;
	}
	public SimpleVariable getCoolantOverride() {
		return m_CoolantOverride;
	}
	public SimpleVariable getArcStartOverride() {
		return m_ArcStartOverride;
	}

	/**
	 * Checks run in this order and the first failure throws an IllegalArgumentException whose text
	 * is meant for the operator. Passing RUNNING makes a running machine report "System is already
	 * RUNing".
	 */
	public synchronized void checkStartCyclePrerequisites()
	{
		ParameterValidators.validateMotorParameters(this);
		ensurePausedOrStoppedAndConnected(MachiningState.RUNNING);
		if (m_MachState.getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
		{
			throw new IllegalArgumentException("In MANUAL Jog mode, select non-manual jog mode to be able to RUN");
		}
		
		if (m_Compiling)
		{
			throw new IllegalArgumentException("G-code processing in progress");
		}
		if (this.m_FirstMachCode == null)
		{
			throw new IllegalArgumentException("No G-code loaded");
		}
		if (!m_RunReverseMode && m_MachiningAtEnd)
		{
			throw new IllegalArgumentException("Already at the end of program, press STOP to rewind");
		}
		if (m_RunReverseMode && this.m_MachiningAtStart)
		{
			throw new IllegalArgumentException("Already at the start of program, toggle REVERSE to run forward");
		}
	}
	
	// maps a 0..100 percentage onto the 0..255 PWM range
	public static int hwPwm2ReqPwm(double speed)
	{
		// Math.round gives the nearest step: 50 gives 127.5, rounded to 128; 120 gives 306,
		// clamped to 255; negative percentages give 0.
		int reqPwmOnTime = (int)Math.round(speed/100 * 255);
		if (reqPwmOnTime < 0)
		{
			return 0;
		}
		if (reqPwmOnTime > 255)
		{
			return 255;
		}
		return reqPwmOnTime;
	}
	
	/**
	 * Called by the spindle observer whenever a watched spindle parameter or override variable
	 * changes, so the outputs follow the latest values.
	 */
	private void updateSpindle()
	{
		// With outputs overridden, the direction outputs copy the override flags and the override
		// speed percentage goes to the PWM output without the range mapping.
		if (this.m_OutputOverrideOn.getValue().equals(true))
		{
			m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, m_SpindleForwardOverride.getValue().equals(true));
			m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, m_SpindleReverseOverride.getValue().equals(true));
			double speed = (Double)m_SpindleSpeedOverride.getValue(); 
			m_MotorController.setAnalogOutput(SPEED_ANALOG_OUTPUT, hwPwm2ReqPwm(speed));
			return;
		}
		boolean spindleOn = m_MachState.getParamBoolean(MachParam.SPINDLE_ON);
		int spindleDir = m_MachState.getParamInt(MachParam.SPINDLE_DIRECTION);
		
		double speed = m_MachState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON) ? m_MachState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED) : m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
		// A direction that is neither M3 nor M4 leaves both direction outputs as they were, while
		// the speed output is still written below.
		if(spindleOn)
		{
			if (MachParam.M3_SpindleClockwise == spindleDir)
			{
				m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, true);
				m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, false);
			}
			if (MachParam.M4_SpindleCounterClockwise == spindleDir)
			{
				m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, false);
				m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, true);
			}
		}else
		{
			m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, false);
			m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, false);
			speed = 0;
		}
		// linear mapping of the tool speed range onto the output range
		double spMinT = this.m_MachState.getParamDouble(15359);
		double spMaxT = this.m_MachState.getParamDouble(15360);
		double spMinS = this.m_MachState.getParamDouble(15357);
		double spMaxS = this.m_MachState.getParamDouble(15358);
		// Example with parameters 15357=0, 15358=100, 15359=0 and 15360=24000: scale is 100/24000,
		// speed 12000 maps to 50, and hwPwm2ReqPwm turns that into 128.
		double scale = (spMaxS-spMinS)/(spMaxT-spMinT);
		double toolToServo = scale*(speed - spMinT) + spMinS;
		// Zero or negative speed, including spindle off, gives output 0 rather than the mapped
		// value at speed zero.
		if (0 >= speed)
		{
			toolToServo = 0;
		}
		m_MotorController.setAnalogOutput(SPEED_ANALOG_OUTPUT, hwPwm2ReqPwm(toolToServo));
	}

	/**
	 * Coolant output follows COOLANT_ON unless the output override is on, in which case it copies
	 * the coolant override flag.
	 */
	private void updateCoolant()
	{
		if (this.m_OutputOverrideOn.getValue().equals(true))
		{
			m_MotorController.setDigitalOutput(COOLANT_OUTPUT, m_CoolantOverride.getValue().equals(true));
			return;
		}
		if(this.m_MachState.getParamBoolean(MachParam.COOLANT_ON))
		{
			m_MotorController.setDigitalOutput(COOLANT_OUTPUT, true);
		}else
		{
			m_MotorController.setDigitalOutput(COOLANT_OUTPUT, false);
		}
	}
	
	/**
	 * Arc-start output is on only while the spindle is on in the M3 direction; M4 or spindle off
	 * turn it off.
	 */
	private void updateArcStart()
	{
		if (this.m_OutputOverrideOn.getValue().equals(true))
		{
			m_MotorController.setDigitalOutput(ARC_START_OUTPUT, m_ArcStartOverride.getValue().equals(true));
			return;
		}
		boolean spindleOn = m_MachState.getParamBoolean(MachParam.SPINDLE_ON);
		int spindleDir = m_MachState.getParamInt(MachParam.SPINDLE_DIRECTION);
		m_MotorController.setDigitalOutput(ARC_START_OUTPUT, spindleOn && MachParam.M3_SpindleClockwise == spindleDir);
	}
	
	/**
	 * Starts without auto-zero.
	 */
	public synchronized void startCycle(CompletionCallback completionCallback)
	{
		startCycle(false, completionCallback);
	}
	
	public synchronized void startCycle(boolean autoZero)
	{
		startCycle(autoZero, null);
	}
	/**
	 * The checks that throw run before the run flags, callback and state are touched, so a refused
	 * start changes only the cleared error, a warning flag and any work offsets zeroed by
	 * checkAutoZero.
	 */
	public synchronized void startCycle(boolean autoZero, CompletionCallback completionCallback )
	{
		// Cleared first so the completion callback and getRunError report only errors from this
		// run.
		clearError();
		checkStartCyclePrerequisites();
		if (autoZero)
		{
			checkAutoZero();
		}
		checkSpindleOn();
		checkSpindleSpeedAndFeedRate();
		// Leaving one end of the program: a reverse run clears the at-end flag, a forward run the
		// at-start flag.
		if (m_RunReverseMode)
		{
			m_MachiningAtEnd = false;
		}else
		{
			m_MachiningAtStart = false;
		}
		this.m_StatusDisplay.setOperatorMessage(null);

		syncMachStateWithMotorPositions();
		// A start from STOPPED begins at the first segment with no return move, an empty machined
		// path and a reset stopwatch; a start from PAUSED keeps the resume ID and position, so
		// startRunning first moves back to where it paused.
		if (getMachiningState() == MachiningState.STOPPED)
		{
			m_PausedAtMachCodeID = m_FirstMachCode.m_MachCodeID;
			m_PausedAtPosition = null;
			m_ToolpathDisplayPanel.clearMachinedPath();
			this.resetStopWatch();
		}
		
		this.m_CompletionCallback = completionCallback;
		
		Machcode mc = m_FirstMachCode;
		while (mc != null) {
			System.out.println(mc);
			mc = mc.m_Next;
		}

		// The background thread sees this state, calls startRunning and switches to RUNNING.
		setMachiningState(MachiningState.START_RUNNING);
	}

	/**
	 * Already PAUSED is a no-op; only RUNNING or STEP_WAIT can be paused.
	 */
	public synchronized void pauseCycle()
	{
		MachiningState machiningState = getMachiningState();
		ensureNotPausingNorStopping(machiningState);
		if (machiningState == MachiningState.PAUSED || machiningState == MachiningState.PAUSING)
		{
			return;
		}
		if (machiningState != MachiningState.RUNNING && machiningState != MachiningState.STEP_WAIT)
		{
			throw new IllegalArgumentException("Machining not in progress");
		}
		setMachiningState(MachiningState.PAUSING);
		// The interrupt breaks the background thread out of a sleep, wait or any call that throws
		// InterruptedException, so it re-reads the state and handles PAUSING.
		m_RealTimeThread.interrupt();
	}

	/**
	 * The at-start and at-end flags are cleared even when already STOPPED, which is how STOP
	 * rewinds a program that has reached its end.
	 */
	public synchronized void stopCycle()
	{
		ensureNotPausingNorStopping(getMachiningState());
		m_MachiningAtStart = false;
		m_MachiningAtEnd = false;
		if (getMachiningState() == MachiningState.STOPPED)
		{
			return;
		}
		// STOP also ends a running motor test of the Test panel.
		if (getMachiningState() != MachiningState.RUNNING && getMachiningState() != MachiningState.PAUSED
				&& getMachiningState() != MachiningState.TEST_START)
		{
			throw new IllegalArgumentException("Machining not in progress");
		}
		m_ToolpathDisplayPanel.clearMachinedPath();
		setMachiningState(MachiningState.STOPPING);
		m_RealTimeThread.interrupt();

	}

	
	/**
	 * Aborts all motor activity only when idle in STOPPED or PAUSED; in any other state the call
	 * does nothing.
	 */
	public synchronized void stopEverything()
	{
		if (getMachiningState() == MachiningState.STOPPED || getMachiningState() == MachiningState.PAUSED)
		{
			this.m_MotorController.abortAll();
			return;
		}
	}
	
	/**
	 * Only while PAUSED or STOPPED. The first segment whose file name and line match and whose ID
	 * is not -1 becomes the resume point, with the current position as the return position, so the
	 * return move queued by startRunning ends where the machine already stands; with no match only
	 * the at-start and at-end flags change.
	 */
	public synchronized void gotoLine(String fileName, int lineNo)
	{
		ensurePausedOrStopped(MachiningState.PAUSED);
		m_MachiningAtEnd = false;
		m_MachiningAtStart = false;
		Machcode mc = m_FirstMachCode;
		while (mc != null)
		{
			if (mc.m_FilePos != null 
			&& mc.m_FilePos.getLineNo() == lineNo 
			&& fileName.equals(mc.m_FilePos.getFileName())
			&& mc.m_MachCodeID != -1)
			{
				this.m_PausedAtPosition = this.m_MachState.axisToLocal(getAxisPos());
				this.m_PausedAtMachCodeID = mc.m_MachCodeID;
				m_CurrentMachCode = mc;
				setMachiningState(MachiningState.PAUSED);
				break;
			}
			mc = mc.m_Next;
		}
	}
	/**
	 * Prints at most 102 segments, since the counter is tested after each print.
	 */
	public static void dumpMachCode(Machcode fpmc)
	{
		int ix = 0;
		Machcode m = fpmc;
		System.out.println("MachController.dumpMachCode()");
		while (m != null)
		{
			System.out.println(m);
			m = m.m_Next;
			if (ix++ > 100) { break; }
		}
	}
	
	/**
	 * A start time of 0 tells startStopWatch that the next start begins a new run.
	 */
	private void resetStopWatch()
	{
		m_StopWatchStartTime = 0;
		this.m_StopWatchStopTime = 0;
		m_StopWatchOn = false;
		m_StopWatchLapStartTime = 0;
		m_StopWatchLapTime = 0;;
	}
	
	/**
	 * Does nothing while already on. Each start opens a lap; the total run time is reset only at
	 * the first start of a run.
	 */
	private void startStopWatch()
	{
		if (m_StopWatchOn)
		{
			return;
		}

		this.m_StopWatchOn = true;
		double now = getTime();
		this.m_StopWatchLapStartTime = now;
		if (m_StopWatchStartTime == 0)
		{
			this.m_StopWatchStartTime = now;
			this.m_TotalRunTime = 0;
		}
	}
	/**
	 * Adds the lap to the total run time. In PAUSING the state is already PAUSED here, so the
	 * message says "paused"; in STOPPING it is still STOPPING and says "stopped".
	 */
	private void stopStopWatch()
	{
		if (!m_StopWatchOn)
		{
			return;
		}
		double now = getTime();
		this.m_StopWatchLapTime = now - this.m_StopWatchLapStartTime;
		this.m_StopWatchStopTime = now;
		m_TotalRunTime += m_StopWatchLapTime;
		// Off before the summary, so its time left does not take the lap off a second time.
		m_StopWatchOn = false;
		String message = "Machining " + (getMachiningState() == MachiningState.PAUSED ? "paused" : "stopped");
		message += " total " + getElapseRunTimeString();
		// A run that ended with an error leaves the error on the status line, with no summary
		// after it, even when the error has been shown already.
		if (this.m_Error == null)
		{
			this.m_ErrorMessage = message;
			this.m_ErrorFilePos = null;
		}
	}
	
	/**
	 * Truncates to whole seconds and drops leading zero units: 3725.9 gives "1 hr 2 min 5 sec ",
	 * 65 gives "1 min 5 sec ", 7 gives "7 sec "; each result ends with a space.
	 */
	public static String formatTime(double seconds)
	{
		long intseconds = (long)seconds;
		long hours = intseconds/3600;
		long minutes = intseconds%3600/60;
		long sec = intseconds%60;
		if (hours > 0)
		{
			return String.format("%d hr %d min %d sec ",hours,minutes,sec);
		}

		if (minutes > 0)
		{
			return String.format("%d min %d sec ",minutes,sec);
		}
		return String.format("%d sec ",sec);
	}
	
	/**
	 * Single saved context written by push and restored by pop; true while a macro context is
	 * active.
	 */
	private volatile boolean m_Pushed = false;
	private volatile Machcode m_PushedCurrentMachCode;
	private volatile Machcode m_PushedFirstMachCode;
	private volatile int m_PushedPausedAtMachCodeID;
	private volatile double[] m_PushedPausedAtPosition;
	/**
	 * Whether the machine was STOPPED at push time; at the end of the pushed program this picks
	 * STOPPING over PAUSING.
	 */
	private volatile boolean m_PushedStopped = false;
	private volatile boolean m_PushedMachiningAtStart;
	private volatile boolean m_PushedMachiningAtEnd;
	
	public synchronized Machcode getLoadedMachCode()
	{
		return this.m_FirstMachCode;
	}
	/**
	 * True from the request of a load until it has ended.
	 */
	private boolean isLoading()
	{
		return getMachiningState() == MachiningState.START_LOADING || getMachiningState() == MachiningState.LOADING || getMachiningState() == MachiningState.STOP_LOADING;
	}

	/**
	 * Sets START_LOADING and waits on the monitor, releasing it so the background thread can run
	 * START_LOADING, LOADING and STOP_LOADING; STOP_LOADING restores the state recorded here,
	 * which ends the wait.
	 */
	public synchronized boolean load(Machcode mc, boolean reloading)
	{
		// A load still under way ends first: its loading state, taken for the state to return to,
		// would keep both loads waiting for ever (F11 while the editor's compile loads).
		while (isLoading())
		{
			try
			{
				this.wait(100);
			}
			catch (InterruptedException e)
			{
				// An interrupt while waiting for an earlier load returns false without touching
				// the loaded program.
				return false;
			}
		}
		// A pause or stop in progress refuses the load with an exception, which is not caught
		// here.
		ensureNotPausingNorStopping(getMachiningState());
		MachiningState preLoadMachiningState = getMachiningState();
		try  
		{  
			m_FirstMachCode = mc;
			m_PostLoadMachiningState = preLoadMachiningState;
			this.m_Reloading = reloading;
			setMachiningState(MachiningState.START_LOADING);
			while (isLoading())
			{
				this.wait(100);
			}
			// A fresh load resumes at the first segment; a reload keeps the existing resume point.
			if (!reloading)
			{
				m_PausedAtMachCodeID = m_FirstMachCode.m_MachCodeID;
			}
			return true;
		}  
		catch(Exception e){
			// An interrupt during the wait restores the previous state and reports false, leaving
			// m_FirstMachCode set to the new program.
			setMachiningState(preLoadMachiningState);
			e.printStackTrace();
			return false;
		}  

	}
	public synchronized void setRunReverse(boolean b)
	{
		// Direction can only change while paused or stopped and connected.
		this.ensurePausedOrStoppedAndConnected(null);
		this.m_RunReverseMode = b;
	}

	public synchronized void setSingleStepMode(boolean b)
	{
		// Switching on while RUNNING sends the thread to STEP_WAIT, which restarts planning at the
		// current segment so processMachCode can pause at the next line; switching off only clears
		// the flag.
		ensureConnected();
		this.m_SingleStepMode = b;
		if (this.m_SingleStepMode && getMachiningState() == MachiningState.RUNNING)
		{
			setMachiningState(MachiningState.STEP_WAIT);
			m_RealTimeThread.interrupt();
		}
		
	}
	public MotorController getMotorController()
	{
		return m_MotorController;
	}
	public String getMotorUnderTest()
	{
		// Null until startTest has chosen a motor.
		if (m_MotorTestMotor < 0)
		{
			return null;
		}
		return getAxisLetterFromMotor(m_MotorTestMotor);
	}
	public String getAxisLetterFromMotor(int motor)
	{
		return Interpreter.getAxisLetter(this.m_AxisFromMotor[motor]);
	}
	
	public String getAxisLetter(int axis)
	{	
		return Interpreter.getAxisLetter(axis);
	}

	/**
	 * This will return -1 if the axis is not assigned to a motor
	 */
	public int motorFromAxis(int axis)
	{
		// A negative axis also gives -1; the axis must be below the map's length, the motor count
		// passed to the constructor.
		if (axis < 0)
		{
			return -1;
		}
		return m_MotorFromAxis[axis]; 
	}


	public MachiningState getMachiningState()
	{
		return m_MachState.getMachiningState();
	}
	public MachState getMachState()
	{
		return m_MachState;
	}

	public synchronized boolean isMacro()
	{
		// True from push until pop.
		return this.m_Pushed;
	}
	/**
	 * Set from outside; startCycle refuses to run while it is true.
	 */
	private volatile boolean m_Compiling;
	public void setCompiling(boolean compiling)
	{
		m_Compiling = compiling;
	}
	public boolean isCompiling()
	{
		return m_Compiling;
	}
	public boolean getRunReverse()
	{
		return m_RunReverseMode;
	}
	public boolean getSingleStepMode()
	{
		return this.m_SingleStepMode;
	}
	
	/**
	 * Divides steps by the per-axis scale: 2000 steps at 400 gives 5.0. Unassigned axes stay 0.
	 * Axes on a motor that the input lacks stay 0 too.
	 */
	public double[] axisPositionFromMotorPosition(int[] motorPosition)
	{
		double[] axisPosition = new double[MachState.NUM_AXES];
		for (int i = 0; i < axisPosition.length; i++)
		{
			int motor = this.m_MotorFromAxis[i];
			if (motor < 0 || motor >= motorPosition.length)
			{
				continue;
			}
			axisPosition[i] = motorPosition[motor]/m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i);
		}
		return axisPosition;
	}
	
	private int[] motorPositionFromAxisPosition(double[] axisPosition)
	{
		// Rounds to the nearest step: axis 5.0012 with scale 400 gives 2000.48, stored as 2000.
		// The result has six entries and motors with no axis stay 0.
		int[] motorPosition = new int[6];
		for (int i = 0; i < axisPosition.length; i++)
		{
			int motor = this.m_MotorFromAxis[i];
			if (motor < 0)
			{
				continue;
			}
			motorPosition[motor] = (int)java.lang.Math.round(axisPosition[i]*m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i));
		}
		return motorPosition;
	}
	
	/**
	 * Error of the current run; unlike m_ErrorMessage it is not cleared by reading and stays until
	 * clearError at the next start.
	 */
	private volatile String m_Error;
	private void clearError()
	{
		this.m_Error = null;
		this.m_ErrorMessage = null;
		this.m_ErrorFilePos = null;
	}
	
	public String getError()
	{
		// Read-and-clear: each message is returned once and a second call gives null until a new
		// message is set.
		final String returnString = this.m_ErrorMessage;
		this.m_ErrorMessage = null;
		return returnString;
	}

	/**
	 * The error that ended the last run, null if it ended without one; kept until the next start.
	 */
	public String getRunError()
	{
		return m_Error;
	}

	private volatile String m_ErrorMessage;
	private volatile FilePos m_ErrorFilePos;
	
	private void setError(final FilePos filePos, final String error)
	{
		// Sets both the one-shot display message and the run error, plus the file position that
		// getErrorFilePos reports.
		System.out.println("ERROR LOG: " + error + ",on " + filePos);
		this.m_ErrorMessage = error;
		this.m_ErrorFilePos = filePos;
		this.m_Error = error;
	}

	public FilePos getErrorFilePos()
	{
		return m_ErrorFilePos;
	}
	/**
	 * Cache so findMachCode walks the list only when the paused segment ID changes.
	 */
	private int m_CachedPausedAtMachCodeID;
	private FilePos m_CachedPauseAtMachCodeFilePos;
	public FilePos getCurrentMachCodeFilePos()
	{
		// While PAUSED, reports the segment that will run on resume; if no segment has that ID the
		// previously cached position is returned.
		if (this.m_MachState.getMachiningState() == MachiningState.PAUSED)
		{
			if (m_CachedPausedAtMachCodeID != m_PausedAtMachCodeID)
			{
				m_CachedPausedAtMachCodeID = this.m_PausedAtMachCodeID;
				Machcode mc = this.findMachCode(m_PausedAtMachCodeID);
				if (mc != null)
				{
					m_CachedPauseAtMachCodeFilePos = mc.m_FilePos;
				}
			}
			return m_CachedPauseAtMachCodeFilePos;
		}
		
		// Otherwise the planner's current segment, falling back to the segment the background
		// thread will process next.
		Machcode current = this.m_MovePlanner.getCurrentMachCode();
	    if (current == null)
	     {
	          current = m_CurrentMachCode;
	     }
		if (current != null)
		{
			return current.m_FilePos;
		}
		return null; 
	}
	
	public void setConnectionState(ConnectionState connectionState)
	{
	  m_MotorController.setConnectionState(connectionState);
	}

	
	public int getNumberOfMotors() 
	{
	  return m_MotorController.getNumberOfMotors();
	}

	public int[] getMotorPosition()
	{
	  return m_MotorController.getMotorPosition();
	}

	

	private volatile ToolpathDisplayPanel m_ToolpathDisplayPanel; 

	public MachState m_MachState;
	private volatile StatusDisplay m_StatusDisplay;
	/**
	 * Receives each move accepted by limitPipeline, with a spindle-on flag and the display tool
	 * radius.
	 */
	public 	ProgressQueue m_ProgressQueue = new ProgressQueue();
	
	public MachController(MachState machState, int numberOfMotors, BrivaTroMotorController.ToadPlusCommInterface commManager, final StatusDisplay statusDisplay, ToolpathDisplayPanel toolpathDisplayPanel, PluginMethods callbacks)
	{
		this.m_MachState = machState;
		this.m_MotorController = new BrivaTroMotorController(numberOfMotors, commManager, m_MachState, callbacks, Main.m_ToadCommLogger);
		
		m_ToolpathDisplayPanel = toolpathDisplayPanel;

		// Both maps are sized by motor count; the observer loop below also uses that count as the
		// number of axes.
		m_MotorFromAxis = new int[numberOfMotors];
		m_AxisFromMotor = new int[numberOfMotors];
		
		for (int i = 0; i < numberOfMotors; i++)
		{
			// Each change to the master or slave motor parameter of this axis rereads the master
			// parameter and updates both maps.
			final int axisIndex = i;
			Observer observer = new Observer()
			{
				@Override public void valueChanged(Observable observable)
				{
					int motor = m_MachState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axisIndex);
					m_MotorFromAxis[axisIndex] = motor;
					if (motor >= 0)
					{
						m_AxisFromMotor[motor] = axisIndex;
					}
				}
			};
			m_MachState.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, i).addObserver(observer);
			m_MachState.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, i).addObserver(observer);
		}
		
		// Registered on the spindle parameters and on the output override variables, so any change
		// among them re-drives the spindle outputs.
		Observer spindleChangeListener = new Observer()
		{
			@Override public void valueChanged(Observable observed)
			{
				updateSpindle();
			}
		};
		
		m_MachState.getVariable(MachParam.SPINDLE_ON).addObserver(spindleChangeListener);
		m_MachState.getVariable(MachParam.SPINDLE_DIRECTION).addObserver(spindleChangeListener);
		m_MachState.getVariable(MachParam.SPINDLE_OVERRIDE_ON).addObserver(spindleChangeListener);
		m_MachState.getVariable(MachParam.SPINDLE_OVERRIDE_SPEED).addObserver(spindleChangeListener);
		m_MachState.getVariable(MachParam.SPINDLE_SPEED).addObserver(spindleChangeListener);
		m_MachState.getVariable(15359).addObserver(spindleChangeListener);
		m_MachState.getVariable(15360).addObserver(spindleChangeListener);
		m_OutputOverrideOn.addObserver(spindleChangeListener);
		m_SpindleSpeedOverride.addObserver(spindleChangeListener);
		m_SpindleForwardOverride.addObserver(spindleChangeListener);
		m_SpindleReverseOverride.addObserver(spindleChangeListener);

		// Coolant output is re-driven when COOLANT_ON or either of its override variables changes.
		Observer coolantStateListener = new Observer()
		{
			@Override public void valueChanged(Observable observed)
			{
				updateCoolant();
			}
		};
		m_MachState.getVariable(MachParam.COOLANT_ON).addObserver(coolantStateListener);
		m_OutputOverrideOn.addObserver(coolantStateListener);
		m_CoolantOverride.addObserver(coolantStateListener);
		
		// Arc start depends on spindle on and direction, plus the two override variables it uses.
		Observer arcStartStateListener = new Observer()
		{
			@Override public void valueChanged(Observable observed)
			{
				updateArcStart();
			}
		};
		m_MachState.getVariable(MachParam.SPINDLE_ON).addObserver(arcStartStateListener);
		m_MachState.getVariable(MachParam.SPINDLE_DIRECTION).addObserver(arcStartStateListener);
		m_OutputOverrideOn.addObserver(arcStartStateListener);
		m_ArcStartOverride.addObserver(arcStartStateListener);

		m_StatusDisplay = statusDisplay;

		m_GetPlannerPosition = new double[numberOfMotors];
		// Moves from the motion planner pass through here to the motors. After the first
		// out-of-limit move or move the controller refuses, every later move is dropped until
		// startRunning or startLoading clears m_OutOfLimits.
		MovePipeline limitPipeline = new MovePipeline() 
		{  
			// Called by the move planner with each planned position in axis units.
			@Override 
			public void queueMove(final Object machCode, double[] move) throws InterruptedException
			{  	
				try
				{
					if (m_OutOfLimits)
					{
						return;
					}
	                int outNOfRangeAxis = -1;
	                if (m_MoveLimitChecker != null)
	                {
	                	// checkLimits returns a negative value when every axis is in range,
	                	// otherwise the index of an axis out of range.
	                	outNOfRangeAxis = m_MoveLimitChecker.checkLimits(move);
					}
	                if (outNOfRangeAxis < 0)
					{
						// Convert to steps, record progress, then queue on the controller; a move
						// rejected by the limit check reaches neither.
						int[] mm = motorPositionFromAxisPosition(move);
						m_ProgressQueue.put(m_MachState.getParamBoolean(MachParam.SPINDLE_ON)?1:0,getToolRadiusForDisplay(m_MachState), move);
						m_MotorController.queueMove(mm);
					}else
					{
						// Setting the flag first drops the moves still coming from the planner
						// while STOPPING takes effect.
						m_OutOfLimits = true;
						setMachiningState(MachiningState.STOPPING);
						setError(((Machcode)machCode).m_FilePos, "Toolpath out of limits on " + getAxisLetter(outNOfRangeAxis) + " axis");
					}
				}catch(Exception e)
				{
					// Any failure while queueing, for instance from the controller, ends the run
					// the same way, with the exception message as the error.
					e.printStackTrace();
					System.err.println("FIXME for some reason queueing a move was aborted");
					m_OutOfLimits = true;
					setError(machCode != null ? ((Machcode)machCode).m_FilePos : null, e.getMessage());
					setMachiningState(MachiningState.STOPPING);
				}
			}

			@Override public void flush() throws InterruptedException
			{
				m_MotorController.flush();
			}
		}; 

		m_MovePlanner = new QuinticToolPathPlanner("MOVE", getNumberOfMotors(), limitPipeline, Main.m_DebugLogsDir);  

		// Unlike limitPipeline, drawing continues after an out-of-limits move: only the first is
		// reported as an error and every move is still added to the planned path.
		MovePipeline displayPipeline = new MovePipeline() 
		{ 
			@Override public void queueMove(Object machCode, double[] move) throws InterruptedException
			{
				try
				{
				boolean toolOn;
              int outNOfRangeAxis = -1;
				if (m_MoveLimitChecker != null)
                {
					outNOfRangeAxis = m_MoveLimitChecker.checkLimits(move);
				}
				if (outNOfRangeAxis >= 0 )
				{
					if (!m_OutOfLimits)
					{
						setError(((Machcode)machCode).m_FilePos, "Toolpath out of limits on " + getAxisLetter(outNOfRangeAxis) + " axis");
					}
					m_OutOfLimits = true;
				}
				// Tool state comes from the display MachState, so it follows the program as
				// loaded; with the tool off 0.2 is passed in place of the diameter.
				toolOn = m_DisplayMachState.getParamBoolean(MachParam.SPINDLE_ON);
				double diameter = getToolRadiusForDisplay(m_DisplayMachState);
                    m_ToolpathDisplayPanel.m_PlannedToolPath.concatToolMove(false, toolOn, toolOn ? diameter : 0.2, move);
			}
			catch (OutOfMemoryError e)
			{
				// When drawing runs out of memory all drawn paths are cleared and loading goes on.
				m_ToolpathDisplayPanel.clearAllToolpaths();
			}

		} 

		@Override
		public void flush() throws InterruptedException
		{
		}  
		}; 

		m_DisplayMachState = new MachState("DISPLAY", this.m_MachState);
		
		if (1 != 0) {
			m_DisplayPlanner = new QuinticToolPathPlanner("DISPLAY", getNumberOfMotors(), displayPipeline, Main.m_DebugLogsDir); 
		}else {
			 m_DisplayPlanner = new ToolPathPlanner("DISPLAY", getNumberOfMotors(), m_DisplayMachState, displayPipeline); 
		}
		
		// The thread runs backgroundRun for the life of the controller, since that loop has no
		// exit.
		m_RealTimeThread = new Thread(new Runnable(){

		      @Override
		      public void run()
		      {
		        backgroundRun();
		      }
		      
		    }, "MachController");
		  
		    m_RealTimeThread.setPriority(Thread.MAX_PRIORITY);
		    m_RealTimeThread.setUncaughtExceptionHandler(
			      (Thread th, Throwable ex) -> {
		   	        ex.printStackTrace();  
			      }
		   	);
		    
		    m_RealTimeThread.start();
		

	}

	/**
	 * Interrupted by pauseCycle, stopCycle and setSingleStepMode to wake the background thread
	 * from blocking calls.
	 */
	public volatile Thread m_RealTimeThread;

	private void ASSERT(boolean b)
	{
		if (!b)
		{
			throw new IllegalArgumentException();
		}
	}
	/**
	 * Converts the latched probe steps to local coordinates. Then it offsets X and Y along the
	 * unit direction of travel from m_ProbeStartPos, per axis, by PROBE_CALIB_POS_OFFSET when moving
	 * positive and PROBE_CALIB_NEG_OFFSET otherwise. From (0,0) to (3,4) the unit vector is (0.6, 0.8) before
	 * scaling. Zero XY travel applies no offset. A missing start position skips the parameter
	 * writes.
	 */
	private void updateProbedPostion()
	{
		// Without a latched position nothing changes.
		int[] motorAtProbe = m_MotorController.getProbePosition();
		if (motorAtProbe != null)
		{
			double[] probedPos = axisPositionFromMotorPosition(motorAtProbe);
			m_ProbedPosition = m_MachState.axisToLocal(probedPos);
			
			System.err.printf("PROBE TRIGGERED AT x=%f y=%f z=%f (abs x=%f y=%f z=%f)\n", m_ProbedPosition[0], m_ProbedPosition[1], m_ProbedPosition[2], probedPos[0], probedPos[1], probedPos[2]);

			if (m_ProbeStartPos == null) { System.err.append("m_ProbeStartPos == null!"); return; }
				
				double[] correctedPos = new double[m_ProbedPosition.length];
				System.arraycopy(m_ProbedPosition, 0, correctedPos, 0, correctedPos.length);
				
				double dx = m_ProbedPosition[0] - m_ProbeStartPos[0];
				double dy = m_ProbedPosition[1] - m_ProbeStartPos[1];
				double mag = Math.sqrt(dx*dx + dy*dy);
				if (mag > 0)
				{
					dx /= mag;
					dy /= mag;
					
					if (dx > 0)
					{	
						dx *= m_MachState.getParamDouble(MachParam.PROBE_CALIB_POS_OFFSET, 0);
					}else
					{
						dx *= m_MachState.getParamDouble(MachParam.PROBE_CALIB_NEG_OFFSET, 0);
					}
					if (dy > 0)
					{
						dy *= m_MachState.getParamDouble(MachParam.PROBE_CALIB_POS_OFFSET, 1);
					}else
					{
						dy *= m_MachState.getParamDouble(MachParam.PROBE_CALIB_NEG_OFFSET, 1);
					}
					
					System.err.printf("PROBE CORRECTION dx= %f dy=%f\n", dx, dy);
					
					correctedPos[0] += dx;
					correctedPos[1] += dy;
				}
				

				System.err.printf("CALIBRATED POSITION x=%f y=%f\n", correctedPos[0], correctedPos[1] );
				// The corrected position goes into consecutive parameters starting at 2000, one
				// per enabled axis.
				for (int i =0; i < MachState.NUM_AXES; i++)
				{
					if (m_MachState.isAxisEnabled(i))
					{
						// Each value is divided by UNIT_SIZE before storing.
						m_MachState.setParameterNoUpdate(2000 + i, correctedPos[i]/m_MachState.getParamDouble(MachParam.UNIT_SIZE)); //set the do's without touching the DROs
					}
				}
			}

	}

	public boolean isConnected()
	{
		// SIMULATION counts as connected, so runs and tests are allowed in that state too.
		ConnectionState connectionState = this.getConnectionState();
		return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.SIMULATION;
	}


	private volatile boolean m_OutOfLimits;
	private void ensureConnected()
	{
		if(!isConnected()) throw new IllegalArgumentException("Motor controller not connected");
	}

	private void ensurePausedOrStoppedAndConnected(MachiningState action)
	{
		ensurePausedOrStopped(action);
		ensureConnected();
	}
	public void ensurePausedOrStopped(MachiningState action)
	{
		// action names the requested state: if the machine is already in it the message says
		// "already", so a RUN request while RUNNING reads "System is already RUNing". States other
		// than PAUSED and STOPPED, such as LOADING or TEST_START, give "One or more motors busy"
		// naming the state.
		MachiningState machiningState = getMachiningState();
		String alreadyRunning = machiningState == action ? " already" : "";
		if (machiningState == MachiningState.RUNNING)
		{
			throw new IllegalArgumentException("System is" + alreadyRunning + " RUNing");
		}
		if (machiningState == MachiningState.PAUSING)
		{
			throw new IllegalArgumentException("System is" + alreadyRunning + " PAUSEing");
		}
		if (machiningState == MachiningState.STOPPING)
		{
			throw new IllegalArgumentException("System is" + alreadyRunning + " STOPing");
		}
		if (machiningState != MachiningState.PAUSED && machiningState != MachiningState.STOPPED)
		{
			throw new IllegalArgumentException("One or more motors busy (" + machiningState + ")");
		}
	}
	/**
	 * Synchronized so notifyAll may be called; it wakes load() and the background thread's idle
	 * wait so they see the new state at once.
	 */
	private synchronized void setMachiningState(MachiningState ms)
	{

		this.m_MachState.setMachinginState(ms);
		this.notifyAll();
	}
	public double getVelocityUnit()
	{
		return this.m_MotorController.getVelocityFactor();
	}

	private void ensureNotPausingNorStopping(MachiningState state)
	{
		if (state == MachiningState.STOPPING)
		{
			throw new IllegalArgumentException("Stopping in proress");
		}
		if (state == MachiningState.PAUSING)
		{
			throw new IllegalArgumentException("Pausing in proress");
		}
	}

	/**
	 * Stopwatch times are seconds from getTime; only differences between them mean anything.
	 */
	private boolean m_StopWatchOn = false;
	private double m_TotalRunTime = 0;
	private double m_StopWatchStartTime = 0;
	private double m_StopWatchStopTime = 0;
	private double m_StopWatchLapTime = 0;
	private double m_StopWatchLapStartTime;
	private volatile boolean m_SingleStepMode;
	/**
	 * Local position that startRunning returns to before resuming; null means no return move.
	 */
	private volatile double[] m_PausedAtPosition;
	private volatile boolean m_MachiningAtStart;
	
	/**
	 * Restores what push saved and clears the saved slot; without a prior push it does nothing.
	 * The background thread calls it after every pause and stop, so a finished macro hands back
	 * the program and its resume point.
	 */
	public void pop()
	{
		if (this.m_Pushed)
		{
			m_Pushed = false;
			m_CurrentMachCode = m_PushedCurrentMachCode;
			m_FirstMachCode = m_PushedFirstMachCode;
			m_PausedAtMachCodeID = m_PushedPausedAtMachCodeID;
			m_PausedAtPosition = m_PushedPausedAtPosition;
			m_PushedCurrentMachCode = null;
			m_PushedFirstMachCode = null;
			m_PushedPausedAtMachCodeID = -1;
			m_PushedPausedAtPosition = null;
			m_PushedStopped = false;
			this.m_MachiningAtStart = m_PushedMachiningAtStart;
			this.m_MachiningAtEnd = m_PushedMachiningAtEnd;
		}
	}
	
	/**
	 * Only one level is kept: pushing again before pop replaces the saved values. The active
	 * context then starts empty and at its start, so the caller loads the macro next; load sets
	 * the first segment and, for a fresh load, the resume ID.
	 */
	public void push()
	{
		if (m_Pushed)
		{
			System.err.println("PUSH stack overflow");
		}
		m_PushedStopped = getMachiningState() == MachiningState.STOPPED;
		m_Pushed = true;
		m_PushedCurrentMachCode = m_CurrentMachCode;
		
		m_PushedFirstMachCode = m_FirstMachCode;
		m_PushedPausedAtMachCodeID = m_PausedAtMachCodeID;
		m_PushedPausedAtPosition = m_PausedAtPosition; 
		
		m_PushedMachiningAtStart = this.m_MachiningAtStart;
		m_PushedMachiningAtEnd = this.m_MachiningAtEnd;

		this.m_MachiningAtStart = true;
		this.m_MachiningAtEnd = false;
		
		m_CurrentMachCode = null;
		m_FirstMachCode = null;
		m_PausedAtMachCodeID = 0;
		m_PausedAtPosition = null;
		
	}

	public ConnectionState getConnectionState()
	{
		return m_MotorController.getConnectionState();
	}

	public String getVersion()
	{
		return  m_MotorController.getVersion();
	}

	public synchronized void startTest(int motor, double nSteps) throws Exception
	{
		// Requires an idle, connected machine and a READY motor; TEST_START makes the background
		// thread run motorTest.
		this.ensurePausedOrStoppedAndConnected(null);
		MotorController.MotorState motorState = this.m_MotorController.getMotorState(motor);
		if (motorState != MotorController.MotorState.READY)
		{
			throw new IllegalArgumentException("Motor " + motor + " busy with: " + motorState);
		}
		m_MotorTestMotor = motor;
		m_MotorTestRunLength = nSteps;
		setMachiningState(MachiningState.TEST_START);
	}

	private int getMasterMotor(int axis) throws Exception
	{
		// Throws with the axis letter when the axis has no master motor; the jog, home and
		// position calls below all target the master.
		int motor = m_MotorFromAxis[axis];
		if (motor < 0)
		{
			throw new IllegalArgumentException("No master motor assigned for " + this.getAxisLetter(axis) + "-axis");
		}
		return motor;
	}

	private int getSlaveMotor(int axis) throws Exception
	{
		int motor = m_MotorFromAxis[axis];
		if (motor < 0)
		{
			throw new IllegalArgumentException("No master motor assigned for " + this.getAxisLetter(axis) + "-axis");
		}
		return motor;
	}
	
	public synchronized boolean startJog(int axis, boolean positive) throws Exception
	{	return m_MotorController.startJogging(this.getMasterMotor(axis), positive);
	}
	public synchronized void startHoming(int axis, int homePosition) throws Exception
	{
		m_MotorController.startHoming(this.getMasterMotor(axis), homePosition);
	}
	
	public synchronized boolean isHoming(int axis) throws Exception
	{
		return m_MotorController.isHoming(this.getMasterMotor(axis));
	}
	public synchronized void stopHoming(int axis) throws Exception
	{
		m_MotorController.stopHoming(this.getMasterMotor(axis));
	}

	public synchronized void stopJog(int axis) throws Exception
	{
		m_MotorController.stopJogging(this.getMasterMotor(axis));
	}

	public synchronized void resetPosition(int axis, int position) throws Exception
	{
		m_MotorController.setPosition(this.getMasterMotor(axis), position);
	}
	public synchronized void abortAll()
	{
		// Unlike stopEverything, aborts in any state but requires a connection.
		if (!isConnected())
		{
			throw new IllegalArgumentException("Motor controller not connected");
		}

		m_MotorController.abortAll();
	}
	
	public synchronized void syncMachStateWithMotorPositions()
	{
		// Reads motor steps, converts them to axis units and stores them as MachState's position.
		m_MachState.setPositionFromAxisPos(axisPositionFromMotorPosition(m_MotorController.getMotorPosition()));
	}

	/**
	 * State recorded by load and restored by STOP_LOADING.
	 */
	private volatile MachiningState m_PostLoadMachiningState;

	private volatile boolean m_Reloading;

	/**
	 * ID of the segment where the next startRunning begins; startRunning resets it to 0, and
	 * PAUSING treats 0 as not yet chosen.
	 */
	private volatile int m_PausedAtMachCodeID;

	private volatile double[] m_GetPlannerPosition;

	private double m_Odometer = 0;

	private double[] m_Move0;

	private void printMessageToConsole(String msg)
	{
		// Replaces each "#" followed by digits with that parameter's value, so "Z=#5 mm" prints
		// "Z=", then getParam(5), then " mm"; a "#" with no digits after it is dropped, so "a#b"
		// prints "ab".
		String printable = "";
		int hash;
		while (msg.length() > 0)
		{
			hash = msg.indexOf("#");
			if (hash >= 0)
			{
				printable += msg.substring(0, hash);
				hash++;
				int p = 0;
				boolean hasParam = false;
				while (hash < msg.length())
				{
					char ch = msg.charAt(hash);	
					if (ch < '0' || ch > '9')
					{
						break;
					}
					hasParam = true;
					p = p*10 + ch - '0';
					hash++;
				}
				if (hasParam)
				{
					printable += m_MachState.getParam(p);
				}
			}else
			{
				printable += msg;
				hash = msg.length();
			}
			msg = msg.substring(hash);
		}
		System.err.println(printable);
	}
	
	/**
	 * Set at STOP_LOADING only when the load started from STOPPED, so reloads during a pause keep
	 * the estimate.
	 */
	private double m_EstimatedRunTime;
	private volatile int m_Histogram[] = new int[HISTOGRAM_BUCKETS];
	
	/**
	 * Never returns; each pass reads the state once and does one step, so state changes requested
	 * by other threads are seen between steps.
	 */
	private void backgroundRun()
	{
		while (true)
		{
			try 
			{
				final MachiningState machiningState = getMachiningState();
				switch(machiningState)
				{
				case START_LOADING:
					startLoading(this.m_Reloading);
					// While a macro is pushed the program's planned path stays on screen.
					if (! this.m_Pushed)
					{
						m_ToolpathDisplayPanel.clearPlannedPath();
					}
					setMachiningState(MachiningState.LOADING);
					break;
				case LOADING:
					// The whole program is planned in this one step; loadMachCode clears
					// m_LoadingMachCode at a STOP segment or after the last segment.
					while (m_LoadingMachCode != null)
					{
						loadMachCode();
					}
					m_DisplayPlanner.flush();
					setMachiningState(MachiningState.STOP_LOADING);
					break;
				case STOP_LOADING:
					double loadTime = m_DisplayPlanner.stopPlanner();
					if (m_PostLoadMachiningState == MachiningState.STOPPED)
					{
						m_EstimatedRunTime = loadTime;
					}
					Main.m_Main.m_ToolpathDisplayPanel.setToolPathExtents(m_MoveLimitChecker.getToolpathMin(), m_MoveLimitChecker.getToolpathMax());
					// Restoring the pre-load state ends load()'s wait.
					setMachiningState(m_PostLoadMachiningState);
					break;
				case START_RUNNING:
					
					// The stopwatch starts only after the planner and controller are started.
					startRunning();
					setMachiningState(MachiningState.RUNNING); 
					startStopWatch();
					break;
				case RUNNING:
					// One segment per pass; while segments remain the run is at neither end.
					if(m_CurrentMachCode != null)
					{
						processMachCode();
						m_MachiningAtStart = false;
						m_MachiningAtEnd = false;
					}else
					{
						// End of the program in the current direction: the last processed ID
						// becomes the resume point and the end flag for this direction is set. A
						// macro pushed from STOPPED ends with STOPPING; otherwise, including an
						// ordinary program, the run ends PAUSED at its end.
						m_MovePlanner.flush();
						this.m_PausedAtMachCodeID = this.m_LastProcessedMachCode.m_MachCodeID;
						this.m_MachiningAtStart = this.m_RunReverseMode;
						this.m_MachiningAtEnd = !this.m_RunReverseMode;
						if (this.m_PushedStopped)
						{
							setMachiningState(MachiningState.STOPPING);
						}else
						{
							setMachiningState(MachiningState.PAUSING);
						}
					}
					break;
				case STEP_WAIT:
					// Planning restarts at the segment the planner was working on, so single-step
					// pausing applies from there.
					this.stopRunning();
					{
						Machcode cm = m_MovePlanner.getCurrentMachCode();
						if (cm != null)
						{
							m_PausedAtMachCodeID = cm.m_MachCodeID;
						}else
						{
							m_PausedAtMachCodeID = m_CurrentMachCode != null ? m_CurrentMachCode.m_MachCodeID : 0;
						}
					}
					startRunning();
					setMachiningState(MachiningState.RUNNING);
					
					break;
				case PAUSING:
					stopRunning();
					// Keeps a resume ID chosen by a PAUSE segment or single step; otherwise
					// resumes at the segment the planner was on.
					if (m_PausedAtMachCodeID == 0 )
					{
						Machcode cm = m_MovePlanner.getCurrentMachCode();
						if (cm != null)
						{
							m_PausedAtMachCodeID = cm.m_MachCodeID;
						}else
						{
							m_PausedAtMachCodeID = m_CurrentMachCode != null ? m_CurrentMachCode.m_MachCodeID : 0;
						}
					}
					
					syncMachStateWithMotorPositions();
					// Recorded so the resume first moves back here.
					m_PausedAtPosition = getAxisPos();
					
					setMachiningState(MachiningState.PAUSED);
					// pop runs after PAUSED is set, so when a macro was pushed the program's own
					// resume point and position replace the ones just set.
					pop();
					stopStopWatch();
					// The callback is kept for a later resume; only STOPPING clears it.
					if (this.m_CompletionCallback != null)
					{
						this.m_CompletionCallback.onComplete(this.m_Error);
					}
					break;
				case STOPPING:
					// Clearing the warning flags lets the next RUN warn again.
					m_SpindleOnWarningGiven = false;
					m_SpeedAndFeedWarningGiven = false;
					stopRunning();
					m_CurrentMachCode = null;
					pop();
					m_PausedAtMachCodeID = 0; 
					m_PausedAtPosition = null;
					m_StatusDisplay.setOperatorMessage(null);
					stopStopWatch();
					setMachiningState(MachiningState.STOPPED);
					if (this.m_CompletionCallback != null)
					{
						this.m_CompletionCallback.onComplete(this.m_Error);
					}
					m_CompletionCallback = null; 
					break;
				case TEST_START:
					// motorTest blocks this thread until the test sets STOPPING.
					m_MotorTestState = MotorTestState.HOME0;
					motorTest();
					break;
				case PAUSED:
				case STOPPED:
					// The wait releases the monitor so request methods can run, and
					// setMachiningState's notifyAll ends it early.
					synchronized(this)
					{
						this.wait(100);
					}
					break;
				default:
					System.err.println("unhandled state in MachControl background thread " + machiningState);
					Thread.sleep(100);
				}
			}catch (InterruptedException ie)
			{
			}catch (Throwable thow)
			{
				// Any other failure forces STOPPED directly, skipping the STOPPING cleanup and the
				// completion callback. An InterruptedException, used by the request methods to
				// wake this thread, is ignored and the loop re-reads the state.
				this.setMachiningState(MachiningState.STOPPED);
				thow.printStackTrace();
			}
		}
	}
	
	private volatile CompletionCallback m_CompletionCallback;
	private volatile Machcode m_FirstMachCode;
	private volatile long m_DwellUntil;

	private void startLoading(boolean reloading) throws InterruptedException
	{
		// Clears the out-of-limits flag and rebuilds the limit checker before planning, so limits
		// reflect the current parameters.
		m_OutOfLimits = false;
		m_MoveLimitChecker = new LimitChecker(m_MachState);
		
		initPlanner(m_DisplayPlanner);
		m_LoadingMachCode = m_FirstMachCode;
		if (reloading)
		{
			// start from the first following segment that has a position
			Machcode mc = m_LoadingMachCode.m_Next;
			while (mc != null && mc.getPosition() == null)
			{
				mc = mc.m_Next;
			}
			// With no later positioned segment the planner starts from the live axis position.
			if (mc == null)
			{
				m_DisplayPlanner.startPlanner(true, getAxisPos());
			}else
			{
				m_DisplayPlanner.startPlanner(true, mc.getPosition());
			}
		}else
		{
			m_DisplayPlanner.startPlanner(true, getAxisPos());
		}
	}

	private void initPlanner(ToolPathPlannerInterface planner)
	{
		// Copies planning limits, per-axis velocity scalers and the arc interpolation choice from
		// MachState; the planner must be a QuinticToolPathPlanner for the final cast.
		planner.setParameters(
				m_MachState.getParamDouble(MachParam.ARC_TOLERANCE),
				m_MachState.getParamDouble(MachParam.CYCLE_TIME),
				m_MachState.getParamDouble(MachParam.MAX_VELOCITY),
				m_MachState.getParamDouble(MachParam.MAX_ACCELERATION),
				m_MachState.getParamDouble(MachParam.MAX_JERK) 
				);
		double[] scalers = new double[MachState.NUM_AXES];
		for (int i = 0; i < MachState.NUM_AXES; i++)
		{
			scalers[i] = m_MachState.getParamDouble(MachParam.MOTOR_VELOCITY_SCALER, i);
		}
		planner.setScalers(scalers);
		((QuinticToolPathPlanner)planner).m_UseNewArcInterpolation = m_MachState.getParamBoolean(MachParam.USE_NEW_ARC_INTERPOLATOR); 
	}

	private void startRunning() throws InterruptedException
	{
		// Clears per-run limit state, then starts the controller before the planner, which plans
		// from the live axis position. The resume ID is resolved to a segment here, before it is
		// reset.
		m_OutOfLimits = false;
		m_Odometer = 0;
		m_Move0 = null;
		initPlanner(m_MovePlanner);
		this.m_CurrentMachCode = this.findMachCode(m_PausedAtMachCodeID);
		m_MotorController.startRunning();
		m_MovePlanner.startPlanner(false, getAxisPos());
		// The return move runs at MAX_VELOCITY and is queued before any program segment.
		if (m_PausedAtPosition != null)
		{
			// move back to where machining was paused
			Machcode jumpMachCode = new Machcode.LinearMove(null, 0,  0, 0, m_MachState.getParamDouble(MachParam.MAX_VELOCITY), m_PausedAtPosition);
			m_MovePlanner.queueSegment(jumpMachCode.getVelocity(), jumpMachCode);
		}
		// Consumed: the next start uses new values only if PAUSING, gotoLine or a PAUSE segment
		// sets them again.
		m_PausedAtMachCodeID = 0;
		m_PausedAtPosition = null; 
	}

	private Machcode findMachCode(int machCodeID)
	{
		// Linear walk from the first segment; the first match wins and an unknown ID gives null.
		Machcode mc = m_FirstMachCode;
		while (mc != null)
		{
			if (mc.m_MachCodeID == machCodeID)
			{
				return mc;
			}
			mc = mc.m_Next;
		}
		return null;
	}

	/**
	 * Uses RADIUS_COMPENSATION when non-zero. Otherwise it takes half the tool table entry for tools
	 * 1..255, where tool 3 reads entry 2.
	 */
	private static double getToolRadiusForDisplay(MachState ms)
	{
		double toolDia = Math.abs(ms.getParamDouble(MachParam.RADIUS_COMPENSATION));  
		if (toolDia == 0)
		{
			int activeTool = ms.getParamInt(MachParam.CURRENT_TOOL);
			if (activeTool > 0 && activeTool <= 255)
			{
				toolDia = ms.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, activeTool-1)/2;
			}
		}
		return toolDia;
	}

	private double[] getAxisPos()
	{
		// Reads the motors on every call, so each call also rewrites MachState's position.
		this.syncMachStateWithMotorPositions();
		return m_MachState.getAxisPos();
	}
	
	private double[] clone(double[] src)
	{
		double dst[] = new double[src.length]; 
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	private void loadMachCode() throws InterruptedException
	{
		// Plans one segment on the display planner against m_DisplayMachState and advances the
		// cursor; unlike processMachCode it applies no feed override.
		Machcode mc = m_LoadingMachCode;
		MachState machState = m_DisplayMachState;
		try{
			switch(mc.m_Type)
			{
			case STOP:
				m_LoadingMachCode = null;
				return;
			case SET_PARAMETER:
				// Pending segments are flushed before a parameter changes, so they are planned
				// with the old value. The exception is MOTION_MODE set to non-zero.
				if (((Machcode.SetParameter)mc).m_Parameter != MachParam.MOTION_MODE || ((Number)((Machcode.SetParameter)mc).m_Value).intValue() == MachParam.G0_RapidPositioning)
				{
					m_DisplayPlanner.flush();
				}
				machState.setParam(((Machcode.SetParameter)mc).m_Parameter, ((Machcode.SetParameter)mc).m_Value);
				break;
			case MOVE_LINEAR:
			case MOVE_ARC_CCW:
			case MOVE_ARC_CW:
				{
					double feed = mc.getVelocity();
					if (feed == 0)
					{
						feed = machState.getParamDouble(MachParam.MAX_VELOCITY);
					}
					m_DisplayPlanner.queueSegment(feed, mc);
				}
				break;
			default:
				// Any other segment type flushes pending segments, so they are planned before it.
				m_DisplayPlanner.flush();
				break;
			}
		}catch(Exception e)
		{
			// A failing segment is printed and skipped; loading continues with the next.
			e.printStackTrace();
		}
		// The STOP case returns before this line, leaving the cursor null.
		m_LoadingMachCode = m_LoadingMachCode.m_Next;
	}
	
	
	
	/**
	 * Polls every 100 ms. If a home switch is set up, it homes, runs out and back, homes again,
	 * and reports the step difference: home at 1000 then 1003 gives 3 step variability. Then the
	 * machining state goes to STOPPING.
	 */
	private void motorTest() throws Exception
	{
		boolean busyHomingWithTimeOut;
		
		while (true) 
		{
			// Each pass sleeps 100 ms, then acts on the current test step; continue re-enters the
			// loop.
			Thread.sleep(100);
          lastMotorTestState = m_MotorTestState;
         switch(m_MotorTestState)
         {
           case HOME0:
        	 // A home polarity of 0 or more counts as having a home switch; without one the homing
        	 // steps are skipped.
        	 m_MotorTestHasHomeSwitch   = m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, m_MotorTestMotor) >= 0;
             if (m_MotorTestHasHomeSwitch) 
             {
            	 m_MotorController.startHoming(m_MotorTestMotor, Integer.MIN_VALUE);
             }
             this.m_MotorTestState = MotorTestState.WAIT_HOME0;
             continue;
           case WAIT_HOME0:
        	   if (m_MotorTestHasHomeSwitch)
        	   {
        		   MotorController.MotorState ms = m_MotorController.getMotorState(m_MotorTestMotor);
        		   busyHomingWithTimeOut = m_MotorController.isHoming(m_MotorTestMotor);
        		   // Still homing: poll again. Homing that finished with the motor not READY ends
        		   // the test with an error.
        		   if (busyHomingWithTimeOut)
        		   {
        			   continue;
        		   }
        		   if (ms != MotorController.MotorState.READY)
        		   {
        			   this.setError(null, "Homing timed out or aborted abnormally");
        			   this.m_MotorTestState = null;
        			   this.setMachiningState(MachiningState.STOPPING);
        			   return;
        		   }
        	   }
        	   // The first home position is the reference for the variability figure.
        	   m_MotorTestHomePosition = m_MotorController.getMotorPosition();
        	   this.queueMotionTest();
        	   this.m_MotorTestState = MotorTestState.RUN;
            continue;
           case RUN:
                // Pending segments are flushed and the controller run ended before homing again.
                m_MovePlanner.flush();
                m_MotorController.stopRunning();
                if (m_MotorTestHasHomeSwitch) 
                {
	           	 m_MotorController.startHoming(m_MotorTestMotor, Integer.MIN_VALUE);
                }
	            this.m_MotorTestState = MotorTestState.WAIT_HOME;
            continue;
           case WAIT_HOME:
        	   if (m_MotorTestHasHomeSwitch)
        	   {
        		   MotorController.MotorState ms = m_MotorController.getMotorState(m_MotorTestMotor);
        		   busyHomingWithTimeOut = m_MotorController.isHoming(m_MotorTestMotor);
        		   if (busyHomingWithTimeOut)
        		   {
        			   continue;
        		   }
        		   if (ms != MotorController.MotorState.READY)
        		   {
        			   this.setError(null, "Homing timed out or aborted abnormally");
        			   this.m_MotorTestState = MotorTestState.HOME0;
        			   this.setMachiningState(MachiningState.STOPPING);
        			   return;
        		   }
        	   }
           	  {
	        		int[] p = m_MotorController.getMotorPosition();
	        		if (m_MotorTestHasHomeSwitch)
	        		{
		           		this.setError(null, "Motion test run completed with " + (p[m_MotorTestMotor] - m_MotorTestHomePosition[m_MotorTestMotor]) + " step variability");
	        		}else
	        		{
	        			this.setError(null, "Motion test run completed, measure variability manually.");
	        		}
        	  }
	            this.m_MotorTestState = MotorTestState.HOME0;
	            this.setMachiningState(MachiningState.STOPPING);
	            return;
           default:
        	   continue;
          }
		}
	}

	private volatile long T0;
	private volatile long m_Average;
	private volatile long m_Maximum;
	private volatile MotorTestState m_MotorTestState;
	private volatile int m_MotorTestMotor = -1;
	private volatile double m_MotorTestRunLength = 0;
	final boolean debug = false;
	MotorTestState lastMotorTestState;
	private volatile boolean m_MotorTestHasHomeSwitch;
	private volatile int m_MotorTestHomePosition[];
	private void performSeekHomeMachCode(Machcode.SeekHome mc) throws InterruptedException
	{
		// Homing runs outside the planner: pending segments are flushed, planning and the
		// controller run stop, and both restart after every selected axis has finished. Example:
		// home position 10 at 400 steps per unit sets or homes to 4000 steps.
		m_MovePlanner.flush();
		this.m_MovePlanner.stopPlanner();

		this.m_MotorController.stopRunning();
		boolean[] axis = mc.m_Axis;
		for (int i = 0; i < axis.length; i++)
		{
			if (axis[i] && this.m_MachState.isAxisEnabled(i))
			{
				// At its home switch the axis takes its home position, as with the HOME button; an
				// axis without a switch (home polarity -1) takes it where it stands.
				int steps = (int)Math.round(m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, i) * m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i));
				if (m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, i) < 0)
				{
					this.m_MotorController.setPosition(m_MotorFromAxis[i], steps);
				}else
				{
					this.m_MotorController.startHoming(m_MotorFromAxis[i], steps);
				}
			}
		}
		// Polls every 100 ms until no selected, enabled axis reports homing.
		while (true)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt while still RUNNING or STEP_WAIT, as from turning on single step,
				// is ignored; any other state stops homing on each selected axis and rethrows so
				// the background thread handles the pause or stop.
				if (getMachiningState() == MachiningState.RUNNING || getMachiningState() == MachiningState.STEP_WAIT)
				{
					continue;
				}
				for (int i = 0; i < axis.length; i++)
				{
					if (axis[i] && this.m_MachState.isAxisEnabled(i) && m_MotorController.isHoming(m_MotorFromAxis[i]))
					{
						m_MotorController.stopHoming(m_MotorFromAxis[i]);
					}
				}
				throw e;
			}
			boolean stillHoming = false;
			for (int i = 0; i < axis.length; i++)
			{
				if (axis[i] && this.m_MachState.isAxisEnabled(i) && m_MotorController.isHoming(m_MotorFromAxis[i]))
				{
					stillHoming = true;
					break;
				}
			}
			if (!stillHoming)
			{
				break;
			}
		}
		
		this.m_MotorController.startRunning();
		// Planning restarts from the homed position.
		this.m_MovePlanner.startPlanner(false, getAxisPos());
	}
	
	private void queueMotionTest() throws Exception
	{
		
		// Queues a move of m_MotorTestRunLength along the test index at the velocity in parameter
		// 15305, then a move back to the start at velocity 5.0. The planner starts at the current
		// position and its limits are replaced by parameters 15305, 15303 and 15308 for these
		// moves.
		double axis0[] = getAxisPos();
		double axis1[] = clone(axis0);
		double axis2[] = clone(axis1);
		
		axis1[m_MotorTestMotor]+= m_MotorTestRunLength;
		Machcode fpmc1 = new Machcode.LinearMove(null, 0, 0, 0, m_MachState.getParamDouble(15305), axis1);
		
		Machcode fpmc0 = new Machcode.LinearMove(null, 0, 0, 0, 5.0, axis2);

		m_MotorController.startRunning();
		m_MovePlanner.startPlanner(false, axis0);
		
		m_MovePlanner.setParameters(
				m_MachState.getParamDouble(MachParam.ARC_TOLERANCE),
				m_MachState.getParamDouble(MachParam.CYCLE_TIME),
				m_MachState.getParamDouble(15305),
				m_MachState.getParamDouble(15303),
				m_MachState.getParamDouble(15308)
				);
		
		m_MovePlanner.queueSegment(fpmc1.getVelocity(), fpmc1);
		m_MovePlanner.queueSegment(fpmc0.getVelocity(), fpmc0);
	}

	private void stopRunning() throws InterruptedException
	{
		// Stops planning, flushes with an always-true condition, ends the controller run and
		// retriggers MachState's compile, in that order; used when pausing, stopping and in
		// STEP_WAIT.
		this.m_MovePlanner.stopPlanner();
		this.m_MovePlanner.flush(()-> true );
		this.m_MotorController.stopRunning();
		this.m_MachState.retrigCompile();
	}


	private static String toString(double[] a)
	{
		if (a == null)
		{
			return "null";
		}
		String s = "";
		for (double d: a)
		{
			s += String.format("%1.6f  ", d);
		}
		return s;
	}

	public String getElapseRunTimeString()
	{
		// Example while running: estimate 600 s, earlier laps 100 s, the current lap started 50 s
		// ago and the run 200 s ago give time left 600-100-50 = 450 and run time 200, "run time 3
		// min 20 sec (time left 7 min 30 sec)". Time left is omitted once it reaches 0.
		double now = Math.round(getTime());
		double timeLeft = Math.round(m_EstimatedRunTime - m_TotalRunTime);
		double runTime;
		if (m_StopWatchOn)
		{
			timeLeft -= Math.round(now - m_StopWatchLapStartTime);
			runTime = Math.round(now - m_StopWatchStartTime);
		}else
		{
			// When stopped, run time spans first start to last stop, pauses included.
			runTime = m_StopWatchStopTime - m_StopWatchStartTime;
		}
		String text = String.format("run time %s ", formatTime(runTime));
		if (timeLeft > 0)
		{
			text += String.format("(time left %s)", formatTime(timeLeft));
		}
		return text;
	}

	private double getTime()
	{
		// nanoTime in seconds; only differences are meaningful.
		return System.nanoTime() / 1E09;
	}
	
	/**
	 * Next segment for the background thread; null ends the run.
	 */
	private volatile Machcode m_CurrentMachCode; 
	private volatile Machcode m_LoadingMachCode;
	/**
	 * Kept so the end-of-program branch in backgroundRun can set the resume ID.
	 */
	private volatile Machcode m_LastProcessedMachCode;

	private void processMachCode() throws InterruptedException
	{
		// Handles one segment per call and then advances one step in the run direction. next is
		// taken before handling so handlers may clear it: a reverse run that reaches the start
		// sets it to null, which ends the run.
		Machcode next = m_RunReverseMode ? m_CurrentMachCode.m_Prev : m_CurrentMachCode.m_Next;
		m_LastProcessedMachCode = this.m_CurrentMachCode;
		Machcode mc = this.m_CurrentMachCode;
		MachState machState = m_MachState;
		switch(mc.m_Type)
		{
		case STOP:
			m_MovePlanner.flush();
			setMachiningState(MachiningState.STOPPING);
			break;
		case SET_PARAMETER:
			// Same flush rule as during loading, applied to the live MachState.
			if (((Machcode.SetParameter)mc).m_Parameter != MachParam.MOTION_MODE || ((Number)((Machcode.SetParameter)mc).m_Value).intValue() == MachParam.G0_RapidPositioning)
			{
				m_MovePlanner.flush();
			}
			machState.setParam(((Machcode.SetParameter)mc).m_Parameter, ((Machcode.SetParameter)mc).m_Value);
			break;
		case MOVE_LINEAR:
		case MOVE_ARC_CCW:
		case MOVE_ARC_CW:

			// Zero means no programmed feed: MAX_VELOCITY is used and the FEED_OVERRIDE factor is
			// skipped. Otherwise feed 10 with FEED_OVERRIDE = 0.5 becomes 5 when FEED_OVERRIDE_ON is set.
			double feed = mc.getVelocity();
			if (feed == 0)
			{
				feed = m_MachState.getParamDouble(MachParam.MAX_VELOCITY);
			}else
			{
				if(m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON)){
					feed = feed*m_MachState.getParamDouble(MachParam.FEED_OVERRIDE);
				}else{
					feed = feed*1.0;
				}
			}

			if (!m_RunReverseMode)
			{
				m_MovePlanner.queueSegment(feed, mc);
			}else
			{
				// find the previous segment that has a position, that is where the reversed move ends
				Machcode prev = this.m_CurrentMachCode;
				while (true)
				{
					prev = prev.m_Prev;
					if (null != prev.getPosition())
					{
						break;
					}
				}
				// Reaching the START segment or a segment with no file position ends the reverse
				// run here without queueing a move.
				if (prev.m_Type == Machcode.SegmentType.START || null == prev.m_FilePos)
				{
					next = null;
					break;
				}
				Machcode reversedMove;
				if (m_CurrentMachCode.m_Type == Machcode.SegmentType.MOVE_ARC_CCW || m_CurrentMachCode.m_Type == Machcode.SegmentType.MOVE_ARC_CW)
				{
					// An arc walked backwards turns the other way about the same center, so CW and
					// CCW swap; a line is replayed to the earlier position.
					Machcode.SegmentType t = m_CurrentMachCode.m_Type == Machcode.SegmentType.MOVE_ARC_CW ? Machcode.SegmentType.MOVE_ARC_CCW : Machcode.SegmentType.MOVE_ARC_CW;
					reversedMove = new Machcode.ArcMove(m_CurrentMachCode.m_FilePos,m_CurrentMachCode.getPlane(), m_CurrentMachCode.getToolCompensation(), m_CurrentMachCode.getTolerance(), m_CurrentMachCode.getVelocity(), prev.getPosition(), m_CurrentMachCode.getCenter(), t);
				}else
				{
					reversedMove = new Machcode.LinearMove(m_CurrentMachCode.m_FilePos, m_CurrentMachCode.getPlane(), m_CurrentMachCode.getToolCompensation(), m_CurrentMachCode.getTolerance(), m_CurrentMachCode.getVelocity(), prev.getPosition());
				}
				// Keeping the original ID makes pauses and file positions point at the program
				// segment.
				reversedMove.m_MachCodeID = this.m_CurrentMachCode.m_MachCodeID; 
				m_MovePlanner.queueSegment(feed, reversedMove);
			}
			// Looks past parameter changes to the next segment; one with zero velocity other than
			// WAIT_PROBE flushes pending segments first.
			mc = mc.m_Next;
			while (mc != null && mc.m_Type == Machcode.SegmentType.SET_PARAMETER)
			{
				mc = mc.m_Next;
			}
			if (mc != null && mc.getVelocity() == 0D && mc.m_Type != Machcode.SegmentType.WAIT_PROBE)
			{
				m_MovePlanner.flush();
			}
			break;
		case RESET_WORK_OFFSETS:
			// Flushes and reads the motors so the new offsets are computed from the real position;
			// only enabled axes with a value change, then controller and planner restart from the
			// position.
			m_MovePlanner.flush();
			this.syncMachStateWithMotorPositions();
			Double[] dros = ((Machcode.ResetWorkOffset)mc).m_DroValues;
			int workOffsetNo = ((Machcode.ResetWorkOffset)mc).m_WorkOffsetNo;
			for (int i = 0; i < MachState.NUM_AXES; i++)
			{
				if (dros[i] != null && this.m_MachState.isAxisEnabled(i))
				{
					this.m_MachState.setWorkOffsetFromLocal(workOffsetNo, i, dros[i]);
				}
			}
			this.m_MotorController.startRunning();
			m_MovePlanner.startPlanner(false, getAxisPos());
			break;
		case SEEK_HOME:
			performSeekHomeMachCode((Machcode.SeekHome)mc);
			break;
		case ARM_PROBE:
			// The probe is armed after pending moves are flushed, and the start position is
			// recorded for the direction correction.
			m_MovePlanner.flush();
			m_MotorController.armProbe(true);
			syncMachStateWithMotorPositions();
			m_ProbeStartPos = m_MachState.getLocalPos();
			m_ProbedPosition = null;
			break;
		case WAIT_PROBE:
			m_MovePlanner.flush(()-> m_MotorController.getProbeTriggered());
			// On a trip the corrected position is stored and the probe disarmed, then the thread
			// polls every 10 ms until the trigger clears and restarts the planner from the live
			// axis position.
			if (this.m_MotorController.getProbeTriggered())
			{
				this.updateProbedPostion();
				m_MotorController.armProbe(false);
				while(m_MotorController.getProbeTriggered())
				{
					Thread.sleep(10);
				}
				m_MovePlanner.startPlanner(false, getAxisPos());
			}else
			{
				// probe reached the end of the move without touching
				this.setError(m_CurrentMachCode.m_FilePos, "Probe failed to trip");
				this.setMachiningState(MachiningState.STOPPING);
				m_MotorController.armProbe(false);
			}
			break;
		case OPERATOR_MSG:
			{
				Machcode.OperatorMessage opermsg = (Machcode.OperatorMessage)mc;
				// MESSAGE shows text on the status display; PRINT goes to the console with
				// parameter values substituted.
				if (opermsg.m_MessageType == Machcode.OperatorMessageType.MESSAGE)
				{
					m_StatusDisplay.setOperatorMessage(opermsg.m_Message);
				}
				if (opermsg.m_MessageType == Machcode.OperatorMessageType.PRINT)
				{	
					printMessageToConsole(opermsg.m_Message);
				}
			}
			break;
		case PAUSE: //fall thru
		case COND_PAUSE:
			{
				// COND_PAUSE pauses only when PAUSE_AT_M1 is set. Resume goes to the segment
				// after this one in the current direction. With none, the ID stays 0 and PAUSING
				// falls back to the planner's segment.
				if (mc.m_Type != Machcode.SegmentType.PAUSE)
				{
					if (mc.m_Type == Machcode.SegmentType.COND_PAUSE)
					{				
						if (!m_MachState.getParamBoolean(MachParam.PAUSE_AT_M1))
						{
							break;
						}
					}else
					{
						break;
					}
				}
				
				m_MovePlanner.flush();
				m_PausedAtMachCodeID = 0; 
				if (m_CurrentMachCode != null)
				{
					Machcode following = m_RunReverseMode ? m_CurrentMachCode.m_Prev : m_CurrentMachCode.m_Next;
					if (following != null)
					{ 
						m_PausedAtMachCodeID = following.m_MachCodeID;
					}
				}
				setMachiningState(MachiningState.PAUSING);
			}
			break;
		case DWELL:
		{
			// Flushes pending segments, then sleeps this thread for the dwell time: 1.5 seconds
			// becomes 1500 ms. An interrupt ends the sleep early and leaves m_CurrentMachCode on
			// this segment.
			m_MovePlanner.flush();
			m_DwellUntil = System.currentTimeMillis() + (long)(((Machcode.Dwell)mc).m_DwellTime*1000);
			Thread.sleep((int)(((Machcode.Dwell)mc).m_DwellTime*1000));  
			System.out.println("X = " + this.getAxisPos()[0] + "  " +  m_MotorController.getMotorPosition()[0] );
		}
			break;
		default:
			break;
		}
		// Single step pauses when the next segment carries a different FilePos object, so segments
		// sharing one FilePos run together; the next segment becomes the resume point and
		// m_CurrentMachCode is not advanced.
		if (m_SingleStepMode)
		{
			if (next != null && m_CurrentMachCode.m_FilePos != next.m_FilePos)
			{
				m_MovePlanner.flush();
				m_PausedAtMachCodeID = next.m_MachCodeID;
				setMachiningState(MachiningState.PAUSING);
				return;
			}
		}
		m_CurrentMachCode = next;
	}

	private volatile boolean m_RunReverseMode;
	private volatile boolean m_MachiningAtEnd;
	
	public synchronized void checkSpindleSpeedAndFeedRate()
	{
		// Runs only from STOPPED and warns once per stop, since STOPPING clears the flag. Checks
		// the current spindle speed and feed, then every SPINDLE_SPEED setting and every positive
		// segment velocity in the program.
		if (this.getMachiningState() != MachiningState.STOPPED)
		{
			return; 
		}
		if (this.m_SpeedAndFeedWarningGiven)
		{
			return;
		}
		
		// MAX_VELOCITY and segment velocities are multiplied by 60 before comparing: MAX_VELOCITY
		// 50 gives 3000, so a segment at 60 (3600) triggers the warning.
		final double maxFeed = this.m_MachState.getParamDouble(MachParam.MAX_VELOCITY)*60;
		final double maxSpindleSpeed = this.m_MachState.getParamDouble(MachParam.SPINDLE_SPEED_MAX);
		double spindleSpeed;
		if (this.m_MachState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON))
		{
			spindleSpeed = this.m_MachState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED);
		}else
		{	
			spindleSpeed = this.m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
		}
		double feed;
		if (m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON))
		{
			feed = this.m_MachState.getParamDouble(MachParam.FEED_OVERRIDE);
		}else
		{	
			feed = this.m_MachState.getParamDouble(MachParam.FEED_RATE);
		}
		if (spindleSpeed > maxSpindleSpeed)
		{
			this.m_SpeedAndFeedWarningGiven = true;
			throw new IllegalArgumentException("Current spindle speed over machine maxium!!!  Press RUN again to start machining.");
		}
		if (feed > maxFeed)
		{
			this.m_SpeedAndFeedWarningGiven = true;
			throw new IllegalArgumentException("Current feedrate over machine maxium!!!  Press RUN again to start machining.");
		}
		Machcode mc = this.m_FirstMachCode;
		while (mc != null)
		{
			if (mc.m_Type == Machcode.SegmentType.SET_PARAMETER && ((Machcode.SetParameter)mc).m_Parameter == MachParam.SPINDLE_SPEED)
			{
				if ((Double)((Machcode.SetParameter)mc).m_Value > maxSpindleSpeed)
				{
					this.m_SpeedAndFeedWarningGiven = true;
					throw new IllegalArgumentException("Spindle speed in G-code over machine maxium!!!  Press RUN again to start machining.");
				}
			}
			final double feedpm = mc.getVelocity()*60;
			if (feedpm > 0)
			{
				if (feedpm > maxFeed)
				{
					this.m_SpeedAndFeedWarningGiven = true; 
					throw new IllegalArgumentException("Feedrate in G-code over machine maxium!!!  Press RUN again to start machining.");
				}
			}
			mc = mc.m_Next;
		}
	}
	
	private boolean probeTriggeredOrPlannerIsStarvedAndAllMotorsAreReady()
	{
		return false;
	}

	/**
	 * Steps of motorTest in order: home, wait for homing, run out and back, then home again and
	 * report.
	 */
	private enum MotorTestState
	{
		HOME0,
		WAIT_HOME0,
		RUN,
		WAIT_HOME
	}
	
}
