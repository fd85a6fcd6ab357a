package obladex.locales.Russian;

/**
 * Anchor class of the built-in Russian UI texts, strings.properties beside it.
 */
public class Locale
{
}
