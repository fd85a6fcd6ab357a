package com.obladex.uwk.widgets;

/**
 * Shows one of its named cards at a time.
 */
public interface CardLayout extends Widget
{
   void add(Widget w, String... hints);

   void addCard(String name, Widget w);

   /**
    * Shows the card called name and returns the name of the card shown before.
    */
   String selectCard(String name);
}
