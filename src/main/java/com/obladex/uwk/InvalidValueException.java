package com.obladex.uwk;

/**
 * Thrown when a Variable refuses a value; the message tells the user why.
 */
public class InvalidValueException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public InvalidValueException(String message)
   {
      super(message);
   }
}
