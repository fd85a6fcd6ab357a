package obladex.gcode;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.Variable;

import motorcontrol.MachiningState;

/**
 * Every machine setting and modal G-code state as numbered parameters (ids in MachParam), each an
 * observable Variable, plus the machine position and the transforms between machine (axis) and
 * work (local) coordinates. Lengths are kept in mm; "scaled" variables show them in user units
 * (UNIT_SIZE is the number of mm per user unit).
 */
public class MachState implements MachParam
{
   /**
    * Plain numbered parameters below this id that have no Variable of their own (the G-code #n
    * parameters) live in m_DoubleValues.
    */
   private static final int NUMBERED_PARAMETERS = 5400;

   public static final int NUM_AXES = 6;

   static final int NUM_TOOLS = 255;

   /**
    * G54..G59 are work offsets 1..6, G59 P7..P9 the others.
    */
   static final int NUM_WORK_OFFSETS = 9;

   static final int AXIS_SCALE = 5191;

   static final int G92_OFFSET = 5211;

   static final int WORK_OFFSET_NO = 5220;

   private static final int WORK_OFFSET_ROTATION = 19;

   private static final int WORK_OFFSET_STRIDE = 20;

   /**
    * Values of the parameters with no Variable, indexed by id.
    */
   public double[] m_DoubleValues = new double[NUMBERED_PARAMETERS];

   private final String m_Name;

   private final Map<Integer, SimpleVariable> m_Variables = new LinkedHashMap<>();

   private final Map<Long, SimpleVariable> m_IndexedVariables = new LinkedHashMap<>();

   private final Map<Long, NumericVariable> m_ScaledVariables = new LinkedHashMap<>();

   private final SimpleVariable<String> m_LengthUnit = new SimpleVariable<>("mm");

   private final SimpleVariable<String> m_SpeedUnit = new SimpleVariable<>("mm/s");

   private final SimpleVariable<String> m_AccelUnit = new SimpleVariable<>("mm/s^2");

   private final SimpleVariable<String> m_JerkUnit = new SimpleVariable<>("mm/s^3");

   private volatile double[] m_AxisPos = new double[NUM_AXES];

   private volatile MachiningState m_MachiningState = MachiningState.STOPPED;

   private volatile Runnable m_RecompileCallback;

   /**
    * A state named name (for messages); withDefaults gives every parameter its default, otherwise
    * the state starts empty.
    */
   public MachState(String name, boolean withDefaults)
   {
      m_Name = name;
      if (withDefaults)
      {
         defineDefaults();
         getVariable(UNIT_SIZE).addObserver(o -> updateUnits());
         // The program is compiled in the work coordinates, so a change of them compiles it again.
         for (int id = AXIS_SCALE; id < getWorkOffsetBaseIndex(NUM_WORK_OFFSETS + 1); id++)
         {
            if (m_Variables.containsKey(id))
            {
               getVariable(id).addObserver(o -> retrigCompile());
            }
         }
      }
   }

   /**
    * An independent copy of source: same parameter values and position, no observers.
    */
   public MachState(String name, MachState source)
   {
      this(name, false);
      synchronized (source)
      {
         for (Map.Entry<Integer, SimpleVariable> e : source.m_Variables.entrySet())
         {
            m_Variables.put(e.getKey(), newVariable(e.getValue().getValue()));
         }
         for (Map.Entry<Long, SimpleVariable> e : source.m_IndexedVariables.entrySet())
         {
            m_IndexedVariables.put(e.getKey(), newVariable(e.getValue().getValue()));
         }
         m_DoubleValues = source.m_DoubleValues.clone();
      }
      m_AxisPos = source.m_AxisPos.clone();
      m_MachiningState = source.m_MachiningState;
      getVariable(UNIT_SIZE).addObserver(o -> updateUnits());
   }

   // ------------------------------------------------------------------ the parameter table

   private void defineDefaults()
   {
      for (int i = 0; i < NUM_AXES; i++)
      {
         define(AXIS_SCALE + i, 1.0);
         define(G92_OFFSET + i, 0.0);
      }
      m_Variables.put(WORK_OFFSET_NO, new Param(1, 1, NUM_WORK_OFFSETS));
      for (int n = 1; n <= NUM_WORK_OFFSETS; n++)
      {
         for (int i = 0; i < NUM_AXES; i++)
         {
            define(getWorkOffsetBaseIndex(n) + i, 0.0);
         }
         define(getWorkOffsetBaseIndex(n) + WORK_OFFSET_ROTATION, 0.0);
      }
      Object[] table = {
         ACTIVE_PLANE, G17_XYPlane, PATH_CONTROL_MODE, G64_BestSpeedMode, MOTION_MODE, G0_RapidPositioning,
         FEED_RATE_MODE, G94_FeedPerMinute, COOLANT_ON, false, COOLANT_TYPE, M8_FloodCooling, SPINDLE_ON, false,
         SPINDLE_SPEED, 1000.0, SPINDLE_DIRECTION, M3_SpindleClockwise, POLAR_MODE_ON, false, ROTATION_ON, false,
         FEED_OVERRIDE_ON, false, FEED_OVERRIDE, 1.0, INCREMENTAL_XYZ_MODE, false, INCREMENTAL_IJK_MODE, true,
         AXIS_SCALING_ON, false, RADIUS_COMPENSATION, 0.0, LENGTH_COMPENSATION, 0, ROT_ANGLE, 0.0, ROT_CENTER_X,
         0.0, ROT_CENTER_Y, 0.0, UNIT_SIZE, 1.0, POLAR_ORIGIN_X, 0.0, POLAR_ORIGIN_Y, 0.0, PATH_TOLERANCE, 0.05,
         FEED_RATE, 600.0, CURRENT_TOOL, 1, MAX_ACCELERATION, 500.0, MAX_VELOCITY, 30.0, CYCLE_TIME, 0.01,
         PROBE_DIAMETER, 4.0, Z_GAGE_HEIGHT, 0.0, TOOL_GAGE_HEIGHT, 0.0, SPINDLE_SPEED_MIN, 0.0, SPINDLE_SPEED_MAX, 24000.0,
         SPINDLE_SPEED_STEP, 1000.0,
         P_WORD_IN_MSEC, false, SPINDLE_OVERRIDE_SPEED, 1000.0, SPINDLE_OVERRIDE_ON, false,
         FEED_IN_UNITS_PER_MINUTE, false, PAUSE_AT_M1, false, JOG_KEYS_MODE, JogKeysModeXYZ, JOG_MODE, JogModeFast,
         MAX_JERK, 10000.0, RADIUS_COMPENSATION_MITER_JOIN, false, RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE,
         100.0, ARC_TOLERANCE, 0.01, RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE, 10.0, AUTO_SPINDLE_OFF, true,
         AUTO_COOLANT_OFF, true, PROBE_POLARITY, true, CANNED_CYCLE_RETRACT_LEVEL, 0.0, CANNED_CYCLE_PECK_DISTANCE,
         0.0, CANNED_CYCLE_HOLE_BOTTOM, 0.0, CANNED_CYCLE_INITIAL_LEVEL, 0.0, CANNED_CYCLE_DRILL_DWELL, 0.0,
         CANNED_CYCLE_RECTRACT_DISTANCE, 0.5, TOUCH_MODE, TouchModeEdgeFinder, SAFE_Z, Double.NaN,
         CALIB_GAZE_SIZE, 20.0, TOUCH_PLATE_USE_CURRENT_TOOL, false, TOUCH_PLATE_VERTICAL_EDGE, 5.0,
         TOUCH_PLATE_HORIZONTAL_EDGE, 5.0, TOUCH_PLATE_PROBE_Z, true, TOUCH_PLATE_PROBE_ROTATION, true,
         TOUCH_PLATE_TOOL_DIAMETER, 6.0, TOUCH_PLATE_PROBE_Z_DISTANCE, 15.0, TOUCH_PLATE_PROBE_XY_DISTANCE, 10.0,
         TOUCH_PLATE_PROBE_ROTATION_DISTANCE, 30.0, WINDOW_SPLIT, 0, WINDOW_POS_X, 0, WINDOW_POS_Y, 0, WINDOW_WIDTH,
         0, WINDOW_HEIGHT, 0, FULLSCREEN_MODE, FullScreenMode_None, SHUTDOWN_ON_QUIT, false, ONSCREEN_KEYBOARD, false,
         USE_NEW_ARC_INTERPOLATOR, false,
         15295, false, // TOAD communication log
         15296, false, // Java console log to file
         15297, 30.0, // display refresh, fps
         15298, 0, // UI size: 0 standard, 1 compact, 2 minimal
         15299, "English", // language
         15300, "0.000", // DRO format
         15301, System.getProperty("user.home"), // user function file dialog start dir
         15302, "", // motor controller port
         15303, 500.0, 15305, 20.0, 15307, 1, 15308, 10000.0, // motor test accel, velocity, direction, jerk
         15310, "", 15311, "", 15312, "", 15313, "", 15314, "", 15315, "", 15316, "", 15317, "", // F1..F8 files
         15320, 0x804040, 15321, 0x408040, 15322, 0x404080, // grid colours XY, YZ, ZX (RGB)
         15330, 0.0, 15331, 0xC0C0C0, // tool display diameter and colour
         15335, 0xFF4040, 15336, 0x4040FF, 15337, 0xFFFF00, 15338, 0x00C0C0, // path colours
         15339, 1.0, 15340, 2.0, // planned and machined path width, px
         15350, ".csv", 15351, "0.000", 15352, ",", // export format, number format, separator
         15355, 2, // motor controller type (2 = TOAD4+)
         15356, false, // click sound
         15357, 0.0, 15358, 100.0, 15359, 0.0, 15360, 24000.0, // spindle calibration: DAC % and rpm, low/high
         16500, 1, 16501, 1.0, 16502, 10.0, // grid mode, line width, spacing
         16503, -100.0, 16504, -100.0, 16506, -50.0, 16507, 100.0, 16508, 100.0, 16509, 50.0, // grid min, max
         16510, 0.0, 16511, 0.0, 16512, 0.0 }; // grid plane positions
      for (int i = 0; i < table.length; i += 2)
      {
         define((Integer)table[i], table[i + 1]);
      }

      for (int a = 0; a < NUM_AXES; a++)
      {
         boolean on = a < 3;
         Object[] motor = {
            MOTOR_CURRENT_MODE_OFFSET, 2, MOTOR_HOME_POSITION_OFFSET, 0.0, MOTOR_STEP_RATIO_OFFSET, 400.0,
            MOTOR_MACH_ENABLED_OFFSET, on, MOTOR_HOME_POLARITY_OFFSET, 1, MOTOR_DIR_POLARITY_OFFSET, 1,
            MOTOR_LIMIT_MIN_OFFSET, -1000.0, MOTOR_LIMIT_MAX_OFFSET, 1000.0, MOTOR_LIMIT_ENABLED_OFFSET, false,
            MOTOR_AUTO_ZERO_OFFSET, false, MOTOR_MASTER_MOTOR_OFFSET, on ? a : -1, MOTOR_SLAVE_MOTOR_OFFSET, -1,
            MOTOR_HOMING_CRAWL_SPEED_OFFSET, 1.0, MOTOR_HOMING_MAX_SPEED_OFFSET, 10.0,
            MOTOR_HOMING_ACCELERATION_OFFSET, 100.0, MOTOR_VELOCITY_SCALER, 1.0, MOTOR_INVERT_ENABLE, false,
            JOG_LO_VELOCITY_OFFSET, 2.0, JOG_HI_VELOCITY_OFFSET, 20.0, JOG_ACCELERATION_OFFSET, 200.0,
            JOG_CRAWL_OFFSET, 1.0, JOG_MIN_CRAWL_OFFSET, 0.01 };
         for (int i = 0; i < motor.length; i += 2)
         {
            m_IndexedVariables.put(key((Integer)motor[i], a), newVariable(motor[i + 1]));
         }
      }
      for (int t = 0; t < NUM_TOOLS; t++)
      {
         m_IndexedVariables.put(key(TOOL_CONFIG_DIAMETER_OFFSET, t), newVariable(6.0));
         m_IndexedVariables.put(key(TOOL_CONFIG_LENGTH_OFFSET, t), newVariable(0.0));
      }
      for (int a = 0; a < 2; a++)
      {
         m_IndexedVariables.put(key(PROBE_CALIB_NEG_OFFSET, a), newVariable(0.0));
         m_IndexedVariables.put(key(PROBE_CALIB_POS_OFFSET, a), newVariable(0.0));
      }
   }

   private void define(int id, Object value)
   {
      m_Variables.put(id, newVariable(value));
   }

   private static SimpleVariable newVariable(Object value)
   {
      if (value instanceof Number)
      {
         return new Param((Number)value);
      }
      return new SimpleVariable<>(value);
   }

   private static long key(int id, int index)
   {
      return ((long)id << 32) | (index & 0xFFFFFFFFL);
   }

   /**
    * A numeric parameter: a value of another Number type is stored as the type of its default
    * (Integer or Double).
    */
   private static class Param extends NumericVariable
   {
      private final boolean m_Integer;

      Param(Number value)
      {
         super(value);
         m_Integer = value instanceof Integer;
      }

      Param(Number value, Number min, Number max)
      {
         super(value, min, max);
         m_Integer = value instanceof Integer;
      }

      @Override
      public void setValue(Object value)
      {
         super.setValue(coerce(value, m_Integer ? (Object)0 : (Object)0.0));
      }
   }

   /**
    * Converts value to the type of like: numbers to Integer or Double, numbers and text to Boolean
    * (non-zero is true), anything to String. Values of other types are returned unchanged.
    */
   private static Object coerce(Object value, Object like)
   {
      if (like instanceof Integer)
      {
         if (value instanceof Boolean)
         {
            return (Boolean)value ? 1 : 0;
         }
         if (value instanceof String)
         {
            return (int)Double.parseDouble((String)value);
         }
         return value instanceof Number ? Integer.valueOf((int)Math.round(((Number)value).doubleValue())) : value;
      }
      if (like instanceof Double)
      {
         if (value instanceof Boolean)
         {
            return (Boolean)value ? 1.0 : 0.0;
         }
         if (value instanceof String)
         {
            return Double.parseDouble((String)value);
         }
         return value instanceof Number ? Double.valueOf(((Number)value).doubleValue()) : value;
      }
      if (like instanceof Boolean)
      {
         if (value instanceof Number)
         {
            return ((Number)value).doubleValue() != 0;
         }
         return value instanceof String ? Boolean.valueOf((String)value) : value;
      }
      if (like instanceof String && value != null)
      {
         return value.toString();
      }
      return value;
   }

   // ------------------------------------------------------------------ parameter access

   /**
    * The Variable of parameter id, always the same instance. Ids in the shortcut and joystick
    * groups are made on first use.
    */
   public synchronized SimpleVariable getVariable(int id)
   {
      SimpleVariable v = m_Variables.get(id);
      if (v == null)
      {
         if ((id & (MASK_SHORTCUT | MASK_JOYSTICK)) == 0)
         {
            throw new IllegalArgumentException("No parameter " + id + " in " + m_Name);
         }
         v = new SimpleVariable<Object>(null);
         m_Variables.put(id, v);
      }
      return v;
   }

   /**
    * The Variable of entry index of the indexed parameter id (per axis, motor, tool ...), always
    * the same instance.
    */
   public synchronized SimpleVariable getVariable(int id, int index)
   {
      SimpleVariable v = m_IndexedVariables.get(key(id, index));
      if (v == null)
      {
         if ((id & (MASK_SHORTCUT | MASK_JOYSTICK)) == 0)
         {
            throw new IllegalArgumentException("No parameter " + id + "[" + index + "] in " + m_Name);
         }
         v = new SimpleVariable<Object>(null);
         m_IndexedVariables.put(key(id, index), v);
      }
      return v;
   }

   public NumericVariable getNumericVariable(int id)
   {
      return (NumericVariable)getVariable(id);
   }

   public NumericVariable getNumericVariable(int id, int index)
   {
      return (NumericVariable)getVariable(id, index);
   }

   /**
    * The value of parameter id, or null when there is no such parameter.
    */
   public synchronized Object getParam(int id)
   {
      SimpleVariable v = m_Variables.get(id);
      if (v != null)
      {
         return v.getValue();
      }
      return id >= 0 && id < NUMBERED_PARAMETERS ? (Object)m_DoubleValues[id] : null;
   }

   public int getParamInt(int id)
   {
      return (int)Math.round(getParamDouble(id));
   }

   public int getParamInt(int id, int index)
   {
      return (int)Math.round(toDouble(getVariable(id, index).getValue()));
   }

   public double getParamDouble(int id)
   {
      return toDouble(getParam(id));
   }

   public double getParamDouble(int id, int index)
   {
      return toDouble(getVariable(id, index).getValue());
   }

   public boolean getParamBoolean(int id)
   {
      return (Boolean)coerce(getParam(id), true);
   }

   public boolean getParamBoolean(int id, int index)
   {
      return (Boolean)coerce(getVariable(id, index).getValue(), true);
   }

   public String getParamString(int id)
   {
      Object value = getParam(id);
      return value == null ? null : value.toString();
   }

   private static double toDouble(Object value)
   {
      if (value == null)
      {
         throw new IllegalArgumentException("No such parameter");
      }
      return (Double)coerce(value, 0.0);
   }

   /**
    * Sets parameter id, converting value to the parameter's type; observers are told.
    */
   public void setParam(int id, Object value)
   {
      SimpleVariable v;
      synchronized (this)
      {
         v = m_Variables.get(id);
         if (v == null && id >= 0 && id < NUMBERED_PARAMETERS)
         {
            m_DoubleValues[id] = (Double)coerce(value, 0.0);
            return;
         }
      }
      if (v == null)
      {
         v = getVariable(id);
      }
      v.setValue(coerce(value, v.getValue()));
   }

   public void setParam(int id, int index, Object value)
   {
      SimpleVariable v = getVariable(id, index);
      v.setValue(coerce(value, v.getValue()));
   }

   /**
    * Sets a parameter that has no Variable (such as the probe results 2000..2005) without telling
    * anybody.
    */
   public synchronized void setParameterNoUpdate(int id, double value)
   {
      m_DoubleValues[id] = value;
   }

   // ------------------------------------------------------------------ user units

   /**
    * Length parameters of rotary axes and work rotations are angles, which have no unit size.
    */
   private static boolean isAngle(int id)
   {
      if (id > WORK_OFFSET_NO && id < getWorkOffsetBaseIndex(NUM_WORK_OFFSETS + 1))
      {
         int i = (id - getWorkOffsetBaseIndex(1)) % WORK_OFFSET_STRIDE;
         return i >= 3;
      }
      return id >= G92_OFFSET + 3 && id < G92_OFFSET + NUM_AXES;
   }

   /**
    * Parameter id in user units: reads it divided by UNIT_SIZE and writes back multiplied;
    * always the same instance.
    */
   public Variable getScaledVariable(int id)
   {
      return scaled(key(id, Integer.MIN_VALUE), (NumericVariable)getVariable(id), isAngle(id));
   }

   public Variable getScaledVariable(int id, int index)
   {
      boolean axisGroup = (id & (MASK_MOTOR | MASK_JOG)) != 0;
      return scaled(key(id, index), (NumericVariable)getVariable(id, index), axisGroup && index >= 3);
   }

   private synchronized NumericVariable scaled(long key, NumericVariable param, boolean angle)
   {
      NumericVariable v = m_ScaledVariables.get(key);
      if (v == null)
      {
         NumericVariable unit = angle ? new NumericVariable(1.0) : getNumericVariable(UNIT_SIZE);
         v = new NumericVariable(0.0)
         {
            @Override
            public Object getValue()
            {
               return param.doubleValue() / unit.doubleValue();
            }

            @Override
            public void setValue(Object value)
            {
               validate(value);
               param.setValue(((Number)value).doubleValue() * unit.doubleValue());
            }
         };
         NumericVariable fire = v;
         param.addObserver(o -> fire.fireChangeEvent());
         unit.addObserver(o -> fire.fireChangeEvent());
         m_ScaledVariables.put(key, v);
      }
      return v;
   }

   /**
    * The DRO number format pattern (parameter 15300).
    */
   public Variable getDroFormatVariable()
   {
      return getVariable(15300);
   }

   /**
    * "mm" or "inch", following UNIT_SIZE.
    */
   public Variable getLengthUnit()
   {
      return m_LengthUnit;
   }

   public Variable getSpeedUnit()
   {
      return m_SpeedUnit;
   }

   public Variable getAccelUnit()
   {
      return m_AccelUnit;
   }

   public Variable getJerkUnit()
   {
      return m_JerkUnit;
   }

   private void updateUnits()
   {
      String unit = getParamDouble(UNIT_SIZE) == 1.0 ? "mm" : "inch";
      m_LengthUnit.setValue(unit);
      m_SpeedUnit.setValue(unit + "/s");
      m_AccelUnit.setValue(unit + "/s^2");
      m_JerkUnit.setValue(unit + "/s^3");
   }

   /**
    * A length (or speed, acceleration ...) in mm as text in user units, in the DRO format.
    */
   public String formatToUserUnits(double mm)
   {
      return new DecimalFormat(getParamString(15300)).format(mm / getParamDouble(UNIT_SIZE));
   }

   // ------------------------------------------------------------------ positions and transforms

   public boolean isAxisEnabled(int axis)
   {
      return getParamBoolean(MOTOR_MACH_ENABLED_OFFSET, axis);
   }

   /**
    * The active tool length compensation in mm: the length of the tool selected by G43
    * (LENGTH_COMPENSATION), 0 when none is.
    */
   public double getLengthCompensation()
   {
      int h = getParamInt(LENGTH_COMPENSATION);
      return h > 0 && h <= NUM_TOOLS ? getParamDouble(TOOL_CONFIG_LENGTH_OFFSET, h - 1) : 0;
   }

   /**
    * The machine position, mm, 6 axes (a copy).
    */
   public double[] getAxisPos()
   {
      return m_AxisPos.clone();
   }

   public void setPositionFromAxisPos(double[] axisPos)
   {
      double[] p = new double[NUM_AXES];
      System.arraycopy(axisPos, 0, p, 0, Math.min(NUM_AXES, axisPos.length));
      m_AxisPos = p;
   }

   /**
    * The work (local) position, mm, 6 axes.
    */
   public double[] getLocalPos()
   {
      return axisToLocal(m_AxisPos);
   }

   public double getLocalPos(int axis)
   {
      return getLocalPos()[axis];
   }

   public static int getWorkOffsetBaseIndex(int workOffsetNo)
   {
      return 5201 + WORK_OFFSET_STRIDE * workOffsetNo;
   }

   /**
    * The id of the X entry of the active work offset; axis i is at +i, the rotation (radians) at
    * +19.
    */
   public int getWorkOffsetBaseIndex()
   {
      return getWorkOffsetBaseIndex(getParamInt(WORK_OFFSET_NO));
   }

   /**
    * Local to axis coordinates, in this order: G51 scaling, G68 rotation, the G52/G92 offset, the
    * rotation and offset of the active work offset, the tool length (Z). Arrays shorter than 6
    * are taken as padded with zeros; the result has the length of local.
    */
   public double[] localToAxis(double[] local)
   {
      return toAxis(local, getWorkOffsetBaseIndex());
   }

   public double[] axisToLocal(double[] axis)
   {
      return toLocal(axis, getWorkOffsetBaseIndex());
   }

   private double[] toAxis(double[] local, int base)
   {
      double[] p = scaleAndRotate(local);
      for (int i = 0; i < NUM_AXES; i++)
      {
         p[i] += getParamDouble(G92_OFFSET + i);
      }
      rotate(p, getParamDouble(base + WORK_OFFSET_ROTATION), 0, 0);
      for (int i = 0; i < NUM_AXES; i++)
      {
         p[i] += getParamDouble(base + i);
      }
      p[2] += getLengthCompensation();
      return trim(p, local.length);
   }

   private double[] toLocal(double[] axis, int base)
   {
      double[] p = trim(axis, NUM_AXES);
      p[2] -= getLengthCompensation();
      for (int i = 0; i < NUM_AXES; i++)
      {
         p[i] -= getParamDouble(base + i);
      }
      rotate(p, -getParamDouble(base + WORK_OFFSET_ROTATION), 0, 0);
      for (int i = 0; i < NUM_AXES; i++)
      {
         p[i] -= getParamDouble(G92_OFFSET + i);
      }
      if (getParamBoolean(ROTATION_ON))
      {
         rotate(p, -getParamDouble(ROT_ANGLE), getParamDouble(ROT_CENTER_X), getParamDouble(ROT_CENTER_Y));
      }
      if (getParamBoolean(AXIS_SCALING_ON))
      {
         for (int i = 0; i < NUM_AXES; i++)
         {
            p[i] /= getParamDouble(AXIS_SCALE + i);
         }
      }
      return trim(p, axis.length);
   }

   /**
    * The first steps of localToAxis: G51 scaling and G68 rotation; 6 axes out.
    */
   double[] scaleAndRotate(double[] local)
   {
      double[] p = trim(local, NUM_AXES);
      if (getParamBoolean(AXIS_SCALING_ON))
      {
         for (int i = 0; i < NUM_AXES; i++)
         {
            p[i] *= getParamDouble(AXIS_SCALE + i);
         }
      }
      if (getParamBoolean(ROTATION_ON))
      {
         rotate(p, getParamDouble(ROT_ANGLE), getParamDouble(ROT_CENTER_X), getParamDouble(ROT_CENTER_Y));
      }
      return p;
   }

   private static void rotate(double[] p, double angle, double cx, double cy)
   {
      if (angle != 0)
      {
         double c = Math.cos(angle);
         double s = Math.sin(angle);
         double x = p[0] - cx;
         double y = p[1] - cy;
         p[0] = cx + x * c - y * s;
         p[1] = cy + x * s + y * c;
      }
   }

   private static double[] trim(double[] a, int length)
   {
      double[] r = new double[length];
      System.arraycopy(a, 0, r, 0, Math.min(length, a.length));
      return r;
   }

   /**
    * Changes the active work offset so that the local position of axis reads value (mm) and the
    * other axes keep theirs.
    */
   public void setWorkOffsetFromLocal(int axis, double value)
   {
      setWorkOffsetFromLocal(getParamInt(WORK_OFFSET_NO), axis, value);
   }

   public void setWorkOffsetFromLocal(int workOffsetNo, int axis, double value)
   {
      int base = getWorkOffsetBaseIndex(workOffsetNo);
      double[] local = toLocal(m_AxisPos, base);
      double[] target = local.clone();
      target[axis] = value;
      double[] now = toAxis(local, base);
      double[] then = toAxis(target, base);
      for (int i = 0; i < NUM_AXES; i++)
      {
         if (now[i] != then[i])
         {
            setParam(base + i, getParamDouble(base + i) + now[i] - then[i]);
         }
      }
   }

   // ------------------------------------------------------------------ machining, persistence

   public MachiningState getMachiningState()
   {
      return m_MachiningState;
   }

   public void setMachinginState(MachiningState state)
   {
      m_MachiningState = state;
   }

   /**
    * All parameters as a JSON object: "id" or "id[index]" to the value; NaN and infinities as
    * text. Parameters without a Variable are written when they are not 0.
    */
   public synchronized String getStateAsJSON()
   {
      JSONObject json = new JSONObject();
      for (Map.Entry<Integer, SimpleVariable> e : m_Variables.entrySet())
      {
         json.putOpt(e.getKey().toString(), toJSON(e.getValue().getValue()));
      }
      for (Map.Entry<Long, SimpleVariable> e : m_IndexedVariables.entrySet())
      {
         long k = e.getKey();
         json.putOpt((int)(k >> 32) + "[" + (int)k + "]", toJSON(e.getValue().getValue()));
      }
      for (int id = 0; id < NUMBERED_PARAMETERS; id++)
      {
         if (m_DoubleValues[id] != 0 && !m_Variables.containsKey(id))
         {
            json.put(Integer.toString(id), toJSON(m_DoubleValues[id]));
         }
      }
      return json.toString(1);
   }

   private static Object toJSON(Object value)
   {
      if (value instanceof Double && !Double.isFinite((Double)value))
      {
         return value.toString();
      }
      return value;
   }

   /**
    * Sets the parameters found in a JSON text made by getStateAsJSON.
    */
   public void loadStateFromJSON(String text)
   {
      JSONObject json = new JSONObject(text);
      for (Iterator<String> keys = json.keys(); keys.hasNext();)
      {
         String key = keys.next();
         Object value = json.get(key);
         if (value instanceof Number && !(value instanceof Integer))
         {
            value = ((Number)value).doubleValue();
         }
         int bracket = key.indexOf('[');
         if (bracket < 0)
         {
            setParam(Integer.parseInt(key), value);
         }
         else
         {
            setParam(Integer.parseInt(key.substring(0, bracket)),
                  Integer.parseInt(key.substring(bracket + 1, key.length() - 1)), value);
         }
      }
   }

   public void setRecompileCallback(Runnable callback)
   {
      m_RecompileCallback = callback;
   }

   /**
    * Asks for the program to be compiled again (the machine state it starts from changed).
    */
   public void retrigCompile()
   {
      Runnable callback = m_RecompileCallback;
      if (callback != null)
      {
         callback.run();
      }
   }

   @Override
   public String toString()
   {
      return "MachState " + m_Name;
   }
}
