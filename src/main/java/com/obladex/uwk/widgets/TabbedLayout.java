package com.obladex.uwk.widgets;

/**
 * Shows one of its widgets at a time, chosen by a row of tabs.
 */
public interface TabbedLayout extends Widget
{
   void addTab(String title, Widget w);
}
