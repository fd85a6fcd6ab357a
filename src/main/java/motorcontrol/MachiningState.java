package motorcontrol;

/**
 * States of the MachController state machine. Public calls request the START_*, PAUSING and
 * STOPPING states; the controller thread moves on to RUNNING, PAUSED, STOPPED or LOADING.
 */
public enum MachiningState
{
	START_LOADING,
	LOADING,
	STOP_LOADING,
	START_RUNNING,
	RUNNING,
	STEP_WAIT,
	PAUSING,
	PAUSED,
	STOPPING,
	STOPPED,
	TEST_START;

	/**
	 * True while the machine runs a program or a test (the RUN button lit).
	 */
	public static boolean isRunState(MachiningState state)
	{
		return state == START_RUNNING || state == RUNNING || state == STEP_WAIT || state == TEST_START;
	}

	/**
	 * True while the machine pauses or is paused (the HOLD button lit).
	 */
	public static boolean isHoldState(MachiningState state)
	{
		return state == PAUSING || state == PAUSED;
	}

	/**
	 * True while the machine stops or is stopped (the STOP button lit).
	 */
	public static boolean isStopState(MachiningState state)
	{
		return state == STOPPING || state == STOPPED;
	}
}
