package com.obladex.uwk;

/**
 * Receives what went wrong when a widget's edit could not be stored: the exception, the
 * variable the widget is bound to and the value that was refused.
 */
public interface ErrorHandler
{
   void handleException(Exception e, Variable source, Object value);
}
