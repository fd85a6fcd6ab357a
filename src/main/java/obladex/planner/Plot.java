package obladex.planner;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Iterator;
import java.util.List;

/**
 * A set of parallel value series drawn by a Plotter: two of them, chosen with setXY, give the
 * (x, y) points, sample k of each series making point k.
 */
public class Plot implements Iterable<PlotDataPoint>
{
    final Color m_Color;
    /** drawn at every point, or null to join the points by lines */
    final Shape m_Marker;
    /** drawn beside the points with the same index, or null */
    final List<String> m_Labels;
    private final PlotDataDouble[] m_Series;
    private final int[] m_Stride;
    private final int[] m_Offset;
    private int m_X = 0;
    private int m_Y = 1;
    private String m_Title;
    private String m_Unit = "";
    // Set through the Plotter that shows the plot
    volatile boolean m_Visible = true;
    volatile double m_Scale = 1;

    /**
     * A plot of dimensions series drawn as lines; the series are given with setData.
     */
    public Plot(String name, int dimensions, Color color)
    {
        this(name, dimensions, color, null, null);
    }

    /**
     * A plot of the points (x[k], y[k]), each drawn with marker and the label labels[k].
     */
    public Plot(String name, int dimensions, List<Double> x, List<Double> y, List<String> labels, Color color, Shape marker)
    {
        this(name, dimensions, color, marker, labels);
        setData(name, toData(x), toData(y));
    }

    private Plot(String name, int dimensions, Color color, Shape marker, List<String> labels)
    {
        m_Title = name;
        m_Color = color;
        m_Marker = marker;
        m_Labels = labels;
        m_Series = new PlotDataDouble[dimensions];
        m_Stride = new int[dimensions];
        m_Offset = new int[dimensions];
    }

    private static PlotDataDouble toData(List<Double> values)
    {
        PlotDataDouble data = new PlotDataDouble();
        for (double v : values)
        {
            data.add(v);
        }
        return data;
    }

    /**
     * A small x-shaped marker for the points of a plot.
     */
    public static Shape smallCross()
    {
        Path2D.Double cross = new Path2D.Double();
        cross.moveTo(-3, -3);
        cross.lineTo(3, 3);
        cross.moveTo(-3, 3);
        cross.lineTo(3, -3);
        return cross;
    }

    /**
     * Sets series 0 to x and series 1 to y, titled label.
     */
    public void setData(String label, PlotDataDouble x, PlotDataDouble y)
    {
        m_Title = label;
        setData(0, x, 1, 0);
        setData(1, y, 1, 0);
    }

    /**
     * Series number series takes every stride-th value of data, starting at offset.
     */
    public void setData(int series, PlotDataDouble data, int stride, int offset)
    {
        m_Series[series] = data;
        m_Stride[series] = stride;
        m_Offset[series] = offset;
    }

    /**
     * Draws series x against series y under title.
     */
    public void setXY(String title, int x, int y)
    {
        m_Title = title;
        m_X = x;
        m_Y = y;
    }

    public void setUnit(String unit)
    {
        m_Unit = unit;
    }

    String getLegend()
    {
        return m_Title + m_Unit;
    }

    int size()
    {
        return Math.min(size(m_X), size(m_Y));
    }

    private int size(int series)
    {
        return (m_Series[series].size() - m_Offset[series] + m_Stride[series] - 1) / m_Stride[series];
    }

    private double value(int series, int index)
    {
        return m_Series[series].get(m_Offset[series] + index * m_Stride[series]);
    }

    /**
     * Point number index, unscaled.
     */
    public PlotDataPoint getDataPoint(int index)
    {
        return new PlotDataPoint(value(m_X, index), value(m_Y, index));
    }

    @Override
    public Iterator<PlotDataPoint> iterator()
    {
        return new Iterator<PlotDataPoint>()
        {
            private int m_Index;

            @Override
            public boolean hasNext()
            {
                return m_Index < size();
            }

            @Override
            public PlotDataPoint next()
            {
                return getDataPoint(m_Index++);
            }
        };
    }
}
