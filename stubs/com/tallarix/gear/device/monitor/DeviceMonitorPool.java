// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Ticks each added device monitor every few seconds on a background thread until it is removed.
 */
public class DeviceMonitorPool {

	public static final int TICK_MILLIS = 5000;

	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread t = new Thread(task, "Device monitor");
		t.setDaemon(true);
		return t;
	});
	private final Map<DeviceMonitor, ScheduledFuture<?>> ticks = new ConcurrentHashMap<DeviceMonitor, ScheduledFuture<?>>();

	public void addDevice(DeviceMonitor monitor) {
		ticks.computeIfAbsent(monitor, m -> ticker.scheduleWithFixedDelay(() -> {
			try {
				m.tick();
			} catch (RuntimeException e) {
				// A failing tick must not stop the ticks of this or any other device.
				e.printStackTrace();
			}
		}, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS));
	}

	public void removeDevice(DeviceMonitor monitor) {
		ScheduledFuture<?> tick = ticks.remove(monitor);
		if (tick != null) {
			tick.cancel(false);
		}
	}
}
