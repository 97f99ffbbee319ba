/*
 * Publishes the frame's initialized Canon camera devices as the struct parameter
 * "params.camslots", whose layout comes from a JSON template, and keeps that list current through
 * frame and device listeners. initDevice loads the template, attaches a listener to the slots
 * parameter and calls rebuildDeviceList. Frame add and remove events, device changes and
 * "DeviceName" property updates each trigger another rebuild. Each rebuild registers the device
 * listener on newly seen devices through the shared knownDevices set, toggles "params.camupdate"
 * and pushes the slot list to every open camera device. close() detaches all listeners and empties
 * that set.
 */
package com.tallarix.camera.canon.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class CanonCameraServerDevice extends BaseCanonDevice {
	private static final String TEMPLATE_FILE = "templates/ControlTemplate.ogjson";

	/**
	 * listens for updates during the internal parameter updates.
	 */
	private ParamListener internalUpdates = new ParamListener() {
		@Override
		public void paramChanged(Param<?> param) {
			// Forwards changes of the slots parameter, on which initDevice registers this
			// listener, to paramChanged.
			CanonCameraServerDevice.this.paramChanged(param);
		}
	};

	private GearFrameListener gfl = new GearFrameListener() {

		@Override
		public void statusChanged(GearFrame frame, int status, String systemErrorString) {}

		@Override
		public void frameClosed(GearFrame frame, int closeReason) {}

		@Override
		public void deviceAdded(GearFrame frame, Device device) {
			rebuildDeviceList();
		}

		@Override
		public void deviceRemoved(GearFrame frame, Device device) {
			rebuildDeviceList();
		}
	};

	/*
	 * Listens for changes to devices
	 */
	private DeviceListener2 deviceListener = new DeviceListener2() {
		@Override
		public void statusChanged(Device device) {
		}
		@Override
		public void deviceChanged(Device device) {
			rebuildDeviceList();
		}
		@Override
		public void deviceClosed(Device device) {
			// Unregisters itself and drops the device so that close() does not visit it; later
			// rebuilds skip closed devices, so it is not added again.
			device.removeDeviceListener(this);
			synchronized (knownDevices) {
				knownDevices.remove(device);
			}
		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue,
				Object newValue) {
			if ("DeviceName".equals(propertyName)) {
				rebuildDeviceList();
			}
		}
	};

	/**
	 * Devices that already carry deviceListener. The boolean returned by add() stops a device from
	 * being registered twice, and every access is synchronized on the set itself.
	 */
	private Set<Device> knownDevices = new HashSet<Device>();

	public CanonCameraServerDevice(GearFrame frame) {
		super(0, frame);
		initDevice();
		// A failed initDevice() has closed the device, and a closed device takes no frame events.
		if (!isClosed()) {
			frame.addGearFrameListener(gfl);
		}
	}

	/** Initializes the device from the JSON template file.
	 */
	@SuppressWarnings("unchecked")
	public void initDevice()
	{
		// A closed device is never reinitialized, so refreshAll() after a failed init does
		// nothing.
		if (isClosed())
			return;

		try {

			// Values are saved before the template load and restored after it, so the template
			// does not overwrite them; the map returned here is empty, so the restore changes
			// nothing unless a subclass fills it.
			Map<String, Object> savedValues = savePersistentValues();

			// A missing resource yields a null stream, and the resulting exception reaches the
			// catch below, which closes the device.
			Map<String,Object> retMap = readMapFromStream(CanonCameraServerDevice.class.getResourceAsStream(TEMPLATE_FILE));

			Object payload = retMap.get("payload");
			// The template is applied only when "payload" holds a map.
			if (payload instanceof Map) {
				JsonDeviceLink.getDefault().initDevice(this,
						(Map<String,Object>)payload);
			}

			restorePersistentValues(savedValues);

			// Cause the list of devices to be sent to clients.

			Param<?> p = getParam(OIDUtils.getFrom("params.camslots"));

			p.addParamListener(internalUpdates);
			rebuildDeviceList();

			doInitDevice();
		}
		catch (Exception e) {
			getLogger().exception(e, "initializing Canon camera server.");
			// close() removes the frame and device listeners; the constructor checks isClosed() so
			// that it does not add the frame listener back.
			close();
		}

		// Listeners are notified on both the success and the failure path.
		notifyStatusChanged();
	}

	@Override
	public void close() {
		GearFrame frame = getFrame();
		if (frame!=null) {
			frame.removeGearFrameListener(gfl);
		}
		synchronized (knownDevices) {
			for (Device device : knownDevices) {
				device.removeDeviceListener(deviceListener);
			}
			knownDevices.clear();
		}
		super.close();
	}

	/**
	 * Client change requests are ignored; the published parameters are set only by this class.
	 */
	@Override
	public void requestParamChange(Param<?> param, int index, Object newValue)
	throws ParameterEncodingException {
		
	}

	/**
	 * Rebuild the list of devices in the frame.
	 */
	protected void rebuildDeviceList() {
		Collection<Map<String,Object>> camslots = new LinkedList<Map<String,Object>>();

		// Published IDs are device primary identifiers with the frame's identifier prefix cut off.
		// With the frame ID "com.tallarix.camera.canon" (26 characters), the device ID
		// "com.tallarix.camera.canon.1" becomes ".1". Device IDs must be at least that long.
		int frameIDOffset = this.getFrame().getPrimaryIdentifier().length();

		DeviceTable deviceTable = this.getFrame().getDevices();
		for (Device device : deviceTable) {
			if (device.isClosed()) {
				continue;
			}

			synchronized (knownDevices) {
				if (knownDevices.add(device)) {
					// Uninitialized devices are also registered, so their later deviceChanged
					// event triggers a rebuild that can include them.
					device.addDeviceListener(deviceListener);
				}
			}

			if (!device.isInitialized()) {
				continue;
			}


			if (device instanceof CanonCameraDevice) {
				CanonCameraDevice canonDevice = (CanonCameraDevice) device;

				String primeID = canonDevice.getPrimaryIdentifier().substring(frameIDOffset);
				String name = canonDevice.getDeviceName();
				Map<String,Object> newCamSlotVal = new HashMap<String,Object>();
				newCamSlotVal.put("id", primeID);
				newCamSlotVal.put("name", name);
				camslots.add(newCamSlotVal);
			}
		}

		// With no qualifying camera, a single slot with empty id and name is published, so the
		// struct never receives an empty array.
		if (camslots.isEmpty()) {				
			Map<String,Object> newCamSlotVal = new HashMap<String,Object>();
			newCamSlotVal.put("id", "");
			newCamSlotVal.put("name", "");
			camslots.add(newCamSlotVal);
		}

		Param<?> slotsParam = getParam(OIDUtils.getFrom("params.camslots"));
		// If the template does not define the slots as a struct, nothing is published and the
		// cameras are not sent the list.
		if (!(slotsParam instanceof ParamStruct)) {
			return;
		}
		ParamStruct devices = (ParamStruct) slotsParam;

		try {

			devices.setValue(this, camslots.toArray(), Param.UpdateType.Report);
			
			Param<?> upd = getParam(OIDUtils.getFrom("params.camupdate")); 
			if (upd!=null) {
				int curval = ((Number)upd.getValue(0)).intValue();
				// Any change of the value signals a new list to clients: 0 becomes 1, while 1 or
				// any other value becomes 0.
				int newval = (curval==0)?1:0;
				upd.setValue(this, newval, 0, Param.UpdateType.UI);
			}
		}
		catch(ParameterEncodingException e) {
			getLogger().exception(e,"Problem updating parameter params.camupdate");
		}


		// Every open camera device receives the same list, including devices that were left out of
		// it because they are not initialized.
		for (Device device : deviceTable) {
			if (device.isClosed()) {
				continue;
			}

			if (device instanceof CanonCameraDevice) {
				CanonCameraDevice canonDevice = (CanonCameraDevice) device;
				canonDevice.updateCamList(camslots);
			}
		}
	}

	@Override
	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache,
			boolean forceRefresh) throws ExternalObjectException 
			{
		ExternalObject eo;
		try 
		{
			// Only ids 1, 2 and 245 map to bundled resources; any other id, or a failed resource
			// read, returns null.
			switch (oid)
			{				
			case 1: // frame icon
				eo = ExternalObjectCreator.getDefault().createExternalObject(
						oid, "image-data", CanonCameraServerDevice.class.getResource("templates/camcorder_16.png"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 2: // frame tree definition
				eo = ExternalObjectCreator.getDefault().createExternalObject(
						oid, "xml", CanonCameraServerDevice.class.getResource("templates/ServerTreeDefinition.xml"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			case 245: // status icon
				eo = ExternalObjectCreator.getDefault().createExternalObject(
						oid, "image-data", CanonCameraServerDevice.class.getResource("templates/gamma_correction_16.png"));
				ExternalObjectCreator.getDefault().setShowStatus(eo, true);
				return eo;
			}
		} catch (IOException e) {
			getLogger().exception(e, "accessing external object " + oid);
		}
		return null;
			}

	@Override
	public void reboot() throws IOException {
		
	}

	@Override
	public void refreshAll()
	{
		// Reloads the template and rebuilds the list.
		initDevice();
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	protected void paramChanged(Param<?> param) {
		if (param == null)
			return;
	}
	/**Save a param value into a map (convenience method).*/
	protected void saveParamValue(String oid, Map<String,Object> save) throws ParameterEncodingException
	{
		// Stores the simple form of value index 0 under the OID string, the key format that
		// restorePersistentValues reads back; params that cannot be found are skipped.
		Param<?> param = getParam(OIDUtils.getFrom(oid));
		if (param != null)
		{
			save.put(oid, param.toSimpleObject(param.getValue(0)));
		}
	}

	public Map<String,Object> savePersistentValues() throws ParameterEncodingException {

		return new LinkedHashMap<String, Object>();
	}

	public void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException {

		for (Map.Entry<String, Object> entry : objects.entrySet())
		{
			// Keys are OID strings as written by saveParamValue; entries whose parameter is absent
			// are skipped.
			Param<?> param = getParam(OIDUtils.getFrom(entry.getKey()));
			if (param != null) {
				param.setValue(this, param.toSimpleObject(entry.getValue()),Param.UpdateType.Report);

			}
		}
	}

}
