package obladex;

import com.obladex.gcode.MachParam;

import java.util.Arrays;

import obladex.gcode.MachState;

/**
 * Checks planned axis positions against the soft limits of each axis as set when it was made,
 * and keeps the extents of all positions it has checked.
 */
public class LimitChecker
{
    private final boolean[] m_Enabled = new boolean[MachState.NUM_AXES];
    private final double[] m_Min = new double[MachState.NUM_AXES];
    private final double[] m_Max = new double[MachState.NUM_AXES];
    private final double[] m_ToolpathMin = new double[MachState.NUM_AXES];
    private final double[] m_ToolpathMax = new double[MachState.NUM_AXES];

    public LimitChecker(MachState machState)
    {
        for (int axis = 0; axis < MachState.NUM_AXES; axis++)
        {
            m_Enabled[axis] = machState.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis);
            m_Min[axis] = machState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis);
            m_Max[axis] = machState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis);
        }
        Arrays.fill(m_ToolpathMin, Double.POSITIVE_INFINITY);
        Arrays.fill(m_ToolpathMax, Double.NEGATIVE_INFINITY);
    }

    /**
     * Returns the first axis of axisPos outside its enabled limits, or -1 when all are within
     * them; the position counts toward the extents either way.
     */
    public synchronized int checkLimits(double[] axisPos)
    {
        int outOfLimits = -1;
        for (int axis = 0; axis < MachState.NUM_AXES; axis++)
        {
            double p = axisPos[axis];
            m_ToolpathMin[axis] = Math.min(m_ToolpathMin[axis], p);
            m_ToolpathMax[axis] = Math.max(m_ToolpathMax[axis], p);
            if (outOfLimits < 0 && m_Enabled[axis] && (p < m_Min[axis] || p > m_Max[axis]))
            {
                outOfLimits = axis;
            }
        }
        return outOfLimits;
    }

    /**
     * The smallest position checked on each axis (infinite while none was checked).
     */
    public synchronized double[] getToolpathMin()
    {
        return m_ToolpathMin.clone();
    }

    /**
     * The largest position checked on each axis (negative infinite while none was checked).
     */
    public synchronized double[] getToolpathMax()
    {
        return m_ToolpathMax.clone();
    }
}
