package com.obladex.uwk.widgets;

/**
 * A one-line text entry field.
 */
public interface TextField extends Widget
{
   /**
    * Sets the text and background colours as 0xRRGGBB values.
    */
   void setColor(int foreground, int background);

   /**
    * Ends the edit as if Enter (true) or Escape (false) had been pressed.
    */
   void fireOnEndEdit(boolean ok);

   /**
    * Sets the one listener told when an edit ends.
    */
   void setEditListener(EditListener l);

   void addFocusListener(FocusListener l);

   String getFieldText();

   void setFieldText(String text);

   void selectAll();

   void setEditable(boolean editable);
}
