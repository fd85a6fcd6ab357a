package com.obladex.uwk.widgets;

/**
 * A line of text the user cannot edit.
 */
public interface Label extends Widget
{
   void setText(String text);
}
