/*
 * Holds one point of a planned path tied to its machine-code line, with position, speed limits,
 * tightness and optional arc data, and links into a doubly linked list through m_Prev and m_Next.
 * Each instance draws an id from a static counter. toString renders the fields as labelled text,
 * and a string constructor reads labelled text back by locating each label among split tokens.
 */
package obladex.planner;

import obladex.gcode.Machcode;

import java.io.Serializable;

public class Waypoint implements Serializable {

	Machcode m_Machcode; // a reference to the corresponding gcode line

	int m_GeneratedDataSize;

	/**
	 * Incremented by every constructor, including the string-parsing one, whose parsed id then
	 * replaces the drawn one.
	 */
	private static int m_IdCounter = 0;

	int m_Id = m_IdCounter++;
	Waypoint m_Prev, m_Next;

	double[] m_Position; // position data

	double m_Tightness; // tightness (derived from max angle between line and arc at that point)

	double m_Speed; // scheduled final speed
	double m_DemandSpeed; // debug or demand speed from f value
	double m_MaxSpeed; // maximum speed, as an attribute of a line/arc-section

	Quintics m_Quintics;

	double[] pa = new double[6];
	boolean pa_set = false;
	double[] pb = new double[6];
	boolean pb_set = false;

	int m_PlanCntr; // for sanity check

	// arc data
	int m_ArcPlane;
	boolean m_Clockwise;
	double[] m_Center;

	/**
	 * Formats with %f in the default locale, e.g. {1,2} as "[1.000000 2.000000]".
	 */
	private static String toString(double[] a) {
		if (a == null) {
			return "null";
		}
		String s = "";
		for (double v : a) {
			s += String.format(" %f", v);
		}
		return "[" + s.trim() + "]";
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Waypoint ");
		buf.append(String.format("m_Id %d ", m_Id));
		buf.append(String.format("prev %d ", (m_Prev != null ? m_Prev.m_Id : -1)));
		buf.append(String.format("next %d ", (m_Next != null ? m_Next.m_Id : -1)));
		buf.append(String.format("m_Position %s  ", toString(m_Position)));

		if (m_Center != null) {
			buf.append(String.format("plane %d  ", m_ArcPlane));
			buf.append(String.format("center %s %s ", toString(m_Center), m_Clockwise ? "cw" : "ccw"));
		}

		buf.append(String.format("m_Speed %1.1f ", m_Speed));
		buf.append(String.format("m_DemandSpeed %1.1f ", m_DemandSpeed));
		buf.append(String.format("m_MaxSpeed %1.1f ", m_MaxSpeed));
		buf.append(String.format("m_Tightness %1.1f ", m_Tightness));
		return buf.toString();
	}

	/**
	 * Builds a non-arc waypoint, so m_Center stays null and toString omits plane and center.
	 */
	Waypoint(Machcode aMachcode, double aDemandSpeed, double aMaxSpeed, double aTightness, double ... aPos) {
		this(aMachcode, aDemandSpeed, aMaxSpeed, aTightness, false, 0, null, aPos);
	}

	Waypoint(Machcode aMachcode, double aDemandSpeed, double aMaxSpeed, double aTightness, boolean aClockwise, int aPlane, double[] aArcCenter,
			double ... aPos) {

		m_Machcode = aMachcode;

		m_MaxSpeed = aMaxSpeed;

		m_DemandSpeed = aDemandSpeed;
		m_Speed = aDemandSpeed;

		m_Tightness = aTightness;

		// At least three components are allocated so 3D helpers can index shorter positions, whose
		// missing components stay zero.
		m_Position = new double[aPos.length > 3 ? aPos.length : 3];

		System.arraycopy(aPos, 0, m_Position, 0, aPos.length);
		// pa and pb hold six elements, so a position longer than six throws here.
		System.arraycopy(aPos, 0, pa, 0, aPos.length);
		System.arraycopy(aPos, 0, pb, 0, aPos.length);

		if (aArcCenter != null) {
			m_Center = new double[aArcCenter.length];
			System.arraycopy(aArcCenter, 0, m_Center, 0, aArcCenter.length);
			m_ArcPlane = aPlane;
			m_Clockwise = aClockwise;
		}
	}

	/**
	 * Links both directions and returns the new node so calls can be chained along the path.
	 */
	Waypoint addWaypoint(Waypoint next) {
		m_Next = next;
		m_Next.m_Prev = this;
		return m_Next;
	}

	private static double parseDouble(final String x) {
		return Double.parseDouble(x);
	}

	// index of the first non-empty token after key, -1 if key is missing
	private static int find(String[] a, String key) {
		for (int i = 0; i < a.length; i++) {
			// Matches whole tokens, so "m_Speed" does not match "m_DemandSpeed"; the loop then
			// skips empty tokens left by the split.
			if (a[i].equals(key)) {
				i++;
				while (a[i].isEmpty()) {
					i++;
				}
				return i;
			}
		}
		return -1;
	}

	public Waypoint(final String aString) {
		// Splitting on spaces and brackets turns "m_Position [1.0 2.0 3.0]" into m_Position, "",
		// 1.0, 2.0, 3.0.
		String[] t = aString.split(" |\\[|\\]");
		int i = find(t, "m_Id");
		m_Id = Integer.parseInt(t[i]);
		// Every label must be present; a missing one makes find return -1 and the lookup throws.
		m_MaxSpeed = parseDouble(t[find(t, "m_MaxSpeed")]);
		m_DemandSpeed = parseDouble(t[find(t, "m_DemandSpeed")]);
		m_Speed = parseDouble(t[find(t, "m_Speed")]);
		m_Tightness = parseDouble(t[find(t, "m_Tightness")]);
		int j = find(t, "m_Position");
		m_Position = new double[] { parseDouble(t[j++]), parseDouble(t[j++]), parseDouble(t[j++]) };
		j = find(t, "pa");
		pa = new double[] { parseDouble(t[j++]), parseDouble(t[j++]), parseDouble(t[j++]) };
		j = find(t, "pb");
		pb = new double[] { parseDouble(t[j++]), parseDouble(t[j++]), parseDouble(t[j++]) };
	}

}
