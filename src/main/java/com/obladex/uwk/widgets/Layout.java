package com.obladex.uwk.widgets;

/**
 * A container that places its widgets by MigLayout component constraints.
 */
public interface Layout extends Widget
{
   /**
    * Adds w; hints are MigLayout component constraints such as "wrap" or "cell 1 2".
    */
   void add(Widget w, String... hints);

   void remove(Widget w);

   /**
    * Lays the content out again after a change.
    */
   void relayout();
}
