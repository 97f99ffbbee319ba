/*
 * Extends the login store with credential setters, dirty-state tracking, and saving, clearing and
 * erasing of the stored camera data.
 */
package com.tallarix.camera.canon.device;

import java.io.IOException;

import org.eclipse.equinox.security.storage.StorageException;

public interface ICameraStore extends ICanonLoginStore {
	public void setUsername(String username) throws StorageException;
	public void setPassword(String password) throws StorageException;
	public boolean isDirty();
	public boolean save() throws IOException;
	public void clear() throws IOException;
	public void erase() throws IOException;		
}
