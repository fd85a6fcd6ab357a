package com.obladex.uwk.widgets;

/**
 * Receives the path chosen in a file dialog, or null when the dialog was cancelled.
 */
public interface FileDialogCallback
{
   void onFileSelected(String path);
}
