package obladex;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The program's Java console: once the standard streams are redirected, everything printed also
 * goes to a console window (F12) and, while enabled, to a log file in the log dir.
 */
public class JavaConsole
{
    private static final int MAX_TEXT_LENGTH = 1000000;
    private static final int KEPT_LOG_FILES = 10;

    private static JTextArea m_Text;
    private static final StringBuilder m_Pending = new StringBuilder();
    private static JFrame m_Frame;
    private static String m_LogDir;
    private static OutputStream m_LogFile;

    /**
     * Passes the bytes on to the original stream and copies them to the window and the log file.
     */
    private static class ConsoleStream extends OutputStream
    {
        private final PrintStream m_Original;

        ConsoleStream(PrintStream original)
        {
            m_Original = original;
        }

        @Override
        public void write(int b)
        {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length)
        {
            m_Original.write(bytes, offset, length);
            synchronized (JavaConsole.class)
            {
                try
                {
                    if (m_LogFile != null)
                        m_LogFile.write(bytes, offset, length);
                }
                catch (IOException e)
                {
                    m_Original.println("Java console log: " + e);
                }
                // one EDT task appends all that has come in since the last one
                if (m_Pending.length() == 0)
                    SwingUtilities.invokeLater(JavaConsole::appendPending);
                m_Pending.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The console text, made on first use on the EDT (Swing is not thread safe).
     */
    private static JTextArea text()
    {
        if (m_Text == null)
        {
            m_Text = new JTextArea();
            m_Text.setEditable(false);
            m_Text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        }
        return m_Text;
    }

    private static void appendPending()
    {
        String pending;
        synchronized (JavaConsole.class)
        {
            pending = m_Pending.toString();
            m_Pending.setLength(0);
        }
        text().append(pending);
        int excess = m_Text.getDocument().getLength() - MAX_TEXT_LENGTH;
        if (excess > 0)
            m_Text.replaceRange("", 0, excess);
    }

    /**
     * Shows the console window: clear empties it first, show makes it visible, toFront raises it
     * over the main window.
     */
    public static void openConsole(boolean clear, boolean show, boolean toFront)
    {
        if (m_Frame == null)
        {
            m_Frame = new JFrame("OblaDex Java Console");
            m_Frame.add(new JScrollPane(text()));
            m_Frame.setSize(900, 600);
        }
        if (clear)
            m_Text.setText("");
        m_Frame.setVisible(show);
        if (toFront)
            m_Frame.toFront();
    }

    /**
     * Routes System.out and System.err through the console (they still reach the terminal).
     */
    public static void redirectStdOutputStreamsToConsole()
    {
        System.setOut(new PrintStream(new ConsoleStream(System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new ConsoleStream(System.err), true, StandardCharsets.UTF_8));
    }

    /**
     * The directory of the log files, ending in a separator.
     */
    public static void setLogDir(String logDir)
    {
        m_LogDir = logDir;
    }

    /**
     * Starts a new log file (console-<date-time>.log in the log dir) or closes the current one; a
     * call that changes nothing does nothing.
     */
    public static synchronized void enableJavaConsoleLogToFile(boolean enable)
    {
        try
        {
            if (enable && m_LogFile == null)
            {
                new File(m_LogDir).mkdirs();
                String name = "console-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log";
                m_LogFile = new FileOutputStream(m_LogDir + name);
            }
            if (!enable && m_LogFile != null)
            {
                m_LogFile.close();
                m_LogFile = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all but the newest log files of the log dir.
     */
    public static void cleanupLogDir()
    {
        File[] logs = new File(m_LogDir).listFiles((dir, name) -> name.startsWith("console-") && name.endsWith(".log"));
        if (logs == null)
            return;
        Arrays.sort(logs, Comparator.comparing(File::getName).reversed());
        for (int i = KEPT_LOG_FILES; i < logs.length; i++)
            logs[i].delete();
    }
}
