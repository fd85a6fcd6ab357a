package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachState;

import java.text.DecimalFormat;

/**
 * Builds the tool setup screen: the current tool, the tool setter and the tool table with the
 * diameter and length of every tool.
 */
public class ToolSetupPanel
{
   private static final int NUM_TOOLS = 255;

   public static Layout newToolOffsetPanel(Main main, MachState machState)
   {
      Variable droFormatVar = machState.getDroFormatVariable();

      Layout top = UWKit.newLayout("");
      top.add(UWKit.newLabel("Current Tool:"), "align right");
      top.add(UWKit.newTextField(machState.getVariable(MachParam.CURRENT_TOOL), 16, 3, new DecimalFormat("0"), null), "wrap");
      top.add(UWKit.newLabel("Tool Setter Height:"), "align right");
      top.add(UWKit.newTextField(machState.getScaledVariable(MachParam.TOOL_GAGE_HEIGHT), 16, 7, droFormatVar, null));
      top.add(UWKit.newLabel(machState.getLengthUnit()));
      Button measure = UWKit.newButton("Measure Length");
      measure.addActionListener(() ->
      {
         if (main.checkConnected())
            runAutoToolSetterScript(main);
      });
      top.add(measure, "gapleft 20");

      Layout table = UWKit.newLayout("");
      table.add(UWKit.newLabel("Tool"), "align right");
      table.add(UWKit.newLabel("Diameter"), "center");
      table.add(UWKit.newLabel("Length"), "center");
      table.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");
      for (int t = 1; t <= NUM_TOOLS; t++)
      {
         table.add(UWKit.newLabel("!" + t), "align right");
         table.add(UWKit.newTextField(machState.getScaledVariable(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, t - 1), 16, 7, droFormatVar, null));
         table.add(UWKit.newTextField(machState.getScaledVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, t - 1), 16, 7, droFormatVar, null), "wrap");
      }
      Layout scroll = UWKit.m_Factory.createScrollLayout();
      scroll.add(table);

      Layout panel = UWKit.newTitledLayout("Tool Setup", "flowy,fill");
      panel.add(top);
      panel.add(scroll, "grow,push,h 100:300:");
      return panel;
   }

   /**
    * Measures the length of the current tool: the tool probes down onto the tool setter (whose
    * top is at the tool setter height, in work coordinates) and goes back up. The length is
    * then the height at which it touched above the setter, plus the length compensation active
    * while it probed.
    */
   public static void runAutoToolSetterScript(Main main)
   {
      MachState machState = main.m_MachController.getMachState();
      int tool = machState.getParamInt(MachParam.CURRENT_TOOL);
      if (tool < 1 || tool > NUM_TOOLS)
      {
         Main.m_MainWindow.setButtonErrorAndBeep("No tool selected");
         return;
      }
      // The script's G91 changes INCREMENTAL_XYZ_MODE, which is put back when it has run.
      boolean oldIncremental = machState.getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);
      Main.m_MainWindow.execute("G91 F60 G31 Z-25 \nG0 Z25", errorMessage ->
      {
         machState.setParam(MachParam.INCREMENTAL_XYZ_MODE, oldIncremental);
         if (errorMessage == null)
         {
            // 2002 holds the Z where the probe tripped, in user units.
            double touched = machState.getParamDouble(2002) * machState.getParamDouble(MachParam.UNIT_SIZE);
            machState.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tool - 1,
                  touched - machState.getParamDouble(MachParam.TOOL_GAGE_HEIGHT) + machState.getLengthCompensation());
         }
      });
   }
}
