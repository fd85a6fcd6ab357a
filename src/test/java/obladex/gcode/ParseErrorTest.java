/*
 * Checks that a parse error inside a file called with M98 is reported against that file and its
 * own line, not against the caller's.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ParseErrorTest
{
   @Test
   void anErrorInACalledFileNamesThatFileAndLine() throws Exception
   {
      MachState state = new MachState("TEST", true);
      Map<String, String> files = Map.of("main.nc", "G0 X1\nM98 (sub.nc)\nG0 X2", "sub.nc", "G1 X3 F100\n\nG1 X*4");
      Parser.ParseException e = assertThrows(Parser.ParseException.class,
            () -> GCodeTestSupport.compile(state, files));
      assertEquals("sub.nc", e.getFilePos().getFileName());
      assertEquals(3, e.getFilePos().getLineNo());
      assertEquals("Number expected", e.getError());
   }
}
