package obladex.planner;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import motorcontrol.TrajectoryPathPlotter;

/**
 * The QuinticPlanner plans a list of Waypoint into a trajectory made of blends
 * around the waypoints and quintic segments between them, limited by max acceleration
 * and max jerk.
 */
public class QuinticPlanner {

  /**
   * Head of the chain passed to planTrajectory; PlannerException serializes it and then clears it,
   * so one planning run writes at most one dump.
   */
  private Waypoint m_DumpWaypoints;

  /**
   * Prefix for dump files; the file name is appended to it directly, so it needs its own trailing
   * separator. Null disables dumping.
   */
  private String m_DebugLogsDir;

  /**
   * When non-null, receives every generated point through captureMove before the point is stored.
   */
  public volatile ToolPathPlannerInterface.CaptureMove m_CaptureMove;

  /**
   * Waypoint whose label is cached in m_CaptureInfo; it is compared by identity, so the label is
   * rebuilt only when generated points move on to another waypoint.
   */
  private volatile Waypoint m_CaptureWaypoint;
  private volatile String m_CaptureInfo;

  /**
   * Set the CaptureMove to capture the moves
   * @param captureMove
   */
  public void setCapture(ToolPathPlannerInterface.CaptureMove captureMove) {
    m_CaptureMove = captureMove;
    // Clearing the cached waypoint makes the next captured point rebuild its label instead of
    // reusing one from an earlier capture.
    m_CaptureWaypoint = null;
    m_CaptureInfo = "???";
  }

  /**
   * Start time of the blend or span currently being sampled; each finished piece adds its nominal
   * duration here.
   */
  private double m_TT;

  /**
   * Absolute time of the next sample. It advances only by the step and is never rewound between
   * pieces, so any overshoot past the end of one piece carries into the next and the sample
   * spacing stays even.
   */
  private double m_T0;

  /**
   * Generated plan output, the generated points stored one after another.
   */
  private double[] m_GeneratedPlanData;
  // Number of values per generated point
  private int m_PlanDataElementSize = 6;
  // Number of values currently stored in m_GeneratedPlanData
  private int m_GeneratedPlanSize;

  private static final boolean TRACE_PLAN = false;
  private static final boolean TRACE_CALC_BLEND = false;
  private static boolean TRACE_CALC_QUINTICS = false;
  /**
   * Print the waypoint list before preprocessing.
   */
  private static boolean SHOW_PRE_PLAN_WAYPOINTS = false;
  /**
   * Print the waypoint list after preprocessing.
   */
  private static boolean SHOW_PRE_PROCESSED_WAYPOINTS = false;
  /**
   * Print the waypoint list after planning.
   */
  private static boolean SHOW_POST_PLAN_WAYPOINTS = false;

  /**
   * Limit on acceleration.
   */
  private double amax;
  /**
   * Limit on Jerk.
   */
  private double jmax;

  // Values derived from amax and jmax, see setMaxAccelerationAndJerk()
  private double dtmax;

  private double dtmax_2;

  private double amax_dtmax;

  private double amax_dtmax_2;

  private double dsmin;

  private double amax_dtmax_d2;

  /**
   * Scratch speed profile of one span: time, distance travelled, speed and acceleration at each
   * breakpoint, filled by calculateAccelerationPulse and calculateSpeedCruise. The 12 entries
   * bound how many breakpoints a span can hold.
   */
  private double[] qt, qp, qv, qa;
  /**
   * Speeds that the last calculateQuintics call actually reached at the start and end of its span;
   * planTrajectory and backPlanTrajectory read them right after each call.
   */
  private double qv1, qv2;
  private double qpeak;

  /**
   * Blend parameters written by generateBlendPoints and getBlendpoint and read by blendFunction;
   * every such call overwrites them.
   */
  double[] m1, m2, b1, b2, vd;

  /**
   * Last point emitted for a span; generateTrajectory compares it with the final waypoint to
   * decide whether that position must still be appended.
   */
  double[] m_LastGeneratedPoint;

  // Ring buffer of scratch vectors for intermediate results in vector calculations
  private static final int HEAP_SIZE = 32;

  /**
   * Each helper takes the next slot through a post-increment masked with 31, so a returned array
   * stays intact only until 32 further helper calls reuse it.
   */
  private double[][] m_Heap;

  private int m_HeapPtr;

  // This is used to trace the cases taken for one execution.
  private static QuinticCases _QuinticCase;
  /**
   * Being static, both case labels are shared by every planner instance and hold the branch taken
   * by the latest call in any of them; the tests read them.
   */
  private static AccelerationCases _AccelererationCase;

  int cnt;

  /**
   * Create a QuinticPlanner that dumps the waypoints into debugLogsDir when planning fails.
   *
   * @param debugLogsDir directory for the planner core dumps
   */
  public QuinticPlanner(String debugLogsDir) {
    // The limits given here are overwritten straight after: amax becomes 4 and jmax 500, and the
    // derived values are recomputed from those, e.g. dtmax = π·4/(2·500) ≈ 0.01257 and amax_dtmax
    // ≈ 0.0503.
    setMaxAccelerationAndJerk(4, 10);
    amax = 4;
    jmax = 500;

    dtmax = Math.PI * amax / (2 * jmax);

    dtmax_2 = dtmax * dtmax;

    amax_dtmax = amax * dtmax;

    amax_dtmax_2 = amax * dtmax_2;

    dsmin = (amax_dtmax);

    amax_dtmax_d2 = (amax_dtmax) / 2.0;

    // The longest chain calculateQuintics builds (pulse, cruise, pulse) needs up to 11 slots
    // before the final join and 10 after it, which fits in these 12.
    qt = new double[12];
    qp = new double[12];
    qv = new double[12];
    qa = new double[12];

    m1 = new double[6];
    m2 = new double[6];
    b1 = new double[6];
    b2 = new double[6];
    vd = new double[6];
    m_LastGeneratedPoint = new double[6];

    // Preallocated 6-element slots for the ring buffer, so the vector helpers allocate nothing per
    // call.
    m_Heap = new double[HEAP_SIZE][];
    for(int i=0;i<HEAP_SIZE;i++)
      m_Heap[i] = new double[6];

    cnt = 0;
    this.m_DebugLogsDir=debugLogsDir;
  }

  /**
   * Create a QuinticPlanner without a directory for core dumps.
   */
  public QuinticPlanner() {
    // Same setup as the other constructor but with no dump directory, so PlannerException writes
    // no dump.
    setMaxAccelerationAndJerk(4, 10);
    amax = 4;
    jmax = 500;

    dtmax = Math.PI * amax / (2 * jmax);

    dtmax_2 = dtmax * dtmax;

    amax_dtmax = amax * dtmax;

    amax_dtmax_2 = amax * dtmax_2;

    dsmin = (amax_dtmax);

    amax_dtmax_d2 = (amax_dtmax) / 2.0;

    qt = new double[12];
    qp = new double[12];
    qv = new double[12];
    qa = new double[12];

    m1 = new double[6];
    m2 = new double[6];
    b1 = new double[6];
    b2 = new double[6];
    vd = new double[6];
    m_LastGeneratedPoint = new double[6];

    m_Heap = new double[HEAP_SIZE][];
    for(int i=0;i<HEAP_SIZE;i++)
      m_Heap[i] = new double[6];

    cnt = 0;
  }


  /**
   * Rejects a point as soon as any component is NaN, before it reaches the plan buffer.
   */
  private void checkOutputForNaN(double[] point) {
    for (double v : point) {
      if (Double.isNaN(v) || Double.isNaN(v))
        throw new PlannerException("QuinticPlanner produced a bad value: " + v);
    }
  }

  /**
   * Forwards a point to m_CaptureMove with a label for its waypoint. The label and the speed are
   * computed only when wp differs from the previous call; later calls for the same waypoint reuse
   * the label and pass speed 0. A null wp gives the label NULL.
   */
  private void captureMove(boolean isBlend,Waypoint wp,double[] point) {
    double speed = 0;
    if (m_CaptureWaypoint != wp) {
      m_CaptureWaypoint = wp;
      if (wp != null) {
        speed = wp.m_DemandSpeed;

        String ln = null;
        String id = "null";
        // Line number and machine code id stay "null" when the waypoint has no machine code or no
        // file position.
        if (wp.m_Machcode != null) {
          id = Integer.toString(wp.m_Machcode.m_MachCodeID);
          if (wp.m_Machcode.m_FilePos != null) {
            ln = Integer.toString(wp.m_Machcode.m_FilePos.getLineNo());
          }
        }
        m_CaptureInfo = String.format("line %s machcode %s waypoint %d blend %s tightness %1.3f speed %1.3f", ln, id, wp.m_Id, isBlend ? "Y" : "N", wp.m_Tightness, wp.m_Speed);
      } else {
        m_CaptureInfo = "NULL";
      }
    }
    m_CaptureMove.captureMove(m_CaptureInfo, isBlend, speed, point);
  }

  /**
   * Counts the point on wp, so wp must not be null, then captures it, rejects NaN and appends it.
   * The buffer grows to the needed size plus room for 1024 more points: the first point, with 6
   * values per point, allocates 6 + 6144 = 6150 doubles.
   */
  private void output(boolean isBlend,Waypoint wp,double[] point) throws PlannerException {
    wp.m_GeneratedDataSize++;
    if (m_CaptureMove!=null) {
      captureMove(isBlend,wp,point);
    }
    checkOutputForNaN(point);

    int dimPoint = m_PlanDataElementSize;
    int newSize = m_GeneratedPlanSize + dimPoint;
    if (m_GeneratedPlanData == null || newSize > m_GeneratedPlanData.length) {
      double[] tmp = new double[newSize + dimPoint * 1024];
      if (m_GeneratedPlanData != null) { // move the old array of data into the new array of data.
        System.arraycopy(m_GeneratedPlanData, 0, tmp, 0, m_GeneratedPlanData.length);
      }
      m_GeneratedPlanData = tmp; // replace the m_GeneratedPlanData with the bigger array
    }

    // Copies exactly m_PlanDataElementSize values, so point needs at least that many entries.
    System.arraycopy(point, 0, m_GeneratedPlanData, m_GeneratedPlanSize, dimPoint);
    m_GeneratedPlanSize += dimPoint;
  }

  /**
   * Resets the m_TT and m_T0 to zero.
   * <p> Deletes internal array with the result from generateTrajectory().
   */
  public void reset() {
    // Needed between trajectories; otherwise generateTrajectory keeps appending to the same buffer
    // and advancing the same clocks.
    m_TT = 0;
    m_T0 = 0;
    m_GeneratedPlanData = null;
    m_GeneratedPlanSize = 0;
  }

  public int getPlanDataSize() {
    return m_GeneratedPlanSize;
  }

  /**
   * Returns the internal buffer itself, which is usually longer than the data; only the first
   * getPlanDataSize() values are valid, getPlanDataElementSize() per point.
   */
  public double[] getPlanData() {
    return m_GeneratedPlanData;
  }

  public int getPlanDataElementSize() {
    return m_PlanDataElementSize;
  }

  /**
   * Six-component dot product; both arrays need at least six entries.
   */
  private static double dot(double u[], double w[]) {
    return u[0] * w[0] + u[1] * w[1] + u[2] * w[2] + u[3] * w[3] + u[4] * w[4] + u[5] * w[5];
  }

  /**
   * The three- and two-component helpers write only their leading slots of a reused heap array, so
   * the higher entries hold leftovers from earlier use and callers read only the leading
   * components.
   */
  private double[] sub3(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] - v[0];
    r[1] = u[1] - v[1];
    r[2] = u[2] - v[2];
    return r;
  }

  private double[] sub2(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] - v[0];
    r[1] = u[1] - v[1];
    return r;
  }

    /**
     * Quarter turn clockwise in the XY plane: (1,0) becomes (0,-1).
     */
    private double[] flip3cw(double[] u) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[1];
    r[1] = -u[0];
    return r;
  }

    /**
     * Quarter turn counter-clockwise in the XY plane: (1,0) becomes (0,1).
     */
    private double[] flip3ccw(double[] u) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = -u[1];
    r[1] = u[0];
    return r;
  }

  private double length3(double[] u) {
    return Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
  }

    private double length2(double[] u) {
    return Math.sqrt(u[0] * u[0] + u[1] * u[1]);
  }

   /**
    * Squared XY distance, enough to compare which candidate is nearer without a square root.
    */
   private double distsqr2(double[] u, double[] v) {
    double x=u[0] - v[0];
    double y=u[1] - v[1];
    return x*x + y*y;
  }

  private double[] add3(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] + v[0];
    r[1] = u[1] + v[1];
    r[2] = u[2] + v[2];
    return r;
  }

  private double[] add2(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] + v[0];
    r[1] = u[1] + v[1];
    return r;
  }

    private double[] scale3(double a, double[] u) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = a * u[0];
    r[1] = a * u[1];
    r[2] = a * u[2];
    return r;
  }

      private double[] scale2(double a, double[] u) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = a * u[0];
    r[1] = a * u[1];
    return r;
  }

  /**
   * Right-handed cross product of the first three components.
   */
  private double[] cross3(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[1] * v[2] - u[2] * v[1];
    r[1] = u[2] * v[0] - u[0] * v[2];
    r[2] = u[0] * v[1] - u[1] * v[0];
    return r;
  }

  private void set3(double[] u, double[] v) {
    u[0] = v[0];
    u[1] = v[1];
    u[2] = v[2];
  }

  private double[] sub(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] - v[0];
    r[1] = u[1] - v[1];
    r[2] = u[2] - v[2];
    r[3] = u[3] - v[3];
    r[4] = u[4] - v[4];
    r[5] = u[5] - v[5];
    return r;
  }

  private double[] add(double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = u[0] + v[0];
    r[1] = u[1] + v[1];
    r[2] = u[2] + v[2];
    r[3] = u[3] + v[3];
    r[4] = u[4] + v[4];
    r[5] = u[5] + v[5];
    return r;
  }

  private double[] mul(double a, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = a * v[0];
    r[1] = a * v[1];
    r[2] = a * v[2];
    r[3] = a * v[3];
    r[4] = a * v[4];
    r[5] = a * v[5];
    return r;
  }

  /** r=a*u+v */
  private double[] mulAdd(double a, double[] u, double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    r[0] = a * u[0] + v[0];
    r[1] = a * u[1] + v[1];
    r[2] = a * u[2] + v[2];
    r[3] = a * u[3] + v[3];
    r[4] = a * u[4] + v[4];
    r[5] = a * u[5] + v[5];
    return r;
  }

  /** v0 + a * (v1-v0)/|v1-v0| */
  private double[] scaleDiffAdd(double a, double[] v0, double[] v1) {
    double[] vr = sub(v1, v0);
    double len = len(vr);
    // When v1 equals v0 the length is zero and a stays unscaled, but it multiplies a zero vector,
    // so the result is v0; a zero tightness likewise returns v0.
    if (len > 0.0)
      a /= len;
    vr[0] = a * vr[0] + v0[0];
    vr[1] = a * vr[1] + v0[1];
    vr[2] = a * vr[2] + v0[2];
    vr[3] = a * vr[3] + v0[3];
    vr[4] = a * vr[4] + v0[4];
    vr[5] = a * vr[5] + v0[5];
    return vr;
  }

  /**
   * Copies dst.length entries from src and throws PlannerException on NaN or infinity. It is also
   * how heap results are moved into arrays that must outlive further helper calls.
   */
  private double[] set(double[] dst, double[] src) {
    for (int i = 0; i < dst.length; i++) {
      if (Double.isNaN(src[i]))
        throw new PlannerException("s[" + i + "]\u00A0is NaN");
      if (Double.isInfinite(src[i]))
        throw new PlannerException("s[" + i + "]\u00A0is Infinite");
      dst[i] = src[i];
    }
    return dst;
  }

  private double[] vec() {
    return new double[6];
  }

  /**
   * Pads or truncates to six components: vec(10,10,10) gives [10,10,10,0,0,0].
   */
  private double[] vec(double... a) {
    return Arrays.copyOf(a, 6);
  }

  private static double len(double[] v) {
    return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3] + v[4] * v[4] + v[5] * v[5]);
  }

  /**
   * A zero vector keeps mag at zero and yields the zero vector instead of dividing by zero.
   */
  private double[] norm(double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    double mag = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3] + v[4] * v[4] + v[5] * v[5]);
    if (mag > 0.0)
      mag = 1 / mag;
    r[0] = mag * v[0];
    r[1] = mag * v[1];
    r[2] = mag * v[2];
    r[3] = mag * v[3];
    r[4] = mag * v[4];
    r[5] = mag * v[5];
    return r;
  }

  private double[] norm3(double[] v) {
    double[] r = m_Heap[(m_HeapPtr++) & 31];
    double mag = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    if (mag > 0.0)
      mag = 1 / mag;
    r[0] = mag * v[0];
    r[1] = mag * v[1];
    r[2] = mag * v[2];
    return r;
  }

  /**
   * Euclidean distance over all six components.
   */
  static double distance(double[] p1, double[] p2) {
    double dx = p1[0] - p2[0];
    double dy = p1[1] - p2[1];
    double dz = p1[2] - p2[2];
    double da = p1[3] - p2[3];
    double db = p1[4] - p2[4];
    double dc = p1[5] - p2[5];
    return Math.sqrt(dx * dx + dy * dy + dz * dz + da * da + db * db + dc * dc);
  }

  public static String toString(double[] p) {
    return String.format("[%f %f %f %f %f %f]", p[0], p[1], p[2], p[3], p[4], p[5]);
  }

  private static void printf(String format, Object... args) {
    System.out.printf(format, args);
  }

  /**
   * Set the limiting values for acceleration and jerk values
   * and recalculate the values derived from them.
   *
   * @param amax
   * @param jmax
   */
  public void setMaxAccelerationAndJerk(double amax, double jmax) {
    this.amax = amax;
    this.jmax = jmax;

    // dtmax is the time calculateAccelerationPulse spends ramping the acceleration between zero
    // and amax, and amax_dtmax_d2 is the speed one such ramp adds. With amax 20 and jmax 1e6,
    // dtmax = π·20/2e6 ≈ 3.14e-5.
    dtmax = Math.PI * this.amax / (2 * this.jmax);

    dtmax_2 = dtmax * dtmax;

    amax_dtmax = this.amax * dtmax;

    amax_dtmax_2 = this.amax * dtmax_2;

    // dsmin is the speed an up ramp plus a down ramp add together; smaller speed changes get the
    // short pulse with no constant-acceleration phase.
    dsmin = (amax_dtmax);

    amax_dtmax_d2 = (amax_dtmax) / 2.0;
  }

    /**
   * Calculates the acceleration pulse that changes the speed from s1 to s2 over the distance D
   * and stores its points into qt, qp, qv, qa starting at qcnt.
   * <p>
   * If s2 &lt; s1 the pulse is calculated for the swapped speeds and then mirrored.
   *
   * @param D
   * @param s1
   * @param s2
   * @param qcnt
   * @return the new point count
   */
  public int calculateAccelerationPulse(double D, double s1, double s2, int qcnt) {
    // The label is set as branches are taken, so a later branch overwrites an earlier one: C2 can
    // end up replaced by C3, C4 or C5.
    _AccelererationCase = null;
    int qcnt_base = qcnt;

    // The pulse is built rising from the lower to the higher speed, starting at time and distance
    // zero, and is mirrored afterwards when a deceleration was requested.
    boolean reverse = s2 < s1;
    if (reverse) {
      double tmp = s1;
      s1 = s2;
      s2 = tmp;
    }

    // sp1 and sp2 are the speeds at the end of the up ramp and the start of the down ramp; when s2
    // − s1 is below amax·dtmax they would cross, so sp2 is clamped to sp1 and the constant phase
    // vanishes.
    double sp1 = s1 + amax_dtmax_d2;
    double sp2 = s2 - amax_dtmax_d2;
    if (sp2 < sp1) // if s2 is close to s1 then set sp2=sp1 (must be)
      sp2 = sp1;
    // dp1, dp2 and dp3 are the distances of the up ramp, the constant-acceleration phase, (sp2² −
    // sp1²)/(2·amax), and the down ramp.
    double dp1 = amax_dtmax_2 * 0.14867881635766222 + s1 * dtmax;
    double dp2 = (sp2 * sp2 - sp1 * sp1) / (2 * amax);
    double dp3 = amax_dtmax_2 * 0.3513211836423378 + sp2 * dtmax;
    double ds = s2 - s1;
    // If the full pulse overshoots D, sp2 is solved from the quadratic that makes the three
    // distances fit and s2 is lowered to match, so the pulse ends slower than requested and
    // callers read the reached speed from qv.
    if (dp1 + dp2 + dp3 > D) {
      _AccelererationCase = AccelerationCases.C2;
      sp2 = -amax_dtmax + Math.sqrt(amax_dtmax * amax_dtmax - 2 * amax * (amax_dtmax_2 / 2 + s1 * dtmax - sp1 * sp1 / (2 * amax) - D));
      s2 = sp2 + amax_dtmax_d2;
      dp2 = (sp2 * sp2 - sp1 * sp1) / (2 * amax);
      dp3 = amax_dtmax_2 * 0.3513211836423378 + sp2 * dtmax;
    } else
      _AccelererationCase = AccelerationCases.C1;

    // Short pulse when D is too small for two full ramps starting at s1, or when the speed change
    // is below dsmin: two ramps of length dt reaching peak acceleration sb1, with no plateau.
    if (D < amax_dtmax_2 + 2 * s1 * dtmax || ds < dsmin) {
      double sb1;
      double pb1;
      double dt;

      if (D < amax_dtmax_2 + 2 * s1 * dtmax) {
        _AccelererationCase = AccelerationCases.C3;

        // D is too small in combination with the starting velocity, reduce the acceleration.
        double tmpa = -(Math.PI * (D)) / (4 * jmax);
        // tmpa and tmpb feed a closed-form cube-root solution for the ramp time dt; sb1 =
        // 2·jmax·dt/π is the peak acceleration that goes with it.
        double tmpb = -(Math.PI * (s1)) / (3 * jmax);

        double tmpc1 = Math.pow(Math.abs(tmpa) + Math.sqrt(tmpa * tmpa - tmpb * tmpb * tmpb), 1.0 / 3.0);
        dt = tmpc1 + tmpb / tmpc1;
        sb1 = 2 * jmax * dt / Math.PI;
        // If that distance-limited pulse would change the speed by more than ds, it is rebuilt
        // from ds instead, like C5.
        if (ds < dsmin && ds < sb1 * dt) {
          _AccelererationCase = AccelerationCases.C4;
          // Only one pulse, but reduce slope to get the right speed change
          dt = Math.sqrt(Math.PI * ds / (2 * jmax));
          sb1 = 2 * jmax * dt / Math.PI;
        }
      } else {
        _AccelererationCase = AccelerationCases.C5;
        // With dt = √(π·ds/(2·jmax)) and sb1 = 2·jmax·dt/π, the gain sb1·dt equals ds exactly: for
        // jmax 500 and ds 0.01, dt ≈ 0.005605, sb1 ≈ 1.784 and sb1·dt = 0.01.
        dt = Math.sqrt(Math.PI * ds / (2 * jmax));
        sb1 = 2 * jmax * dt / Math.PI;
      }
      double dt2 = dt * dt;
      pb1 = sb1 * dt2 * 0.14867881635766222 + s1 * dt;
      double pb2 = sb1 * dt2 * 0.3513211836423378 + (s1 + (sb1 * dt) / 2) * dt;
      // Three breakpoints: the start at speed s1, the acceleration peak at dt, and the end of the
      // pulse at 2·dt with speed s1 + sb1·dt.
      qt[qcnt] = 0;
      qp[qcnt] = 0 + 0;
      qv[qcnt] = s1;
      qa[qcnt] = 0;
      qcnt++;

      qt[qcnt] = dt;
      qp[qcnt] = 0 + pb1;
      qv[qcnt] = s1 + (sb1 * dt) / 2;
      qa[qcnt] = sb1;
      qcnt++;

      qt[qcnt] = 2 * dt;
      qp[qcnt] = 0 + pb1 + pb2;
      qv[qcnt] = s1 + sb1 * dt;
      qa[qcnt] = 0;
      qcnt++;
      // Time to cover the rest of D at the final speed; the cruise breakpoint ending exactly at D
      // is added only when distance remains.
      double dt4 = (D - qp[qcnt - 1]) / qv[qcnt - 1];
      if (dt4 > 0) {
        qt[qcnt] = qt[qcnt - 1] + dt4;
        qp[qcnt] = 0 + D;
        qv[qcnt] = s1 + sb1 * dt;
        qa[qcnt] = 0;

        qcnt++;
      }
    } else { // D is large enough for the full pulse
      // Full pulse breakpoints: start, end of the up ramp at dtmax, end of the constant phase, end
      // of the down ramp at s2, then an optional cruise to D.
      qt[qcnt] = 0;
      qp[qcnt] = 0 + 0;
      qv[qcnt] = s1;
      qa[qcnt] = 0;

      qcnt++;

      qt[qcnt] = dtmax;
      qp[qcnt] = 0 + dp1;
      qv[qcnt] = sp1;
      qa[qcnt] = amax;

      qcnt++;

      qt[qcnt] = qt[qcnt - 1] + (sp2 - sp1) / amax;
      qp[qcnt] = 0 + dp1 + dp2;
      qv[qcnt] = sp2;
      qa[qcnt] = amax;

      qcnt++;

      qt[qcnt] = qt[qcnt - 1] + dtmax;
      qp[qcnt] = 0 + dp1 + dp2 + dp3;
      qv[qcnt] = s2;
      qa[qcnt] = 0;

      qcnt++;

      // Here dt4 is the remaining distance; dividing by s2 turns it into time.
      double dt4 = (D - qp[qcnt - 1]);
      if (dt4 > 0) {
        qt[qcnt] = qt[qcnt - 1] + dt4 / s2;
        qp[qcnt] = 0 + D;
        qv[qcnt] = s2;
        qa[qcnt] = 0;

        qcnt++;
      }
    }
    int n = qcnt - qcnt_base;

    // Mirroring in time: slot i takes breakpoint n−1−i, with time and distance measured back from
    // the end and acceleration negated. Example: (t,p,v) points (0,0,1) and (1,1.5,2) become
    // (0,0,2) and (1,1.5,1).
    if (reverse) {
       // Copies are taken because the loop below overwrites entries it still has to read.
       double[] _qt = new double[n];
       double[] _qp = new double[n];
       double[] _qv = new double[n];
       double[] _qa = new double[n];
       System.arraycopy(qt, qcnt_base, _qt, 0, n);
       System.arraycopy(qp, qcnt_base, _qp, 0, n);
       System.arraycopy(qv, qcnt_base, _qv, 0, n);
       System.arraycopy(qa, qcnt_base, _qa, 0, n);

      for (int i = 0; i < n; i++) {
        qt[qcnt_base + i] = _qt[n-1] - _qt[n-1-i];
        qp[qcnt_base + i] = _qp[n-1] - _qp[n-1-i];
        qv[qcnt_base + i] = _qv[n-1-i];
        qa[qcnt_base + i] = -_qa[n-1-i];
      }
    }

    // Appended after earlier breakpoints, the pulse's first point repeats the previous last point,
    // so later points shift down one slot, gain that point's time and distance as offsets, and the
    // vacated slot becomes NaN.
    if (qcnt_base > 0) {
      // join to the previous pulse: drop the duplicate start point and offset time and position
      double dt = qt[qcnt_base - 1];
      double dp = qp[qcnt_base - 1];
      for (int i = qcnt_base + 1; i < qcnt; i++) {
        qt[i - 1] = qt[i] + dt;
        qp[i - 1] = qp[i] + dp;
        qv[i - 1] = qv[i];
        qa[i - 1] = qa[i];
        qt[i] = Double.NaN;
        qp[i] = Double.NaN;
        qv[i] = Double.NaN;
        qa[i] = Double.NaN;
      }
      qcnt--;
    }
    // Index one past the last breakpoint, ready to pass as qcnt to the next call.
    return qcnt;
  }

  /**
   * Appends a cruise at constant speed s1 over the distance D to qt, qp, qv, qa.
   *
   * @param D distance
   * @param s1 speed, must not be zero
   * @param qcnt
   * @return the new point count
   * @throws obladex.planner.PlannerException
   */
  private int calculateSpeedCruise(double D, double s1,  int qcnt) throws PlannerException {
    // A zero speed would make the cruise time D/s1 infinite.
    if (s1 == 0.0) {
      throw new PlannerException("s == 0.0");
    }
    // An empty profile first gets a start point at time and distance zero; otherwise the cruise
    // continues from the last breakpoint without checking its speed.
    if (qcnt == 0) {
      qt[qcnt] = 0;
      qp[qcnt] = 0;
      qv[qcnt] = s1;
      qa[qcnt] = 0;
      qcnt++;
    }

    // Example: D 10 at speed 5 after a breakpoint at t 2 and p 3 adds one at t 4 and p 13.
    qt[qcnt] = qt[qcnt - 1] + D / (s1);
    qp[qcnt] = qp[qcnt - 1] + D;
    qv[qcnt] = s1;
    qa[qcnt] = 0;
    qcnt++;
    return qcnt;
  }


  /**
   * Distance needed by an acceleration pulse to change the speed from s1 to s2.
   *
   * @param s1
   * @param s2
   * @return
   */
  private double Dv(double s1, double s2) throws PlannerException {
    double sp1;
    double sp2;
    double dp1;
    double dp2;
    double dp3;

    // Callers must pass the lower speed first.
    if (s1 > s2) {
      throw new PlannerException("s1 >= s2");
    }

    if (s1 == s2) {
      return 0;
    } else {
      // Same sum dp1 + dp2 + dp3 as a full pulse in calculateAccelerationPulse, without writing
      // breakpoints; it keeps the full-pulse shape even when the change is below dsmin, where sp2
      // is clamped to sp1.
      sp1 = s1 + amax_dtmax_d2;
      sp2 = s2 - amax_dtmax_d2;
      if (sp2 < sp1) // if s2 is close to s1 then set sp2=sp1 (must be)
      {
        sp2 = sp1;
      }

      dp1 = amax_dtmax_2 * 0.14867881635766222 + s1 * dtmax;
      dp2 = (sp2 * sp2 - sp1 * sp1) / (2 * amax);
      dp3 = amax_dtmax_2 * 0.3513211836423378 + sp2 * dtmax;
      return dp1 + dp2 + dp3;
    }
  }

  /**
   * Removes redundant waypoints, limits overlapping blends and sets the blend points.
   *
   * @param wp
   */
  private void preprocess(Waypoint wp) {
    // First pass: while the following waypoint lies within its own tightness of the current one,
    // it is unlinked; the last waypoint of the chain is never removed because the loop requires
    // wp1.m_Next.
    for (Waypoint p = wp; p != null; p = p.m_Next) {
      Waypoint wp0 = p;
      Waypoint wp1 = wp0.m_Next;
      // eliminate redundant points
      while (wp1 != null && wp1.m_Next != null && (distance(wp0.m_Position, wp1.m_Position) <= wp1.m_Tightness)) {
        // remove wp1 from list
        wp0.m_Next = wp1.m_Next;
        wp1.m_Next.m_Prev = wp0;
        wp1 = wp1.m_Next;
      }

      // Zero-speed waypoints get no blend, so the path passes exactly through them.
      if (wp0.m_Speed == 0) {
        // disable blend around this waypoint
        wp0.m_Tightness = 0;
      }
    }

    // adjust overlapping tight blends
    for (Waypoint p = wp; p != null; p = p.m_Next) {
      Waypoint wp0 = p;
      Waypoint wp1 = wp0.m_Next;
      if (wp1 != null) {
        // When two neighbours' blend radii meet or overlap, both shrink in proportion so they sum
        // to 99% of the gap: d 10 with tightness 8 and 4 gives 6.6 and 3.3. The shrunk wp1 value
        // is what the next iteration sees as wp0.
        double d = distance(wp0.m_Position, wp1.m_Position);
        if (d <= wp0.m_Tightness + wp1.m_Tightness) {
          double t0 = wp0.m_Tightness;
          double t1 = wp1.m_Tightness;
          wp0.m_Tightness = Math.min(wp0.m_Tightness, d * t0 * 0.99 / (t0 + t1));
          wp1.m_Tightness = Math.min(wp1.m_Tightness, d * t1 * 0.99 / (t0 + t1));
        }
      }
    }

    // Third pass: each tightness is capped by calculateTightness at the current speed, then pa is
    // placed tightness away on the incoming segment and pb on the outgoing one. End waypoints get
    // tightness zero, so pa and pb stay on their position.
    for (Waypoint p = wp; p != null; p = p.m_Next) {
      Waypoint wp0 = p.m_Prev;
      Waypoint wp1 = p;
      Waypoint wp2 = p.m_Next;
      double[] s0 = wp1.m_Position;
      set(wp1.pa, wp1.m_Position);
      set(wp1.pb, wp1.m_Position);

      wp1.m_Tightness = Math.min(wp1.m_Tightness, calculateTightness(p));

      if (wp0 != null) {
        setPA(wp1, s0, wp0.m_Position);
      }

      if (wp2 != null) {
        setPB(wp1, s0, wp2.m_Position);
      }

    }

    for (Waypoint p = wp; p != null; p = p.m_Next) {
      Waypoint wp1 = p;
      Waypoint wp2 = p.m_Next;
    }
  }

  /**
   * Calculates the maximum speed through the blend around wp,
   * limited by acceleration and jerk.
   *
   * @param wp
   * @return the blend speed, 0 if there is no blend
   */
  private double calculateBlendSpeed(Waypoint wp) {
    double sblendmax;
    double tightness = wp.m_Tightness;
    double tightness_2 = tightness * tightness;
    double tightness_3 = tightness_2 * tightness;
    Waypoint wp0 = wp.m_Prev;
    Waypoint wp2 = wp.m_Next;
    // No blend, and blend speed 0, for stopped waypoints, zero tightness or either end of the
    // chain.
    if ((wp.m_Speed == 0) || (tightness == 0) || (tightness_2 == 0) || (tightness_3 == 0) || wp0 == null || wp2 == null) {
      sblendmax = 0;
    } else {
      double [] p0b = wp.pa;
      double [] p1b = wp.pb;

      double[] p1 = wp.m_Position;

      // With pa and pb tightness away from the position, dividing the dot product by tightness²
      // gives the cosine between incoming and outgoing directions, negated: −1 straight on, +1 on
      // a full reversal. Arc-adjusted points can push it outside that range, hence the clamp.
      double cos_theta = -dot(sub(p1,p0b), sub(p1b, p1)) / tightness_2;

      // Limit to the interval -1.00 to +1.00
      cos_theta = Math.min(Math.max(cos_theta, -1.0), 1.0);

      double amaxfactor = 0.8;
      double amaxloc = amax;
      double jmaxloc = jmax;

      // theta is 0 straight on, 1 on a reversal and about 0.707 at a right angle.
      double theta = Math.sqrt(0.5 * (1 + cos_theta));

      // Acceleration limit; straight on, theta is zero, the quotient is infinite, and the minimum
      // below falls back to wp2.m_MaxSpeed.
      double sblendmaxa = Math.sqrt(amaxfactor * amaxloc * tightness / theta);
      // Jerk limit, using the second difference pa − 2·position + pb, which is also zero straight
      // on.
      double sblendmaxj = Math.pow(jmaxloc * 4.0 * tightness_3 / (15.0 * len(add(sub(sub(p1b,p1),p1),p0b))), 1.0 / 3.0);
      // The blend leads into the next move, so it runs no faster than that move.
      sblendmax = Math.min(Math.min(sblendmaxa, sblendmaxj), wp2.m_MaxSpeed);


      // Math.min yields NaN if any input is NaN; the diagnostics are printed and the blend then
      // runs at speed zero.
      if (Double.isNaN(sblendmax)) {
        System.out.println("-----------------------------");
        System.out.println("sblendmax is NaN! ");
        System.out.println("p1 " + toString(p1));
        System.out.println("p1a " + toString(p0b));
        System.out.println("p1b " + toString(p1b));
        System.out.println("tightness " + tightness);
        System.out.println("tightness_2 " + tightness_2);
        System.out.println("cos_theta " + cos_theta);
        System.out.println("sblendmaxj " + sblendmaxj);
        System.out.println("sblendmaxa " + sblendmaxa);
        System.out.println("-----------------------------");
        sblendmax = 0;
      }
    }
    return sblendmax;
  }

  /**
   * Filling with NaN keeps stale breakpoints from an earlier span from passing for results.
   */
  private void clearQts() {
    for (int i = 0; i < qt.length; i++) {
      qt[i] = Double.NaN;
      qp[i] = Double.NaN;
      qv[i] = Double.NaN;
      qa[i] = Double.NaN;
    }
  }


  /**
   * Calculates the quintic segments for the span from the blend end of wp
   * to the blend start of the next waypoint, and stores them in wp.m_Quintics.
   * The reachable start and end speeds are left in qv1 and qv2.
   *
   * @param wp
   * @throws obladex.planner.PlannerException
   */
  void calculateQuintics(Waypoint wp) throws PlannerException {
    if (TRACE_CALC_QUINTICS)
      printf("calculateQuintics(%d,%d) %f -> [%f]-> %f", wp.m_Id, wp.m_Next.m_Id, wp.m_Speed, wp.m_MaxSpeed, wp.m_Next.m_Speed);

    clearQts();
    wp.m_PlanCntr++;

    _QuinticCase = null;
    // wp.m_Next is dereferenced here, so the method requires a successor.
    double s1 = wp.m_Speed;
    double s2 = wp.m_Next.m_Speed;

    // Straight-line length from this blend's exit to the next blend's entry; replaced by the arc
    // length when the next move is an arc.
    double D = distance(wp.pb, wp.m_Next.pa);

    // Arc: both ends are turned into angles around the centre in the arc plane, the signed sweep
    // follows the direction, and equal angles count as a full turn. Ends at 0 and π/2 on radius 10
    // give 15.71 counter-clockwise and 47.12 clockwise.
    if (wp.m_Next!=null && wp.m_Next.m_Center!=null) {
      // the span is an arc, use the arc length
      double centerxy[]={0,0};
      VecMath.getXY(wp.m_Next.m_ArcPlane, centerxy, wp.m_Next.m_Center);

      double v[]={0,0};
      VecMath.getXY_Z(wp.m_Next.m_ArcPlane, v, wp.pb);

      VecMath.sub(v, v, centerxy);
      double b1 = Math.atan2(v[1], v[0]);

      double w[]={0,0};
      VecMath.getXY_Z(wp.m_Next.m_ArcPlane, w, wp.m_Next.pa);

      VecMath.sub(w, w, centerxy);
      double b2 = Math.atan2(w[1], w[0]);
      double r = VecMath.length(v);
      double dth = b2 - b1;
      if (wp.m_Next.m_Clockwise) {
        if (dth > 0)
          dth -= 2 * Math.PI;
        else if (dth == 0)
          dth = -2 * Math.PI;
      } else if (dth < 0)
        dth += 2 * Math.PI;
      else if (dth == 0)
        dth = 2 * Math.PI;
      D = Math.abs(dth) * r;
    }
    // The span is the move that ends at wp.m_Next, which holds that move's speed.
    double smax = wp.m_Next.m_MaxSpeed;

    int qcnt = 0;
    // Throws when the end speed exceeds the span's maximum.
    if (s2 > smax)
    {
      throw new PlannerException("s2 > smax");
    }

    // s1 to be less than s2.
    boolean reverse = s2 < s1;
    if (reverse) {
      double tmp = s1;
      s1 = s2;
      s2 = tmp;
    }

    // An empty span gets no quintics, and both reported speeds are the lower of the two.
    if (D <= 0) {
      qv1 = s1;
      qv2 = s1;
      qpeak = s1;
      wp.m_Quintics = null;
      if (TRACE_CALC_QUINTICS)
        printf(" %f -> [%f] -> %f\n", qv1, qpeak, qv2);
      return;
    }

    double Dv_s1s2 = Dv(s1, s2);

    // Case A when the profile cannot rise above s2: smax equals s2, or smax is higher but
    // Dv(s1,s2) alone already exceeds D. Otherwise the profile may climb above s2 and come back
    // down.
    if (smax != s2 && !(smax > s2 && Dv_s1s2 > D))
    {
      // More than dsmin of headroom above s2: first test whether D allows climbing amax·dtmax
      // above s2 from both ends.
      if (smax - s2 > dsmin) {
        double sb1 = s2 + amax_dtmax;
        if (D > Dv(s1, sb1) + Dv(s2, sb1)) {
          double D0a = Dv(s1, smax);
          double D0b = Dv(s2, smax);
          double D0c = D - (D0a + D0b);

          // Biia1: both full pulses to smax fit with D0c left over. Java evaluates the innermost
          // call first, so breakpoints are appended in travel order: climb to smax, cruise D0c,
          // then the pulse from smax down to s2, which calculateAccelerationPulse mirrors itself.
          if (D0c > 0)    // accelerate, cruise at smax, decelerate
          {
            _QuinticCase = QuinticCases.Biia1;
            qcnt = calculateAccelerationPulse(D0b, smax, s2, calculateSpeedCruise(D0c, smax, calculateAccelerationPulse(D0a, s1, smax, qcnt)));
          } else {
            // not enough distance to reach smax, solve the peak speed
            _QuinticCase = QuinticCases.Biia2;
            // Biia2: smax is out of reach; sb2 is the peak from a closed-form balance of the two
            // pulse distances, and each pulse's distance is cut by half of the negative remainder
            // D0c.
            double sp1 = s1 + amax_dtmax_d2;
            double sp2b = s2 + amax_dtmax_d2;
            double sb2 = -amax_dtmax_d2 + Math.sqrt(amax * D + (sp1 * sp1 + sp2b * sp2b) / 2 - amax_dtmax * (s1 + s2));

            qcnt = calculateAccelerationPulse(D0b + D0c / 2, sb2, s2, calculateAccelerationPulse(D0a + D0c / 2, s1, sb2, qcnt));
          }
        } else {
          // Biib: half of the distance left after Dv(s1,s2) is used to probe how high a climb from
          // s2 gets; the probe writes from qcnt and the real profile then overwrites those slots.
          _QuinticCase = QuinticCases.Biib;
          double D1 = (D - Dv_s1s2) / 2;
          // probe the peak speed reachable within D1
          int n1 = calculateAccelerationPulse(D1, s2, smax, qcnt);
          double sb1cnt = qv[n1 - 1];

          qcnt = calculateAccelerationPulse(D1, sb1cnt, s2, calculateAccelerationPulse(D - D1, s1, sb1cnt, qcnt));
        }
      } else {
        // Biii: smax is within dsmin of s2; same plan as Biia1 when both full pulses fit,
        // otherwise a probed peak as in Biib.
        double D0a = Dv(s1, smax);
        double D0b = Dv(s2, smax);
        double D0c = D - (D0b + D0a);

        if (D0c > 0) {
          _QuinticCase = QuinticCases.Biii1;
          qcnt = calculateAccelerationPulse(D0b, smax, s2, calculateSpeedCruise(D0c, smax, calculateAccelerationPulse(D0a, s1, smax, qcnt)));
        } else {
          _QuinticCase = QuinticCases.Biii2;
          double Dx = (D - Dv_s1s2) / 2;
          // probe the peak speed reachable within Dx
          int n1 = calculateAccelerationPulse(Dx, s2, smax, qcnt);
          double sb1cnt = qv[n1 - 1];
          qcnt = calculateAccelerationPulse(Dx, sb1cnt, s2, calculateAccelerationPulse(D - Dx, s1, sb1cnt, qcnt));
        }
      }
    } else {
      // A1 cruises at constant speed; A2 is a single pulse from s1 to s2, which may end below s2
      // when D is short.
      if (s1 == s2) {
        _QuinticCase = QuinticCases.A1;
        qcnt = calculateSpeedCruise(D, s2, qcnt);
      } else {
        _QuinticCase = QuinticCases.A2;
        qcnt = calculateAccelerationPulse(D, s1, s2, qcnt);
      }
    }

    double peak = qv[qcnt - 1];
    // Same time mirroring as in calculateAccelerationPulse, applied to the whole profile so it
    // runs from the original start speed.
    if (reverse) {
      double [] _qt = new double[qcnt];
      double [] _qp = new double[qcnt];
      double [] _qv = new double[qcnt];
      double [] _qa = new double[qcnt];
      System.arraycopy(qt, 0, _qt, 0, qcnt);
      System.arraycopy(qp, 0, _qp, 0, qcnt);
      System.arraycopy(qv, 0, _qv, 0, qcnt);
      System.arraycopy(qa, 0, _qa, 0, qcnt);

      for (int i = 0; i < qcnt; i++) {
        qt[i] = _qt[qcnt-1] - _qt[qcnt-1-i];
        qp[i] = _qp[qcnt-1] - _qp[qcnt-1-i];
        qv[i] = _qv[qcnt-1-i];
        qa[i] = -_qa[qcnt-1-i];
      }
    }

    int n = qcnt;
    Quintics head = null;
    Quintics tail = null;

    // n breakpoints give n−1 Quintics, each built from breakpoints i and i+1 and linked after the
    // previous tail; a segment whose constructor throws is printed and left out of the chain.
    for (int i = 0; i < n - 1; i++) {
      try {
        tail = new Quintics(tail, i, qt, qp, qv, qa);
        if (head == null)
          head = tail;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    wp.m_Quintics = head;

    // These can be lower than the waypoint speeds when a pulse was clipped to fit the distance.
    qv1 = qv[0];
    qv2 = qv[n - 1];
    if (TRACE_CALC_QUINTICS)
      printf(" =*=> %f -> [%f] -> %f\n", qv1, peak, qv2);
  }

  private void plotQuintics(Quintics q) {

    double DT = 0.01;

    LinkedList<Double> T = new LinkedList<>();
    LinkedList<Double> D = new LinkedList<>();
    LinkedList<Double> V = new LinkedList<>();
    LinkedList<Double> A = new LinkedList<>();
    LinkedList<Double> J = new LinkedList<>();

    double t0, d0, v0, a0;
    t0 = d0 = v0 = a0 = 0;

    double t;
    t = 0;

    int qcnt;
    qcnt = 0;

    try {

      while (q != null) {
        double d, v, a,j;
        while (!Double.isNaN(d = q.interpolate(t))) {
          v = (d - d0) / DT;   // numerical differentiation
          a = (v - v0) / DT;
          j = (a - a0) / DT;
          d0 = d;
          a0 = a;
          v0 = v;
          if (qcnt > 2) {
            T.add(t0 + t);
            D.add(d / 10);
            V.add(a);  // V holds the acceleration and A the speed
            A.add(v);
            J.add(j);
          }
          qcnt++;
          t += DT;
        }
        t -= q.dt;
        t0 += q.dt;
        q = q.next;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void vetWaypoint(Waypoint wp) throws PlannerException {
  }

  /**
   * Walks back from wp and lowers the speeds of the preceding waypoints
   * as long as they are too fast to reach the following speed.
   *
   * @param wp
   * @throws obladex.planner.PlannerException
   */
  void backPlanTrajectory(Waypoint wp) throws PlannerException {
    Waypoint wp_before;
    // Each step rebuilds the span from wp_before to wp; it stops once that span does not slow down
    // or keeps its start speed, otherwise the start speed drops to the reachable qv1 and the walk
    // moves one waypoint back.
    while ((wp_before = wp.m_Prev) != null) {
      double sp = wp_before.m_Speed;
      double sf = wp.m_Speed;

      calculateQuintics(wp_before);

      // Example: sp 10 and sf 2 over a span that only allows starting at 6 sets wp_before to 6 and
      // then checks the span before it.
      if (sp <= sf || qv1 >= sp) {
        break;
      }
      // velocity ended out of reach.. adjust the m_Speed and loop again.
      setSpeed(wp_before, qv1);
      wp = wp_before;
    }
  }

  void showWaypoints(String s, Waypoint wp) {
    System.out.println(s);
    for (; wp != null; wp = wp.m_Next) {
      System.out.println(wp);
    }
  }

  /**
   * Plans the waypoints into a trajectory: sets the speeds of the waypoints
   * and calculates the quintics of the spans.
   *
   * @param wp
   * @throws obladex.planner.PlannerException
   */
  void planTrajectory(Waypoint wp) throws PlannerException {
    // Kept so that a PlannerException thrown during this run can dump the chain.
    m_DumpWaypoints = wp;
    if (SHOW_PRE_PLAN_WAYPOINTS) {
      showWaypoints("PRE-PLAN WAYPOINTS", wp);
    }

    preprocess(wp);
    if (SHOW_PRE_PROCESSED_WAYPOINTS) {
      showWaypoints("PREPROCESSED WAYPOINTS", wp);
    }

    Waypoint p;
    p = wp;
    vetWaypoint(p);
    // The first waypoint has no predecessor, so calculateBlendSpeed returns 0 and its speed
    // becomes min(m_Speed, 0); the last waypoint likewise gets blend speed 0.
    double sblendmax = calculateBlendSpeed(p);
    double sp = Math.min(p.m_Speed, sblendmax);

    setSpeed(p, sp);
    Waypoint next;
    // Forward pass over pairs: cap next's speed by its blend speed, rebuild the span, then trim. A
    // rising span lowers next to the reached end speed; a falling span that cannot slow down in
    // time lowers p and propagates backwards.
    for (; (next = p.m_Next) != null; p = next) { // Trajectories defined by pairs of points
      vetWaypoint(next);
      sblendmax = calculateBlendSpeed(next);

      sp = Math.min(next.m_Speed, sblendmax);
      setSpeed(next, sp);

      double sp1 = p.m_Speed;
      double sp2 = next.m_Speed;

      // Recomputed because setSpeed(next) may last have built next's own span, leaving qv1 and qv2
      // describing the wrong span.
      calculateQuintics(p);

      if (sp1 < sp2) { // speed increases - cap the final speed to what can be reached
        if (qv2 < sp2) {
          setSpeed(next, qv2);
        }
      } else { // speed decreases - check the start speed can still decelerate in time
        if (qv1 < sp1) {
          setSpeed(p, qv1);
          backPlanTrajectory(p);
        }
      }
    }
    if (SHOW_POST_PLAN_WAYPOINTS) {
      showWaypoints("POST-PLAN WAYPOINTS", wp);
    }
  }

  /**
   * Calculates the blend position at the given time into p, using the blend
   * parameters m1, m2, b1, b2 and vd.
   *
   * @param p
   * @param time
   * @param blendDuration
   * @param toff
   */
  void blendFunction(double [] p,double time, double blendDuration, double toff) {
    double [] p1 = new double[6];
    double [] p2 = new double[6];

    // Maps time from toff − blendDuration to toff + blendDuration onto delta 0 to 1. m1, m2, b1,
    // b2 and vd must already be set for the waypoint.
    double delta = (time - toff + blendDuration) / (2 * blendDuration);
    double delta3 = delta * delta * delta;
    double delta4 = delta3 * delta;
    double delta5 = delta4 * delta;
    double delta6 = delta5 * delta;
    // deltaDot rises from 0 to 1 (6 − 15 + 10 = 1 at delta 1). deltaV = delta³(delta−1)³ is zero
    // at both ends and −1/64 at delta 0.5, so the vd term only bends the middle of the blend.
    double deltaDot = 6 * delta5 - 15 * delta4 + 10 * delta3;
    double deltaV = delta6 - 3 * delta5 + 3 * delta4 - delta3;
    double v_time = 7.5;

    set(p1,mulAdd(delta, m1, b1));
    set(p2,mulAdd(delta, m2, b2));
    set(p,add(add(p1, mul(deltaDot, sub(p2, p1))), mul(-v_time * deltaV, vd)));
  }

  /**
   * Intersects the circle around the arc centre through p with the circle of the given radius
   * around p, and keeps the intersection nearest target: p plus the radial vector scaled to radius
   * and turned a quarter turn in the sense given by clockwise. The chosen point goes into pa
   * through VecMath.setXY.
   */
  private void setPX(boolean clockwise,int plane,double radius,double [] center,double [] p,double [] pa) {
    // A zero radius leaves pa as it is, and so does finding no intersection.
    if(radius==0)
      return;

    double [] centerxy = {0,0};
    double [] pxy={0,0};

    VecMath.getXY(plane, centerxy, center);
    VecMath.getXY(plane, pxy, p);

    // rMax is the arc radius, the in-plane distance from the centre to p.
    double [] p12 = sub2(pxy,centerxy);
    double rMax = length2(p12);

    double [] pc=pxy;
    double [] i0 = {0,0};
    double [] i1 = {0,0};
    double [] i2 = {0,0};
    double [][] ii0 = {{0,0},{0,0}};
    int n = VecMath.circleCircleIntersection(ii0, centerxy,rMax,pc,radius,i0,i1,i2);

    double [] vec2 = scale2(radius/rMax, p12);
    double [] target = add2(pxy, clockwise ? flip3ccw(vec2) : flip3cw(vec2));
    double err = Double.MAX_VALUE;
    int best = -1;
    for(int i=0;i<n;i++) {
      double l2 = distsqr2(ii0[i], target);
      if(l2<err) {
        err = l2;
        best = i;
      }
    }

    if(best>=0)
      VecMath.setXY(plane, pa, ii0[best]);
  }

  /**
   * pa goes tightness away from p toward p0 on the straight segment and, when wp ends an arc, is
   * then moved onto that arc.
   */
  void setPA(Waypoint wp, double [] p, double [] p0) {
    set(wp.pa, scaleDiffAdd(wp.m_Tightness, p, p0));
    double [] center = wp.m_Center;
    if (center != null) {
      setPX(wp.m_Clockwise, wp.m_ArcPlane, wp.m_Tightness, center, wp.m_Position, wp.pa);
    }
  }

  /**
   * pb goes tightness away toward p1; when the next move is an arc, pb is moved onto that arc with
   * its direction flag negated.
   */
  void setPB(Waypoint wp, double [] p, double [] p1) {
    set(wp.pb, scaleDiffAdd(wp.m_Tightness, p, p1));
    if (wp.m_Next == null)
      return;

    if (wp.m_Next != null && wp.m_Next.m_Center != null) {
      setPX(!wp.m_Next.m_Clockwise, wp.m_Next.m_ArcPlane, wp.m_Tightness, wp.m_Next.m_Center, wp.m_Position, wp.pb);
    }
  }

  void setPA_OBSOLETE(Waypoint wp, double [] p, double [] p0) {
    set(wp.pa, scaleDiffAdd(wp.m_Tightness, p, p0));
    double [] center = wp.m_Center;
    if (center != null) {
      double [][] ii0 = {{0,0},{0,0}};
      double [] tieDown = sub3(p,center);
      double tieDownLength = length3(tieDown);
      double [] pc=wp.m_Position;
      double rMax = wp.m_Tightness;
      double [] i0 = {0,0};
      double [] i1 = {0,0};
      double [] i2 = {0,0};
      int n = VecMath.circleCircleIntersection(ii0, center,tieDownLength,pc,rMax,i0,i1,i2);

      double [] vec2 = scale3(rMax/tieDownLength, tieDown);
      double [] target = add3(p, wp.m_Clockwise ? flip3ccw(vec2) : flip3cw(vec2));
      double err = Double.MAX_VALUE;
      int best = -1;
      for(int i=0;i<n;i++) {
        double l2 = VecMath.distance(ii0[i], target);
        if(l2<err) {
          err = l2;
          best = i;
        }

      }
      if(best>=0) {
        wp.pa[0] = ii0[best][0];
        wp.pa[1] = ii0[best][1];
      }
    }
  }

  void setPB_OBSOLETE(Waypoint wp, double [] p, double [] p1) {
    set(wp.pb, scaleDiffAdd(wp.m_Tightness, p, p1));
    if (wp.m_Next == null)
      return;

    if (wp.m_Next != null && wp.m_Next.m_Center != null) {
    double [] center = wp.m_Next.m_Center;
      double [][] ii0 = {{0,0},{0,0}};
      double [] tieDown = sub3(p,center);
      double tieDownLength = length3(tieDown);
      double [] pc=wp.m_Position;
      double rMax = wp.m_Tightness;
      double [] i0 = {0,0};
      double [] i1 = {0,0};
      double [] i2 = {0,0};
      int n = VecMath.circleCircleIntersection(ii0, center,tieDownLength,pc,rMax,i0,i1,i2);

      double [] vec2 = scale3(rMax/tieDownLength, tieDown);
      double [] target = add3(p, wp.m_Next.m_Clockwise ? flip3cw(vec2) : flip3ccw(vec2));
      double err = Double.MAX_VALUE;
      int best = -1;
      for(int i=0;i<n;i++) {
        double l2 = VecMath.distance(ii0[i], target);
        if(l2<err) {
          err = l2;
          best = i;
        }

      }
      if(best>=0) {
        wp.pb[0] = ii0[best][0];
        wp.pb[1] = ii0[best][1];
      }
    }
  }
  /**
   * Sets the speed of wp, updates its tightness and blend points and
   * recalculates the quintics of the spans before and after it.
   * @param wp
   * @param s
   * @throws obladex.planner.PlannerException
   */
  private void setSpeed(Waypoint wp, double s) throws PlannerException {

    // Tightness can only shrink here: it becomes the smaller of its current value and
    // calculateTightness at the new speed.
    wp.m_Speed = s;
    wp.m_Tightness = Math.min(wp.m_Tightness, calculateTightness(wp));
    double [] p0 = wp.m_Position;

    Waypoint wp0, wp2;

    wp0 = wp.m_Prev;
    wp2 = wp.m_Next;
    // A missing neighbour is replaced by the position itself, which keeps pa or pb on the
    // waypoint.
    setPA(wp, p0, wp0 != null ? wp0.m_Position : p0);
    setPB(wp, p0, wp2 != null ? wp2.m_Position : p0);

    // Both adjacent spans are rebuilt; the span after wp only when wp has a successor, which
    // calculateQuintics requires.
    if (wp0 != null) {
      calculateQuintics(wp0);
    }

    if (wp2 != null) {
      calculateQuintics(wp);
    }
  }

  /**
   * Generates the points of the blend around wp with the time step step.
   *
   * @param step time step
   * @param wp Waypoint
   * @throws obladex.planner.PlannerException
   */
  public void generateBlendPoints(double step, Waypoint wp) throws PlannerException {
    // Stopped waypoints have no blend and emit no points.
    if (wp.m_Speed == 0)
      return;

    // With P the position, q1 runs from pa at delta 0 to 2P − pa and q2 from 2P − pb to pb at
    // delta 1, so the blend starts at pa and ends at pb.
    double [] p1 = wp.pa;
    double [] p2 = wp.pb;

    // Original position
    set(b1,p1);

    set(b2,sub(wp.m_Position,sub(p2, wp.m_Position)));
    // Scaled arc length
    set(m1,sub(wp.m_Position, p1));
    set(m2,sub(p2, wp.m_Position));

    set(m1,mul(2, m1));
    set(m2,mul(2, m2));

    // Position blend
    set(vd,sub(m2,m1));

    double v = wp.m_Speed;

    // toff is half the blend duration, which covers 2·tightness at speed v. Example: tightness 2
    // and speed 5 give 0.8 time units, sampled at delta 0, 0.125, … for step 0.1.
    double toff = wp.m_Tightness / v;

    double [] q1 = new double[6];
    double [] q2 = new double[6];
    // Samples from the running clock m_T0 relative to the blend start m_TT; delta reduces to
    // s/(2·toff).
    while (m_T0 < m_TT + 2 * toff) {
      double s = m_T0-m_TT;
      double delta = (s - toff + toff) / (2 * toff);
      set(q1,mulAdd(delta, m1, b1));
      set(q2,mulAdd(delta, m2, b2));
      double delta3 = delta * delta * delta;
      double delta4 = delta3 * delta;
      double delta5 = delta4 * delta;
      double delta6 = delta5 * delta;
      double deltaDot = 6 * delta5 - 15 * delta4 + 10 * delta3;
      double deltaV = delta6 - 3 * delta5 + 3 * delta4 - delta3;
      double v_time = 7.5;
      double [] f = new double[6];
      set(f,add(add(q1, mul(deltaDot, sub(q2, q1))), mul(-v_time * deltaV, vd)));

      // Points in the first half of the blend are counted against the previous waypoint, the rest
      // against wp.
      output(true,s > toff ? wp : wp.m_Prev, f);

      m_T0 += step;
    }

    // Only the nominal duration is added, so any overshoot of m_T0 carries into the following
    // span.
    m_TT += 2 * toff;
  }

  private void generateQuinticPoints(double step,Waypoint wp) throws PlannerException {
    double r = 0;
    double z = 0;
    double z1 = 0;
    double dth = 0;
    double arclen = 0;
    double b1 = 0;
    double centerxy[]={0,0};

    // Repeats the angle and sweep setup of calculateQuintics for an arc, plus the out-of-plane
    // heights z at pb and z1 at the next pa, which are interpolated linearly along the arc.
    if (wp.m_Next!=null && wp.m_Next.m_Center!=null) {
      VecMath.getXY(wp.m_Next.m_ArcPlane, centerxy, wp.m_Next.m_Center);

      double v[]={0,0};
      z = VecMath.getXY_Z(wp.m_Next.m_ArcPlane, v, wp.pb);

      VecMath.sub(v, v, centerxy);
      b1 = Math.atan2(v[1], v[0]);

      double w[]={0,0};
      z1 = VecMath.getXY_Z(wp.m_Next.m_ArcPlane, w, wp.m_Next.pa);

      VecMath.sub(w, w, centerxy);
      double b2 = Math.atan2(w[1], w[0]);
      r = VecMath.length(v);
      dth = b2 - b1;
      if (wp.m_Next.m_Clockwise) {
        if (dth > 0)
          dth -= 2 * Math.PI;
        else if (dth == 0)
          dth = -2 * Math.PI;
      } else if (dth < 0)
        dth += 2 * Math.PI;
      else if (dth == 0)
        dth = 2 * Math.PI;
      arclen = Math.abs(dth) * r;
    }
    Quintics q = wp.m_Quintics;
    while( q!=null) {
      double s, ds;
      // Zero-length segments are skipped; each segment is sampled until interpolate returns NaN
      // for a time past its end, then its duration is added to m_TT.
      if(q.dt>0) {
        while(!Double.isNaN(s = q.interpolate(m_T0-m_TT))) {
          if (wp.m_Next!=null && wp.m_Next.m_Center!=null) { // arc
            // The fraction of the arc covered sets the angle: s equal to half of arclen puts th at
            // b1 + dth/2.
            double frac = s / arclen;
            double th = frac * dth + b1;

            // p starts as wp's position before the arc-plane coordinates and height are written
            // into it.
            double [] p={0,0,0,0,0,0};
            set(p,wp.m_Position);
            double [] v2={centerxy[0] + Math.cos(th) * r, centerxy[1] + Math.sin(th) * r};

            VecMath.setXY_Z(wp.m_Next.m_ArcPlane, p, v2, z+(z1-z)*frac);
            set(m_LastGeneratedPoint,p);
            output(false, wp, m_LastGeneratedPoint);

          } else { // line
            // On a line, distance s maps linearly from pb toward the next pa.
            ds = distance(wp.m_Next.pa, wp.pb);
            set(m_LastGeneratedPoint,add(wp.pb, mul(s / ds, sub(wp.m_Next.pa, wp.pb))));

            output(false, wp, m_LastGeneratedPoint);
          }
          m_T0+=step;
        }
        m_TT+=q.dt;
      }
      q=q.next;
    }
  }

  private void plot(String title, List<double[]> pos) {
  }

  /**
   * Walks the generated points in order and takes first, second and third backward differences
   * divided by deltaT as velocity, acceleration and jerk; X and Y collect components 3 and 4 of
   * each point and anL the sample times.
   */
  private void calculateDerivatives(double deltaT,ArrayList<Double> X,ArrayList<Double> Y, ArrayList<Double> anL, ArrayList<Double> rV, ArrayList<Double> rA, ArrayList<Double> rJ, double vScale ,double aScale, double jScale) {

    double[] X1 = new double[6];
    double[] X0 = new double[6];
    double[] V = new double[6];
    double[] V0 = new double[6];
    double[] A = new double[6];
    double[] A0 = new double[6];
    double[] J = new double[6];

    double time;
    time = 0;

    int cnt = 0;

    int idxX0 = 0;
    while (idxX0 < m_GeneratedPlanSize) {
      System.arraycopy(m_GeneratedPlanData, idxX0, X1, 0, m_PlanDataElementSize);

      X.add(X1[3]);
      Y.add(X1[4]);

      idxX0 += m_PlanDataElementSize;

      anL.add(time);

      time += deltaT;

      set(V,sub(X1,X0));
      set(X0,X1);
      set(V,mul(1 / deltaT,V));

      set(A,sub(V,V0));
      set(V0,V);
      set(A,mul(1 / deltaT,A));

      set(J,sub(A,A0));
      set(A0,A);
      set(J,mul(1 / deltaT,J));

      // Each magnitude is divided by its scale before being stored.
      double v = len(V) / vScale;
      double a = len(A) / aScale;
      double j = len(J) / jScale;

      // X0, V0 and A0 start at zero, so the first differences measure the jump from the origin;
      // the first three samples are reported as NaN.
      if (cnt++ <= 2) {
        // kill spike at start of trajectory!
        v = Double.NaN;
        a = Double.NaN;
        j = Double.NaN;
      }

      rV.add(v);
      rA.add(a);
      rJ.add(j);
    }
  }

  private void plot(ArrayList<Double> X, ArrayList<Double> Y) {
    double [] xyz = new double[X.size()];
    double [] y = new double[Y.size()];
    for (int i = 0; i < xyz.length; i++) {
      xyz[i] = X.get(i);
      y[i] = Y.get(i);
    }
  }


  /**
   * An empty or all-NaN list gives −Double.MAX_VALUE.
   */
  private static double fmax(List<Double> l) {
    double r = -Double.MAX_VALUE;
    for (double v : l) {
      if (!Double.isNaN(v))
        r = Math.max(r, v);
    }
    return r;
  }

  private static void test_calculateQuintics(String title, EnumSet<QuinticCases>[] executed, QuinticCases expectedCase, double amax, double jmax, double s1, double s2, double smax, double D) throws PlannerException {
    // Runs calculateQuintics on one straight span twice, the second pass with s1 and s2 swapped,
    // then checks the sampled speed, acceleration and jerk against the limits with 1% slack, the
    // travelled length within 0.1%, and both endpoints.
    for (int pass = 0; pass < 2; pass++) {
      QuinticPlanner qp;
      qp = new QuinticPlanner();
      double[] p0;
      double[] p1;
      qp.setMaxAccelerationAndJerk(amax, jmax);
      double zt = 0;
      // Spreading m·D over three axes with m = 1/√3 makes the span length exactly D: √(3·(D/√3)²)
      // = D.
      double m = 1 / Math.sqrt(3);

      p0 = qp.vec(10,10,10);
      p1 = qp.set(qp.vec(),qp.add(p0,qp.vec(m * D, m * D, m * D)));
      Waypoint wp0 = new Waypoint(null, s1, smax, zt, p0);
      Waypoint wp1 = new Waypoint(null, s2, 0.0, zt, p1);
      wp0.addWaypoint(wp1);

      qp.vetWaypoint(wp0);
      qp.vetWaypoint(wp1);

      qp.calculateQuintics(wp0);

      // A matching case is removed from this pass's set of cases still to cover.
      if (expectedCase == _QuinticCase) {
        executed[pass].remove(_QuinticCase);
      } else {
        printf("TEST BUG expected case " + expectedCase + " actually executed " + _QuinticCase + "\n");
      }
      // The cruise time at the mean speed, split into 1000 samples.
      double timestep = D / ((s1 + s2) / 2) / 1000;

      qp.generateQuinticPoints(timestep, wp0);
      ArrayList<Double> X = new ArrayList<>();
      ArrayList<Double> Y = new ArrayList<>();
      ArrayList<Double> V = new ArrayList<>();
      ArrayList<Double> A = new ArrayList<>();
      ArrayList<Double> J = new ArrayList<>();
      qp.calculateDerivatives(timestep,  X, Y, new ArrayList<>(), V, A, J, 1.0,1.0,1.0);

      double maxVresult = fmax(V);
      double maxAresult = fmax(A);
      double maxJresult = fmax(J);

      double DD = 0;
      double[] first = null;
      double[] p = null;

      int n=0;
      // Sums distances between consecutive generated points to compare the path length with D.
      while(n<qp.m_GeneratedPlanSize) {
        double [] disp = new double[qp.m_PlanDataElementSize];
        System.arraycopy(qp.m_GeneratedPlanData, n, disp, 0, qp.m_PlanDataElementSize);

        n+=qp.m_PlanDataElementSize;
        if (first == null)
          first = disp;
        else
          DD += distance(p, disp);

        p = disp;
      }

      double endpointerror0 = (distance(first, p0) / D);
      double endpointerror1 = (distance(p, p1) / D);

      if (maxVresult > Math.max(smax, Math.max(s1, s2)) * 1.01) {
        printf("FAIL max speed %f > max( s1=%f , s2=%f , smax=%f )\n", maxVresult, s1, s2, smax);
      }
      if (maxAresult > amax * 1.01) {
        printf("FAIL max acceleration %f > amax = %f \n", maxAresult, amax);
      }
      if (maxJresult > jmax * 1.01) {
        printf("FAIL max jerk %f > amax = %f \n", maxJresult, jmax);
      }
      if (Math.abs(DD - D) / D > 0.001) {
        printf("FAIL totD=%f  <>  D=%f \n", DD, D);
      }
      double maxEndpointError = 0.01;
      if (endpointerror0 > maxEndpointError * D) {
        printf("FAIL de0=%f > %f \n", endpointerror0, maxEndpointError);
      }
      if (endpointerror1 > maxEndpointError * D) {
        printf("FAIL de1=%f > %f \n", endpointerror1, maxEndpointError);
      }
      double temp = s1;
      s1 = s2;
      s2 = temp;
    }
  }

  private void test_calculateAccelerationPulse(String title, EnumSet<AccelerationCases>[] executed, AccelerationCases expected, double d, double s1, double s2, double vmax) {

    // Two passes, the second with the speeds swapped to exercise the mirrored pulse.
    for (int pass = 0; pass < 2; pass++) {
      int res_n = calculateAccelerationPulse(d, s1, s2, 0);
      if (_AccelererationCase == expected) {
        executed[pass].remove(_AccelererationCase);
      } else {
        printf("TEST BUG expected case " + expected + " actually executed " + _AccelererationCase + "\n");
      }

      if(res_n < 2) {
        printf("Fail n=%d < 2\n", res_n);
      }
      int fi = -1;
      double D = 0;
      double V = qv[0];
      // Integrates each pair of breakpoints, with a closed form when the acceleration changes and
      // constant-acceleration kinematics otherwise, then compares the final speed and distance
      // with the last breakpoint and d within 0.1%.
      for (int i = 0; i < res_n; i++) {
        if (Double.isNaN(qt[i]) || Double.isNaN(qp[i]) || Double.isNaN(qv[i]) || Double.isNaN(qa[i])) {
          fi = i;
          printf("Fail NaN in result\n");
          break;
        }
        if (Double.isInfinite(qt[i]) || Double.isInfinite(qp[i]) || Double.isInfinite(qv[i]) || Double.isInfinite(qa[i])) {
          fi = i;
          printf("Fail Infinite in result\n");
          break;
        }
        if (i + 1 < res_n) {
          double dt = qt[i + 1] - qt[i];
          // Breakpoint times must increase strictly.
          if (dt <= 0) {
            fi = i;
            printf("Fail dt=%f <= 0.0 at %d\n", dt, i);
          }
          double a1 = qa[i];
          double a2 = qa[i + 1];
          double ad = a2 - a1;
          double D2 = D + V * dt;
          if (ad != 0.0) {
            D = D2 + Math.signum(a2 + a1) * Math.abs(ad) * dt * dt * (0.25 - Math.signum(ad) * 1 / (Math.PI * Math.PI));
            V = V + Math.signum(a2 + a1) * Math.abs(ad) * dt * 0.5;
          } else {
            D = D2 + 0.5 * a1 * dt * dt;
            V = V + a1 * dt;
          }
        }
      }

      if(fi >= 0) {
        printf("qt[%d]=%f  qp[%d]=%f  qv[%d]=%f  qa[%d]=%f\n",fi, qt[fi],fi, qp[fi],fi, qv[fi],fi, qa[fi]);
      }

      if (Math.abs(V - qv[res_n - 1]) > 0.001 * V) {
        printf("Fail qv[%d]=%f <> s2f=%f\n", res_n - 1, qv[res_n - 1], V);
      }
      if (Math.abs(D - d) > 0.001 * d) {
        printf("Fail p=%f <> D=%f\n", D, d);
      }

      Quintics q0 = null;
      Quintics q = null;
      for (int i = 0; i < res_n - 1; i++) {
        q = new Quintics(q, i, qt, qp, qv, qa);
        if (q0 == null)
          q0 = q;
      }

      double temp = s1;
      s1 = s2;
      s2 = temp;
    }

  }

  private void test_calculateAccelerationPulse() {
    EnumSet<AccelerationCases>[] executed = new EnumSet[2];
    executed[0] = EnumSet.allOf(AccelerationCases.class);
    executed[1] = EnumSet.allOf(AccelerationCases.class);
    // The second call sets the limits used by every case below.
    setMaxAccelerationAndJerk(4, 5);
    setMaxAccelerationAndJerk(1e6, 1e5);

    test_calculateAccelerationPulse("C1", executed, AccelerationCases.C1, 2, 0, 0, 20);
    test_calculateAccelerationPulse("C1", executed, AccelerationCases.C1, 100, 10, 20, 20);
    test_calculateAccelerationPulse("C2", executed, AccelerationCases.C2, 32, 10, 20, 20);
    test_calculateAccelerationPulse("C3", executed, AccelerationCases.C3, 10, 10, 20, 20);
    test_calculateAccelerationPulse("C4", executed, AccelerationCases.C4, 12, 10, 11, 20);
    test_calculateAccelerationPulse("C5", executed, AccelerationCases.C5, 32, 10, 11, 20);

    // Any case left in a set was not produced by its intended input.
    for (int pass = 0; pass < 2; pass++) {
      for (Iterator<AccelerationCases> iter = executed[pass].iterator(); iter.hasNext();) {
        printf("Failed to test AccelerationCases case: " + iter.next() + " " + (pass == 0 ? "s1 <= s2 " : "s2 >= s1\n"));
      }
    }
    printf("All calculateAccelerationPulse() cases tested!\n");
  }

  private static void test_calculateQuintics() throws PlannerException {
    EnumSet<QuinticCases>[] executed = new EnumSet[2];
    executed[0] = EnumSet.allOf(QuinticCases.class);
    executed[1] = EnumSet.allOf(QuinticCases.class);
    // Only the A1 case is exercised: equal speeds at their limit, so the span cruises.
    test_calculateQuintics("A1", executed, QuinticCases.A1, 10, 10, 10, 10, 10, 0.3158025295934253);
  }

  private void plotWayPoints(Waypoint wp) {
  }

  /**
   * Returns the point of the blend of the indicated waypoint.<br>
   * time = 0 - the start point of the blend.<br>
   * time = 1 - the end point of the blend.
   * @param wp - Waypoint
   * @param time = The time within the blend [0.0 - 1.0 ]<br>
   * @return the point, null if the waypoint has zero speed
   */
  public double[] getBlendpoint(Waypoint wp,double time) {
    double[] p1;
    double[] p2;

    // Shares the blend geometry of generateBlendPoints but takes the normalized time directly, and
    // overwrites the same blend fields.
    if (wp.m_Speed == 0)
      return null;

    p1 = wp.pa;
    p2 = wp.pb;

    // Original position
    set(b1,p1);
    set(b2,sub(wp.m_Position, sub(p2, wp.m_Position)));

    // Scaled arc length
    set(m1,sub(wp.m_Position, p1));
    set(m2,sub(p2, wp.m_Position));
    set(m1,mul(2, m1));
    set(m2,mul(2, m2));

    // Position blend
    set(vd,sub(m2, m1));

    double [] q1 = new double[6];
    double [] q2 = new double[6];
    // At time 0 the result is pa and at time 1 it is pb.
    double delta3 = time * time * time;
    double delta4 = delta3 * time;
    double delta5 = delta4 * time;
    double delta6 = delta5 * time;
    double deltaDot = 6 * delta5 - 15 * delta4 + 10 * delta3;
    double deltaV = delta6 - 3 * delta5 + 3 * delta4 - delta3;
    double v_time = 7.5;
    set(q1,mulAdd(time, m1, b1));
    set(q2,mulAdd(time, m2, b2));
    double [] pos = new double[6];
    set(pos,add(add(q1, mul(deltaDot, sub(q2, q1))), mul(-v_time * deltaV, vd)));
    return pos;
  }

  /**
   * returns the Quintic point along the span of wp<br>
   * time = 0 - this is the same as wp.pb the end point of the blend.<br>
   * time = 1 - this is the same as wp.Next.pa the start point of the next blend.<br>

   * @param wp - Waypoint
   * @param time = The time within the span [0.0 - 1.0 ]<br>
   * @return the point, null if it could not be calculated
   */
  private double[] getQuinticPoint(Waypoint wp,double time) {
    Quintics q;
    q = wp.m_Quintics;
    double s;
    double ds;
    double t0 = 0;
    double total = 0;

    // Sum up time in q
    while (q != null) {
      // The total duration includes zero-length segments.
      total += q.dt;
      q = q.next;
    }

    double t = time * total;

    q = wp.m_Quintics;
    while (q != null) {
      if (q.dt > 0) {
        // Segments are half-open in time, so a time of exactly 1 matches none and the method ends
        // with null; callers wanting the span's end pass a value just below 1.
        if (t >= t0 && t < t0 + q.dt) {
          // found a point in a Quintic
          s = q.interpolate(t - t0);
          if (Double.isNaN(s)) {
            s = q.interpolate(t - t0);
            System.err.println("Bad Quintic detected at Waypoint " + wp.m_Id + " Quintic " + q.m_Id + " @ " + (t - t0));
          }

          // projection on the line
          ds = distance(wp.m_Next.pa, wp.pb);
          // Projection of the distance s onto the straight line from pb to the next pa.
          double[] pos = new double[6];
          set(pos, add(wp.pb, mul(s / ds, sub(wp.m_Next.pa, wp.pb))));
          return pos;
        }
        // While passing a segment, its end point and the next segment's start are compared and
        // reported if more than 1e-10 apart.
        Quintics qnext = q.next;
        if (qnext != null) {
          // check the continuity between this Quintic and the next one
          s = q.interpolate(q.dt);
          double s2 = qnext.interpolate(0);

          ds = distance(wp.m_Next.pa, wp.pb);
          double[] a = new double[6];
          set(a, add(wp.pb, mul(s / ds, sub(wp.m_Next.pa, wp.pb))));
          ds = distance(wp.m_Next.pa, wp.pb);
          double[] b = new double[6];
          set(b, add(wp.pb, mul(s2 / ds, sub(wp.m_Next.pa, wp.pb))));
          if (distance(a, b) > (1.0e-10)) // Max allowed error
            System.err.println("Discontinuous Quintic detected at Waypoint " + wp.m_Id + " Quintic " + q.m_Id + " @ " + (t - t0));
        }
        t0 += q.dt;
      }
      q = q.next;
    }

    System.err.println("Could not calculate point  Waypoint " + wp.m_Id + " @ " + time + " " + t + " " + total);

    return null;
  }

  /**
   * Reports when two consecutive points lie more than 1e-10 apart; a null on either side skips the
   * check. Returns p1 so the caller can keep it as the next reference point.
   */
  double[] checkContinuity(double[] p0,double[] p1,Waypoint wp,int phase) {
    if (p0 != null && p1 != null) {
      double max = 1.0e-10; // Maximum allowed error in term of distance
      double d = distance(p0, p1);
      if (d > max) {
        System.out.println("discontinuity = " + d);
        if (phase == 0) {
          System.out.println("between pb of  " + wp.m_Prev);
          System.out.println("and     pa of  " + wp);
        } else
          System.out.println("at " + phase + " " + wp);
      }
    }
    return p1;
  }

  void checkPlannedPathForContinuity(Waypoint wp) {
    double[] blend0;

    System.out.println("Checking planned path continuity between blend and quintics");

    blend0 = null;
    // For each waypoint with a successor: previous span end against this blend's start, then this
    // blend's end against this span's start; zero-speed waypoints give null blend points, which
    // skip those checks.
    for (Waypoint wpi = wp; wpi != null && wpi.m_Next != null; wpi = wpi.m_Next) {
      System.out.println("checking wp " + wpi.m_Id);

      // previous quintics end against the blend start
      checkContinuity(blend0, getBlendpoint(wpi, 0.0), wpi, 0);
      // blend end against the quintics start
      checkContinuity(getBlendpoint(wpi, 1.0), getQuinticPoint(wpi, 0.0), wpi, 2);

      blend0 = getQuinticPoint(wpi, 0.999999999999);
    }

  }


  /**
   * Generates the points of the whole trajectory starting at wp:
   * for each waypoint the blend points and then the quintic points,
   * followed by the final position if it was not reached.

   * @param wp
   * @param step
   * @throws obladex.planner.PlannerException
   */
  void generateTrajectory(Waypoint wp,double step) throws PlannerException {
    // Requires planTrajectory first, and reset() between runs, since points and clocks accumulate.
    Waypoint wp1 = wp;
    for (; wp != null; wp = wp.m_Next) {
      wp1 = wp;
      generateBlendPoints(step, wp);
      generateQuinticPoints(step, wp);
    }

    // The final waypoint position is appended when the last sampled span point differs from it.
    if (wp1!=null && distance(wp1.m_Position,m_LastGeneratedPoint)>0) {
      set(m_LastGeneratedPoint,wp1.m_Position);
      output(false, wp1, m_LastGeneratedPoint);
    }
  }

  /**
   * Computes derivative magnitudes of the generated points and shows speed and acceleration
   * against time in one window and the path from components 3 and 4 in another.
   */
  public void plotTrajectory(double deltaT,Waypoint wp,double vScale,double aScale,double jScale) throws PlannerException {

    ArrayList<Double> T = new ArrayList<>();
    ArrayList<Double> V = new ArrayList<>();
    ArrayList<Double> A = new ArrayList<>();
    ArrayList<Double> X = new ArrayList<>();
    ArrayList<Double> Y = new ArrayList<>();

    calculateDerivatives(deltaT,  X, Y, T, V, A, new ArrayList<>(), vScale, aScale, jScale);

    ArrayList<Double> f = new ArrayList<>();
    ArrayList<Double> a = new ArrayList<>();
    ArrayList<String> l = new ArrayList<>();
    for (Waypoint w = wp; w != null; w = w.m_Next) {
      f.add(0.000);
      a.add(-0.100);
      l.add(Integer.toString(w.m_Id));
    }
    final Plotter p = Plotter.newWithWindow();
    p.addPlot(new Plot("V", 2, T, V, null, Color.RED, Plot.smallCross()));
    p.addPlot(new Plot("A", 2, T, A, null, Color.GREEN, Plot.smallCross()));
    p.autoscale();
    final Plotter xy = Plotter.newWithWindow();
    final Plot xYZ = new Plot("XY", 2, X, Y, null, Color.GREEN, Plot.smallCross());
    xy.addPlot(xYZ);
    xy.autoscale();

    // Moving along the time plot puts a vertical cursor at that sample's time, and a circle on the
    // path plot at the last point reached when walking the path plot up to index i.
    p.setMouseTracker(Plotter.TrackAxis.X, new Plotter.MouseTracker() {
      @Override
      public void trackMouse(Plot plot, int i, PlotDataPoint point) {
        int n=0;
        PlotDataPoint pt = null;
        for (PlotDataPoint pdp : xYZ) {
          if (n >= i)
            break;
          pt = pdp;
          n++;
        }
        if (pt != null)
          xy.setCursor(i, Plotter.CursorType.CIRCLE, new Point2D.Double(pt.getX(), pt.getY()));
        p.setCursor(i,Plotter.CursorType.VERTICAL, T.get(i));
      }
    });

    xy.setMouseTracker(Plotter.TrackAxis.XY, new Plotter.MouseTracker() {
      @Override
      public void trackMouse(Plot plot, int i, PlotDataPoint point) {
        xy.setCursor(i, Plotter.CursorType.CIRCLE, new Point2D.Double(point.getX(), point.getY()));
      }
    });
  }

  private void test_planTrajectory() throws PlannerException {
      double amax = 10;
      double vmax = 20;
      double vmax2 = vmax * vmax;

    LinkedList<Boolean> blendCap = new LinkedList<>();
    // The capture receiver records whether each generated point belongs to a blend.
    setCapture((Object info,boolean isBlend,double speed,double[] point) -> {
      blendCap.add(isBlend);
    });

      double s1 = 5;

      Waypoint wp0 = new Waypoint(null, 0.0, s1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
      wp0.addWaypoint(new Waypoint(null, s1, s1, 10.0, 20.0, 20.0, 0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, s1, s1, 10.0, 80.0, 0.0, 0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, s1, s1, 10.0, 100.0, 0.0, 0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, s1, s1, 10.0, false, 0, new double[]{100.0, 100.0, 0.0}, 0.0, 100.0,
              0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, s1, s1, 10.0, false, 0, new double[]{50.0, 100.0, 0.0}, 100.0, 100.0,
              0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, s1, s1, 10.0, true, 0, new double[]{140.0, 100.0, 0.0}, 180.0, 100.0,
              0.0, 0.0, 0.0, 0.0))
              .addWaypoint(new Waypoint(null, 0.0, s1, 0.0, 180.0, 0.0, 0.0, 0.0, 0.0, 0.0));

      QuinticPlanner pl;
      pl = new QuinticPlanner();
      // Planning uses amax 20 and jmax 1e6; the local amax, vmax and vmax2 are passed only to the
      // plotter.
      pl.setMaxAccelerationAndJerk(20,1e6);

    pl.planTrajectory(wp0);
    double dt = 0.001;
    pl.generateTrajectory(wp0, dt);

    PlotDataObject names = new PlotDataObject();
    PlotDataDouble values = new PlotDataDouble();
    double [] ps = new double[pl.m_PlanDataElementSize];
    // Flattens the generated buffer into one value list, with one label per point.
    for(int n=0;n<pl.m_GeneratedPlanSize;n+=pl.m_PlanDataElementSize) {
      names.add("X");
      System.arraycopy(pl.m_GeneratedPlanData, n, ps, 0, pl.m_PlanDataElementSize);
      for(int j=0;j<pl.m_PlanDataElementSize;j++) {
        values.add(ps[j]);
      }
    }

      TrajectoryPathPlotter.showTrajectoryData(names, values, pl.m_PlanDataElementSize, dt, amax, vmax, vmax2);
  }

  private void test6axis() throws PlannerException {
    double amax = 100;
    // jmax = amax² = 10000.
    double jmax = amax*amax;
    Waypoint wp0 = new Waypoint(null, 10.0, 50.0, 0.0, 120.0, 280.0, 0.0, 120.0, 280.0, 0.0);
    wp0.addWaypoint(new Waypoint(null, 20.0, 20.0, 20.0, 175.0, 225.0, 0.0, 175.0, 225.0, 0.0))
            .addWaypoint(new Waypoint(null, 10.0, 20.0, 0.0, 200.0, 260.0, 0.0, 200.0, 260.0, 0.0));

    QuinticPlanner pl;
    pl = new QuinticPlanner();
    pl.setMaxAccelerationAndJerk(amax, jmax);

    pl.planTrajectory(wp0);
    double dt=0.001;
    pl.generateTrajectory(wp0, dt);

    pl.plotTrajectory(dt, wp0, 20.0, amax, jmax);
  }

  /**
   * Blend radius for wp's current speed: the larger of an acceleration-based and a jerk-based
   * value, or 0 at either end of the chain. Callers take the minimum with the existing tightness,
   * so this acts as a cap.
   */
  private double calculateTightness(Waypoint wp) {
    double theta;
    double cos_theta2;
    double tightness;
    double lv, la;

    Waypoint wp0, wp2;
    double [] p0, p1, p2;
    double [] v1, v2, vs;

    wp0 = wp.m_Prev;
    wp2 = wp.m_Next;
    if (wp0 == null || wp2 == null)
      return 0.0;// 0 -> no blend
    p0 = wp0.m_Position;
    p1 = wp.m_Position;
    p2 = wp2.m_Position;

    // Unit directions of the incoming and outgoing segments. They live in heap slots, and fewer
    // than 32 helper calls follow before their last use, so they stay intact.
    v1 = norm(sub(p1, p0));
    v2 = norm(sub(p2, p1));

    // For an arc the first three components become tangents, from crossing the plane normal v1×v2
    // with the radial vector to the centre in an order chosen by the direction.
    if (wp.m_Center != null) { // arcs: use the tangent directions at the waypoint
      double[] t1 = sub3(wp.m_Center, p1); // radial vector to center

      double[] xl1l2 = norm3(cross3(v1, v2));
      double[] t1_X_xl1l2 = norm3(cross3(xl1l2, t1));
      double[] t1_X_t1_X_xl1l2 = norm3(cross3(t1, xl1l2));
      if (wp.m_Clockwise) {
        set3(v1, t1_X_xl1l2);
        set3(v2, t1_X_t1_X_xl1l2);
      } else {
        set3(v1, t1_X_t1_X_xl1l2);
        set3(v2, t1_X_xl1l2);
      }
    }
    double scale = 0.8;

    // 1 minus the cosine of the turn: 0 straight on, 1 at a right angle, 2 on a reversal; rounding
    // below zero is clamped.
    cos_theta2 = -dot(v1, v2) + 1.0;

    if (cos_theta2 < 0) {
      cos_theta2 = 0;
    }

    lv = wp.m_Speed;
    // Acceleration-based radius: a right angle at speed 5 with amax 20 gives 0.7071·25/16 ≈ 1.105.
    tightness = Math.sqrt(0.5) * lv * lv * Math.sqrt(cos_theta2) / (amax * scale);

    // vs = (v2 − v1)/2; below length 0.01 the corner counts as straight. Otherwise theta is the
    // cosine between vs and v2, about 0.707 at a right angle.
    vs = sub(mul(0.5, add(v1, v2)), v1);
    theta = len(vs);

    if (theta < 0.01) {
      theta = 0.0;
    } else {
      theta = Math.abs(dot(mul(1 / theta, vs), v2));
    }
    // Jerk-based radius, growing with speed to the power 1.5 and shrinking with √jmax.
    la = Math.sqrt(0.5) * Math.sqrt(15.0) * Math.sqrt(theta) * Math.pow(lv, 1.5) / (Math.sqrt(jmax));

    tightness = Math.max(tightness, la);
    if (Double.isNaN(tightness))
      throw new PlannerException("tightness is NaN");
    if(Double.isInfinite(tightness))
      throw new PlannerException("tightness is Infinite");

    return tightness;
  }

  static public void main(String[] args) {
    printf("Hello from QuinticPlanner\n");
    // Runs test_planTrajectory on the Swing event dispatch thread and prints any exception.
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            new QuinticPlanner().test_planTrajectory();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

      });
  }


  static public void main3(String[] args) {
    File f = new File("/Users/user/OblaDex/debuglogs/planner-coredump-2018.03.18-14.58.bin");
    // Reads a Waypoint chain from a planner dump through the stream that tolerates
    // serialVersionUID mismatches, then replans and samples it with amax 200, jmax 1000 and step
    // 0.020.
    try (ObjectInputStream in = new IgnoreSerialVersionUID_ObjectInputStream(new FileInputStream(f))) {
      Waypoint wp = (Waypoint) in.readObject();

      QuinticPlanner qp = new QuinticPlanner();
      qp.setMaxAccelerationAndJerk(200, 1000);
      qp.planTrajectory(wp);
      qp.generateTrajectory(wp, 0.020);
      System.out.println("done!");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Thrown when planning fails; dumps the waypoints being planned into the debug logs directory.
   */
  class PlannerException extends IllegalArgumentException {
    /**
     * As an inner class it reads the enclosing planner's fields. When both a chain and a directory
     * are set it serializes the chain to a file named from the current time to the minute, then
     * clears m_DumpWaypoints so one run writes at most one dump; write errors are printed, not
     * thrown.
     */
    PlannerException(String s) {
      super(s);
      if (m_DumpWaypoints!=null && m_DebugLogsDir != null) {
        String name = new SimpleDateFormat("'planner-coredump-'yyyy'.'MM'.'dd'-'HH'.'mm'.bin'").format(new Date(System.currentTimeMillis()));
        File path = new File(m_DebugLogsDir + name);
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(path))) {
          os.writeObject(m_DumpWaypoints);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        m_DumpWaypoints = null;
      }
    }
  }

  /**
   * Branch labels of calculateQuintics, recorded in _QuinticCase.
   */
  private enum QuinticCases {
    A1,
    A2,
    Biia1,
    Biia2,
    Biib,
    Biii1,
    Biii2
  }

  /**
   * Branch labels of calculateAccelerationPulse: C1 full pulse, C2 full pulse with lowered end
   * speed, C3 short pulse limited by distance, C4 short pulse resized from the speed change within
   * C3, C5 short pulse for a small speed change.
   */
  private enum AccelerationCases {
    C1,
    C2,
    C3,
    C4,
    C5
  }

  /**
   * ObjectInputStream that uses the local class descriptor when the serialVersionUID
   * of the stream differs from the local class.
   */
  public static class IgnoreSerialVersionUID_ObjectInputStream extends ObjectInputStream {
    public IgnoreSerialVersionUID_ObjectInputStream(InputStream in) throws IOException {
      super(in);
    }

    /**
     * When the stream's serialVersionUID differs from that of the locally loaded class, the local
     * descriptor replaces the stream's so the object can still be read; a class that cannot be
     * loaded keeps the stream's descriptor.
     */
    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
      Class<?> localClass;
      try {
        localClass = Class.forName(resultClassDescriptor.getName());
      } catch (ClassNotFoundException e) {
        return resultClassDescriptor;
      }
      ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
      if (localClassDescriptor != null) {
        long localSUID = localClassDescriptor.getSerialVersionUID();
        long streamSUID = resultClassDescriptor.getSerialVersionUID();
        if (streamSUID != localSUID) {
          StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
          s.append("local serialVersionUID = ").append(localSUID);
          s.append(" stream serialVersionUID = ").append(streamSUID);
          new InvalidClassException(s.toString());
          resultClassDescriptor = localClassDescriptor;
        }
      }
      return resultClassDescriptor;
    }
  }

}
