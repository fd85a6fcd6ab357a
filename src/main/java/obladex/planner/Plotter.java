/*
 * Draws each visible Plot with its y values multiplied by that plot's scale, through an affine
 * transform that fits the view range into the panel inside a fixed margin. autoscale sets that
 * view range from the scaled points. Mouse moves search the visible points in pixel space and hand
 * the nearest one to the MouseTracker, which can then place the cursor with setCursor. The plot
 * list is copy-on-write and the view and cursor fields are volatile, so painting and tracking on
 * the Swing thread read a consistent snapshot. The plots' visibility, scale, colour, marker and
 * labels are read straight from their fields.
 */
package obladex.planner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A panel that draws Plots, y values multiplied by each plot's scale. Moving the mouse reports
 * the nearest point to the MouseTracker, which places the cursor; the cursor shows the sample
 * description of its index.
 */
public class Plotter extends JPanel
{
    /**
     * Picks how paintComponent draws the cursor; any value but VERTICAL, null included, draws the
     * circle.
     */
    public enum CursorType
    {
        /** a circle around the cursor point */
        CIRCLE,
        /** a vertical line through the cursor point */
        VERTICAL
    }

    /**
     * Picks the distance track uses; only X compares panel x alone, anything else (null included)
     * takes the straight-line pixel distance.
     */
    public enum TrackAxis
    {
        /** the nearest point in x */
        X,
        /** the nearest point in the plane */
        XY
    }

    /**
     * Told the point nearest to the mouse.
     */
    public interface MouseTracker
    {
        /**
         * Called on the Swing thread from mouse motion; index counts the plot's points in
         * iteration order, non-finite ones included.
         */
        public void trackMouse(Plot plot, int index, PlotDataPoint point);
    }

    /**
     * Pixels between each panel edge and the view frame; the range labels and the cursor text are
     * drawn in this band.
     */
    private static final int MARGIN = 40;
    private static final int CURSOR_RADIUS = 6;

    /**
     * One entry per sample index, or null; its entry is appended to the cursor text.
     */
    private final PlotDataObject m_SampleInfo;
    /**
     * Copy-on-write, so addPlot can run while paint or track iterate; each loop works on the list
     * as it was when the loop began.
     */
    private final List<Plot> m_Plots = new CopyOnWriteArrayList<>();
    /**
     * The view range in plot coordinates; autoscale pads it by 1 when all points share a
     * coordinate, so neither width is zero in getTransform.
     */
    private volatile double m_MinX = 0, m_MaxX = 1, m_MinY = 0, m_MaxY = 1;
    private volatile boolean m_EqualAspect;
    private volatile TrackAxis m_TrackAxis;
    private volatile MouseTracker m_MouseTracker;
    /**
     * Only labels the cursor text and indexes m_SampleInfo; -1 matches no entry.
     */
    private volatile int m_CursorIndex = -1;
    private volatile CursorType m_CursorType;
    /**
     * Plot coordinates with y as given, not multiplied by any plot's scale; null hides the cursor.
     */
    private volatile Point2D m_CursorPoint;

    /**
     * sampleInfo holds one description per sample index, or is null.
     */
    public Plotter(PlotDataObject sampleInfo)
    {
        m_SampleInfo = sampleInfo;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(800, 600));
        // Only mouseMoved is handled, so dragging with a button held down does not track.
        addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                track(e.getX(), e.getY());
            }
        });
    }

    /**
     * A new Plotter in a window of its own, shown at once.
     */
    public static Plotter newWithWindow()
    {
        // No sample info, so the cursor text shows only the index and coordinates.
        Plotter plotter = new Plotter(null);
        JFrame frame = new JFrame("Plot");
        // Closing the window disposes only this frame and leaves the application running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(plotter);
        frame.pack();
        frame.setVisible(true);
        return plotter;
    }

    public void addPlot(Plot plot)
    {
        m_Plots.add(plot);
        repaint();
    }

    public void setVisible(Plot plot, boolean visible)
    {
        // The plot's field is written directly; the repaint makes the change show.
        plot.m_Visible = visible;
        repaint();
    }

    /**
     * The y values of plot are drawn multiplied by scale.
     */
    public void setScale(Plot plot, double scale)
    {
        plot.m_Scale = scale;
        repaint();
    }

    /**
     * Tracking stays off until a tracker is set; a null tracker turns it off again.
     */
    public void setMouseTracker(TrackAxis axis, MouseTracker tracker)
    {
        m_TrackAxis = axis;
        m_MouseTracker = tracker;
    }

    /**
     * Places the cursor of sample index at point (unscaled y).
     */
    public void setCursor(int index, CursorType type, Point2D point)
    {
        m_CursorIndex = index;
        m_CursorType = type;
        m_CursorPoint = point;
        repaint();
    }

    /**
     * Places the cursor of sample index at x.
     */
    public void setCursor(int index, CursorType type, double x)
    {
        // y is 0, which the VERTICAL cursor ignores because its line spans the whole frame height.
        setCursor(index, type, new Point2D.Double(x, 0));
    }

    /**
     * Fits the view to all visible points in both directions.
     */
    public void autoscale()
    {
        autoscale(true, true, false);
    }

    /**
     * Fits the view to the visible points in x and/or y; with equalAspect one unit is as long in
     * x as in y.
     */
    public void autoscale(boolean x, boolean y, boolean equalAspect)
    {
        // Inverted extremes, so the first finite point sets all four; if none is found, minX stays
        // above maxX.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Plot plot : m_Plots)
        {
            if (plot.m_Visible)
            {
                for (PlotDataPoint p : plot)
                {
                    // The fit uses the scaled y, because that is what gets drawn.
                    double py = p.getY() * plot.m_Scale;
                    // NaN and infinite points are skipped so they cannot stretch the view; paint
                    // breaks the line at them.
                    if (Double.isFinite(p.getX()) && Double.isFinite(py))
                    {
                        minX = Math.min(minX, p.getX());
                        maxX = Math.max(maxX, p.getX());
                        minY = Math.min(minY, py);
                        maxY = Math.max(maxY, py);
                    }
                }
            }
        }
        // With no finite visible point the range is left as it was, but equalAspect still takes
        // effect.
        if (minX <= maxX)
        {
            if (x)
            {
                // If every x is 5, the view becomes 4 to 6 instead of a zero width that would
                // divide by zero in getTransform.
                double pad = minX < maxX ? 0 : 1;
                m_MinX = minX - pad;
                m_MaxX = maxX + pad;
            }
            if (y)
            {
                double pad = minY < maxY ? 0 : 1;
                m_MinY = minY - pad;
                m_MaxY = maxY + pad;
            }
        }
        m_EqualAspect = equalAspect;
        repaint();
    }

    /**
     * Maps plot coordinates to the panel: the view range fills the panel less its margins,
     * centred.
     */
    private AffineTransform getTransform()
    {
        // Pixels per unit: an 880-pixel-wide panel with x from 0 to 10 gives (880 - 80) / 10 = 80.
        double sx = (getWidth() - 2 * MARGIN) / (m_MaxX - m_MinX);
        double sy = (getHeight() - 2 * MARGIN) / (m_MaxY - m_MinY);
        if (m_EqualAspect)
        {
            // The smaller scale lets both ranges fit, so the other axis shows more than its range.
            sx = sy = Math.min(sx, sy);
        }
        AffineTransform t = new AffineTransform();
        // Points go through these steps in reverse order: the view centre moves to the origin, y
        // is flipped because panel y grows downward, and the result moves to the panel centre.
        t.translate(getWidth() / 2.0, getHeight() / 2.0);
        t.scale(sx, -sy);
        t.translate(-(m_MinX + m_MaxX) / 2, -(m_MinY + m_MaxY) / 2);
        return t;
    }

    private void track(int mx, int my)
    {
        // The tracker is read once, so a concurrent setMouseTracker(null) cannot slip in between
        // the check and the call.
        MouseTracker tracker = m_MouseTracker;
        if (tracker == null)
        {
            return;
        }
        AffineTransform t = getTransform();
        Point2D.Double s = new Point2D.Double();
        Plot bestPlot = null;
        int bestIndex = -1;
        double best = Double.MAX_VALUE;
        for (Plot plot : m_Plots)
        {
            if (plot.m_Visible)
            {
                int index = 0;
                for (PlotDataPoint p : plot)
                {
                    s.setLocation(p.getX(), p.getY() * plot.m_Scale);
                    t.transform(s, s);
                    // Distance is measured in pixels, so axes with different units do not bias the
                    // pick; a non-finite point gives NaN, which never passes the test below.
                    double d = m_TrackAxis == TrackAxis.X ? Math.abs(s.x - mx) : s.distance(mx, my);
                    // Strict less-than keeps the first of equally near points, so an earlier plot
                    // wins ties.
                    if (d < best)
                    {
                        best = d;
                        bestPlot = plot;
                        bestIndex = index;
                    }
                    index++;
                }
            }
        }
        // bestPlot stays null when no visible plot has a finite point, and then the tracker is not
        // called.
        if (bestPlot != null)
        {
            tracker.trackMouse(bestPlot, bestIndex, bestPlot.getDataPoint(bestIndex));
        }
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform t = getTransform();
        int w = getWidth(), h = getHeight();

        // view frame, labelled with the plot coordinates of its edges
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(MARGIN, MARGIN, w - 2 * MARGIN, h - 2 * MARGIN);
        g.setColor(Color.DARK_GRAY);
        // The frame corners are mapped back to plot coordinates, so the labels show the range
        // actually visible, which with equal aspect is wider than the view range on one axis.
        Point2D low = inverse(t, MARGIN, h - MARGIN);
        Point2D high = inverse(t, w - MARGIN, MARGIN);
        g.drawString(String.format("%.4g", low.getX()), MARGIN, h - MARGIN + 15);
        String text = String.format("%.4g", high.getX());
        g.drawString(text, w - MARGIN - g.getFontMetrics().stringWidth(text), h - MARGIN + 15);
        g.drawString(String.format("%.4g", low.getY()), 2, h - MARGIN);
        g.drawString(String.format("%.4g", high.getY()), 2, MARGIN - 4);

        // Legends stack down from the top at 15-pixel steps, one per visible plot in list order,
        // each in the plot's colour.
        int legendY = 15;
        Point2D.Double s = new Point2D.Double();
        for (Plot plot : m_Plots)
        {
            if (!plot.m_Visible)
            {
                continue;
            }
            g.setColor(plot.m_Color);
            g.drawString(plot.getLegend(), MARGIN, legendY);
            legendY += 15;
            Path2D.Double line = new Path2D.Double();
            // Lowering the pen at a non-finite point starts a new subpath, so the line has a gap
            // there instead of running off to infinity.
            boolean penDown = false;
            int index = 0;
            for (PlotDataPoint p : plot)
            {
                s.setLocation(p.getX(), p.getY() * plot.m_Scale);
                t.transform(s, s);
                if (!Double.isFinite(s.x) || !Double.isFinite(s.y))
                {
                    penDown = false;
                }
                else if (plot.m_Marker != null)
                {
                    // With a marker, each finite point gets the marker shape moved onto it,
                    // unconnected, and no line is drawn between points.
                    line.append(AffineTransform.getTranslateInstance(s.x, s.y).createTransformedShape(plot.m_Marker), false);
                }
                else if (penDown)
                {
                    line.lineTo(s.x, s.y);
                }
                else
                {
                    line.moveTo(s.x, s.y);
                    penDown = true;
                }
                // Labels are optional; a list shorter than the plot labels only the first points.
                if (plot.m_Labels != null && index < plot.m_Labels.size())
                {
                    g.drawString(plot.m_Labels.get(index), (float) s.x + 4, (float) s.y - 4);
                }
                index++;
            }
            g.draw(line);
        }

        // Read once, so a concurrent setCursor cannot change the point between the check and its
        // use.
        Point2D cursor = m_CursorPoint;
        if (cursor != null)
        {
            // The cursor goes through the transform without any plot's scale.
            t.transform(cursor, s);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1));
            if (m_CursorType == CursorType.VERTICAL)
            {
                g.drawLine((int) s.x, MARGIN, (int) s.x, h - MARGIN);
            }
            else
            {
                g.drawOval((int) s.x - CURSOR_RADIUS, (int) s.y - CURSOR_RADIUS, 2 * CURSOR_RADIUS, 2 * CURSOR_RADIUS);
            }
            int index = m_CursorIndex;
            // For example, index 12 at (3.5, 0.25) reads "#12  3.500, 0.2500".
            String info = String.format("#%d  %.4g, %.4g", index, cursor.getX(), cursor.getY());
            // The sample description is appended only for an index inside the list.
            if (m_SampleInfo != null && index >= 0 && index < m_SampleInfo.size())
            {
                info += "  " + m_SampleInfo.get(index);
            }
            g.drawString(info, MARGIN, h - 8);
        }
    }

    /**
     * Maps panel pixels to plot coordinates; a transform that cannot be inverted, such as one with
     * zero scale on a tiny panel, gives NaN, which the labels print as is.
     */
    private static Point2D inverse(AffineTransform t, double x, double y)
    {
        try
        {
            return t.inverseTransform(new Point2D.Double(x, y), null);
        }
        catch (Exception e)
        {
            return new Point2D.Double(Double.NaN, Double.NaN);
        }
    }
}
