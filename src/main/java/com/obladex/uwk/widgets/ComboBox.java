package com.obladex.uwk.widgets;

/**
 * A drop-down list of items.
 */
public interface ComboBox extends Widget
{
   /**
    * Selects the item at index; -1 selects none.
    */
   void setSelectedIndex(int index);

   int getSelectedIndex();

   /**
    * Calls l when the selection changes.
    */
   void addActionListener(ActionListener l);
}
