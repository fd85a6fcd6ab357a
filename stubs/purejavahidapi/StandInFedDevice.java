/*
 * Stand-in for a HID pendant (WHB04 10ce:eb70, WHB04B 10ce:eb93) or the joystick (0810:0005) for
 * runs without the hardware, not part of the HID library: listed when the system property
 * purejavahidapi.standins names whb04, whb04b or joystick, each optionally as kind=FILE.
 */
package purejavahidapi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Sends the input reports of a text file and prints the feature reports it gets (a pendant's
 * DROs). The file is read from the top each time a listener is set on the open device. Each line
 * is either one report in hex bytes, the report ID first (00 for a device without report IDs),
 * e.g. "04 00 00 11 02", or "wait MS" to pause MS milliseconds; empty lines and lines starting
 * with # are skipped.
 */
class StandInFedDevice extends StandIn
{
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    private final String m_Name;
    private final String m_File;

    StandInFedDevice(String kind, int vendorId, int productId, String file)
    {
        super(kind, vendorId, productId);
        m_Name = kind + " stand-in";
        m_File = file;
    }

    @Override
    void listening(Device device)
    {
        if (m_File != null)
        {
            Thread feeder = new Thread(() -> feed(device), m_Name);
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    private void feed(Device device)
    {
        int lineNo = 0;
        try
        {
            List<String> lines = Files.readAllLines(Paths.get(m_File));
            for (String line : lines)
            {
                lineNo++;
                line = line.trim();
                if (!device.isOpen())
                {
                    return;
                }
                if (line.startsWith("wait "))
                {
                    Thread.sleep(Long.parseLong(line.substring(5).trim()));
                }
                else if (!line.isEmpty() && !line.startsWith("#"))
                {
                    byte[] report = HEX.parseHex(line.replaceAll("\\s+", " "));
                    device.input(report[0], Arrays.copyOfRange(report, 1, report.length));
                }
            }
            System.out.println(m_Name + ": all reports of " + m_File + " sent");
        }
        catch (Exception e)
        {
            System.out.println(m_Name + ": " + m_File + (lineNo > 0 ? " line " + lineNo : "") + ": " + e);
        }
    }

    @Override
    void feature(byte reportID, byte[] data)
    {
        System.out.println(m_Name + ": feature report " + HEX.toHexDigits(reportID) + ": " + HEX.formatHex(data));
    }
}
