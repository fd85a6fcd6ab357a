/*
 * Tests a circular probe against the bore wall of a ring gauge, using the inherited probe
 * settings.
 */
package brivatro.simulator.probe;

public class RingGageSimulator extends ProbeSimulatorBase {
    public double m_GaugeDiameter;
    public double m_GaugeCenterX;
    public double m_GaugeCenterY;


    public RingGageSimulator(double gaugeCenterX, double gaugeCenterY, double gaugeDiameter) {
        this.m_GaugeCenterX = gaugeCenterX;
        this.m_GaugeCenterY = gaugeCenterY;
        this.m_GaugeDiameter = gaugeDiameter;
    }

    /**
     * Contact holds when the offset position's distance d from the centre plus the probe radius
     * exceeds the bore radius; orientation180 subtracts the offset instead of adding it. With a 20
     * bore and radius 3, d = 7 touches the wall exactly, which counts as contact only where px +
     * py <= 0.
     */
    public boolean getProbeState(double[] pos) {
        boolean collision;
        double x = pos[0];
        double y = pos[1];
        double probAxisScale = m_Orientation180 ? -1 : 1;
        double px = x + m_OffsetX *probAxisScale - m_GaugeCenterX;
        double py = y + m_OffsetY *probAxisScale - m_GaugeCenterY;
        double d = Math.sqrt(px * px + py * py);
        if ((px + py) > 0) {
            collision = (d + m_Radius) > m_GaugeDiameter / 2;
        } else {
            collision = (d + m_Radius) >= m_GaugeDiameter / 2;
        }
        return collision;
    }

    double ox,oy;


}
