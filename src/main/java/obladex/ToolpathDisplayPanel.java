package obladex;

import com.obladex.gcode.MachParam;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import obladex.gcode.MachState;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import motorcontrol.MachController;

import swing.GLWrapper;
import swing.GestureHandler;
import swing.RenderCallback;

/**
 * The 3-D view of the program: the grid, the path the planner made of the loaded program, the
 * path machined so far and the tool at the machine's position, all in machine coordinates (mm).
 * Dragging turns the view, Alt+drag moves it and the wheel zooms. Paths may be extended and
 * cleared from any thread.
 */
public class ToolpathDisplayPanel
{
   private static final double FOV = 30; // degrees, vertical

   /**
    * A path drawn as connected moves. Consecutive moves with the same tool state and width form a
    * run that is drawn in one go.
    */
   public class ToolPath
   {
      private final int m_OnColor, m_OffColor, m_LineWidth; // parameter ids

      private FloatBuffer          m_Vertices = Buffers.newDirectFloatBuffer(3 * 1024);
      private int                  m_VertexCount;
      private final ArrayList<Run> m_Runs = new ArrayList<>();

      ToolPath(int onColor, int offColor, int lineWidth)
      {
         m_OnColor   = onColor;
         m_OffColor  = offColor;
         m_LineWidth = lineWidth;
      }

      /**
       * Adds a move from the end of the path to move (axis positions, X Y Z first). With
       * toolWidth the move is drawn as wide as a tool of radius width, else as wide as the
       * path's line width parameter says; toolOn picks the colour.
       */
      public void concatToolMove(boolean toolWidth, boolean toolOn, double width, double[] move)
      {
         synchronized (this)
         {
            Run run = m_Runs.isEmpty() ? null : m_Runs.get(m_Runs.size() - 1);
            if (run == null || run.m_ToolOn != toolOn || run.m_Width != width || run.m_ToolWidth != toolWidth)
            {
               run = new Run(toolOn, width, toolWidth, m_VertexCount);
               m_Runs.add(run);
               // a new run starts where the previous one ended
               if (m_VertexCount > 0)
               {
                  addVertex(m_Vertices.get(3 * m_VertexCount - 3), m_Vertices.get(3 * m_VertexCount - 2),
                        m_Vertices.get(3 * m_VertexCount - 1));
                  run.m_Count = 1;
               }
            }
            addVertex((float) move[0], (float) move[1], (float) move[2]);
            run.m_Count++;
         }
         repaint();
      }

      private void addVertex(float x, float y, float z)
      {
         if (3 * m_VertexCount + 3 > m_Vertices.capacity())
         {
            FloatBuffer bigger = Buffers.newDirectFloatBuffer(2 * m_Vertices.capacity());
            bigger.put(m_Vertices);
            bigger.rewind();
            m_Vertices = bigger;
         }
         m_Vertices.put(3 * m_VertexCount, x);
         m_Vertices.put(3 * m_VertexCount + 1, y);
         m_Vertices.put(3 * m_VertexCount + 2, z);
         m_VertexCount++;
      }

      void clear()
      {
         synchronized (this)
         {
            m_Vertices    = Buffers.newDirectFloatBuffer(3 * 1024);
            m_VertexCount = 0;
            m_Runs.clear();
         }
         repaint();
      }

      synchronized void draw(GL2 gl, MachState s, double pxPerMm)
      {
         gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
         gl.glVertexPointer(3, GL.GL_FLOAT, 0, m_Vertices);
         for (Run r : m_Runs)
         {
            setColor(gl, s.getParamInt(r.m_ToolOn ? m_OnColor : m_OffColor));
            gl.glLineWidth((float) Math.max(1, r.m_ToolWidth ? 2 * r.m_Width * pxPerMm : s.getParamDouble(m_LineWidth)));
            gl.glDrawArrays(GL.GL_LINE_STRIP, r.m_Start, r.m_Count);
         }
         gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
      }
   }

   private static class Run
   {
      final boolean m_ToolOn, m_ToolWidth;
      final double  m_Width;
      final int     m_Start;
      int           m_Count;

      Run(boolean toolOn, double width, boolean toolWidth, int start)
      {
         m_ToolOn    = toolOn;
         m_Width     = width;
         m_ToolWidth = toolWidth;
         m_Start     = start;
      }
   }

   public final ToolPath m_PlannedToolPath  = new ToolPath(15337, 15338, 15339);
   private final ToolPath m_MachinedToolPath = new ToolPath(15335, 15336, 15340);

   private volatile OpenGLCanvas m_View;
   private volatile double[]     m_ExtentsMin, m_ExtentsMax;
   private volatile boolean      m_FitPending, m_FitOnNextExtents = true;
   private volatile double[]     m_ToolPos;
   private Main                  m_Main;

   // the view: the camera looks at m_Center from m_Distance away, from the direction given by
   // azimuth (around Z from +X) and elevation (above the XY plane), in degrees
   private final double[] m_Center    = new double[3];
   private double         m_Distance  = 500;
   private double         m_Azimuth   = -60;
   private double         m_Elevation = 40;
   private int            m_Width = 1, m_Height = 1;
   private int            m_DragX, m_DragY;

   /**
    * Makes the view; main gives the machine whose tool it follows.
    */
   public Layout createDisplayPanel(Main main)
   {
      m_Main = main;
      m_View = UWKit.m_Factory.createOpenGLView();
      m_View.setRendererCallback(new RenderCallback()
      {
         public void onSurfaceCreate(GLWrapper gl)
         {
            GL2 g = gl.getGL2();
            String vendor = g.glGetString(GL.GL_VENDOR), renderer = g.glGetString(GL.GL_RENDERER),
                  version = g.glGetString(GL.GL_VERSION);
            UWKit.scheduleInEDT(() -> Main.m_MainWindow.setGlInfo(vendor, renderer, version));
         }

         public void onSurfaceChanged(GLWrapper gl, int width, int height)
         {
            m_Width  = Math.max(1, width);
            m_Height = Math.max(1, height);
         }

         public void onDrawFrame(GLWrapper gl)
         {
            draw(gl.getGL2());
         }
      });
      m_View.setGestureHandler(new GestureHandler()
      {
         public void onSwipe(boolean start, int x, int y, boolean altDown)
         {
            if (!start)
               drag(x - m_DragX, y - m_DragY, altDown);
            m_DragX = x;
            m_DragY = y;
         }

         public void onPinch(int wheelRotation)
         {
            m_Distance *= Math.pow(1.1, wheelRotation);
            repaint();
         }
      });
      main.addChangeListener(trigger -> followTool());

      Layout layout = UWKit.newLayout("fill,insets 0");
      layout.add(m_View, "grow,push");
      return layout;
   }

   /**
    * Adds a machined move to axisPos; with toolWidth it is drawn as wide as the tool of radius
    * toolRadius, else as wide as the machined path width parameter says.
    */
   public void updatePath(boolean toolWidth, boolean toolOn, double toolRadius, double[] axisPos)
   {
      m_MachinedToolPath.concatToolMove(toolWidth, toolOn, toolRadius, axisPos);
   }

   public void clearMachinedPath()
   {
      m_MachinedToolPath.clear();
   }

   public void clearPlannedPath()
   {
      m_PlannedToolPath.clear();
   }

   /**
    * Drops both paths, freeing their memory.
    */
   public void clearAllToolpaths()
   {
      m_PlannedToolPath.clear();
      m_MachinedToolPath.clear();
   }

   /**
    * Sets the extents of the loaded program (axis positions). The view fits them when asked to
    * with scheduleZoomOut, and for the first program.
    */
   public void setToolPathExtents(double[] min, double[] max)
   {
      m_ExtentsMax = max;
      m_ExtentsMin = min;
      if (m_FitOnNextExtents)
      {
         m_FitOnNextExtents = false;
         m_FitPending = true;
      }
      repaint();
   }

   /**
    * Makes the view fit the program when its extents next arrive, and with now also at once.
    */
   public void scheduleZoomOut(boolean now)
   {
      m_FitOnNextExtents = true;
      if (now)
      {
         m_FitPending = true;
         repaint();
      }
   }

   private void repaint()
   {
      OpenGLCanvas view = m_View;
      if (view != null)
         AnimationScheduler.scheduleRepaint(view);
   }

   /**
    * Keeps the tool at the machine's position: the motors' while connected, else the state's.
    */
   private void followTool()
   {
      MachController mc = m_Main.m_MachController;
      double[] pos = mc.isConnected() ? mc.axisPositionFromMotorPosition(mc.getMotorPosition())
            : mc.getMachState().getAxisPos();
      if (!Arrays.equals(pos, m_ToolPos))
      {
         m_ToolPos = pos;
         repaint();
      }
   }

   /**
    * Turns the view by a drag of dx, dy pixels, or moves it with move set.
    */
   private void drag(int dx, int dy, boolean move)
   {
      if (move)
      {
         double ppm = pixelsPerMm();
         double a = Math.toRadians(m_Azimuth), e = Math.toRadians(m_Elevation);
         // the screen's right and up directions in space
         double[] right = { -Math.sin(a), Math.cos(a), 0 };
         double[] up = { -Math.sin(e) * Math.cos(a), -Math.sin(e) * Math.sin(a), Math.cos(e) };
         for (int i = 0; i < 3; i++)
            m_Center[i] += (-right[i] * dx + up[i] * dy) / ppm;
      }
      else
      {
         m_Azimuth  -= dx * 0.5;
         m_Elevation = Math.max(-89.9, Math.min(89.9, m_Elevation + dy * 0.5));
      }
      repaint();
   }

   private double pixelsPerMm()
   {
      return m_Height / (2 * m_Distance * Math.tan(Math.toRadians(FOV / 2)));
   }

   /**
    * Centres the view on the program and moves back until all of it shows.
    */
   private void fit(double[] min, double[] max)
   {
      double r = 0;
      for (int i = 0; i < 3; i++)
      {
         m_Center[i] = (min[i] + max[i]) / 2;
         r += (max[i] - min[i]) * (max[i] - min[i]);
      }
      r = Math.max(1, Math.sqrt(r) / 2);
      // the smaller of the vertical and the horizontal half field of view
      double half = Math.toRadians(FOV / 2);
      half = Math.min(half, Math.atan(Math.tan(half) * m_Width / m_Height));
      m_Distance = 1.1 * r / Math.sin(half);
   }

   private void draw(GL2 gl)
   {
      MachState s = m_Main.m_ActualMachState;
      double[] max = m_ExtentsMax, min = m_ExtentsMin;
      boolean haveExtents = min != null && min[0] <= max[0];
      if (m_FitPending && haveExtents)
      {
         fit(min, max);
         m_FitPending = false;
      }

      gl.glViewport(0, 0, m_Width, m_Height);
      gl.glClearColor(0.1f, 0.1f, 0.15f, 1);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      gl.glEnable(GL.GL_DEPTH_TEST);
      gl.glDepthFunc(GL.GL_LEQUAL);

      gl.glMatrixMode(GL2.GL_PROJECTION);
      gl.glLoadIdentity();
      m_View.getGLU().gluPerspective((float) FOV, (float) m_Width / m_Height, (float) (m_Distance / 100),
            (float) (m_Distance * 100));
      gl.glMatrixMode(GL2.GL_MODELVIEW);
      gl.glLoadIdentity();
      double a = Math.toRadians(m_Azimuth), e = Math.toRadians(m_Elevation);
      m_View.getGLU().gluLookAt((float) (m_Center[0] + m_Distance * Math.cos(e) * Math.cos(a)),
            (float) (m_Center[1] + m_Distance * Math.cos(e) * Math.sin(a)),
            (float) (m_Center[2] + m_Distance * Math.sin(e)), (float) m_Center[0], (float) m_Center[1],
            (float) m_Center[2], 0, 0, 1);

      drawGrids(gl, s, haveExtents ? min : null, max);
      double ppm = pixelsPerMm();
      m_PlannedToolPath.draw(gl, s, ppm);
      m_MachinedToolPath.draw(gl, s, ppm);
      drawTool(gl, s);
   }

   /**
    * The grids in the XY, YZ and ZX planes. Manual grids (16500 = 0) span the set ranges;
    * automatic ones span the program, rounded out to the grid spacing.
    */
   private void drawGrids(GL2 gl, MachState s, double[] pathMin, double[] pathMax)
   {
      double step = s.getParamDouble(16502);
      double[] min = { s.getParamDouble(16503), s.getParamDouble(16504), s.getParamDouble(16506) };
      double[] max = { s.getParamDouble(16507), s.getParamDouble(16508), s.getParamDouble(16509) };
      if (step <= 0)
         return;
      if (s.getParamInt(16500) == 1 && pathMin != null)
      {
         for (int i = 0; i < 3; i++)
         {
            min[i] = Math.floor(pathMin[i] / step) * step;
            max[i] = Math.ceil(pathMax[i] / step) * step;
         }
      }
      for (int i = 0; i < 3; i++)
      {
         if (max[i] < min[i] || (max[i] - min[i]) / step > 1000)
            return;
      }
      gl.glLineWidth((float) Math.max(1, s.getParamDouble(16501)));
      // plane (u, v) at position of axis w, colour
      drawGrid(gl, 0, 1, 2, s.getParamDouble(16510), s.getParamInt(15320), min, max, step);
      drawGrid(gl, 1, 2, 0, s.getParamDouble(16511), s.getParamInt(15321), min, max, step);
      drawGrid(gl, 2, 0, 1, s.getParamDouble(16512), s.getParamInt(15322), min, max, step);
   }

   private static void drawGrid(GL2 gl, int u, int v, int w, double pos, int color, double[] min, double[] max, double step)
   {
      setColor(gl, color);
      gl.glBegin(GL.GL_LINES);
      double[] p = new double[3];
      p[w] = pos;
      // lines across v at each step of u, then across u at each step of v
      for (int[] axes : new int[][] { { u, v }, { v, u } })
      {
         int a = axes[0], b = axes[1];
         for (int k = 0; min[a] + k * step <= max[a] + step / 1000; k++)
         {
            p[a] = min[a] + k * step;
            p[b] = min[b];
            gl.glVertex3d(p[0], p[1], p[2]);
            p[b] = max[b];
            gl.glVertex3d(p[0], p[1], p[2]);
         }
      }
      gl.glEnd();
   }

   /**
    * The tool as a wire cylinder standing on its tip. Its diameter is 15330 when set, else the
    * compensation radius RADIUS_COMPENSATION or the tool table's diameter of the current tool.
    */
   private void drawTool(GL2 gl, MachState s)
   {
      double[] pos = m_ToolPos;
      if (pos == null)
         return;
      double r = s.getParamDouble(15330) / 2;
      if (r == 0)
         r = Math.abs(s.getParamDouble(MachParam.RADIUS_COMPENSATION));
      int tool = s.getParamInt(MachParam.CURRENT_TOOL);
      if (r == 0 && tool > 0 && tool <= 255)
         r = s.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool - 1) / 2;
      double h = Math.max(10, 4 * r);

      setColor(gl, s.getParamInt(15331));
      gl.glLineWidth(2);
      for (double z : new double[] { pos[2], pos[2] + h })
      {
         gl.glBegin(GL.GL_LINE_LOOP);
         for (int i = 0; i < 32; i++)
            gl.glVertex3d(pos[0] + r * Math.cos(i * Math.PI / 16), pos[1] + r * Math.sin(i * Math.PI / 16), z);
         gl.glEnd();
      }
      gl.glBegin(GL.GL_LINES);
      for (int i = 0; i < 4; i++)
      {
         double x = pos[0] + r * Math.cos(i * Math.PI / 2), y = pos[1] + r * Math.sin(i * Math.PI / 2);
         gl.glVertex3d(x, y, pos[2]);
         gl.glVertex3d(x, y, pos[2] + h);
      }
      gl.glEnd();
   }

   private static void setColor(GL2 gl, int rgb)
   {
      gl.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
   }
}
