/*
 * Command adapter that turns an integer UI value into the camera's string through a
 * CanonStrConverter; a non-Integer value throws ClassCastException.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

import com.tallarix.camera.canon.protocol.CanonStrConverter;

public class StrCommandAdapter extends BaseCommandAdapter {
	
	private final CanonStrConverter converter;

	public StrCommandAdapter(String camSetting, CanonStrConverter converter) {
		super(camSetting);
		this.converter = converter;
	}
	
	@Override
	public Object getApiValue(Object uiValue) {
		return this.converter.getApiValue((Integer)uiValue);
	}

}
