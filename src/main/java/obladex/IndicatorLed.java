package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

/**
 * A 16x16 LED that shows a state read on every animation frame: gray when off, lit in its colour
 * when on.
 */
public class IndicatorLed
{
   /**
    * The colour of the lit LED, with the image that shows it.
    */
   public enum Color
   {
      GREEN("led-green.png");

      private final String m_Image;

      Color(String image)
      {
         m_Image = image;
      }
   }

   /**
    * Reads the state the LED shows; called on the GUI thread on every frame.
    */
   public interface GetState
   {
      boolean getState();
   }

   private Canvas m_Canvas;
   private final Layout m_Layout = UWKit.newLayout("insets 0");

   public IndicatorLed(Color color, GetState state)
   {
      Image off = UWKit.loadImage("led-gray.png");
      Image on  = UWKit.loadImage(color.m_Image);

      m_Canvas = UWKit.newCanvas((g, w, h) ->
      {
         g.drawImage(state.getState() ? on : off, 0, 0, 16, 16);
         AnimationScheduler.scheduleRepaint(m_Canvas);
      });
      m_Layout.add(m_Canvas, "w 16!,h 16!");
   }

   public Widget getWidget()
   {
      return m_Layout;
   }
}
