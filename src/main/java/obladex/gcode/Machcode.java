package obladex.gcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import obladex.planner.VecMath;

/**
 * One compiled G-code segment, a node of the doubly linked list START .. STOP that the parser
 * produces. Positions are absolute machine (axis) coordinates in mm, 6 axes; velocities are mm/s,
 * where 0 means "as fast as the machine goes".
 */
public class Machcode
{
   public enum SegmentType
   {
      START, STOP, COMMENT, SET_PARAMETER, MOVE_LINEAR, MOVE_ARC_CW, MOVE_ARC_CCW, RESET_WORK_OFFSETS,
      SEEK_HOME, ARM_PROBE, WAIT_PROBE, OPERATOR_MSG, PAUSE, COND_PAUSE, DWELL
   }

   public enum OperatorMessageType
   {
      MESSAGE, PRINT
   }

   private static final AtomicInteger m_IdCounter = new AtomicInteger();

   public SegmentType m_Type;

   public Machcode m_Next;

   public Machcode m_Prev;

   public FilePos m_FilePos;

   /**
    * Unique and never 0 (0 stands for "no segment" in the controller).
    */
   public int m_MachCodeID = m_IdCounter.incrementAndGet();

   private final double[] m_Position;

   Machcode(SegmentType type, FilePos filePos, double[] position)
   {
      m_Type = type;
      m_FilePos = filePos;
      m_Position = position;
   }

   /**
    * The end position in machine mm, or null for segments that do not move.
    */
   public double[] getPosition()
   {
      return m_Position;
   }

   public double getVelocity()
   {
      return 0;
   }

   /**
    * 0 XY, 1 XZ, 2 YZ.
    */
   public int getPlane()
   {
      return 0;
   }

   public double getTolerance()
   {
      return 0;
   }

   /**
    * The cutter compensation radius: positive left of the path (G41), negative right (G42).
    */
   public double getToolCompensation()
   {
      return 0;
   }

   public double[] getCenter()
   {
      return null;
   }

   @Override
   public String toString()
   {
      return m_MachCodeID + " " + m_Type + (m_FilePos != null ? " " + m_FilePos : "")
            + (m_Position != null ? " " + Arrays.toString(m_Position) : "");
   }

   /**
    * A straight move to a position.
    */
   public static class LinearMove extends Machcode
   {
      private final int m_Plane;

      private final double m_ToolCompensation;

      private final double m_Tolerance;

      private final double m_Velocity;

      public LinearMove(FilePos filePos, int plane, double toolCompensation, double tolerance, double velocity,
            double[] position)
      {
         this(SegmentType.MOVE_LINEAR, filePos, plane, toolCompensation, tolerance, velocity, position);
      }

      LinearMove(SegmentType type, FilePos filePos, int plane, double toolCompensation, double tolerance,
            double velocity, double[] position)
      {
         super(type, filePos, position);
         m_Plane = plane;
         m_ToolCompensation = toolCompensation;
         m_Tolerance = tolerance;
         m_Velocity = velocity;
      }

      @Override
      public double getVelocity()
      {
         return m_Velocity;
      }

      @Override
      public int getPlane()
      {
         return m_Plane;
      }

      @Override
      public double getTolerance()
      {
         return m_Tolerance;
      }

      @Override
      public double getToolCompensation()
      {
         return m_ToolCompensation;
      }
   }

   /**
    * A circular (helical when the axes off the plane move too) move around a centre, clockwise or
    * counter clockwise as seen in the plane.
    */
   public static class ArcMove extends LinearMove
   {
      private final double[] m_Center;

      public ArcMove(FilePos filePos, int plane, double toolCompensation, double tolerance, double velocity,
            double[] end, double[] center, SegmentType cwOrCcw)
      {
         super(cwOrCcw, filePos, plane, toolCompensation, tolerance, velocity, end);
         m_Center = center;
      }

      @Override
      public double[] getCenter()
      {
         return m_Center;
      }

      /**
       * Returns the points of the arc from start (excluded) to end (included), close enough that
       * no chord strays more than arcTolerance from the arc. The axes off the plane move in
       * proportion to the angle. Equal start and end angles make a full circle.
       */
      public static double[][] getArcPoints(int plane, double[] start, double[] end, double[] center,
            double arcTolerance, boolean clockwise)
      {
         double[] s = new double[2];
         double[] e = new double[2];
         double[] c = new double[2];
         VecMath.getXY(plane, s, start);
         VecMath.getXY(plane, e, end);
         VecMath.getXY(plane, c, center);
         double radius = Math.hypot(s[0] - c[0], s[1] - c[1]);
         double endRadius = Math.hypot(e[0] - c[0], e[1] - c[1]);
         double a0 = Math.atan2(s[1] - c[1], s[0] - c[0]);
         double sweep = Math.atan2(e[1] - c[1], e[0] - c[0]) - a0;
         if (clockwise)
         {
            while (sweep >= 0)
            {
               sweep -= 2 * Math.PI;
            }
         }
         else
         {
            while (sweep <= 0)
            {
               sweep += 2 * Math.PI;
            }
         }
         double step = arcTolerance < radius ? 2 * Math.acos(1 - arcTolerance / radius) : Math.PI / 2;
         int n = Math.max(1, (int)Math.ceil(Math.abs(sweep) / Math.min(step, Math.PI / 2)));
         ArrayList<double[]> points = new ArrayList<>();
         for (int i = 1; i < n; i++)
         {
            double f = (double)i / n;
            double a = a0 + sweep * f;
            double r = radius + (endRadius - radius) * f;
            double[] p = new double[start.length];
            for (int j = 0; j < p.length; j++)
            {
               p[j] = start[j] + (end[j] - start[j]) * f;
            }
            VecMath.setXY(plane, p, new double[] { c[0] + r * Math.cos(a), c[1] + r * Math.sin(a) });
            points.add(p);
         }
         points.add(end.clone());
         return points.toArray(new double[0][]);
      }
   }

   /**
    * A comment, kept as its raw text (for a line starting with '%', the whole line).
    */
   public static class Comment extends Machcode
   {
      public final String m_Comment;

      public Comment(FilePos filePos, String comment)
      {
         super(SegmentType.COMMENT, filePos, null);
         m_Comment = comment;
      }
   }

   /**
    * Sets a MachState parameter when the program gets here.
    */
   public static class SetParameter extends Machcode
   {
      public final int m_Parameter;

      public final Object m_Value;

      public SetParameter(FilePos filePos, int parameter, Object value)
      {
         super(SegmentType.SET_PARAMETER, filePos, null);
         m_Parameter = parameter;
         m_Value = value;
      }

      @Override
      public String toString()
      {
         return super.toString() + " #" + m_Parameter + "=" + m_Value;
      }
   }

   /**
    * Sets work offset m_WorkOffsetNo so that the machine's present position reads m_DroValues (in
    * mm) on the axes where it is not null.
    */
   public static class ResetWorkOffset extends Machcode
   {
      public final Double[] m_DroValues;

      public final int m_WorkOffsetNo;

      public ResetWorkOffset(FilePos filePos, int workOffsetNo, Double[] droValues)
      {
         super(SegmentType.RESET_WORK_OFFSETS, filePos, null);
         m_WorkOffsetNo = workOffsetNo;
         m_DroValues = droValues;
      }
   }

   /**
    * Homes the axes whose flag is set.
    */
   public static class SeekHome extends Machcode
   {
      public final boolean[] m_Axis;

      public SeekHome(FilePos filePos, boolean[] axis)
      {
         super(SegmentType.SEEK_HOME, filePos, null);
         m_Axis = axis;
      }
   }

   /**
    * A message for the operator (status line) or for the console (with #n replaced by
    * parameter n).
    */
   public static class OperatorMessage extends Machcode
   {
      public final OperatorMessageType m_MessageType;

      public final String m_Message;

      public OperatorMessage(FilePos filePos, OperatorMessageType messageType, String message)
      {
         super(SegmentType.OPERATOR_MSG, filePos, null);
         m_MessageType = messageType;
         m_Message = message;
      }
   }

   /**
    * Waits m_DwellTime seconds.
    */
   public static class Dwell extends Machcode
   {
      public final double m_DwellTime;

      public Dwell(FilePos filePos, double dwellTime)
      {
         super(SegmentType.DWELL, filePos, null);
         m_DwellTime = dwellTime;
      }
   }
}
