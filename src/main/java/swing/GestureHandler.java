package swing;

/**
 * Told of the mouse gestures on an OpenGL view.
 */
public interface GestureHandler {

    /**
     * A drag: start is true for the first point of a drag, false for the points that follow and
     * for the release.
     */
    void onSwipe(boolean start, int x, int y, boolean altDown);

    /**
     * A wheel turn, in notches; negative away from the user.
     */
    void onPinch(int wheelRotation);
}
