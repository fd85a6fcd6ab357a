package com.obladex.uwk.widgets;

/**
 * A button that shows a selected or a normal look.
 */
public interface ToggleButton extends Button
{
   void setSelected(boolean selected);
}
