package hb04pendant;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.UWKit;

import obladex.Main;
import obladex.PendantActions;
import obladex.ShortcutManager;
import obladex.pendant.Pendant;

import java.util.Arrays;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;

/**
 * The HB04 wireless MPG pendant (10CE:EB70).
 * <p>
 * Input report 0x04, bytes after the report ID: 0 = first key code, 1 = second key code (held
 * together with the first, e.g. Fn), 2 = axis selector (0x11..0x16 = X..C, anything else = off),
 * 3 = wheel counts since the last report (signed). Key codes 1, 2, ... are the buttons of
 * BUTTONS; a button goes to the ShortcutManager as "MPG name", or "FN MPG name" with Fn held,
 * and runs its PendantActions function when no shortcut claims it. STEP+ steps the wheel's step
 * size 0.001, 0.01, 0.1, 1 (user units per count).
 * <p>
 * DROs: a block of 35 bytes goes out in 7-byte feature reports 0x06 whenever it changes: 0xFE
 * 0xFD 0x0C, work X Y Z and machine X Y Z (4 bytes each: 16-bit integer part, 16-bit fraction
 * in 1/10000 with bit 15 set for negative values, little endian), feed override in %, spindle
 * speed in rpm, feed rate in user units per minute (16 bits each), the step multiplier (3 =
 * 0.001 .. 0 = 1), zero padding.
 */
public class WHB04 extends Pendant {

	private static final byte INPUT_REPORT_ID = 0x04;
	private static final byte DRO_REPORT_ID = 0x06;
	private static final int DRO_CHUNK = 7;
	private static final int KEY_FN = 0x0C;

	private static final String[] BUTTONS = { "RESET", "STOP", "START/PAUSE", "FEED+", "FEED-", "SPINDLE+",
			"SPINDLE-", "M-HOME", "SAFE-Z", "W-HOME", "S-ON/OFF", "FN", "PROBE-Z", "STEP+", "ZERO", "EDGE",
			"PROBE ORIGIN", "TOOL" };

	// Wheel counts received and not yet jogged
	private int m_WheelCounts;
	// Motor position the wheel jog heads for, with the fraction of a step that is not moved yet
	private double m_WheelTarget;

	public WHB04(Main main, HidDeviceInfo hidDeviceInfo) throws Exception {
		this(main, hidDeviceInfo, BUTTONS);
	}

	/**
	 * Maps key code i+1 to "MPG " + buttons[i].
	 */
	protected WHB04(Main main, HidDeviceInfo hidDeviceInfo, String[] buttons) throws Exception {
		super(main, hidDeviceInfo);
		for (int i = 0; i < buttons.length; i++) {
			init("MPG " + buttons[i], i + 1);
		}
	}

	@Override
	protected void onInputReport(HidDevice source, byte reportID, byte[] reportData, int length) {
		if (reportID == INPUT_REPORT_ID) {
			decode(reportData);
		}
	}

	/**
	 * Decodes the bytes of an input report after its ID.
	 */
	protected void decode(byte[] data) {
		onKeys(data[0] & 0xFF, data[1] & 0xFF);
		onAxisAndWheel(data[2] & 0xFF, data[3]);
	}

	/**
	 * Sends a release for the key that was down and a press for the key now down. Fn alone
	 * sends nothing; it turns the name of the other key into "FN MPG name".
	 */
	protected void onKeys(int key1, int key2) {
		boolean fn = key1 == KEY_FN || key2 == KEY_FN;
		int key = key1 == KEY_FN ? key2 : key1;
		int keyPressed = key == 0 ? 0 : key | (fn ? 0x100 : 0);
		if (keyPressed == m_KeyPressed) {
			return;
		}
		if (m_KeyPressed != 0) {
			dispatch(m_KeyPressed, ShortcutManager.Press.RELEASED);
		}
		m_KeyPressed = keyPressed;
		if (keyPressed != 0) {
			dispatch(keyPressed, ShortcutManager.Press.PRESSED);
		}
	}

	private void dispatch(int key, ShortcutManager.Press press) {
		String name = m_ButtonMapping.get(key & 0xFF);
		if (name == null) {
			return;
		}
		String shortcut = ((key & 0x100) != 0 ? "FN " : "") + name;
		UWKit.scheduleInEDT(() -> {
			if (!m_ShortcutManager.dispatchShortcutEvent(this, press, shortcut) && press == ShortcutManager.Press.PRESSED) {
				PendantActions.perform(this, shortcut);
			}
		});
	}

	/**
	 * Selects the axis from the selector code and adds the wheel counts for handleWheel.
	 */
	protected void onAxisAndWheel(int axisCode, int counts) {
		m_Axis = axisCode >= 0x11 && axisCode <= 0x16 ? axisCode - 0x11 : -1;
		synchronized (this) {
			m_WheelCounts += counts;
		}
	}

	/**
	 * Moves the selected axis by the counts received, step size times the step multiplier per
	 * count, through the motor controller's MPG target.
	 */
	@Override
	protected void handleWheel() {
		int counts;
		synchronized (this) {
			counts = m_WheelCounts;
			m_WheelCounts = 0;
		}
		int axis = m_Axis;
		if (counts == 0 || axis < 0 || !m_MachController.isConnected()) {
			return;
		}
		int motor = m_MachController.motorFromAxis(axis);
		if (motor < 0) {
			return;
		}
		if (!m_MotorController.isInMpgMode(motor)) {
			// the motor stopped at the last target or was moved otherwise: start from where it is,
			// keeping the fraction of a step that the last counts left
			m_WheelTarget += m_MotorController.getMotorPosition()[motor] - Math.round(m_WheelTarget);
		}
		double step = Math.pow(10, -m_StepMultiplier) * m_MachState.getParamDouble(MachParam.UNIT_SIZE);
		m_WheelTarget += counts * step * m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
		m_MotorController.setMpgTarget(motor, (int) Math.round(m_WheelTarget), Integer.MAX_VALUE);
	}

	/**
	 * Sends the DRO block every 100 ms when it has changed, until the pendant is removed.
	 */
	@Override
	protected void runOnBackgroundUpdateDros() {
		HidDevice device;
		while ((device = m_Device) != null) {
			try {
				Thread.sleep(100);
				byte[] data = droBlock();
				if (!Arrays.equals(data, m_OldFeatureReportData)) {
					for (int i = 0; i < data.length; i += DRO_CHUNK) {
						device.setFeatureReport(DRO_REPORT_ID, Arrays.copyOfRange(data, i, i + DRO_CHUNK), DRO_CHUNK);
					}
					m_OldFeatureReportData = data;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The DRO block; its length is a multiple of DRO_CHUNK.
	 */
	protected byte[] droBlock() throws Exception {
		byte[] b = new byte[35];
		b[0] = (byte) 0xFE;
		b[1] = (byte) 0xFD;
		b[2] = 0x0C;
		double[] axis = axisPosition();
		double[] local = m_MachState.axisToLocal(axis);
		for (int i = 0; i < 3; i++) {
			putCoordinate(b, 3 + 4 * i, shown(local[i]));
			putCoordinate(b, 15 + 4 * i, shown(axis[i]));
		}
		putUInt16(b, 27, m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON) ? 100 * m_MachState.getParamDouble(MachParam.FEED_OVERRIDE) : 100);
		putUInt16(b, 29, spindleSpeed());
		putUInt16(b, 31, feedRate());
		b[33] = (byte) m_StepMultiplier;
		return b;
	}

	protected double[] axisPosition() {
		return m_MachController.axisPositionFromMotorPosition(m_MachController.getMotorPosition());
	}

	/**
	 * A position in mm as the DROs show it: in user units, rounded to the DRO format.
	 */
	protected double shown(double mm) throws Exception {
		return m_DroFormatter.parse(m_DroFormatter.format(mm / m_MachState.getParamDouble(MachParam.UNIT_SIZE))).doubleValue();
	}

	protected double spindleSpeed() {
		return m_MachState.getParamDouble(m_MachState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON) ? MachParam.SPINDLE_OVERRIDE_SPEED : MachParam.SPINDLE_SPEED);
	}

	protected double feedRate() {
		return m_MachState.getParamDouble(MachParam.FEED_RATE) / m_MachState.getParamDouble(MachParam.UNIT_SIZE);
	}

	/**
	 * Writes a coordinate as a 16-bit integer part and a 16-bit fraction in 1/10000 whose bit 15
	 * is the sign, both little endian.
	 */
	protected static void putCoordinate(byte[] b, int offset, double value) {
		long n = Math.round(Math.abs(value) * 10000);
		putUInt16(b, offset, n / 10000);
		int fraction = (int) (n % 10000) | (value < 0 && n != 0 ? 0x8000 : 0);
		b[offset + 2] = (byte) fraction;
		b[offset + 3] = (byte) (fraction >> 8);
	}

	/**
	 * Writes a value rounded to 0..65535, little endian.
	 */
	protected static void putUInt16(byte[] b, int offset, double value) {
		int n = (int) Math.max(0, Math.min(0xFFFF, Math.round(value)));
		b[offset] = (byte) n;
		b[offset + 1] = (byte) (n >> 8);
	}
}
