/*
 * Compiles a G83 peck-drilling cycle at two holes and checks each move's position and velocity,
 * where velocity 0 marks a rapid and 2 is F120 mm/min as mm/s.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CannedCycleTest
{
   @Test
   void peckDrillingPecksRetractsAndRepeatsAtTheNextHole() throws Exception
   {
      MachState state = new MachState("TEST", true);
      List<Machcode> moves = GCodeTestSupport.moves(GCodeTestSupport.compile(state, String.join("\n",
            "G0 Z10",
            "G83 X5 Y5 Z-4 R2 Q2 F120",
            "X8",
            "G80",
            "G0 Z20")));
      double c = state.getParamDouble(MachState.CANNED_CYCLE_RECTRACT_DISTANCE);
      // {x, y, z, velocity} of each move after the first
      double[][] expected = { { 5, 5, 10, 0 }, { 5, 5, 2, 0 }, { 5, 5, 0, 2 }, { 5, 5, 2, 0 }, { 5, 5, c, 0 },
         { 5, 5, -2, 2 }, { 5, 5, 2, 0 }, { 5, 5, -2 + c, 0 }, { 5, 5, -4, 2 }, { 5, 5, 10, 0 },
         { 8, 5, 10, 0 }, { 8, 5, 2, 0 }, { 8, 5, 0, 2 } };
      for (int i = 0; i < expected.length; i++)
      {
         double[] p = moves.get(i + 1).getPosition();
         assertArrayEquals(expected[i], new double[] { p[0], p[1], p[2], moves.get(i + 1).getVelocity() }, 1e-9,
               "move " + (i + 1));
      }
      assertArrayEquals(new double[] { 8, 5, 20, 0, 0, 0 }, moves.get(moves.size() - 1).getPosition(), 1e-9);
   }
}
