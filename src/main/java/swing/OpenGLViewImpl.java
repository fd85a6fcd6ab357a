/*
 * Swing OpenGL panel for the toolkit's canvas: mouse input becomes gesture calls, and JOGL
 * rendering events become calls on a renderer callback. Presses, drags and releases reach the
 * gesture handler as swipe calls with position and Alt state, wheel turns as pinch calls, and
 * nothing is sent while no handler is set. setRendererCallback registers a JOGL listener that
 * wraps the drawable's GL in a GLWrapper for each event. MyOrtho2D fills an orthographic
 * projection matrix, which experiment uses to draw a full-view textured quad with fixed-function
 * vertex arrays.
 */
package swing;

import com.obladex.opengl.GLU;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.swing.BorderFactory;

class OpenGLViewImpl extends GLJPanel implements OpenGLCanvas {

    /**
     * May be set at any time; the listeners read it on each event, so with no handler, input only
     * updates m_Pressed.
     */
    private GestureHandler  m_GestureHandler;
    /**
     * True from a press, or from a drag that arrived without one, until the next release.
     */
    private boolean         m_Pressed;

    public void setGestureHandler(GestureHandler handler) {
        m_GestureHandler = handler;
    }

    public OpenGLViewImpl(GLCapabilities cap) {

        super(cap);

        // Not focusable, so clicking the panel does not take keyboard focus.
        setFocusable(false);
        setPreferredSize(new Dimension(400, 300));
        setMinimumSize(new Dimension(100, 100));
        setBackground(Color.white);
        setBorder(BorderFactory.createLoweredBevelBorder());
        setSurfaceScale(new float[] {10, 10});

        int[] sizes = new int[2];

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                System.out.println("PRESSED");
                // A press starts a swipe, flag true, at the cursor position.
                if (m_GestureHandler != null) {
                    m_GestureHandler.onSwipe(true, e.getX(), e.getY(), e.isAltDown());
                }
                m_Pressed = true;
            }


            @Override
            public void mouseReleased(MouseEvent e) {
                System.out.println("RELEASED");
                if (m_GestureHandler != null) {
                    // A release ends it with flag false.
                    m_GestureHandler.onSwipe(false, e.getX(), e.getY(), e.isAltDown());
                }
                m_Pressed = false;
            }
        });

        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                System.out.println("DRAGGED");

                if (m_GestureHandler != null) {
                    // If a drag arrives with no press seen, a start is sent first, so the handler
                    // always gets a true call before positions with false. Each drag then reports
                    // the current position with flag false, as a release does.
                    if (!m_Pressed) {
                        m_GestureHandler.onSwipe(true, e.getX(), e.getY(), e.isAltDown());
                        m_Pressed = true;
                    }

                    m_GestureHandler.onSwipe(false, e.getX(), e.getY(), e.isAltDown());
                }
            }
        });

        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // getWheelRotation is the number of notches, negative when rolled away from the
                // user, passed as the pinch amount.
                if (m_GestureHandler != null) {
                    m_GestureHandler.onPinch(e.getWheelRotation());
                }
            }
        });
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Each call adds another listener and earlier ones stay registered, so every registered
     * callback is invoked. JOGL calls init once the context exists, reshape on size changes and
     * display on each redraw; every event builds a fresh GLWrapper around the current GL, and
     * exceptions from the callback are printed instead of escaping into JOGL's drawing.
     */
    public void setRendererCallback(RenderCallback lsnr) {
        super.addGLEventListener(new GLEventListener() {

            @Override
            public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
                try {
                    lsnr.onSurfaceChanged(new GLWrapper(gLDrawable.getGL()), width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void init(GLAutoDrawable gLDrawable) {
                try {
                    lsnr.onSurfaceCreate(new GLWrapper(gLDrawable.getGL()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void dispose(GLAutoDrawable gLDrawable) {
            }

            @Override
            public void display(GLAutoDrawable gLDrawable) {
                try {
                    lsnr.onDrawFrame(new GLWrapper(gLDrawable.getGL()));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            public void displayChanged(GLAutoDrawable arg0, boolean arg1, boolean arg2) {
            }
        });
    }

    /**
     * Writes a column-major 4x4 orthographic projection into matrix, which needs at least 16
     * entries, as glOrtho would with near -1 and far 1. Example for (-1,1,-1,1): inv_x = inv_y =
     * inv_z = 0.5, so the diagonal is 1, 1, -1, 1 and the translation column is zero. Equal left
     * and right, or equal top and bottom, divide by zero and give infinities.
     */
    void MyOrtho2D (float[] matrix, float left, float right, float bottom, float top){
        float near_val = -1;
        float far_val = 1;
        float inv_z = 1.0f / (far_val - near_val);
        float inv_y = 1.0f / (top - bottom);
        float inv_x = 1.0f / (right - left);

        int i = 0;

        matrix[i++] =(2.0f * inv_x); matrix[i++] = 0;             matrix[i++] = 0;              matrix[i++] = 0;
        matrix[i++] = 0;             matrix[i++] = (2.0f * inv_y);matrix[i++] = 0;              matrix[i++] = 0;
        matrix[i++] = 0;             matrix[i++] = 0;             matrix[i++] = (-2.0f * inv_z);matrix[i++] = 0;
        // Last column: the translation that maps left..right and bottom..top onto -1..1.
        matrix[i++] =-(right + left)*inv_x;
        matrix[i++] =-(top + bottom)*inv_y;
        matrix[i++] =-(far_val + near_val)*inv_z;
        matrix[i++] = 1;
    }

    /**
     * Renders "Hello" in blue over a green oval on red into an image sized to the default font's
     * text bounds, uploads it as a mipmapped texture and draws it across the whole view. Any
     * exception is printed and stops the drawing.
     */
    private void experiment(GL2 gl) {

        try {
            String text = "Hello";

            Graphics2D g2 = (Graphics2D) new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
            Rectangle2D bounds = g2.getFont().getStringBounds(text, g2.getFontRenderContext());
            int w = (int) bounds.getWidth();
            int h = (int) bounds.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) image.getGraphics();

            g.setColor(Color.red);
            g.fillRect(0, 0, w, h);

            g.setColor(Color.green);
            g.fillOval(0, 0, w, h);

            g.setColor(Color.blue);
            g.drawString("Hello", 0, h);

            Texture tex = AWTTextureIO.newTexture(GLProfile.getDefault(), image, true);

            // The identity goes into whichever matrix mode is current; the projection is then
            // replaced by the orthographic matrix.
            gl.glLoadIdentity();

            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();

            float[] proj = new float[16];
            MyOrtho2D(proj, -1, 1, -1, 1);
            gl.glLoadMatrixf(proj, 0);

            // Four vertices of three floats at four bytes each make 48 bytes; direct buffers in
            // native byte order are what GL reads.
            ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer posBuffer = vbb.asFloatBuffer();
            posBuffer.position(0);
            posBuffer.put(new float[]{-1.0f, -1.0f, 0.0f});
            posBuffer.put(new float[]{ 1.0f, -1.0f, 0.0f});
            posBuffer.put(new float[]{ 1.0f,  1.0f, 0.0f});
            posBuffer.put(new float[]{-1.0f,  1.0f, 0.0f});

            // Four coordinate pairs make 32 bytes, mapping image corners to quad corners in the
            // same order as the vertices.
            ByteBuffer cbb = ByteBuffer.allocateDirect(2 * 4 * 4);
            cbb.order(ByteOrder.nativeOrder());
            FloatBuffer uvBuffer = cbb.asFloatBuffer();
            uvBuffer.position(0);
            uvBuffer.put(new float[]{0.0f, 0.0f});
            uvBuffer.put(new float[]{1.0f, 0.0f});
            uvBuffer.put(new float[]{1.0f, 1.0f});
            uvBuffer.put(new float[]{0.0f, 1.0f});

            // Rewound after filling, because GL reads each buffer from its current position.
            posBuffer.position(0);
            uvBuffer .position(0);

            int[] textures = new int[1];

            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glGenTextures(1, textures, 0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, tex.getTextureObject());
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

            gl.glColor3f(1.0f, 1.0f, 1.0f);

            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

            gl.glVertexPointer(3, GL.GL_FLOAT, 0, posBuffer);
            gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, uvBuffer);

            // A limit of 12 floats over 3 per vertex gives 4 vertices; a triangle fan over them
            // draws the quad as two triangles.
            gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, posBuffer.limit() / 3);

            // Client states are switched off again so later drawing with other arrays is
            // unaffected.
            gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public GLU getGLU() {
        // A new GLUWrapper on every call.
        return new GLUWrapper();
    }

    @Override
    public void repaint() {
        super.repaint();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }

    @Override
    public int getWidth() {
        return super.getWidth();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }
}
