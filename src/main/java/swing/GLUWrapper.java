package swing;

import com.obladex.opengl.GLU;

/**
 * GLU over JOGL's GLU, acting on the GL context current on the calling thread.
 */
class GLUWrapper implements GLU {

    private final com.jogamp.opengl.glu.GLU m_GLU = new com.jogamp.opengl.glu.GLU();

    @Override
    public void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
        m_GLU.gluPerspective(fovy, aspect, zNear, zFar);
    }

    @Override
    public void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        m_GLU.gluLookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }
}
