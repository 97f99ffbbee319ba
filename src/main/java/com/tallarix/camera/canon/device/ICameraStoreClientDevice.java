package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.device.drivers.CameraLogger;
import com.tallarix.gear.datasafe.ISaveableDevice;

/**
 * Device that can own a camera store. The frame hands such devices to the store manager and names
 * them in errors by getUniqueIdentifier().
 */
public interface ICameraStoreClientDevice extends ISaveableDevice {
	/** Gets a unique string representing the client device.
	 * 
	 * @return a string representing the device.
	 */
	public String getUniqueIdentifier();
	/** Gets the logger for this device.
	 * 
	 * @return the camera logger for this device.
	 */
	public CameraLogger getLogger();
	
	/** This method marks the store as requiring (<code>true</code>) or no longer 
	 *  requiring (<code>false</code>) a save operation.
	 * 
	 * @param dirty whether or not the store ought to be saved.
	 * @return <code>true</code> if it was previously dirty, otherwise <code>false</code>.
	 */
	public boolean setDirty(boolean dirty);
}
