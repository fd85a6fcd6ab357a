package obladex.gcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Compiles G-code the way the program does: a Parser on an Interpreter, files through a
 * FileAccessor.
 */
class GCodeTestSupport
{
   static Machcode compile(MachState state, Map<String, String> files) throws Parser.ParseException
   {
      FileReader.FileAccessor accessor = name ->
      {
         String text = files.get(name);
         if (text == null)
         {
            throw new IOException(name);
         }
         return text;
      };
      return new Parser(new Interpreter()).parseFile(state, accessor, "main.nc", null);
   }

   static Machcode compile(MachState state, String program) throws Parser.ParseException
   {
      return compile(state, Map.of("main.nc", program));
   }

   /**
    * The moves of the list, in order.
    */
   static List<Machcode> moves(Machcode first)
   {
      List<Machcode> moves = new ArrayList<>();
      for (Machcode mc = first; mc != null; mc = mc.m_Next)
      {
         if (mc.m_Type == Machcode.SegmentType.MOVE_LINEAR || mc.getCenter() != null)
         {
            moves.add(mc);
         }
      }
      return moves;
   }
}
