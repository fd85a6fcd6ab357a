package com.obladex.uwk.widgets;

/**
 * A box the user ticks or clears.
 */
public interface CheckBox extends Widget
{
   void setSelected(boolean selected);

   /**
    * Calls l when the user ticks or clears the box.
    */
   void addActionListener(ActionListener l);
}
