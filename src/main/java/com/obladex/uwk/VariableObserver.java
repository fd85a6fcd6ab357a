package com.obladex.uwk;

/**
 * An Observer that is handed the changed Variable.
 */
public abstract class VariableObserver implements Observer
{
   public abstract void valueChanged(Variable v);

   @Override
   public void valueChanged(Observable o)
   {
      valueChanged((Variable) o);
   }
}
