package obladex.planner;

import java.util.ArrayList;

/**
 * One description per plotted sample, shown by a Plotter at its cursor.
 */
public class PlotDataObject extends ArrayList<Object>
{
}
