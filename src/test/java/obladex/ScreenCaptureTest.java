/*
 * Checks that ScreenCapture flattens nested push, addValue and pop calls into one list in the
 * order the values were added. Each nested value's path is prefixed by the value added just before
 * its push.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obladex.uwk.SimpleVariable;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class ScreenCaptureTest
{
   @Test
   void screensAreListedParentsFirstWithTheirPaths()
   {
      SimpleVariable<String> view = new SimpleVariable<>("");
      SimpleVariable<String> axis = new SimpleVariable<>("");
      ScreenCapture cap = new ScreenCapture();
      cap.push(view);
      cap.addValue("g-code-view");
      cap.addValue("axis-setup-view");
      // axis-X comes after axis-setup-view, so its path becomes axis-setup-view/axis-X and its
      // entry keeps the axis variable.
      cap.push(axis);
      cap.addValue("axis-X");
      cap.addValue("axis-Y");
      // This pop returns to the view level, so mach-setup-view gets no prefix.
      cap.pop();
      cap.addValue("mach-setup-view");
      cap.pop();

      LinkedList<ScreenCapture.VariableValue> list = new LinkedList<>();
      cap.formFlatList(list);

      assertEquals("[g-code-view, axis-setup-view, axis-setup-view/axis-X, axis-setup-view/axis-Y, mach-setup-view]",
            list.stream().map(v -> v.m_Path).toList().toString());
      assertEquals(axis, list.get(2).m_Variable);
      assertEquals("axis-X", list.get(2).m_Value);
   }
}
