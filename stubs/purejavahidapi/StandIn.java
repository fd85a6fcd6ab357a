/*
 * Stand-in devices for runs without the hardware, not part of the HID library: the base of the
 * stand-ins PureJavaHidApi lists besides the real devices when the system property
 * purejavahidapi.standins names them.
 */
package purejavahidapi;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in HID device. The setting purejavahidapi.standins lists them, comma separated, each as
 * kind or kind=file: toad, bootloader[=file], whb04[=file], whb04b[=file], joystick[=file]. The
 * kinds listed in purejavahidapi.standins.denied answer access denied when opened.
 */
abstract class StandIn extends HidDeviceInfo
{
    private static final String SETTING = "purejavahidapi.standins";
    private static final String DENIED_SETTING = "purejavahidapi.standins.denied";

    /** the stand-ins made so far by their entry in the setting; each keeps its state between enumerations */
    private static final Map<String, StandIn> m_StandIns = new HashMap<>();

    private final String m_Kind;
    private final short m_VendorId;
    private final short m_ProductId;

    StandIn(String kind, int vendorId, int productId)
    {
        m_Kind = kind;
        m_VendorId = (short) vendorId;
        m_ProductId = (short) productId;
    }

    /**
     * The stand-ins the setting names now, in its order.
     */
    static synchronized List<HidDeviceInfo> list()
    {
        List<HidDeviceInfo> list = new ArrayList<>();
        for (String entry : System.getProperty(SETTING, "").split(","))
        {
            entry = entry.trim();
            if (!entry.isEmpty())
            {
                list.add(m_StandIns.computeIfAbsent(entry, StandIn::create));
            }
        }
        return list;
    }

    private static StandIn create(String entry)
    {
        int eq = entry.indexOf('=');
        String kind = eq < 0 ? entry : entry.substring(0, eq);
        String file = eq < 0 ? null : entry.substring(eq + 1);
        switch (kind)
        {
            case "toad":
                return new StandInBoard();
            case "bootloader":
                return new StandInBootloader(file);
            case "whb04":
                return new StandInFedDevice(kind, 0x10ce, 0xeb70, file);
            case "whb04b":
                return new StandInFedDevice(kind, 0x10ce, 0xeb93, file);
            case "joystick":
                return new StandInFedDevice(kind, 0x0810, 0x0005, file);
            default:
                throw new IllegalArgumentException("No stand-in '" + kind + "' (" + SETTING + ")");
        }
    }

    @Override
    public short getVendorId()
    {
        return m_VendorId;
    }

    @Override
    public short getProductId()
    {
        return m_ProductId;
    }

    @Override
    final HidDevice open() throws IOException
    {
        if (Arrays.asList(System.getProperty(DENIED_SETTING, "").split("\\s*,\\s*")).contains(m_Kind))
        {
            throw new AccessDeniedException(m_Kind + " stand-in", null, "access denied (" + DENIED_SETTING + ")");
        }
        Device device = new Device();
        opened();
        return device;
    }

    /**
     * Called when the stand-in is opened.
     */
    void opened()
    {
    }

    /**
     * Called when device gets an input report listener.
     */
    void listening(Device device)
    {
    }

    /**
     * Handles an output report written to device.
     */
    void output(Device device, byte[] data)
    {
    }

    /**
     * Handles a feature report written to the stand-in.
     */
    void feature(byte reportID, byte[] data)
    {
    }

    /**
     * An open stand-in: the reports written to it go to its StandIn, which answers through input.
     * Stand-ins are never unplugged.
     */
    class Device extends HidDevice
    {
        private volatile InputReportListener m_Listener;
        private volatile boolean m_Open = true;

        @Override
        public void setInputReportListener(InputReportListener listener)
        {
            m_Listener = listener;
            listening(this);
        }

        @Override
        public void setDeviceRemovalListener(DeviceRemovalListener listener)
        {
        }

        @Override
        public int setOutputReport(byte reportID, byte[] data, int length)
        {
            output(this, Arrays.copyOf(data, length));
            return length;
        }

        @Override
        public int setFeatureReport(byte reportID, byte[] data, int length)
        {
            feature(reportID, Arrays.copyOf(data, length));
            return length;
        }

        @Override
        public HidDeviceInfo getHidDeviceInfo()
        {
            return StandIn.this;
        }

        @Override
        public void close()
        {
            m_Open = false;
        }

        boolean isOpen()
        {
            return m_Open;
        }

        /**
         * Hands an input report to the listener, as the device would send it.
         */
        void input(byte reportID, byte[] data)
        {
            InputReportListener listener = m_Listener;
            if (m_Open && listener != null)
            {
                listener.onInputReport(this, reportID, data, data.length);
            }
        }
    }
}
