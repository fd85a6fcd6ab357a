package obladex.planner;

import obladex.gcode.MachState;

/**
 * The display planner under the name MachController gives it: a QuinticToolPathPlanner. Its
 * limits come through setParameters and setScalers, as for every planner, not from the state.
 */
public class ToolPathPlanner extends QuinticToolPathPlanner
{
    public ToolPathPlanner(String id, int numberOfMotors, MachState state, MovePipeline target)
    {
        super(id, numberOfMotors, target, null);
    }
}
