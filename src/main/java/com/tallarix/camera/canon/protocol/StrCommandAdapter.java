package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.common.canon.protocol.messagegenerator.BaseCommandAdapter;

/**
 * Camera message generator for setting values by sending a string command to
 * the API.
 */
public class StrCommandAdapter extends BaseCommandAdapter {
	
	private final CanonStrConverter converter;
	
	/**
	 * @param camSetting
	 * 		The parameter OID to be updated. 
	 */
	public StrCommandAdapter(String camSetting, CanonStrConverter converter) {
		super(camSetting);
		this.converter = converter;
	}
	

	/** ========================================= Methods ============================================ **/
	@Override
	public String getApiValue(Object uiValue) {
		// uiValue must be an Integer; any other type throws ClassCastException.
		return converter.getApiValue((Integer) uiValue);
	}


	/**
	 * Always returns a single-element array holding whatever getApiValue returns for this value.
	 */
	@Override
	public String[] getApiValues(Object uiValue) {
		// Multiple values not required so return single value as an array.
		return new String[]{getApiValue(uiValue)};
	}
	
}
