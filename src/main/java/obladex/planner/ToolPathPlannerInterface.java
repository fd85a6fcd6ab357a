/*
 * Declares the planner contract that QuinticToolPathPlanner implements: segments are queued,
 * flushed into motion, started and stopped, with two nested callback types.
 */
package obladex.planner;

import obladex.gcode.Machcode;

public interface ToolPathPlannerInterface {
	public void setCapture(CaptureMove move);
	public void setParameters(double arcTolerance, double cycleTime, double maxVelocity, double maxAcceleration, double
		maxJerk);
	/**
	 * Polled before each output sample while a flush runs; returning true drops the remaining
	 * samples and starts a controlled stop.
	 */
	public interface InterruptFlush {
		public boolean interrupt();
	}
	public double stopPlanner();
	public void startPlanner(boolean simu, double[] position);
	public void queueSegment(double velocity, Machcode machcode) throws InterruptedException;
	public Machcode getCurrentMachCode();
	public boolean isStarved();
	public void flush() throws InterruptedException;
	public void flush(InterruptFlush interrupt) throws InterruptedException;
	public void setScalers(double[] vx);
	public interface CaptureMove {
		public void captureMove(Object origin, boolean simu, double velo, double[] position);
	}
}
