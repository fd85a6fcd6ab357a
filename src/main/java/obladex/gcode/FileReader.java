package obladex.gcode;

import java.io.IOException;

/**
 * Reads a G-code source line by line through a FileAccessor and tells where it is.
 */
public class FileReader
{
   /**
    * Gives the parser the text of the main file and of the files it calls, for instance from the
    * editor's buffers.
    */
   public interface FileAccessor
   {
      /**
       * Returns the whole text of the named file; throws when there is no such file.
       */
      String getFileContents(String fileName) throws IOException;
   }

   private final String m_FileName;

   private final String[] m_Lines;

   private int m_LineIndex;

   private FilePos m_FilePos;

   public FileReader(FileAccessor accessor, String fileName) throws IOException
   {
      m_FileName = fileName;
      m_Lines = accessor.getFileContents(fileName).split("\r\n|\r|\n", -1);
   }

   /**
    * Returns the next line, or null at the end of the file.
    */
   public String readLine()
   {
      if (m_LineIndex >= m_Lines.length)
      {
         return null;
      }
      m_LineIndex++;
      m_FilePos = new FilePos(m_FileName, m_LineIndex);
      return m_Lines[m_LineIndex - 1];
   }

   /**
    * The position of the line last read; one instance per line.
    */
   public FilePos getFilePos()
   {
      return m_FilePos;
   }
}
