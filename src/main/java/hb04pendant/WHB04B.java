package hb04pendant;

import obladex.Main;

import purejavahidapi.HidDeviceInfo;

/**
 * The WHB04B wireless MPG pendant (10CE:EB93). It works as the HB04 with these differences.
 * <p>
 * Input report 0x04, bytes after the report ID: 0 = random, 1 = first key code, 2 = second key
 * code, 3 = step knob (0x0D..0x10 = 0.001, 0.01, 0.1, 1 user units per count; other positions
 * keep the step), 4 = axis selector, 5 = wheel counts (signed), 6 = checksum. Its keys are
 * BUTTONS.
 * <p>
 * DROs: a block of 21 bytes in 7-byte feature reports 0x06: 0xFE 0xFD 0x01, a flags byte (bit 7
 * set when the selector is on A, B or C and those axes are shown), three work coordinates (X Y Z,
 * or A B C), feed rate and spindle speed, as for the HB04, and one byte of padding.
 */
public class WHB04B extends WHB04 {

	private static final int STEP_KNOB_0_001 = 0x0D;

	private static final String[] BUTTONS = { "RESET", "STOP", "START/PAUSE", "FEED+", "FEED-", "SPINDLE+",
			"SPINDLE-", "M-HOME", "SAFE-Z", "W-HOME", "S-ON/OFF", "FN", "PROBE-Z", "CONTINUOUS", "STEP", "MACRO-10" };

	public WHB04B(Main main, HidDeviceInfo hidDeviceInfo) throws Exception {
		super(main, hidDeviceInfo, BUTTONS);
	}

	@Override
	protected void decode(byte[] data) {
		int step = (data[3] & 0xFF) - STEP_KNOB_0_001;
		if (step >= 0 && step <= 3) {
			m_StepMultiplier = 3 - step;
		}
		onKeys(data[1] & 0xFF, data[2] & 0xFF);
		onAxisAndWheel(data[4] & 0xFF, data[5]);
	}

	@Override
	protected byte[] droBlock() throws Exception {
		byte[] b = new byte[21];
		b[0] = (byte) 0xFE;
		b[1] = (byte) 0xFD;
		b[2] = 0x01;
		int first = m_Axis >= 3 ? 3 : 0;
		b[3] = (byte) (first == 3 ? 0x80 : 0);
		double[] local = m_MachState.axisToLocal(axisPosition());
		for (int i = 0; i < 3; i++) {
			putCoordinate(b, 4 + 4 * i, shown(local[first + i]));
		}
		putUInt16(b, 16, feedRate());
		putUInt16(b, 18, spindleSpeed());
		return b;
	}
}
