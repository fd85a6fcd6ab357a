package com.obladex.uwk.widgets;

import java.io.File;
import java.io.IOException;

/**
 * A G-code text editor with undo, clipboard and marks for the error line and the current line.
 */
public interface SourceCodeEditor extends Widget
{
   String getText();

   /**
    * Writes the text to file.
    */
   void save(File file) throws IOException;

   void undo();

   void redo();

   void cut();

   void copy();

   void paste();

   /**
    * Marks line (counted from 1) as the one with an error; 0 removes the mark.
    */
   void setErrorLine(int line);

   /**
    * Marks line (counted from 1) as the one being executed and scrolls to it; 0 removes the mark.
    */
   void setCurrentLine(int line);

   void setEditable(boolean editable);

   /**
    * Calls l after every change of the text, with the editor as trigger.
    */
   void addChangeListener(ChangeListener l);
}
