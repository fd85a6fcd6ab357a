/*
 * Builds the axis setup screen: a row of six toggle buttons that share one string variable holding
 * the selected card ID, above a card layout with one settings card per axis. Each card binds its
 * text fields, combo boxes and check boxes straight to MachState variables for that axis index, so
 * edits land in the machine state with no copy step. When the controller is connected, the Set and
 * Touch buttons copy the current position, converted from motor steps to axis coordinates, into
 * the safe Z or limit parameters. Validators on the master and slave motor variables reject a
 * motor that another slot already uses. The home-switch LED canvases schedule another repaint each
 * time they draw.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

import motorcontrol.MachController;

public class AxisSetupPanel {
    
    /**
     * Returns a titled container with the toggle row on top and the card layout below it. Each
     * button is bound to the shared variable and carries its own card ID, and the observer added
     * after the loop turns each change of that variable into a selectCard call.
     */
    public static Layout newAxisSetupPenel(Main main) {

        Layout layout = UWKit.newLayout("flowx");
        layout.add(UWKit.newLabel("Selected Setup:"));
        
        final CardLayout cardLayout = UWKit.newCardLayout();
        // Starts empty and is set to the first axis card ID, "axis-" plus the letter for index 0,
        // inside the loop.
        Variable variable = new SimpleVariable("");
        
        // Six axes, the same count the master and slave validators loop over.
        int axis_n = 6;
        // The selection variable is pushed onto m_ScreenCap before the loop, each card ID is added
        // to it inside the loop, and it is popped after the loop, so these three calls bracket the
        // card creation.
        Main.m_ScreenCap.push(variable);
        
        for (int i = 0; i < axis_n; i++) {
            
            String axis = Interpreter.getAxisLetter(i);
            String cardID = "axis-" + axis;
            
            // The observer is not attached yet, so setting the first card ID here does not call
            // selectCard.
            if (i == 0)
                variable.setValue(cardID);
            
            cardLayout.addCard(cardID, newOneAxisSetup(main, i));
            
            layout.add(UWKit.newToggleButton(variable, axis+"-Axis", cardID), "growx");
            
            Main.m_ScreenCap.addValue(cardID);
        }
        
        Main.m_ScreenCap.pop();
        
        // The variable holds a card ID string, so its toString value can be passed directly to
        // selectCard.
        variable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable v) {
                String id = v.getValue().toString();
                cardLayout.selectCard(id);
            }
        });
        
        Layout container = UWKit.newTitledLayout("Axis Setup", "flowy");
        container.add(layout);
        container.add(cardLayout, "growx,growy");
        
        return container;
    }
    
    /**
     * Draws a 16x16 LED for the motor stored at parameter id for this axis. The one-element array
     * lets the draw lambda refer to the canvas that is created from that same lambda, so it can
     * schedule its own repaint.
     */
    private static Widget newIndicatorLed(final MachController mc, final int id, final int axisIndex) {
        
        // Index 0 is the off image and index 1 is the on image, as chosen in the draw code below.
        final Image[] im = new Image[]{
            UWKit.loadImage("led-gray.png"),
            UWKit.loadImage("led-green.png")
        };
        
        final Canvas[] canvas = new Canvas[1];
        
        canvas[0] = UWKit.newCanvas((g, w, h) -> {
            
            // Both values are read on every draw, so the LED follows combo box changes without any
            // observer.
            int motor = mc.m_MachState.getParamInt(id, axisIndex);
            int polarity = mc.m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axisIndex);
            
            // green only when a motor is assigned, homing polarity is set and the home input is active
            if ((motor < 0) || (polarity == -1) || !mc.getMotorController().getHomeInput(motor))
                g.drawImage(im[0], 0, 0, 16, 16);
            else
                g.drawImage(im[1], 0, 0, 16, 16);
            
            // Each draw schedules the next one, which keeps the LED tracking the home input while
            // the canvas is painted.
            AnimationScheduler.scheduleRepaint(canvas[0]);
        });
        
        return canvas[0];
    }
    
    /**
     * Builds one axis card from three columns: motor config, jogging, and a stack of homing and
     * axis limits, plus a safe Z group for axis index 2 only. It also installs the motor
     * validators on this axis's master and slave variables.
     */
    private static Widget newOneAxisSetup(final Main main, final int axis) {
        
        MachState ms = main.m_MachController.getMachState();
        
        // Axes 0 to 2 share the machine length unit variable, so their labels follow unit changes.
        // Higher axes get a fixed "deg".
        Variable unit = (axis < 3) ? ms.getLengthUnit() : new SimpleVariable("deg");
        
        Layout motorLayout = UWKit.newTitledLayout("Motor Config");
        Layout limitsLayout = UWKit.newTitledLayout("Axis Limits");
        
        // TUNING PANEL:
        
        motorLayout.add(UWKit.newCheckBox(ms.getVariable(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis), "Axis ON", true, false), "wrap");
        
        Layout safeZLayout = null;
        
        if (axis == 2) {
            safeZLayout = UWKit.newTitledLayout("Safe Z");
            safeZLayout.add(UWKit.newLabel("Safe Z"), "sgy,align right");
            safeZLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.SAFE_Z),16,7,ms.getDroFormatVariable(),null), "");
            safeZLayout.add(UWKit.newLabel(unit),"align left");
            Button b = UWKit.newButton("Set");
            safeZLayout.add(b,"wrap 0");
            
            b.addActionListener(new ActionListener() {
                @Override
                public void onAction() {
                    // When not connected, nothing is written; the connection check decides whether
                    // anything happens.
                    if (main.checkConnected()) {
                        int[] motorPosition = main.m_MachController.getMotorPosition();
                        // The motor step counts are turned into axis coordinates, and index 2 of
                        // the result is the value written as safe Z.
                        double[] coordinate = main.m_MachController.axisPositionFromMotorPosition(motorPosition);
                        
                        ms.getVariable(MachParam.SAFE_Z).setValue(coordinate[2]);
                    }
                }
            });
        }
        
        
        // Label text is concatenated from the unit variable, so with unit "mm" it reads
        // "Steps/mm:" and it updates if the unit changes.
        motorLayout.add(UWKit.newLabel(UWKit.concat(UWKit.concat("Steps/", unit), ":")), "sgy,align right");
        
        // Axes 0 to 2 show the per-axis value multiplied by UNIT_SIZE; higher axes show it
        // as stored, per degree.
        if (axis < 3) motorLayout.add(UWKit.newTextField(
            UWKit.multiply(
                ms.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis),
                ms.getNumericVariable(MachParam.UNIT_SIZE)
            ),16,7,ms.getDroFormatVariable(),null), "wrap");
        else motorLayout.add(UWKit.newTextField(
            ms.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET,axis),16,7,ms.getDroFormatVariable(),null), "wrap");
        
        motorLayout.add(UWKit.newLabel("Scaler:"), "sgy,align right,");
        motorLayout.add(UWKit.newTextField(ms.getNumericVariable(MachParam.MOTOR_VELOCITY_SCALER, axis),16,7,ms.getDroFormatVariable(),null), "split 2,wrap");
        motorLayout.add(UWKit.newLabel("Current:"), "sgy,align right,");
        // Each label is followed by the integer stored in the variable, so picking "Auto Hold"
        // stores 2.
        motorLayout.add(UWKit.newComboBox(ms.getVariable(MachParam.MOTOR_CURRENT_MODE_OFFSET, axis),
                "Low",        0,
                "High",       1,
                "Auto Hold",  2,
                "Auto Off",   3
        ),"wrap");
        motorLayout.add(UWKit.newLabel("Forward:"), "sgy,align right,");
        motorLayout.add(UWKit.newComboBox(ms.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis),
                "Output=1",    1,
                "Output=0",    0
        ),"wrap");
        motorLayout.add(UWKit.newLabel("Home polarity:"), "sgy,align right,");
        // -1 ("None") is also the polarity value that keeps the home LED gray.
        motorLayout.add(UWKit.newComboBox(ms.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis),
                "Input=1",    1,
                "Input=0",    0,
                "None",      -1
        ),"wrap");
        motorLayout.add(UWKit.newCheckBox(ms.getVariable(MachParam.MOTOR_INVERT_ENABLE, axis), "Invert Enable"), "skip,wrap");
        
        // The home offset is shown in user units (the stored value divided by UNIT_SIZE for
        // axes 0 to 2, degrees for higher axes), the same scaling used for the Min and Max limits.
        Variable offset = ms.getScaledVariable(MachParam.MOTOR_HOME_POSITION_OFFSET,axis);
        
        motorLayout.add(UWKit.newLabel(UWKit.concat("Home offset:")), "align right,");
        motorLayout.add(UWKit.newTextField(offset,16,7,ms.getDroFormatVariable(),null),"sgx g1,split 2");
        motorLayout.add(UWKit.newLabel(unit),"align left,wrap");
        
        // Alternating label and value pairs shared by the master and slave combo boxes; -1 for
        // "None" is skipped by both validators and keeps the LED gray.
        Object[] motors = new Object[]{
            "Motor 0",0,
            "Motor 1",1,
            "Motor 2",2,
            "Motor 3",3,
            "Motor 4",4,
            "Motor 5",5,
            "None"   ,-1
        };
        
        motorLayout.add(UWKit.newLabel("Master Motor:"), "sgy,align right,");
        motorLayout.add(UWKit.newComboBox(ms.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET,axis),motors),"wrap");
        motorLayout.add(UWKit.newLabel(""), "sgy,align right,");
        motorLayout.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16, split 2");
        motorLayout.add(UWKit.newLabel("Home switch"), "sgy,align left,wrap,skip");
        motorLayout.add(UWKit.newLabel("Slave Motor:"), "sgy,align right,");
        motorLayout.add(UWKit.newComboBox(ms.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET,  axis),motors),"wrap");
        motorLayout.add(UWKit.newLabel(""), "sgy,align right,");
        motorLayout.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16,split 2");
        motorLayout.add(UWKit.newLabel("Home switch"), "sgy,align left,wrap");
        
        // Rejects a master motor that is the master of another axis, or the slave of any axis,
        // this one included, so one axis cannot use the same motor as both master and slave. For
        // example, if axis 0's master is 3 and axis 1 picks 3 as master, the loop reaches k=0 and
        // throws "Motor 3 is used by axis " plus the letter for index 0.
        Validator masterValidator = (Object value) -> {
            // The value arrives as the Integer paired with the chosen label in the motors array.
            int id = (Integer) value;
            
            // "None" (-1) is always accepted, so any number of axes may have no motor.
            if (id < 0) return;
            
            for (int k = 0; k < 6; k++) {
                String name = "Motor " + id + " is used by axis " + Interpreter.getAxisLetter(k);
                
                if (k != axis) {
                    if (ms.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, k) == id)
                        throw new InvalidValueException(name);
                }
                
                if (ms.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, k) == id)
                    throw new InvalidValueException(name);
            }
        };
        
        // Mirror of the master check: rejects a slave motor that is the master of any axis, this
        // one included, or the slave of another axis.
        Validator slaveValidator = (Object value) -> {
            int id = (Integer) value;
            
            if (id < 0) return;
            
            for (int k = 0; k < 6; k++) {
                String name = "Motor " + id + " is used by axis " + Interpreter.getAxisLetter(k);
                
                if (ms.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, k) == id)
                    throw new InvalidValueException(name);
                
                if (k != axis) {
                    if (ms.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, k) == id)
                        throw new InvalidValueException(name);
                }
            }
        };
        
        // The validators are set on the MachState variables themselves, not on the combo boxes.
        ms.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET,axis).setValidator(masterValidator);
        ms.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis).setValidator(slaveValidator);
        
        limitsLayout.add(UWKit.newLabel(""), "sgy");
        limitsLayout.add(UWKit.newCheckBox(ms.getVariable(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis),"Limits enabled",true,false),"wrap,span 3");
        limitsLayout.add(UWKit.newLabel(UWKit.concat("Min:")), "sgy,align right");
        limitsLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis),16,7,ms.getDroFormatVariable(),null), "sgx g1");
        limitsLayout.add(UWKit.newLabel(unit), "align left");
        
        Button minbtn, maxbtn;
        limitsLayout.add(minbtn = UWKit.newButton("Touch"),"wrap 0");
        
        minbtn.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                if (main.checkConnected()) {
                    int[] motorPosition = main.m_MachController.getMotorPosition();
                    double[] coordinate = main.m_MachController.axisPositionFromMotorPosition(motorPosition);
                    
                    // Writes this axis's coordinate to the raw limit variable. The text field
                    // shows the scaled view of that same parameter.
                    ms.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis).setValue(coordinate[axis]);
                }
            }
        });
        
        limitsLayout.add(UWKit.newLabel(UWKit.concat("Max:")), "align right");
        limitsLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis),16,7,ms.getDroFormatVariable(),null), "sgx g1");
        limitsLayout.add(UWKit.newLabel(unit), "align left");
        limitsLayout.add(maxbtn = UWKit.newButton("Touch"),"wrap 0");
        
        maxbtn.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                if (main.checkConnected()) {
                    int[] motorPosition = main.m_MachController.getMotorPosition();
                    double[] coordinate = main.m_MachController.axisPositionFromMotorPosition(motorPosition);
                    
                    ms.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis).setValue(coordinate[axis]);
                }
            }
        });
        
        // MOTION LIMITS PANEL:
        
        Variable velocity     = UWKit.concat(unit, "/s");
        // Like the velocity label, these unit strings are derived from the unit variable, so "mm"
        // gives "mm/s^2" and "deg" gives "deg/s^2".
        Variable acceleration = UWKit.concat(unit, "/s^2");
        Variable jerk         = UWKit.concat(unit, "/s^3");
        
        // Crawl lengths are in the plain axis unit, so this is the same variable as unit.
        Variable aunit = unit;
        
        Layout maxLayout = UWKit.newTitledLayout("Motion Limits");
        maxLayout.add(UWKit.newLabel("Velocity:"), "align right");
        maxLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MAX_VELOCITY), 16, 7, ms.getDroFormatVariable(), null));
        maxLayout.add(UWKit.newLabel(velocity), "wrap");
        maxLayout.add(UWKit.newLabel("Acceleration:"), "align right");
        maxLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MAX_ACCELERATION), 16, 7, ms.getDroFormatVariable(), null));
        maxLayout.add(UWKit.newLabel(acceleration), "wrap");
        
        // JOGGING PANEL:
        
        int width = Main.compactUI() ? 6 : 7;
        
        // Jogging and homing fields use a column width of 6 in the compact UI and 7 otherwise. The
        // motor and limit fields always use 7.
        Layout jogLayout = UWKit.newTitledLayout("Jogging");
        jogLayout.add(UWKit.newLabel("Crawl velc.:"), "align right");
        jogLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.JOG_LO_VELOCITY_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        jogLayout.add(UWKit.newLabel(velocity),"align left,wrap");
        jogLayout.add(UWKit.newLabel("Crawl len.:"), "align right");
        jogLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.JOG_CRAWL_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        jogLayout.add(UWKit.newLabel(aunit),"align left,wrap");
        jogLayout.add(UWKit.newLabel("Min. crawl:"), "align right");
        jogLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.JOG_MIN_CRAWL_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        jogLayout.add(UWKit.newLabel(aunit),"align left,wrap");
        jogLayout.add(UWKit.newLabel("Accel.:"), "align right");
        jogLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.JOG_ACCELERATION_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        jogLayout.add(UWKit.newLabel(acceleration),"align left,wrap");
        jogLayout.add(UWKit.newLabel("Jog velc.:"), "align right");
        jogLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.JOG_HI_VELOCITY_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        jogLayout.add(UWKit.newLabel(velocity),"align left,wrap");
        
        // Homing panel
        
        Layout homingLayout = UWKit.newTitledLayout("Homing");
        homingLayout.add(UWKit.newLabel("Crawl velc.:"), "align right");
        homingLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        homingLayout.add(UWKit.newLabel(velocity),"align left,wrap");
        homingLayout.add(UWKit.newLabel("Home velo.:"), "align right");
        homingLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        homingLayout.add(UWKit.newLabel(velocity),"align left,wrap");
        homingLayout.add(UWKit.newLabel("Accel.:"), "align right");
        homingLayout.add(UWKit.newTextField(ms.getScaledVariable(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET,axis),16,width,ms.getDroFormatVariable(),null));
        homingLayout.add(UWKit.newLabel(acceleration),"align left,wrap");
        
        // The card is laid out left to right as motor config, jogging, then homing above axis
        // limits, and every column grows to fill the card.
        Layout tuningLayout     = motorLayout;
        Layout jogLayoutFlowy   = UWKit.newLayout("flowy");
        jogLayoutFlowy.add(jogLayout, "growx");
        Layout homeLayoutFlowy  = UWKit.newLayout("flowy");
        homeLayoutFlowy.add(homingLayout, "growx");
        homeLayoutFlowy.add(limitsLayout, "growx");
        
        Layout cnt = UWKit.newLayout("flowx,filly");
        cnt.add(tuningLayout, "grow");
        cnt.add(jogLayoutFlowy, "grow");
        cnt.add(homeLayoutFlowy, "grow");
        
        // For axis index 2, safe Z is appended last in the third column, below homing and axis
        // limits.
        if (safeZLayout != null)
            homeLayoutFlowy.add(safeZLayout, "growx");
        
        return cnt;
    }
}
