package examples;

/**
 * Declares no members, so it carries neither state nor behaviour.
 */
public class Examples {
}
