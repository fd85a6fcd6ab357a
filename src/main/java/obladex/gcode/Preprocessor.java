package obladex.gcode;

/**
 * Sees every source line before it is parsed and may rewrite it.
 */
public interface Preprocessor
{
   /**
    * Returns the line to parse, possibly rewritten, or "" to drop it.
    */
   String preprocess(String line);
}
