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
	 * True while the machine runs a program or a test, up to the end of a pause or stop (the RUN
	 * button lit; the end of a run for the spindle and coolant auto-off and the "Done." message).
	 */
	public static boolean isRunState(MachiningState state)
	{
		return state == START_RUNNING || state == RUNNING || state == STEP_WAIT || state == TEST_START
				|| state == PAUSING || state == STOPPING;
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
