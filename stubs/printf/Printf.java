// Small replacement for the outside library printf.Printf, which no Maven registry serves: only
// the member the program calls.
package printf;

/**
 * Console output helpers.
 */
public class Printf
{
   /**
    * Prints the text and a line break on standard output.
    */
   public static void println(String text)
   {
      System.out.println(text);
   }
}
