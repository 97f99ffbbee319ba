package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.ICanonConverter;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

/**
 * Handler for an integer parameter that is unconstrained (no constraints).
 */
public class CanonIntResponseHandler extends CanonBaseResponseHandler implements ICanonConversionHandler<Integer> {
    /**
     * The converter to use if the device values need to be converted to the UI
     * values.
     */
    private final ICanonConverter<Integer> converter;

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     * @param converter Converter to convert the UI values from the device value
     */
    public CanonIntResponseHandler(String paramOid, ICanonConverter<Integer> converter) {
        super(paramOid);
        this.converter = converter;
    }

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     */
    public CanonIntResponseHandler(String paramOid) {
        this(paramOid, null);
    }

    @Override
    protected void handleData(CanonCameraDevice device, String data) throws MessageHandlerException {
        try {
            // This is declared as Number so that the converter's result, which need not be an
            // Integer, can replace the parsed value.
            Number i = Integer.parseInt(data);

            //Convert the raw data to the UI value if a converter was given
            if (this.getConverter() != null) {
                i = this.getConverter().getUiValue(i.intValue());
            }

            // The adapter receives the converted value when a converter is set, and the raw parsed
            // integer otherwise.
            device.getProtocolAdapter().updateCameraParam(device, this.getParamOid(), i);
            
        } catch (NumberFormatException e) {
            // Only parse failures are wrapped here. Exceptions from the converter or the adapter
            // pass through unchanged.
            throw new MessageHandlerException(new StringBuilder("Failed to parse data ").append(data).append(" for parameter ").append(this.getParamOid()).append(" as an integer.").toString(), e);
        }
    }

    @Override
    public ICanonConverter<Integer> getConverter() {
        return converter;
    }
}
