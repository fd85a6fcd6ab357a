package com.obladex.uwk;

import com.obladex.uwk.widgets.TextField;

/**
 * Told when the user clicks a text field, e.g. to open an on-screen keyboard for it.
 */
public interface TextFieldCallback
{
   void textFieldClicked(TextField field);
}
