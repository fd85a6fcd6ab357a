/*
 * Small replacement for the purejavahidapi package the program imports: only the members the
 * program calls. Real devices are handed on to io.github.jna4usb.purejavahidapi.
 */
package purejavahidapi;

/**
 * Told when an open device is unplugged.
 */
public interface DeviceRemovalListener
{
    public void onDeviceRemoval(HidDevice source);
}
