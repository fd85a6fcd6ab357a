package com.obladex.uwk.widgets;

/**
 * A widget whose content a callback paints.
 */
public interface Canvas extends Widget
{
   /**
    * Paints the canvas g of size w x h.
    */
   interface OnPaintCallback
   {
      void onPaint(Canvas g, int w, int h);
   }

   /**
    * Draws im scaled into the rectangle x, y, w, h; only valid while the canvas is being painted.
    */
   void drawImage(Image im, int x, int y, int w, int h);

   /**
    * Asks for the canvas to be painted again soon.
    */
   void repaint();
}
