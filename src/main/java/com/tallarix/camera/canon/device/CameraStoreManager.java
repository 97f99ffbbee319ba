package com.tallarix.camera.canon.device;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.security.storage.ISecurePreferences;

/**
 * Keeps each camera's login in its own node of a secure-storage root, one store per device,
 * keyed by the device's unique identifier.
 */
public class CameraStoreManager implements ICameraStoreManager {

	private final ISecurePreferences root;
	private final Map<String, CameraStore> stores = new HashMap<String, CameraStore>();

	/**
	 * @param root the secure-storage node under which each camera gets a child node; in the host,
	 * SecurePreferencesFactory.getDefault() or a node of it
	 */
	public CameraStoreManager(ISecurePreferences root) {
		this.root = root;
	}

	@Override
	public synchronized ICameraStore getCameraStore(ICameraStoreClientDevice device) {
		String id = device.getUniqueIdentifier();
		CameraStore store = stores.get(id);
		if (store == null) {
			store = new CameraStore(root, id, device);
			stores.put(id, store);
		}
		return store;
	}

	@Override
	public synchronized boolean removeCameraStore(ICameraStoreClientDevice device) throws IOException {
		CameraStore store = stores.remove(device.getUniqueIdentifier());
		if (store == null) {
			return false;
		}
		store.erase();
		return true;
	}
}
