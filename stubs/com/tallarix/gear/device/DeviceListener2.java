// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

public interface DeviceListener2 {
	public void statusChanged(Device device);

	public void deviceChanged(Device device);

	public void deviceClosed(Device device);

	public void propertyUpdated(String propertyName, Object oldValue, Object newValue);
}
