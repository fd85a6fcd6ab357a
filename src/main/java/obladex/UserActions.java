package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;

import obladex.gcode.MachState;

import java.util.LinkedHashMap;
import java.util.Map;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

/**
 * The named machine actions. Buttons, keys, the joystick and the pendants all trigger them; the
 * ShortcutManager finds them by name.
 */
public class UserActions
{
    /**
     * One named action. A click runs its press half; a held button, key or pendant button runs
     * the press half when it goes down and the release half when it comes up. A refused action
     * shows its reason in the status bar.
     */
    public abstract class Action implements ActionListener
    {
        Action(String name)
        {
            m_ActionsByName.put(name, this);
        }

        public void onAction()
        {
            callOnPressed(null);
        }

        public void callOnPressed(Button b)
        {
            try
            {
                pressed();
            }
            catch (IllegalArgumentException | InvalidValueException ex)
            {
                Main.m_MainWindow.setButtonErrorAndBeep(ex.getMessage());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + ex.getClass().getSimpleName() + " press F12 for console");
            }
        }

        public void callOnReleased(Button b)
        {
            try
            {
                released();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        abstract void pressed() throws Exception;

        void released() throws Exception
        {
        }
    }

    /**
     * Jogs one axis while held. In MANUAL jog mode only the handwheels jog.
     */
    private class JogAction extends Action
    {
        private final int m_Axis;
        private final boolean m_Positive;
        private boolean m_Jogging;

        JogAction(String name, int axis, boolean positive)
        {
            super(name);
            m_Axis = axis;
            m_Positive = positive;
        }

        void pressed() throws Exception
        {
            if (!m_Main.checkConnected())
                return;
            if (machState().getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual)
                throw new IllegalArgumentException("In MANUAL mode use the handwheels to 'jog' the axis");
            m_Jogging = controller().startJog(m_Axis, m_Positive);
        }

        void released() throws Exception
        {
            if (m_Jogging)
            {
                m_Jogging = false;
                controller().stopJog(m_Axis);
            }
        }
    }

    private final Map<String, Action> m_ActionsByName = new LinkedHashMap<>();
    private final Main m_Main;
    private boolean m_AutoRun;

    public final Action m_Action_RUN = new Action("RUN")
    {
        void pressed()
        {
            controller().startCycle(true);
        }
    };

    /**
     * Switches auto-run on or off. While it is on, a program that has run to its end is rewound,
     * and Main starts it again; HOLD and STOP switch it off.
     */
    public final Action m_Action_AUTO_RUN = new Action("AUTO RUN")
    {
        void pressed()
        {
            if (m_AutoRun)
            {
                stopAutoRun();
                return;
            }
            if (!m_Main.checkConnected())
                return;
            m_AutoRun = true;
            m_Main.startAutoRun();
            Main.m_MainWindow.setButtonErrorNoBeep("Auto run ON");
        }
    };

    public final Action m_Action_HOLD = new Action("HOLD")
    {
        void pressed()
        {
            stopAutoRun();
            controller().pauseCycle();
        }
    };

    public final Action m_Action_STOP = new Action("STOP")
    {
        void pressed()
        {
            stopAutoRun();
            controller().stopCycle();
            controller().stopEverything();
        }
    };

    public final Action m_Action_STEP = new Action("STEP")
    {
        void pressed()
        {
            controller().setSingleStepMode(!controller().getSingleStepMode());
        }
    };

    public final Action m_Action_REVERSE = new Action("REVERSE")
    {
        void pressed()
        {
            controller().setRunReverse(!controller().getRunReverse());
        }
    };

    public final Action m_Action_JOG_X_PLUS = new JogAction("JOG X+", 0, true);
    public final Action m_Action_JOG_X_MINUS = new JogAction("JOG X-", 0, false);
    public final Action m_Action_JOG_Y_PLUS = new JogAction("JOG Y+", 1, true);
    public final Action m_Action_JOG_Y_MINUS = new JogAction("JOG Y-", 1, false);
    public final Action m_Action_JOG_Z_PLUS = new JogAction("JOG Z+", 2, true);
    public final Action m_Action_JOG_Z_MINUS = new JogAction("JOG Z-", 2, false);
    public final Action m_Action_JOG_A_PLUS = new JogAction("JOG A+", 3, true);
    public final Action m_Action_JOG_A_MINUS = new JogAction("JOG A-", 3, false);

    public final Action m_Action_SPINDLE_PLUS = new Action("SPINDLE+")
    {
        void pressed()
        {
            stepSpindleSpeed(1);
        }
    };

    public final Action m_Action_SPINDLE_MINUS = new Action("SPINDLE-")
    {
        void pressed()
        {
            stepSpindleSpeed(-1);
        }
    };

    public final Action m_Action_OVERRIDE_PLUS = new Action("FEED OVERRIDE+")
    {
        void pressed()
        {
            stepFeedOverride(1);
        }
    };

    public final Action m_Action_OVERRIDE_MINUS = new Action("FEED OVERRIDE-")
    {
        void pressed()
        {
            stepFeedOverride(-1);
        }
    };

    public UserActions(Main main)
    {
        m_Main = main;
        // Rewinds a program that auto-run took to its end, so Main's auto-run starts it again.
        main.addChangeListener(x -> {
            MachController mc = controller();
            if (m_AutoRun && mc.machiningIsAtEnd() && mc.getMachiningState() == MachiningState.PAUSED)
                mc.stopCycle();
        });
    }

    /**
     * Returns the action of that name, or null.
     */
    Action getAction(String name)
    {
        return m_ActionsByName.get(name);
    }

    /**
     * Returns the names of all actions in their fixed order.
     */
    Iterable<String> getActionNames()
    {
        return m_ActionsByName.keySet();
    }

    private MachController controller()
    {
        return m_Main.m_MachController;
    }

    private MachState machState()
    {
        return m_Main.m_MachController.getMachState();
    }

    private void stopAutoRun()
    {
        if (m_AutoRun)
        {
            m_AutoRun = false;
            m_Main.stopAutoRun();
            Main.m_MainWindow.setButtonErrorNoBeep("Auto run OFF");
        }
    }

    /**
     * Steps the spindle override speed by the spindle speed step (SPINDLE_SPEED_STEP) within the spindle speed
     * range and turns the override on. It starts from the programmed speed.
     */
    private void stepSpindleSpeed(int direction)
    {
        MachState s = machState();
        double speed = s.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON) ? s.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED) : s.getParamDouble(MachParam.SPINDLE_SPEED);
        speed += direction * s.getParamDouble(MachParam.SPINDLE_SPEED_STEP);
        speed = Math.max(s.getParamDouble(MachParam.SPINDLE_SPEED_MIN), Math.min(s.getParamDouble(MachParam.SPINDLE_SPEED_MAX), speed));
        s.setParam(MachParam.SPINDLE_OVERRIDE_SPEED, speed);
        s.setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
    }

    /**
     * Steps the feed override factor by 0.1, never below 0.1, and turns the override on. It
     * starts from 1.0 when the override is off.
     */
    private void stepFeedOverride(int direction)
    {
        MachState s = machState();
        double factor = s.getParamBoolean(MachParam.FEED_OVERRIDE_ON) ? s.getParamDouble(MachParam.FEED_OVERRIDE) : 1.0;
        factor = Math.max(0.1, Math.round(factor * 10 + direction) / 10.0);
        s.setParam(MachParam.FEED_OVERRIDE, factor);
        s.setParam(MachParam.FEED_OVERRIDE_ON, true);
    }
}
