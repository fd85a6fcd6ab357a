/*
 * Compiles a short program from a known start and checks, one move at a time, where incremental
 * (G91) and polar (G16) moves end.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModesTest
{
   @Test
   void incrementalAndPolarModesMoveRelativeAndByRadiusAndAngle() throws Exception
   {
      MachState state = new MachState("TEST", true);
      state.setPositionFromAxisPos(new double[] { 1, 2, 3, 0, 0, 0 });
      List<Machcode> moves = GCodeTestSupport.moves(GCodeTestSupport.compile(state, String.join("\n",
            "G91 G0 X10 Y-2",
            "X5",
            "G90 G16 (polar around 16,0)",
            "G0 X10 Y90",
            "G91 Y90",
            "G15 G90 X0 Y0")));
      // Trace from 1,2,3: G91 adds to give 11,0 and then 16,0; G16 centres on 16,0, so radius 10
      // at 90° is 16,10, and a further incremental +90° gives 180° and 6,0; G15 G90 returns to
      // absolute 0,0. Z stays 3 throughout.
      assertArrayEquals(new double[] { 11, 0, 3, 0, 0, 0 }, moves.get(0).getPosition(), 1e-9);
      assertArrayEquals(new double[] { 16, 0, 3, 0, 0, 0 }, moves.get(1).getPosition(), 1e-9);
      assertArrayEquals(new double[] { 16, 10, 3, 0, 0, 0 }, moves.get(2).getPosition(), 1e-9);
      assertArrayEquals(new double[] { 6, 0, 3, 0, 0, 0 }, moves.get(3).getPosition(), 1e-9);
      assertArrayEquals(new double[] { 0, 0, 3, 0, 0, 0 }, moves.get(4).getPosition(), 1e-9);
   }
}
