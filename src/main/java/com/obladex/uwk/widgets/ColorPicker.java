package com.obladex.uwk.widgets;

/**
 * Shows a colour and lets the user choose another.
 */
public interface ColorPicker extends Widget
{
   /**
    * Shows the colour rgb, 0xRRGGBB.
    */
   void setColor(int rgb);

   /**
    * Returns the colour shown, 0xRRGGBB.
    */
   int getColor();

   /**
    * Calls l when the user has chosen a colour.
    */
   void addActionListener(ActionListener l);
}
