package com.obladex.uwk.widgets;

/**
 * Told that something changed; trigger says what caused it, or is null.
 */
public interface ChangeListener
{
   void stateChanged(Object trigger);
}
