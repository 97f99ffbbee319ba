// Stand-in for the host's secure storage (SecurePreferencesFactory.getDefault(), which needs the
// host's OSGi runtime): one properties file, with each node's path as its keys' prefix. Values are
// kept as given, encrypted or not; the members the credentials store calls work, the others throw
// UnsupportedOperationException.
package com.tallarix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

public class FileSecurePreferences implements ISecurePreferences {

	private final Path file;
	private final Properties entries;
	private final String path;
	private boolean removed;

	/** Opens the root of the storage in file, reading what an earlier flush wrote there. */
	public FileSecurePreferences(Path file) throws IOException {
		this(file, new Properties(), "");
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				entries.load(in);
			}
		}
	}

	private FileSecurePreferences(Path file, Properties entries, String path) {
		this.file = file;
		this.entries = entries;
		this.path = path;
	}

	private void checkExists() {
		if (removed) {
			throw new IllegalStateException("Node " + path + " has been removed.");
		}
	}

	/**
	 * A pathName starting with a slash is still joined to this node's path, so "/a" under node
	 * "/x" becomes "/x//a". Equinox instead reads such a name from the storage root.
	 */
	@Override
	public ISecurePreferences node(String pathName) {
		checkExists();
		return new FileSecurePreferences(file, entries, path + "/" + pathName);
	}

	@Override
	public void put(String key, String value, boolean encrypt) throws StorageException {
		checkExists();
		entries.setProperty(path + "/" + key, value);
	}

	@Override
	public String get(String key, String def) throws StorageException {
		checkExists();
		return entries.getProperty(path + "/" + key, def);
	}

	/**
	 * Every key under path + "/" is dropped, so clearing a node also wipes the values of all nodes
	 * below it. Equinox clears only the node's own values.
	 */
	@Override
	public void clear() {
		checkExists();
		entries.keySet().removeIf(key -> ((String) key).startsWith(path + "/"));
	}

	@Override
	public void removeNode() {
		clear();
		removed = true;
	}

	/** Writes the whole storage to its file. */
	@Override
	public void flush() throws IOException {
		checkExists();
		synchronized (entries) {
			try (OutputStream out = Files.newOutputStream(file)) {
				entries.store(out, "Stand-in secure storage");
			}
		}
	}

	@Override
	public void remove(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] keys() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] childrenNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ISecurePreferences parent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean nodeExists(String pathName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String name() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String absolutePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putInt(String key, int value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getInt(String key, int def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putLong(String key, long value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getLong(String key, long def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putBoolean(String key, boolean value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putFloat(String key, float value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float getFloat(String key, float def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putDouble(String key, double value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getDouble(String key, double def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putByteArray(String key, byte[] value, boolean encrypt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getByteArray(String key, byte[] def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEncrypted(String key) {
		throw new UnsupportedOperationException();
	}
}
