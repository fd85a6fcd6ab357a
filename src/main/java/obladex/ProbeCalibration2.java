/*
 * Runs a probe calibration as a chain of small G-code scripts. Each executeNextStep call runs the
 * step in m_NextStep and advances it, and the script's completion callback schedules the next
 * call. Four passes of four probes fill m_ProbeRes: a rough and a re-centred pass at 0°, then the
 * same at 180° after a confirm dialog. The last step turns the results into size and offset values
 * and stores them as calibration parameters. Setting m_NextStep to 99 ends the chain, because that
 * step matches no case and runs no script.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

public class ProbeCalibration2 {
	static final String NOP = ";\n";
	/**
	 * Indices 0-3 hold the rough 0° pass, 4-7 the re-centred 0° pass, 8-11 the rough 180° pass and
	 * 12-15 the re-centred 180° pass, each as -X, +X, -Y, +Y contacts.
	 */
	double[] m_ProbeRes  = new double[16];
	int      m_ResIdx;
	int      m_CalibrationStep;
	/**
	 * Counts visits to step 5 and so selects which pass boundary is handled.
	 */
	int      m_CalibLoop;
	int      m_Axis;
	double[] m_StartPos;
	double   m_CalibGageSize;
	boolean  m_ProbeAt180;
	boolean  m_Capture;
	int      m_NextStep;

	public void startCalibration(Main main, double calibGageSize) {
		m_CalibLoop = 0;
		m_ProbeAt180 = false;
		m_ResIdx = 0;
		main.m_MachController.syncMachStateWithMotorPositions();
		m_StartPos = main.m_MachController.m_MachState.getAxisPos();
		m_CalibGageSize = calibGageSize;
		m_Capture = false;
		m_NextStep = 1;
		System.out.println("SHOW DIALOG 1");
		UWKit.showConfirmDialog("Probe Calibration", "Confirm Probe Calibration?<br><br>Pressing 'Yes' will start the calibration.", "Yes", null, "Cancel", (options) -> {
			if (options == DialogCallback.DialogOptions.YES) {
				MachState machState = main.m_MachController.getMachState();
				int offset = machState.getWorkOffsetBaseIndex();

				machState.setParam(offset + 19, 0);
				machState.setParam(offset + 0, 0);
				machState.setParam(offset + 1, 0);
				
				// Simulation starts at step -1, which first moves to a fixed spot and sets the
				// gage size to 20.
				if ( ConnectionState.SIMULATION == main.m_MachController.getConnectionState() ) {
					m_NextStep = -1;
				} else {
					m_NextStep = 0;
				}
				executeNextStep(main);
			}
		});
	}

	/**
	 * 
	 * @param main
	 */
	private void executeNextStep(Main main) {
		String out = "";
		String feedRate = "F60";
		MachState machState = main.m_MachController.getMachState();
		// The probe travel in each direction comes from this parameter, not from m_CalibGageSize.
		double probeOffset = machState.getParamDouble(MachParam.CALIB_GAZE_SIZE);
		double cx = m_StartPos[0];
		double cy = m_StartPos[1];

		// Post-increment: this call runs the current step, and the next call runs the following
		// one unless a case overrides m_NextStep.
		switch (m_NextStep++) {
		case -1:
			// simulation: move to a fixed position above the gage
			out += "G0 Z15 \n";
			out += "G0 X39.0 Y28.0\n";
			out += "G0 Z5";
			m_CalibGageSize = 20.0;
			break;
		case 0:
			System.out.println("CLOSE DIALOG 1");
			UWKit.closeDialog();
			main.m_MachController.syncMachStateWithMotorPositions();
			m_StartPos = main.m_MachController.m_MachState.getAxisPos();
			main.m_MachController.m_MotorController.m_Simulator.m_ProbeSimulator.setProbeOrienation(m_ProbeAt180);
			String orientation = m_ProbeAt180 ? "180\u00b0" : "0\u00b0";
			System.out.println("SHOW DIALOG 3");
			UWKit.showConfirmDialog("Probe Calibration", "Confirm that the probe is in " + orientation
					+ " orientation?<br><br>Pressing 'Yes' will start the calibration.", "Yes", null, "Cancel", (options) -> {
				if (options == DialogCallback.DialogOptions.YES) {
					executeNextStep(main);
					System.out.println("SHOW DIALOG 3");
					UWKit.showInformationDialog("Probe Calibration", "Calibration in progress.<br><br>Press Cancel to STOP", null, null, "Cancel", (cancelOption) -> {
						// Cancel makes the chain stop at its next callback and halts the running
						// cycle.
						m_NextStep = 99;
						main.m_MachController.stopCycle();
					});
				}
			});
			break;
		case 1:
			out += ";case 1\n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			// Probes toward -X by at most probeOffset at F60, then returns to the centre;
			// m_Capture makes the callback store the contact.
			out += feedRate + " G31 X" + (cx - probeOffset) + " \n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			m_Capture = true;
			break;
		case 2:
			out += ";case 2\n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			out += feedRate + " G31 X" + (cx + probeOffset) + " \n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			m_Capture = true;
			break;
		case 3:
			out += ";case 3\n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			out += feedRate + " G31 Y" + (cy - probeOffset) + " \n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			m_Capture = true;
			break;
		case 4:
			out += ";case 4\n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			out += feedRate + " G31 Y" + (cy + probeOffset) + " \n";
			out += "G0 X"+ cx + " Y" +cy + " \n";
			m_Capture = true;
			break;
		case 5:
			switch (m_CalibLoop++) {
			case 0:
				// 0deg probe is done, probe again from the found center
				m_StartPos[0] = (m_ProbeRes[0] + m_ProbeRes[1]) / 2;
				m_StartPos[1] = (m_ProbeRes[2] + m_ProbeRes[3]) / 2;
				System.out.printf("center %f %f\n", m_StartPos[0], m_StartPos[1]);
				m_NextStep = 1;
				// A no-op script still runs so that its completion callback carries the chain on
				// to step 1.
				out = NOP;
				break;
			case 1:
				// change the probe state to 180° probe
				m_ProbeAt180 = true;
				m_NextStep = 0;
				out = NOP;
				break;
			case 2:
				// 180deg probe is done, probe again from the found center
				m_StartPos[0] = (m_ProbeRes[8] + m_ProbeRes[9]) / 2;
				m_StartPos[1] = (m_ProbeRes[10] + m_ProbeRes[11]) / 2;
				System.out.printf("center %f %f\n", m_StartPos[0], m_StartPos[1]);
				m_NextStep = 1;
				out = NOP;
				break;
			case 3:
				// close popup
				UWKit.closeDialog();

				for (int i = 0; i < m_ProbeRes.length; i += 2)
					System.out.printf("r[%d] = %1.3f r[%d] = %1.3f\n", i, m_ProbeRes[i], i + 1, m_ProbeRes[i + 1]);
				double xsize = 0;
				double ysize = 0;
				// Visits i = 0 and 8, so each size uses a re-centred pass: the gage minus the -X
				// to +X span, then averaged. Example: gage 20 with contacts at 10.0 and 28.0 gives
				// 2.0.
				for (int i = 0; i < m_ProbeRes.length; i += (2 + 2 + 2 + 2)) {
					xsize += m_CalibGageSize - (m_ProbeRes[i + 5] - m_ProbeRes[i + 4]);
					ysize += m_CalibGageSize - (m_ProbeRes[i + 7] - m_ProbeRes[i + 6]);
					System.out.printf("xsize=%f ", m_CalibGageSize - (m_ProbeRes[i + 5] - m_ProbeRes[i + 4]));
					System.out.printf("ysize=%f \n", m_CalibGageSize - (m_ProbeRes[i + 7] - m_ProbeRes[i + 6]));
				}
				xsize *= 0.5;
				ysize *= 0.5;
				double xoff = 0;
				double yoff = 0;
				for (int i = 0; i < 2; i++) {
					// Half the shift of each X or Y contact between the 180° and 0° re-centred
					// passes, averaged over both sides.
					xoff += ((m_ProbeRes[4 + 8+i] - m_ProbeRes[4+i]) * 0.5);
					yoff += ((m_ProbeRes[6 + 8+i] - m_ProbeRes[6+i]) * 0.5);
					System.out.printf("xoffs=%f ", (m_ProbeRes[4+8+i] - m_ProbeRes[4+i])*0.5);
					System.out.printf("yoffs=%f \n", (m_ProbeRes[6+8+i] - m_ProbeRes[6+i])*0.5);
				}
				xoff *= 0.5;
				yoff *= 0.5;

				System.out.printf("PROBE SIZE   X=%1.3f    Y=%1.3f\n",xsize,ysize);
				System.out.printf("PROBE OFFSET X=%1.3f    Y=%1.3f\n",xoff,yoff);

				// Example: xsize 2.0 and xoff 0.1 give a positive offset of 1.1 and a negative
				// offset of 0.9.
				double posOffsetX = xsize / 2.0 + xoff;
				double posOffsetY = ysize / 2.0 + yoff;
				double negOffsetX = xsize / 2.0 - xoff;
				double negOffsetY = ysize / 2.0 - yoff;

				System.out.println("PROBE_CALIB_NEG_OFFSET (x) " + negOffsetX);
				System.out.println("PROBE_CALIB_NEG_OFFSET (y) " + negOffsetY);
				System.out.println("PROBE_CALIB_POS_OFFSET (x) " + posOffsetX);
				System.out.println("PROBE_CALIB_POS_OFFSET (y) " + posOffsetY);

				machState.setParam(MachParam.PROBE_CALIB_NEG_OFFSET, 0, negOffsetX);
				machState.setParam(MachParam.PROBE_CALIB_NEG_OFFSET, 1, negOffsetY);
				machState.setParam(MachParam.PROBE_CALIB_POS_OFFSET, 0, posOffsetX);
				machState.setParam(MachParam.PROBE_CALIB_POS_OFFSET, 1, posOffsetY);

				m_NextStep = 99; // stop
				UWKit.showInformationDialog("Probe Calibration", "Probe calibration completed!", "OK", null, null, null);
				break;
			}
		    break;
		}

		// Steps that build no script, such as 0 and 99, stop here; for step 0, the dialog callback
		// continues the chain.
		if( !out.isEmpty() ) {
			out += "M2 \n";
			System.out.println("m_NextStep "+m_NextStep +" m_CalibLoop=" + m_CalibLoop + " script=\n" + out);
			Main.m_MainWindow.execute(out, error -> {
				try {
					if (error == null) {
						if (m_Capture) {
							double[] pos = main.m_MachController.getProbedPosition();
							if (pos == null) {
								System.err.println("Probing script failed!");
							} else {
								// Each pair of results alternates between X and Y: indices 0-1 use
								// pos[0], 2-3 use pos[1], 4-5 use pos[0], and so on.
								m_ProbeRes[m_ResIdx] = pos[(m_ResIdx / 2) % 2];
							}
							System.out.printf("m_ProbeRes[%d] = %f\n", m_ResIdx, m_ProbeRes[m_ResIdx]);
							// Advances even when no position was returned, so later results stay
							// in their slots.
							m_ResIdx++;
							m_Capture = false;
						}
					} else {
						System.out.println("Error "+error);
						UWKit.showInformationDialog("Probe Calibration", "Probe calibration failed!", "OK", null, null, null);
						// A failed script ends the chain; the scheduled call below then runs step
						// 99, which does nothing.
						m_NextStep = 99;
					}
					// Scheduled on the event thread rather than called directly, so the next step,
					// which may show dialogs, runs outside this callback.
					UWKit.scheduleInEDT(() -> executeNextStep(main));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
	}
}
