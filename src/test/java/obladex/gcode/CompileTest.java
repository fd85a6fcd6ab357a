/*
 * Compiles one program of lines, a counter-clockwise arc, a helix, a unit switch and M2 under the
 * G55 work offset, then checks each move's machine-coordinate end, speed and centre, and where the
 * list stops.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompileTest
{
   private static final double E = 1e-9;

   @Test
   void linesArcHelixUnitsAndWorkOffsetGiveMachineEnds() throws Exception
   {
      MachState state = new MachState("TEST", true);
      state.setParam(MachState.getWorkOffsetBaseIndex(2), 100.0); // G55 X
      state.setParam(MachState.getWorkOffsetBaseIndex(2) + 1, 50.0); // G55 Y
      Machcode first = GCodeTestSupport.compile(state, String.join("\n",
            "G21 G90 G17 G55",
            "G0 X0 Y0 Z5",
            "G1 Z0 F600",
            "G1 X10",
            "G3 X20 Y10 I0 J10",
            "G3 X10 Y20 Z-2 I-10 J0 (helix)",
            "G20 G0 X1",
            "M2",
            "G0 X99"));
      assertEquals(Machcode.SegmentType.START, first.m_Type);
      List<Machcode> moves = GCodeTestSupport.moves(first);
      // Six moves: the first G-code line and M2 yield none, and X99 after M2 is never compiled.
      assertEquals(6, moves.size());
      assertArrayEquals(new double[] { 100, 50, 5, 0, 0, 0 }, moves.get(0).getPosition(), E);
      assertEquals(0, moves.get(0).getVelocity(), E); // rapid
      assertArrayEquals(new double[] { 100, 50, 0, 0, 0, 0 }, moves.get(1).getPosition(), E);
      assertEquals(10, moves.get(1).getVelocity(), E); // 600 mm/min
      assertArrayEquals(new double[] { 110, 50, 0, 0, 0, 0 }, moves.get(2).getPosition(), E);
      assertEquals(Machcode.SegmentType.MOVE_ARC_CCW, moves.get(3).m_Type);
      // I0 J10 are offsets from the arc start 110,50, giving centre 110,60 and radius 10 to the
      // end 120,60.
      assertArrayEquals(new double[] { 120, 60, 0, 0, 0, 0 }, moves.get(3).getPosition(), E);
      assertArrayEquals(new double[] { 110, 60, 0, 0, 0, 0 }, moves.get(3).getCenter(), E);
      // The helix starts at 120,60 with I-10 J0, so it keeps centre 110,60 and ends a quarter turn
      // later at 110,70 while Z falls to -2.
      assertArrayEquals(new double[] { 110, 70, -2, 0, 0, 0 }, moves.get(4).getPosition(), E);
      assertArrayEquals(new double[] { 110, 60 }, new double[] { moves.get(4).getCenter()[0],
         moves.get(4).getCenter()[1] }, E);
      // The helix start is the previous arc's end, and its last returned point must match the
      // helix end exactly.
      double[][] helix = Machcode.ArcMove.getArcPoints(0, moves.get(3).getPosition(), moves.get(4).getPosition(),
            moves.get(4).getCenter(), 0.01, false);
      double[] middle = helix[helix.length / 2 - 1];
      assertEquals(10, Math.hypot(middle[0] - 110, middle[1] - 60), 1e-6); // on the circle
      assertTrue(middle[2] < 0 && middle[2] > -2); // Z follows the angle
      assertArrayEquals(moves.get(4).getPosition(), helix[helix.length - 1], E);
      // G20 makes X1 mean 25.4 mm, which is added to the G55 X offset of 100 to give 125.4.
      assertArrayEquals(new double[] { 125.4, 70, -2, 0, 0, 0 }, moves.get(5).getPosition(), E);
      Machcode last = moves.get(5);
      while (last.m_Next != null)
      {
         last = last.m_Next;
      }
      assertEquals(Machcode.SegmentType.STOP, last.m_Type); // M2 ends the program, X99 is not compiled
      assertEquals(1.0, state.getParamDouble(MachState.UNIT_SIZE), E); // the caller's state is unchanged
   }
}
