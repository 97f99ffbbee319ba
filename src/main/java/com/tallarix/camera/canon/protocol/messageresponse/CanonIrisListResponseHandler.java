package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.HashMap;

/**
 * Handler for a list of discrete iris values.
 */
public class CanonIrisListResponseHandler extends CanonIntListResponseHandler {
    /**
     * Description can be found in super-class.
     */
    public CanonIrisListResponseHandler(String paramOid, ICanonConverter<Integer> converter, HashMap<Integer,String> nameMap) {
        super(paramOid, converter, nameMap);
    }

    /**
     * Parse the data from the formatted string in the CGI response into a number list.
     * The values are in reverse order when compared to the device.
     * 
     * @param device Device to parse the data for
     * @param values List values to parse
     * @return List of parsed values
     * @throws MessageHandlerException If the data could not be parsed
     */
    @Override
    protected int[] parseData(CanonCameraDevice device, String[] values) throws MessageHandlerException {
        int[] parsedValues = new int[values.length];
        // Values are read from last to first, so the device list "1,2,3" produces [3,2,1]. That
        // reversed order becomes the choice order.
        int i = values.length - 1;
        
        for (int valueIndex=0; valueIndex<values.length; ++valueIndex) {
            try {
                int integerVal = Integer.parseInt(values[i]);
                parsedValues[valueIndex] = integerVal;
                
                // The index moves back only after a successful parse. In the catch, i still points
                // at the entry that failed, and the message names that entry.
                --i;
                
            } catch (NumberFormatException e) {
                throw new MessageHandlerException("Failed to parse constraint data "
                    + values[i] + " for parameter "
                    + this.getParamOid() + " as an integer.", e);
            }
        }
        
        return parsedValues;
    }
}
