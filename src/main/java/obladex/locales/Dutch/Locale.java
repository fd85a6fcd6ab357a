package obladex.locales.Dutch;

/**
 * Anchor class of the built-in Dutch UI texts, strings.properties beside it.
 */
public class Locale
{
}
