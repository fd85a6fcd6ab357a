/*
 * Small replacement for the purejavahidapi package the program imports: only the members the
 * program calls. Real devices are handed on to io.github.jna4usb.purejavahidapi.
 */
package purejavahidapi;

/**
 * An open HID device.
 */
public abstract class HidDevice
{
    /**
     * Input reports go to listener from now on.
     */
    public abstract void setInputReportListener(InputReportListener listener);

    /**
     * listener is told once when the device is unplugged.
     */
    public abstract void setDeviceRemovalListener(DeviceRemovalListener listener);

    /**
     * Sends an output report of length bytes; returns the number of bytes written.
     */
    public abstract int setOutputReport(byte reportID, byte[] data, int length);

    /**
     * Sends a feature report of length bytes; returns the number of bytes written.
     */
    public abstract int setFeatureReport(byte reportID, byte[] data, int length);

    /**
     * The entry this device was opened from.
     */
    public abstract HidDeviceInfo getHidDeviceInfo();

    public abstract void close();
}
