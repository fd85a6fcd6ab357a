package obladex;

import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.OpenGLCanvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Repaints widgets at the animation frame rate: requests made between two frames are joined into
 * one repaint on the next frame. A canvas that asks again from its paint callback keeps being
 * repainted at that rate while it is shown.
 */
public class AnimationScheduler
{
   private static final Map<Object, Runnable> m_Pending = new LinkedHashMap<>();
   private static final Timer                 m_Timer   = new Timer(100, e -> repaintPending());

   /**
    * Repaints canvas on the next frame; any thread may ask.
    */
   public static void scheduleRepaint(Canvas canvas)
   {
      schedule(canvas, canvas::repaint);
   }

   /**
    * Repaints view on the next frame; any thread may ask.
    */
   public static void scheduleRepaint(OpenGLCanvas view)
   {
      schedule(view, view::repaint);
   }

   /**
    * Sets the frame rate in frames per second; 0 or less stops the repaints.
    */
   public static synchronized void setAnimationFPS(double fps)
   {
      m_Timer.setDelay(fps > 0 ? (int) Math.max(1, Math.round(1000 / fps)) : Integer.MAX_VALUE);
   }

   private static synchronized void schedule(Object widget, Runnable repaint)
   {
      m_Pending.put(widget, repaint);
      if (!m_Timer.isRunning())
         m_Timer.start();
   }

   private static void repaintPending()
   {
      ArrayList<Runnable> due;
      synchronized (AnimationScheduler.class)
      {
         due = new ArrayList<>(m_Pending.values());
         m_Pending.clear();
         if (due.isEmpty())
            m_Timer.stop();
      }
      for (Runnable r : due)
         r.run();
   }
}
