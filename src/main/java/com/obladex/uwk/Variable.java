package com.obladex.uwk;

/**
 * An observable value cell: setValue validates, stores and notifies the observers.
 */
public interface Variable extends Observable
{
   Object getValue();

   void setValue(Object value);
}
