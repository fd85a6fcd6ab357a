package diolanupdater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MemoryImageTest
{
    private static final String HEX = ":0408000001020304EA\n:020000040001F9\n:02000200AABB97\n:00000001FF\n";

    private static MemoryImage read(String hex) throws IOException
    {
        MemoryImage image = new MemoryImage();
        image.readIntelHex(new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)), (byte) 0xff, true);
        return image;
    }

    @Test
    void readsDataRecordsAndFillsTheRest() throws IOException
    {
        MemoryImage image = read(HEX);
        assertArrayEquals(new byte[] { (byte) 0xff, 1, 2, 3, 4, (byte) 0xff }, image.getBytes(0x7ff, 0x805));
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xaa, (byte) 0xbb }, image.getBytes(0x10001, 0x10004));
    }

    @Test
    void rejectsABadChecksum()
    {
        assertThrows(IOException.class, () -> read(HEX.replace("EA", "EB")));
    }
}
