package obladex.gcode;

import java.util.ArrayList;
import java.util.List;

import obladex.planner.VecMath;

/**
 * Cutter radius compensation (G41/G42) on a compiled list: moves whose getToolCompensation() is
 * not 0 are moved sideways by it, left of the path when it is positive, right when negative, in
 * their plane. Outside corners get a round join around the programmed corner, or a miter when a
 * miter limit is given and the miter point stays within it; inside corners are cut back to where
 * the offset paths meet. The first move of a compensated run (the entry) and the first move after
 * it (the exit) must be straight.
 */
public class RadiusCompensator
{
   private static final double EPS = 1e-9;

   /**
    * A move with its programmed geometry in its plane.
    */
   private static class Seg
   {
      Machcode m_Code;

      int m_Plane;

      double m_R; // compensation

      double[] m_Start = new double[2];

      double[] m_End = new double[2];

      double[] m_Center; // null for a straight move

      double m_Radius;

      boolean m_Clockwise;

      Seg(Machcode mc, double[] start)
      {
         m_Code = mc;
         m_Plane = mc.getPlane();
         m_R = mc.getToolCompensation();
         VecMath.getXY(m_Plane, m_Start, start);
         VecMath.getXY(m_Plane, m_End, mc.getPosition());
         if (mc.getCenter() != null)
         {
            m_Center = new double[2];
            VecMath.getXY(m_Plane, m_Center, mc.getCenter());
            m_Radius = dist(m_Start, m_Center);
            m_Clockwise = mc.m_Type == Machcode.SegmentType.MOVE_ARC_CW;
         }
      }

      /**
       * Radius of the offset arc.
       */
      double offsetRadius()
      {
         return m_Radius + (m_Clockwise ? m_R : -m_R);
      }

      /**
       * Unit direction of travel at point p of the move.
       */
      double[] tangent(double[] p)
      {
         double[] t = m_Center == null ? new double[] { m_End[0] - m_Start[0], m_End[1] - m_Start[1] }
               : new double[] { m_Center[1] - p[1], p[0] - m_Center[0] };
         if (m_Clockwise)
         {
            VecMath.flip(t);
         }
         double l = Math.hypot(t[0], t[1]);
         return new double[] { t[0] / l, t[1] / l };
      }

      /**
       * The point beside programmed point p on the offset path.
       */
      double[] offset(double[] p)
      {
         if (m_Center == null)
         {
            double[] t = tangent(p);
            return new double[] { p[0] - t[1] * m_R, p[1] + t[0] * m_R };
         }
         double f = offsetRadius() / m_Radius;
         return new double[] { m_Center[0] + (p[0] - m_Center[0]) * f, m_Center[1] + (p[1] - m_Center[1]) * f };
      }
   }

   /**
    * Offsets, in place, the moves of the list that starts at first (START) by their compensation
    * radius. miterLimit (a fraction of the tool diameter, 0 for round joins only) bounds the
    * distance of a miter point from the programmed corner; arcs whose offset radius is below
    * smallArcLimit times the tool diameter are cut as straight moves.
    */
   public static void process(Machcode first, double miterLimit, double smallArcLimit)
   {
      double[] programmed = first.getPosition().clone();
      Seg last = null;
      List<Machcode> vertical = new ArrayList<>();
      double runR = 0;
      for (Machcode mc = first.m_Next; mc != null; mc = mc.m_Next)
      {
         if (mc.m_Type != Machcode.SegmentType.MOVE_LINEAR && mc.m_Type != Machcode.SegmentType.MOVE_ARC_CW
               && mc.m_Type != Machcode.SegmentType.MOVE_ARC_CCW)
         {
            continue;
         }
         double r = mc.getToolCompensation();
         boolean arc = mc.getCenter() != null;
         if (arc && r != 0 && r == runR)
         {
            Seg s = new Seg(mc, programmed);
            if (s.offsetRadius() <= smallArcLimit * 2 * Math.abs(r))
            {
               mc = replace(mc, new Machcode.LinearMove(mc.m_FilePos, mc.getPlane(), r, mc.getTolerance(),
                     mc.getVelocity(), mc.getPosition()));
               arc = false;
            }
         }
         Seg s = new Seg(mc, programmed);
         programmed = mc.getPosition().clone();
         if (r != runR && arc)
         {
            throw new IllegalArgumentException("The first move after G40, G41 or G42 must be straight, "
                  + mc.m_FilePos);
         }
         if (r == 0)
         {
            runR = 0;
            continue;
         }
         boolean inPlane = arc || dist(s.m_Start, s.m_End) > EPS;
         if (r != runR)
         {
            if (!inPlane)
            {
               throw new IllegalArgumentException("The first move after G41 or G42 must move in the plane, "
                     + mc.m_FilePos);
            }
            runR = r;
         }
         else if (!inPlane)
         {
            double[] xy = new double[2];
            VecMath.getXY(last.m_Plane, xy, last.m_Code.getPosition());
            setXY(mc, xy);
            vertical.add(mc);
            continue;
         }
         else
         {
            join(last, s, vertical, miterLimit);
         }
         double[] end = s.offset(s.m_End);
         VecMath.setXY(s.m_Plane, mc.getPosition(), end);
         last = s;
         vertical.clear();
      }
   }

   /**
    * Joins the offset paths of a and b at their programmed corner.
    */
   private static void join(Seg a, Seg b, List<Machcode> vertical, double miterLimit)
   {
      double[] p = a.m_End;
      double[] pa = a.offset(p);
      double[] pb = b.offset(p);
      if (dist(pa, pb) < EPS)
      {
         return;
      }
      double[] ta = a.tangent(p);
      double[] tb = b.tangent(p);
      double cross = ta[0] * tb[1] - ta[1] * tb[0];
      boolean outside = cross * a.m_R < 0 || Math.abs(cross) < EPS;
      if (outside)
      {
         double[] m = new double[2];
         if (miterLimit > 0 && VecMath.lineLineIntersection(m, pa, ta, pb, tb)
               && dist(m, p) <= miterLimit * 2 * Math.abs(a.m_R))
         {
            insert(b, m, null, false);
            insert(b, pb, null, false);
         }
         else
         {
            insert(b, pb, p, a.m_R > 0);
         }
      }
      else
      {
         double[] x = intersection(a, b, p);
         if (x == null)
         {
            insert(b, pb, null, false);
            return;
         }
         setXY(a.m_Code, x);
         for (Machcode v : vertical)
         {
            setXY(v, x);
         }
      }
   }

   /**
    * Where the offset paths of a and b cross, nearest the corner p; null if they do not.
    */
   private static double[] intersection(Seg a, Seg b, double[] p)
   {
      double[][] points = { new double[2], new double[2] };
      int n;
      if (a.m_Center == null && b.m_Center == null)
      {
         n = VecMath.lineLineIntersection(points[0], a.offset(p), a.tangent(p), b.offset(p), b.tangent(p)) ? 1 : 0;
      }
      else if (a.m_Center != null && b.m_Center != null)
      {
         n = VecMath.circleCircleIntersection(points, a.m_Center, a.offsetRadius(), b.m_Center, b.offsetRadius(),
               new double[2], new double[2], new double[2]);
      }
      else
      {
         Seg line = a.m_Center == null ? a : b;
         Seg circle = a.m_Center == null ? b : a;
         n = VecMath.lineCircleIntersection(points, line.offset(p), line.tangent(p), circle.m_Center,
               circle.offsetRadius(), new double[2]);
      }
      if (n <= 0)
      {
         return null;
      }
      return n == 1 || dist(points[0], p) <= dist(points[1], p) ? points[0] : points[1];
   }

   /**
    * Puts a straight move (center null) or an arc around center to the plane point xy before b.
    */
   private static void insert(Seg b, double[] xy, double[] center, boolean clockwise)
   {
      Machcode mc = b.m_Code;
      double[] end = prevPosition(mc);
      VecMath.setXY(b.m_Plane, end, xy);
      Machcode join;
      if (center == null)
      {
         join = new Machcode.LinearMove(mc.m_FilePos, b.m_Plane, b.m_R, mc.getTolerance(), mc.getVelocity(), end);
      }
      else
      {
         double[] c = end.clone();
         VecMath.setXY(b.m_Plane, c, center);
         join = new Machcode.ArcMove(mc.m_FilePos, b.m_Plane, b.m_R, mc.getTolerance(), mc.getVelocity(), end, c,
               clockwise ? Machcode.SegmentType.MOVE_ARC_CW : Machcode.SegmentType.MOVE_ARC_CCW);
      }
      join.m_Prev = mc.m_Prev;
      join.m_Next = mc;
      mc.m_Prev.m_Next = join;
      mc.m_Prev = join;
   }

   /**
    * A copy of the end position of the last move before mc.
    */
   private static double[] prevPosition(Machcode mc)
   {
      Machcode prev = mc.m_Prev;
      while (prev.getPosition() == null)
      {
         prev = prev.m_Prev;
      }
      return prev.getPosition().clone();
   }

   private static Machcode replace(Machcode old, Machcode mc)
   {
      mc.m_Prev = old.m_Prev;
      mc.m_Next = old.m_Next;
      old.m_Prev.m_Next = mc;
      if (old.m_Next != null)
      {
         old.m_Next.m_Prev = mc;
      }
      return mc;
   }

   private static void setXY(Machcode mc, double[] xy)
   {
      VecMath.setXY(mc.getPlane(), mc.getPosition(), xy);
   }

   private static double dist(double[] a, double[] b)
   {
      return Math.hypot(a[0] - b[0], a[1] - b[1]);
   }
}
