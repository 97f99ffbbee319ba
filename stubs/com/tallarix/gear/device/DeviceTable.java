// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices of a frame; it can be iterated while devices are added or removed.
 */
public class DeviceTable implements Iterable<Device> {

	private final List<Device> devices = new CopyOnWriteArrayList<Device>();

	void add(Device device) {
		devices.add(device);
	}

	boolean remove(Device device) {
		return devices.remove(device);
	}

	@Override
	public Iterator<Device> iterator() {
		return devices.iterator();
	}
}
