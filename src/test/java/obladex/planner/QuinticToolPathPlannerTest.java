/*
 * Runs parsed G-code through QuinticToolPathPlanner and checks the sampled output: segment ends
 * are passed in order, speed and acceleration stay within the state's defaults, a stop or pipeline
 * error ends output, and a feed move keeps its feed after a rapid. The plan helper parses, sets
 * parameters and scalers, starts at the origin, queues linear and arc segments, flushes, and keeps
 * the planner in m_Planner for the pipelines.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obladex.gcode.MachParam;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

class QuinticToolPathPlannerTest
{
    /**
     * Mixes lines, a clockwise and a counter-clockwise arc and a Z descent under G64 blending, so
     * corners may be cut within each segment's tolerance.
     */
    private static final String PROGRAM = "G21 G90 G17 G64\nG1 F3000 X10\nY10\nG2 X20 Y10 I5 J0\nG3 X30 Y10 I5\nG1 X0 Y0 Z-2\nM2\n";

    /**
     * Set by plan before startPlanner, so the pipeline in the stop test can call stopPlanner on
     * the planner that is feeding it.
     */
    private QuinticToolPathPlanner m_Planner;

    @Test
    void plannedPathReachesEverySegmentEndWithinVelocityAndAcceleration() throws Exception
    {
        MachState state = new MachState("TEST", true);
        List<Machcode> segments = new ArrayList<>();
        List<double[]> moves = new ArrayList<>();
        plan(PROGRAM, new double[] {1, 1, 1, 1, 1, 1}, segments, collecting(moves)).stopPlanner();
        double cycle = state.getParamDouble(MachParam.CYCLE_TIME);
        double vmax = state.getParamDouble(MachParam.MAX_VELOCITY);
        double amax = state.getParamDouble(MachParam.MAX_ACCELERATION);

        // Every segment end is passed in program order, within the blending tolerance
        int k = 0;
        for (Machcode mc : segments)
        {
            // k only moves forward, so each end must be matched at or after the sample that
            // matched the previous end; ends reached out of program order fail. A sample counts
            // when it is within the segment's blending tolerance.
            while (k < moves.size() && VecMath.distance(moves.get(k), mc.getPosition()) > mc.getTolerance() + 1e-9)
            {
                k++;
            }
            assertTrue(k < moves.size(), "end of " + mc + " not reached");
        }
        // The final sample must land exactly on the last end, not merely within tolerance.
        assertArrayEquals(segments.get(segments.size() - 1).getPosition(), moves.get(moves.size() - 1), 1e-9);

        // Speed and acceleration from the sampled positions, with 1% for the sampling
        double[] v0 = new double[6];
        double[] v1 = new double[6];
        double[] a = new double[6];
        // previous and v0 start at zero to match the start at the origin and at rest, so the first
        // sample's speed and acceleration are measured from there.
        double[] previous = new double[6];
        for (int i = 0; i < moves.size(); i++)
        {
            VecMath.sub(v1, moves.get(i), previous);
            // The sample-to-sample difference divided by the cycle time gives velocity;
            // differencing velocities the same way gives acceleration, each checked by vector
            // length.
            VecMath.scale(v1, 1 / cycle);
            assertTrue(VecMath.length(v1) <= vmax * 1.01, "speed " + VecMath.length(v1) + " at sample " + i);
            VecMath.sub(a, v1, v0);
            VecMath.scale(a, 1 / cycle);
            assertTrue(VecMath.length(a) <= amax * 1.01, "acceleration " + VecMath.length(a) + " at sample " + i);
            VecMath.set(v0, v1);
            VecMath.set(previous, moves.get(i));
        }
    }

    /**
     * A stop (X scaled by 2) sends no more of the batch and ramps down along the path without
     * speeding up; a pipeline error stops the planner without sending the batch again.
     */
    @Test
    void stopOrErrorMidBatchSendsNoMoreOfTheBatch() throws Exception
    {
        String program = "G21 G90 G17\nG1 F3000 X50 Y50\nM2\n";
        List<double[]> moves = new ArrayList<>();
        List<Object> codes = new ArrayList<>();
        plan(program, new double[] {2, 1, 1, 1, 1, 1}, null, new MovePipeline()
        {
            @Override
            public void queueMove(Object machCode, double[] move)
            {
                moves.add(move.clone());
                codes.add(machCode);
                if (moves.size() == 20)
                {
                    // Called from inside queueMove on the 20th sample, so the stop arrives in the
                    // middle of a batch.
                    m_Planner.stopPlanner();
                }
            }

            @Override
            public void flush()
            {
            }
        });
        // Waits for the ramp-down samples that still arrive after stopPlanner returns before
        // checking them.
        Thread.sleep(1000);
        // More than one sample must follow the stop, and every one from the 21st on must carry a
        // null machine code.
        assertTrue(moves.size() > 21 && codes.subList(20, codes.size()).stream().allMatch(c -> c == null), "moves after the stop");
        for (int i = 20; i < moves.size(); i++)
        {
            // X equal to Y keeps each ramp-down sample on the X50 Y50 diagonal.
            assertEquals(moves.get(i)[0], moves.get(i)[1], 1e-9, "off the path at " + i);
            // Each ramp-down step is no longer than the last step before the stop (samples 18 to
            // 19), so the planner never speeds up while stopping.
            assertTrue(VecMath.distance(moves.get(i), moves.get(i - 1)) <= VecMath.distance(moves.get(19), moves.get(18)) + 1e-9, "faster at " + i);
        }

        moves.clear();
        plan(program, new double[] {1, 1, 1, 1, 1, 1}, null, new MovePipeline()
        {
            @Override
            public void queueMove(Object machCode, double[] move)
            {
                moves.add(move.clone());
                if (moves.size() == 5)
                {
                    // The fifth sample makes the pipeline throw; exactly five recorded samples
                    // means nothing was sent after the error and the batch was not replayed.
                    throw new IllegalStateException("pipeline failed");
                }
            }

            @Override
            public void flush()
            {
            }
        });
        Thread.sleep(300);
        assertEquals(5, moves.size());
    }

    /**
     * A G1 after a G0 in one chain, F unchanged, runs at its feed (5 mm/s), not at the rapid's
     * speed; so does the blend into it where the path tolerance (G64 P1) would allow more.
     */
    @Test
    void feedMoveAfterRapidKeepsItsFeed() throws Exception
    {
        // Both programs set F300, which under G21 is 300 mm/min, i.e. 5 mm/s: the first has G1 Z-6
        // after a G0, the second a G1 after a G0 blended with G64 P1.
        for (String program : new String[] {"G21 G90 G17 F300\nG0 X10 Y10\nG1 Z-6\nM2\n", "G21 G90 G17 G64 P1 F300\nG0 X10\nG1 X20 Y0.3\nM2\n"})
        {
            List<double[]> moves = new ArrayList<>();
            plan(program, new double[] {1, 1, 1, 1, 1, 1}, null, collecting(moves)).stopPlanner();
            double top = 0;
            for (int i = 1; i < moves.size(); i++)
            {
                // Only samples inside the G1 are measured: Z below -1 for the first program, X
                // past 11 for the second.
                if (moves.get(i)[2] < -1 || moves.get(i)[0] > 11)
                {
                    // Step length divided by 0.01 s, the sample time this test takes, gives the
                    // speed.
                    top = Math.max(top, VecMath.distance(moves.get(i), moves.get(i - 1)) / 0.01);
                }
            }
            assertEquals(5, top, 0.05, program);
        }
    }

    @Test
    void waypointWithThreeAxesPrints()
    {
        String text = "m_Id 7 m_MaxSpeed 1 m_DemandSpeed 1 m_Speed 1 m_Tightness 0 m_Position [1 2 3] pa [1 2 3] pb [1 2 3]";
        // toString prints each coordinate with six decimals.
        assertTrue(new Waypoint(text).toString().contains("m_Position [1.000000 2.000000 3.000000]"));
    }

    /** A pipeline that adds a copy of each move to moves. */
    private static MovePipeline collecting(List<double[]> moves)
    {
        return new MovePipeline()
        {
            @Override
            public void queueMove(Object machCode, double[] move)
            {
                moves.add(move.clone());
            }

            @Override
            public void flush()
            {
            }
        };
    }

    /**
     * Plans the moves of program from 0 with the state's defaults and the scalers, collecting them
     * in segments when given, and returns the planner (also in m_Planner) once its flush is done.
     */
    private QuinticToolPathPlanner plan(String program, double[] scalers, List<Machcode> segments, MovePipeline pipeline)
            throws Exception
    {
        MachState state = new MachState("TEST", true);
        Machcode mcs = new Parser(new Interpreter()).parseFile(state, name -> program, "test.nc", null);
        QuinticToolPathPlanner planner = m_Planner = new QuinticToolPathPlanner("TEST", 6, pipeline, null);
        planner.setParameters(state.getParamDouble(MachParam.ARC_TOLERANCE), state.getParamDouble(MachParam.CYCLE_TIME), state.getParamDouble(MachParam.MAX_VELOCITY),
                state.getParamDouble(MachParam.MAX_ACCELERATION), state.getParamDouble(MachParam.MAX_JERK));
        planner.setScalers(scalers);
        planner.startPlanner(true, new double[6]);
        for (Machcode mc = mcs; mc != null; mc = mc.m_Next)
        {
            if (mc.m_Type == Machcode.SegmentType.MOVE_LINEAR || mc.m_Type == Machcode.SegmentType.MOVE_ARC_CW
                    || mc.m_Type == Machcode.SegmentType.MOVE_ARC_CCW)
            {
                // A segment whose velocity is 0 is queued at the state's MAX_VELOCITY instead.
                planner.queueSegment(mc.getVelocity() == 0 ? state.getParamDouble(MachParam.MAX_VELOCITY) : mc.getVelocity(), mc);
                if (segments != null)
                {
                    segments.add(mc);
                }
            }
        }
        planner.flush();
        return planner;
    }
}
