package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.MessageHandlerException;

import java.util.Map;

/**
 * With every PTZ message having its own format but reusing the core parameter
 * data this class takes that parsed data loosely of format to take and update
 * constraints and data as needed.
 */
public abstract class CanonBaseResponseHandler implements ICanonResponseHandler {
    /**
     * Error type code for no handler for a auto parsed response.
     */
    public static final int ERROR_NO_RESPONSE_HANDLER_FOR_OID = 601;
    /**
     * Error type code for an auto parsed response could not parse.
     */
    public static final int ERROR_TYPE_PARSE_DATA = 602;
    /**
     * OID of the camera parameter as it is on the Canon PTZ.
     */
    private final String paramOid;

    /**
     * Creates a parameter handler for the given OID.
     *
     * @param paramOid OID of the parameter
     */
    public CanonBaseResponseHandler(String paramOid) {
        this.paramOid = paramOid;
    }

    /**
     * Get the camera parameter OID for the parameter handled by this instance.
     *
     * @return The parameter OID
     */
    public String getParamOid() {
        return paramOid;
    }

    /**
     * Process the raw response and update or add the parameter as needed.
     *
     * @param device The device to process data from
     * @param data The content from the device's response
     * @return TRUE if successfully processed
     */
    public boolean processResponse(CanonCameraDevice device, Map.Entry<String, String> data) {
        // Only MessageHandlerException is caught and logged, making this return false. Any other
        // exception thrown by handleData reaches the caller.
        boolean success = false;

        try {
            // Subclasses see only the value. The key is used just to name the parameter in the log
            // message.
            handleData(device, data.getValue());
            success = true;
        } catch (final MessageHandlerException e) {
            device.getLogger().info("Failed to handle data for camera param '" + data.getKey() + "': " + e.getMessage());
        }

        return success;
    }

    /**
     * Perform the specific actions to handle the data.
     *
     * @param device Device the message is from
     * @param data Data to update with
     * @throws MessageHandlerException If there is the data is of the a wrong
     * format.
     */
    protected abstract void handleData(CanonCameraDevice device, String data) throws MessageHandlerException;
}
