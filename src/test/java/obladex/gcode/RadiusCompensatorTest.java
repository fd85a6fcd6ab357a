package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RadiusCompensatorTest
{
   @Test
   void g41GoesAroundASquareOneToolRadiusOutside() throws Exception
   {
      MachState state = new MachState("TEST", true);
      state.setParam(MachState.TOOL_CONFIG_DIAMETER_OFFSET, 0, 4.0); // tool 1: radius 2
      Machcode first = GCodeTestSupport.compile(state, String.join("\n",
            "G0 X-10 Y0",
            "G41 D1 G1 X0 Y0 F600",
            "Y10",
            "X10",
            "Y0",
            "X0",
            "G40 G0 X-10"));
      RadiusCompensator.process(first, 0, 0.1);
      List<Machcode> moves = GCodeTestSupport.moves(first);
      // entry (cut back to the inside corner), then each side 2 outside the square (clockwise, tool on the left) with a round
      // join of radius 2 around each corner
      double[][] ends = { { -10, 0 }, { -2, 2 }, { -2, 10 }, { 0, 12 }, { 10, 12 }, { 12, 10 }, { 12, 0 },
         { 10, -2 }, { 0, -2 }, { -10, 0 } };
      assertEquals(ends.length, moves.size());
      for (int i = 0; i < ends.length; i++)
      {
         double[] p = moves.get(i).getPosition();
         assertArrayEquals(ends[i], new double[] { p[0], p[1] }, 1e-9, "move " + i);
      }
      assertEquals(Machcode.SegmentType.MOVE_ARC_CW, moves.get(3).m_Type);
      assertArrayEquals(new double[] { 0, 10 }, new double[] { moves.get(3).getCenter()[0],
         moves.get(3).getCenter()[1] }, 1e-9);
   }
}
