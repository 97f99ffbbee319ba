package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;

import java.util.Map;

/**
 * A ICanonResponseHandler interface.
 * 
 *	Processes and deals with parameter responses from the network, 
 *	e.g. replies from queries. Converts responses into usable device 
 *	data for use if necessary.
 */
public interface ICanonResponseHandler {   
    
    /**
     * Process the response data for a specific parameter.
     * 
     * @param device        A CanonCameraDevice instance to be updated and its listeners to be updated.
     * @param dataMap       A mapping entry containing the parameter id and the data to be processed.
     * @return boolean      True if the processor has made changes to the device.
     */
    public boolean processResponse(CanonCameraDevice device, Map.Entry<String, String> dataMap) ;
    
    /**
     * This is the device parameter the handler updates, not the camera OID it is registered under.
     * Several OIDs can share one, e.g. "c.1.wb" and "c.1.wb.list".
     */
    public String getParamOid();
}
