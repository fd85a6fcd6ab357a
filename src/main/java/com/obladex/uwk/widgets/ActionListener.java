package com.obladex.uwk.widgets;

/**
 * Told when a button or another widget is activated by the user.
 */
public interface ActionListener
{
   void onAction();
}
