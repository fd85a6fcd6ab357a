package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

import java.text.DecimalFormat;

/**
 * Builds the work offset screen and the panels for each way of setting an origin: edge finder,
 * probe, touch plate and probe calibration.
 */
public class WorkOffsetPanel {


	public static Layout newTouchEdgeFinder(Main app,MachState machState,Variable droFormatVar)
	{
		Layout panel = UWKit.newLayout();

		Button touchMinusX = UWKit.newButton("Touch -X");


		Button touchPlusX = UWKit.newButton("Touch +X");


		Button touchMinusY = UWKit.newButton("Touch -Y");


		Button touchPlusY = UWKit.newButton("Touch +Y");

		Button touchZ = UWKit.newButton("Touch");





		Layout xyPanel = UWKit.newLayout(true,"");
		Layout zPanel = UWKit.newLayout(true,"");

		Layout subpanel0 = UWKit.newLayout("");
		subpanel0.add(UWKit.newLabel("Edge Finder Diam:"));
		subpanel0.add(UWKit.newTextField(machState.getScaledVariable(MachParam.PROBE_DIAMETER),
				16,7,droFormatVar,null));
		subpanel0.add(UWKit.newLabel(machState.getLengthUnit()));

		xyPanel.add(subpanel0,"cell 1 1 3 1");

		Layout subpanel = UWKit.newLayout("flowx");
		subpanel.add(touchPlusY);
		subpanel.add(touchPlusX,"gap 100");




		Layout subpanel2 = UWKit.newLayout("flowx");
		subpanel2.add(touchMinusY);
		subpanel2.add(touchMinusX,"gap 100");

		xyPanel.add(subpanel,"cell 1 2");
		xyPanel.add(subpanel2,"cell 1 4,");
		if (Main.compactUI()) {
			xyPanel.add(UWKit.newPicture("edge-finder-compact.png"), "cell 1 3, center ");
		}else
			xyPanel.add(UWKit.newPicture("edge-finder.png"),"cell 1 3, center");


		zPanel.add(touchZ,"cell 2 2,center");

		Layout subpanel1 = UWKit.newLayout("");
		subpanel1.add(UWKit.newLabel("Gage Height:"));
		subpanel1.add(UWKit.newTextField(machState.getScaledVariable(MachParam.Z_GAGE_HEIGHT),
				16,7,droFormatVar,null));
		subpanel1.add(UWKit.newLabel(machState.getLengthUnit()));

		zPanel.add(subpanel1,"cell 1 1,span 2");
		if (Main.compactUI()) {
			zPanel.add(UWKit.newPicture("height-gauge-compact.png"), "cell 1 2");
		}else
			zPanel.add(UWKit.newPicture("height-gauge.png"),"cell 1 2");



		panel.add(xyPanel,"growy");
		panel.add(zPanel,"growy");


		Label label = UWKit.newLabel("Set XY Origin");
		Label zLabel = UWKit.newLabel("Set Z Origin");

		xyPanel.add(label,"cell 1 0,right,top");

		zPanel.add(zLabel,"cell 1 0,span 2,right,top");

		// The spindle centre is half the edge finder diameter (PROBE_DIAMETER) away from the touched
		// edge, so the local axis is set to plus or minus that half. For example, a diameter of 6
		// sets -3 for this button and +3 for the opposite one.
		touchMinusX.addActionListener(() -> {
			if (app.checkConnected())
				setWorkOffset(app,0, 1,-0.5* machState.getParamDouble(MachParam.PROBE_DIAMETER));
		});

		touchPlusX.addActionListener(() -> {
			if (app.checkConnected())
				setWorkOffset(app,0,-1,0.5* machState.getParamDouble(MachParam.PROBE_DIAMETER));
		});


		touchMinusY.addActionListener(()  -> {
			if (app.checkConnected())
				setWorkOffset(app,1,1,-0.5*machState.getParamDouble(MachParam.PROBE_DIAMETER));
		});

		touchPlusY.addActionListener(()  -> {
			if (app.checkConnected())
				setWorkOffset(app,1,-1,0.5*machState.getParamDouble(MachParam.PROBE_DIAMETER));
		});



		// Z is set so the current position reads as the gage height (Z_GAGE_HEIGHT).
		touchZ.addActionListener(()  -> {
			if (app.checkConnected())
				setWorkOffset(app,2,-1,machState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
		});

		return panel;

	}


	public static Layout newTouchProbe(Main app, MachState machState,Variable droFormatVar)
	{
		Layout panel = UWKit.newLayout();

		Button touchMinusX = UWKit.newButton("button_green","Touch -X");


		Button touchPlusX = UWKit.newButton("button_green","Touch +X");


		Button touchMinusY = UWKit.newButton("button_green","Touch -Y");


		Button touchPlusY = UWKit.newButton("button_green","Touch +Y");

		Button touchZ = UWKit.newButton("button_green","Touch");





		Layout xyPanel = UWKit.newLayout(true,"");
		Layout zPanel = UWKit.newLayout(true,"");

		Layout subpanel = UWKit.newLayout("flowx");
		subpanel.add(touchPlusY);
		subpanel.add(touchPlusX,"gap 100");

		Layout subpanel2 = UWKit.newLayout("flowx");
		subpanel2.add(touchMinusY);
		subpanel2.add(touchMinusX,"gap 100");

		xyPanel.add(subpanel,"cell 1 2");
		xyPanel.add(subpanel2,"cell 1 4,");
		if (Main.compactUI()) {
			xyPanel.add(UWKit.newPicture("probe-xy-compact.png"),"cell 1 3,center");
		}else

			xyPanel.add(UWKit.newPicture("probe-xy.png"),"cell 1 3,center");


		zPanel.add(touchZ,"cell 2 2,center, hidemode 3");

		Layout subpanel1 = UWKit.newLayout("");
		subpanel1.add(UWKit.newLabel("Gage Height:"));
		subpanel1.add(UWKit.newTextField(machState.getScaledVariable(MachParam.Z_GAGE_HEIGHT),
				16,7,droFormatVar,null));
		subpanel1.add(UWKit.newLabel(machState.getLengthUnit()));

		zPanel.add(subpanel1,"cell 1 1,span 2");
		if (Main.compactUI()) {
			zPanel.add(UWKit.newPicture("probe-z-compact.png"),"cell 1 2,center");
		}else

			zPanel.add(UWKit.newPicture("probe-z.png"),"cell 1 2,center");



		panel.add(xyPanel,"growy");
		panel.add(zPanel,"growy");


		Label label = UWKit.newLabel("Set XY Origin");
		Label zLabel = UWKit.newLabel("Sets Z Origin");

		xyPanel.add(label,"cell 1 0,right,top");

		zPanel.add(zLabel,"cell 1 0,span 2,align right,top");

		// XY probing asks for the probed point to become 0; only the Z button passes the gage
		// height as the target.
		touchMinusX.addActionListener(() -> {
			if (app.checkConnected())
				runWorkOffsetProbeScript(app,0, 1,0);
		});

		touchPlusX.addActionListener(() -> {
			if (app.checkConnected())
				runWorkOffsetProbeScript(app,0,-1,0);
		});


		touchMinusY.addActionListener(()  -> {
			if (app.checkConnected())
				runWorkOffsetProbeScript(app,1,1,0);
		});

		touchPlusY.addActionListener(()  -> {
			if (app.checkConnected())
				runWorkOffsetProbeScript(app,1,-1,0);
		});



		touchZ.addActionListener(()  -> {
			if (app.checkConnected())
				runWorkOffsetProbeScript(app,2,-1,machState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
		});

		return panel;

	}

	private static Widget newEntry(String text,Variable variable,MachState machState,Variable droFormatVar) {
		Layout panel = UWKit.newLayout();
		panel.add(UWKit.newLabel(text),"align right");
		panel.add(UWKit.newTextField(variable,16,7,droFormatVar,null));
		panel.add(UWKit.newLabel(machState.getLengthUnit()),"wrap");
		return panel;
	}



	private static Widget newEntry(Variable variable,MachState machState,Variable droFormatVar) {
		Layout panel = UWKit.newLayout();
		panel.add(UWKit.newTextField(variable,16,7,droFormatVar,null));

		return panel;
	}


	private static void addEntry(Layout panel,String constr,String text,Variable variable,MachState machState,Variable droFormatVar) {

		panel.add(UWKit.newLabel(text),"align right");
		panel.add(UWKit.newTextField(variable,16,7,droFormatVar,null));
		panel.add(UWKit.newLabel(machState.getLengthUnit()),constr);

	}


	public static Layout newCalibratePane(Main main,MachState machState,Variable droFormatVar)
	{
		Layout centerPanel = UWKit.newTitledLayout("Calibrated Probe Offsets");

		centerPanel.add(UWKit.newPicture("ruby.png"),"cell 2 2");
		// The four entries sit above, left of, right of and below the picture in cell 2 2.
		centerPanel.add(newEntry(machState.getScaledVariable(MachParam.PROBE_CALIB_POS_OFFSET, 1),machState,droFormatVar),"cell 2 1");
		centerPanel.add(newEntry(machState.getScaledVariable(MachParam.PROBE_CALIB_NEG_OFFSET, 0),machState,droFormatVar),"cell 1 2");
		centerPanel.add(newEntry(machState.getScaledVariable(MachParam.PROBE_CALIB_POS_OFFSET, 0),machState,droFormatVar),"cell 3 2");
		centerPanel.add(newEntry(machState.getScaledVariable(MachParam.PROBE_CALIB_NEG_OFFSET, 1),machState,droFormatVar),"cell 2 3");
		centerPanel.add(UWKit.newLabel("("),"cell 3 3,align right,split 3");
		centerPanel.add(UWKit.newLabel(machState.getLengthUnit()),"cell 3 3");
		centerPanel.add(UWKit.newLabel(")"),"cell 3 3");


		Layout leftPanel = UWKit.newLayout();

		Button calibrateButton = UWKit.newButton("button_green","CALIBRATE");
		calibrateButton.addActionListener(()  -> {
			// The gauge diameter is read when the button is clicked, so an edit made in the field
			// below applies without rebuilding the pane.
			new ProbeCalibration2().startCalibration(main,machState.getParamDouble(MachParam.CALIB_GAZE_SIZE));
		});



		leftPanel.add(calibrateButton,"center");
		if (Main.compactUI()) {
			leftPanel.add(UWKit.newPicture("ring-gauge-compact.png"),"wrap");

		}else

			leftPanel.add(UWKit.newPicture("ring-gauge.png"),"wrap");

		Layout p3 = UWKit.newLayout(true,"");
		p3.add(leftPanel);
		p3.add(centerPanel,"wrap");

		p3.add(newEntry("Gage Diameter:",machState.getScaledVariable(MachParam.CALIB_GAZE_SIZE),machState,droFormatVar),"span 2,wrap");




		return p3;
	}



	public static Layout newTouchPlate(Main app, MachState machState,Variable droFormatVar)
	{
		Layout panel = UWKit.newLayout();

		Button bottomLeft = UWKit.newButton("button_green","Touch\nBot.Left");

		Button topRight = UWKit.newButton("button_green","Touch\nTop Right");


		Button bottomRight = UWKit.newButton("button_green","Touch\nBot. Right");


		Button topLeft = UWKit.newButton("button_green","Touch\nTop Left");


		Layout xyPanel = UWKit.newLayout(true,"");
		Layout zPanel = UWKit.newLayout(true,"");


		Layout subpanel2 = UWKit.newLayout("");
		// The checkboxes and the entries end up in one grid. Each checkbox shares a cell with the
		// next label through "split 2", and "wrap" closes each row.


		int margin = 10;


		subpanel2.add(UWKit.newCheckBox(machState.getVariable(MachParam.TOUCH_PLATE_USE_CURRENT_TOOL), "Use Tool,"), "split 2,gap right " + margin + " push");
		addEntry(subpanel2, "wrap", "diameter:", machState.getScaledVariable(MachParam.TOUCH_PLATE_TOOL_DIAMETER), machState, droFormatVar);

		addEntry(subpanel2, "wrap", "Horizontal Edge:", machState.getScaledVariable(MachParam.TOUCH_PLATE_HORIZONTAL_EDGE), machState, droFormatVar);
		addEntry(subpanel2, "wrap", "Vertical Edge:", machState.getScaledVariable(MachParam.TOUCH_PLATE_VERTICAL_EDGE), machState, droFormatVar);

		addEntry(subpanel2, "wrap", "Probe XY move:", machState.getScaledVariable(MachParam.TOUCH_PLATE_PROBE_XY_DISTANCE), machState, droFormatVar);

		subpanel2.add(UWKit.newCheckBox(machState.getVariable(MachParam.TOUCH_PLATE_PROBE_Z), "Touch Z,"), "split 2,gap right " + margin + " push");
		addEntry(subpanel2, "wrap", "Z move:", machState.getScaledVariable(MachParam.TOUCH_PLATE_PROBE_Z_DISTANCE), machState, droFormatVar);

		subpanel2.add(UWKit.newCheckBox(machState.getVariable(MachParam.TOUCH_PLATE_PROBE_ROTATION), "Probe Rot,"), "split 2,gap right " + margin + " push");
		addEntry(subpanel2, "wrap", "move X:", machState.getScaledVariable(MachParam.TOUCH_PLATE_PROBE_ROTATION_DISTANCE), machState, droFormatVar);





		xyPanel.add(subpanel2,"cell 2 1 1 3");


		Layout subpanel3;
		subpanel3 = UWKit.newLayout("flowx");
		subpanel3.add(topLeft);
		subpanel3.add(topRight,"gap 80");

		Layout subpanel4;
		subpanel4 = UWKit.newLayout("flowx");
		subpanel4.add(bottomLeft);
		subpanel4.add(bottomRight,"gap 80");

		xyPanel.add(subpanel3,"cell 1 1, top, hidemode 3");
		xyPanel.add(subpanel4,"cell 1 3, bottom, hidemode 3");



		if (Main.compactUI()){
			xyPanel.add(UWKit.newPicture("touch-plate2-compact.png"),"cell 1 2, center");
		}
		else
			xyPanel.add(UWKit.newPicture("touch-plate2.png"),"cell 1 2,center");



		Layout zpane = UWKit.newLayout("");
		zpane.add(UWKit.newLabel("Gage Height:"));
		zpane.add(UWKit.newTextField(machState.getScaledVariable(MachParam.Z_GAGE_HEIGHT),
				16,7,droFormatVar,null));
		zpane.add(UWKit.newLabel(machState.getLengthUnit()));

		zPanel.add(zpane,"cell 1 0,span 2");
		if (Main.compactUI()) {
			zPanel.add(UWKit.newPicture("set-z-compact.png"), "cell 1 1");
		}else
			zPanel.add(UWKit.newPicture("set-z.png"),"cell 1 1");



		panel.add(xyPanel,"growy");


		Label label = UWKit.newLabel("Set XYZ Origin");

		xyPanel.add(label,"cell 2 0,right,top");

		// Each click gets a new TouchPlate, so nothing carries over from one touch to the next.
		bottomLeft.addActionListener(() -> {
			if (app.checkConnected())
				new TouchPlate().startTouch(app,TouchPlate.Corner.BOTTOM_LEFT);
		});

		topRight.addActionListener(() -> {
			if (app.checkConnected())
				new TouchPlate().startTouch(app,TouchPlate.Corner.TOP_RIGHT);
		});


		bottomRight.addActionListener(()  -> {
			if (app.checkConnected())
				new TouchPlate().startTouch(app,TouchPlate.Corner.BOTTOM_RIGHT);
		});

		topLeft.addActionListener(()  -> {
			if (app.checkConnected())
				new TouchPlate().startTouch(app,TouchPlate.Corner.TOP_LEFT);
		});

		return panel;

	}



	public static Layout newWorkOffsetPanel(Main app,MachState machState)
	{
		Variable droFormatVar = machState.getDroFormatVariable();



		Layout sp =  UWKit.newTitledLayout("Work Offset","flowy,insets 2");

		Layout panel = UWKit.newLayout("flowx");

		Layout subpanel = UWKit.newLayout("flowy,");
		Layout subpanel2 = UWKit.newLayout(true,"flowx,");







		// This is the column count of the active offset field, narrower on the compact layout.
		int width = Main.compactUI() ? 20 : 24;

		TextField offIdField = UWKit.newTextField(machState.getVariable(5220),width,3,new DecimalFormat("0"),null);

		SimpleVariable offIdDesc = new SimpleVariable("");
		Label offIdDescLabel = UWKit.newLabel(offIdDesc);


		int numAxes;
		if (Main.isAndroid())
			numAxes = 4;
		else
			numAxes = 6;
		TextField[]posField = new TextField[numAxes];

		for(int i=0; i < numAxes; ++i)
		{
			// q is an effectively final copy of i, so the anonymous class can capture it.
			final int q = i;
			// The field switches to a new variable whenever the active offset (var 5220) changes,
			// so it always shows axis q of the current offset.
			Multiplexer offsetVar = new Multiplexer(machState.getVariable(5220)) {
				@Override
				public Variable getVariable(Variable controlVar) {
					return machState.getScaledVariable(machState.getWorkOffsetBaseIndex() + q);
				}
			};
			posField[i] = UWKit.newTextField(offsetVar,16,7,droFormatVar,null);
		}


		ToggleButton offButton[] = new ToggleButton[6];
		int idx = 0;

		for(int i=1; i <= 5; ++i)
		{
			// Button i selects offset i and is labelled with its G code: 1 gives "G54" and 5 gives
			// "G58".
			ToggleButton b = UWKit.newToggleButton(machState.getVariable(5220),i + " (G5" + (4+(i-1)) + ")",Integer.valueOf(i));
			offButton[idx] = b;

			subpanel.add(b);
			idx++;
		}

		panel.add(UWKit.newLabel("Active Offset:"));
		panel.add(offIdField);
		panel.add(offIdDescLabel);


		for(int i=0; i < numAxes; ++i)
		{
			subpanel2.add(UWKit.newLabel(Interpreter.getAxisLetter(i) + ":"));
			subpanel2.add(posField[i],"wrap");
		}

		// The rotation is stored at offset base + 19, in radians.
		Multiplexer offsetVar = new Multiplexer(machState.getVariable(5220)) {
			@Override
			public Variable getVariable(Variable controlVar) {
				return machState.getScaledVariable(machState.getWorkOffsetBaseIndex() + 19); // W
			}
		};


		// offset is stored in radians, shown in degrees
		subpanel2.add(UWKit.newLabel("Rot:"));
		// Divided by pi/180, a stored 0.5236 shows as 30.
		subpanel2.add(UWKit.newTextField(UWKit.divide(offsetVar, Math.PI / 180),16,7,droFormatVar,null));

		sp.add(panel,"cell 1 1,span 2");

		Layout modePanel =  UWKit.newLayout("");
		SimpleVariable editModeVar = machState.getVariable(MachParam.TOUCH_MODE);
		// Each button stores a value in TOUCH_MODE, and the observer below picks the card whose
		// name is that value as text. The card names "0" to "3" must therefore match these values,
		// even though the buttons are not in value order.
		modePanel.add(UWKit.newToggleButton(editModeVar,"EDGE FINDER",Integer.valueOf(MachParam.TouchModeEdgeFinder)));

		modePanel.add(UWKit.newToggleButton(editModeVar,"TOUCH PLATE",Integer.valueOf(MachParam.TouchModeTouchPlate)));

		modePanel.add(UWKit.newToggleButton(editModeVar,"PROBE",Integer.valueOf(MachParam.TouchModeProbe)));

		modePanel.add(UWKit.newToggleButton(editModeVar,"Calibration",Integer.valueOf(MachParam.TouchModeCallibrate)));

		sp.add(modePanel,"cell 3 1, span 2");

		sp.add(subpanel,"cell 1 2,top");

		sp.add(subpanel2,"cell 2 2,top");



		CardLayout offsetPanel = UWKit.newCardLayout();
		offsetPanel.addCard("0",newTouchEdgeFinder(app,machState,droFormatVar));
		offsetPanel.addCard("1",newTouchProbe(app,machState,droFormatVar));
		offsetPanel.addCard("2",newTouchPlate(app,machState,droFormatVar));
		offsetPanel.addCard("3",newCalibratePane(app,machState,droFormatVar));



		sp.add(offsetPanel,"cell 3 2,growy,span 3,hidemode 3");

		editModeVar.addObserver(observable -> {
			offsetPanel.selectCard((editModeVar.getValue().toString()));
		});


		app.m_ScreenCap.push(editModeVar);
		app.m_ScreenCap.addValue(MachParam.TouchModeEdgeFinder);
		app.m_ScreenCap.addValue(MachParam.TouchModeProbe);
		app.m_ScreenCap.addValue(MachParam.TouchModeTouchPlate);
		app.m_ScreenCap.addValue(MachParam.TouchModeCallibrate);
		app.m_ScreenCap.pop();


	// The description only changes when var 5220 changes. Values 6 and above show as "(G59P<n>)",
	// and lower values as G(53+n): 1 gives "(G54)", 7 gives "(G59P7)", and 0 gives "(G53)".
	machState.getVariable(5220).addObserver(new VariableObserver() {
		@Override
        public void valueChanged(Variable variable) {
            int value = ((NumericVariable) variable).intValue();
            offIdDesc.setValue("("+((value>=6) ? ("G59P"+value) : ("G"+(54+(value-1))))+")");
            }
        });

		return sp;
	}

	public static void runWorkOffsetProbeScript(Main app,int axis,int sign,double targVal)
	{

		// INCREMENTAL_XYZ_MODE is saved here and restored in the callback, whether the script fails or not.
		boolean oldIncremental = app.m_MachController.getMachState().getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);
		// The script is incremental: a G31 probe move of 12.5 along the axis, then a G0 of 12.5
		// the opposite way, starting from wherever the probe move ended. For axis 0 with sign -1
		// this gives "G91 F60 G31 \nG0 X12.5".
		String script =
				"G91 F60 G31 " +Interpreter.getAxisLetter(axis) + ((sign<0) ? "-" : "")  + "12.5 \nG0 " +
						Interpreter.getAxisLetter(axis) +  ((sign>0)?"-":"") +"12.5";

		Main.m_MainWindow.execute(script, errorMessage -> {
			app.m_MachController.getMachState().setParam(MachParam.INCREMENTAL_XYZ_MODE,oldIncremental);
			if (errorMessage == null)
			{
				System.out.println("TARGET "+targVal);
				// Positions are synced before param 2000+axis is read, so the value reflects where
				// the motors are now.
				app.m_MachController.syncMachStateWithMotorPositions();
				MachState machState = app.m_MachController.getMachState();
				// The offset is shifted by the difference between the read value and the target.
				// For example, a reading of 3.2 with target 0 adds 3.2 to the offset.
				double diff = machState.getParamDouble(2000 + axis) - targVal;
				System.out.println("PROBED VALUE  "+machState.getParamDouble(2000 + axis));
				// The offset index is taken from param 5220 when the script finishes, not when it
				// was started.
				int offBase = MachState.getWorkOffsetBaseIndex(machState.getParamInt(5220));
				machState.setParam(offBase + axis,app.m_MachController.getMachState().getParamDouble(offBase + axis) + diff);
			}
		});
	}

	public static void setWorkOffset(Main app,int axis,int sign,double val)
	{
		// The sync must come first, so the offset is computed from the current motor positions.
		app.m_MachController.syncMachStateWithMotorPositions();
		app.m_MachController.getMachState().setWorkOffsetFromLocal(axis,val);
	}


}
