package obladex;

import com.obladex.gcode.MachParam;

import obladex.gcode.MachState;
import obladex.pendant.Pendant;

import motorcontrol.MachiningState;

/**
 * The built-in functions of the pendant buttons. A pendant button runs its function here when
 * no shortcut claims its name ("MPG ..." and, with Fn held, "FN MPG ...").
 */
public class PendantActions
{
    /**
     * Runs the function of the pressed pendant button; buttons without one do nothing.
     */
    public static void perform(Pendant pendant, String name)
    {
        UserActions actions = Main.m_Main.m_Actions;
        MachState s = Main.m_Main.m_MachController.getMachState();
        switch (name)
        {
            case "MPG STOP" -> actions.m_Action_STOP.onAction();
            case "MPG START/PAUSE" -> (MachiningState.isRunState(s.getMachiningState()) ? actions.m_Action_HOLD : actions.m_Action_RUN).onAction();
            case "MPG FEED+" -> actions.m_Action_OVERRIDE_PLUS.onAction();
            case "MPG FEED-" -> actions.m_Action_OVERRIDE_MINUS.onAction();
            case "MPG SPINDLE+" -> actions.m_Action_SPINDLE_PLUS.onAction();
            case "MPG SPINDLE-" -> actions.m_Action_SPINDLE_MINUS.onAction();
            case "MPG S-ON/OFF" -> s.setParam(MachParam.SPINDLE_ON, !s.getParamBoolean(MachParam.SPINDLE_ON));
            case "MPG SAFE-Z" -> Main.m_MainWindow.gotoSafeZ();
            case "MPG W-HOME" -> Main.m_MainWindow.gotoXYOrigin();
            case "MPG M-HOME" -> pendant.onMpgHome(false);
            case "FN MPG M-HOME" -> pendant.onMpgHome(true);
            case "MPG PROBE-Z" -> pendant.onMpgProbeZ(false);
            case "FN MPG PROBE-Z" -> pendant.onMpgProbeZ(true);
            case "MPG STEP+" -> pendant.onMpgNextStepMultiplier();
            case "FN MPG STEP+" -> pendant.onMpgResetStepMultiplier();
            case "MPG ZERO" -> pendant.onMpgZERO();
            case "MPG EDGE" -> pendant.onMpgEdge();
            case "MPG PROBE ORIGIN" -> pendant.onMpgProbeOrigin();
            case "MPG TOOL" -> pendant.onMpgNextTool(false);
            case "FN MPG TOOL" -> pendant.onMpgNextTool(true);
            default -> { }
        }
    }
}
