package com.tallarix.camera.canon.device;

import java.io.IOException;

/**
 * Keeps one store per device, created on first request. Removal may throw IOException, which the
 * frame logs and turns into false.
 */
public interface ICameraStoreManager {
	/** Gets a store for the given device. If one is not available yet,
	 * one will be created.
	 * 
	 * @param device the device to create a store for.
	 * @return the store for the device
	 */
	public ICameraStore getCameraStore(ICameraStoreClientDevice device);
	
	/** Removes an existing store.
	 *  
	 * @param device the device for which to remove the existing store.
	 * @return <code>true</code> if the store was removed, otherwise false.
	 */
	public boolean removeCameraStore(ICameraStoreClientDevice device) throws IOException;	
}
