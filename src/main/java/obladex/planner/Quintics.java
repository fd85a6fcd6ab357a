package obladex.planner;

import java.io.Serializable;

/**
 * One time piece of the speed profile along a span: the distance travelled as a quintic of the
 * local time, matching distance, speed and acceleration of the profile points at both ends.
 * Pieces are chained through next.
 */
class Quintics implements Serializable
{
    /** index of the profile point the piece starts at */
    final int m_Id;
    /** duration of the piece */
    final double dt;
    Quintics next;

    // p(t) = m_P0 + m_V0 t + m_HalfA0 t^2 + m_C3 t^3 + m_C4 t^4 + m_C5 t^5
    private final double m_P0, m_V0, m_HalfA0, m_C3, m_C4, m_C5;

    /**
     * The piece from profile point index to index + 1 of the time, distance, speed and
     * acceleration arrays; it is appended to prev when prev is not null.
     */
    Quintics(Quintics prev, int index, double[] qt, double[] qp, double[] qv, double[] qa)
    {
        m_Id = index;
        dt = qt[index + 1] - qt[index];
        m_P0 = qp[index];
        m_V0 = qv[index];
        m_HalfA0 = qa[index] / 2;
        // What the quintic terms must add at t = dt to distance, speed and acceleration
        double dp = qp[index + 1] - m_P0 - m_V0 * dt - m_HalfA0 * dt * dt;
        double dv = (qv[index + 1] - m_V0 - qa[index] * dt) * dt;
        double da = (qa[index + 1] - qa[index]) * dt * dt;
        double dt3 = dt * dt * dt;
        m_C3 = (10 * dp - 4 * dv + da / 2) / dt3;
        m_C4 = (-15 * dp + 7 * dv - da) / (dt3 * dt);
        m_C5 = (6 * dp - 3 * dv + da / 2) / (dt3 * dt * dt);
        if (prev != null)
        {
            prev.next = this;
        }
    }

    /**
     * The distance along the span at local time t (0 at the start of the piece), NaN once t is
     * past the end of the piece.
     */
    double interpolate(double t)
    {
        if (t > dt)
        {
            return Double.NaN;
        }
        return m_P0 + t * (m_V0 + t * (m_HalfA0 + t * (m_C3 + t * (m_C4 + t * m_C5))));
    }
}
