package com.tallarix.camera.canon.device.drivers;

import java.io.IOException;

/**
 *  Canon commands processor interface
 */
public interface ICommandProcessor {
	/**
	 * Called when a device is connected.
	 */
	public void connected();
	
	/**
	 * Called when a device is disconnected.
	 */
	public void disconnected();
	
	/**
	 * Inform responsible instance when connection to a Canon camera has failed
	 * 
	 * @param camOid  response of the failed connection
	 * @param retrying if retrying
	 */
	public void connectFailed( CanonHttpCommandResponse camOid, boolean retrying );
	
	/**
	 * Called to read and process a command and a related response.
	 * 
	 * @param response the command and the response to process
	 *
	 * @throws IOException if reading fails
	 */
	boolean readAndProcessCommand( String[] response ) throws IOException;
}
