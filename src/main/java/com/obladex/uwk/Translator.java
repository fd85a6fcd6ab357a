package com.obladex.uwk;

/**
 * Turns an English UI text into the text of the current language.
 */
public interface Translator
{
   String translate(String key);
}
