/*
 * Combines a ring gauge and a touch plate, both centred at (40, 30), into one probe trigger test.
 * getProbeState first requires the probe circle to overlap the 40 x 30 plate turned 10 degrees. A
 * probe that also reaches the 20-unit bore wall, or lies beyond it, then triggers below the plate
 * top at z 10. One clear inside the bore triggers only below z -5. The orientation and size
 * setters pass the same values to both shapes.
 */
package brivatro.simulator.probe;

import brivatro.simulator.BrivaTroSimulator2;

public class ProbeSimulator implements BrivaTroSimulator2.ProbeSimulatorInterface {
    /**
     * Both shapes share one centre; TOUCH_PLATE_ROT is in degrees, and the other lengths use the
     * same units as probe positions.
     */
    public final static double RING_GAGE_X = 40;
    public final static double RING_GAGE_Y = 30;
    public final static double RING_GAGE_SIZE = 20;
    public final static double RING_GAGE_BOTTOM = -5;
    public final static double TOUCH_PLATE_X = 40;
    public final static double TOUCH_PLATE_Y = 30;
    public final static double TOUCH_PLATE_ROT = 10;
    public final static double TOUCH_PLATE_WIDTH = 40;
    public final static double TOUCH_PLATE_HEIGHT = 30;
    public final static double TOUCH_PLATE_TOP = 10;

    private RingGageSimulator m_RingGage = new RingGageSimulator(RING_GAGE_X, RING_GAGE_Y, RING_GAGE_SIZE);
    private TouchPlateSimulator m_TouchPlate = new TouchPlateSimulator(TOUCH_PLATE_X, TOUCH_PLATE_Y, TOUCH_PLATE_ROT, TOUCH_PLATE_WIDTH, TOUCH_PLATE_HEIGHT);

    public ProbeSimulator() {
        // Defaults: normal orientation, probe radius 3 and offset (1, 2).
        setProbeOrienation(false);
        setProbeSizeAndOffset(3, 1, 2);
    }

    @Override
    public boolean getProbeState(double[] pos) {
        boolean gaugeContact = m_RingGage.getProbeState(pos);
        boolean plateContact = m_TouchPlate.getProbeState(pos);

        if (plateContact == false) {
            return false;
        }
        else if (gaugeContact) {
            return pos[2]< TOUCH_PLATE_TOP;
        } else {
            return pos[2]< RING_GAGE_BOTTOM;
        }
    }

    @Override
    public void setProbeOrienation(boolean orientation180) {
        m_RingGage.setProbeOrienation(orientation180);
        m_TouchPlate.setProbeOrienation(orientation180);
    }

    @Override
    public void setProbeSizeAndOffset(double radius, double offsetX, double offsetY) {
        m_RingGage.setProbeSizeAndOffset(radius, offsetX, offsetY);
        m_TouchPlate.setProbeSizeAndOffset(radius, offsetX, offsetY);
    }

    /**
     * Prints an 80 x 60 character map of both shapes at z 0 with the default probe, top row y =
     * 60. B means clear inside the bore and overlapping the plate, R inside the bore only, T on
     * the plate only, and '.' neither.
     */
    public static void main(String... args) {
        ProbeSimulator ps = new ProbeSimulator();
        for (double y = 60; y > 0; y--) {
            for (double x = 0; x < 80; x++) {
                double[] pos = new double[]{x, y, 0};
                boolean isInGage = !ps.m_RingGage.getProbeState(pos);
                boolean isOnPlate = ps.m_TouchPlate.getProbeState(pos);

                if (isInGage & isOnPlate) {
                    System.out.print("B");
                } else if (isInGage) {
                    System.out.print("R");
                } else if (isOnPlate) {
                    System.out.print("T");
                } else {
                    System.out.print(".");
                }
            }
            System.out.println();
        }
    }
}
