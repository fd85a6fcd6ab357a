/*
 * Connects one USB HID pendant to the machine controller and turns its button actions into machine
 * commands. The constructor opens the device and keeps a DRO number format in step with the
 * machine's format variable. It also routes input reports to onInputReport and starts two threads,
 * one of which polls handleWheel every 10 ms. Report parsing, wheel reading and DRO updating are
 * empty here, and a subclass can override them. The onMpg handlers act on the shared selected
 * axis, step multiplier and current tool parameter. Device removal unregisters the pendant and
 * sets m_Device to null, which ends the wheel thread.
 */
package obladex.pendant;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;

import obladex.Main;
import obladex.ShortcutManager;
import obladex.ToolSetupPanel;
import obladex.WorkOffsetPanel;
import obladex.gcode.MachState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;

import motorcontrol.MachController;

import printf.Printf;

import purejavahidapi.DeviceRemovalListener;
import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

public class Pendant {
	
	/**
	 * Maps HID key codes to button names. It is filled through init, and a second init for the
	 * same key code replaces the earlier name.
	 */
	protected Hashtable<Integer, String> m_ButtonMapping = new Hashtable<Integer, String>();
	
	protected Main m_Main;
	protected volatile MachController m_MachController;
	protected MotorController m_MotorController;
	protected ShortcutManager m_ShortcutManager;
	protected DecimalFormat m_DroFormatter;
	
	/**
	 * Volatile because the wheel thread reads it as its loop condition while removePendant sets it
	 * to null.
	 */
	protected volatile HidDevice m_Device;
	protected MachState m_MachState;
	
	// Selected axis
	protected volatile int m_Axis = -1;		
	
	// Step size multiplier
	protected volatile int m_StepMultiplier = 3;

	// Keypad state
	protected volatile int m_KeyPressed = 0;
	protected volatile int m_KeyPressCount = 0;
	
	private Thread m_UpdateDrosThread;
	private Thread m_UpdateWheelJogThread;
	private Observer m_DroFormatObserver;
	
	public Pendant(Main main, HidDeviceInfo hidDeviceInfo) throws Exception {
		m_Device = PureJavaHidApi.openDevice(hidDeviceInfo);
		
		m_Main = main;
		m_MachController = m_Main.m_MachController;
		m_ShortcutManager = Main.m_ShortCutManager;
		
		m_MachState = m_MachController.getMachState();
		m_MotorController = m_MachController.getMotorController();
		
		// Rebuild the DRO number format whenever the format variable changes
		m_Main.m_MachController.m_MachState.getDroFormatVariable().addObserver(m_DroFormatObserver = (v) -> {
			// The decimal separator is forced to '.', so DRO text does not change with the system
			// locale; the pattern is the variable's value as text.
			SimpleVariable var = (SimpleVariable) v;
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			m_DroFormatter = new DecimalFormat(var.getValue().toString(), dfs);		
		});
			
		// Unplugging the device runs removePendant, which also ends the wheel polling loop.
		m_Device.setDeviceRemovalListener(new DeviceRemovalListener() {
			@Override
			public void onDeviceRemoval(HidDevice source) {
				removePendant();
			}
		});

		// Pass input report to virtual interface
		m_Device.setInputReportListener((source, reportID, reportData, length) -> onInputReport(source, reportID, reportData, length));

		// Start poller to update DROs
		m_UpdateDrosThread = new Thread(() -> runOnBackgroundUpdateDros());
		
		// Start wheel input processing thread
		m_UpdateWheelJogThread = new Thread(() -> runOnBackgroundUpdateWheelJog());
		
		// The wheel thread tests m_Device at once, so both threads start only after the device is
		// open and every listener is set.
		m_UpdateDrosThread.start();
		m_UpdateWheelJogThread.start();
	}
	
	protected void init(String button, int keyCode) {
		m_ButtonMapping.put(keyCode, button);
	}
	
	protected void removePendant() {
		Printf.println("Pendant removed");
		
		// Unregister this Pendant from PendantManager
		m_Main.m_PendantManager.removePendant(m_Device.getHidDeviceInfo());
		// Detaching the observer keeps later format changes from reaching this pendant's
		// formatter.
		m_Main.m_MachController.m_MachState.getDroFormatVariable().removeObserver(m_DroFormatObserver);
		
		// Close device
		try {
			// A failing close is only printed; m_Device is still set to null below, so the wheel
			// thread stops either way.
			m_Device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_Device = null;
	}
	
	protected void onInputReport(HidDevice source, byte reportID, byte[] reportData, int length) {
		
	}
	
	// Wheel jogging is polled on a separate thread until the device is removed
	protected void runOnBackgroundUpdateWheelJog() {
		// Every exception, including InterruptedException from sleep, is printed and the loop goes
		// on, so the loop ends only when m_Device becomes null.
		while (m_Device != null) {
			try {
				Thread.sleep(10);

				handleWheel();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void handleWheel() {
		
	}
	
	protected byte[] m_OldFeatureReportData = null;
	protected void runOnBackgroundUpdateDros() {

		
	}
	
	//----------------------------------------------------------------
	
	// Button Handlers	
	public void onMpgZERO() {
		m_Main.m_MainWindow.tryToZeroAxis(m_Axis);
	}

	public void onMpgNextStepMultiplier() {
		// Cycles 3, 2, 1, 0 and then back to 3 with a beep. For example, four presses starting
		// from 3 give 2, 1, 0 and then 3.
		if (m_StepMultiplier > 0) {
			m_StepMultiplier--;
		} else {
			UWKit.beep();
			m_StepMultiplier = 3;
		}
	}

	public void onMpgResetStepMultiplier() {
		UWKit.beep();
		m_StepMultiplier = 3;
	}

	public void onMpgProbeOrigin() {
		// XY axis only
		if(m_Axis < 0) {
			// An m_Axis of -1 means no axis is selected.
			m_Main.m_MainWindow.setButtonErrorAndBeep("No axis selected");
			return;
		}
		// Only axes 0 and 1 pass this check; 2 and above are rejected with a message.
		if(m_Axis > 1) {
			m_Main.m_MainWindow.setButtonErrorAndBeep("Set Origin only available for X and Y axis");
			return;
		}

		// Passes the selected axis, 1, and the negated PROBE_CALIB_NEG_OFFSET for that axis to the
		// probe script.
		WorkOffsetPanel.runWorkOffsetProbeScript(m_Main, m_Axis, 1, -m_Main.m_MachController.getMachState().getParamDouble(MachParam.PROBE_CALIB_NEG_OFFSET, m_Axis));
	}

	public void onMpgProbeZ(boolean autoTool) {
		// Z axis
		if(autoTool) {
			// With autoTool the tool setter script runs; otherwise axis 2 is probed with -1 and
			// the Z gage height.
			ToolSetupPanel.runAutoToolSetterScript(m_Main);
		} else {
			WorkOffsetPanel.runWorkOffsetProbeScript(m_Main, 2, -1, m_Main.m_MachController.getMachState().getParamDouble(MachParam.Z_GAGE_HEIGHT));
		}
	}

	public void onMpgHome(boolean override) {
		// Homes each enabled axis when it is the selected one, when no axis is selected (-1), or
		// when override is set, so override covers every enabled axis.
		for (int i = 0; i < MachState.NUM_AXES; i++) {
			if (m_Main.m_MachController.m_MachState.isAxisEnabled(i)) {
				if (i == m_Axis || m_Axis == -1 || override) {
					try {
						double pos = Main.m_Main.m_MachController.m_MachState
							.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, i);
						// Home offset in steps: 0.5 is added before the int cast truncates. For
						// example, 10.006 × 100 = 1000.6, plus 0.5 gives 1001.1, which becomes
						// 1001.
						int steps = (int) (pos * Main.m_Main.m_MachController.m_MachState
							.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i) + 0.5);
						
						// A negative home polarity only sets the axis position to that step count;
						// any other value starts a homing move.
						if (Main.m_Main.m_MachController.getMachState()
							.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, i) < 0) {
							Main.m_Main.m_MachController.resetPosition(i, steps);
						} else {
							Main.m_Main.m_MachController.startHoming(i, steps);
						}
					} catch (IllegalArgumentException e) {
						Main.m_Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Main.m_Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + e.getClass().getSimpleName() + " press F12 for console");
					}
				}
			}
		}
	}

	public void onMpgEdge() {
		// XYZ axis
		if(m_Axis == 0 || m_Axis == 1) {
			// For X or Y the offset is half the probe diameter, negated, passed with 1; for Z it
			// is the gage height, passed with -1.
			WorkOffsetPanel.setWorkOffset(m_Main, m_Axis, 1, -0.5 * m_MachState.getParamDouble(MachParam.PROBE_DIAMETER));
		} else if (m_Axis == 2) {
			WorkOffsetPanel.setWorkOffset(m_Main, 2, -1, m_MachState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
		} else {
			m_Main.m_MainWindow.setButtonErrorAndBeep("No axis selected");
		}
	}

	public void onMpgNextTool(boolean bypass_action) {
		int toolIndex = m_MachState.getParamInt(MachParam.CURRENT_TOOL);
		
		// Next tool or reset to tool 1
		if (bypass_action) {
			// bypass_action resets to tool 1; otherwise the tool goes up by one and wraps from 255
			// to 1. Ending on tool 1 by either path beeps.
			toolIndex = 1;
		} else if (++toolIndex > 255) {
			toolIndex = 1;
		}

		if (toolIndex == 1) {
			UWKit.beep();
		}
		
		m_MachState.setParam(MachParam.CURRENT_TOOL, toolIndex);
	}
}
