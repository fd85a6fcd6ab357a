/*
 * Holds the probe radius, the XY offset added to each queried position and a 180-degree
 * orientation flag that both probe shapes read; the setters only store them.
 */
package brivatro.simulator.probe;

public class ProbeSimulatorBase {
    public double m_OffsetX;
    public double m_OffsetY;
    public double m_Radius;
    public boolean m_Orientation180;


    public void setProbeOrienation(boolean orientation180) {
        m_Orientation180 = orientation180;
    }

    public void setProbeSizeAndOffset(double radius, double offsetX, double offsetY) {
        m_Radius = radius;
        m_OffsetX = offsetX;
        m_OffsetY = offsetY;
    }


}
