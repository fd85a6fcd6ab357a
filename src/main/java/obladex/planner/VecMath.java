/*
 * Static helpers on plain double arrays treat them as 2D or 3D vectors and points, writing results
 * into caller-supplied arrays instead of allocating, so most methods take the destination first
 * and loop over its length. Plane-indexed accessors map a 3D point onto a 2D working plane and
 * back, and the 2D geometry routines (side tests and line/circle, circle/circle and line/line
 * intersection) work in that plane. The side tests, tolerant equality checks and intersection
 * classification all share the mutable ZERO_TOLERANCE, so changing it shifts every one of them at
 * once.
 */
package obladex.planner;

import java.util.Locale;

//! Purpose: vector, point and other math
public class VecMath {

	/**
	 * Absolute threshold below which a cross product, component difference or discriminant counts
	 * as zero; it is not final, so assigning it changes every tolerance-based method here.
	 */
	public static double ZERO_TOLERANCE = 1e-8;

	private static void validate(double[] v) {
	}

	public static void getXYZ(double[] a, double[] b) {
		a[0] = b[0];
		a[1] = b[1];
		a[2] = b[2];
		validate(a);
	}

	public static void setXYZ(double[] a, double[] b) {
		a[0] = b[0];
		a[1] = b[1];
		a[2] = b[2];
		validate(a);
	}

	/**
	 * Copies the two in-plane components of 3D point b into a and returns the third: plane 0 gives
	 * (x,y) and z, plane 1 gives (z,x) and y, plane 2 gives (y,z) and x, so b = (1,2,3) with plane
	 * 1 sets a = (3,1) and returns 2; other planes throw.
	 */
	public static double getXY_Z(int plane, double[] a, double[] b) {
		if (plane == 0) {
			a[0] = b[0];
			a[1] = b[1];
			return b[2];
		}
		if (plane == 1) {
			a[0] = b[2];
			a[1] = b[0];
			return b[1];
		}
		if (plane == 2) {
			a[0] = b[1];
			a[1] = b[2];
			return b[0];
		}
		throw new IllegalArgumentException("bad plane: " + plane);
	}

	public static double getZ(int plane, double[] b) {
		if (plane == 0)
			return b[2];
		if (plane == 1)
			return b[1];
		if (plane == 2)
			return b[0];
		throw new IllegalArgumentException("bad plane: " + plane);
	}

	public static void getXY(int plane, double[] a, double[] b) {
		if (plane == 0) {
			a[0] = b[0];
			a[1] = b[1];
		}
		else if (plane == 1) {
			a[0] = b[2];
			a[1] = b[0];
		}
		else if (plane == 2) {
			a[0] = b[1];
			a[1] = b[2];
		}
		else
			throw new IllegalArgumentException("bad plane: " + plane);
	}

	/**
	 * Compares exactly, without ZERO_TOLERANCE, the two components lying in the plane, e.g.
	 * indices 0 and 2 for plane 1.
	 */
	public static boolean equalXY(int plane, double[] a, double[] b) {
		if (plane == 0)
			return (a[0] == b[0]) && (a[1] == b[1]);
		if (plane == 1)
			return (a[0] == b[0]) && (a[2] == b[2]);
		if (plane == 2)
			return (a[1] == b[1]) && (a[2] == b[2]);
		throw new IllegalArgumentException("bad plane: " + plane);
	}

	/**
	 * Inverse of getXY: writes the 2D values back into the in-plane components and leaves the
	 * out-of-plane one untouched; for plane 1, b = (3,1) sets a[2] = 3 and a[0] = 1.
	 */
	public static void setXY(int plane, double[] a, double[] b) {
		if (plane == 0) {
			a[0] = b[0];
			a[1] = b[1];
		}
		else if (plane == 1) {
			a[2] = b[0];
			a[0] = b[1];
		}
		else if (plane == 2) {
			a[1] = b[0];
			a[2] = b[1];
		}
		else {
			throw new IllegalArgumentException("bad plane: " + plane);
		}
		validate(a);
	}

	/**
	 * Inverse of getXY_Z, so passing its 2D output and return value rebuilds the original 3D point
	 * in a.
	 */
	public static void setXY_Z(int plane, double[] a, double[] b, double c) {
		if (plane == 0) {
			a[0] = b[0];
			a[1] = b[1];
			a[2] = c;
		}
		else if (plane == 1) {
			a[2] = b[0];
			a[1] = c;
			a[0] = b[1];
		}
		else if (plane == 2) {
			a[0] = c;
			a[1] = b[0];
			a[2] = b[1];
		}
		else {
			throw new IllegalArgumentException("bad plane: " + plane);
		}
		validate(a);
	}

	/**
	 * @param aAnch
	 *            anchor point
	 * @param aDir
	 *            travel direction (normalized)
	 * @param aPoint
	 *            point in question
	 * @return 1 right, 0 on line, -1 left
	 */
	public static int side(double[] aAnch, double[] aDir, double[] aPoint) {
		double x = aPoint[0] - aAnch[0];
		double y = aPoint[1] - aAnch[1];
		// The sign of the cross product of direction and offset picks the side; with anchor (1,1),
		// direction (2,1) and point (3,1.999) the offset is (2,0.999) and p = 2 - 1.998 = 0.002,
		// giving 1, while (3,2.001) gives -1. The direction's length scales p against
		// ZERO_TOLERANCE.
		double p = aDir[1] * x - aDir[0] * y;

		if (p > ZERO_TOLERANCE)
			return 1;
		if (p < -ZERO_TOLERANCE)
			return -1;
		return 0;
	}

	/**
	 * @param aVec0
	 *            vector (x0,y0)
	 * @param aVec1
	 *            vector (x1,y1)
	 * @return 1 if (x0,y0) is left of (x1,y1), 0 is on line and -1 is right
	 */
	public static int side(double[] aVec0, double[] aVec1) {
		// For aVec0 = (0,1) and aVec1 = (1,0), p = 1, so 1 is returned; swapping the arguments
		// flips the sign.
		double p = aVec0[1] * aVec1[0] - aVec0[0] * aVec1[1];
		if (p > ZERO_TOLERANCE)
			return 1;
		if (p < -ZERO_TOLERANCE)
			return -1;
		return 0;
	}

	public static double[] zero(double[] aTemplate) {
		return new double[aTemplate.length];
	}

	public static double[] copy(double[] aTemplate) {
		double[] clone = new double[aTemplate.length];
		System.arraycopy(aTemplate, 0, clone, 0, aTemplate.length);
		validate(clone);
		return clone;
	}

	/**
	 * Always returns a new array, so passing an existing array yields an independent copy.
	 */
	public static double[] vec(double... aTemplate) {
		validate(aTemplate);
		return copy(aTemplate);
	}

	public static double[] vec(int aLength) {
		return new double[aLength];
	}

	/**
	 * Rotates right (x,y) == (1,0) to (0,-1) to (-1,0)
	 */
	public static void flipr(double[] a, double[] b) {
		// x is saved before a[0] is overwritten so a and b may be the same array; only indices 0
		// and 1 change.
		double x = b[0];
		a[0] = b[1];
		a[1] = -x;
		validate(a);
	}

	/**
	 * Rotates left (x,y) == (1,0) to (0,1) to (-1,0) etc
	 */
	public static void flipl(double[] a, double[] b) {
		double x = b[0];
		a[0] = -b[1];
		a[1] = x;
		validate(a);
	}

	public static void flip(double[] a) {
		a[0] = -a[0];
		a[1] = -a[1];
		validate(a);
	}

	/**
	 * Rotates a in place by pi/2, to the right if aRight is set, otherwise to the left
	 */
	public static void fliplr(double[] a, boolean aRight) {
		double x = a[0];
		double y = a[1];
		if (aRight) {
			a[0] = y;
			a[1] = -x;
		}
		else {
			a[0] = -y;
			a[1] = x;
		}
		validate(a);
	}

	public static void set(double[] a, int offset, double[] b, int offsetb, int length) {
		System.arraycopy(b, offsetb, a, offset, length);
		validate(a);
	}

	public static void set(double[] a, double[] b) {
		// Copies as many leading components as the shorter array holds, so a 2D b leaves a[2] of a
		// 3D a unchanged.
		System.arraycopy(b, 0, a, 0, b.length < a.length ? b.length : a.length);
		validate(a);
	}

	public static void set(double[] a, double b) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] = b;
		}
		validate(a);
	}

	public static boolean isEqual(double[] aTemplate, double[] b) {
		// Loops over aTemplate's length, so b must be at least as long; each component may differ
		// by up to ZERO_TOLERANCE either way.
		int j = aTemplate.length;
		for (int i = 0; i < j; i++) {
			double d = aTemplate[i] - b[i];
			if (d > ZERO_TOLERANCE || d < -ZERO_TOLERANCE)
				return false;
		}
		return true;
	}

	public static boolean isNull(double[] aTemplate) {
		for (double d : aTemplate) {
			if (d > ZERO_TOLERANCE || d < -ZERO_TOLERANCE)
				return false;
		}
		return true;
	}

	/**
	 * The destination's length sets how many components are processed here and in add, scale and
	 * addscale, so inputs must be at least as long and a 2D destination uses only the first two
	 * components of 3D inputs.
	 */
	public static void sub(double[] a, double[] b, double[] c) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] = b[i] - c[i];
		}
		validate(a);
	}

	public static void sub(double[] a, double[] b) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] -= b[i];
		}
		validate(a);
	}

	public static void sub(double[] a, double b) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] -= b;
		}
		validate(a);
	}

	public static void add(double[] a, double[] b, double[] c) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] = b[i] + c[i];
		}
		validate(a);
	}

	public static void add(double[] a, double[] b) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] += b[i];
		}
		validate(a);
	}

	public static void add(double[] a, double b) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] += b;
		}
		validate(a);
	}

	public static void scale(double[] aTemplate, double b) {
		int j = aTemplate.length;
		for (int i = 0; i < j; i++) {
			aTemplate[i] *= b;
		}
		validate(aTemplate);
	}

	/**
	 * a = b + c*d
	 */
	public static void addscale(double[] a, double[] b, double[] c, double d) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] = b[i] + c[i] * d;
		}
		validate(a);
	}

	/**
	 * a = b*c
	 */
	public static void scale(double[] a, double[] b, double c) {
		int j = a.length;
		for (int i = 0; i < j; i++) {
			a[i] = b[i] * c;
		}
		validate(a);
	}

	/**
	 * Math.hypot avoids overflow and underflow in the intermediate squares for two components;
	 * longer arrays sum squares directly and return an infinite component as it stands.
	 */
	public static double length(double[] aTemplate) {
		double sum = 0.0d;
		int j = aTemplate.length;
		if (j == 2) {
			return Math.hypot(aTemplate[0], aTemplate[1]);
		}
		for (int i = 0; i < j; i++) {
			double d = aTemplate[i];
			if (Double.isInfinite(d))
				return d;
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	public static double lengthsq(double[] aTemplate) {
		double sum = 0.0d;
		for (double d : aTemplate) {
			sum += d * d;
		}
		return sum;
	}

	public static double distance(double[] aTemplate, double[] b) {
		double sum = 0.0d;
		int j = aTemplate.length;
		for (int i = 0; i < j; i++) {
			double d = aTemplate[i] - b[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	/**
	 * Uses only the first aLength components, so 3D points can be compared by their 2D part with
	 * aLength = 2.
	 */
	public static double distance(double[] aTemplate, double[] b, int aLength) {
		double sum = 0.0d;
		for (int i = 0; i < aLength; i++) {
			double d = aTemplate[i] - b[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	public static double distancesq(double[] aTemplate, double[] b) {
		double sum = 0.0d;
		int j = aTemplate.length;
		for (int i = 0; i < j; i++) {
			double d = aTemplate[i] - b[i];
			sum += d * d;
		}
		return sum;
	}

	public static double dot(double[] aTemplate, double[] b) {
		double sum = 0.0d;
		int j = aTemplate.length;
		for (int i = 0; i < j; i++) {
			sum += aTemplate[i] * b[i];
		}
		return sum;
	}

	/**
	 * scalar product of two vec
	 */
	public static double dot2(double[] aTemplate, double[] b) {
		return aTemplate[0] * b[0] + aTemplate[1] * b[1];
	}

	/**
	 * scalar product of aTemplate and b rotated by pi/2
	 */
	public static double dot2perp(double[] aTemplate, double[] b) {
		// The 2D cross product, positive when b is counterclockwise from aTemplate;
		// lineLineIntersection solves for its line parameter with it.
		return aTemplate[0] * b[1] - aTemplate[1] * b[0];
	}

	public static double maxabs(double[] aTemplate) {
		double max = Math.abs(aTemplate[0]);
		int j = aTemplate.length;
		for (int i = 1; i < j; i++) {
			double d = Math.abs(aTemplate[i]);
			max = max > d ? max : d;
		}
		return max;
	}

	/**
	 * line circle intersection, 2dimensional!
	 *
	 * @param aIsect
	 *            result 2dim vec aIsect[0-1], if there is an intersection
	 * @param aLineAnch
	 *            line anchor aAnchor[0-1]
	 * @param aLineDirNorm
	 *            normalized line direction aDir[0-1], must be normalized!
	 * @param aCircCenter
	 *            circle center aAryC1[0-1]
	 * @param aCircRadius
	 *            radius
	 * @param aCircC1
	 *            vec used for calculations (temp)
	 * @return 0 no intersection, 1 tangential, 2 two intersection points
	 */
	public static int lineCircleIntersection(double[][] aIsect, double[] aLineAnch, double[] aLineDirNorm, double[] aCircCenter, double aCircRadius, double[] aCircC1)
	{
		// aCircC1 receives anchor minus center; a 2D temp keeps the computation in 2D because sub
		// follows the destination's length.
		sub(aCircC1, aLineAnch, aCircCenter);

		double c = lengthsq(aCircC1) - aCircRadius * aCircRadius;

		double d = dot(aLineDirNorm, aCircC1);
		// With a unit direction, points anchor + t*dir on the circle satisfy t^2 + 2dt + c = 0, so
		// t = -d ± sqrt(arg); in main, anchor (1,2), direction (2,1)/√5, center (1,1), radius 2
		// give c = -3, d ≈ 0.447, arg ≈ 3.2, t ≈ -2.236 or 1.342.
		double arg = d * d - c;
		if (arg > ZERO_TOLERANCE) {
			arg = Math.sqrt(arg);
			// aIsect[0] receives the point with the smaller line parameter.
			addscale(aIsect[0], aLineAnch, aLineDirNorm, -d - arg);
			addscale(aIsect[1], aLineAnch, aLineDirNorm, -d + arg);
			return 2;
		}
		else if (arg < -ZERO_TOLERANCE) {
			return 0;
		}
		else {
			// A discriminant within ZERO_TOLERANCE of zero writes only aIsect[0]; aIsect[1] keeps
			// its old contents.
			addscale(aIsect[0], aLineAnch, aLineDirNorm, -d);
			return 1;
		}
	}

	/**
	 * Returns -1 for coincident circles, 0 for none, 1 for touching and 2 for crossing points in
	 * aRes[0] and aRes[1]; aC1 to aC3 are scratch, with aC2 holding center2 minus center1.
	 */
	public static int circleCircleIntersection(double[][] aRes, double[] aCircCenter1, double aCircRadius1, double[] aCircCenter2, double aCircRadius2, double[] aC1,
			double[] aC2, double[] aC3) {

		sub(aC2, aCircCenter2, aCircCenter1);

		double d = lengthsq(aC2);

		double rdiff = aCircRadius1 - aCircRadius2;

		if (d < ZERO_TOLERANCE && Math.abs(rdiff) < ZERO_TOLERANCE) // normalplane coincident -> infinite solutions
			return -1;

		if (d < rdiff * rdiff) // circles in one another
			return 0;

		double rsum = aCircRadius1 + aCircRadius2;
		if (d > rsum * rsum) // outside
			return 0;

		// Since d is the squared center distance and these comparisons use no tolerance, the
		// touching branches run only when d equals rsum^2 or rdiff^2 exactly.
		if (d < rsum * rsum)
			if (rdiff * rdiff < d) { // basic case

				double e = 1 / d;
				// l is the fraction along aC2 where the common chord crosses the center line;
				// centers (1,1) and (4,2) with radii 2 and 3 give d = 10, l = 0.5*(-5*0.1 + 1) =
				// 0.25, so aC1 = (1.75,1.25).
				double l = 0.5d * ((aCircRadius1 * aCircRadius1 - aCircRadius2 * aCircRadius2) * e + 1);
				addscale(aC1, aCircCenter1, aC2, l);

				double s = aCircRadius1 * aCircRadius1 * e - l * l; // const sqrt(a*a*e - b*b) = sqrt(a*a - b*d)/sqrt(d)
				if (s < 0d)
					s = 0d;
				s = Math.sqrt(s);

				// aC3 is aC2 rotated right, of length sqrt(d), which turns s (here sqrt(0.3375) ≈
				// 0.581) into the half-chord; the example yields about (1.169,2.993) and
				// (2.331,-0.493).
				flipr(aC3, aC2);
				addscale(aRes[0], aC1, aC3, -s);
				addscale(aRes[1], aC1, aC3, s);

				return 2;
			}
			else { // different radiusses and one in another
				// Scaling aC2 by r1/rdiff moves a distance r1 from center1, toward center2 when r1
				// > r2 and away from it otherwise.
				if (rdiff < 0) {
					addscale(aRes[0], aCircCenter1, aC2, aCircRadius1 / rdiff);
				}
				else {
					addscale(aRes[0], aCircCenter1, aC2, aCircRadius1 / rdiff);
				}
				return 1;
			}
		else {
			// Touching from outside, the point lies the fraction r1/(r1+r2) of the way from
			// center1 to center2.
			addscale(aRes[0], aCircCenter1, aC2, aCircRadius1 / rsum);
			return 1;
		}
	}

	/**
	 * Solves anchor1 + t*dir1 = anchor2 + s*dir2 by crossing with dir2, giving t = (offset x
	 * dir2)/(dir1 x dir2); false only when the directions' cross product is exactly zero.
	 */
	public static boolean lineLineIntersection(double aRes[], double[] aLineAnch1, double[] aLineDir1, double[] aLineAnch2, double aLineDir2[]) {
		double aTemp0[] = new double[2];
		double e;
		sub(aTemp0, aLineAnch2, aLineAnch1);
		e = dot2perp(aLineDir1, aLineDir2);
		if (e != 0) {
			e = 1 / e;
			double dir1perp2 = dot2perp(aTemp0, aLineDir1);
			// Anchors (0,0) and (2,-1) with directions (1,0) and (0,1) give e = 1 and p1 = 2, so
			// aRes = (2,0).
			double p1 = dot2perp(aTemp0, aLineDir2) * e;
			double p2 = dir1perp2 * e; // -dir0perp1*e
			addscale(aRes, aLineAnch1, aLineDir1, p1);

			return true;
		}
		else { // parallel lines
			return false;
		}
	}

	/**
	 * find the index of the coord closest to aOrigin among the first aOriglen coords, -1 if there are none
	 */
	public static int findclosest(double[] aOrigin, double[][] aCoords, int aOriglen) {
		if (aOriglen == 0)
			return -1;
		if (aOriglen == 1)
			return 0;
		double dist = distancesq(aOrigin, aCoords[0]);
		int ret = 0;
		// Strict less-than keeps the lowest index among equally close coordinates.
		for (int i = 1; i < aOriglen; i++) {
			double d = distancesq(aOrigin, aCoords[i]);
			if (d < dist) {
				dist = d;
				ret = i;
			}
		}
		return ret;
	}

	public static void main(String[] args) {
		double res[][] = { vec(2), vec(2) };
		double vec0[] = { 1, 1 };
		double vec1[] = { 2, 1 };
		double anchor1[] = { 1, 2 };
		double anchor0[] = { 4, 2 };

		double temp[] = { 0, 0 };
		double temp1[] = { 0, 0 };
		double temp2[] = { 0, 0 };
		double temp3[] = { 0, 0 };

		// vec1 is normalized because lineCircleIntersection needs a unit direction; the printed
		// residuals should be near zero.
		scale(vec1, 1 / length(vec1));

		System.out.println(circleCircleIntersection(res, vec0, 2, anchor0, 3, temp1, temp2, temp));
		sub(temp1, res[0], vec0);
		System.out.println(length(temp1) - 2);
		sub(temp1, res[1], anchor0);
		System.out.println(length(temp1) - 3);

		System.out.println(res[0][0] + " " + res[0][1]);
		System.out.println(res[1][0] + " " + res[1][1]);

		System.out.println(lineCircleIntersection(res, anchor1, vec1, vec0, 2, temp3));
		sub(temp1, res[0], vec0);
		System.out.println(length(temp1) - 2);
		sub(temp1, res[1], vec0);
		System.out.println(length(temp1) - 2);

		System.out.println(res[0][0] + " " + res[0][1]);
		System.out.println(res[1][0] + " " + res[1][1]);

		double aPoint0[] = { 1, 1 };
		double aPoint1[] = { 2, 1 };
		double aPoint2[] = { 3, 1.999 };
		double aPoint3[] = { 3, 2.001 };
		double aPoint4[] = { 3, 2.0 };

		System.out.println(side(aPoint0, aPoint1, aPoint2));
		System.out.println(side(aPoint0, aPoint1, aPoint3));
		System.out.println(side(aPoint0, aPoint1, aPoint4));
	}

	public static String toString(double[] aTemplate) {
		return toString(aTemplate, "%6.3f");
	}

	public static String toString(double[] aTemplate, String aFmt) {
		String ret = "";
		for (int i = 0; i < aTemplate.length; i++) {
			// Locale.US keeps a dot as decimal separator whatever the default locale; {1, 2.5}
			// becomes "[ 1.000,  2.500]".
			ret = (i > 0 ? ret + ", " : "") + String.format(Locale.US, aFmt, aTemplate[i]);
		}
		return "[" + ret + "]";
	}

}
