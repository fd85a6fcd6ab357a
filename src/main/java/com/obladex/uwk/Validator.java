package com.obladex.uwk;

/**
 * Checks a new value before a Variable stores it; throws InvalidValueException to refuse it.
 */
public interface Validator
{
   void validate(Object newValue);
}
