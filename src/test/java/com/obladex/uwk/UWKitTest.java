/*
 * Checks how UWKit binds variables to the Swing widgets. One SwingWidgetFactory is installed in a
 * static field before the tests. The tests cover edits written back from text fields, refused
 * values passed to the error handler, derived variables that follow their sources both ways,
 * toggle buttons sharing one variable, a dialog that is closed and no longer follows its message,
 * and a multiplexer that switches its source.
 */
package com.obladex.uwk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obladex.uwk.widgets.TextField;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import swing.SwingWidgetFactory;

/**
 * The binding rules of UWKit, with the Swing widgets (needs a display, e.g. Xvfb).
 */
class UWKitTest
{
   @BeforeAll
   static void setUp()
   {
      // A static factory shared by every test in the class, set once before any of them runs.
      UWKit.m_Factory = new SwingWidgetFactory(0, null);
   }

   @Test
   void editInTextFieldReachesVariable()
   {
      NumericVariable v = new NumericVariable(1.5);
      // The "0.00" format shows 1.5 as "1.50".
      TextField f = UWKit.newTextField(v, 16, 7, new SimpleVariable<>("0.00"), null);
      assertEquals("1.50", f.getFieldText());
      f.setFieldText("2.25");
      // setFieldText alone changes only the text; the variable takes the value when the end of the
      // edit is fired.
      f.fireOnEndEdit(true);
      assertEquals(2.25, v.getValue());
   }

   @Test
   void refusedEditGoesToErrorHandlerAndOldValueStays()
   {
      List<Object> errors = new ArrayList<>();
      // The handler gets the exception, the variable and the parsed value, stored here as a list
      // of three.
      UWKit.setErrorHandler((e, source, value) -> errors.add(List.of(e, source, value)));
      NumericVariable v = new NumericVariable(5, 0, 10);
      TextField f = UWKit.newTextField(v, 16, 3);
      f.setFieldText("12");
      f.fireOnEndEdit(true);
      assertEquals(1, errors.size());
      List<?> error = (List<?>) errors.get(0);
      assertInstanceOf(InvalidValueException.class, error.get(0));
      assertSame(v, error.get(1));
      // The value is passed to the handler as the parsed number, 12, not as the text.
      assertEquals(12, error.get(2));
      assertEquals(5, v.getValue());
      // After a refusal the field is redrawn from the variable.
      assertEquals("5", f.getFieldText());
      // 4294967301 is 2^32 + 5, which would read as 5 if cut to an int, so it must be refused.
      f.setFieldText("4294967301");
      f.fireOnEndEdit(true);
      assertEquals(2, errors.size(), "a number beyond int is refused, not wrapped to 5");
   }

   @Test
   void numericVariableKeepsItsRange()
   {
      NumericVariable v = new NumericVariable(5, 0, 10);
      assertThrows(InvalidValueException.class, () -> v.setValue(11));
      assertThrows(InvalidValueException.class, () -> v.setValue(-1));
      assertThrows(InvalidValueException.class, () -> v.setValue(4294967301L));
      // 10 is accepted, so the upper bound is inclusive.
      v.setValue(10);
      assertEquals(10, v.intValue());
   }

   @Test
   void derivedVariablesFollowTheirSourcesBothWays()
   {
      NumericVariable radians = new NumericVariable(Math.PI);
      // Degrees are radians divided by π/180, so π shows as 180, and setting 90 writes back 90 ·
      // π/180 = π/2.
      NumericVariable degrees = UWKit.divide(radians, Math.PI / 180);
      assertEquals(180, degrees.doubleValue(), 1e-9);
      degrees.setValue(90.0);
      assertEquals(Math.PI / 2, radians.doubleValue(), 1e-9);

      NumericVariable steps = new NumericVariable(2);
      NumericVariable factor = new NumericVariable(3.0);
      NumericVariable product = UWKit.multiply(steps, factor);
      int[] changes = { 0 };
      product.addObserver(o -> changes[0]++);
      factor.setValue(4.0);
      assertEquals(8, product.doubleValue(), 1e-9);
      // With the factor at 4, setting the product to 20 writes 20 / 4 = 5 back into steps.
      product.setValue(20.0);
      assertEquals(5, steps.getValue());
      // Exactly three notifications reach the product's observer, so adding or dropping one breaks
      // this count.
      assertEquals(3, changes[0]);

      SimpleVariable<String> unit = new SimpleVariable<>("mm");
      Variable speed = UWKit.concat(unit, "/s");
      unit.setValue("inch");
      assertEquals("inch/s", speed.getValue());
      // A concatenation only follows its source; setting it is refused.
      assertThrows(InvalidValueException.class, () -> speed.setValue("x"));
   }

   @Test
   void toggleButtonsShareOneVariable()
   {
      Object simu = new Object();
      Object mach = new Object();
      SimpleVariable<Object> mode = new SimpleVariable<>(null);
      AbstractButton s = (AbstractButton) UWKit.newToggleButton(null, mode, "SIMU", simu, null);
      AbstractButton m = (AbstractButton) UWKit.newToggleButton(null, mode, "MACH", mach, null);
      s.doClick();
      assertSame(simu, mode.getValue());
      m.doClick();
      assertSame(mach, mode.getValue());
      assertFalse(s.isSelected());
      assertTrue(m.isSelected());
      // Clicking the selected button again clears the shared variable to null and deselects it.
      m.doClick();
      assertNull(mode.getValue());
      assertFalse(m.isSelected());
   }

   @Test
   void answeredDialogIsDisposedAndStopsFollowingItsMessage() throws Exception
   {
      // The main window is shown so that the dialog is owned by it and can be found there.
      SwingWidgetFactory.m_Window.setVisible(true);
      SimpleVariable<String> message = new SimpleVariable<>("Preparing");
      List<DialogCallback.DialogOptions> answers = new ArrayList<>();
      SwingUtilities.invokeAndWait(() -> UWKit.showInformationDialog("Update", message, "OK", null, null, answers::add));
      JDialog dialog = (JDialog) SwingWidgetFactory.m_Window.getOwnedWindows()[0];
      JPanel panel = (JPanel) dialog.getContentPane().getComponent(0);
      JLabel text = (JLabel) panel.getComponent(1);
      // The dialog's components are reached by index: 1 is the message label and 2 is the OK
      // button.
      SwingUtilities.invokeAndWait(() -> ((JButton) panel.getComponent(2)).doClick());
      SwingUtilities.invokeAndWait(() -> message.setValue("Done"));
      assertEquals(List.of(DialogCallback.DialogOptions.YES), answers);
      assertFalse(dialog.isDisplayable());
      // A message changed after the answer no longer reaches the label, which keeps the old text
      // in its HTML wrapper.
      assertEquals("<html>Preparing</html>", text.getText());
   }

   @Test
   void multiplexerSwitchesItsSource()
   {
      SimpleVariable<Boolean> useA = new SimpleVariable<>(true);
      NumericVariable a = new NumericVariable(1);
      NumericVariable b = new NumericVariable(2);
      Multiplexer mux = new Multiplexer(useA)
      {
         @Override
         public Variable getVariable(Variable control)
         {
            // The choice is made from useA at each call.
            return useA.getValue() ? a : b;
         }
      };
      JLabel label = (JLabel) UWKit.newLabel(mux);
      // Setting the multiplexer writes into the source selected at that moment, here a.
      mux.setValue(5);
      assertEquals(5, a.getValue());
      assertEquals("5", label.getText());
      useA.setValue(false);
      assertEquals("2", label.getText());
      a.setValue(7);
      b.setValue(3);
      // Once b is selected, a change to a is not shown and a change to b is.
      assertEquals("3", label.getText());
   }
}
