package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

/**
 * Response object that handles a single string value and passes it on unchanged.
 */
public class CanonStrResponseHandler extends CanonBaseResponseHandler {

    /**
     * Contructor for CanonStrResponseHandler.
     * 
     * @param paramOid        The device parameter oid
     */
    public CanonStrResponseHandler(String paramOid) {
        super(paramOid);
    }
    
    /**
     * Update param oid in camera device with the string data, send to external listeners
     * 
     * @param strData
     * @throws MessageHandlerException
     */
    @Override
    protected void handleData(CanonCameraDevice device, String strData) throws MessageHandlerException {
        // There is no conversion or check, so any text the camera sends after the separator
        // reaches the parameter as it is, spaces included.
        device.getProtocolAdapter().updateCameraParam(device, getParamOid(), strData);
    }
}
