/*
 * Builds the Coordinates panel. Per-axis offset and scale fields are bound to the numbered
 * parameters 5211 to 5216 and 5191 to 5196, and the rotation, polar mode and compensation groups
 * are bound to MachState variables. The tool length field is backed by a computed, write-rejecting
 * variable that is refreshed by observers on UNIT_SIZE, LENGTH_COMPENSATION and the tool length
 * offset entries. Two buttons reset the offsets and the scales. The grid placement of the polar
 * and compensation groups depends on compactUI.
 */
package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

public class CoordinatesPanel {
    
    public static Layout newOffsetsPanel(final Main main, final MachState state) {
        
        Layout offsetsLayout  = UWKit.newTitledLayout("Coordinates");
        Layout offsetLayout   = UWKit.newTitledLayout("Offset (G52/G92)"     ,"insets 2 2 0 2");
        Layout scaleLayout    = UWKit.newTitledLayout("Scale (G51)"          ,"insets 2 2 0 2");
        Layout rotationLayout = UWKit.newTitledLayout("Rotation (G68)"       ,"insets 2 2 0 2");
        Layout polarLayout    = UWKit.newTitledLayout("Polar Mode (G16)"     ,"insets 2 2 0 2");
        Layout compLayout     = UWKit.newTitledLayout("Compensation"         ,"insets 2 2 0 2");
    
        offsetsLayout.add(offsetLayout, "cell 0 0,spany 2,top");
        offsetsLayout.add(scaleLayout, "cell 1 0,spany 2,top");
        offsetsLayout.add(rotationLayout, "cell 2 0,spany 2,top");
        // In compact mode, polar and compensation stack in column 3, one row each. Otherwise polar
        // spans both rows of column 3 and compensation takes column 4.
        if (Main.compactUI()) {
            offsetsLayout.add(polarLayout, "cell 3 0,spany 1,top");
            offsetsLayout.add(compLayout, "cell 3 1,spany 1,top");
        }
        else {
            offsetsLayout.add(polarLayout, "cell 3 0,spany 2,top");
            offsetsLayout.add(compLayout, "cell 4 0,spany 1,top");
        }
            
        
        Variable droFormat = state.getDroFormatVariable();
        
        // For i from 0 to 5, offsets use parameters 5211 to 5216 through the scaled view, and
        // scales use 5191 to 5196 unscaled, since a scale factor has no length unit.
        for (int i = 0; i < 6; i++) {
            
            String ax = Interpreter.getAxisLetter(i);
            
            offsetLayout.add(UWKit.newLabel(ax+":"));
            offsetLayout.add(UWKit.newTextField(state.getScaledVariable(5211 + i), 16, 7, droFormat, null), "wrap,growx");
            
            scaleLayout.add(UWKit.newLabel(ax+":"));
            scaleLayout.add(UWKit.newTextField(state.getVariable(5191 + i), 16, 7, droFormat, null), "wrap,growx");
        }
        
        rotationLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.ROTATION_ON), "Rotation ON", true, false), "span 2, wrap");
        rotationLayout.add(UWKit.newLabel("Angle:"), "align right");
        // The field shows the stored angle divided by PI/180, so a stored value of 0.5236 is
        // displayed as about 30.0.
        rotationLayout.add(UWKit.newTextField(UWKit.divide(state.getNumericVariable(MachParam.ROT_ANGLE), Math.PI / 180), 16, 7, droFormat, null), "wrap");
        rotationLayout.add(UWKit.newLabel("Center X:"), "align right");
        rotationLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.ROT_CENTER_X), 16, 7, droFormat, null), "wrap");
        rotationLayout.add(UWKit.newLabel("Center Y:"), "align right");
        rotationLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.ROT_CENTER_Y), 16, 7, droFormat, null), "wrap");
        
        polarLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.POLAR_MODE_ON), "Polar mode ON", true, false), "span 2,wrap");
        polarLayout.add(UWKit.newLabel("Origin X:"), "align right");
        polarLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.POLAR_ORIGIN_X), 16, 7, droFormat, null), "wrap");
        polarLayout.add(UWKit.newLabel("Origin Y:"), "align right");
        polarLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.POLAR_ORIGIN_Y), 16, 7, droFormat, null), "wrap");
        
        compLayout.add(UWKit.newLabel("Radius:"), "align right");
        compLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.RADIUS_COMPENSATION), 16, 7, droFormat, null), "wrap");
        
        // read-only view of the active tool length compensation in display units
        SimpleVariable compLen = new SimpleVariable("0.0") {
            
            // Computed on every read from the length compensation divided by UNIT_SIZE.
            // Nothing is stored here.
            @Override
            public synchronized Object getValue() {
                return state.getLengthCompensation() / state.getParamDouble(MachParam.UNIT_SIZE);
            }
            
            @Override
            public synchronized void setValue(Object value) {
                // Any write through setValue throws, so the length field cannot change the stored
                // compensation.
                throw new IllegalArgumentException("Tool length compensation can only be set with G43 code.");
            }
        };
        
        // The computed value has no change source of its own, so these observers fire its change
        // event when UNIT_SIZE or LENGTH_COMPENSATION changes.
        state.getVariable(MachParam.UNIT_SIZE).addObserver(new Observer() {
            @Override
            public void valueChanged(Observable obs) {
                compLen.fireChangeEvent();
            }
        });
        
        state.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(new Observer() {
            @Override
            public void valueChanged(Observable obs) {
                compLen.fireChangeEvent();
            }
        });
        
        // One observer per entry 0 to 253 of TOOL_CONFIG_LENGTH_OFFSET refreshes the length field. It
        // is attached when the LENGTH_COMPENSATION observer is added (which calls it at once) and again on each
        // change of LENGTH_COMPENSATION, taken off first so that it is attached only once.
        for (int i = 1; i < 255; i++) {
            // The loop counter is copied into a final local so each observer keeps its own entry
            // index; i from 1 to 254 maps to entries 0 to 253 through id - 1.
            final int id = i;
            final Observer toolObserver = new Observer() {
                @Override
                public void valueChanged(Observable obs) {
                    compLen.fireChangeEvent();
                }
            };
            
            state.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(new Observer() {
                @Override
                public void valueChanged(Observable obs) {
                    state.getVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, id - 1).removeObserver(toolObserver);
                    state.getVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, id - 1).addObserver(toolObserver);
                }
            });
        }
        
        compLayout.add(UWKit.newLabel("Length:"), "align right");
        compLayout.add(UWKit.newTextField(compLen, 16, 7, droFormat, null), "wrap");
        
        offsetLayout.add(UWKit.newLabel(""));
        Button clearOffBtn = UWKit.newButton("Clear (G92.1)");
        offsetLayout.add(clearOffBtn, "wrap,growx");
        
        scaleLayout.add(UWKit.newLabel(""));
        Button clearScaleBtn = UWKit.newButton("Clear (G50)");
        scaleLayout.add(clearScaleBtn, "wrap,growx");
        
        // Writes 0.0 to the raw parameters 5211 to 5216, which is zero in any display unit, and
        // leaves the scales and AXIS_SCALING_ON untouched.
        clearOffBtn.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                
                for (int i = 0; i < 6; i++) {
                    state.getVariable(5211 + i).setValue(0.0);
                }
            }
        });
        
        clearScaleBtn.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                // Clears AXIS_SCALING_ON and resets all six scales to 1.0, which is the identity scale.
                state.getVariable(MachParam.AXIS_SCALING_ON).setValue(false);
                
                for (int i = 0; i < 6; i++) {
                    state.getVariable(5191 + i).setValue(1.0);
                }
            }
        });
        
        // Only the outer layout is returned. The observers added above stay registered on the
        // state variables.
        return offsetsLayout;
    }
}
