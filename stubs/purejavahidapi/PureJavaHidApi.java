/*
 * Small replacement for the purejavahidapi package the program imports: only the members the
 * program calls. Real devices are handed on to io.github.jna4usb.purejavahidapi.
 */
package purejavahidapi;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and opens HID devices. Every real device comes from io.github.jna4usb.purejavahidapi;
 * the stand-ins (StandIn) join the list as further HidDeviceInfo subclasses.
 */
public class PureJavaHidApi
{
    /**
     * The devices attached now, then the stand-ins the setting purejavahidapi.standins names.
     */
    public static List<HidDeviceInfo> enumerateDevices()
    {
        List<HidDeviceInfo> list = new ArrayList<>();
        for (io.github.jna4usb.purejavahidapi.HidDeviceInfo info : io.github.jna4usb.purejavahidapi.PureJavaHidApi.enumerateDevices())
        {
            list.add(new LibraryDeviceInfo(info));
        }
        list.addAll(StandIn.list());
        return list;
    }

    /**
     * Opens a listed device; AccessDeniedException when the system refuses access to it.
     */
    public static HidDevice openDevice(HidDeviceInfo info) throws IOException
    {
        return info.open();
    }

    private static class LibraryDeviceInfo extends HidDeviceInfo
    {
        /** errno EACCES, as the library reports a refused open on Linux */
        private static final String ACCESS_DENIED = "errno13";

        private final io.github.jna4usb.purejavahidapi.HidDeviceInfo m_Info;

        LibraryDeviceInfo(io.github.jna4usb.purejavahidapi.HidDeviceInfo info)
        {
            m_Info = info;
        }

        @Override
        public short getVendorId()
        {
            return m_Info.getVendorId();
        }

        @Override
        public short getProductId()
        {
            return m_Info.getProductId();
        }

        @Override
        HidDevice open() throws IOException
        {
            try
            {
                return new LibraryDevice(this, io.github.jna4usb.purejavahidapi.PureJavaHidApi.openDevice(m_Info));
            }
            catch (IOException e)
            {
                if (String.valueOf(e.getMessage()).replace(" ", "").endsWith(ACCESS_DENIED))
                {
                    throw new AccessDeniedException(m_Info.getPath(), null, e.getMessage());
                }
                throw e;
            }
        }
    }

    private static class LibraryDevice extends HidDevice
    {
        private final HidDeviceInfo m_Info;
        private final io.github.jna4usb.purejavahidapi.HidDevice m_Device;

        LibraryDevice(HidDeviceInfo info, io.github.jna4usb.purejavahidapi.HidDevice device)
        {
            m_Info = info;
            m_Device = device;
        }

        @Override
        public void setInputReportListener(InputReportListener listener)
        {
            m_Device.setInputReportListener((source, id, data, length) -> listener.onInputReport(this, id, data, length));
        }

        @Override
        public void setDeviceRemovalListener(DeviceRemovalListener listener)
        {
            m_Device.setDeviceRemovalListener(source -> listener.onDeviceRemoval(this));
        }

        @Override
        public int setOutputReport(byte reportID, byte[] data, int length)
        {
            return m_Device.setOutputReport(reportID, data, length);
        }

        @Override
        public int setFeatureReport(byte reportID, byte[] data, int length)
        {
            return m_Device.setFeatureReport(reportID, data, length);
        }

        @Override
        public HidDeviceInfo getHidDeviceInfo()
        {
            return m_Info;
        }

        @Override
        public void close()
        {
            m_Device.close();
        }
    }
}
