package com.obladex.uwk.widgets;

/**
 * The root of every widget the toolkit makes.
 */
public interface Widget
{
   void setEnabled(boolean enabled);

   void setVisible(boolean visible);
}
