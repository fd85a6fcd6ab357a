package obladex.gcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads G-code text (the main file and the files it calls with M98 (name)) line by line, splits
 * each line into comments, words and #n parameter settings, and has the Interpreter compile it
 * into the list of Machcode segments START .. STOP.
 */
public class Parser
{
   /**
    * A compile error with the place where it was found.
    */
   public static class ParseException extends Exception
   {
      private static final long serialVersionUID = 1L;

      private final String m_Error;

      private final FilePos m_FilePos;

      public ParseException(String error, FilePos filePos)
      {
         super(error + " in " + filePos);
         m_Error = error;
         m_FilePos = filePos;
      }

      public String getError()
      {
         return m_Error;
      }

      public FilePos getFilePos()
      {
         return m_FilePos;
      }
   }

   private static final int MAX_CALL_DEPTH = 16;

   private final Interpreter m_Interpreter;

   private FileReader.FileAccessor m_Accessor;

   private Preprocessor m_Preprocessor;

   // the line being scanned
   private String m_Line;

   private int m_Pos;

   private FilePos m_FilePos;

   public Parser(Interpreter interpreter)
   {
      m_Interpreter = interpreter;
   }

   /**
    * Compiles the file fileName, read through accessor, starting from the modal state and
    * position of state (which is left unchanged). Every line goes through preprocessor first when
    * one is given. Returns the START segment; the list ends with STOP.
    */
   public synchronized Machcode parseFile(MachState state, FileReader.FileAccessor accessor, String fileName,
         Preprocessor preprocessor) throws ParseException
   {
      m_Accessor = accessor;
      m_Preprocessor = preprocessor;
      m_FilePos = new FilePos(fileName, 0);
      Machcode start = m_Interpreter.begin(new MachState("COMPILE", state));
      parse(fileName, 0);
      m_Interpreter.end(m_FilePos);
      return start;
   }

   /**
    * Compiles one file; returns false when the program ended in it (M2, M30).
    */
   private boolean parse(String fileName, int depth) throws ParseException
   {
      FileReader reader;
      try
      {
         reader = new FileReader(m_Accessor, fileName);
      }
      catch (IOException e)
      {
         throw new ParseException("Cannot read file '" + fileName + "'", m_FilePos);
      }
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
         m_FilePos = reader.getFilePos();
         if (!parseLine(line, depth))
         {
            return false;
         }
      }
      return true;
   }

   private boolean parseText(String text, int depth) throws ParseException
   {
      FilePos filePos = m_FilePos;
      for (String line : text.split("\r\n|\r|\n"))
      {
         m_FilePos = filePos;
         if (!parseLine(line, depth))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Compiles one line; returns false when it ends the program.
    */
   private boolean parseLine(String line, int depth) throws ParseException
   {
      if (m_Preprocessor != null)
      {
         line = m_Preprocessor.preprocess(line);
      }
      if (line.trim().startsWith("%"))
      {
         m_Interpreter.comment(line.trim(), m_FilePos);
         return true;
      }
      m_Line = line;
      m_Pos = 0;
      Interpreter.Block block = new Interpreter.Block(m_FilePos);
      List<Integer> assignIds = new ArrayList<>();
      List<Double> assignValues = new ArrayList<>();
      String callFile = null;
      for (char c = next(); c != 0; c = next())
      {
         if (c == '(')
         {
            int end = m_Line.indexOf(')', m_Pos);
            if (end < 0)
            {
               throw error("Comment not closed with ')'");
            }
            String text = m_Line.substring(m_Pos, end);
            callFile = callFile == null ? text.trim() : callFile;
            m_Interpreter.comment(text, m_FilePos);
            m_Pos = end + 1;
         }
         else if (c == ';')
         {
            m_Interpreter.comment(m_Line.substring(m_Pos), m_FilePos);
            m_Pos = m_Line.length();
         }
         else if (c == '#')
         {
            int id = (int)Math.round(value());
            if (next() != '=')
            {
               throw error("'=' expected after #" + id);
            }
            assignIds.add(id);
            assignValues.add(value());
         }
         else if (Character.isLetter(c))
         {
            block.add(Character.toUpperCase(c), value());
         }
         else
         {
            throw error("Unexpected '" + c + "'");
         }
      }
      for (int i = 0; i < assignIds.size(); i++)
      {
         m_Interpreter.setUserParameter(assignIds.get(i), assignValues.get(i), m_FilePos);
      }
      // the words of a line with a plugin's code are that code's arguments
      List<String> expansions = new ArrayList<>();
      Map<Character, Double> arguments = Map.copyOf(block.m_Words);
      for (String code : block.codes())
      {
         Interpreter.CompilerExtension extension = m_Interpreter.getExtension(code);
         if (extension != null)
         {
            block.remove(code);
            expansions.add(extension.expand(arguments));
            block.m_Words.clear();
         }
      }
      boolean call = block.remove("M98");
      if (!m_Interpreter.execute(block))
      {
         return false;
      }
      for (String text : expansions)
      {
         if (!parseText(text, depth + 1))
         {
            return false;
         }
      }
      if (call)
      {
         if (callFile == null)
         {
            throw error("M98 needs the file name as a comment: M98 (name)");
         }
         if (depth >= MAX_CALL_DEPTH)
         {
            throw error("Files called too deeply");
         }
         FilePos caller = m_FilePos;
         boolean more = parse(callFile, depth + 1);
         m_FilePos = caller;
         return more;
      }
      return true;
   }

   /**
    * The next character that is not white space, 0 at the end of the line.
    */
   private char next()
   {
      while (m_Pos < m_Line.length() && Character.isWhitespace(m_Line.charAt(m_Pos)))
      {
         m_Pos++;
      }
      return m_Pos < m_Line.length() ? m_Line.charAt(m_Pos++) : 0;
   }

   private char peek()
   {
      char c = next();
      if (c != 0)
      {
         m_Pos--;
      }
      return c;
   }

   private ParseException error(String message)
   {
      return new ParseException(message, m_FilePos);
   }

   /**
    * A value: a number, #n (the value of parameter n), [expression], each with a sign in front.
    */
   private double value() throws ParseException
   {
      char c = next();
      if (c == '-' || c == '+')
      {
         double v = value();
         return c == '-' ? -v : v;
      }
      if (c == '#')
      {
         return m_Interpreter.getParameter((int)Math.round(value()), m_FilePos);
      }
      if (c == '[')
      {
         double v = expression();
         if (next() != ']')
         {
            throw error("']' expected");
         }
         return v;
      }
      if (c != 0)
      {
         m_Pos--;
      }
      int start = m_Pos;
      StringBuilder number = new StringBuilder();
      while (m_Pos < m_Line.length())
      {
         char d = m_Line.charAt(m_Pos);
         boolean exponent = (d == 'E' || d == 'e') && number.length() > 0 && m_Pos + 1 < m_Line.length()
               && "+-0123456789".indexOf(m_Line.charAt(m_Pos + 1)) >= 0;
         if (Character.isDigit(d) || d == '.')
         {
            number.append(d);
         }
         else if (exponent)
         {
            number.append(d).append(m_Line.charAt(m_Pos + 1));
            m_Pos++;
         }
         else if (!Character.isWhitespace(d))
         {
            break;
         }
         m_Pos++;
      }
      try
      {
         return Double.parseDouble(number.toString());
      }
      catch (NumberFormatException e)
      {
         m_Pos = start;
         throw error("Number expected");
      }
   }

   /**
    * Terms joined by + and -; terms are values joined by * and /.
    */
   private double expression() throws ParseException
   {
      double v = term();
      for (char c = peek(); c == '+' || c == '-'; c = peek())
      {
         next();
         v = c == '+' ? v + term() : v - term();
      }
      return v;
   }

   private double term() throws ParseException
   {
      double v = value();
      for (char c = peek(); c == '*' || c == '/'; c = peek())
      {
         next();
         v = c == '*' ? v * value() : v / value();
      }
      return v;
   }
}
