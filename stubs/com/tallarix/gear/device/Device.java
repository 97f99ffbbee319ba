// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device in a frame: its slot, its params and commands (built from a template by JsonDeviceLink),
 * its listeners and its open/closed and online state.
 */
public abstract class Device {

	/** The param whose value is the device's name. */
	public static final ObjectID NAME_OID = OIDUtils.getFrom(65281);

	/** Ticks the monitored devices in the background. */
	protected static final DeviceMonitorPool dmp = new DeviceMonitorPool();

	private final int slot;
	private final GearFrame frame;
	private volatile Map<ObjectID, Param<?>> params = Collections.emptyMap();
	private volatile Map<ObjectID, List<String>> commands = Collections.emptyMap();
	private final List<DeviceListener2> listeners = new CopyOnWriteArrayList<DeviceListener2>();
	private volatile boolean closed;
	private volatile boolean online;
	private volatile String lastName;

	/**
	 * @param port the device's slot in the frame; the frame's own device is slot 0
	 * @param frame the frame that holds the device
	 */
	public Device(int port, GearFrame frame) {
		this.slot = port;
		this.frame = frame;
	}

	public int getSlot() {
		return slot;
	}

	public GearFrame getFrame() {
		return frame;
	}

	/** @return the frame's identifier, a dot and the slot */
	public String getPrimaryIdentifier() {
		return frame.getPrimaryIdentifier() + "." + slot;
	}

	/** @return the value of the name param where the device has it, else the identifier */
	public String getDeviceName() {
		Param<?> name = getParam(NAME_OID);
		return name != null ? String.valueOf(name.getValue(0)) : getPrimaryIdentifier();
	}

	public Param<?> getParam(ObjectID oid) {
		return params.get(oid);
	}

	public Param<?> locateParam(ObjectID oid) {
		return params.get(oid);
	}

	public Param<?> locateParam(String oid) {
		return params.get(OIDUtils.getFrom(oid));
	}

	/** @return the params in template order */
	public Collection<Param<?>> getParams() {
		return params.values();
	}

	/** Replaces the device's params and commands (command OID to argument names). */
	public void setParams(Collection<Param<?>> newParams, Map<ObjectID, List<String>> newCommands) {
		Map<ObjectID, Param<?>> table = new LinkedHashMap<ObjectID, Param<?>>();
		for (Param<?> param : newParams) {
			table.put(param.getOid(), param);
		}
		params = Collections.unmodifiableMap(table);
		commands = Collections.unmodifiableMap(new LinkedHashMap<ObjectID, List<String>>(newCommands));
		Param<?> name = table.get(NAME_OID);
		if (name != null) {
			name.addParamListener(p -> nameChanged());
		}
		nameChanged();
	}

	private void nameChanged() {
		String oldName = lastName;
		lastName = getDeviceName();
		if (oldName != null && !Objects.equals(oldName, lastName)) {
			notifyPropertyUpdated(false, "DeviceName", oldName, lastName);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/** Marks the device closed, tells its listeners and takes it out of the frame. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		for (DeviceListener2 listener : listeners) {
			listener.deviceClosed(this);
		}
		frame.removeDevice(this);
	}

	public abstract boolean isInitialized();

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean newState) {
		if (online != newState) {
			online = newState;
			notifyStatusChanged();
		}
	}

	public void addDeviceListener(DeviceListener2 listener) {
		listeners.add(listener);
	}

	public void removeDeviceListener(DeviceListener2 listener) {
		listeners.remove(listener);
	}

	public void notifyStatusChanged() {
		for (DeviceListener2 listener : listeners) {
			listener.statusChanged(this);
		}
	}

	public void notifyDeviceChanged() {
		for (DeviceListener2 listener : listeners) {
			listener.deviceChanged(this);
		}
	}

	/**
	 * @param persistent whether the host keeps the property with the device's saved state
	 */
	public void notifyPropertyUpdated(boolean persistent, String propertyName, Object oldValue, Object newValue) {
		for (DeviceListener2 listener : listeners) {
			listener.propertyUpdated(propertyName, oldValue, newValue);
		}
	}

	/** Called by a device once it is initialised: tells the listeners it changed. */
	protected void doInitDevice() {
		notifyDeviceChanged();
	}

	/** Asks the device to change a param on the operator's behalf. */
	public abstract void requestParamChange(Param<?> param, int index, Object newValue)
			throws ParameterEncodingException;

	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		requestParamChange(param, 0, newValue);
	}

	/** @return a new command with the arguments its template declares, or null when there is none */
	public Command createCommand(ObjectID oid) {
		List<String> arguments = commands.get(oid);
		return arguments == null ? null : new Command(oid, new ArrayList<String>(arguments));
	}

	/** Runs a command the host filled in. */
	public boolean executeCommand(Command command) {
		return reallyExecuteCommand(command);
	}

	protected boolean reallyExecuteCommand(Command command) {
		return false;
	}

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
			throws ExternalObjectException;

	public abstract void reboot() throws IOException;

	public abstract void refreshAll();
}
