package com.obladex.uwk;

/**
 * A Variable that stands for whichever target getVariable picks from its control variables.
 * Values are read from and written to the current target; observers hear of a change of a
 * control or of the target.
 */
public abstract class Multiplexer extends SimpleVariable<Object>
{
   private Variable m_Target;

   private final Observer m_TargetObserver = o -> fireChangeEvent();

   public Multiplexer(Variable... controls)
   {
      super(null);
      for (Variable control : controls)
      {
         control.addObserver(o -> select(getVariable((Variable) o)));
      }
   }

   /**
    * Returns the target Variable for the current state of the controls; control is the one that
    * changed.
    */
   public abstract Variable getVariable(Variable control);

   private synchronized void select(Variable target)
   {
      if (target == m_Target)
      {
         fireChangeEvent();
         return;
      }
      if (m_Target != null)
      {
         m_Target.removeObserver(m_TargetObserver);
      }
      m_Target = target;
      if (m_Target != null)
      {
         m_Target.addObserver(m_TargetObserver);
      }
   }

   @Override
   public Object getValue()
   {
      return m_Target == null ? null : m_Target.getValue();
   }

   @Override
   public void setValue(Object value)
   {
      if (m_Target != null)
      {
         m_Target.setValue(value);
      }
   }
}
