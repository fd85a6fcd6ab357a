package obladex;

import purejavahidapi.HidDevice;
import purejavahidapi.InputReportListener;

/**
 * Decodes the input reports of the 0810:0005 game pad. Report bytes: 3 = stick X (0 left, 128
 * centre, 255 right), 4 = stick Y (0 up, 255 down), bits 4..7 of byte 5 = buttons 1..4, bits
 * 0..7 of byte 6 = buttons 5..12. Buttons 1..10 and the stick directions go to the listener;
 * buttons 11 and 12 (the stick presses) toggle the shift lock.
 */
public class Joystick implements InputReportListener
{
    private static final int STICK_THRESHOLD = 64;
    private static final int STICK_LEFT = 32;

    private volatile JoystickListener m_Listener;
    private volatile boolean m_ShiftLock;
    private int m_Buttons;
    // bit d set while stick direction STICK_LEFT+d is deflected
    private int m_StickDirections;
    private int m_X;
    private int m_Y;

    public JoystickListener getJoystickListener()
    {
        return m_Listener;
    }

    public void setJoystickListener(JoystickListener listener)
    {
        m_Listener = listener;
    }

    /**
     * True while the shift lock is on; shortcut names then get the "SHIFT " prefix.
     */
    public boolean getShiftLock()
    {
        return m_ShiftLock;
    }

    @Override
    public void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength)
    {
        JoystickListener listener = m_Listener;
        int x = (reportData[3] & 0xFF) - 128;
        int y = 128 - (reportData[4] & 0xFF);
        int buttons = ((reportData[5] & 0xF0) >> 4) | ((reportData[6] & 0xFF) << 4);

        for (int i = 0; i < 12; i++)
        {
            boolean pressed = (buttons & (1 << i)) != 0;
            if (pressed == ((m_Buttons & (1 << i)) != 0))
                continue;
            if (i >= 10)
            {
                if (pressed)
                    m_ShiftLock = !m_ShiftLock;
            }
            else if (listener != null)
                listener.buttonPressed(i + 1, pressed);
        }
        m_Buttons = buttons;

        if (x == m_X && y == m_Y)
            return;
        m_X = x;
        m_Y = y;
        int directions = (x < -STICK_THRESHOLD ? 1 : 0) | (x > STICK_THRESHOLD ? 2 : 0)
                | (y < -STICK_THRESHOLD ? 4 : 0) | (y > STICK_THRESHOLD ? 8 : 0);
        if (listener != null)
        {
            listener.stickDeflected(x, y);
            for (int d = 0; d < 4; d++)
            {
                if (((directions ^ m_StickDirections) & (1 << d)) != 0)
                    listener.buttonPressed(STICK_LEFT + d, (directions & (1 << d)) != 0);
            }
        }
        m_StickDirections = directions;
    }
}
