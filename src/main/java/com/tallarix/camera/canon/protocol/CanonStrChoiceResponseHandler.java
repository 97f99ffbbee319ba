package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.common.canon.protocol.messageresponse.CanonBaseResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.ICanonConversionHandler;
import com.tallarix.camera.common.device.IParamUpdateHandler;
import com.tallarix.camera.common.protocol.MessageHandlerException;

/**
 * Handles canon String Camera Parameters and converts to an Integer.
 *
 */
public class CanonStrChoiceResponseHandler extends CanonBaseResponseHandler implements ICanonConversionHandler<String, Integer> {

	/**
	 * The converter
	 */
	private final CanonStrConverter converter;
	
	/**
	 * Constructor
	 * 
	 * @param paramOid - The OID of the Parameter
	 * @param converter - the {@link CanonStrConverter}
	 */
	public CanonStrChoiceResponseHandler(String paramOid, CanonStrConverter converter) {
		// A null converter is accepted here and only reported when data arrives.
		super(paramOid);
		this.converter = converter;
	}

	/**
	 * Handles the request and sets the device parameter value.
	 * 
	 * @param device - the {@link IParamUpdateHandler}.
	 * @param data - the data {@link String} to be handled.
	 */
	@Override
	protected void handleData(IParamUpdateHandler device, String data) throws MessageHandlerException {
		// Any NullPointerException in this block, including one from the converter or the device,
		// is reported as a missing converter.
		try {
			Integer convertedVal = getConverter().getUiValue(data);
			// A null result means the string has no UI mapping. The parameter is left unchanged
			// and an exception is thrown.
			if (convertedVal == null) {
				throw new MessageHandlerException(
						"Failed to parse data '" + data + "' for parameter " + getParamOid() + ".");
			}
			device.updateCameraParam(getParamOid(), convertedVal);
		} catch (NullPointerException e) {
			throw new MessageHandlerException("There is no converter.");
		}
	}

	/**
	 * Gets the {@link CanonStrConverter} for this instance.
	 */
	@Override
	public CanonStrConverter getConverter() {
		// handleData goes through this getter, so an override changes the converter it uses.
		return converter;
	}
}
