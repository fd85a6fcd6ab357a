/*
 * Stores doubles in an array that starts with 1024 slots and doubles in length whenever it is
 * full.
 */
package obladex.planner;

/**
 * A growable list of doubles to plot.
 */
public class PlotDataDouble
{
    private double[] m_Values = new double[1024];
    private int m_Size;

    public void add(double value)
    {
        // A full array is copied into one twice as long, so the 1025th value moves everything into
        // 2048 slots.
        if (m_Size == m_Values.length)
        {
            double[] values = new double[2 * m_Size];
            System.arraycopy(m_Values, 0, values, 0, m_Size);
            m_Values = values;
        }
        m_Values[m_Size++] = value;
    }

    public int size()
    {
        return m_Size;
    }

    public double get(int index)
    {
        return m_Values[index];
    }
}
