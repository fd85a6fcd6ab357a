package obladex;

/**
 * Receives the joystick's buttons and stick. Calls come on the HID thread.
 */
public interface JoystickListener
{
    /**
     * The stick moved; x and y run from -128 to 127, right and up positive.
     */
    void stickDeflected(int x, int y);

    /**
     * Button 1..10 or stick direction 32 (left), 33 (right), 34 (down), 35 (up) went down or up.
     */
    void buttonPressed(int button, boolean pressed);
}
