/*
 * Small replacement for the outside diolanupdater library, which no registry serves: only the
 * members the program calls.
 */
package diolanupdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A firmware memory image read from an Intel HEX file. Bytes the file does not set read as the
 * fill value.
 */
public class MemoryImage
{
    private static final int SEGMENT_SIZE = 0x10000;

    /** 64 KiB segments by address / SEGMENT_SIZE, made when a record first writes into them */
    private final Map<Integer, byte[]> m_Segments = new HashMap<>();
    private byte m_Fill;

    /**
     * Reads the records of an Intel HEX file (data, end of file, extended segment and linear
     * addresses; start addresses are skipped) into this image. Throws IOException on a malformed
     * record, on a record whose checksum is wrong when verifyChecksums is set, and on a file
     * without end-of-file record.
     */
    public void readIntelHex(InputStream stream, byte fill, boolean verifyChecksums) throws IOException
    {
        m_Fill = fill;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
        int base = 0;
        int lineNo = 0;
        String line;
        while ((line = reader.readLine()) != null)
        {
            lineNo++;
            line = line.trim();
            if (line.isEmpty())
            {
                continue;
            }
            if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0)
            {
                throw new IOException("Intel HEX line " + lineNo + ": not a record");
            }
            byte[] record = new byte[(line.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < record.length; i++)
            {
                record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                sum += record[i];
            }
            int length = record[0] & 0xff;
            if (record.length != length + 5)
            {
                throw new IOException("Intel HEX line " + lineNo + ": wrong length");
            }
            if (verifyChecksums && (sum & 0xff) != 0)
            {
                throw new IOException("Intel HEX line " + lineNo + ": checksum error");
            }
            int address = ((record[1] & 0xff) << 8) | (record[2] & 0xff);
            switch (record[3])
            {
                case 0:
                    for (int i = 0; i < length; i++)
                    {
                        int a = base + address + i;
                        m_Segments.computeIfAbsent(a / SEGMENT_SIZE, k -> newSegment())[a % SEGMENT_SIZE] = record[4 + i];
                    }
                    break;
                case 1:
                    return;
                case 2:
                    base = (((record[4] & 0xff) << 8) | (record[5] & 0xff)) << 4;
                    break;
                case 4:
                    base = (((record[4] & 0xff) << 8) | (record[5] & 0xff)) << 16;
                    break;
                default:
                    break;
            }
        }
        throw new IOException("Intel HEX file has no end-of-file record");
    }

    private byte[] newSegment()
    {
        byte[] segment = new byte[SEGMENT_SIZE];
        Arrays.fill(segment, m_Fill);
        return segment;
    }

    /**
     * The bytes from start up to end (exclusive).
     */
    byte[] getBytes(int start, int end)
    {
        byte[] bytes = new byte[end - start];
        for (int a = start; a < end; a++)
        {
            byte[] segment = m_Segments.get(a / SEGMENT_SIZE);
            bytes[a - start] = segment != null ? segment[a % SEGMENT_SIZE] : m_Fill;
        }
        return bytes;
    }
}
