package com.obladex.uwk.widgets;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.TextFieldCallback;
import com.obladex.uwk.Variable;

import java.io.File;

/**
 * Makes the widgets of one GUI toolkit and runs its window, dialogs and event thread. Texts
 * reach it already translated.
 */
public interface WidgetFactory
{
   Canvas createCanvas(Canvas.OnPaintCallback onPaint);

   Image createImage(ResourceLoader loader, String src);

   /**
    * A button with the look named look (images look.png and look_selected.png), or a plain
    * button when look is null.
    */
   Button createButton(ResourceLoader loader, String look, String text);

   ToggleButton createToggleButton(ResourceLoader loader, String look, String text);

   CheckBox createCheckBox(String text);

   RadioButton createRadioButton(String text);

   Label createLabel(String text);

   /**
    * A field sized for numDigits characters of the given font size.
    */
   TextField createTextField(String text, double fontSize, int numDigits, boolean alignRight);

   ComboBox craeteComboBox(Object[] items);

   TabbedLayout createTabbedLayout();

   CardLayout createCardLayout();

   Picture createPicture(ResourceLoader loader, String src);

   /**
    * Makes w the whole content of the main window.
    */
   void setRootWidget(Widget w);

   /**
    * A layout with MigLayout layout constraints; framed draws a border around it, and a non-null
    * title is shown in that border.
    */
   Layout createLayout(boolean framed, String constraints, String title);

   SplitLayout createSplitLayout(Widget left, Widget right);

   OpenGLCanvas createOpenGLView();

   /**
    * Sizes and shows the main window.
    */
   void realize();

   /**
    * Plays the click sound when it is enabled.
    */
   void click();

   void beep();

   /**
    * Runs runnable on the event thread.
    */
   void scheduleInEDT(Runnable runnable);

   /**
    * Runs task on the event thread after delay ms, then every interval ms; an interval of 0 runs
    * it once.
    */
   void scheduleInEDT(int delay, int interval, Runnable task);

   /**
    * An editor for file: empty when createNew is set, else holding the file's text.
    */
   SourceCodeEditor createSourceCodeEditor(boolean createNew, File file);

   void showFileDialog(String initialDirectory, boolean save, FileDialogCallback callback);

   void showConfirmDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showConfirmDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showInformationDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback);

   /**
    * Like the String form, but the message follows the variable while the dialog is shown.
    */
   void showInformationDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showWarningDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showWarningDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showErrorDialog(String title, String message, String yesText, String noText, String cancelText, DialogCallback callback);

   void showErrorDialog(String title, Variable message, String yesText, String noText, String cancelText, DialogCallback callback);

   /**
    * A layout that scrolls its one widget vertically.
    */
   Layout createScrollLayout();

   /**
    * Closes the dialog shown, which reports CANCEL if no button answered it.
    */
   void closeDialog();

   ColorPicker createColorPicker();

   /**
    * Sets the callback told when any text field is clicked.
    */
   void setTextFieldCallback(TextFieldCallback callback);
}
