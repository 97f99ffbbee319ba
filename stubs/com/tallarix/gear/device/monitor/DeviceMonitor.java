// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device.monitor;

/**
 * Ticks one monitored device while it is in the device monitor pool.
 */
public class DeviceMonitor {

	private final IMonitoredDevice device;

	public DeviceMonitor(IMonitoredDevice device) {
		this.device = device;
	}

	void tick() {
		device.tickOnline();
		device.serviceDevice();
	}
}
