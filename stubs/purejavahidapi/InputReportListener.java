/*
 * Small replacement for the purejavahidapi package the program imports: only the members the
 * program calls. Real devices are handed on to io.github.jna4usb.purejavahidapi.
 */
package purejavahidapi;

/**
 * Receives the input reports of an open device.
 */
public interface InputReportListener
{
    public void onInputReport(HidDevice source, byte reportID, byte[] reportData, int length);
}
