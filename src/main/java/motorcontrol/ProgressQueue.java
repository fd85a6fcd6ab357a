package motorcontrol;

import java.util.ArrayDeque;

/**
 * Carries the positions the motors are sent from the planner thread to the display, which drains
 * it on its timer. While the display does not drain it, the oldest entries are dropped.
 */
public class ProgressQueue
{
	private static final int CAPACITY = 100000;

	private final ArrayDeque<double[]> m_Queue = new ArrayDeque<>();

	/**
	 * Appends a copy of position with its tool-on flag (1 or 0). The tool size is not kept: the
	 * display works out the diameter itself.
	 */
	public synchronized void put(int toolOn, double toolSize, double[] position)
	{
		if (m_Queue.size() >= CAPACITY)
		{
			m_Queue.poll();
		}
		double[] entry = new double[position.length + 1];
		entry[0] = toolOn;
		System.arraycopy(position, 0, entry, 1, position.length);
		m_Queue.add(entry);
	}

	/**
	 * Takes the oldest entry: copies its position into position and returns its tool-on flag,
	 * or returns -1 when the queue is empty.
	 */
	public synchronized int get(double[] position)
	{
		double[] entry = m_Queue.poll();
		if (entry == null)
		{
			return -1;
		}
		System.arraycopy(entry, 1, position, 0, Math.min(position.length, entry.length - 1));
		return (int) entry[0];
	}
}
