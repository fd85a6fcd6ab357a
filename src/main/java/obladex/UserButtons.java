package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Widget;

import java.io.File;

/**
 * The user function buttons F1..F8. Each runs the G-code file stored in parameter 15310+n-1; a
 * long press on a button chooses that file. The keys F1..F8 run them too.
 */
public class UserButtons
{
    private static final int LONG_PRESS_MS = 1000;

    /**
     * A click runs the function; holding the button for LONG_PRESS_MS opens the file chooser
     * instead. m_LongPress stays set until the next press, so the click that ends a long press
     * does not run the function.
     */
    private static class FunctionButton implements Button.ButtonListener, ActionListener
    {
        private final int m_Fn;
        private boolean m_Held;
        private boolean m_LongPress;

        FunctionButton(int fn)
        {
            m_Fn = fn;
        }

        public void buttonPressed(Button b)
        {
            m_Held = true;
            m_LongPress = false;
            UWKit.scheduleInEDT(LONG_PRESS_MS, 0, () -> {
                if (m_Held)
                {
                    m_LongPress = true;
                    chooseFile(m_Fn);
                }
            });
        }

        public void buttonReleased(Button b)
        {
            m_Held = false;
        }

        public void onAction()
        {
            if (!m_LongPress)
                run(m_Fn);
        }
    }

    /**
     * Creates the button of user function F(index+1).
     */
    public static Widget createButton(int index)
    {
        Button button = UWKit.newButton("push", "F" + (index + 1));
        FunctionButton listener = new FunctionButton(index + 1);
        button.addButtonListener(listener);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Runs the user function when the shortcut is one of the keys F1..F8 going down. Returns
     * true when the shortcut is such a key, so it goes no further.
     */
    public static boolean executeUserButtonFromKey(boolean pressed, String shortcut)
    {
        for (int fn = 1; fn <= 8; fn++)
        {
            if (shortcut.equals("F" + fn))
            {
                if (pressed)
                    run(fn);
                return true;
            }
        }
        return false;
    }

    private static void chooseFile(int fn)
    {
        UWKit.showFileDialog(Main.m_Main.m_MachController.getMachState().getParamString(15301), false, path -> {
            if (path != null)
                Main.m_Main.m_MachController.getMachState().setParam(15310 + fn - 1, path);
        });
    }

    private static void run(int fn)
    {
        String path = Main.m_Main.m_MachController.getMachState().getParamString(15310 + fn - 1);
        if (path == null || path.isEmpty())
            Main.m_MainWindow.setButtonErrorAndBeep("User function F" + fn + " not set, press long to set");
        else if (!new File(path).exists())
            Main.m_MainWindow.setButtonErrorAndBeep("File '" + path + "' not found");
        else
            Main.m_MainWindow.execute(new File(path), null);
    }
}
