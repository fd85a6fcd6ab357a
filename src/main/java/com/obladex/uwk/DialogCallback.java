package com.obladex.uwk;

/**
 * Told which button closed a dialog.
 */
public interface DialogCallback
{
   /**
    * The answers a dialog can give; closing it without a button gives CANCEL.
    */
   enum DialogOptions
   {
      YES, NO, CANCEL
   }

   void onClose(DialogOptions option);
}
