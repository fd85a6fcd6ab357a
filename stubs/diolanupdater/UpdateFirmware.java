/*
 * Small replacement for the outside diolanupdater library, which no registry serves: only the
 * members the program calls. The bootloader protocol below is this replacement's own.
 */
package diolanupdater;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

/**
 * Writes a firmware image into a HID bootloader.
 * <p>
 * Protocol: every request and reply is a 64-byte report. A request holds the command in byte 0,
 * a sequence id in byte 1, the address in bytes 2-4 (little-endian), a length in byte 5 and up
 * to CHUNK data bytes from byte 6. The reply repeats bytes 0 and 1, has 0 in byte 2 on success
 * and, for READ, the data from byte 6. ERASE clears the BLOCK bytes at the address, WRITE and
 * READ move length bytes, START leaves the bootloader for the new firmware and is not answered.
 */
public class UpdateFirmware
{
    private static final byte CMD_ERASE = 'E';
    private static final byte CMD_WRITE = 'W';
    private static final byte CMD_READ = 'R';
    private static final byte CMD_START = 'S';
    private static final int BLOCK = 64;
    private static final int CHUNK = 32;
    /** progress is reported every this many bytes */
    private static final int REPORT_STEP = 1024;
    private static final int REPORT_SIZE = 64;
    private static final long TIMEOUT_MS = 1000;

    /**
     * Receives status text and a percentage while an update runs.
     */
    public interface Progress
    {
        public void report(String status, int percent);
    }

    private final BlockingQueue<byte[]> m_Replies = new LinkedBlockingQueue<>();
    private byte m_Id;

    /**
     * Erases, writes and verifies the image bytes from startAddress up to endAddress (multiples of
     * BLOCK) in the first device with the given ids, then starts the new firmware.
     * FileNotFoundException when no such device is attached.
     */
    public void updateFirmware(short vid, short pid, MemoryImage image, int startAddress, int endAddress, Progress progress)
            throws IOException, InterruptedException
    {
        HidDevice device = null;
        for (HidDeviceInfo info : PureJavaHidApi.enumerateDevices())
        {
            if (info.getVendorId() == vid && info.getProductId() == pid)
            {
                device = PureJavaHidApi.openDevice(info);
                break;
            }
        }
        if (device == null)
        {
            throw new FileNotFoundException(String.format("No HID device %04X:%04X", vid & 0xffff, pid & 0xffff));
        }
        device.setInputReportListener((source, id, data, length) -> m_Replies.add(Arrays.copyOf(data, REPORT_SIZE)));
        try
        {
            byte[] bytes = image.getBytes(startAddress, endAddress);
            int steps = 2 * bytes.length / CHUNK;
            int step = 0;
            for (int offset = 0; offset < bytes.length; offset += CHUNK, step++)
            {
                if (offset % REPORT_STEP == 0)
                {
                    progress.report(String.format("Writing 0x%04X", startAddress + offset), 100 * step / steps);
                }
                if (offset % BLOCK == 0)
                {
                    request(device, CMD_ERASE, startAddress + offset, null);
                }
                request(device, CMD_WRITE, startAddress + offset, Arrays.copyOfRange(bytes, offset, offset + CHUNK));
            }
            for (int offset = 0; offset < bytes.length; offset += CHUNK, step++)
            {
                byte[] reply = request(device, CMD_READ, startAddress + offset, new byte[CHUNK]);
                if (!Arrays.equals(reply, 6, 6 + CHUNK, bytes, offset, offset + CHUNK))
                {
                    throw new IOException(String.format("Verify failed at 0x%04X", startAddress + offset));
                }
                if (offset % REPORT_STEP == 0)
                {
                    progress.report(String.format("Verifying 0x%04X", startAddress + offset), 100 * step / steps);
                }
            }
            device.setOutputReport((byte) 0, frame(CMD_START, 0, null), REPORT_SIZE);
            progress.report("Firmware updated", 100);
        }
        finally
        {
            device.close();
        }
    }

    private byte[] frame(byte command, int address, byte[] data)
    {
        byte[] frame = new byte[REPORT_SIZE];
        frame[0] = command;
        frame[1] = ++m_Id;
        frame[2] = (byte) address;
        frame[3] = (byte) (address >> 8);
        frame[4] = (byte) (address >> 16);
        if (data != null)
        {
            frame[5] = (byte) data.length;
            System.arraycopy(data, 0, frame, 6, data.length);
        }
        return frame;
    }

    /**
     * Sends one request (for READ, data only gives the length) and returns its reply.
     */
    private byte[] request(HidDevice device, byte command, int address, byte[] data) throws IOException, InterruptedException
    {
        m_Replies.clear();
        byte[] frame = frame(command, address, data);
        device.setOutputReport((byte) 0, frame, REPORT_SIZE);
        byte[] reply = m_Replies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (reply == null)
        {
            throw new IOException("The bootloader does not answer");
        }
        if (reply[0] != command || reply[1] != frame[1] || reply[2] != 0)
        {
            throw new IOException(String.format("The bootloader refused command %c at 0x%04X", command, address));
        }
        return reply;
    }
}
