// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

public interface GearFrameListener {
	public void statusChanged(GearFrame frame, int status, String systemErrorString);

	public void frameClosed(GearFrame frame, int closeReason);

	public void deviceAdded(GearFrame frame, Device device);

	public void deviceRemoved(GearFrame frame, Device device);
}
