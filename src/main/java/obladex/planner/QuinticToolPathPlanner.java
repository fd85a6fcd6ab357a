/*
 * Turns queued G-code segments into fixed-time position samples and streams them to a MovePipeline
 * from its own minimum-priority thread. The caller side appends Waypoints to a linked list through
 * queueSegment. flush then hands that list to QuinticPlanner, which plans and samples it at the
 * cycle time, and waits until the thread has sent every sample. The thread runs a state loop; a
 * stop request or interrupt in the middle of a batch drops the rest and decelerates along the last
 * direction. Both sides share m_OutputData under this object's monitor: non-null means a batch is
 * waiting or being sent, so only one batch is held at a time.
 */
package obladex.planner;

import obladex.gcode.Machcode;

public class QuinticToolPathPlanner implements ToolPathPlannerInterface {
	
	/**
	 * STOP is a request, STOPPING decelerates, STOPPED idles with a 100 ms wait per loop pass, and
	 * RUNNING sends planned data.
	 */
	enum PlannerState {STOP, STOPPING, STOPPED, RUNNING}
	
	/**
	 * When true, each arc becomes one arc Waypoint; when false, it is split into points within
	 * m_ArcTolerance.
	 */
	public boolean m_UseNewArcInterpolation;
	
	private volatile boolean m_SimuMode;
	private volatile PlannerState m_State = PlannerState.STOPPED;
	private volatile double m_CycleTime;
	private volatile double m_MaxVelocity;
	private volatile double m_MaxAcceleration;
	private volatile Thread m_RealTimeThread;
	private volatile QuinticPlanner m_Planner;
	
	// Variables accessed on 'Main' thread
	private volatile Waypoint m_FirstWaypoint;
	/**
	 * Tail of the list being built. m_PreviousPosition holds its unscaled position, so each new
	 * segment starts where the last one ended.
	 */
	private volatile Waypoint m_PreviousWaypoint;

	private volatile MovePipeline m_MovePipeline;
	private volatile double[] m_PreviousPosition = new double[6];
	
	
	// Variables used for stopping the generator
	private volatile int m_OutputDataOffset;
	private volatile double[] m_OutputData;
	/**
	 * Last sample sent, in machine units; initStopping and slowdownToStop continue from it.
	 */
	private volatile double[] m_MoveToPosition;
	/**
	 * Normalized difference between consecutive samples, used as the heading while slowing down.
	 */
	private volatile double[] m_MoveDirection;
	/**
	 * Speed of the last sample in units per second.
	 */
	private volatile double m_Velocity;
	private volatile double m_ArcTolerance = 0.01;

	private volatile Waypoint m_FirstOutputWaypoint;
	private volatile int m_OutputElementSize;

	private volatile Waypoint m_CurrentOutputWaypoint;
	private volatile InterruptFlush m_InterruptFlush;
	

	public QuinticToolPathPlanner(String id, int numberOfMotors, MovePipeline target, String debugLogsDir) {
		m_MovePipeline = target;
		m_Planner = new QuinticPlanner(debugLogsDir);
		m_RealTimeThread = new Thread(new Runnable() {@Override public void run() { backgroundRun();}},
			getClass().getSimpleName()+"/"+id);
		m_RealTimeThread.setPriority(Thread.MIN_PRIORITY);
		m_RealTimeThread.setUncaughtExceptionHandler((thread, cause) -> {
		    System.err.println("class " + getClass().getSimpleName() + ": uncaught exception");
		    cause.printStackTrace();
		});
		m_RealTimeThread.start();
	}
	
	@Override
	public void setParameters(double arcTolerance, double cycleTime, double maxVelocity, double maxAcceleration, double maxJerk) {
		// Jerk goes only to QuinticPlanner; acceleration is also kept here for the arc speed limit
		// and for stopping.
		m_Planner.setMaxAccelerationAndJerk(maxAcceleration, maxJerk);
		m_CycleTime = cycleTime;
		m_MaxVelocity = maxVelocity;
		m_MaxAcceleration = maxAcceleration;
		m_ArcTolerance = arcTolerance;
	}
	
	@Override
	public synchronized double stopPlanner() {
		// Only requests the stop; the thread sees STOP before its next sample and then
		// decelerates. Returns the run time accumulated so far.
		m_State = PlannerState.STOP;
		notifyAll();
		return m_TotalTime;
	}

	@Override
	public synchronized void startPlanner(boolean simu, double[] position) {
		m_SimuMode = simu;
		// Clears the planner and the pending list and sets the start position, so the first queued
		// segment starts from position.
		m_Planner.reset();
		VecMath.set(m_PreviousPosition, position);
		m_FirstWaypoint = null;
		m_PreviousWaypoint = null;
		m_State = PlannerState.RUNNING;
		notifyAll();
		m_TotalTime = 0;
	}

	@Override
	public boolean isStarved() {
		return false;
	}

	private synchronized void performFlush() throws InterruptedException {
		if(m_FirstWaypoint != null) {
			// Waits, releasing the monitor, until the thread has finished the previous batch.
			while(m_OutputData != null) {
				wait(100);
			}
			m_Planner.planTrajectory(m_FirstWaypoint);
			
			m_Planner.generateTrajectory(m_FirstWaypoint, m_CycleTime);
			m_OutputData = m_Planner.getPlanData();
			m_OutputDataOffset = 0;
			m_OutputElementSize = m_Planner.getPlanDataElementSize();
			m_MoveToPosition = new double[m_OutputElementSize];
			m_MoveDirection = new double[m_OutputElementSize];

			// Seeds the last-sent position with the list's start point, so the first sample's step
			// length is measured from it.
			System.arraycopy(m_FirstWaypoint.m_Position, 0, m_MoveToPosition, 0, m_OutputElementSize);
			scaleBackPosition(m_MoveToPosition);
			
			// Hands the list to the output side and starts an empty list for later segments.
			m_FirstOutputWaypoint = m_FirstWaypoint;
			m_Planner.reset();
			m_PreviousWaypoint = m_FirstWaypoint = null;

			notifyAll();
		}
	}
	
	private void generateArcInterpolationWaypoints_new(Machcode machcode) {
		double[][] points = Machcode.ArcMove.getArcPoints(machcode.getPlane(),
			m_PreviousPosition, machcode.getPosition(), machcode.getCenter(), m_ArcTolerance,
			machcode.m_Type == Machcode.SegmentType.MOVE_ARC_CW);

		double tolerance;
		for(int i=0; i<points.length; i++) {
			if(i == 0 || i == points.length-1) {
				tolerance = machcode.getTolerance();
			} else {
				tolerance = Math.max(m_ArcTolerance, machcode.getTolerance());
			}
			addWaypoint(machcode, machcode.getVelocity(), tolerance, points[i]);
		}
	}
	
	private void generateArcInterpolationWaypoints(double velocity, Machcode machcode) {
		double[][] points = Machcode.ArcMove.getArcPoints(machcode.getPlane(),
			m_PreviousPosition, machcode.getPosition(), machcode.getCenter(), m_ArcTolerance,
			machcode.m_Type == Machcode.SegmentType.MOVE_ARC_CW);

		for(int i=0; i<points.length; i++) {
			addWaypoint(machcode, velocity, machcode.getTolerance(), points[i]);
		}
	}
	
	private void generateLinearInterpolationWaypoints(double velocity, Machcode machcode) {
		addWaypoint(machcode, velocity, machcode.getTolerance(), machcode.getPosition());
	}
	
	private void generateNewPlannerArcInterpolationWaypoints(double velocity, Machcode machcode) {
		if(velocity > m_MaxVelocity) {
			velocity = m_MaxVelocity;
		}
		
		// If this is the first waypoint then start from the previous position
		if(m_PreviousWaypoint == null) {
			m_PreviousWaypoint = new Waypoint(machcode, velocity, velocity, 0.0, scalePosition(m_PreviousPosition));
			m_FirstWaypoint = m_PreviousWaypoint;
		}
		
		double tolerance = machcode.getTolerance();
		double[] point = machcode.getPosition();
		double[] center = machcode.getCenter();
		int plane = machcode.getPlane();
		double[] p1xy = {0.0, 0.0};
		double[] p2xy = {0.0, 0.0};
		VecMath.getXY(plane, p1xy, point);
		VecMath.getXY(plane, p2xy, center);
    	double dx = p1xy[0] - p2xy[0];
    	double dy = p1xy[1] - p2xy[1];
    	// Radius is the distance from the endpoint to the centre in the arc's plane.
    	double radius = Math.sqrt(dx*dx + dy*dy);
		// Limit velocity so the centripetal acceleration stays within bounds
		double maxArcVelocity = Math.sqrt(radius * m_MaxAcceleration);
		
		// Centripetal acceleration is v²/r, so v must not exceed √(r·a). For example, r = 4 and a
		// = 100 give at most 20.
		if(velocity > maxArcVelocity) {
			velocity = maxArcVelocity;
		}
		
		boolean clockWise = (machcode.m_Type == Machcode.SegmentType.MOVE_ARC_CW);
		Waypoint nextWaypoint = new Waypoint(machcode, velocity, velocity, tolerance, clockWise, plane, center, point);
		m_PreviousWaypoint.addWaypoint(nextWaypoint);
		m_PreviousWaypoint = nextWaypoint;
		VecMath.set(m_PreviousPosition, point);
	}

	private void addWaypoint(Machcode machcode, double velocity, double tolerance, double[] point) {
		// Only add a waypoint if at least one coordinate changed
		for(int j=0; j<6; j++) {
			if(point[j] != m_PreviousPosition[j]) {
				if(velocity > m_MaxVelocity) {
					velocity = m_MaxVelocity;
				}
				
				// If this is the first waypoint then start from the previous position
				if(m_PreviousWaypoint == null) {
					// The first real move also creates a start Waypoint at the previous position
					// with tolerance 0.
					m_PreviousWaypoint = new Waypoint(machcode, velocity, velocity, 0.0, scalePosition(m_PreviousPosition));
					m_FirstWaypoint = m_PreviousWaypoint;
				}
				
				// Positions are multiplied by the per-axis scalers before planning.
				Waypoint nextWaypoint = new Waypoint(machcode, velocity, velocity, tolerance, scalePosition(point));
				m_PreviousWaypoint.addWaypoint(nextWaypoint);
				m_PreviousWaypoint = nextWaypoint;
				VecMath.set(m_PreviousPosition, point);
				break;
			}
		}	
	}

	@Override
	public void queueSegment(double velocity, Machcode machcode) throws InterruptedException {
		if(machcode == null) {
			throw new IllegalArgumentException("argument cannot be null");
		}
		// Any type other than MOVE_LINEAR is treated as an arc.
		if(machcode.m_Type == Machcode.SegmentType.MOVE_LINEAR) {
			generateLinearInterpolationWaypoints(velocity, machcode);
		} else {
			if(m_UseNewArcInterpolation) {
				generateNewPlannerArcInterpolationWaypoints(velocity, machcode);
			} else {
				generateArcInterpolationWaypoints(velocity, machcode);
			}
		}
	}

	@Override
	public synchronized void flush() throws InterruptedException {
		flush(null);
	}
	
	@Override
	public synchronized void flush(InterruptFlush interrupt) throws InterruptedException {
		// The callback is kept for the whole flush, so the thread can poll it once per sample.
		m_InterruptFlush = interrupt;
		// When not RUNNING, no new batch is planned, but the wait for the current batch and the
		// pipeline flush still happen.
		if(m_State == PlannerState.RUNNING) {
			performFlush();
		} 
		// wait releases the monitor so the thread can clear m_OutputData; the pipeline is flushed
		// only after every sample was queued or dropped.
		while(m_OutputData != null) {
			wait(100);
		}
		m_MovePipeline.flush();
		m_InterruptFlush = null;
	}
	
	public double[] getCurrentPosition_OBSOLETE() {
		return null;
	}

	@Override
	public Machcode getCurrentMachCode() {
		// Reports the Machcode of the Waypoint after the one being sent; it is null between
		// batches and at the last Waypoint.
		return m_CurrentOutputWaypoint != null && m_CurrentOutputWaypoint.m_Next != null ? m_CurrentOutputWaypoint.m_Next.m_Machcode : null;
	}
	
	public double getRunTime() {
		return m_TotalTime;
	}
	
	double m_TotalTime;
	
	/**
	 * Per-axis factors: positions are multiplied before planning and divided afterwards. For
	 * example, a scaler of 2 turns 10 into 20 for the planner and back into 10 for the pipeline.
	 */
	private double[] m_VeloScalers = new double[] {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
	private void scaleBackPosition(double[] pos) {
		for(int i=0; i<6; i++) {
			pos[i] /= m_VeloScalers[i];
		}
	}
	
	private double[] scalePosition(double[] pos) {
		double[] newp = new double[6];
		for(int i=0; i<6; i++) {
			newp[i] = pos[i] * m_VeloScalers[i];
		}
		return newp;
	}

	@Override
	public void setScalers(double[] vx) {
		// vx needs at least six values, and only the first six are used.
		System.arraycopy(vx, 0, m_VeloScalers, 0, m_VeloScalers.length);
	}

	private void outputPlanData() throws InterruptedException {
		double[] data = null;
		Waypoint queuedWaypoint = null;

		// Allow multi-processors to see changes made to m_OutputData on 'Main' thread
		synchronized(this) {
			// The batch is taken under the lock but sent outside it; with no batch, the thread
			// waits up to 100 ms.
			if(m_OutputData != null) {
				data = m_OutputData;
				m_OutputDataOffset = 0;
				queuedWaypoint = m_FirstOutputWaypoint;
			} else {
				wait(100);
			}
		}

		// Transfer the output data to the movement pipeline
		if(data != null) {
			Waypoint waypoint;	

			waypoint = queuedWaypoint;
			int segCount;
			
			forceFlush:
			while(waypoint != null) {
				m_CurrentOutputWaypoint = waypoint;
				// Each Waypoint owns m_GeneratedDataSize samples of m_OutputElementSize values
				// each, read in order from one flat array.
				for(segCount=waypoint.m_GeneratedDataSize; segCount>0; --segCount) {
					// Checked before every sample. When the planner is stopped or the check returns
					// true, the remaining data is dropped and a controlled stop begins.
					if(m_State == PlannerState.STOP || (m_InterruptFlush != null && m_InterruptFlush.interrupt())) {
						initStopping();
						break forceFlush;
					}
					// The previous target is saved before it is overwritten, so the step between
					// the two samples can be measured.
					System.arraycopy(m_MoveToPosition, 0, m_MoveDirection, 0, m_OutputElementSize);
					System.arraycopy(data, m_OutputDataOffset, m_MoveToPosition, 0, m_OutputElementSize);
					scaleBackPosition(m_MoveToPosition);

					// If the step has zero length, the zero vector is kept rather than divided.
					VecMath.sub(m_MoveDirection, m_MoveDirection, m_MoveToPosition);
					double lengthPerMove = VecMath.length(m_MoveDirection);
					if(lengthPerMove > 0) {
						VecMath.scale(m_MoveDirection, m_MoveDirection, 1.0 / lengthPerMove);
					}

					m_MovePipeline.queueMove(m_CurrentOutputWaypoint.m_Machcode, m_MoveToPosition);

					// Speed is step length over cycle time: 0.05 in 0.001 s gives 50 units/s. Only
					// moving samples add to the run time.
					m_Velocity = lengthPerMove / m_CycleTime;
					m_OutputDataOffset += m_OutputElementSize;
					if(m_Velocity > 0) {
						m_TotalTime += m_CycleTime;
					}

				}
				waypoint = waypoint.m_Next;
				m_CurrentOutputWaypoint = null;
			}

			// Indicate that data has been used
			synchronized(this) {
				// Runs after a full send or after a break, so waiters in flush and performFlush
				// can continue.
				m_OutputData = null;
				m_FirstOutputWaypoint = null;
				notifyAll();
			}
		}
	}
	
	private synchronized void initStopping() {
		// A direction needs the last sample sent and the next unsent one, so at least two samples
		// must have been read; otherwise, for example on a stop with no batch, it goes straight to
		// STOPPED.
		if(m_OutputData != null && m_OutputDataOffset > m_OutputElementSize) {
			// m_MoveToPosition becomes the last sample sent, and the direction is taken toward the
			// next unsent one, both in machine units.
			System.arraycopy(m_OutputData, (m_OutputDataOffset - m_OutputElementSize), m_MoveToPosition, 0, m_OutputElementSize);
			scaleBackPosition(m_MoveToPosition);
			System.arraycopy(m_OutputData, m_OutputDataOffset, m_MoveDirection, 0, m_OutputElementSize);
			scaleBackPosition(m_MoveDirection);
			VecMath.sub(m_MoveDirection, m_MoveDirection, m_MoveToPosition);
			double lengthPerMove = VecMath.length(m_MoveDirection);
			if(lengthPerMove > 0) {
				VecMath.scale(m_MoveDirection, m_MoveDirection, 1.0 / lengthPerMove);
			}
			m_Velocity = lengthPerMove / m_CycleTime;
			m_State = PlannerState.STOPPING;
		} else {
			m_State = PlannerState.STOPPED;
			m_OutputData = null;
			notifyAll();
		}
	}
	
	private void slowdownToStop() throws InterruptedException {
		// Lowers speed by a·dt each cycle. For example, 50 units/s with a = 1000 and dt = 0.001
		// drops by 1 per cycle and stops after 50 cycles; each step is queued with a null
		// Machcode.
		m_Velocity -= m_MaxAcceleration * m_CycleTime;
		if(m_Velocity > 0) {
			double distance = m_Velocity * m_CycleTime;
			VecMath.addscale(m_MoveToPosition, m_MoveToPosition, m_MoveDirection, distance);
			m_MovePipeline.queueMove(null, m_MoveToPosition);
		} else {
			synchronized(this) {
				m_State = PlannerState.STOPPED;
				m_OutputData = null;
				notifyAll();
			}
		}
	}
	
	private void backgroundRun() {
		// The loop never exits. Errors are printed and stop the planner at once, so a batch that
		// failed is not sent again from its start.
		while(true) {
			try {
				// The volatile m_State is read once per pass, and each handler does at most one
				// batch or one deceleration step.
				switch(m_State) {
				case RUNNING:
					outputPlanData();
					break;
				case STOP:
					initStopping();
					break;
				case STOPPED:
					synchronized(this) {
						wait(100);
					}
					break;
				case STOPPING:
					slowdownToStop();
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				synchronized(this) {
					m_State = PlannerState.STOPPED;
					m_OutputData = null;
					notifyAll();
				}
			}
		}
	}

	@Override
	public void setCapture(CaptureMove move) {
		m_Planner.setCapture(move);
	}
}
