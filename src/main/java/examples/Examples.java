package examples;

/**
 * Anchor class of the example G-code files, which lie beside it in examples/.
 */
public class Examples {
}
