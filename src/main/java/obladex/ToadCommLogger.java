package obladex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs the 64-byte frames exchanged with the TOAD board into toadcomm-&lt;date-time&gt;.log files
 * of the debug logs dir while logging is enabled: one line per exchange with the time in ms, the
 * running flag, the request and the reply in hex. A null dir makes the logger inert.
 */
public class ToadCommLogger
{
    private static final String PREFIX = "toadcomm-";
    private static final long MAX_AGE_MS = 7L * 24 * 3600 * 1000;

    private final String m_LogDir;
    /** what the setting asks for */
    private volatile boolean m_Requested;
    /** as requested, but false after a write error until logging is switched on again */
    private volatile boolean m_Enabled;
    private BufferedWriter m_Writer;

    /**
     * logDir ends with a separator, or is null for no logging.
     */
    public ToadCommLogger(String logDir)
    {
        m_LogDir = logDir;
    }

    /**
     * Switches logging on or off; off closes the current file. Called repeatedly with the same
     * value, it changes nothing.
     */
    public void enableToadCommLogging(boolean enable)
    {
        if (enable != m_Requested)
        {
            m_Requested = enable;
            m_Enabled = enable;
            if (!enable)
            {
                stopLogging();
            }
        }
    }

    /**
     * Closes the current file; the next frame logged starts a new one.
     */
    public synchronized void stopLogging()
    {
        if (m_Writer != null)
        {
            try
            {
                m_Writer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            m_Writer = null;
        }
    }

    /**
     * Deletes the log files of this logger that are older than a week.
     */
    public void cleanupLogDir()
    {
        File[] files = m_LogDir == null ? null : new File(m_LogDir).listFiles((dir, name) -> name.startsWith(PREFIX));
        if (files != null)
        {
            long oldest = System.currentTimeMillis() - MAX_AGE_MS;
            for (File file : files)
            {
                if (file.lastModified() < oldest)
                {
                    file.delete();
                }
            }
        }
    }

    /**
     * Starts the line of a request frame; running[0] is 1 while a program runs.
     */
    public synchronized void logMessage(byte[] running, byte[] frame)
    {
        if (!m_Enabled || m_LogDir == null)
        {
            return;
        }
        try
        {
            if (m_Writer == null)
            {
                new File(m_LogDir).mkdirs();
                m_Writer = new BufferedWriter(new FileWriter(m_LogDir + PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log"));
            }
            m_Writer.write(String.format("%d|%d|%s", System.currentTimeMillis(), running[0], hex(frame)));
        }
        catch (IOException e)
        {
            System.err.println("TOAD comm log: " + e);
            m_Enabled = false;
            stopLogging();
        }
    }

    /**
     * Ends the line of the last request with the reply frame.
     */
    public synchronized void logResponse(byte[] reply)
    {
        if (m_Writer == null)
        {
            return;
        }
        try
        {
            m_Writer.write("|" + hex(reply) + "\n");
        }
        catch (IOException e)
        {
            System.err.println("TOAD comm log: " + e);
            m_Enabled = false;
            stopLogging();
        }
    }

    private static String hex(byte[] frame)
    {
        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < 64; i++)
        {
            sb.append(String.format("%02X", frame[i]));
        }
        return sb.toString();
    }
}
