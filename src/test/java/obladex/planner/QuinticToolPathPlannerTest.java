package obladex.planner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

class QuinticToolPathPlannerTest
{
    private static final String PROGRAM = "G21 G90 G17 G64\nG1 F3000 X10\nY10\nG2 X20 Y10 I5 J0\nG3 X30 Y10 I5\nG1 X0 Y0 Z-2\nM2\n";

    @Test
    void plannedPathReachesEverySegmentEndWithinVelocityAndAcceleration() throws Exception
    {
        MachState state = new MachState("TEST", true);
        Machcode program = new Parser(new Interpreter()).parseFile(state, name -> PROGRAM, "test.nc", null);

        List<double[]> moves = new ArrayList<>();
        QuinticToolPathPlanner planner = new QuinticToolPathPlanner("TEST", 6, new MovePipeline()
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
        }, null);
        double cycle = state.getParamDouble(15150);
        double vmax = state.getParamDouble(15149);
        double amax = state.getParamDouble(15148);
        planner.setParameters(state.getParamDouble(15172), cycle, vmax, amax, state.getParamDouble(15169));
        planner.startPlanner(true, new double[6]);
        List<Machcode> segments = new ArrayList<>();
        for (Machcode mc = program; mc != null; mc = mc.m_Next)
        {
            if (mc.m_Type == Machcode.SegmentType.MOVE_LINEAR || mc.m_Type == Machcode.SegmentType.MOVE_ARC_CW
                    || mc.m_Type == Machcode.SegmentType.MOVE_ARC_CCW)
            {
                planner.queueSegment(mc.getVelocity(), mc);
                segments.add(mc);
            }
        }
        planner.flush();
        planner.stopPlanner();

        // Every segment end is passed in program order, within the blending tolerance
        int k = 0;
        for (Machcode mc : segments)
        {
            while (k < moves.size() && VecMath.distance(moves.get(k), mc.getPosition()) > mc.getTolerance() + 1e-9)
            {
                k++;
            }
            assertTrue(k < moves.size(), "end of " + mc + " not reached");
        }
        assertArrayEquals(segments.get(segments.size() - 1).getPosition(), moves.get(moves.size() - 1), 1e-9);

        // Speed and acceleration from the sampled positions, with 1% for the sampling
        double[] v0 = new double[6];
        double[] v1 = new double[6];
        double[] a = new double[6];
        double[] previous = new double[6];
        for (int i = 0; i < moves.size(); i++)
        {
            VecMath.sub(v1, moves.get(i), previous);
            VecMath.scale(v1, 1 / cycle);
            assertTrue(VecMath.length(v1) <= vmax * 1.01, "speed " + VecMath.length(v1) + " at sample " + i);
            VecMath.sub(a, v1, v0);
            VecMath.scale(a, 1 / cycle);
            assertTrue(VecMath.length(a) <= amax * 1.01, "acceleration " + VecMath.length(a) + " at sample " + i);
            VecMath.set(v0, v1);
            VecMath.set(previous, moves.get(i));
        }
    }
}
