/*
 * Stand-in for the TOAD4+ in its bootloader (1d50:6020) for runs without the hardware, not part
 * of the HID library: listed when the system property purejavahidapi.standins names "bootloader"
 * or "bootloader=FILE"; it answers the protocol of diolanupdater.UpdateFirmware and keeps the
 * flash it is sent.
 */
package purejavahidapi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A 32 KiB flash, erased to 0xFF. ERASE, WRITE and READ requests are answered as UpdateFirmware
 * documents, other requests and addresses outside the flash are refused. START writes the whole
 * flash to the file named in the setting (byte N of the file is address N), if one is named, and
 * prints what was written.
 */
class StandInBootloader extends StandIn
{
    private static final int FLASH_SIZE = 0x8000;
    private static final int ERASE_BLOCK = 64;
    private static final int REPORT_SIZE = 64;

    private final byte[] m_Flash = new byte[FLASH_SIZE];
    private final String m_File;
    /** lowest and highest address written, highest exclusive */
    private int m_Low = FLASH_SIZE;
    private int m_High;

    StandInBootloader(String file)
    {
        super("bootloader", 0x1d50, 0x6020);
        m_File = file;
        Arrays.fill(m_Flash, (byte) 0xff);
    }

    @Override
    synchronized void output(Device device, byte[] data)
    {
        byte[] reply = new byte[REPORT_SIZE];
        reply[0] = data[0];
        reply[1] = data[1];
        int address = (data[2] & 0xff) | (data[3] & 0xff) << 8 | (data[4] & 0xff) << 16;
        int length = data[5] & 0xff;
        boolean inFlash = address + (data[0] == 'E' ? ERASE_BLOCK : length) <= FLASH_SIZE;
        if (data[0] == 'E' && inFlash)
        {
            Arrays.fill(m_Flash, address, address + ERASE_BLOCK, (byte) 0xff);
        }
        else if (data[0] == 'W' && inFlash)
        {
            System.arraycopy(data, 6, m_Flash, address, length);
            m_Low = Math.min(m_Low, address);
            m_High = Math.max(m_High, address + length);
        }
        else if (data[0] == 'R' && inFlash)
        {
            System.arraycopy(m_Flash, address, reply, 6, length);
        }
        else if (data[0] == 'S')
        {
            start();
            return;
        }
        else
        {
            reply[2] = 1;
        }
        device.input((byte) 0, reply);
    }

    private void start()
    {
        String kept = "";
        if (m_File != null)
        {
            try
            {
                Files.write(Paths.get(m_File), m_Flash);
                kept = ", flash kept in " + m_File;
            }
            catch (IOException e)
            {
                kept = ", flash not kept: " + e;
            }
        }
        System.out.printf("bootloader stand-in: started, written 0x%04X..0x%04X%s%n", m_Low, m_High, kept);
    }
}
