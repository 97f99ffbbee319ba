/*
 * Command adapter that ignores the UI value and always returns its fixed response string for the
 * setting.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

public class ActionCommandAdapter extends BaseCommandAdapter {
	
	private final String response;

	public ActionCommandAdapter(String camSetting, String responseStr) {
		super(camSetting);
		this.response = responseStr;
	}
	
	@Override
	public Object getApiValue(Object uiValue) {
		return this.response;
	}

}
