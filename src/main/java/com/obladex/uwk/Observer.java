package com.obladex.uwk;

/**
 * Is told which Observable changed.
 */
public interface Observer
{
   void valueChanged(Observable o);
}
