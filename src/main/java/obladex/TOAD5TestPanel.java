/*
 * Builds a hardware test panel for the machine controller. LEDs poll the home, probe, arc-transfer
 * and manual-mode inputs, and toggle buttons are bound to the controller's output override
 * variables and a step/dir test mode. An analog section shows the ADC reading and a DAC field, and
 * a card layout holds one motor test form per axis. Selecting an axis in the combo box writes a
 * shared variable whose observer shows the matching card. Each form edits test parameters, checks
 * the top velocity against a limit taken from the motor step ratio, and asks once for confirmation
 * before starting a test through the machine controller.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

/**
 * Test panel with input indicators, output overrides, analog I/O and a motor test card layout.
*/

public class TOAD5TestPanel {
	static String axis[] = { "X", "Y", "Z", "A", "B" };

	/**
	 * Each input fills one grid row: the LED, polled through getstate, then a label whose wrap
	 * constraint ends the row.
	 */
	private static void addInput(Layout layout, String text, IndicatorLed.GetState getstate) {
		layout.add(new IndicatorLed(IndicatorLed.Color.GREEN, getstate).getWidget(), "");
		layout.add(UWKit.newLabel(text), "h 30, w 100, wrap");
	}

	private static void addADC(Layout layout, Main main) {
		SimpleVariable adc = new SimpleVariable(0);

        UWKit.newTitledLayout("SPEED Input", "filly");

        Canvas[] canvasR = new Canvas[] {null};
        canvasR[0] = UWKit.newCanvas((g, w, h) -> {   // array holder so the lambda can reschedule its own canvas
            // The canvas draws nothing; each paint polls analog input 0 and scales it so a reading
            // of 255 becomes 100.0 and 0 stays 0, then reschedules itself so the value keeps
            // refreshing.
            adc.setValue(main.m_MachController.getMotorController().getAnalogInput(0) * 1000 / 255 / 10.0);
            AnimationScheduler.scheduleRepaint(canvasR[0]);
        });

        layout.add(UWKit.newLabel("ADC:"), "align right");
        // The field is bound to adc, which only changes while the canvas added below is being
        // painted.
        layout.add(UWKit.newTextField(adc, 16.0f, 7, new SimpleVariable("0"), null));
        layout.add(canvasR[0], "width 1:1:1,height 30:1:1,wrap");
    }

	/**
	 * The field is bound to the given variable, so edits write straight to it; here it is the
	 * spindle speed override.
	 */
	private static void addDAC(Layout layout, SimpleVariable dac) {
        layout.add(UWKit.newLabel("DAC:"), "align right");
        layout.add(UWKit.newTextField(dac, 16.0f, 7, new SimpleVariable("0"), null), "h 30");
    }

	/**
	 * Failures from startTest are reported on the main window with a beep rather than thrown, so
	 * the button action always returns normally.
	 */
	private static void testMotor(Main main, int axis, double steps) {
        try {
            main.m_MachController.startTest(axis, steps);
        } catch (Exception e) {
            Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
        }
    }

	private static Layout createTestPane(Main main, final int axis) {
        // A one-element array lets the listener remember confirmation across clicks; it stays 0
        // until the user answers Yes, then holds 25 and later clicks skip the dialog for this
        // pane.
        final double[] askConfirmation = {0.0};
		final MachState state = main.m_MachController.getMachState();

		// Axes 0 to 2 use the machine length unit and the others degrees; the rate labels are
		// built from that base unit.
		Variable unit = axis < 3 ? state.getLengthUnit() : new SimpleVariable("deg");
		Variable velocityUnit = UWKit.concat(unit, "/s");
		Variable accelUnit = UWKit.concat(unit, "/s^2");
		Variable jerkUnit = UWKit.concat(unit, "/s^3");

		int width = 7;

		Layout testpanel = UWKit.newLayout();
		testpanel.add(UWKit.newLabel("Top veloc.:"), "align right");
		// Parameter 15305 is the one checked against the velocity limit when TEST is pressed.
		testpanel.add(UWKit.newTextField(state.getScaledVariable(15305), 16.0f, width, state.getDroFormatVariable(), null));
		testpanel.add(UWKit.newLabel(velocityUnit), "align left,wrap");

		testpanel.add(UWKit.newLabel("Accel.:"), "align right");
		testpanel.add(UWKit.newTextField(state.getScaledVariable(15303), 16.0f, width, state.getDroFormatVariable(), null));
		testpanel.add(UWKit.newLabel(accelUnit), "align left,wrap");

		testpanel.add(UWKit.newLabel("Jerk:"), "align right");
		testpanel.add(UWKit.newTextField(state.getScaledVariable(15308), 16.0f, width, state.getDroFormatVariable(), null));
		testpanel.add(UWKit.newLabel(jerkUnit), "align left,wrap");

        testpanel.add(UWKit.newLabel("Direction:"), "align right");
        // Positive stores 1 and Negative stores -1 in parameter 15307, which later multiplies the
        // test count so its sign sets the direction.
        testpanel.add(UWKit.newComboBox(state.getVariable(15307), "Positive", 1, "Negative", -1), "wrap");

		Button testButton = UWKit.newButton(" TEST ");
		testButton.addActionListener(new ActionListener() {
			@Override
			public void onAction() {

				// Step ratio parameters are per motor, so the axis is mapped to its motor first.
				int motor = main.m_MachController.motorFromAxis(axis);

				double steps = state.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, motor);
				double freq = main.m_MachController.getVelocityUnit();
				// For example, a step ratio of 100 and a velocity unit of 10 give a limit of 65535
				// / 1000 = 65.535.
				double topVelocityLimit = 65535 / (steps * freq);

				if (state.getParamDouble(15305) > topVelocityLimit) {

					// The limit is shown in user units so it can be typed back into the velocity
					// field.
					String guidance = state.formatToUserUnits(topVelocityLimit);
					Main.m_MainWindow.setButtonErrorAndBeep("Test Top Velocity too high, with current motor Step Ratio maximum is " + guidance);
				} else {

					// The same 25 serves as the test count and as the marker stored once the user
					// has confirmed.
					final double testCount = 25;
					String axisName = Interpreter.getAxisLetter(axis);

					if (askConfirmation[0] != testCount) { // ask confirmation

						// The count is divided by UNIT_SIZE and truncated to an int; a unit size
						// of 1 gives "25 mm".
						String testDistance = (int)(testCount / state.getParamDouble(MachParam.UNIT_SIZE)) +  (state.getParamDouble(MachParam.UNIT_SIZE) == 1 ? " mm" : " inch");
						String question = "<b>Are you sure you want to test " + axisName + "-axis ?</b><br><br>" + "This may cause the motor to run unpredictably for " + testDistance + ".<br><br>" + "You will not be warned again!<br>";							
						UWKit.showConfirmDialog("Confirm Test Run", question, "Yes", null, "Cancel", new DialogCallback() {
							@Override
							public void onClose(DialogOptions option) {
								// Only Yes records the confirmation and runs; Cancel leaves the
								// marker at 0 so the next click asks again.
								if (option == DialogOptions.YES) {
									askConfirmation[0] = testCount;
									// The step argument is direction times count, so Negative
									// gives -25.
									testMotor(main, axis, state.getParamInt(15307) * testCount);
								}
							}
						});

					}
					else testMotor(main, axis, state.getParamInt(15307) * testCount);
				}
			}
		});

		// Skipping one cell puts the button under the text fields rather than the labels.
		testpanel.add(testButton, "skip 1,align left,wrap");
		return testpanel;
    }


	/**
	 * Each call builds new widgets and variables, so panels from separate calls share only the
	 * controller state they are bound to.
	 */
	public static Layout getTestPanel(Main main) {

		Layout panel = UWKit.newLayout("");
		
		Layout inputs = UWKit.newTitledLayout("Inputs");
		Layout outputs = UWKit.newTitledLayout("Outputs", "flowy,fill");
        Layout analogIO = UWKit.newTitledLayout("Analog I/O", "flowy,fill");
        Layout adcPanel = UWKit.newLayout();
        Layout dacPanel = UWKit.newLayout();

        MotorController motorController = main.m_MachController.getMotorController();

		// create input indicators
		addInput(inputs, "REFIN-X", () -> motorController.getHomeInput(0));
		// Home inputs are read by index, 0 to 4 for X through B in order.
		addInput(inputs, "REFIN-Y", () -> motorController.getHomeInput(1));
		addInput(inputs, "REFIN-Z", () -> motorController.getHomeInput(2));
		addInput(inputs, "REFIN-A", () -> motorController.getHomeInput(3));
		addInput(inputs, "REFIN-B", () -> motorController.getHomeInput(4));
		addInput(inputs, "PROBE", () -> motorController.getProbeInput());
		addInput(inputs, "ARC-TRANSFER", () -> motorController.getArcTransferInput());
		addInput(inputs, "MAN-CTRL", () -> motorController.getIsControllerInManualMode());

        SimpleVariable testMode = new SimpleVariable(false);
        // Each change of the STEP/DIR toggle is pushed to the motor controller through this
        // observer.
        testMode.addObserver(ob -> motorController.setTestMode((Boolean) testMode.getValue()));

		String buttonConstraints = "growx,center";

		// create switch panel
		outputs.add(UWKit.newToggleButton("button_yellow_low", main.m_MachController.getOutputOverrideOn(), "OVERRIDE", true, false), buttonConstraints);
		// Empty growing layouts act as spacers that push the buttons apart vertically.
		outputs.add(UWKit.newLayout(), "grow,pushy");
		outputs.add(UWKit.newToggleButton("button_blue_low", main.m_MachController.getSpindleForwardOverride(), "FORWARD", true, false), buttonConstraints);
		outputs.add(UWKit.newToggleButton("button_blue_low", main.m_MachController.getSpindleReverseOverride(), "REVERSE", true, false), buttonConstraints);
		outputs.add(UWKit.newToggleButton("button_blue_low", main.m_MachController.getCoolantOverride(), "COOLANT", true, false), buttonConstraints);
		outputs.add(UWKit.newToggleButton("button_blue_low", main.m_MachController.getArcStartOverride(), "ARC-START", true, false), buttonConstraints);
		outputs.add(UWKit.newToggleButton("button_green_low", testMode, "STEP/DIR", true, false), buttonConstraints);
		outputs.add(UWKit.newLayout(), "grow,pushy");

		addADC(adcPanel, main);
        addDAC(dacPanel, main.m_MachController.getSpindleSpeedOverride());

        // create cards layout
        final CardLayout cardLayout = UWKit.newCardLayout();

		// Card names come from getAxisLetter plus "-axis" and serve as card keys, combo values and
		// combo labels.
		String axisCards[] = new String[6];
		for (int i=0; i<6; i++) {
			axisCards[i] = Interpreter.getAxisLetter(i) + "-axis";
			cardLayout.addCard(axisCards[i], createTestPane(main, i));
		}

		Variable cardTitle = new SimpleVariable(axisCards[0]);

		// The card is chosen by the variable's string, so combo values must match the card keys
		// exactly.
		cardTitle.addObserver(ob -> cardLayout.selectCard(cardTitle.getValue().toString()));

		ComboBox selectAxisCombo = UWKit.newComboBox(cardTitle, axisCards, axisCards);

		Layout motorTestPanel = UWKit.newTitledLayout("Motor Test", "flowx");
        motorTestPanel.add(UWKit.newLabel("Test:"), "grow,cell 0 0");
		motorTestPanel.add(selectAxisCombo, "grow,cell 1 0");
		// The card area spans both columns under the row holding the label and the combo box.
		motorTestPanel.add(cardLayout, "grow,cell 0 1, span 2");

		analogIO.add(adcPanel, "top");
		analogIO.add(dacPanel, "top");

		panel.add(inputs, "grow");
		panel.add(outputs, "grow");
		panel.add(analogIO, "grow");
		panel.add(motorTestPanel, "grow");

		return panel;
	}
}
