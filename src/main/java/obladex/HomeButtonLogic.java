package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.widgets.Button;

import motorcontrol.MachController;

/**
 * What a HOME button does for its axes.
 */
public class HomeButtonLogic
{
   /**
    * Each axis that is homing stops homing; any other axis starts homing to its home position,
    * or, without a home switch (polarity below 0), takes the home position as its position at
    * once. Needs a connected controller in HOLD or STOP; refusals are thrown as
    * IllegalArgumentException with the message for the user.
    */
   public static void doHomeAction(Button button, int... axes)
   {
      MachController mc = Main.m_Main.m_MachController;

      if (!Main.m_Main.checkConnected())
         return;
      mc.ensurePausedOrStopped(null);

      try
      {
         for (int axis : axes)
         {
            if (!mc.m_MachState.isAxisEnabled(axis))
               throw new IllegalArgumentException("This axis is not configured for use");

            if (mc.isHoming(axis))
            {
               mc.stopHoming(axis);
               continue;
            }

            // The home position in mm times steps per mm, rounded to the nearest step.
            int steps = (int) Math.round(mc.m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, axis)
                  * mc.m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis));

            if (mc.m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis) < 0)
               mc.resetPosition(axis, steps);
            else
               mc.startHoming(axis, steps);
         }
      }
      catch (Exception ex)
      {
         // MachController declares Exception; what it throws are refusals with a message.
         throw new IllegalArgumentException(ex.getMessage(), ex);
      }
   }
}
