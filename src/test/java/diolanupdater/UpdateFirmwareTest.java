package diolanupdater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateFirmwareTest
{
    private static final String HEX = ":10080000000102030405060708090A0B0C0D0E0F70\n:047FBC00DEADBEEF89\n:00000001FF\n";

    /** Job 23: the image of a HEX file lands in the stand-in bootloader as it is in the file. */
    @Test
    void flashesAHexFileIntoTheStandInBootloader(@TempDir Path dir) throws Exception
    {
        MemoryImage image = new MemoryImage();
        image.readIntelHex(new ByteArrayInputStream(HEX.getBytes(StandardCharsets.US_ASCII)), (byte) 0xff, true);
        UpdateFirmware.Progress progress = (status, percent) -> { };
        assertThrows(FileNotFoundException.class, () -> new UpdateFirmware().updateFirmware((short) 0x1d50, (short) 0x6020, image, 2048, 32704, progress));

        Path flash = dir.resolve("flash.bin");
        System.setProperty("purejavahidapi.standins", "bootloader=" + flash);
        try
        {
            new UpdateFirmware().updateFirmware((short) 0x1d50, (short) 0x6020, image, 2048, 32704, progress);
        }
        finally
        {
            System.clearProperty("purejavahidapi.standins");
        }
        assertArrayEquals(image.getBytes(2048, 32704), Arrays.copyOfRange(Files.readAllBytes(flash), 2048, 32704));
    }
}
