package obladex.configfile;

import obladex.gcode.MachState;

/**
 * Reads the old ".ecnc" configuration format: a first line "0" (the format version), then one
 * parameter a line as id=value or id[index]=value, the value as text (converted to the type of
 * the parameter).
 */
public class OldFormatConfiFileReader
{
   /**
    * Sets the parameters found in the old-format text into state.
    */
   public static void read(MachState state, String text)
   {
      String[] lines = text.split("\r\n|\r|\n");
      if (!lines[0].trim().equals("0"))
      {
         throw new IllegalArgumentException("Unknown configuration format " + lines[0]);
      }
      for (int i = 1; i < lines.length; i++)
      {
         String line = lines[i];
         int eq = line.indexOf('=');
         if (line.trim().isEmpty())
         {
            continue;
         }
         if (eq < 0)
         {
            throw new IllegalArgumentException("No '=' on line " + (i + 1) + " of the configuration");
         }
         String key = line.substring(0, eq).trim();
         String value = line.substring(eq + 1);
         int bracket = key.indexOf('[');
         if (bracket < 0)
         {
            state.setParam(Integer.parseInt(key), value);
         }
         else
         {
            state.setParam(Integer.parseInt(key.substring(0, bracket)),
                  Integer.parseInt(key.substring(bracket + 1, key.length() - 1)), value);
         }
      }
   }
}
