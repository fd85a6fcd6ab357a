package swing;

/**
 * Sets up and draws the surface of an OpenGL view; each call gets the GL of that call.
 */
public interface RenderCallback {

    void onSurfaceCreate(GLWrapper gl);

    void onSurfaceChanged(GLWrapper gl, int width, int height);

    void onDrawFrame(GLWrapper gl);
}
