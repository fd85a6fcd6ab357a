package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JoystickTest
{
    @Test
    void reportsBecomeButtonsStickDirectionsAndShiftLock()
    {
        List<String> events = new ArrayList<>();
        Joystick joystick = new Joystick();
        joystick.setJoystickListener(new JoystickListener()
        {
            public void stickDeflected(int x, int y)
            {
                events.add("stick " + x + " " + y);
            }

            public void buttonPressed(int button, boolean pressed)
            {
                events.add(button + (pressed ? " down" : " up"));
            }
        });

        // button 3 (bit 6 of byte 5), stick fully left
        joystick.onInputReport(null, (byte)0, new byte[] { 0, 0, 0, 0, (byte)128, 0x40, 0, 0 }, 8);
        // button 3 up, button 6 (bit 1 of byte 6) down, stick back to centre
        joystick.onInputReport(null, (byte)0, new byte[] { 0, 0, 0, (byte)128, (byte)128, 0, 0x02, 0 }, 8);
        // button 11 toggles the shift lock and is not passed on
        joystick.onInputReport(null, (byte)0, new byte[] { 0, 0, 0, (byte)128, (byte)128, 0, 0x40, 0 }, 8);

        assertEquals(List.of("3 down", "stick -128 0", "32 down", "3 up", "6 down", "stick 0 0", "32 up", "6 up"), events);
        assertTrue(joystick.getShiftLock());
    }
}
