package obladex.planner;

/**
 * The sink a planner feeds: one axis-space position per planner cycle.
 */
public interface MovePipeline
{
    /**
     * Takes the next planned position. machCode is the segment it belongs to, null while the
     * planner ramps down to a stop. The caller reuses move, so a sink that keeps it must copy it.
     */
    public void queueMove(Object machCode, double[] move) throws InterruptedException;

    /**
     * Returns once everything queued has been consumed.
     */
    public void flush() throws InterruptedException;
}
