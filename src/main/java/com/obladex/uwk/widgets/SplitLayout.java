package com.obladex.uwk.widgets;

/**
 * Two widgets side by side with a movable divider.
 */
public interface SplitLayout extends Widget
{
   /**
    * Puts the divider px pixels from the left.
    */
   void setSplit(int px);

   int getSplit();
}
