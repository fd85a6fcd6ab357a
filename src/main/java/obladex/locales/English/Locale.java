package obladex.locales.English;

/**
 * Anchor class of the built-in English UI texts, strings.properties beside it.
 */
public class Locale
{
}
