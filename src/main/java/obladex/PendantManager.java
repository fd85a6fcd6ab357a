/*
 * Polls the HID device list once a second on a thread started by the constructor. For each newly
 * seen device whose vendor and product IDs match, it creates a WHB04 or WHB04B handler, keyed by a
 * "VID:PID" string. removePendant drops an entry by the same key, so the device is picked up again
 * on a later scan. An access-denied failure sets a flag that getAccessDenied exposes; the flag is
 * cleared when a pendant is next added.
 */
package obladex;

import obladex.pendant.Pendant;

import hb04pendant.WHB04;
import hb04pendant.WHB04B;

import java.nio.file.AccessDeniedException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import printf.Printf;

import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

public class PendantManager {

	private Main	 m_Main;
	private Thread	 m_Thread;
	/**
	 * A synchronized map, because the polling thread and removePendant both modify it.
	 */
	private Map<String, Pendant> m_Path2Pendant = new Hashtable<>();
	private boolean m_AccessDenied = false;

	public PendantManager(Main main) {
		m_Main = main;
		m_Thread = new Thread(() -> runOnBackground());
		m_Thread.start();
	}

	public boolean getAccessDenied() {
		return m_AccessDenied;
	}

	private void addPendant(String path, Pendant pendant) {
		m_Path2Pendant.put(path, pendant);
		Printf.println("Add pendant " + pendant.getClass().getSimpleName() + " : " + path);
	}

	/**
	 * 
	 * @param info is a HidDeviceInfo
	 * @return a string with the format VID:PID
	 */
	private String getPath(HidDeviceInfo info) {
		// Example: vendor 0x10CE and product 0xEB70 give "10CE:EB70"; two identical pendants
		// therefore share one key, and only the first is added.
		return String.format("%04X:%04X", 0x0000ffff & info.getVendorId(), info.getProductId());
	}

	public void removePendant(HidDeviceInfo info) {
		String path;

		if ( null == info ) {
			throw new IllegalArgumentException();
		}

		path = getPath(info);
		Printf.println("Remove pendant "+m_Path2Pendant.get(path).getClass().getSimpleName()+" : "+path);
		m_Path2Pendant.remove(path);
	}

	private void runOnBackground() {
		for (;;)
			try {
				Thread.sleep(1000);
				List<HidDeviceInfo> list = PureJavaHidApi.enumerateDevices();

				for (HidDeviceInfo info : list) {
					String path = getPath(info);
					if (path == null || m_Path2Pendant.containsKey(path))
						continue;
					// HB04 pendant
					if ((info.getVendorId() == (short)0x10CE) && (info.getProductId() == (short)0xEB70)) {
						addPendant(path, new WHB04(m_Main, info));
						m_AccessDenied = false;
					}
					// HB04B pendant
					if ((info.getVendorId() == (short)0x10CE) && (info.getProductId() == (short)0xEB93)) {
						addPendant(path, new WHB04B(m_Main, info));
						m_AccessDenied = false;
					}
				}
			
			} catch(AccessDeniedException ace) {
				// The current scan is abandoned and retried after the next one-second sleep.
				m_AccessDenied = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}
}
