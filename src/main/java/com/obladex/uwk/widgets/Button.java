package com.obladex.uwk.widgets;

/**
 * A push button.
 */
public interface Button extends Widget
{
   /**
    * Told when the button is pressed down and when it is released.
    */
   interface ButtonListener
   {
      void buttonPressed(Button b);

      void buttonReleased(Button b);
   }

   /**
    * Calls l on a click made with no modifier key held.
    */
   void addActionListener(ActionListener l);

   /**
    * Calls l on a click made with exactly the given modifier keys held (the
    * java.awt.event.ActionEvent masks: SHIFT 1, CTRL 2, META 4, ALT 8).
    */
   void addActionListener(ActionListener l, int modifiers);

   void addButtonListener(ButtonListener l);
}
