package obladex;

import com.obladex.uwk.Variable;

import java.util.LinkedList;
import java.util.List;

/**
 * Records, while the views are built, which variable values select which screen: a tree where
 * push opens a level of choices under the value added last, addValue adds a choice and pop closes
 * the level. The screen dump walks it to show and capture every screen.
 */
public class ScreenCapture
{
   /**
    * One choice: setting m_Variable to m_Value shows the screen named m_Path (the values from the
    * top down, joined with '/').
    */
   public static class VariableValue
   {
      public Variable m_Variable;
      public Object   m_Value;
      public String   m_Path;

      private final LinkedList<VariableValue> m_Children = new LinkedList<>();

      private VariableValue(Variable variable, Object value, String path)
      {
         m_Variable = variable;
         m_Value    = value;
         m_Path     = path;
      }
   }

   /**
    * An open level: its variable, the list its choices go to and the path they extend.
    */
   private static class Level
   {
      final Variable                  m_Variable;
      final LinkedList<VariableValue> m_Choices;
      final String                    m_Prefix;

      Level(Variable variable, LinkedList<VariableValue> choices, String prefix)
      {
         m_Variable = variable;
         m_Choices  = choices;
         m_Prefix   = prefix;
      }
   }

   private final LinkedList<VariableValue> m_Top    = new LinkedList<>();
   private final LinkedList<Level>         m_Levels = new LinkedList<>();

   /**
    * Opens a level of choices of this variable under the value added last (at the top when no
    * level is open).
    */
   public void push(Variable variable)
   {
      Level outer = m_Levels.peek();

      if (outer == null)
         m_Levels.push(new Level(variable, m_Top, ""));
      else if (outer.m_Choices.isEmpty())
         m_Levels.push(new Level(variable, outer.m_Choices, outer.m_Prefix));
      else
      {
         VariableValue parent = outer.m_Choices.getLast();
         m_Levels.push(new Level(variable, parent.m_Children, parent.m_Path + "/"));
      }
   }

   /**
    * Adds a value of the variable of the open level.
    */
   public void addValue(Object value)
   {
      Level level = m_Levels.peek();
      level.m_Choices.add(new VariableValue(level.m_Variable, value, level.m_Prefix + value));
   }

   /**
    * Closes the level opened by the matching push.
    */
   public void pop()
   {
      m_Levels.pop();
   }

   /**
    * Appends every recorded choice, each before the choices below it.
    */
   public void formFlatList(List<VariableValue> out)
   {
      addAll(m_Top, out);
   }

   private static void addAll(List<VariableValue> choices, List<VariableValue> out)
   {
      for (VariableValue v : choices)
      {
         out.add(v);
         addAll(v.m_Children, out);
      }
   }
}
