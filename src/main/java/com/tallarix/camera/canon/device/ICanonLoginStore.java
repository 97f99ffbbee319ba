package com.tallarix.camera.canon.device;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * Both getters may create and keep new credentials on first call, so reading them is not free of
 * side effects.
 */
public interface ICanonLoginStore {
	/** This method gets or creates a new username. 
	 * 
	 * @return the username
	 * @throws StorageException
	 */
	public String getUsername() throws StorageException;
	
	/** This method gets or creates a new password, both the username and password
	 * are required to access the Canon camera.
	 * 
	 * @return the password
	 * @throws StorageException
	 */
	public String getPassword() throws StorageException;
}
