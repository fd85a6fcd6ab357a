/*
 * Turns parsed G-code blocks into a doubly linked chain of Machcode segments, working on a
 * MachState of its own. begin must come first: it stores the state and the START segment that set,
 * append and every move build on. execute then takes one Block per line, and end closes the chain
 * with STOP. execute checks the modal groups, then applies the modal words in a fixed order: unit
 * first, then feed, spindle, coolant, plane, compensation, offsets and path mode. After that it
 * handles at most one code that uses the axis words itself, then the motion. Every move turns
 * local coordinates into axis positions through the state and moves the state's position to the
 * end point, so the next block starts there.
 */
package obladex.gcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obladex.gcode.MachParam;

import obladex.gcode.Parser.ParseException;

/**
 * The meaning of G-code: applies the words of each block to the modal state (a MachState of its
 * own for the compile) and emits Machcode segments in machine millimetres. Every parameter it
 * changes is also emitted as a SET_PARAMETER segment, so the machine's state follows when the
 * program runs.
 */
public class Interpreter implements MachParam
{
   /**
    * Index i is axis number i (X=0 … C=5). getAxisLetter and every axis-word lookup rely on this
    * order.
    */
   private static final String AXIS_LETTERS = "XYZABC";

   /**
    * Indexed by the same axis numbers as X, Y, Z, so arc finds the centre letter of an in-plane
    * axis with charAt(axis).
    */
   private static final String CENTER_LETTERS = "IJK";

   /**
    * Each code with its modal group; two codes of one group on a line are an error.
    */
   private static final Map<String, Integer> GROUPS = new HashMap<>();

   /**
    * Each group number is an index into this array. Group 0 holds the motion codes, and execute
    * finds it again through GROUPS.get("G0"). A code missing from every group is rejected by
    * execute as unknown.
    */
   static
   {
      String[][] groups = { { "G0", "G1", "G2", "G3", "G31", "G73", "G80", "G81", "G82", "G83", "G85" },
         { "G4", "G10", "G28.1", "G52", "G53", "G92", "G92.1" }, { "G17", "G18", "G19" }, { "G90", "G91" },
         { "G93", "G94" }, { "G20", "G21" }, { "G40", "G41", "G42" }, { "G43" },
         { "G54", "G55", "G56", "G57", "G58", "G59" }, { "G61", "G61.1", "G64" }, { "G15", "G16" },
         { "G50", "G51" }, { "G68" }, { "M0", "M1", "M2", "M30" }, { "M3", "M4", "M5" }, { "M7", "M8", "M9" } };
      for (int g = 0; g < groups.length; g++)
      {
         for (String code : groups[g])
         {
            GROUPS.put(code, g);
         }
      }
   }

   /**
    * A code a plugin adds to the language; the G-code text it returns is compiled in its place.
    */
   public interface CompilerExtension
   {
      /**
       * Returns the G-code that stands for the code, given the other words of its line (letter
       * to value, in the program's units).
       */
      String expand(Map<Character, Double> words);
   }

   /**
    * The codes ("G1", "G92.1", "M3") and the other words (letter to value) of one line.
    */
   static class Block
   {
      final FilePos m_FilePos;

      /**
       * A list, so a repeated code is kept. Two G1 on one line then fail in execute as two codes
       * of one group.
       */
      final List<String> m_Codes = new ArrayList<>();

      final Map<Character, Double> m_Words = new LinkedHashMap<>();

      Block(FilePos filePos)
      {
         m_FilePos = filePos;
      }

      void add(char letter, double value) throws Parser.ParseException
      {
         if (letter == 'G' || letter == 'M')
         {
            // Codes are kept to one decimal. 28.1 gives 281 tenths, so "G28.1". Both 1.0 and 01
            // give "G1", and 1.04 also rounds to "G1".
            long tenths = Math.round(value * 10);
            m_Codes.add(letter + Long.toString(tenths / 10) + (tenths % 10 != 0 ? "." + tenths % 10 : ""));
         }
         else if ("ABCDFHIJKLPQRSTXYZ".indexOf(letter) >= 0)
         {
            // put returns the earlier value, so a second X on the same line is caught here.
            if (m_Words.put(letter, value) != null)
            {
               throw new ParseException("Word " + letter + " given twice", m_FilePos);
            }
         }
         else if (letter != 'N') // N: a line number, of no meaning
         {
            throw new ParseException("Unknown word " + letter, m_FilePos);
         }
      }

      List<String> codes()
      {
         // Returns a copy, so the caller can change it without touching the block.
         return new ArrayList<>(m_Codes);
      }

      boolean remove(String code)
      {
         return m_Codes.remove(code);
      }

      boolean has(String code)
      {
         return m_Codes.contains(code);
      }

      boolean hasAxisWord()
      {
         // Only X, Y, Z, A, B and C count here; I, J, K and the other words do not.
         for (char c : AXIS_LETTERS.toCharArray())
         {
            if (m_Words.containsKey(c))
            {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Empty until setExtensions is called, so getExtension returns null for every code until then.
    */
   private Map<String, CompilerExtension> m_Extensions = Map.of();

   /**
    * The compile state, set by begin. Every method below reads and changes it.
    */
   private MachState m_State;

   /**
    * The tail of the chain; append links each new segment after it.
    */
   private Machcode m_Last;

   /**
    * The position of the block being compiled, put into segments and errors. execute and
    * setUserParameter set it; comment uses its own position.
    */
   private FilePos m_FilePos;

   public static String getAxisLetter(int axis)
   {
      // An axis outside 0..5 makes substring throw.
      return AXIS_LETTERS.substring(axis, axis + 1);
   }

   /**
    * Installs the plugins' codes, keyed by code word such as "M100".
    */
   public void setExtensions(Map<String, CompilerExtension> extensions)
   {
      m_Extensions = extensions;
   }

   CompilerExtension getExtension(String code)
   {
      return m_Extensions.get(code);
   }

   // ------------------------------------------------------------------ the list

   /**
    * Starts a compile on state (changed by the compile) at its machine position; returns START.
    */
   Machcode begin(MachState state)
   {
      m_State = state;
      // START has no file position and carries the machine position at the start. The caller keeps
      // the returned START to walk the chain.
      m_Last = new Machcode(Machcode.SegmentType.START, null, state.getAxisPos());
      return m_Last;
   }

   /**
    * Ends the list with STOP.
    */
   void end(FilePos filePos)
   {
      append(new Machcode(Machcode.SegmentType.STOP, filePos, null));
   }

   private void append(Machcode mc)
   {
      // Links in both directions; the new segment becomes the tail. Before begin, m_Last is null,
      // so append fails.
      m_Last.m_Next = mc;
      mc.m_Prev = m_Last;
      m_Last = mc;
   }

   private ParseException error(String message)
   {
      return new ParseException(message, m_FilePos);
   }

   /**
    * Sets a parameter of the compile state and, when its value changes, emits it.
    */
   private void set(int id, Object value)
   {
      // The value is read back after setParam, so the comparison and the emitted segment use the
      // value as the state holds it. Setting UNIT_SIZE to 1.0 when it is already 1.0 adds no
      // segment.
      Object old = m_State.getParam(id);
      m_State.setParam(id, value);
      Object now = m_State.getParam(id);
      if (!now.equals(old))
      {
         append(new Machcode.SetParameter(m_FilePos, id, now));
      }
   }

   /**
    * A comment: "MSG,text" shows text to the operator, "PRINT,text" prints it on the console.
    */
   void comment(String text, FilePos filePos)
   {
      // The prefix test is case-insensitive and works on the trimmed text. "msg, Hello" gives a
      // MESSAGE "Hello". 4 and 6 are the lengths of "MSG," and "PRINT,". Any other comment keeps
      // its untrimmed text.
      String upper = text.trim().toUpperCase();
      if (upper.startsWith("MSG,"))
      {
         append(new Machcode.OperatorMessage(filePos, Machcode.OperatorMessageType.MESSAGE,
               text.trim().substring(4).trim()));
      }
      else if (upper.startsWith("PRINT,"))
      {
         append(new Machcode.OperatorMessage(filePos, Machcode.OperatorMessageType.PRINT,
               text.trim().substring(6).trim()));
      }
      else
      {
         append(new Machcode.Comment(filePos, text));
      }
   }

   /**
    * The value of #id.
    */
   double getParameter(int id, FilePos filePos) throws ParseException
   {
      Object value = m_State.getParam(id);
      // Booleans count as numeric. Any other kind of value, such as a string, raises "No numeric
      // parameter".
      if (!(value instanceof Number || value instanceof Boolean))
      {
         throw new ParseException("No numeric parameter #" + id, filePos);
      }
      return m_State.getParamDouble(id);
   }

   /**
    * #id=value.
    */
   void setUserParameter(int id, double value, FilePos filePos) throws ParseException
   {
      m_FilePos = filePos;
      // The result is not needed; the call only checks the target. Assigning to a non-numeric
      // parameter fails before anything changes.
      getParameter(id, filePos);
      try
      {
         set(id, value);
      }
      catch (RuntimeException e)
      {
         // Anything setParam rejects with a RuntimeException becomes a ParseException at this
         // line.
         throw error("#" + id + ": " + e.getMessage());
      }
   }

   // ------------------------------------------------------------------ one block

   /**
    * Compiles one line; returns false when it ends the program (M2, M30).
    */
   boolean execute(Block b) throws ParseException
   {
      m_FilePos = b.m_FilePos;
      // Maps each group index to the code of this line that uses it.
      Map<Integer, String> groups = new HashMap<>();
      for (String code : b.m_Codes)
      {
         Integer g = GROUPS.get(code);
         if (g == null)
         {
            // Any code not in GROUPS, e.g. G5, stops the compile here.
            throw error("Unknown code " + code);
         }
         String other = groups.put(g, code);
         if (other != null)
         {
            throw error("Codes " + other + " and " + code + " on one line");
         }
      }
      Map<Character, Double> w = b.m_Words;
      if (b.has("G20") || b.has("G21")) // first: the words of the line are in the new unit
      {
         set(UNIT_SIZE, b.has("G20") ? 25.4 : 1.0);
      }
      // mm per program unit. In G20 it is 25.4, so F10 stores FEED_RATE 254 mm/min.
      double unit = m_State.getParamDouble(UNIT_SIZE);

      if (b.has("G93") || b.has("G94"))
      {
         set(FEED_RATE_MODE, b.has("G93") ? G93_InverseTime : G94_FeedPerMinute);
      }
      // F is stored only in feed-per-minute mode, and G93/G94 is applied first so that a G94 on
      // the same line counts. In G93, feedVelocity reads F from each move line instead.
      if (w.containsKey('F') && m_State.getParamInt(FEED_RATE_MODE) == G94_FeedPerMinute)
      {
         set(FEED_RATE, w.get('F') * unit);
      }
      if (w.containsKey('S'))
      {
         set(SPINDLE_SPEED, w.get('S'));
      }
      if (w.containsKey('T'))
      {
         set(CURRENT_TOOL, tool(w.get('T')));
      }
      if (b.has("M3") || b.has("M4"))
      {
         set(SPINDLE_DIRECTION, b.has("M3") ? M3_SpindleClockwise : M4_SpindleCounterClockwise);
      }
      if (b.has("M3") || b.has("M4") || b.has("M5"))
      {
         set(SPINDLE_ON, !b.has("M5"));
      }
      if (b.has("M7") || b.has("M8"))
      {
         set(COOLANT_TYPE, b.has("M7") ? M7_MistCooling : M8_FloodCooling);
      }
      if (b.has("M7") || b.has("M8") || b.has("M9"))
      {
         set(COOLANT_ON, !b.has("M9"));
      }
      if (b.has("G4"))
      {
         append(new Machcode.Dwell(m_FilePos, seconds(word(w, 'P', "G4"))));
      }
      for (int plane = 0; plane < 3; plane++)
      {
         if (b.has("G" + (17 + plane)))
         {
            set(ACTIVE_PLANE, plane);
         }
      }
      if (b.has("G40"))
      {
         set(RADIUS_COMPENSATION, 0.0);
      }
      if (b.has("G41") || b.has("G42"))
      {
         // D picks the tool, else the current tool is used. Tool 0 gives radius 0. Otherwise the
         // radius is half the stored diameter at index t-1: diameter 6 gives 3, stored as -3 for
         // G42.
         int t = w.containsKey('D') ? tool(w.get('D')) : m_State.getParamInt(CURRENT_TOOL);
         double radius = t > 0 ? m_State.getParamDouble(TOOL_CONFIG_DIAMETER_OFFSET, t - 1) / 2 : 0;
         set(RADIUS_COMPENSATION, b.has("G41") ? radius : -radius);
      }
      if (b.has("G43"))
      {
         set(LENGTH_COMPENSATION, w.containsKey('H') ? tool(w.get('H')) : m_State.getParamInt(CURRENT_TOOL));
      }
      // G54..G59 select offsets 1..6. G59 with P selects offset 6 or higher: G59 P7 selects 7.
      for (int n = 1; n <= 6; n++)
      {
         if (b.has("G" + (53 + n)))
         {
            set(MachState.WORK_OFFSET_NO, n == 6 && w.containsKey('P') ? workOffset(w.get('P'), 6) : n);
         }
      }
      if (b.has("G61") || b.has("G61.1") || b.has("G64"))
      {
         set(PATH_CONTROL_MODE, b.has("G61") ? G61_ExactPathMode : b.has("G64") ? G64_BestSpeedMode
               : G61_1_ExactStopMode);
      }
      if (b.has("G90") || b.has("G91"))
      {
         set(INCREMENTAL_XYZ_MODE, b.has("G91"));
      }
      if (b.has("G15"))
      {
         set(POLAR_MODE_ON, false);
      }
      if (b.has("G16"))
      {
         // G16 puts the polar origin at the current local X, Y.
         double[] local = m_State.getLocalPos();
         set(POLAR_ORIGIN_X, local[0]);
         set(POLAR_ORIGIN_Y, local[1]);
         set(POLAR_MODE_ON, true);
      }

      // True when the code chosen below uses the axis words itself, so those words make no move.
      boolean axesTaken = true;
      if (b.has("G50"))
      {
         set(AXIS_SCALING_ON, false);
      }
      else if (b.has("G51"))
      {
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            // An axis word wins over P. G51 P2 X-1 scales X by -1 and Y..C by 2. Axes with neither
            // word keep their scale.
            Double s = w.containsKey(AXIS_LETTERS.charAt(i)) ? w.get(AXIS_LETTERS.charAt(i)) : w.get('P');
            if (s != null)
            {
               set(MachState.AXIS_SCALE + i, s);
            }
         }
         set(AXIS_SCALING_ON, true);
      }
      else if (b.has("G68"))
      {
         // The rotation centre is the X, Y of the line or the current local position. R is in
         // degrees and is stored in radians.
         double[] local = m_State.getLocalPos();
         set(ROT_CENTER_X, w.containsKey('X') ? w.get('X') * unit : local[0]);
         set(ROT_CENTER_Y, w.containsKey('Y') ? w.get('Y') * unit : local[1]);
         set(ROT_ANGLE, Math.toRadians(word(w, 'R', "G68")));
         set(ROTATION_ON, true);
      }
      else if (b.has("G52"))
      {
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            // G52 writes the words straight into the G92 offsets, in mm for X..Z and degrees for
            // A..C.
            if (w.containsKey(AXIS_LETTERS.charAt(i)))
            {
               set(MachState.G92_OFFSET + i, w.get(AXIS_LETTERS.charAt(i)) * unit(i, unit));
            }
         }
      }
      else if (b.has("G92"))
      {
         double[] local = m_State.getLocalPos();
         // G92 makes the current point read as the given coordinates, compared after scaling and
         // rotation. With no scaling or rotation, local X 10 and G92 X0 add 10 to the X offset.
         // Axes not named compare equal and stay unchanged.
         double[] now = m_State.scaleAndRotate(local);
         double[] then = m_State.scaleAndRotate(absolute(w, local, unit));
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            if (now[i] != then[i])
            {
               set(MachState.G92_OFFSET + i, m_State.getParamDouble(MachState.G92_OFFSET + i) + now[i] - then[i]);
            }
         }
      }
      else if (b.has("G92.1"))
      {
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            set(MachState.G92_OFFSET + i, 0.0);
         }
      }
      else if (b.has("G10"))
      {
         if (word(w, 'L', "G10") != 20)
         {
            throw error("Only G10 L20 is supported");
         }
         // Without P, or with P0, the active work offset is changed; otherwise P must be
         // 1..NUM_WORK_OFFSETS.
         int no = w.containsKey('P') && w.get('P') != 0 ? workOffset(w.get('P'), 1)
               : m_State.getParamInt(MachState.WORK_OFFSET_NO);
         // Entries stay null for axes not named, marking them as untouched in ResetWorkOffset. The
         // compile state changes at once, so later lines see the new offset.
         Double[] dros = new Double[MachState.NUM_AXES];
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            if (w.containsKey(AXIS_LETTERS.charAt(i)))
            {
               dros[i] = w.get(AXIS_LETTERS.charAt(i)) * unit(i, unit);
               m_State.setWorkOffsetFromLocal(no, i, dros[i]);
            }
         }
         append(new Machcode.ResetWorkOffset(m_FilePos, no, dros));
      }
      else if (b.has("G28.1"))
      {
         boolean[] axes = new boolean[MachState.NUM_AXES];
         double[] pos = m_State.getAxisPos();
         for (int i = 0; i < MachState.NUM_AXES; i++)
         {
            // With no axis word every axis homes; otherwise only the axes named. Each target is
            // MOTOR_HOME_POSITION_OFFSET of that axis, and the compile position jumps there so
            // later moves start from home.
            axes[i] = !b.hasAxisWord() || w.containsKey(AXIS_LETTERS.charAt(i));
            if (axes[i])
            {
               pos[i] = m_State.getParamDouble(MOTOR_HOME_POSITION_OFFSET, i);
            }
         }
         append(new Machcode.SeekHome(m_FilePos, axes));
         m_State.setPositionFromAxisPos(pos);
      }
      else
      {
         axesTaken = false;
      }

      // The motion code of this line, if any, looked up through the motion group's index.
      String motion = groups.get(GROUPS.get("G0"));
      if (axesTaken && b.hasAxisWord() && motion != null)
      {
         // A line such as G92 X0 G1 is refused, since X would serve both codes.
         throw error("Axis words of " + motion + " used by another code too");
      }
      if (motion != null && !motion.equals("G31"))
      {
         // G31 leaves MOTION_MODE as it was. The list index is stored as the mode, except G80 at
         // index 9, which stores G0_RapidPositioning and so ends any canned cycle.
         int mode = List.of("G0", "G1", "G2", "G3", "G73", "G81", "G82", "G83", "G85", "G80").indexOf(motion);
         set(MOTION_MODE, mode == 9 ? G0_RapidPositioning : mode);
      }
      // The modal motion, from this line or kept from earlier ones, so a line with only X10 moves
      // in the last mode.
      int mode = m_State.getParamInt(MOTION_MODE);
      // G53 acts only on its own line: "G53 G0 X0" is accepted, but "G53 X0" throws even when G0
      // is modal.
      if (b.has("G53") && (motion == null || !motion.matches("G[01]")))
      {
         throw error("G53 needs G0 or G1 on its line");
      }
      if ("G31".equals(motion))
      {
         // Probe sequence: arm, feed to the target without an exact stop, then wait for the probe.
         double[] end = target(w, unit, b.has("G53"));
         append(new Machcode(Machcode.SegmentType.ARM_PROBE, m_FilePos, null));
         moveTo(end, feedVelocity(w, end), false);
         append(new Machcode(Machcode.SegmentType.WAIT_PROBE, m_FilePos, null));
      }
      else if (!axesTaken && b.hasAxisWord() && mode >= FIRST_CANNED_MODE)
      {
         // first is true only when the line names a motion code, so a cycle line records a new
         // initial level. Later lines with just X, Y reuse it.
         cannedCycle(b, unit, mode, motion != null);
      }
      else if (!axesTaken && b.hasAxisWord())
      {
         double[] end = target(w, unit, b.has("G53"));
         if (mode == G2_ClockwiseArcInterpolation || mode == G3_CounterClockwiseArcInterpolation)
         {
            arc(w, unit, end, mode == G2_ClockwiseArcInterpolation);
         }
         else
         {
            // Velocity 0 marks a rapid; feed moves take F or the G93 rate.
            moveTo(end, mode == G0_RapidPositioning ? 0 : feedVelocity(w, end), true);
         }
      }

      if (b.has("M0") || b.has("M1"))
      {
         // Emitted after any move of the line, and also on an M2/M30 line before execute returns
         // false.
         append(new Machcode(b.has("M0") ? Machcode.SegmentType.PAUSE : Machcode.SegmentType.COND_PAUSE, m_FilePos,
               null));
      }
      return !b.has("M2") && !b.has("M30");
   }

   private double word(Map<Character, Double> w, char letter, String code) throws ParseException
   {
      Double v = w.get(letter);
      if (v == null)
      {
         throw error(code + " needs " + letter);
      }
      return v;
   }

   private int tool(double t) throws ParseException
   {
      // Whole numbers 0..NUM_TOOLS only: 2.5 or -1 throws. 0 is accepted and gives radius 0 under
      // G41/G42.
      if (t < 0 || t > MachState.NUM_TOOLS || t != Math.rint(t))
      {
         throw error("No tool " + t);
      }
      return (int)t;
   }

   private int workOffset(double p, int min) throws ParseException
   {
      // p must be a whole number from min to NUM_WORK_OFFSETS: G10 allows 1 and up, G59 P 6 and
      // up.
      if (p < min || p > MachState.NUM_WORK_OFFSETS || p != Math.rint(p))
      {
         throw error("No work offset " + p + ", there are " + min + ".." + MachState.NUM_WORK_OFFSETS);
      }
      return (int)p;
   }

   /**
    * A P word as seconds (it is milliseconds when P_WORD_IN_MSEC is set).
    */
   private double seconds(double p)
   {
      // With P_WORD_IN_MSEC set, P2000 gives 2 seconds.
      return m_State.getParamBoolean(P_WORD_IN_MSEC) ? p / 1000 : p;
   }

   /**
    * mm per program unit of axis i: rotary axes are in degrees whatever the unit.
    */
   private static double unit(int axis, double unit)
   {
      // Axes 0..2 (X, Y, Z) scale with the unit; A, B and C do not.
      return axis < 3 ? unit : 1;
   }

   /**
    * local with the axes named in w set to their (absolute) values.
    */
   private static double[] absolute(Map<Character, Double> w, double[] local, double unit)
   {
      // Works on a clone, so the caller's array is left as it was.
      double[] p = local.clone();
      for (int i = 0; i < MachState.NUM_AXES; i++)
      {
         Double v = w.get(AXIS_LETTERS.charAt(i));
         if (v != null)
         {
            p[i] = v * unit(i, unit);
         }
      }
      return p;
   }

   /**
    * The local end point named by the axis words: incremental (G91) or absolute, polar (G16: X
    * radius, Y angle in degrees around the polar origin), or in machine coordinates (G53).
    */
   private double[] target(Map<Character, Double> w, double unit, boolean machine)
   {
      if (machine)
      {
         // In G53 the words replace machine axis positions, ignoring G91 and polar mode. The
         // result is turned back into local coordinates because moveTo expects them.
         return m_State.axisToLocal(absolute(w, m_State.getAxisPos(), unit));
      }
      double[] local = m_State.getLocalPos();
      boolean incremental = m_State.getParamBoolean(INCREMENTAL_XYZ_MODE);
      double[] p = local.clone();
      for (int i = 0; i < MachState.NUM_AXES; i++)
      {
         Double v = w.get(AXIS_LETTERS.charAt(i));
         if (v != null)
         {
            // From X10 in G91, X5 gives 15; in G90 it gives 5 (times the unit).
            p[i] = (incremental ? local[i] : 0) + v * unit(i, unit);
         }
      }
      // The current point is taken as radius and angle about the polar origin. X sets or adds to
      // the radius and Y to the angle, and the loop's X, Y results are overwritten. With origin
      // 0,0, G90 X10 Y90 gives (0, 10).
      if (m_State.getParamBoolean(POLAR_MODE_ON) && (w.containsKey('X') || w.containsKey('Y')))
      {
         double ox = m_State.getParamDouble(POLAR_ORIGIN_X);
         double oy = m_State.getParamDouble(POLAR_ORIGIN_Y);
         double radius = Math.hypot(local[0] - ox, local[1] - oy);
         double angle = Math.toDegrees(Math.atan2(local[1] - oy, local[0] - ox));
         if (w.containsKey('X'))
         {
            radius = (incremental ? radius : 0) + w.get('X') * unit;
         }
         if (w.containsKey('Y'))
         {
            angle = (incremental ? angle : 0) + w.get('Y');
         }
         p[0] = ox + radius * Math.cos(Math.toRadians(angle));
         p[1] = oy + radius * Math.sin(Math.toRadians(angle));
      }
      return p;
   }

   /**
    * The feed in mm/s for a straight feed move to the local point end: F (per minute) or, in
    * G93, the length of the move over 1/F minutes.
    */
   private double feedVelocity(Map<Character, Double> w, double[] end) throws ParseException
   {
      // The length is measured in local coordinates, over every axis, before scaling and rotation.
      return feedVelocity(w, dist(m_State.getLocalPos(), end));
   }

   private double feedVelocity(Map<Character, Double> w, double length) throws ParseException
   {
      if (m_State.getParamInt(FEED_RATE_MODE) == G93_InverseTime)
      {
         // In G93, F is the inverse of the move time in minutes. A 30 mm move with F2 gives
         // 30·2/60 = 1 mm/s, half a minute in all.
         return length * word(w, 'F', "A feed move in G93") / 60;
      }
      // FEED_RATE is in mm/min. 600 becomes 10 mm/s, and 0 means no F has been given yet.
      double feed = m_State.getParamDouble(FEED_RATE) / 60;
      if (feed <= 0)
      {
         throw error("No feed rate (F) for a feed move");
      }
      return feed;
   }

   private static double dist(double[] a, double[] b)
   {
      double sum = 0;
      for (int i = 0; i < a.length; i++)
      {
         sum += (a[i] - b[i]) * (a[i] - b[i]);
      }
      return Math.sqrt(sum);
   }

   private double tolerance()
   {
      // The path tolerance applies only in G64; any other mode passes 0.
      return m_State.getParamInt(PATH_CONTROL_MODE) == G64_BestSpeedMode ? m_State.getParamDouble(PATH_TOLERANCE)
            : 0;
   }

   /**
    * A straight move to the local point end (velocity 0 is a rapid); in exact stop mode (G61.1)
    * a zero dwell after it stops the machine there.
    */
   private void moveTo(double[] end, double velocity, boolean exactStop)
   {
      // After the segment is built, the state's position is set from the axis position, so the
      // next getLocalPos returns end.
      double[] axis = m_State.localToAxis(end);
      append(new Machcode.LinearMove(m_FilePos, m_State.getParamInt(ACTIVE_PLANE),
            m_State.getParamDouble(RADIUS_COMPENSATION), tolerance(), velocity, axis));
      m_State.setPositionFromAxisPos(axis);
      stopIfExact(exactStop);
   }

   private void stopIfExact(boolean exactStop)
   {
      if (exactStop && m_State.getParamInt(PATH_CONTROL_MODE) == G61_1_ExactStopMode)
      {
         append(new Machcode.Dwell(m_FilePos, 0));
      }
   }

   /**
    * A G2/G3 arc (a helix when axes off the plane move) to the local point end; I, J, K give the
    * centre, relative to the start or absolute as INCREMENTAL_IJK_MODE says.
    */
   private void arc(Map<Character, Double> w, double unit, double[] end, boolean clockwise) throws ParseException
   {
      int plane = m_State.getParamInt(ACTIVE_PLANE);
      // The two in-plane axes for G17, G18 and G19 are X,Y; Z,X; Y,Z. Their order fixes which turn
      // is clockwise in the atan2 below.
      int[] axes = { new int[] { 0, 2, 1 }[plane], new int[] { 1, 0, 2 }[plane] };
      double[] start = m_State.getLocalPos();
      double[] center = start.clone();
      boolean incremental = m_State.getParamBoolean(INCREMENTAL_IJK_MODE);
      boolean any = false;
      for (int a : axes)
      {
         Double v = w.get(CENTER_LETTERS.charAt(a));
         // Absolute IJK needs both in-plane letters. Incremental IJK takes a missing letter as 0,
         // but at least one must be given.
         if (v == null && !incremental)
         {
            throw error("Arc centre needs " + CENTER_LETTERS.charAt(axes[0]) + " and " + CENTER_LETTERS.charAt(axes[1])
                  + " in absolute IJK mode");
         }
         any |= v != null;
         center[a] = (incremental ? start[a] : 0) + (v == null ? 0 : v * unit);
      }
      if (!any)
      {
         throw error("Arc needs its centre (I, J, K)");
      }
      double r0 = Math.hypot(start[axes[0]] - center[axes[0]], start[axes[1]] - center[axes[1]]);
      double r1 = Math.hypot(end[axes[0]] - center[axes[0]], end[axes[1]] - center[axes[1]]);
      // The radii may differ by 0.005 mm or 0.1% of the radius, whichever is larger: radius 100
      // allows 0.1, radius 2 allows 0.005.
      if (r0 == 0 || Math.abs(r0 - r1) > Math.max(0.005, 0.001 * r0))
      {
         throw error("Arc end is not on the circle (radius " + r0 / unit + " at the start, " + r1 / unit
               + " at the end)");
      }
      // A negative product means exactly one in-plane axis is mirrored, which reverses the turn.
      if (m_State.getParamBoolean(AXIS_SCALING_ON) && m_State.getParamDouble(MachState.AXIS_SCALE + axes[0])
            * m_State.getParamDouble(MachState.AXIS_SCALE + axes[1]) < 0)
      {
         clockwise = !clockwise; // mirrored
      }
      double velocity = 0;
      if (m_State.getParamInt(FEED_RATE_MODE) == G93_InverseTime)
      {
         double a0 = Math.atan2(start[axes[1]] - center[axes[1]], start[axes[0]] - center[axes[0]]);
         double sweep = Math.atan2(end[axes[1]] - center[axes[1]], end[axes[0]] - center[axes[0]]) - a0;
         // Clockwise sweeps fall in [-2π, 0) and counter-clockwise ones in (0, 2π], so start equal
         // to end is a full circle. From angle 0 to π/2 clockwise, the raw π/2 becomes -3π/2.
         sweep = clockwise ? (sweep >= 0 ? sweep - 2 * Math.PI : sweep) : (sweep <= 0 ? sweep + 2 * Math.PI : sweep);
         double[] offPlane = end.clone();
         offPlane[axes[0]] = start[axes[0]];
         offPlane[axes[1]] = start[axes[1]];
         // The helix length is the hypotenuse of the arc length and the straight off-plane travel.
         velocity = feedVelocity(w, Math.hypot(Math.abs(sweep) * r0, dist(start, offPlane)));
      }
      else
      {
         // Outside G93 the length plays no part, so 0 is passed.
         velocity = feedVelocity(w, 0);
      }
      // The centre is turned into axis coordinates just like the end point.
      double[] axisEnd = m_State.localToAxis(end);
      append(new Machcode.ArcMove(m_FilePos, plane, m_State.getParamDouble(RADIUS_COMPENSATION), tolerance(),
            velocity, axisEnd, m_State.localToAxis(center),
            clockwise ? Machcode.SegmentType.MOVE_ARC_CW : Machcode.SegmentType.MOVE_ARC_CCW));
      m_State.setPositionFromAxisPos(axisEnd);
      stopIfExact(true);
   }

   /**
    * One hole of a canned cycle (G73, G81, G82, G83, G85) at the X, Y of the block, in the XY
    * plane. Z (bottom), R (retract level), Q (peck) and P (dwell) stay from one hole to the next;
    * in G91 R counts from the initial level and Z from R. The tool returns to the initial level
    * or to R, whichever is higher.
    */
   private void cannedCycle(Block b, double unit, int mode, boolean first) throws ParseException
   {
      Map<Character, Double> w = b.m_Words;
      if (m_State.getParamInt(ACTIVE_PLANE) != G17_XYPlane)
      {
         throw error("Canned cycles need the XY plane (G17)");
      }
      boolean incremental = m_State.getParamBoolean(INCREMENTAL_XYZ_MODE);
      double[] local = m_State.getLocalPos();
      // The initial Z is recorded only on a line that names the cycle.
      if (first)
      {
         set(CANNED_CYCLE_INITIAL_LEVEL, local[2]);
      }
      double initial = m_State.getParamDouble(CANNED_CYCLE_INITIAL_LEVEL);
      if (w.containsKey('R'))
      {
         set(CANNED_CYCLE_RETRACT_LEVEL, (incremental ? initial : 0) + w.get('R') * unit);
      }
      double r = m_State.getParamDouble(CANNED_CYCLE_RETRACT_LEVEL);
      if (w.containsKey('Z'))
      {
         set(CANNED_CYCLE_HOLE_BOTTOM, (incremental ? r : 0) + w.get('Z') * unit);
      }
      if (w.containsKey('Q'))
      {
         set(CANNED_CYCLE_PECK_DISTANCE, Math.abs(w.get('Q')) * unit);
      }
      if (w.containsKey('P'))
      {
         set(CANNED_CYCLE_DRILL_DWELL, seconds(w.get('P')));
      }
      double bottom = m_State.getParamDouble(CANNED_CYCLE_HOLE_BOTTOM);
      double peck = m_State.getParamDouble(CANNED_CYCLE_PECK_DISTANCE);
      // The clearance is the rapid distance above the last peck depth before the next feed.
      double clearance = m_State.getParamDouble(CANNED_CYCLE_RECTRACT_DISTANCE);
      if (bottom >= r)
      {
         throw error("The hole bottom (Z) must be below the retract level (R)");
      }
      if ((mode == G73_HighSpeedPeckDrilling || mode == G83_PeckDrilling) && peck <= 0)
      {
         throw error("Peck drilling needs Q");
      }
      // The stroke from R to the bottom is the length for G93. Outside G93 this is the F rate.
      double feed = feedVelocity(w, r - bottom);
      double[] hole = local.clone();
      for (int i = 0; i < 2; i++)
      {
         Double v = w.get(AXIS_LETTERS.charAt(i));
         if (v != null)
         {
            // X and Y in G91 count from the current position; Z is never taken from here.
            hole[i] = (incremental ? local[i] : 0) + v * unit;
         }
      }
      // Below R, first rise to R. Then move across at the higher of the current Z and R, and come
      // down to R.
      if (local[2] < r)
      {
         moveZ(local, r, 0);
      }
      hole[2] = Math.max(local[2], r);
      moveTo(hole, 0, false);
      moveZ(hole, r, 0);
      if (mode == G73_HighSpeedPeckDrilling || mode == G83_PeckDrilling)
      {
         // With R 2, Q 1.5 and bottom -3, the depths are 0.5, -1, -2.5 and -3. Between pecks, G83
         // rapids out to R and G73 does not; both then rapid to the clearance above the last
         // depth.
         for (double depth = Math.max(r - peck, bottom);; depth = Math.max(depth - peck, bottom))
         {
            moveZ(hole, depth, feed);
            if (depth <= bottom)
            {
               break;
            }
            if (mode == G83_PeckDrilling)
            {
               moveZ(hole, r, 0);
            }
            moveZ(hole, depth + clearance, 0);
         }
      }
      else
      {
         moveZ(hole, bottom, feed);
      }
      if (mode == G82_SpotFacing)
      {
         append(new Machcode.Dwell(m_FilePos, m_State.getParamDouble(CANNED_CYCLE_DRILL_DWELL)));
      }
      if (mode == G85_Boring)
      {
         // G85 feeds back out to R instead of rapiding.
         moveZ(hole, r, feed);
      }
      // The tool ends at the higher of the initial level and R.
      moveZ(hole, Math.max(initial, r), 0);
   }

   private void moveZ(double[] local, double z, double velocity)
   {
      // Skips zero-length moves. local is changed in place, so the hole array keeps the tool's
      // current Z.
      if (local[2] != z)
      {
         local[2] = z;
         moveTo(local, velocity, false);
      }
   }
}
