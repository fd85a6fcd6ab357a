/*
 * Tests whether a circular probe overlaps a rectangular touch plate that is centred at a point and
 * turned by an angle given in degrees. getProbeState adds the probe offset and calls the static
 * rectCircInterset. getProbeState2 and getProbeState3 are separate forms of the same test that use
 * the cosine and sine cached at construction.
 */
package brivatro.simulator.probe;

public class TouchPlateSimulator extends ProbeSimulatorBase {

    private double m_PositionX;
    private double m_PositionY;
    private double m_Rotation;
    private double m_Width;
    private double m_Height;
    /**
     * Cosine and sine of the rotation, computed once in the constructor and read by getProbeState2
     * and getProbeState3.
     */
    private double m_COS;
    private double m_SIN;


    public TouchPlateSimulator(double positionX, double positionY, double rotation, double width, double height) {
        this.m_PositionX = positionX;
        this.m_PositionY = positionY;
        this.m_Rotation = Math.toRadians(rotation);
        this.m_Width = width;
        this.m_Height = height;

        m_COS = Math.cos(m_Rotation);
        m_SIN = Math.sin(m_Rotation);

    }

    /**
     * Works in the plate's frame without folding by symmetry. After the bounding rejects, dx and
     * dy take the coordinate of whichever side or end the point lies beyond. Only a point beyond
     * both a side and an end is tested against that corner, and it must lie strictly inside the
     * radius.
     */
    public boolean getProbeState2(double[] pos) {
        double x = pos[0];
        double y = pos[1];

        double probAxisScale=1;
        double px =x+ m_OffsetX*probAxisScale - m_PositionX;
        double py =y+ m_OffsetY*probAxisScale - m_PositionY;
        double rpx = m_COS*px + m_SIN*py;
        double rpy = -m_SIN*px + m_COS*py;
        double dx = 0;
        double dy = 0;

        double w2 = m_Width / 2;
        double h2 = m_Height / 2;

        //Ausserhalb
        if (rpx < -(w2 + m_Radius)) return false;
        if (rpx > w2 + m_Radius) return false;
        if (rpy < -(h2 + m_Radius)) return false;
        if (rpy > h2 + m_Radius) return false;

        //rpx innerhalb
        boolean lc = rpx < -w2;
        if (lc) dx = -w2;
        boolean rc = rpx > w2;
        if (rc) dx = w2;

        //rpy innerhalb
        boolean tc = rpy < -h2;
        if (tc) dy = -h2;
        boolean bc = rpy > h2;
        if (bc) dy = h2;

        //Richtig innerhalb
        if (lc == false & rc == false & tc == false & bc == false) return true;

        //Kreuzt langen Seiten
        if (lc == false & rc == false) return true;
        if (tc == false & bc == false) return true;


        return (sqr(rpx - dx) + sqr(rpy - dy)) < sqr(m_Radius);
    }


    /**
     * Same test as rectCircInterset, but with the cached cosine and sine; points exactly on the
     * boundary count as contact.
     */
    public boolean getProbeState3(double[] pos) {
        double rpx, rpy, h2, w2;
        h2 = m_Height / 2;
        w2 = m_Width / 2;

        double x = pos[0];
        double y = pos[1];
        double px = x + m_OffsetX - m_PositionX;
        double py = y + m_OffsetY - m_PositionY;
        rpx = Math.abs(m_COS * px + m_SIN * py);
        rpy = Math.abs(-m_SIN * px + m_COS * py);

        if (rpx > w2 + m_Radius) return false;
        if (rpy > h2 + m_Radius) return false;
        if (rpx <= w2) return true;
        if (rpy <= h2) return true;
        return (sqr(rpx - w2) + sqr(rpy - h2)) <= sqr(m_Radius);
    }


    public boolean getProbeState(double[] pos) {
        // The rotation is passed in radians, and the probe offset is added to the queried XY
        // position.
        return rectCircInterset(m_PositionX, m_PositionY, m_Width, m_Height, m_Rotation, pos[0]+ m_OffsetX, pos[1]+  m_OffsetY, m_Radius);
    }

    private static double sqr(double v) {
        return v * v;
    }

    /**
     * Rotates the point by -rot about the rectangle centre, then folds it into one quadrant with
     * abs, since the rectangle is symmetric. Beyond a half-extent plus the radius there is no
     * contact, and inside the half-width or half-height band there is. Otherwise the corner (w2,
     * h2) must lie within the radius. With 40 x 30 and radius 3, (21, 16) gives 1 + 1 <= 9, which
     * is contact, while (23, 17.5) gives 9 + 6.25 > 9, which is not.
     */
    public static boolean rectCircInterset(double posX, double posY, double width, double height, double rot, double px, double py, double radius) {
        px = px - posX;
        py = py - posY;

        double c = Math.cos(rot);
        double s = Math.sin(rot);
        double rpx = Math.abs(c * px + s * py);
        double rpy = Math.abs(-s * px + c * py);

        double h2 = height / 2;
        double w2 = width / 2;

        if (rpx > w2 + radius) return false;
        if (rpy > h2 + radius) return false;
        if (rpx <= w2) return true;
        if (rpy <= h2) return true;
        return (sqr(rpx - w2) + sqr(rpy - h2)) <= sqr(radius);
    }

}
