/*
 * Installs value checks on machine-state parameters, and checks the motor assignment of enabled
 * axes before the machine is used. initValidators attaches a lambda to each variable, which
 * rejects a value by throwing InvalidValueException. The two calibration checks read each other's
 * current value from the shared MachState when they run. validateMotorParameters walks the axes in
 * order and throws IllegalArgumentException at the first conflict it finds.
 */
package obladex.gcode;

import java.text.DecimalFormat;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.InvalidValueException;

import motorcontrol.MachController;

/**
 * The checks on the machine parameters that the setup views edit.
 */
public class ParameterValidators
{
   /**
    * Installs on the parameters of the controller's state the checks that keep them usable: positive
    * motion limits, step ratios and cycle time, a valid DRO format, two distinct spindle
    * calibration speeds.
    */
   public static void initValidators(MachController controller)
   {
      MachState s = controller.getMachState();
      int[] positive = { MachParam.MAX_VELOCITY, MachParam.MAX_ACCELERATION, MachParam.MAX_JERK,
         MachParam.CYCLE_TIME, MachParam.ARC_TOLERANCE, MachParam.UNIT_SIZE, 15297 };
      for (int id : positive)
      {
         // Rejects zero as well as negatives, so 0.001 passes but 0 does not.
         s.getVariable(id).setValidator(value -> positive(value));
      }
      for (int axis = 0; axis < MachState.NUM_AXES; axis++)
      {
         s.getVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis).setValidator(value -> positive(value));
         s.getVariable(MachParam.MOTOR_VELOCITY_SCALER, axis).setValidator(value -> positive(value));
      }
      s.getVariable(MachParam.PATH_TOLERANCE).setValidator(value ->
      {
         // Unlike the positive set, zero is allowed here.
         if (((Number)value).doubleValue() < 0)
         {
            throw new InvalidValueException("Value must not be negative");
         }
      });
      s.getVariable(15300).setValidator(value ->
      {
         try
         {
            // The constructor throws IllegalArgumentException for a malformed pattern. The object
            // is then discarded, because only the throw matters; "0.000" passes.
            new DecimalFormat(value.toString());
         }
         catch (IllegalArgumentException e)
         {
            throw new InvalidValueException("Not a number format: " + value);
         }
      });
      // Each side compares against the other's stored value at validation time, using exact double
      // equality. Setting one to the other's current value is rejected, while 1000.0 against
      // 1000.0001 passes.
      s.getVariable(15359).setValidator(value -> differs(value, s.getParamDouble(15360)));
      s.getVariable(15360).setValidator(value -> differs(value, s.getParamDouble(15359)));
   }

   private static void positive(Object value)
   {
      if (((Number)value).doubleValue() <= 0)
      {
         throw new InvalidValueException("Value must be greater than zero");
      }
   }

   private static void differs(Object value, double other)
   {
      if (((Number)value).doubleValue() == other)
      {
         throw new InvalidValueException("Low and high calibration speeds must differ");
      }
   }

   /**
    * Throws IllegalArgumentException with a message for the user when an enabled axis has no
    * motor, a motor the controller does not have, a motor another axis uses too, or no step
    * ratio.
    */
   public static void validateMotorParameters(MachController controller)
   {
      MachState s = controller.getMachState();
      int motors = controller.getMotorPosition().length;
      // The array is never indexed at or beyond motors, because the range check comes before the
      // index. Negative motor numbers never index it.
      boolean[] used = new boolean[Math.max(motors, MachState.NUM_AXES)];
      for (int axis = 0; axis < MachState.NUM_AXES; axis++)
      {
         if (!s.isAxisEnabled(axis))
         {
            continue;
         }
         String name = Interpreter.getAxisLetter(axis) + " axis";
         int[] axisMotors = { s.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis),
            s.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis) };
         // Only the master must be set; a negative slave passes through the loop without being
         // marked.
         if (axisMotors[0] < 0)
         {
            throw new IllegalArgumentException(name + " is ON but has no master motor, see Axis Setup");
         }
         for (int motor : axisMotors)
         {
            if (motor >= motors)
            {
               // With 3 motors, motor 3 gives "motors 0..2".
               throw new IllegalArgumentException(name + " uses motor " + motor + " but the controller has motors 0.."
                     + (motors - 1));
            }
            // The master is marked first, so a slave equal to the axis's own master is also caught
            // here.
            if (motor >= 0 && used[motor])
            {
               throw new IllegalArgumentException("Motor " + motor + " is used by more than one axis, see Axis Setup");
            }
            if (motor >= 0)
            {
               used[motor] = true;
            }
         }
         // This runs after the motor checks, so a motor error is reported before a missing step
         // ratio.
         if (s.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis) <= 0)
         {
            throw new IllegalArgumentException(name + " has no step ratio, see Axis Setup");
         }
      }
   }
}
