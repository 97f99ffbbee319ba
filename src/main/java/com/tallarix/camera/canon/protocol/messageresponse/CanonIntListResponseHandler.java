package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.HashMap;
import java.util.IllegalFormatException;

/**
 * Handler for an integer parameter that has discrete values using a list choice constraint.
 */
public class CanonIntListResponseHandler extends CanonListResponseHandler<Integer> {
    /**
     * Format to use for the display name.
     */
    private String displayFormat = null;
    
    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     */
    public CanonIntListResponseHandler(String paramOid) {
        // Passing a null converter picks the two-argument super constructor, so this handler
        // starts with an empty name map rather than a null one.
        super(paramOid, null);
    }
    
    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device value
     * @param nameMap Map of named values to their correct display names
     */
    public CanonIntListResponseHandler(String paramOid, ICanonConverter<Integer> converter, HashMap<Integer,String> nameMap) {
        super(paramOid, converter, nameMap);
    }
    
    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param displayFormat Format to use for the display name
     */
    public CanonIntListResponseHandler(String paramOid, String displayFormat) {
        // Like the single-argument constructor, this starts with no converter and an empty name
        // map.
        super(paramOid, null);
        this.displayFormat = displayFormat;
    }
    
    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device value
     * @param nameMap Map of named values to their correct display names
     * @param displayFormat Format to use for the display name
     */
    public CanonIntListResponseHandler(String paramOid, ICanonConverter<Integer> converter, HashMap<Integer,String> nameMap, String displayFormat) {
        super(paramOid, converter, nameMap);
        this.displayFormat = displayFormat;
    }
    
    /**
     * Get the format to use for the display name.
     *
     * @return displayFormat
     */
    public String getDisplayFormat() {
        return displayFormat;
    }
    
    @Override
    protected int[] parseData(CanonCameraDevice device, String[] values) throws MessageHandlerException {
        // Entries keep the device order. The whole list fails on the first entry Integer.parseInt
        // rejects, e.g. "1,x,3" fails on "x", and " 2" fails because of its leading space.
        int[] parsedValues = new int[values.length];
        
        for (int i = 0; i < values.length; i++) {
            try {
                int integerVal = Integer.parseInt(values[i]);
                parsedValues[i] = integerVal;
                
            } catch (NumberFormatException e) {
                throw new MessageHandlerException("Failed to parse constraint data "
                    + values[i] + " for parameter "
                    + this.getParamOid() + " as an integer.", e);
            }
        }
        
        return parsedValues;
    }
    
    @Override
    protected String getValDisplayName(int uiValue) throws MessageHandlerException {
        // A name map entry wins outright and skips both conversion and formatting. Otherwise the
        // converted value is used, or the raw integer when there is no converter, and the display
        // format is applied afterwards.
        String displayName = null;
        
        if (this.getNameMap() != null) {
            displayName = this.getNameMap().get(uiValue);
        }
        
        if (displayName == null) {
            if (this.getConverter() != null) {
                Number decValue = this.getConverter().getUiValue(uiValue);
                if (decValue != null) {
                    final int intValue = decValue.intValue();
                    // Whole-number results lose their fraction and other results keep it: 2.0
                    // shows as "2", while 2.5 shows as "2.5".
                    displayName = decValue.doubleValue() == intValue ? Integer.toString(intValue) : decValue.toString();
                }
            } else {
                displayName = Integer.toString(uiValue);
            }
            
            if (this.getDisplayFormat() != null) {
                try {
                    // The name is passed as a String, so the format needs a string conversion. For
                    // example "%s dB" turns "6" into "6 dB", but "%d" throws and is reported
                    // below.
                    displayName = String.format(this.getDisplayFormat(), displayName);
                    
                } catch (final IllegalFormatException e) {
                    throw new MessageHandlerException("Failed to format the display name for value "
                        +uiValue+" from parameter "+this.getParamOid()+" using format '"+this.getDisplayFormat()+"'.");
                }
            }
        }
        
        return displayName;
    }
}
