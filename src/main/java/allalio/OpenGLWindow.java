package allalio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import obladex.gcode.FilePos;

/**
 * A window that shows a height map (a GLShape) in 3-D, Z up. Dragging with the mouse turns the
 * view, the wheel zooms.
 */
public class OpenGLWindow
{
	private static final String TITLE = "Virtual machining";

	private JFrame m_Frame;
	private GLJPanel m_Panel;
	private volatile GLShape m_Shape;

	// View angles in degrees and the eye distance in shape sizes; used on the Swing thread only.
	private double m_Yaw = -30;
	private double m_Pitch = -55;
	private double m_Distance = 1.6;
	private int m_DragX;
	private int m_DragY;

	OpenGLWindow(GLShape a_Shape)
	{
		m_Shape = a_Shape;
		m_Panel = new GLJPanel(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		m_Panel.setPreferredSize(new Dimension(800, 600));
		m_Panel.addGLEventListener(new GLEventListener()
		{
			@Override
			public void init(GLAutoDrawable a_Drawable)
			{
				GL2 gl = a_Drawable.getGL().getGL2();
				gl.glClearColor(0.15f, 0.15f, 0.2f, 1);
				gl.glEnable(GL.GL_DEPTH_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
				gl.glEnable(GL2.GL_LIGHT0);
				gl.glEnable(GL2.GL_COLOR_MATERIAL);
				gl.glShadeModel(GL2.GL_SMOOTH);
				// Set with an identity modelview, so the light stays fixed to the eye.
				gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {0.3f, 0.5f, 1, 0}, 0);
			}

			@Override
			public void display(GLAutoDrawable a_Drawable)
			{
				draw(a_Drawable);
			}

			@Override
			public void reshape(GLAutoDrawable a_Drawable, int a_X, int a_Y, int a_Width, int a_Height)
			{
			}

			@Override
			public void dispose(GLAutoDrawable a_Drawable)
			{
			}
		});

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent a_Event)
			{
				m_DragX = a_Event.getX();
				m_DragY = a_Event.getY();
			}

			@Override
			public void mouseDragged(MouseEvent a_Event)
			{
				m_Yaw += (a_Event.getX()-m_DragX)*0.5;
				m_Pitch = Math.max(-180, Math.min(0, m_Pitch+(a_Event.getY()-m_DragY)*0.5));
				mousePressed(a_Event);
				m_Panel.repaint();
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent a_Event)
			{
				m_Distance *= Math.pow(1.1, a_Event.getPreciseWheelRotation());
				m_Panel.repaint();
			}
		};
		m_Panel.addMouseListener(mouse);
		m_Panel.addMouseMotionListener(mouse);
		m_Panel.addMouseWheelListener(mouse);

		m_Frame = new JFrame(TITLE);
		m_Frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_Frame.getContentPane().add(m_Panel);
		m_Frame.pack();
	}

	/**
	 * Shows the window and returns; it redraws on each update.
	 */
	public void run()
	{
		m_Frame.setVisible(true);
	}

	/**
	 * Shows a_Shape from now on. a_FilePos, the G-code position the stock is cut up to, goes in the
	 * title; null means the run is done. Callable from any thread.
	 */
	public void updateHeightMap(GLShape a_Shape, FilePos a_FilePos)
	{
		m_Shape = a_Shape;
		String title = a_FilePos == null ? TITLE : TITLE + " - " + a_FilePos;
		SwingUtilities.invokeLater(() -> m_Frame.setTitle(title));
		m_Panel.repaint();
	}

	/**
	 * Draws the current shape centred, seen from the view angles at a distance that scales with its size.
	 */
	private void draw(GLAutoDrawable a_Drawable)
	{
		GL2 gl = a_Drawable.getGL().getGL2();
		GLShape shape = m_Shape;
		float[] b = shape.m_Bounds;
		double size = Math.max(Math.max(b[3]-b[0], b[4]-b[1]), Math.max(b[5]-b[2], 1));
		double distance = m_Distance*size;
		double near = distance/100;
		double aspect = (double) a_Drawable.getSurfaceWidth()/Math.max(a_Drawable.getSurfaceHeight(), 1);

		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(-0.5*aspect*near, 0.5*aspect*near, -0.5*near, 0.5*near, near, distance+2*size);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslated(0, 0, -distance);
		gl.glRotated(m_Pitch, 1, 0, 0);
		gl.glRotated(m_Yaw, 0, 0, 1);
		gl.glTranslated(-(b[0]+b[3])/2, -(b[1]+b[4])/2, -(b[2]+b[5])/2);
		gl.glColor3f(0.75f, 0.75f, 0.8f);
		shape.draw(gl);
	}
}
