package com.obladex.uwk.widgets;

/**
 * Told when the edit of a text field ends: ok is true for Enter, false for a cancel.
 */
public interface EditListener
{
   void onEndEdit(boolean ok);
}
