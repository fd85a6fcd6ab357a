package obladex;

import obladex.gcode.FileReader;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Compiles G-code on its own thread, one request after the other in the order asked, with
 * Main.m_Parser from the machine state at the time of the compile. The result goes to the
 * request's callback on this thread.
 */
public class BackgroundCompiler extends Thread
{
   /**
    * Told the outcome of one compile; fullList holds the files the program read, main file
    * first.
    */
   public interface CompileCompleted
   {
      void compileError(List<File> fullList, Parser.ParseException ex);

      void compileCompleted(List<File> fullList, Machcode progCode);
   }

   private static class Request
   {
      final File                m_MainFile;
      final Map<String, byte[]> m_Files;
      final CompileCompleted    m_Callback;

      Request(File mainFile, Map<String, byte[]> files, CompileCompleted callback)
      {
         m_MainFile = mainFile;
         m_Files    = files;
         m_Callback = callback;
      }
   }

   private final Main                m_Main;
   private final LinkedList<Request> m_Requests = new LinkedList<>();
   private volatile boolean          m_Compiling;

   /**
    * Starts the compiler thread (a daemon).
    */
   public BackgroundCompiler(Main main)
   {
      super("BackgroundCompiler");
      m_Main = main;
      setDaemon(true);
      start();
   }

   /**
    * Queues a compile of mainFile; files maps canonical paths to contents that are used instead
    * of the files on disk. A null mainFile compiles the text held under the canonical path of
    * "anonymous" in the working directory.
    */
   public synchronized void compile(File mainFile, Map<String, byte[]> files, CompileCompleted callback)
   {
      m_Compiling = true;
      m_Requests.add(new Request(mainFile != null ? mainFile : new File("anonymous").getAbsoluteFile(), files, callback));
      notifyAll();
   }

   /**
    * True from a compile request until its callback has returned and no other is waiting.
    */
   public boolean isCompiling()
   {
      return m_Compiling;
   }

   /**
    * Gives the parser the files of a program: a name relative to the main file's folder or
    * absolute, taken from files when it holds the file's canonical path, else read from disk.
    * Every file given out is appended to used.
    */
   static FileReader.FileAccessor newFileAccessor(File mainFile, Map<String, byte[]> files, List<File> used)
   {
      return fileName ->
      {
         File f = new File(fileName);
         if (!f.isAbsolute())
            f = new File(mainFile.getAbsoluteFile().getParentFile(), fileName);
         byte[] bytes = files.get(f.getCanonicalPath());
         if (bytes == null)
            bytes = Files.readAllBytes(f.toPath());
         used.add(f);
         return new String(bytes, StandardCharsets.ISO_8859_1);
      };
   }

   @Override
   public void run()
   {
      while (true)
      {
         Request r;
         synchronized (this)
         {
            while (m_Requests.isEmpty())
            {
               try
               {
                  wait();
               }
               catch (InterruptedException ex)
               {
                  return;
               }
            }
            r = m_Requests.removeFirst();
         }
         m_Main.m_MachController.setCompiling(true);
         // The program starts where the motors are now, e.g. after a jog or an earlier script.
         m_Main.m_MachController.syncMachStateWithMotorPositions();
         List<File> used = new LinkedList<>();
         try
         {
            Machcode code = m_Main.m_Parser.parseFile(m_Main.m_ActualMachState,
                  newFileAccessor(r.m_MainFile, r.m_Files, used), r.m_MainFile.getName(), null);
            r.m_Callback.compileCompleted(used, code);
         }
         catch (Parser.ParseException ex)
         {
            r.m_Callback.compileError(used, ex);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         synchronized (this)
         {
            if (m_Requests.isEmpty())
            {
               m_Compiling = false;
               m_Main.m_MachController.setCompiling(false);
            }
         }
      }
   }
}
