package obladex.planner;

import java.awt.geom.Point2D;

/**
 * One drawn (x, y) sample of a Plot.
 */
public class PlotDataPoint extends Point2D.Double
{
    PlotDataPoint(double x, double y)
    {
        super(x, y);
    }
}
