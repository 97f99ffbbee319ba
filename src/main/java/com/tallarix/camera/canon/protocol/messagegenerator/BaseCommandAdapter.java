/*
 * Command adapter that pairs a camera setting name with a value passed through unchanged;
 * subclasses override the conversion.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

public class BaseCommandAdapter implements ICommandAdapter {
	private String camsetting;
	
	public BaseCommandAdapter(String camSetting) {
		this.camsetting = camSetting;
	}

	@Override
	public String getCamSetting() {
		return this.camsetting;
	}

	@Override
	public Object getApiValue(Object uiValue) {
		return uiValue;
	}

}
