/*
 * Drives a motor board over USB HID, where each 64-byte output report is answered by an input
 * report whose byte 63 echoes the request's id. sendMessage stamps that id, sends the report and
 * then blocks on m_InputMessageSema4. handleInputMessage, called from the device listener, stores
 * the matching reply and wakes it. tryToOpenDevice must return CONNECTED before sendMessage can do
 * anything but throw.
 */
package brivatro;

import com.obladex.plugin.ConnectionState;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.List;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.InputReportListener;
import purejavahidapi.PureJavaHidApi;

public class BrivaTroComm implements BrivaTroMotorController.ToadPlusCommInterface {
	
	private volatile HidDevice m_Device;
	private volatile boolean m_MessageReceived;
	private volatile Object m_InputMessageSema4 = new Object();
	private volatile byte m_InputMessageId;
	private volatile byte m_OutputMessageId;
	private volatile byte[] m_InputData;
	
	private final static short VID = 0x1D50;
	private final static short PID = 0x6020;	

	private boolean m_AccessDenied;

	/**
	 * Returns the first enumerated device whose ids both match, or null when none is attached,
	 * which tryToOpenDevice turns into DEVICE_NOT_FOUND.
	 */
	private HidDevice openDevice() throws IOException {
		List<HidDeviceInfo> enDevs = PureJavaHidApi.enumerateDevices();
		for (HidDeviceInfo info : enDevs) {
			if( info.getVendorId() == VID && info.getProductId() == PID ) {
				return PureJavaHidApi.openDevice(info);
			}
		}
		return null;
	}
	
	@Override
	public boolean getAccessDenied() {
		return m_AccessDenied;
	}

	@Override
	public ConnectionState tryToOpenDevice() {
		System.out.println("OPEN DEVICE");
		
		if( m_Device != null ) return ConnectionState.CONNECTED; 
		
		// AccessDeniedException extends IOException, so its handler has to come first; the flag it
		// sets is what getAccessDenied reports.
		try {
			m_Device = openDevice();
			m_AccessDenied = false;
		} catch (AccessDeniedException e) {
			m_AccessDenied = true;
			return ConnectionState.ACCESS_DENIED;			
		} catch (IOException e) {
			m_AccessDenied = false;
			return ConnectionState.DEVICE_NOT_RESPONDING;
		}

		if( m_Device != null ) {
			
			m_Device.setInputReportListener(new InputReportListener()
			{
				@Override
				public void onInputReport(HidDevice source, byte id, byte[] data, int len) {
	            	handleInputMessage(data);
				}
			});	
			return ConnectionState.CONNECTED;
		}
		
		return ConnectionState.DEVICE_NOT_FOUND;
	}
	
	@Override	
	public ConnectionState tryToCloseDevice() {
		System.out.println("CLOSE DEVICE");

		try {
			if( m_Device != null ) m_Device.close();
		}
		catch (IllegalStateException e) {
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
		
		m_Device = null;
		return ConnectionState.SHUTDOWN;
	}
	
	/**
	 * Byte 63 holds the id echoed by the board; the first 64 bytes go into a new array each time,
	 * so a reply already returned to a caller is not overwritten by the next report.
	 */
	private void handleInputMessage(byte[] data) {
		synchronized( m_InputMessageSema4) {
			m_MessageReceived = true;
			m_InputMessageId = data[63];
			m_InputData = new byte[64]; // for multi threaded access.We do make copies 
			System.arraycopy(data, 0, m_InputData, 0, m_InputData.length);
			m_InputMessageSema4.notifyAll();
		}			
	}	

	@Override	
	public byte[] sendMessage(byte[] message) throws IOException, InterruptedException {

		if( m_Device != null ) {

			// The byte counter wraps from 127 to -128, and only equality with the echoed id is
			// tested.
			message[63] = ++m_OutputMessageId;
			m_Device.setOutputReport((byte)0, message, 64); 
			
			// wait for the response
			synchronized( m_InputMessageSema4) {
				int retries = 0;
				// A report with another id just loops again without counting; each 200 ms wait
				// with no report counts and retries is never reset, so timeouts one to three only
				// log and the fourth throws, after about 800 ms of silence.
				while( m_InputMessageId != m_OutputMessageId ) { 
					m_MessageReceived = false;
					m_InputMessageSema4.wait(200);
					
					if( !m_MessageReceived ) {
						if( ++retries > 3 ) {
							System.err.println("BrivaTroComm.sendMessage(): timeout/fail");
							throw new IOException("Maximum number of timouts exceeded");
						}
						else {
							System.err.println("BrivaTroComm.sendMessage(): timeout/retrying");
						}
					}
				}
				return m_InputData;
			}
		}
		else {
			throw new IOException("Device not open");
		}
	}
}
