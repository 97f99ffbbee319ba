// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device.monitor;

/**
 * A device that the host ticks in the background to keep track of it.
 */
public interface IMonitoredDevice {
	/** @return whether the device is online */
	public boolean tickOnline();

	/** @return whether the device did any servicing work */
	public boolean serviceDevice();
}
