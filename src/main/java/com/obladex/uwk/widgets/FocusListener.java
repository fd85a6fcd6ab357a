package com.obladex.uwk.widgets;

/**
 * Told when a text field gains or loses the keyboard focus.
 */
public interface FocusListener
{
   void focusGained(TextField field);

   void focusLost(TextField field);
}
