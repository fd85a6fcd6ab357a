package com.obladex.uwk;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.CheckBox;
import com.obladex.uwk.widgets.ColorPicker;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.EditListener;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Picture;
import com.obladex.uwk.widgets.RadioButton;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.WidgetFactory;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The one entry point for building widgets. Each newX makes its widget through m_Factory and
 * binds it both ways to its Variable: the widget shows the value, and a user edit is stored with
 * setValue. An edit that is refused goes to the ErrorHandler, and the widget shows the stored
 * value again. Texts go through the Translator (a leading "!" marks a literal text, shown without
 * the "!"), images through the ResourceLoader.
 */
public class UWKit
{
   public static WidgetFactory m_Factory;

   private static Translator m_Translator;

   private static ResourceLoader m_ResourceLoader;

   private static ErrorHandler m_ErrorHandler;

   private static DecimalFormat m_DefaultFloatFormat;

   public static void setTranslator(Translator translator)
   {
      m_Translator = translator;
   }

   public static void setResourceLoader(ResourceLoader loader)
   {
      m_ResourceLoader = loader;
   }

   /**
    * Sets the format of Float and Double values in widgets that have no format of their own.
    */
   public static void setDefaultFloatFormat(DecimalFormat format)
   {
      m_DefaultFloatFormat = format;
   }

   /**
    * Sets the handler told of every edit that a variable or validator refused.
    */
   public static void setErrorHandler(ErrorHandler handler)
   {
      m_ErrorHandler = handler;
   }

   /**
    * Sets the callback told when the user clicks any text field.
    */
   public static void setTextFieldCallback(TextFieldCallback callback)
   {
      m_Factory.setTextFieldCallback(callback);
   }

   public static void beep()
   {
      m_Factory.beep();
   }

   /**
    * Closes the dialog shown; its callback gets CANCEL.
    */
   public static void closeDialog()
   {
      m_Factory.closeDialog();
   }

   /**
    * Runs runnable on the GUI thread.
    */
   public static void scheduleInEDT(Runnable runnable)
   {
      m_Factory.scheduleInEDT(runnable);
   }

   /**
    * Runs task on the GUI thread after delay ms, then every interval ms; 0 runs it once.
    */
   public static void scheduleInEDT(int delay, int interval, Runnable task)
   {
      m_Factory.scheduleInEDT(delay, interval, task);
   }

   /**
    * Loads an image resource for drawing on a Canvas.
    */
   public static Image loadImage(String path)
   {
      return m_Factory.createImage(m_ResourceLoader, path);
   }

   /**
    * Returns a read-only text variable: the parts joined, Variables by their current value and
    * other parts translated. It changes whenever a Variable part changes.
    */
   public static Variable concat(Object... parts)
   {
      for (int i = 0; i < parts.length; i++)
      {
         if (parts[i] instanceof String)
         {
            parts[i] = tr((String) parts[i]);
         }
      }
      SimpleVariable<String> text = new SimpleVariable<String>(null)
      {
         @Override
         public String getValue()
         {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts)
            {
               sb.append(part instanceof Variable ? format(((Variable) part).getValue(), null) : part);
            }
            return sb.toString();
         }

         @Override
         public void setValue(Object value)
         {
            throw new InvalidValueException("This text cannot be edited");
         }
      };
      for (Object part : parts)
      {
         if (part instanceof Variable)
         {
            ((Variable) part).addObserver(o -> text.fireChangeEvent());
         }
      }
      return text;
   }

   /**
    * Returns source / divisor as a variable that follows both; writing x stores x * divisor in
    * source.
    */
   public static NumericVariable divide(Variable source, Variable divisor)
   {
      return new Scaled(source, divisor, 0, true);
   }

   /**
    * Returns source / divisor as a variable that follows source; writing x stores x * divisor in
    * source.
    */
   public static NumericVariable divide(Variable source, double divisor)
   {
      return new Scaled(source, null, divisor, true);
   }

   /**
    * Returns source * factor as a variable that follows both; writing x stores x / factor in
    * source.
    */
   public static NumericVariable multiply(Variable source, Variable factor)
   {
      return new Scaled(source, factor, 0, false);
   }

   /**
    * Returns source * factor as a variable that follows source; writing x stores x / factor in
    * source.
    */
   public static NumericVariable multiply(Variable source, double factor)
   {
      return new Scaled(source, null, factor, false);
   }

   /**
    * A plain button showing text.
    */
   public static Button newButton(String text)
   {
      return newButton(null, text);
   }

   /**
    * A button drawn with the images look.png and look_selected.png.
    */
   public static Button newButton(String look, String text)
   {
      Button b = m_Factory.createButton(m_ResourceLoader, look, tr(text));
      b.addActionListener(m_Factory::click);
      return b;
   }

   /**
    * A plain toggle button that is selected while v equals value; a click stores value.
    */
   public static ToggleButton newToggleButton(Variable v, String text, Object value)
   {
      return newToggleButton(null, v, text, value, false, null);
   }

   /**
    * A toggle button with the images of look, selected while v equals value; a click stores value.
    */
   public static ToggleButton newToggleButton(String look, Variable v, String text, Object value)
   {
      return newToggleButton(look, v, text, value, false, null);
   }

   /**
    * A toggle button with the images of look, selected while v equals on; a click stores off
    * when it is selected, else on.
    */
   public static ToggleButton newToggleButton(String look, Variable v, String text, Object on, Object off)
   {
      return newToggleButton(look, v, text, on, true, off);
   }

   private static ToggleButton newToggleButton(String look, Variable v, String text, Object on, boolean toggles, Object off)
   {
      ToggleButton b = m_Factory.createToggleButton(m_ResourceLoader, look, tr(text));
      bindSelection(v, on, toggles, off, b::setSelected, b::addActionListener);
      b.addActionListener(m_Factory::click);
      return b;
   }

   /**
    * A check box ticked while v is true; ticking stores true, clearing false.
    */
   public static CheckBox newCheckBox(Variable v, String text)
   {
      return newCheckBox(v, text, true, false);
   }

   /**
    * A check box ticked while v equals on; ticking stores on, clearing off.
    */
   public static CheckBox newCheckBox(Variable v, String text, Object on, Object off)
   {
      CheckBox b = m_Factory.createCheckBox(tr(text));
      bindSelection(v, on, true, off, b::setSelected, b::addActionListener);
      return b;
   }

   /**
    * A radio button selected while v equals value; a click stores value.
    */
   public static RadioButton newRadioButton(Variable v, String text, Object value)
   {
      RadioButton b = m_Factory.createRadioButton(tr(text));
      bindSelection(v, value, false, null, b::setSelected, b::addActionListener);
      return b;
   }

   /**
    * A combo box; the arguments alternate the shown text and the value stored for it.
    */
   public static ComboBox newComboBox(Variable v, Object... labelValuePairs)
   {
      Object[] labels = new Object[labelValuePairs.length / 2];
      Object[] values = new Object[labels.length];
      for (int i = 0; i < labels.length; i++)
      {
         labels[i] = labelValuePairs[2 * i];
         values[i] = labelValuePairs[2 * i + 1];
      }
      return newComboBox(v, labels, values);
   }

   /**
    * A combo box showing labels; choosing labels[i] stores values[i], and the entry whose value
    * equals v is the one selected.
    */
   public static ComboBox newComboBox(Variable v, Object[] labels, Object[] values)
   {
      Object[] items = new Object[labels.length];
      for (int i = 0; i < items.length; i++)
      {
         items[i] = labels[i] instanceof String ? tr((String) labels[i]) : labels[i];
      }
      ComboBox box = m_Factory.craeteComboBox(items);
      Observer show = o ->
      {
         int selected = values.length - 1;
         while (selected >= 0 && !same(values[selected], v.getValue()))
         {
            selected--;
         }
         box.setSelectedIndex(selected);
      };
      v.addObserver(show);
      box.addActionListener(() ->
      {
         int i = box.getSelectedIndex();
         if (i >= 0)
         {
            store(v, convert(v.getValue(), values[i]));
            // after a refusal the box shows v again
            show.valueChanged(v);
         }
      });
      return box;
   }

   /**
    * A colour chooser for v, which holds the colour as 0xRRGGBB.
    */
   public static ColorPicker newColorPicker(Variable v)
   {
      ColorPicker p = m_Factory.createColorPicker();
      v.addObserver(o -> p.setColor(((Number) v.getValue()).intValue()));
      p.addActionListener(() -> store(v, convert(v.getValue(), p.getColor())));
      return p;
   }

   public static Label newLabel(String text)
   {
      return m_Factory.createLabel(tr(text));
   }

   /**
    * A label showing the value of v.
    */
   public static Label newLabel(Variable v)
   {
      Label l = m_Factory.createLabel("");
      v.addObserver(o -> l.setText(format(v.getValue(), null)));
      return l;
   }

   /**
    * A widget showing the image resource src.
    */
   public static Picture newPicture(String src)
   {
      return m_Factory.createPicture(m_ResourceLoader, src);
   }

   public static Canvas newCanvas(Canvas.OnPaintCallback onPaint)
   {
      return m_Factory.createCanvas(onPaint);
   }

   /**
    * A text field for v, sized for numDigits characters; Float and Double values show in the
    * default float format.
    */
   public static TextField newTextField(Variable v, double fontSize, int numDigits)
   {
      return new TextBinding(v, fontSize, numDigits, null, null).m_Field;
   }

   /**
    * A text field for v that shows and reads the value with format; validator, if not null,
    * checks an edit before it is stored.
    */
   public static TextField newTextField(Variable v, double fontSize, int numDigits, Format format, Validator validator)
   {
      return new TextBinding(v, fontSize, numDigits, format, validator).m_Field;
   }

   /**
    * A text field for v that shows and reads the value with the DecimalFormat pattern held by
    * pattern, following its changes; validator, if not null, checks an edit before it is stored.
    */
   public static TextField newTextField(Variable v, double fontSize, int numDigits, Variable pattern, Validator validator)
   {
      TextBinding binding = new TextBinding(v, fontSize, numDigits, null, validator);
      pattern.addObserver(o ->
      {
         binding.m_Format = new DecimalFormat(pattern.getValue().toString());
         binding.valueChanged(v);
      });
      return binding.m_Field;
   }

   public static Layout newLayout()
   {
      return m_Factory.createLayout(false, "", null);
   }

   /**
    * A layout with the given MigLayout layout constraints.
    */
   public static Layout newLayout(String constraints)
   {
      return m_Factory.createLayout(false, constraints, null);
   }

   /**
    * A layout with the given MigLayout layout constraints, with a frame around it when framed.
    */
   public static Layout newLayout(boolean framed, String constraints)
   {
      return m_Factory.createLayout(framed, constraints, null);
   }

   /**
    * A framed layout with title in its frame.
    */
   public static Layout newTitledLayout(String title)
   {
      return m_Factory.createLayout(true, "", tr(title));
   }

   /**
    * A framed layout with title in its frame and the given MigLayout layout constraints.
    */
   public static Layout newTitledLayout(String title, String constraints)
   {
      return m_Factory.createLayout(true, constraints, tr(title));
   }

   public static CardLayout newCardLayout()
   {
      return m_Factory.createCardLayout();
   }

   public static TabbedLayout newTabbedLayout()
   {
      return m_Factory.createTabbedLayout();
   }

   /**
    * The two layouts side by side with a movable divider.
    */
   public static SplitLayout newSplitLayout(Layout left, Layout right)
   {
      return m_Factory.createSplitLayout(left, right);
   }

   /**
    * Shows a question; the texts of the buttons that are not null appear, and callback (if not
    * null) gets the answer. Returns at once.
    */
   public static void showConfirmDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback)
   {
      m_Factory.showConfirmDialog(tr(title), tr(message), tr(yesText), tr(noText), tr(cancelText), callback);
   }

   /**
    * Shows a message, as showConfirmDialog does.
    */
   public static void showInformationDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback)
   {
      m_Factory.showInformationDialog(tr(title), tr(message), tr(yesText), tr(noText), tr(cancelText), callback);
   }

   /**
    * Shows the text of message, following its changes while the dialog is open.
    */
   public static void showInformationDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback)
   {
      m_Factory.showInformationDialog(tr(title), message, tr(yesText), tr(noText), tr(cancelText), callback);
   }

   /**
    * Shows a warning, as showConfirmDialog does.
    */
   public static void showWarningDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback)
   {
      m_Factory.showWarningDialog(tr(title), tr(message), tr(yesText), tr(noText), tr(cancelText), callback);
   }

   /**
    * Lets the user pick a file to load or save; callback gets its path, or null on cancel.
    */
   public static void showFileDialog(String initialDirectory, boolean save, FileDialogCallback callback)
   {
      m_Factory.showFileDialog(initialDirectory, save, callback);
   }

   private static String tr(String text)
   {
      if (text == null)
      {
         return null;
      }
      if (text.startsWith("!"))
      {
         return text.substring(1);
      }
      return m_Translator == null ? text : m_Translator.translate(text);
   }

   /**
    * The text a widget shows for value: "" for null, else format's text, else the default float
    * format for Float and Double, else toString.
    */
   private static String format(Object value, Format format)
   {
      if (value == null)
      {
         return "";
      }
      if (format != null)
      {
         return format.format(value);
      }
      if ((value instanceof Double || value instanceof Float) && m_DefaultFloatFormat != null)
      {
         return m_DefaultFloatFormat.format(value);
      }
      return value.toString();
   }

   /**
    * Converts value (a Number or a number text) to the number type of sample, so a variable
    * keeps the type it holds; an Integer sample rounds, and throws beyond the int range. Non-number
    * samples take value as is.
    */
   private static Object convert(Object sample, Object value)
   {
      if (!(sample instanceof Number))
      {
         return value;
      }
      Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString().trim());
      if (sample instanceof Integer)
      {
         return Math.toIntExact(Math.round(n.doubleValue()));
      }
      if (sample instanceof Float)
      {
         return n.floatValue();
      }
      return n.doubleValue();
   }

   /**
    * Whether a and b are equal, numbers by their value whatever their types.
    */
   private static boolean same(Object a, Object b)
   {
      if (a instanceof Number && b instanceof Number)
      {
         return ((Number) a).doubleValue() == ((Number) b).doubleValue();
      }
      return Objects.equals(a, b);
   }

   /**
    * Stores value in v; a refusal goes to the ErrorHandler.
    */
   private static void store(Variable v, Object value)
   {
      try
      {
         v.setValue(value);
      }
      catch (RuntimeException e)
      {
         m_ErrorHandler.handleException(e, v, value);
      }
   }

   /**
    * Keeps a selectable widget selected while v equals on. A click stores on, or off when
    * toggles is set and v equals on; then the selection shows v again, also after a refusal.
    */
   private static void bindSelection(Variable v, Object on, boolean toggles, Object off, Consumer<Boolean> select, Consumer<ActionListener> listen)
   {
      Observer show = o -> select.accept(same(v.getValue(), on));
      v.addObserver(show);
      listen.accept(() ->
      {
         store(v, toggles && same(v.getValue(), on) ? off : on);
         show.valueChanged(v);
      });
   }

   /**
    * A variable holding source * factor or source / factor, the factor a Variable or a constant.
    */
   private static final class Scaled extends NumericVariable
   {
      private final Variable m_Source;

      private final Variable m_Factor;

      private final double m_Constant;

      private final boolean m_Divide;

      Scaled(Variable source, Variable factor, double constant, boolean divide)
      {
         super(0.0);
         m_Source = source;
         m_Factor = factor;
         m_Constant = constant;
         m_Divide = divide;
         source.addObserver(o -> fireChangeEvent());
         if (factor != null)
         {
            factor.addObserver(o -> fireChangeEvent());
         }
      }

      private double factor()
      {
         return m_Factor == null ? m_Constant : ((Number) m_Factor.getValue()).doubleValue();
      }

      @Override
      public Object getValue()
      {
         double v = ((Number) m_Source.getValue()).doubleValue();
         return m_Divide ? v / factor() : v * factor();
      }

      /**
       * Stores the value in the source, scaled back and in the source's number type.
       */
      @Override
      public void setValue(Object value)
      {
         validate(value);
         double v = ((Number) value).doubleValue();
         m_Source.setValue(convert(m_Source.getValue(), m_Divide ? v * factor() : v / factor()));
      }
   }

   /**
    * Binds a text field to a variable: the field shows the value, Enter stores the text, and
    * Escape or leaving the field shows the value again.
    */
   private static final class TextBinding implements Observer, EditListener, FocusListener
   {
      private final TextField m_Field;

      private final Variable m_Variable;

      private final Validator m_Validator;

      private Format m_Format;

      TextBinding(Variable v, double fontSize, int numDigits, Format format, Validator validator)
      {
         m_Field = m_Factory.createTextField("", fontSize, numDigits, v.getValue() instanceof Number);
         m_Variable = v;
         m_Format = format;
         m_Validator = validator;
         m_Field.setEditListener(this);
         m_Field.addFocusListener(this);
         v.addObserver(this);
      }

      @Override
      public void valueChanged(Observable o)
      {
         m_Field.setFieldText(format(m_Variable.getValue(), m_Format));
      }

      /**
       * On Enter parses the text into the variable's type and stores it; a refusal goes to the
       * ErrorHandler. Then the field shows the stored value.
       */
      @Override
      public void onEndEdit(boolean ok)
      {
         if (ok)
         {
            Object value = m_Field.getFieldText();
            try
            {
               if (m_Format != null)
               {
                  value = m_Format.parseObject((String) value);
               }
               value = convert(m_Variable.getValue(), value);
               if (m_Validator != null)
               {
                  m_Validator.validate(value);
               }
               m_Variable.setValue(value);
            }
            catch (Exception e)
            {
               m_ErrorHandler.handleException(e, m_Variable, value);
            }
         }
         valueChanged(m_Variable);
      }

      @Override
      public void focusGained(TextField field)
      {
      }

      @Override
      public void focusLost(TextField field)
      {
         valueChanged(m_Variable);
      }
   }
}
