package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;
import obladex.planner.VecMath;

public class TouchPlate
{
	/**
	 * A script that does nothing but still counts as non-empty, so a skipped step still goes
	 * through execute and its callback and the chain moves on.
	 */
	static final String NOP = ";\n";

	public enum Capture {
		PZ,
		P0,
		P1,
		P2
	}

	private int m_NextStep;
	private double[] m_StartPos;

	private double dX;
	private double dY;
	private double dZ;
	private double dD;
	private double toolDiameter;
	private int ix;
	private int iy;
	private String X;
	private String Y;
	private String Z;

	private double m_ProbedZ;
	private double m_ProbedP0[];
	private double m_ProbedP1[];
	private double m_ProbedP2[];
	private double m_SavedRotation;
	private double m_SavedOffsetX;
	private double m_SavedOffsetY;
	private double m_SavedOffsetZ;

	private double m_NewRotation;

	private boolean m_ProbeZ = true;
	private boolean m_ProbeRot = true;
	private double m_EdgeH = 5,
		   m_EdgeV = 5,
		   m_ToolR = 3;

	enum Corner {
		BOTTOM_LEFT,
		BOTTOM_RIGHT,
		TOP_LEFT,
		TOP_RIGHT,
	}

	private Capture m_Capture;

	public void startTouch(final Main main, final Corner corner)
	{
		m_NextStep = 0;
		if (ConnectionState.SIMULATION == main.m_MachController.getConnectionState()) {
			// Simulation starts one step early with a plain move before the real sequence.
			m_NextStep = -1;
		}

		// Work offsets and rotation are zeroed for the run, so the probed positions come back
		// without the old offset; step 99 puts the saved values back.
		saveWorkOffset(main.m_MachController.getMachState());
		main.m_MachController.syncMachStateWithMotorPositions();
		m_StartPos = main.m_MachController.m_MachState.getAxisPos();

		final MachState state = main.m_MachController.getMachState();

		dZ = state.getParamDouble(MachParam.TOUCH_PLATE_PROBE_Z_DISTANCE);

		dD = state.getParamDouble(MachParam.TOUCH_PLATE_PROBE_ROTATION_DISTANCE);
		if (!state.getParamBoolean(MachParam.TOUCH_PLATE_USE_CURRENT_TOOL)) {
			toolDiameter = state.getParamDouble(MachParam.TOUCH_PLATE_TOOL_DIAMETER);
		}

		double dist = state.getParamDouble(MachParam.TOUCH_PLATE_PROBE_XY_DISTANCE);

		Z = "Z";
		// X and Y hold the axis letters for the moves; ix and iy pick the matching slots in the
		// position arrays, swapped for BOTTOM_RIGHT and TOP_LEFT.
		switch (corner) {
			case BOTTOM_LEFT:
				X = "X";
				Y = "Y";
				dX = dist;
				dY = dist;
				ix = 0;
				iy = 1;
				break;

			case BOTTOM_RIGHT:
				X = "Y";
				Y = "X";
				dX = dist;
				dY = -dist;
				ix = 1;
				iy = 0;
				break;

			case TOP_LEFT:
				X = "Y";
				Y = "X";
				dX = -dist;
				dY = dist;
				ix = 1;
				iy = 0;
				break;

			case TOP_RIGHT:
				X = "X";
				Y = "Y";
				dX = -dist;
				dY = -dist;
				ix = 0;
				iy = 1;
				break;
		}

		// setup edge distances
		m_EdgeH = state.getParamDouble(MachParam.TOUCH_PLATE_HORIZONTAL_EDGE);
		m_EdgeV = state.getParamDouble(MachParam.TOUCH_PLATE_VERTICAL_EDGE);
		m_ToolR = state.getParamDouble(MachParam.TOUCH_PLATE_TOOL_DIAMETER) / 2;
		UWKit.showConfirmDialog("Touch Plate Probing", "Confirm Touch Plate Probin?<br><br>Pressing 'Yes' will start the probing."
				, "Yes", null, "Cancel"
				, options ->
		{
			boolean yes = (options == DialogCallback.DialogOptions.YES);
			if (yes) {
				executeNextStep(main);
				UWKit.showInformationDialog("Touch Plate Probing", "Probing in progress.<br><br>Press Cancel to STOP", null, null, "Cancel"
						, cancelOption ->
						{
							// Cancel jumps the counter to 99; the callback of the stopped script
							// then runs the restore step.
							m_NextStep = 99;
							main.m_MachController.stopCycle();
						});
			} else {
				restoreWorkOffset(state);
			}
		});
	}

	private void saveWorkOffset(MachState state)
	{
		int ofs = state.getWorkOffsetBaseIndex();
		m_SavedRotation = state.getParamDouble(ofs+19);
		m_SavedOffsetX = state.getParamDouble(ofs+0);
		m_SavedOffsetY = state.getParamDouble(ofs+1);
		m_SavedOffsetZ = state.getParamDouble(ofs+2);
		state.setParam(ofs+19, 0);
		state.setParam(ofs+0, 0);
		state.setParam(ofs+1, 0);
		state.setParam(ofs+2, 0);
	}

	private void restoreWorkOffset(MachState state)
	{
		int ofs = state.getWorkOffsetBaseIndex();
		state.setParam(ofs+19, m_SavedRotation);
		state.setParam(ofs+0, m_SavedOffsetX);
		state.setParam(ofs+1, m_SavedOffsetY);
		state.setParam(ofs+2, m_SavedOffsetZ);
	}

	private void executeNextStep(final Main main)
	{
		String script = "";

		final MachState machineState = main.m_MachController.getMachState();

		double sx = m_StartPos[ix];		// get saved pos of X or Y depending on corner arg
		double sy = m_StartPos[iy];
		double sz = m_StartPos[2];

		// Each call runs one step and advances the counter; the script callback schedules the next
		// call, so an empty script ends the chain (steps 5 and 99, and any number past them).
		switch (m_NextStep++) {
			case -1:		// simulation bypass
				script = "G0 X25 Y15 Z15";
				break;

			case 0:
				main.m_MachController.syncMachStateWithMotorPositions();
				m_StartPos = main.m_MachController.m_MachState.getAxisPos();
				sz = m_StartPos[2];

				if (m_ProbeZ) {
					script += "F60 G31" + Z + (sz -dZ ) + "\n";		// probe Z downwards
					script += "G0" + Z + sz + "\n";			// back to start pos
					m_Capture = Capture.PZ;						// capture Z and exit
				} else {
					script = NOP;
				}
				break;

			case 1:
				script += "G0" + X + (sx - dX) + "\n";		// move out by the safety dist
				script += "G0" + Z + (sz - dZ) + "\n";		// lower by the safety dist
				script += "G31" + X + sx + "\n";				// check LEFT long dist
				script += "G0" + X + (sx - dX) + "\n";	    	// back off again the safety dist
				script += "G0" + Z + sz + "\n";				// back to start pos
				script += "G0" + X + sx + "\n";				// back to start pos
				m_Capture = Capture.P0;						// capture 0 and exit
				break;

			case 2:
				script += "G0" + Y + (sy - dY) + "\n";
				script += "G0" + Z + (sz  - dZ) + "\n";
				script += "G31" + Y + sy + "\n";		// BOTTOM long dist
				script += "G0" + Y + (sy - dY) + "\n";
				script += "G0" + Z + sz + "\n";			// back to start pos
				script += "G0" + Y + sy + "\n";			// back to start pos
				m_Capture = Capture.P1;					// capture 1 and exit
				break;

			case 3:
				if (m_ProbeRot) {
					// Moves along the first probed edge by dD so that P1 and P2 are two points on
					// the same edge, which gives its slope.
					script += "G0" + X + (sx + Math.signum(dX) * dD) + "\n";// TOP long dist + some slack
					script += "G0" + Y + (sy - dY) + "\n";
					script += "G0" + Z + (sz - dZ) + "\n";
					script += "G31" + Y + (sy + dY) + "\n";
					script += "G0" + Z + sz + "\n";
					script += "G0" + Y + sy + "\n";
					m_Capture = Capture.P2;				// capture 2 and exit

				} else {
					script = NOP;
				}
				break;

			case 4:
				script += "G0" + X +  sx + "\n";				// back to X0, Y0
				double dx, dy;
				if (m_ProbeRot) {
					dx = m_ProbedP2[ix] - m_ProbedP1[ix];
					dy = m_ProbedP2[iy] - m_ProbedP1[iy];
				} else {
					dx = Math.cos(m_SavedRotation);
					dy = Math.sin(m_SavedRotation);
				}
				// The signs turn the probed edge into the plate's own direction at every corner: with
				// dx = 50 and dy = 0.87 the angle is about 1 degree. With probing off, the saved
				// rotation is reused at the bottom left corner.
				m_NewRotation = Math.atan2(Math.signum(dY) * dy, Math.signum(dX) * dx);
				System.out.println("angle is " + Math.toDegrees(m_NewRotation));

				double invLen = 1 / Math.sqrt(dx * dx + dy * dy);
				double ndx = dx * invLen;
				double ndy = dy * invLen;

				double dh = m_EdgeH;
				double dv = m_EdgeV;

				// edge lines offset inwards by edge distance plus tool size; the origin is their intersection
				double pxl[] = new double[2];
				// dl is the edge direction turned 90 degrees towards the workpiece; with nd = (1, 0) and
				// dX, dY of one sign it is (0, 1).
				double dl[] = new double[] { -ndy * Math.signum(dX * dY), ndx * Math.signum(dX * dY) };
				pxl[0] = m_ProbedP1[ix] + (dh + toolDiameter) * dl[0];
				pxl[1] = m_ProbedP1[iy] + (dh + toolDiameter)* dl[1];

				double pxb[] = new double[2];
				double db[] = new double[] { ndx, ndy };
				pxb[0] = m_ProbedP0[ix] + (dv + toolDiameter) * db[0];
				pxb[1] = m_ProbedP0[iy] + (dv + toolDiameter) * db[1];

				double[] res2= new double[2];
				if (VecMath.lineLineIntersection(res2, pxl, db, pxb, dl)) {
					script += "G0 X" +  res2[ix] + " Y" + res2[iy] + "\n";
				}
				break;

			case 5:						// set work offset
				machineState.setParam(machineState.getWorkOffsetBaseIndex()+19, m_NewRotation);
				main.m_MachController.syncMachStateWithMotorPositions();
				machineState.setWorkOffsetFromLocal(0, 0);
				machineState.setWorkOffsetFromLocal(1, 0);
				// Z offset is the start height minus the probed surface height.
				machineState.setWorkOffsetFromLocal(2, sz - m_ProbedZ);
				UWKit.closeDialog();
				break;

			case 99:
				restoreWorkOffset(main.m_MachController.getMachState());
				UWKit.closeDialog();
				break;

		}
		if (!script.isEmpty()) {
			script += "M2 \n";
			System.out.println( "script\n" + script);

			// The incremental mode is read before each script and written back in its
			// callback.
			final boolean oldIncremental = machineState.getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);	// save incremental mode
			Main.m_MainWindow.execute(script, result ->		// execute script
			{
				main.m_MachController.getMachState().setParam(MachParam.INCREMENTAL_XYZ_MODE, oldIncremental);		// restore incremental mode
				if (null == result) {
					// get captured info
					double[] probedPosition = main.m_MachController.getProbedPosition();
					// m_Capture is cleared after every script, so a NOP step never fills a probe
					// slot.
					if (null == probedPosition && null != m_Capture) {
						System.err.println("Probing script failed!");
					}

					if (null != m_Capture) {
						if (probedPosition == null) {
							System.err.println("Probing script failed!");
						} else {
							switch (m_Capture) {
								case PZ:
									m_ProbedZ = probedPosition[2];
									break;

								case P0:
									m_ProbedP0 = probedPosition;
									break;

								case P1:
									m_ProbedP1 = probedPosition;
									break;

								case P2:
									m_ProbedP2 = probedPosition;
									break;
							}
						}
					}
					m_Capture = null;
				} else {
					// A failed script jumps to the restore step, so the zeroed offsets do not stay
					// in place.
					m_NextStep = 99;
				}
				// The next step runs later on the event thread, not inside the script callback.
				UWKit.scheduleInEDT(() -> executeNextStep(main));
			});
		}
	}
}
