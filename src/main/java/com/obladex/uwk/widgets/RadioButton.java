package com.obladex.uwk.widgets;

/**
 * One choice out of several.
 */
public interface RadioButton extends Widget
{
   void setSelected(boolean selected);

   /**
    * Calls l when the user clicks the button.
    */
   void addActionListener(ActionListener l);
}
