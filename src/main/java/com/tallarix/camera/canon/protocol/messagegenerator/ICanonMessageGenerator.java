/*
 * Contract for turning one camera command into zero or more request objects; the generators shown
 * return an empty array when nothing applies.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

import com.tallarix.camera.canon.device.CanonCameraCommand;
import com.tallarix.camera.canon.device.drivers.CanonCameraParamChangeRequest;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

public interface ICanonMessageGenerator {
	
	public CanonCameraParamChangeRequest[] generateCommands(CanonCameraCommand command) throws MessageHandlerException;

}
