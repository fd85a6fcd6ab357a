package com.obladex.uwk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Variable holding one value of type T. The constructor stores the initial value without
 * validating it.
 */
public class SimpleVariable<T> implements Variable
{
   private T m_Value;

   private Validator m_Validator;

   private final List<Observer> m_Observers = new CopyOnWriteArrayList<>();

   public SimpleVariable(T value)
   {
      m_Value = value;
   }

   @Override
   public T getValue()
   {
      return m_Value;
   }

   /**
    * Validates, stores and notifies the observers when the value differs from the current one.
    */
   @Override
   @SuppressWarnings("unchecked")
   public void setValue(Object value)
   {
      validate(value);
      synchronized (this)
      {
         if (value == null ? m_Value == null : value.equals(m_Value))
         {
            return;
         }
         m_Value = (T) value;
      }
      fireChangeEvent();
   }

   /**
    * Runs the installed Validator; subclasses add their own checks.
    */
   public void validate(Object newValue)
   {
      if (m_Validator != null)
      {
         m_Validator.validate(newValue);
      }
   }

   /**
    * Installs the validator every later setValue runs.
    */
   public void setValidator(Validator validator)
   {
      m_Validator = validator;
   }

   @Override
   public void addObserver(Observer observer)
   {
      m_Observers.add(observer);
      observer.valueChanged(this);
   }

   @Override
   public void removeObserver(Observer observer)
   {
      m_Observers.remove(observer);
   }

   /**
    * Notifies every observer, whether or not the value changed.
    */
   public void fireChangeEvent()
   {
      for (Observer o : m_Observers)
      {
         o.valueChanged(this);
      }
   }

   @Override
   public String toString()
   {
      return String.valueOf(getValue());
   }
}
