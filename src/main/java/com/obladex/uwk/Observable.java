package com.obladex.uwk;

/**
 * Something whose changes can be watched by Observers.
 */
public interface Observable
{
   /**
    * Registers an observer; it is called once at once and then on every change.
    */
   void addObserver(Observer observer);

   /**
    * Unregisters an observer added with addObserver.
    */
   void removeObserver(Observer observer);
}
