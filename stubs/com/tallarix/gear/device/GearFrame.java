// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A frame: the devices of one plug-in, and the listeners told when devices come and go.
 */
public abstract class GearFrame {

	private final DeviceTable devices = new DeviceTable();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<GearFrameListener>();

	/**
	 * @param settings the frame's own settings, which the host keeps
	 */
	public GearFrame(ConnectionSettings settings) {
	}

	public void addDevice(Device device) {
		devices.add(device);
		for (GearFrameListener listener : listeners) {
			listener.deviceAdded(this, device);
		}
	}

	/** Called by a device that closes. */
	void removeDevice(Device device) {
		if (devices.remove(device)) {
			for (GearFrameListener listener : listeners) {
				listener.deviceRemoved(this, device);
			}
		}
	}

	public DeviceTable getDevices() {
		return devices;
	}

	public void addGearFrameListener(GearFrameListener listener) {
		listeners.add(listener);
	}

	public void removeGearFrameListener(GearFrameListener listener) {
		listeners.remove(listener);
	}

	public abstract String getPrimaryIdentifier();

	public abstract String[] getSecondaryIdentifiers();

	public abstract String getHardwareIdentifier();

	public abstract boolean isOnline();
}
