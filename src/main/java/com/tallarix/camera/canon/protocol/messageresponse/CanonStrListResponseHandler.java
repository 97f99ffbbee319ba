package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Response object that handles a list of string values.
 * Primarily used for string value ranges / lists / choices.
 */
public class CanonStrListResponseHandler extends CanonListResponseHandler<String> {
    
    /**
     * Contructor for CanonStrListResponseHandler
     * 
     * @param paramOid        The device parameter oid
     * @param converter        The device to UI converted called with getUiValue(strData)
     */
	public CanonStrListResponseHandler(String paramOid, ICanonConverter<String> converter) {
		super(paramOid, converter);
	}
	
	/**
     * Contructor for CanonStrListResponseHandler
     * 
     * @param paramOid        The device parameter oid
     * @param converter        The device to UI converted called with getUiValue(strData)
     * @param nameMap          A hashmap to convert to string representation
     */
	public CanonStrListResponseHandler(String paramOid, ICanonConverter<String> converter, HashMap<Integer,String> nameMap) {
		super(paramOid, converter, nameMap);
	}
	
	@Override
	protected int[] parseData(CanonCameraDevice device, String[] dataArray) throws MessageHandlerException {
	    int[] intParam = new int[dataArray.length];
	    int j = 0; // Next free slot in intParam; only recognised values are stored
	    
	    for (int i = 0; i < dataArray.length; i++) {
            // Canon will return null or invalid strings in amongst datasets. Handle properly for this scenario.
            try {
                // With a non-empty array, a null converter fails on the first element. An empty
                // array returns an empty result without touching the converter.
                Integer value = (Integer) getConverter().getUiValue(dataArray[i]);
                // The conversion has failed, the value is invalid so it can be ignored.
                if (value == null) {
                    device.getLogger().info("Failed to parse constraint data " + dataArray[i] + " for parameter " + getParamOid() + " as the value is unrecognised.");
                } else {
                    // j falls behind i once anything is skipped, so later values shift down. For
                    // ["A","?","B"], the values for A and B go into slots 0 and 1, and the result
                    // is cut to those two.
                    intParam[j] = value;
                    j++;
                }
            } catch (NullPointerException e) {
                throw new MessageHandlerException("No converter provided for parameter " + getParamOid() + ".", e);
            }
        }
	    // Drop the unused slots left by unrecognised values.
	    return Arrays.copyOf(intParam, j);
	}
}
