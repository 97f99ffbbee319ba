package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.common.protocol.MessageHandlerException;

/**
 * Interface for message generators which translate UI commands into requests for the Canon API. 
 */
public interface ICanonMessageGenerator { 
	/**
	 * Generate the commands required for a camera param change request for Canon system.
	 * 
	 * @param command
	 * @throws MessageHandlerException
	 */
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand command) throws MessageHandlerException;

}
