package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

/**
 * Response object that handles a single string value and converts it to an int choice.
 * Primarily used for booleans.
 */
public class CanonStrChoiceResponseHandler extends CanonBaseResponseHandler implements ICanonConversionHandler<String>{

    private ICanonConverter<String> converter;
    
    /**
     * Contructor for CanonStrChoiceResponseHandler.
     * 
     * @param paramOid        The device parameter oid
     * @param converter    The device to UI converted called with getUiValue(strData)
     */
    public CanonStrChoiceResponseHandler(String paramOid, ICanonConverter<String> converter) {
        super(paramOid);
        this.converter = converter;
    }
    
    /**
     * Convert to int and update param oid in camera device, send to external listeners
     * 
     * @param strData
     * @throws MessageHandlerException
     */
    @Override
    protected void handleData(CanonCameraDevice device, String strData) throws MessageHandlerException {
        try {
            // A null converter throws NullPointerException here, which is reported below as
            // MessageHandlerException.
            Integer convertedVal = (Integer) getConverter().getUiValue(strData);
            // A null result means the string is unrecognised. Throwing leaves the device parameter
            // unchanged.
            if (convertedVal == null) {
                throw new MessageHandlerException("Failed to parse data '" + strData + "' for parameter " + getParamOid() + ".");
            }           
            device.getProtocolAdapter().updateCameraParam(device, getParamOid(), convertedVal);
        } catch (NullPointerException e) {
            throw new MessageHandlerException("There is no converter.");
        }
    }

    @Override
    public ICanonConverter<String> getConverter() {
        return converter;
    }
}
