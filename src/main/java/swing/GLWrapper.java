package swing;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

/**
 * The GL of one RenderCallback call.
 */
public class GLWrapper {

    private final GL m_GL;

    public GLWrapper(GL gl) {
        m_GL = gl;
    }

    /**
     * The GL as fixed-function GL2; valid only during the callback it was passed to.
     */
    public GL2 getGL2() {
        return m_GL.getGL2();
    }
}
