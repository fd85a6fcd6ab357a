package obladex.gcode;

/**
 * A place in a G-code source: file name and line number (1 based). The parser makes one instance
 * per source line and shares it among all segments compiled from that line.
 */
public class FilePos
{
   private final String m_FileName;

   private final int m_LineNo;

   public FilePos(String fileName, int lineNo)
   {
      m_FileName = fileName;
      m_LineNo = lineNo;
   }

   public String getFileName()
   {
      return m_FileName;
   }

   public int getLineNo()
   {
      return m_LineNo;
   }

   @Override
   public String toString()
   {
      return "file '" + m_FileName + "' line " + m_LineNo;
   }
}
