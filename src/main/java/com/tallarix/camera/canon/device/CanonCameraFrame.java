package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.device.drivers.CameraLogger;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;

import java.io.IOException;

/**
 * Frame that always holds one CanonCameraServerDevice, added in both constructors, alongside any
 * camera devices.
 */
public class CanonCameraFrame extends GearFrame {
	
	public static final String CANON_FRAME_PRIMARY_IDENTIFIER = "com.tallarix.camera.canon";
	public static final String VALID_STRING = "OK";
	
	private ICameraStoreManager storeManager;
	/**
	 * Neither status field is reassigned in this class, so they report 0 and "Ok" unless a
	 * subclass changes them.
	 */
	private int status = 0;
	private String statusText = "Ok";
	private CameraLogger log = CameraLogger.getLogger(getPrimaryIdentifier());
	
	public CanonCameraFrame(ICameraStoreManager storeManager) {
		super(new ConnectionSettings(new String[][] {{"node-name", "Canon Cinema Cameras"}}));
		this.storeManager = storeManager;
		addDevice(new CanonCameraServerDevice(this));
	}
	
	/**
	 * This constructor leaves storeManager null. getCameraStore and removeCameraStore need a frame
	 * built with the other constructor.
	 */
	public CanonCameraFrame(ConnectionSettings connectionSettings) {
		super(connectionSettings);	
		addDevice(new CanonCameraServerDevice(this));
	}

	/**
	 * Returns the status text of the frame
	 */
	public String getStatusText()
	{
		return statusText;		
	}
	
	/**
	 * Returns the status code of the device
	 */
	public int getStatus() {
		return status;
	}
	
	@Override
	public String getPrimaryIdentifier() {
		return CANON_FRAME_PRIMARY_IDENTIFIER;
	}

	@Override
	public String[] getSecondaryIdentifiers() {
		// Returns null, not an empty array, when there are no secondary identifiers.
		return null;
	}

	/** Return a hardware id string for the frame. 
	 * This method just returns null
	 * @return <code>null</code> - there is no hardware relationship.
	 */
	@Override
	public String getHardwareIdentifier() {
		return null;
	}

	@Override
	public boolean isOnline() {
		// Online if at least one of the devices is online - otherwise, offline
		for (Device d : getDevices())
		{
			// A single online device is enough. A frame with no devices reports offline.
			if (d.isOnline())
			{
				return true;
			}
		}
		return false;
	}

	public ICameraStore getCameraStore(CanonCameraDevice device) {
		return storeManager.getCameraStore(device);
	}
	
	public boolean removeCameraStore(CanonCameraDevice device) {
		try {
			// An IOException is logged and reported as false, the same as a store that was not
			// removed.
			return storeManager.removeCameraStore(device);
		} catch (IOException e) {
			log.error("An error occurred when erasing the camera data for " + device.getUniqueIdentifier() + ".");
		}
		return false;
	}

	
	/** 
	 * <p>This method checks for a matching <code>CanonCameraDevice</code> by address and port, and returns whether the device that would be created with the provided connection
	 * settings already exists.</p> 
	 * 
	 * <note>Closed devices are skipped.</note>
	 * 
	 * @param newConnectionSettings - The connection settings to validate.
	 * @return <code>true</code> if the new connection settings pass validation, otherwise <code>false</code>.
	 */
	public boolean validateNewDevice(ConnectionSettings newConnectionSettings)
	{
		boolean valid = true;
		String msg = VALID_STRING;
		DeviceTable dt = getDevices();
		
		String newIp = null;
		int newPort = 0;

		// Extract the IP address of the connection settings
		if (newConnectionSettings.hasSetting("address"))
		{
			newIp = newConnectionSettings.getSetting("address");
		}
		else
		{
			log.error("Validate new device - connection settings don't contain IP address. Validation failed.");
			valid = false;
		}
		
		// Extract the IP port of the connection settings
		if (newConnectionSettings.hasSetting("port"))
		{
			try
			{
				newPort = Integer.parseInt(newConnectionSettings.getSetting("port"));
			}
			catch (NumberFormatException e)
			{
				log.error("Unable to parse port " + newConnectionSettings.getSetting("port") + " as integer when validating new device");
				valid = false;
			}
		}
		else
		{
			log.error("Validate new device - connection settings don't contain IP port. Validation failed.");
			valid = false;
		}
		
		if (valid)
		{
			// Loop through the list and see if a CanonCameraDevice is using the address and port provided
			for (Device d : dt)
			{
				// Closed devices are skipped, so the address and port of a closed camera can be
				// used again.
				if (!d.isClosed())
				{
					// Compare the IP and port of each CanonCameraDevice connection setting's against the IP and port supplied in the connection settings
					if (d instanceof CanonCameraDevice)
					{
						ConnectionSettings deviceSettings = ((CanonCameraDevice)d).getConnectionSettings();
						String deviceIp = deviceSettings.getSetting("address");
						// Existing camera devices must have an address and a numeric port. A
						// missing or non-numeric port here throws instead of failing validation.
						int devicePort = Integer.parseInt(deviceSettings.getSetting("port"));
						
						// The address is compared as an exact string, so two spellings of the same
						// host count as different devices.
						if ((deviceIp.equals(newIp)) && (devicePort == newPort))
						{
							valid = false;
							msg = "Validate new device - validation failed: Connection to device at " + deviceIp + ":" + devicePort + " already exists.";
							log.warn(msg);
							break;
						}
					}
				}
			}
		}
	
		return valid;
	}
}
