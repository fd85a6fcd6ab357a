/*
 * Checks VecMath's circle-circle and line-circle intersections and its side test on small
 * hand-picked cases in the plane.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VecMathTest {
   @Test
   void circleCircleIntersectionsLieOnBothCircles() {
      double[][] res = { VecMath.vec(2), VecMath.vec(2) };
      double[] c1 = { 1, 1 };
      double[] c2 = { 4, 2 };
      // The centres are √10 ≈ 3.16 apart, between 3−2 and 3+2, so the circles meet twice; with
      // both radii 1 the gap exceeds 2 and there are none.
      assertEquals(2, VecMath.circleCircleIntersection(res, c1, 2, c2, 3, VecMath.vec(2), VecMath.vec(2), VecMath.vec(2)));
      for (double[] p : res) {
         assertEquals(2, VecMath.distance(p, c1), 1e-9);
         assertEquals(3, VecMath.distance(p, c2), 1e-9);
      }
      assertEquals(0, VecMath.circleCircleIntersection(res, c1, 1, c2, 1, VecMath.vec(2), VecMath.vec(2), VecMath.vec(2)));
   }

   @Test
   void lineCircleIntersectionsComeInLineOrder() {
      double[][] res = { VecMath.vec(2), VecMath.vec(2) };
      double[] dir = { 2, 1 };
      VecMath.scale(dir, 1 / VecMath.length(dir));
      double[] center = { 1, 1 };
      // The line starts at 1,2, distance 1 from the centre and so inside radius 2, hence it
      // crosses the circle twice.
      assertEquals(2, VecMath.lineCircleIntersection(res, new double[] { 1, 2 }, dir, center, 2, VecMath.vec(2)));
      assertEquals(2, VecMath.distance(res[0], center), 1e-9);
      assertEquals(2, VecMath.distance(res[1], center), 1e-9);
      assertEquals(1, Math.signum(VecMath.dot(dir, new double[] { res[1][0] - res[0][0], res[1][1] - res[0][1] })));
   }

   @Test
   void sideTellsLeftRightAndOnTheLine() {
      double[] anchor = { 1, 1 };
      double[] dir = { 2, 1 };
      // 3,2 lies on the line (1,1 plus dir); a point just below it is right of dir and gives 1,
      // just above is left and gives −1.
      assertEquals(1, VecMath.side(anchor, dir, new double[] { 3, 1.999 }));
      assertEquals(-1, VecMath.side(anchor, dir, new double[] { 3, 2.001 }));
      assertEquals(0, VecMath.side(anchor, dir, new double[] { 3, 2.0 }));
   }
}
