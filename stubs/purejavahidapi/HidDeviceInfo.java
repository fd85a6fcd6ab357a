/*
 * Small replacement for the purejavahidapi package the program imports: only the members the
 * program calls. Real devices are handed on to io.github.jna4usb.purejavahidapi.
 */
package purejavahidapi;

import java.io.IOException;

/**
 * One enumerated HID device. Each kind of device (the library's real ones, later stand-ins)
 * is a subclass that knows how to open itself.
 */
public abstract class HidDeviceInfo
{
    public abstract short getVendorId();

    public abstract short getProductId();

    /**
     * Opens the device this entry describes.
     */
    abstract HidDevice open() throws IOException;
}
