/*
 * Computes speed, acceleration and jerk magnitudes from a flat array of sampled positions by
 * finite differences, then shows them in two side-by-side windows: the path drawn on two chosen
 * axes, and the three magnitudes against time. Both windows share one sample index, so hovering in
 * either puts a circle on the path and a vertical line on the time plot at the same sample. Option
 * bars of toolkit widgets drive axis choice, visibility, autoscaling and scaling relative to the
 * given limits, and their variables notify observers that reconfigure and repaint the plotters.
 */
package motorcontrol;

import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.planner.Plot;
import obladex.planner.PlotDataDouble;
import obladex.planner.PlotDataObject;
import obladex.planner.PlotDataPoint;
import obladex.planner.Plotter;
import obladex.planner.VecMath;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import swing.SwingWidgetFactory;

public class TrajectoryPathPlotter {

    /**
     * Creates a window laid out by MigLayout with "fill" and already visible; closing it disposes
     * only that frame, so the program keeps running. Callers set its final position and size
     * afterwards.
     */
    public static JFrame newWindow(String title) {
        JFrame frame = new JFrame(title);
        frame.getContentPane().setLayout(new MigLayout("fill"));
        frame.setLocation(100, 100);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        return frame;
    }

    /**
     * Expects points to hold samples of stride values each, back to back, with dt the time step
     * between samples; v_max, a_max and j_max are used only for relative scaling. Returns the path
     * plotter.
     */
    public static Plotter showTrajectoryData(PlotDataObject data, PlotDataDouble points, int stride, double dt, double v_max, double a_max, double j_max) {

        // Axis indices into ax and into the path plot's channels; they start on X versus Y.
        NumericVariable        xAxis                    = new NumericVariable(0);
        NumericVariable        yAxis                    = new NumericVariable(1);
        SimpleVariable<Boolean> showVelo                 = new SimpleVariable<>(true);
        SimpleVariable<Boolean> showAcc                  = new SimpleVariable<>(true);
        SimpleVariable<Boolean> showJerk                 = new SimpleVariable<>(false);
        SimpleVariable<Boolean> relativeScaling          = new SimpleVariable<>(false);

        PlotDataDouble t      = new PlotDataDouble();
        PlotDataDouble velo   = new PlotDataDouble();
        PlotDataDouble acc    = new PlotDataDouble();
        PlotDataDouble jerk   = new PlotDataDouble();

        // last, lv and la carry the previous position, velocity and acceleration across iterations
        // and start as zeros.
        double[] tmp = new double[stride];
        double[] last = new double[stride];

        double[] v  = new double[stride];
        double[] lv = new double[stride];
        double[] a  = new double[stride];
        double[] la = new double[stride];
        double[] j  = new double[stride];

        double time = 0;

        double inv_dt = 1.d / dt;

        int k = 0;
        // Each pass consumes one sample of stride values, so points.size() must be a multiple of
        // stride; the inner loop reads up to i + stride - 1 without a bound check.
        for (int i = 0; i < points.size();) {

            for (int m = 0; m < stride; ++m) {
                tmp[m] = points.get(i + m);
            }

            // Backward difference divided by dt. Example with stride 2 and dt 0.1: samples (0,0)
            // then (3,4) give v = (30,40) at k = 1, whose length 50 is the plotted speed; the sign
            // of the difference is irrelevant because only lengths are plotted.
            VecMath.sub(v, tmp, last);
            VecMath.set(last, tmp);
            VecMath.scale(v, inv_dt);

            VecMath.sub(a, v, lv);
            VecMath.set(lv, v);
            VecMath.scale(a, inv_dt);

            VecMath.sub(j, a, la);
            VecMath.set(la, a);
            VecMath.scale(j, inv_dt);

            // Velocity is zeroed at k = 0, which has no previous sample. Acceleration is zeroed
            // until k = 2, the first step with two velocities from real sample pairs. Jerk needs
            // one step more.
            double dv = k > 0 ? VecMath.length(v) : 0;
            double da = k > 1 ? VecMath.length(a) : 0;
            double dj = k > 2 ? VecMath.length(j) : 0;

            // One entry per sample in t and in each series, so an index here is also the sample
            // index in points and in xyPlot; the mouse trackers below depend on this.
            t.add(time);
            velo.add(dv);
            acc.add(da);
            jerk.add(dj);

            time += dt;
            i += stride;
            ++k;
        }

        Plot veloPlot = new Plot("", 2, Color.RED);
        veloPlot.setData("Velocity", t, velo);

        Plot accPlot  = new Plot("", 2, Color.GREEN);
        accPlot.setData("Acceleration", t, acc);

        Plot jerkPlot = new Plot("", 2, Color.BLUE);
        jerkPlot.setData("Jerk", t, jerk);

        JFrame kinematicsWindow = newWindow("Kinematics");
        JFrame trajectoryWindow = newWindow("Trajectory");

        // Kept ahead of the first UWKit widget created below; the program's own factory, when
        // there is one, stays, so its window keeps showing the dialogs.
        if (UWKit.m_Factory == null)
            UWKit.m_Factory = new SwingWidgetFactory(0, null);

        // Splits the screen into two equal columns inside a 30-pixel border with a 16-pixel gap.
        // Example on 1920x1080: w = (1920 - 60 - 16) / 2 = 922 and h = 1080 - 60 - 16 = 1004, so
        // the path window sits at (30,30) and the kinematics window at (968,30).
        int margin = 16;
        int borderX = 30;
        int borderY = 30;

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int w = (screen.width  - 2*borderX - margin)/ 2;
        int h =  screen.height - 2*borderY - margin;

        trajectoryWindow.setLocation(borderX, borderY);
        trajectoryWindow.setSize(w, h);

        kinematicsWindow.setLocation(borderX + w + margin, borderY);
        kinematicsWindow.setSize(w, h);

        // Both plotters are built on the same data object.
        Plotter tPlotter = new Plotter(data);
        tPlotter.addPlot(veloPlot);
        tPlotter.addPlot(accPlot);
        tPlotter.addPlot(jerkPlot);
        kinematicsWindow.add(tPlotter, "grow");

        Plotter xyPlotter = new Plotter(data);
        // One channel per coordinate: channel i reads every stride-th value of points starting at
        // offset i; setXY then picks which two channels form the horizontal and vertical axes.
        Plot    xyPlot   = new Plot("", stride, Color.RED);
        for (int i = 0; i < stride; ++i) {
            xyPlot.setData(i, points, stride, i);
        }
        xyPlot.setXY("", 0, 1);
        xyPlotter.addPlot(xyPlot);
        trajectoryWindow.add(xyPlotter, "grow");


        // Tracking along X in the time plot yields a sample index; that index places the circle on
        // the path and the vertical cursor, whose position comes from the velocity series.
        tPlotter.setMouseTracker(Plotter.TrackAxis.X, new Plotter.MouseTracker() {

            @Override
            public void trackMouse(Plot plot, int index, PlotDataPoint dp) {
                PlotDataPoint ptDP = xyPlot.getDataPoint(index);
                        xyPlotter.setCursor(index, Plotter.CursorType.CIRCLE,   new Point2D.Double(ptDP.getX(), ptDP.getY()));
                PlotDataPoint veloDP = veloPlot.getDataPoint(index);
                    tPlotter.setCursor(index, Plotter.CursorType.VERTICAL, new Point2D.Double(veloDP.getX(), veloDP.getY()));
            }
        });

        // Hovering the path tracks in both directions and feeds the index into the same two cursor
        // updates, so either window moves both cursors.
        xyPlotter.setMouseTracker(Plotter.TrackAxis.XY, new Plotter.MouseTracker() {

            @Override
            public void trackMouse(Plot plot, int index, PlotDataPoint dp) {
                PlotDataPoint ptDP = xyPlot.getDataPoint(index);
                        xyPlotter.setCursor(index, Plotter.CursorType.CIRCLE,   new Point2D.Double(ptDP.getX(), ptDP.getY()));
                PlotDataPoint veloDP = veloPlot.getDataPoint(index);
                    tPlotter.setCursor(index, Plotter.CursorType.VERTICAL, new Point2D.Double(veloDP.getX(), veloDP.getY()));
            }
        });

        Layout trajectoryOptions = UWKit.newLayout("flowx");
        trajectoryWindow.add((JComponent) trajectoryOptions, "north,growx");

        String pad = " |";

        String[] ax = {"X", "Y", "Z", "A", "B", "C"};

        Button autoScale = UWKit.newButton("AUTO SCALE");
        trajectoryOptions.add(autoScale, "");
        autoScale.addActionListener(() -> { xyPlotter.autoscale(true, true, true); });
        trajectoryOptions.add(UWKit.newLabel("X-axis |"), "");

        // Six radio buttons bound to xAxis with values 0 to 5, matching the entries of ax; the
        // empty label with "wrap" ends the row.
        for (int i = 0; i < 6; ++i) {
            trajectoryOptions.add(UWKit.newRadioButton(xAxis, ax[i] + pad, i));
        }
        trajectoryOptions.add(UWKit.newLabel(""), "wrap");
        trajectoryOptions.add(UWKit.newLabel(""));

        trajectoryOptions.add(UWKit.newLabel("Y-axis |"), "");

        for (int i = 0; i < 6; ++i) {
            trajectoryOptions.add(UWKit.newRadioButton(yAxis, ax[i] + pad, i));
        }
        trajectoryOptions.add(UWKit.newLabel(""), "wrap");

        Layout kinematicsOptions = UWKit.newLayout("flowx");
        kinematicsWindow.add((JComponent) kinematicsOptions, "north,growx");

        Button autoScaleTime = UWKit.newButton("AUTO SCALE X");
        kinematicsOptions.add(autoScaleTime);

        Button autoScaleValue = UWKit.newButton("AUTO SCALE Y");
        kinematicsOptions.add(autoScaleValue, "");

        kinematicsOptions.add(UWKit.newLabel("Show: "));

        kinematicsOptions.add(UWKit.newCheckBox(showVelo,         "Velocity "));
        kinematicsOptions.add(UWKit.newCheckBox(showAcc,          "Acceleration "));
        kinematicsOptions.add(UWKit.newCheckBox(showJerk,         "Jerk "), "wrap");
        // Placed on the second row after skipping three cells, so it lines up under the three show
        // boxes.
        kinematicsOptions.add(UWKit.newCheckBox(relativeScaling,  "Relative Y-scaling"), "skip 3,span 3, wrap");

        // Time-axis and value-axis fitting are kept separate, so one can be refitted without
        // disturbing the other.
        autoScaleTime.addActionListener(()  -> {tPlotter.autoscale(true,  false, false); });
        autoScaleValue.addActionListener(() -> {tPlotter.autoscale(false, true,  false); });
        // Hiding a series only changes its visibility; its data and scale stay as they are.
        showVelo.addObserver((o)            -> {tPlotter.setVisible(veloPlot, showVelo.getValue() == Boolean.TRUE); });
        showAcc.addObserver((o)             -> {tPlotter.setVisible(accPlot,  showAcc.getValue() == Boolean.TRUE);  });
        showJerk.addObserver((o)            -> {tPlotter.setVisible(jerkPlot, showJerk.getValue() == Boolean.TRUE); });
        // Relative mode multiplies each series by 100 over its limit, so a value equal to the
        // limit reads 100 %. Example: with v_max 500, a speed of 250 mm/s shows as 50. A zero
        // limit gives an infinite factor rather than an exception, as this is double division.
        // Turning it off restores factor 1.
        relativeScaling.addObserver((o)     -> {
            if (relativeScaling.getValue() == Boolean.TRUE) {
                tPlotter.setScale(veloPlot, 100.d / v_max);
                tPlotter.setScale(accPlot,  100.d / a_max);
                tPlotter.setScale(jerkPlot, 100.d / j_max);
            } else {
                tPlotter.setScale(veloPlot, 1);
                tPlotter.setScale(accPlot,  1);
                tPlotter.setScale(jerkPlot, 1);
            }});

        // Shared by both axis variables and the relative scaling, so either change relabels the
        // path plot and refreshes the units of both windows.
        Observer onAxisChange = o -> {
            // Both values index ax directly, so they must stay within 0 to 5.
            int x = xAxis.intValue();
            int y = yAxis.intValue();

            String unit = " [mm,mm]";

            xyPlot.setXY("Trajectory " + ax[x] + ax[y], x, y);
            xyPlot.setUnit(unit);

            xyPlotter.repaint();

            unit = " [sec,";
            boolean relative = relativeScaling.getValue() == Boolean.TRUE;
            veloPlot.setUnit(unit + (relative ? "%]" :  "mm/s]"));
             accPlot.setUnit(unit + (relative ? "%]" :  "mm/s^2]"));
            jerkPlot.setUnit(unit + (relative ? "%]" :  "mm/s^3]"));
            tPlotter.repaint();
        };

        xAxis.addObserver(onAxisChange);
        yAxis.addObserver(onAxisChange);
        relativeScaling.addObserver(onAxisChange);

        // Initial fit of both plotters, done once all plots are attached.
        xyPlotter.autoscale(true, true, true);
        tPlotter.autoscale(true, true, false);

        return xyPlotter;
    }
}
