/*
 * Supplies a camera setting name and converts a UI value for it.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

public interface ICommandAdapter {
	
	public String getCamSetting();
	
	public Object getApiValue(Object uiValue);

}
