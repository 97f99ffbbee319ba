package com.tallarix.camera.canon.device;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * One camera's login in its own secure-storage node. Changes stay in memory until save(); each
 * change marks the store, and its device, dirty.
 */
public class CameraStore implements ICameraStore {

	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";

	private final ISecurePreferences root;
	private final ISecurePreferences node;
	private final ICameraStoreClientDevice device;
	private boolean dirty;

	/**
	 * @param root the storage root, flushed when the node is erased
	 * @param nodeName the name of this store's node under the root
	 * @param device the device told when the store turns dirty or clean
	 */
	public CameraStore(ISecurePreferences root, String nodeName, ICameraStoreClientDevice device) {
		this.root = root;
		this.node = root.node(nodeName);
		this.device = device;
	}

	@Override
	public synchronized String getUsername() throws StorageException {
		return getOrCreate(USERNAME_KEY, false);
	}

	@Override
	public synchronized String getPassword() throws StorageException {
		return getOrCreate(PASSWORD_KEY, true);
	}

	/** A missing entry is created empty and kept. */
	private String getOrCreate(String key, boolean encrypt) throws StorageException {
		String value = node.get(key, null);
		if (value == null) {
			value = "";
			node.put(key, value, encrypt);
			setDirty(true);
		}
		return value;
	}

	@Override
	public synchronized void setUsername(String username) throws StorageException {
		node.put(USERNAME_KEY, username, false);
		setDirty(true);
	}

	@Override
	public synchronized void setPassword(String password) throws StorageException {
		node.put(PASSWORD_KEY, password, true);
		setDirty(true);
	}

	private void setDirty(boolean newState) {
		dirty = newState;
		device.setDirty(newState);
	}

	@Override
	public synchronized boolean isDirty() {
		return dirty;
	}

	@Override
	public synchronized boolean save() throws IOException {
		node.flush();
		setDirty(false);
		return true;
	}

	@Override
	public synchronized void clear() throws IOException {
		node.clear();
		setDirty(true);
	}

	@Override
	public synchronized void erase() throws IOException {
		node.removeNode();
		root.flush();
	}
}
