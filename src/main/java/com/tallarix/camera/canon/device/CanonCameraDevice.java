package com.tallarix.camera.canon.device;

import com.tallarix.camera.canon.device.drivers.CameraLogger;
import com.tallarix.camera.canon.device.drivers.CanonCommandSender;
import com.tallarix.camera.canon.protocol.CanonProtocolAdapter;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * <b>CanonCameraDevice.java</b> : Interface between Candella and the Canon Web Remote Protocol.<br>
 */
public class CanonCameraDevice extends BaseCanonDevice
        implements IMonitoredDevice, ISaveableDevice, ICameraStoreClientDevice, IRemoteChangeDevice {

    private static final String TEMPLATE_FILE = "templates/DeviceTemplate.ogjson";
    private static final int DEFAULT_PORT = 80; // http connections default to port 80

    public static final String CAMSETTING_SLOT = "slot";

    /** Before the device is closed */
    public static final int CAMERA_STATUS_DISCONNECTED = 0;
    /** When the device is currently connected */
    public static final int CAMERA_STATUS_CONNECTED = 1;
    /** When the device is disconnected and should not reconnect */
    public static final int CAMERA_STATUS_CLOSED = 2;

    // Config States
    /** The camera has not been cofigured */
    public static final int CONFIG_STATE_OFFLINE = 0;
    /** The camera has been configured but is not connected */
    public static final int CONFIG_STATE_ONLINE = 2;

    // Comms Status errors
    /** Status flag to indicate successful communications with the camera */
    public static final int COMMS_STATUS_GOOD_SET = 1;

    /** Status flag to indicate there is an error, and the wrong camera model has connected to the device */
    public static final int COMMS_STATUS_WRONG_MODEL_SET = 2;

    /** Status flag to indicate there is an error with the Canon Rest Client */
    public static final int COMMS_STATUS_BAD_SET = 4;

    /** Status flag to indicate there is an authentication error */
    public static final int COMMS_STATUS_AUTH_SET = 8;

    /** Status flag to indicate that the camera is overloaded */
    public static final int COMMS_STATUS_OVERLOADED_SET = 0x10;

    /** Status flag to indicate that the camera is disconnected */
    public static final int COMMS_STATUS_DISCONNECTED_SET = 0x20;

    /** Status flag to indicate that the device is offline */
    public static final int COMMS_STATUS_OFFLINE_SET = 0x40;

    public static final String CONNECTION_SETTINGS_CAM_MODEL = "camModel";

    /**
     * Utility function to set an error condition in a bitmask.
     *
     * @param paramValue is the current value of the mask
     * @param errToSet is the error flag to set
     * @return the updated error mask
     */
    protected static int setErrorFlag(int paramValue, int errToSet) {
        // Setting a flag that is already set leaves the mask unchanged, e.g. 0x44 | 0x04 = 0x44.
        return paramValue | errToSet;
    }

    /**
     * Utility function to clear an error condition from a mask.
     *
     * @param paramValue is the current error mask
     * @param errToClear is the error flag to clear
     * @return the updated mask
     */
    protected static int clearErrorFlag(int paramValue, int errToClear) {
        // Example: clearing 0x20 from 0x61 gives 0x41. Clearing a flag that is not set leaves the
        // mask unchanged.
        int clear = ~errToClear;
        return paramValue & clear;
    }

    /**
     * Listener to handle updates based on parameters changing.
     */
    protected ParamListener internalUpdates = new ParamListener() {

        @Override
        public void paramChanged(Param<?> param) {
            CanonCameraDevice.this.paramChanged(param);
        }
    };

    private ConnectionSettings cameraSettings;

    /** Object that manages the Canon Web Remote proxy object */
    private CanonCommandSender comSender;

    private boolean isInitialized = false;

    private DeviceMonitor monitor;

    // Access to the Canon Web Remote aspects of the protocol
    private CanonProtocolAdapter protocolAdapter;

    /**
     * An instance of the device's camera store. This should be set by calling the {@link CanonCameraFrame#getCameraStore(ICameraStoreClientDevice)} method of the {@link CanonCameraFrame} interface
     */
    private ICameraStore store;

    private volatile boolean isDirty;

    /**
     * Constructor fot the device. It initialises it, allowing connections to the physical camera device.
     *
     * @param slotNum index of the slot to assign the device to.
     * @param frame to be the parent to the device.
     * @param settings values configured by the user on the camera's slot.
     */
    public CanonCameraDevice(int slotNum, CanonCameraFrame frame, ConnectionSettings settings) {
        super(slotNum, frame);
        this.protocolAdapter = CanonProtocolAdapter.getInstance();
        this.cameraSettings = settings;
        // The store must be obtained before connect(), because initCamera() reads the username
        // from it.
        this.store = frame.getCameraStore(this);

        connect();

        // The device is registered with the frame only after the first connection attempt, even if
        // that attempt closed it.
        frame.addDevice(this);
    }

    @Override
    public String getUniqueIdentifier() {
        // The identifier is the "node-id" connection setting.
        return cameraSettings.getSetting("node-id");
    }

    protected ICameraStore getStore() {
        return this.store;
    }

    // Reload camera session every time username or password is changed
    protected String setCredentials(String username, String password) {
        String responseMsg = "";
        // Attempt to update the stored credentials
        try {
            // Blank or whitespace-only values are refused before the store is touched. An empty
            // return string means success, and reallyExecuteCommand relies on that.
            if (username == null || username.trim().isEmpty()) {
                responseMsg = "No username provided.";
            } else if (password == null || password.trim().isEmpty()) {
                responseMsg = "No password provided.";
            } else {
                try {
                    ICameraStore store = getStore();
                    // Both values are written while holding the store's monitor, so code
                    // synchronising on the same store sees them change together.
                    synchronized (store) {
                        store.setUsername(username);
                        store.setPassword(password);
                    }

                    // Update the username parameter
                    Param<?> param = locateParam("params.setup.username");
                    try {
                        // A missing username param or a rejected value is only logged. The
                        // credentials stay stored and the reconnect still happens.
                        param.setValue(this, username, 0, Param.UpdateType.SetResponse);
                    } catch (ParameterEncodingException | NullPointerException e) {
                        getLogger().exception(e, "Failed to update the username parameter to value " + username);
                    }

                } catch (StorageException e) {
                    responseMsg = "Failed to update stored camera settings: " + e.getMessage();
                }
            }

        } catch (IllegalStateException e) {
            responseMsg = "Failed to update the camera credentials storage as the storage node no longer exists";
        }

        // The reconnect happens only when no message was produced.
        if (!responseMsg.isEmpty()) { // If the credentials were rejected by the storage node
            getLogger().warn(responseMsg);
        } else {
            // Reconnect with the newly stored credentials
            comSender.reconnect();
        }

        return responseMsg;
    }

    /**
     * Starts a new Canon camera session. Starts the device monitor and triggers the initCamera() method, which initialises all the parameters.
     */
    public void connect() {
        // Start the device monitor
        startDeviceMonitor();
        // Prepare the device for connection
        initCamera();
    }

    /**
     * Initialise camera and its parameters.
     */
    private void initCamera() {

        // Marking the device uninitialised notifies listeners before any reload work, and a closed
        // device goes no further.
        setInitialized(false);
        if (isClosed()) {
            return;
        }

        // Any previous sender is closed, so reinitialising does not leave the old sender running
        // next to the new one.
        if (comSender != null) {
            comSender.close();
            comSender = null;
        }

        try {
            // The template is resolved relative to this class's package on the classpath.
            Map<String, Object> retMap = readMapFromStream(CanonCameraDevice.class.getResourceAsStream(TEMPLATE_FILE));
            Object payload = retMap.get("payload");
            if (payload instanceof Map<?, ?>) {
                // Load remote interface details from the JSON template for device configuration
                // and set remote interface device type/info
                JsonDeviceLink.getDefault().initDevice(this, (Map<String, Object>) payload);
            }

            // Configure static identification parameters "node-name" and "camModel" from persisted settings
            if (cameraSettings.hasSetting("node-name")) {
                // The value is applied only when the param is a ParamString; otherwise the setting
                // is ignored.
                Param<?> nameOverride = getParam(OIDUtils.getFrom(65281));
                if (nameOverride instanceof ParamString) {
                    nameOverride.setValue(this, cameraSettings.getSetting("node-name"), 0,
                            Param.UpdateType.Init);
                }
            }
            if (cameraSettings.hasSetting(CONNECTION_SETTINGS_CAM_MODEL)) {
                Param<?> modelName = getParam(OIDUtils.getFrom(261));
                if (modelName instanceof ParamString) {
                    modelName.setValue(this, cameraSettings.getSetting(CONNECTION_SETTINGS_CAM_MODEL), 0,
                            Param.UpdateType.Init);
                }
            }

            // Initialise the IP address parameter
            Param<?> p = getParam(OIDUtils.getFrom("params.setup.ipaddress"));
            String connString = cameraSettings.getSetting("address");
            p.setValue(this, connString, 0, Param.UpdateType.Report);

            int port = DEFAULT_PORT;
            // A missing port is persisted as 80, so the connection string below and later loads
            // both see it. A non-numeric port throws NumberFormatException, which the catch below
            // turns into close().
            if (cameraSettings.hasSetting("port")) {
                port = Integer.parseInt(cameraSettings.getSetting("port"));
            } else {
                cameraSettings.setPersistentSetting("port", String.valueOf(port));
                getLogger().info("Set missing port setting to default value of: " + port);
            }
            Param<?> camIpPort = getParam(OIDUtils.getFrom("params.setup.ipport"));
            if (camIpPort instanceof ParamNumber) {
                // Initialise the IP port parameter
                camIpPort.setValue(this, port, 0, Param.UpdateType.Init);
            }

            p = getParam(OIDUtils.getFrom("params.setup.connstr"));
            // This string is built from the settings after the port default is stored, so an
            // address "cam-a" with no port gives "cam-a:80".
            connString = (cameraSettings.getSetting("address")) + ":"
                    + cameraSettings.getSetting("port");
            p.setValue(this, connString, 0, Param.UpdateType.Report);

            p = getParam(OIDUtils.getFrom("params.setup.slot"));
            p.setValue(this, getSlot(), 0, Param.UpdateType.Report);

            // Only the username is shown in a param; the password stays in the store.
            String username = getStore().getUsername();
            p = locateParam("params.setup.username");
            p.setValue(this, username, 0, Param.UpdateType.Report);

            // Add a change listener.
            setParamListeners();

            // Going offline clears every other comms flag, so each new session starts from a mask
            // of 0x40.
            setCommsOffline(true);

            if (comSender == null) {
                comSender = new CanonCommandSender(this, cameraSettings, this.getStore());
                comSender.connect();

                // setInitialized(true) runs doInitDevice(). setOnline(true) leaves the comms mask
                // as it is, because only going offline changes the mask.
                setInitialized(true);
                setOnline(true);
            }

        } catch (Exception e) { // Cannot communicate with the camera or could not launch it
            // Any failure in this block, including a missing template or param, closes the device.
            getLogger().exception(e, "initializing Canon camera.");
            close();
        }
    }

    /**
     * Requests the current value of a parameter from the camera.
     *
     * @param paramOid associated to the parameter.
     */
    public void requestParamUpdateFromCamera(String paramOid) {
        // Get the remoteParam from the camera
        if (comSender != null) {
            comSender.poll(paramOid);
        }
    }

    /**
     * Handles parameters with updated values.
     *
     * @param param the parameter that change its value.
     * @param newValue the new value of the parameter.
     * @param index position of the parameter.
     * @throws ParameterEncodingException was not accepted.
     */
    public void requestParamChange(final Param<?> param, int index, final Object newValue)
            throws ParameterEncodingException { // Effectively, tries to set the parameter on the camera and synchronises the data in the CandellaWeb GUI

        getLogger().debug("Parameter change requested for param " + param.getOid().getStrOID() + " to value "
                + String.valueOf(newValue));

        // A value that fails validation is dropped here: nothing is sent and the param gets no
        // SetResponse.
        if (validateParamChange(param, newValue)) {
            String strOid = param.getOid().getStrOID();
            boolean isHandled = handleParamChangeRequests(param, index, newValue);
            if (!isHandled) {
                getLogger().error("No handler for parameter change request for OID " + strOid + " - accepting change.");
            }
        }
    }

    /**
     * Handle outbound parameter changes.
     *
     * @param param to be changed.
     * @param index in the param value to change (where param is a list. Ignored otherwise).
     * @param newValue the new value of the parameter.
     * @return True if the parameter was handled. False otherwise.
     * @throws ParameterEncodingException if the parameter value is incorrect.
     */
    private boolean handleParamChangeRequests(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        boolean isHandled = false;
        String strOid = param.getOid().getStrOID();
        if (CanonProtocolAdapter.isPaintParam(strOid) || CanonProtocolAdapter.isPtzParam(strOid)) { // Control parameter change requested
            isHandled = handleControlParamChangeRequest(param, index, newValue);
        } else if (CanonProtocolAdapter.isMenuParam(strOid)) { // Sync On Screen Menu parameters with camera
            isHandled = handleMenuParamChangeRequest(param, index, newValue);
        } else if (strOid.equals("params.button.refresh")) { // Synchronise the connection
            getLogger().user("Operator requested reconnect.");
            comSender.reconnect();
            notifyDeviceChanged();
            isHandled = true;
        } else if (strOid.equals("params.button.disconnect")) {
            getLogger().user("Operator requested disconnect.");
            comSender.disconnect(false);
            isHandled = true;
        } else if (strOid.equals("params.log.level")) { // Update connection log level parameter
            // Non-Integer values are logged but still reported as handled.
            if (newValue instanceof Integer) {
                getLogger().setLogLevel((Integer) newValue);
                // Accept the change requested
                param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
                getLogger().info("Setting log level to " + newValue);
            } else {
                getLogger().error("Invalid type for new value " + newValue
                        + " when handling request to change log level");
            }
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * Processes request to update Control parameters from those on the camera.
     *
     * @param param to be changed.
     * @param index in the param value to change (where param is a list. Ignored otherwise).
     * @param newValue the new value of the parameter.
     * @return True when the parameter has been handled successfully. False otherwise.
     * @throws ParameterEncodingException if the parameter is incorrect.
     */
    private boolean handleControlParamChangeRequest(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        boolean isHandled = false;
        boolean canSend = false;
        if (newValue instanceof Number) { // Create or increment command from value
            canSend = true;
            String strOid = param.getOid().getStrOID();

            String tgtOid = strOid;
            // Float requests are truncated to int before sending, so 3.7 becomes 3. Other Number
            // types pass through unchanged.
            Object tgtValue = newValue instanceof Float ? ((Number) newValue).intValue() : newValue;
            Param<?> tgtParam = param;
            if (canSend) {
                // Update the camera with the new access value. The remoteParam's value will be updated from the response
                CanonCameraCommand reqCommand = CanonCameraCommand.createControlCommand(strOid, tgtValue);
                // The command may be rewritten (an increment becomes an absolute value, or a
                // one-push value is chosen by mode) or may be null. A null leaves isHandled false,
                // so the caller logs "No handler".
                CanonCameraCommand toSendCommand = handleSpecialControlValues(reqCommand);
                if (toSendCommand != null) {
                    // When the command is rewritten, the accepted value is written to the
                    // rewritten command's param, not to the param the GUI changed.
                    if (!reqCommand.equals(toSendCommand)) {
                        tgtOid = toSendCommand.getOidString();
                        tgtValue = toSendCommand.getValue();
                        tgtParam = locateParam(tgtOid);
                    }
                    boolean success = comSender.sendCommandToCamera(toSendCommand);
                    // On a failed send, the original param is set to its own current value as a
                    // SetResponse, which reports the change as refused.
                    if (!success) {
                        // Tell the GUI that the change was rejected
                        getLogger().warn("Failed to send command for " + tgtOid + " with value " + tgtValue + "; ");
                        param.setValue(this, param.getValue(0), 0, Param.UpdateType.SetResponse);
                    } else {
                        if (toSendCommand.isReject()) {
                            // Tell the GUI that the change was rejected
                            param.setValue(this, param.getValue(0), 0, Param.UpdateType.SetResponse);
                        } else {
                            // Accept the change requested
                            tgtParam.setValue(this, tgtValue, 0, Param.UpdateType.SetResponse);
                        }
                    }
                    isHandled = true;
                }

            }
        } else {
            // Non-numeric values are logged but reported as handled, so the caller does not also
            // log "No handler".
            getLogger().error("Invalid type for new value " + newValue + " when handling request to change parameter "
                    + param.getOid().getStrOID());
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Processes menu parameters requesting to be changed and sends them to the camera.
     *
     * @param param to be changed.
     * @param index in the param value to change (where param is a list. Ignored otherwise).
     * @param newValue the new value of the parameter.
     * @return True when the parameter has been handled successfully. False otherwise.
     * @throws ParameterEncodingException if the parameter is incorrect.
     */
    private boolean handleMenuParamChangeRequest(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        boolean isHandled = false;
        // Only Integer values are sent. Any other type returns false, and the caller logs "No
        // handler".
        if (newValue instanceof Integer) { // Update the camera with the new access value. The remoteParam's value will be updated from the response
            String strOid = param.getOid().getStrOID();
            CanonCameraCommand command = CanonCameraCommand.createMenuCommand(strOid, newValue);
            boolean success = comSender.sendCommandToCamera(command);

            if (!success) {
                // Tell the GUI that the change was rejected
                getLogger().warn("Failed to send command for " + strOid + " with value " + newValue + "; ");
                param.setValue(this, param.getValue(0), 0, Param.UpdateType.SetResponse);
            } else {
                if (command.isReject()) {
                    // Tell the GUI that the change was rejected
                    param.setValue(this, param.getValue(0), 0, Param.UpdateType.SetResponse);
                } else {
                    // Accept the change requested
                    param.setValue(this, newValue, 0, Param.UpdateType.SetResponse);
                }
            }
            isHandled = true;
        }
        return isHandled;
    }

    protected boolean reallyExecuteCommand(Command c) {
        boolean isHandled = false;
        if (c != null && c.getCommandID() != null) {
            String cmdOid = c.getCommandID().getStrOID();
            Map<String, Object> commandArgs = c.getArguments();
            String responseMsg = "No handler";
            boolean isSuccess = false;
            // Only cmds.updateConfig is handled; any other command is answered with failure and
            // "No handler".
            if (cmdOid.equals("cmds.updateConfig")) {
                // Store username/password. Reload the camera using the provided credentials
                String username = (String) commandArgs.get("username");
                String password = (String) commandArgs.get("password");
                responseMsg = setCredentials(username, password);
                isSuccess = responseMsg.isEmpty();
                isHandled = true;
                getLogger().user("Operator updated connection credentials.");
            }

            // The listener gets a response even for unhandled commands. A null command or command
            // ID returns false without any response.
            ICommandResponseListener l = c.getListener();
            if (l != null) {
                l.responseRecieved(c, isSuccess, responseMsg);
                getLogger().debug("Finished processing command " + cmdOid + " Results: " + isHandled
                        + " Sending response to command: " + responseMsg);
            }

            return isHandled;
        } else {
            return false;
        }
    }

    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
            throws ExternalObjectException {
        try {
            ExternalObject eo;
            // Some cases return directly and others break, but both paths return the created
            // object. Unknown IDs give null, and so does an IOException.
            switch (oid) {
                case 500:
                    // Resources resolve relative to CanonCameraServerDevice's package, not this
                    // class's.
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/Canon_large.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 244:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/logo2.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    return eo;

                case 2:
                    ExternalObject eo1 = ExternalObjectCreator.getDefault().createExternalObject(oid,
                            "xml",
                            CanonCameraServerDevice.class.getResource("templates/TreeDefinition.xml"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo1, true);
                    return eo1;

                case 5:
                    ExternalObject eo2 = ExternalObjectCreator.getDefault().createExternalObject(oid,
                            "xml",
                            CanonCameraServerDevice.class.getResource("templates/Canon-Control.grid"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo2, true);
                    return eo2;

                case 3:
                    ExternalObject eo3 = ExternalObjectCreator.getDefault().createExternalObject(oid,
                            "xml",
                            CanonCameraServerDevice.class.getResource("templates/Canon-Control-Select.grid"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo3, true);
                    return eo3;

                case 160:
                    ExternalObject eo4 = ExternalObjectCreator.getDefault().createExternalObject(oid,
                            "file",
                            CanonCameraServerDevice.class.getResource("templates/CanonCameraWidgets.widgetdescriptor"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo4, true);
                    return eo4;

                case 256:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/access-lock.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 257:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/access-unlock.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;

                case 258:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/brightness.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 259:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/paint-palette.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 260:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/config.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 261:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/home.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;
                case 262:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/icons/oneshot.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, false);
                    break;

                case 243:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data",
                            CanonCameraServerDevice.class.getResource("templates/gamma_correction_16.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    break;

                default:
                    // return null
                    eo = null;
                    break;

            }

            return eo;
        } catch (IOException e) {
            getLogger().exception(e, "accessing external object " + oid);
            return null;
        }
    }

    public void initDevice() {
    }

    /**
     * Notifies the new slot information for all connected cameras.
     *
     * @param newList of values with the device slot information.
     */
    public void updateCamList(Collection<Map<String, Object>> newList) { // Update camera slot indices
        Param<?> camSlotsParam = getParam(OIDUtils.getFrom("params.camslots"));
        if (camSlotsParam instanceof ParamStruct) {
            ParamStruct camListParam = (ParamStruct) camSlotsParam;
            try {
                camListParam.setValue(this, newList.toArray(), Param.UpdateType.Report);
                triggerCamUpdate();
            } catch (ParameterEncodingException e) {
                getLogger().exception(e, "There was a problem updating the parameter params.camslots");
            }
        }
    }

    /**
     * Handles several parameters that were updated.
     *
     * @param param the parameter associated to the change.
     */
    protected void paramChanged(final Param<?> param) { // Listens to value changes initiated by the camera and displays the new values in CandellaWeb
        String oidstr = param.getOid().toString();
        // OIDs without a case fall to default and are ignored.
        switch (oidstr) {
            case "ptzjoystick.focus.auto_on": // Handle auto focus change
                onAutoFocusModeChanged();
                break;

            case "paintbox.shutter.mode": // Handle shutter mode change
                onShutterModeChanged();
                break;

            case "paintbox.whitebalance.mode": // Handle whitebalance mode change
                onWhiteBalanceModeChanged();
                break;

            case "paintbox.iris.auto_on": // Handle autoiris change
                onAutoIrisModeChanged();
                break;

            case "onscreen.menu.on": // Handle On Screen menu status change
                onMenuStateChanged();
                break;
            case "params.connection.status": // On disconnection, reset the model and close the menu
                onConnectionStateChanged();
                break;
            case "params.camera.model": // Handle change in camera model
                checkCameraModel();
                break;
            default:
                break;
        }
    }

    /**
     * Updates access to the iris control according to the auto iris state.
     */
    private void onAutoIrisModeChanged() {
        int autoiris = getParamValue("paintbox.iris.auto_on", 0, Integer.class);
        // Iris control access is 0 under auto iris and 1 otherwise.
        int controlAccess = CanonProtocolAdapter.isIrisAuto(autoiris) ? Param.READ_ONLY_ACCESS : Param.READ_WRITE_ACCESS;
        setParamAccess("paintbox.iris.control", controlAccess);
    }

    /**
     * Updates whitebalance parameters according to its mode.
     */
    private void onWhiteBalanceModeChanged() {
        int wbMode = getParamValue("paintbox.whitebalance.mode", 0, Integer.class);
        int controlAccess = Param.READ_WRITE_ACCESS;
        int triggerAccess = Param.READ_ONLY_ACCESS;
        switch (wbMode) { // Change access to sub parameters based on WB mode
            case CanonProtocolAdapter.UI_VAL_WB_A:
            case CanonProtocolAdapter.UI_VAL_WB_B:
                triggerAccess = Param.READ_WRITE_ACCESS;
            // The fall-through is intended. Modes 5 and 6 enable the one-push trigger and, like
            // mode 0, lock the kelvin control. Any other mode gives kelvin access 1 and trigger
            // access 0.
            case CanonProtocolAdapter.UI_VAL_WB_AUTO:
                controlAccess = Param.READ_ONLY_ACCESS;
                break;
        }
        setParamAccess("paintbox.whitebalance.kelvin", controlAccess);
        setParamAccess("paintbox.whitebalance.onepush.trigger", triggerAccess);
    }

    /**
     * Updates shutter parameters according to its mode.
     */
    private void onShutterModeChanged() {
        int shutterMode = getParamValue("paintbox.shutter.mode", 0, Integer.class);
        int speedAccess = Param.READ_ONLY_ACCESS;
        int stepAccess = Param.READ_ONLY_ACCESS;
        int clearScanAccess = Param.READ_ONLY_ACCESS;
        int angleAccess = Param.READ_ONLY_ACCESS;
        switch (shutterMode) { // Change access to shutter sub parameters based on shutter mode
            case CanonProtocolAdapter.UI_VAL_SHUTTER_SPEED: // STEP/PRESET
                // Fall-through: mode 1 enables both step and preset, and mode 2 enables preset
                // only. Modes outside 1 to 4 leave every shutter control at access 0.
                stepAccess = Param.READ_WRITE_ACCESS;
            case CanonProtocolAdapter.UI_VAL_SHUTTER_SLOW: // PRESET
                speedAccess = Param.READ_WRITE_ACCESS;
                break;

            case CanonProtocolAdapter.UI_VAL_SHUTTER_CLEARSCAN: // CLEAR_SCAN
                clearScanAccess = Param.READ_WRITE_ACCESS;
                break;

            case CanonProtocolAdapter.UI_VAL_SHUTTER_ANGLE: // ANGLE
                angleAccess = Param.READ_WRITE_ACCESS;
                break;
        }

        setParamAccess("paintbox.shutter.preset", speedAccess);
        setParamAccess("paintbox.shutter.step", stepAccess);
        setParamAccess("paintbox.shutter.clearscan", clearScanAccess);
        setParamAccess("paintbox.shutter.angle", angleAccess);
    }

    /**
     * Updates auto focus parameter according to its state.
     */
    private void onAutoFocusModeChanged() {
        int autoFocus = getParamValue("ptzjoystick.focus.auto_on", 0, Integer.class);
        // Focus mode access follows auto focus, and the one-push trigger gets the opposite access.
        int modeAccess = CanonProtocolAdapter.isFocusAuto(autoFocus) ? Param.READ_WRITE_ACCESS : Param.READ_ONLY_ACCESS;
        int onepushAccess = CanonProtocolAdapter.isFocusAuto(autoFocus) ? Param.READ_ONLY_ACCESS : Param.READ_WRITE_ACCESS;
        setParamAccess("ptzjoystick.focus.mode", modeAccess);
        setParamAccess("ptzjoystick.focus.onepush.trigger", onepushAccess);
    }

    /**
     * Updates menu type according to its state.
     */
    private void onMenuStateChanged() {
        int menuState = getParamValue("onscreen.menu.on", 0, Integer.class);
        int controlAccess = Param.READ_WRITE_ACCESS;
        // Menu type access is 0 only when the menu state is 0; any other value gives access 1.
        if (menuState == CanonProtocolAdapter.UI_VAL_OFF) {
            controlAccess = Param.READ_ONLY_ACCESS;
        }
        setParamAccess("onscreen.menu.type", controlAccess);
    }

    /**
     * Updates access to details depending on the connection status.
     */
    private void onConnectionStateChanged() {
        int connState = getParamValue("params.connection.status", 0, Integer.class);
        // Any state other than CONNECTED (DISCONNECTED or CLOSED) resets the menu type and blanks
        // the model. Blanking the model fires the model listener, which sets WRONG_MODEL; that
        // flag does not change the connection status.
        if (connState != CAMERA_STATUS_CONNECTED) {
            Param<?> param = locateParam("onscreen.menu.type");
            try {
                param.setValue(this, Integer.valueOf(CanonProtocolAdapter.CAM_VAL_MENU_TYPE_NONE), 0, Param.UpdateType.Report);
            } catch (ParameterEncodingException e) {
                getLogger().exception(e, "closing on-screen menu after disconnect");
            }
            param = locateParam("params.camera.model");
            try {
                param.setValue(this, "", 0, Param.UpdateType.Report);
            } catch (ParameterEncodingException e) {
                getLogger().exception(e, "resetting model parameter");
            }
        }

    }

    /**
     * Sets the connection status note on the Web GUI.
     *
     * @param commsStatus the code of the status that should be set.
     */
    private void setConnStatus(int commsStatus) {
        int newConnStatus = CAMERA_STATUS_CONNECTED;
        // Flag priority: DISCONNECTED wins and maps to CAMERA_STATUS_CLOSED. OFFLINE, AUTH, BAD or
        // OVERLOADED map to CAMERA_STATUS_DISCONNECTED. A mask of 0, or one holding only
        // WRONG_MODEL or GOOD, stays CONNECTED. For example 0x41 gives DISCONNECTED, 0x60 gives
        // CLOSED and 0x02 gives CONNECTED.
        if ((commsStatus & COMMS_STATUS_DISCONNECTED_SET) == COMMS_STATUS_DISCONNECTED_SET) {
            newConnStatus = CAMERA_STATUS_CLOSED;
        } else if ((commsStatus & COMMS_STATUS_OFFLINE_SET) == COMMS_STATUS_OFFLINE_SET
                || (commsStatus & COMMS_STATUS_AUTH_SET) == COMMS_STATUS_AUTH_SET
                || (commsStatus & COMMS_STATUS_BAD_SET) == COMMS_STATUS_BAD_SET
                || (commsStatus & COMMS_STATUS_OVERLOADED_SET) == COMMS_STATUS_OVERLOADED_SET) {
            newConnStatus = CAMERA_STATUS_DISCONNECTED;
        }

        Param<?> p = getParam(OIDUtils.getFrom("params.connection.status"));
        if (p != null) {
            if (newConnStatus != ((Integer) p.getValue(0)).intValue()) {
                try {
                    p.setValue(this, newConnStatus, 0, Param.UpdateType.Report);
                } catch (ParameterEncodingException e) {
                    getLogger().exception(e, "setting camera connection status to " + newConnStatus);
                }
            }
        } else {
            getLogger().debug("Unable to set cam status to " + newConnStatus + ". cam status param is null.");
        }

        Param<?> configStatus = getParam(OIDUtils.getFrom("params.setup.configstatus"));
        // Only CAMERA_STATUS_DISCONNECTED maps to CONFIG_STATE_OFFLINE; both CLOSED and CONNECTED
        // give CONFIG_STATE_ONLINE.
        int newConfigStatus = CONFIG_STATE_ONLINE;
        if (newConnStatus == CAMERA_STATUS_DISCONNECTED) {
            newConfigStatus = CONFIG_STATE_OFFLINE;
        }

        if (configStatus != null) {
            if (newConfigStatus != ((Integer) configStatus.getValue(0)).intValue()) {
                try {
                    configStatus.setValue(this, newConfigStatus, 0, Param.UpdateType.Report);
                } catch (ParameterEncodingException e) {
                    getLogger().exception(e, "setting config status to " + newConfigStatus);
                }
            }
        }
    }

    /**
     * Sets the offline communications status. If the status is set to offline, then everything else is cleared.
     *
     * @param isOffline
     */
    public void setCommsOffline(boolean isOffline) {
        // isOffline doubles as clearAll. Going offline wipes every other flag, while coming back
        // online clears only the OFFLINE bit.
        setCommsStatus(COMMS_STATUS_OFFLINE_SET, isOffline, isOffline);
    }

    /**
     * Sets the disconnected communications status.
     *
     * @param isDisconnecting
     */
    public void setCommsDisconnected(boolean isDisconnecting) {
        setCommsStatus(COMMS_STATUS_DISCONNECTED_SET, isDisconnecting, false);
    }

    /**
     * Sets the good communications status and checks the camera model.
     *
     * @param isGood
     */
    public void setCommsGood(boolean isGood) {
        // Good comms is stored as the absence of BAD. With isGood true the whole mask is wiped
        // first, so OFFLINE, AUTH and OVERLOADED are cleared too, and the model check then sets
        // WRONG_MODEL again if the model does not match.
        setCommsStatus(COMMS_STATUS_BAD_SET, !isGood, isGood);
        checkCameraModel();
    }

    /**
     * Sets the wrong camera model status note on the Web GUI.
     *
     * @param isWrongModel
     */
    public void setCommsWrongModel(boolean isWrongModel) {
        setCommsStatus(COMMS_STATUS_WRONG_MODEL_SET, isWrongModel, false);
    }

    /**
     * Sets the authorisation status note on the Web GUI.
     *
     * @param isBad
     */
    public void setCommsAuth(boolean isBad) {
        setCommsStatus(COMMS_STATUS_AUTH_SET, isBad, false);
    }

    /**
     * Sets the overloaded status note on the Web GUI.
     *
     * @param isOverloaded
     */
    public void setCommsOverload(boolean isOverloaded) {
        setCommsStatus(COMMS_STATUS_OVERLOADED_SET, isOverloaded, false);
    }

    /**
     * Sets or clears a flag in the communications status parameter.
     *
     * @param process the status flag to be set or cleared.
     * @param canSet true if the flag should be set.
     * @param clearAll true if all the previous flags should be cleared.
     */
    public void setCommsStatus(int process, boolean canSet, boolean clearAll) {
        Param<?> p = locateParam("params.comms.status");
        int currentValue = (Integer) p.getValue(0);
        // With clearAll the mask restarts from 0, so the call leaves at most this one flag. For
        // example, a current value of 0x24 becomes 0x40 after setCommsOffline(true), and
        // setCommsGood(true) gives 0 even when OFFLINE was set.
        int newValue = clearAll ? 0 : currentValue;

        if (canSet) {
            newValue = setErrorFlag(newValue, process);
        } else {
            newValue = clearErrorFlag(newValue, process);
        }

        // The param write and the connection and config status updates run only when the mask
        // really changes, so a repeated call with the same state is skipped.
        if (newValue != currentValue) {
            try {
                // Update the param value in the Web GUI
                p.setValue(this, newValue, 0, Param.UpdateType.Report);
                setConnStatus(newValue);
                getLogger().info("Updated Communications Status from 0x" + Integer.toHexString(currentValue) + " to 0x"
                        + Integer.toHexString(newValue));
            } catch (ParameterEncodingException e) {
                getLogger().exception(e, "updating Communications Status from 0x" + Integer.toHexString(currentValue)
                        + " to 0x" + Integer.toHexString(newValue));
            }
        }
    }

    @Override
    public void setOnline(boolean newState) {
        if (!newState) {
            // Going offline sets the OFFLINE flag and clears all others before the base class
            // changes state. setOnline(true) leaves the mask alone.
            setCommsOffline(true);
        }
        super.setOnline(newState);
    }

    /**
     * Indicates to the Web GUI that the camera list has been updated.
     */
    private void triggerCamUpdate() {
        try {
            Param<?> updateParam = getParam(OIDUtils.getFrom("params.camupdate"));
            if (updateParam != null) {
                int curval = ((Number) updateParam.getValue(0)).intValue();
                // The value toggles between 0 and 1, so every call changes it and listeners fire
                // even when the list is unchanged. Any non-zero value goes to 0.
                int newval = (curval == 0 ? 1 : 0);
                updateParam.setValue(this, newval, 0, Param.UpdateType.UI);
            }
        } catch (ParameterEncodingException e) {
            getLogger().exception(e, "There was problem updating the parameter params.camupdate");
        }
    }

    /**
     * Activates the device monitor to track the camera.
     */
    private void startDeviceMonitor() {
        // A second connect() keeps the existing monitor instead of adding another.
        if (monitor != null) {
            return;
        }
        monitor = new DeviceMonitor(this);
        if (monitor != null) {
            dmp.addDevice(monitor);
        }
    }

    /**
     * Stops the device monitor.
     */
    protected void stopDevice() {
        if (monitor != null) {
            dmp.removeDevice(monitor);
            monitor = null;
        }
    }

    public boolean tickOnline() {
        // Poll the camera
        if (comSender != null) {
            comSender.poll();
        }
        return isOnline();
    }

    public boolean serviceDevice() {
        return false;
    }

    public void reboot() throws IOException {
        getLogger().user("Rebooting camera");
        initCamera();
    }

    public void refreshAll() {
        if (comSender != null) {
            this.comSender.reconnect();
        }

        notifyDeviceChanged();
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void close() {
        setInitialized(false);
        // The sender is closed before the monitor is removed and the base class closes.
        if (comSender != null) {
            comSender.close();
            comSender = null;
        }
        stopDevice();
        super.close();
    }

    public ConnectionSettings getConnectionSettings() {
        return cameraSettings;
    }

    /**
     * Sets the camera initialisation value. Must be called carefully, as the other methods may not be initialised when this value is set.
     *
     * @param isInitialized
     */
    protected void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
        // true runs doInitDevice(), while false only notifies listeners of the change.
        if (isInitialized) {
            doInitDevice();
        } else {
            notifyDeviceChanged();
        }
    }

    /**
     * Check if the specified new value is within the parameter's constraint (if any).
     *
     * @param param value to check.
     * @param newValue value of the parameter.
     * @return True if accepted.
     */
    public boolean validateParamChange(Param<?> param, Object newValue) {
        Constraint c = param.getConstraint();
        if (c == null) {
            return true; // No constraint, so can always set
        }
        String stroid = param.getOid().getStrOID();

        // OIDs in the adapter's exclusion list skip the constraint checks and are always accepted.
        String[] exclusions = CanonProtocolAdapter.getValidateExclusions();
        boolean doValidate = true;
        for (String exclude: exclusions) {
            if (stroid.equals(exclude)) {
                doValidate = false;
                break;
            }
        }
        if (doValidate) {
            // Choice constraints expect a Number; a value of any other type makes the cast throw
            // ClassCastException.
            if (c instanceof ConstraintIntChoice) {
                return ((ConstraintIntChoice) c).isValid((Number) newValue);
            } else if (c instanceof ConstraintIntRange) {
                // Both scalars and Number arrays are checked. An empty array passes, and a value
                // of any other type falls through to acceptance.
                if (newValue instanceof Number) {
                    return ((ConstraintIntRange) c).isValid((Number) newValue);
                } else if (newValue instanceof Number[]) {
                    for (Number val: (Number[]) newValue) {
                        if (!((ConstraintIntRange) c).isValid(val)) {
                            return false;
                        }
                    }
                    return true;
                }
            } else if (c instanceof ConstraintFloatRange) {
                ConstraintFloatRange fc = (ConstraintFloatRange) c;
                if (newValue instanceof Number) {
                    float val = ((Number) newValue).floatValue();
                    // Float bounds are inclusive at both ends.
                    if (val >= fc.getMinval().floatValue() && val <= fc.getMaxval().floatValue()) {
                        return true;
                    }
                    return false;
                } else if (newValue instanceof Number[]) {
                    for (Number val: (Number[]) newValue) {
                        float fval = val.floatValue();
                        if (fval < fc.getMinval().floatValue() || fval > fc.getMaxval().floatValue()) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        // Constraint types not listed above are also accepted here.
        return true;
    }

    public CanonProtocolAdapter getProtocolAdapter() {
        return protocolAdapter;
    }

    /**
     * Lists the parameters that are updated by the user interaction in the web GUI or through the camera and should be modified.
     *
     * @return the array of parameters to listen.
     */
    protected String[] getParamListenerList() {
        // An OID here has an effect only if paramChanged has a case for it. setParamListeners
        // attaches these listeners during initCamera().
        return new String[] {
                "paintbox.whitebalance.mode", "paintbox.shutter.mode",
                "paintbox.iris.auto_on", "ptzjoystick.focus.auto_on", "onscreen.menu.on",
                "params.connection.status", "params.camera.model"
        };
    }

    // Registers the internal listener on each parameter from getParamListenerList()
    protected void setParamListeners() {
        String listenerItems[] = getParamListenerList();
        for (String oidStr: listenerItems) {
            try {
                Param<?> p = getParam(OIDUtils.getFrom(oidStr));
                // A missing param is logged and skipped, and the remaining listeners are still
                // registered.
                p.addParamListener(internalUpdates);
            } catch (NullPointerException e) {
                getLogger().error("Unable to access parameter " + oidStr + " when initializing parameter listener.");
            }
        }
    }

    /**
     * For commands with special handling (e.g. cycle commands), modify the command before being sent to the camera.
     *
     * @param command is the initial command from the GUI to be sent to the device.
     * @return a different command to be executed. Or the same as the parameter.
     *         <p>
     *         In some instances the return can be null when the state requested can't be achieved, or isn't valid.
     */
    private CanonCameraCommand handleSpecialControlValues(CanonCameraCommand command) {
        // Commands that need no special handling are returned as the same object.
        CanonCameraCommand retCommand = command;
        String strOid = command.getOidString();
        if (CanonProtocolAdapter.isIncreaseParam(strOid) || CanonProtocolAdapter.isDecreaseParam(strOid)) {
            retCommand = handleIncrementCommands(strOid);
        } else if ("paintbox.whitebalance.onepush.trigger".equals(strOid)) {
            int wbMode = getParamValue("paintbox.whitebalance.mode", 0, Integer.class);
            int actionValue;
            // The custom modes 5 and 6 select one-push action values 0 and 1. In any other mode
            // the request is sent unchanged.
            if (wbMode == CanonProtocolAdapter.UI_VAL_WB_A) {
                actionValue = CanonProtocolAdapter.UI_VAL_WB_ONEPUSH_A;
            } else if (wbMode == CanonProtocolAdapter.UI_VAL_WB_B) {
                actionValue = CanonProtocolAdapter.UI_VAL_WB_ONEPUSH_B;
            } else {
                getLogger().debug(
                        "White balance one-push set triggered when not in a custom white balance mode.");
                return retCommand;
            }
            retCommand = CanonCameraCommand.createControlCommand(strOid, actionValue);
        } else if ("ptzjoystick.focus.onepush.trigger".equals(strOid)) {
            // The focus one-push trigger always sends 1, whatever value the GUI set.
            retCommand = CanonCameraCommand.createControlCommand(strOid, 1);
        }
        return retCommand;
    }

    private CanonCameraCommand handleIncrementCommands(String strOid) {
        boolean isIncrease = false;
        String commandOidStr = null;
        switch (strOid) { // Shutter
            case "paintbox.shutter.inc":
                // Each ".inc" case sets isIncrease and falls into its ".dec" case, so both share
                // the same target lookup.
                isIncrease = true;
            case "paintbox.shutter.dec":
                int shutterMode = getParamValue("paintbox.shutter.mode", 0, Integer.class);
                // The target depends on the current shutter mode. A null here means the mode has
                // no adjustable value, and returning null makes the caller treat the request as
                // unhandled.
                commandOidStr = CanonProtocolAdapter.getActiveShutterOid(shutterMode);
                if (commandOidStr == null) {
                    getLogger().debug("Shutter increment command sent when shutter mode is not valid.");
                    return null;
                }
                break;

            // Mastergain
            case "paintbox.mastergain.inc":
                isIncrease = true;
            case "paintbox.mastergain.dec":
                commandOidStr = "paintbox.mastergain";
                break;

            // Iris
            case "paintbox.iris.control.inc":
                isIncrease = true;
            case "paintbox.iris.control.dec":
                commandOidStr = "paintbox.iris.control";
                break;

            default:

                getLogger().error("Increment parameter " + strOid + " has no mapped parameter to increment.");
                return null;
        }
        return createParamIncrementCommand(commandOidStr, isIncrease);
    }

    /**
     * Creates a command to increase a parameter based on the type of constraint it has.
     * <p>
     * If the constraint type is unknown, the command is created with a value of -1.
     *
     * @param oidStr - The string OID to create the command with.
     * @param isIncrease - Indicates if the parameter should be increased or decreased.
     * @return the command to increase the parameter with. Or null if the increment is not valid.
     */
    public CanonCameraCommand createParamIncrementCommand(String oidStr, boolean isIncrease) {
        // -1 survives only when the constraint is neither a choice nor a number range, and a
        // command is still built with that value.
        Number newVal = -1;
        CanonCameraCommand retCommand = null;
        Param<?> param = locateParam(oidStr);
        if (param != null && param instanceof ParamNumber) {
            // locate constraint
            Constraint constraint = param.getConstraint();
            if (constraint != null) {
                if (constraint instanceof ConstraintIntChoice) {
                    // a integer choice will be handled, this can increments and decrements that can't exceed the bounds of the choices
                    newVal = incrementChoiceConstraint(param, isIncrease);
                } else if (constraint instanceof ConstraintNumberRange) {
                    // The range constraint can handle both float and ints
                    newVal = incrementRangeConstraint(param, isIncrease);
                    // Range steps are computed in float, so an unclamped result is a Float and is
                    // truncated here: 10.0 + 0.5 gives 10.5, which is sent as 10. A clamped result
                    // keeps the type of the constraint's min or max and is not converted.
                    if (newVal instanceof Float) {
                        // Currently all parameters that use a range constraint using integers.
                        newVal = newVal.intValue();
                    }
                } else {
                    getLogger().error("Request to create increment command for " + oidStr
                            + "failed as the constraint is not a range or choice constraint");
                }
                // Create the command
                retCommand = CanonCameraCommand.createControlCommand(oidStr, newVal);
            } else {
                getLogger().error("Request to create increment command for " + oidStr
                        + " failed as the param has no constraint");
            }
        }

        return retCommand;
    }

    /**
     * Increments or decrements an integer choice constraint.
     * <p>
     * Notes: This won't increment the value if it exceeds the bounds of the constraint choices.
     *
     * @param param - The parameter to find the current value of.
     * @param isIncrease - Indicates if the current value of the param constrained by the int choice should be increased or
     *        decreased.
     * @return the new value to set the parameter to. Or null if it can't be changed.
     * @throws ClassCastException
     * @throws NullPointerException
     */
    public Integer incrementChoiceConstraint(Param<?> param, boolean isIncrease)
            throws ClassCastException, NullPointerException {
        Integer result = null;
        ConstraintIntChoice constraint = (ConstraintIntChoice) param.getConstraint();
        NamedChoice[] choices = constraint.getChoices();
        int currentChoice = constraint.getChoice((Integer) param.getValue(0));
        if (isIncrease) {
            // Clamps at either end instead of wrapping. With three choices, increasing from index
            // 2 stays at index 2 and decreasing from index 0 stays at 0. The method returns the
            // choice's value, not its index.
            if (currentChoice < choices.length - 1) {
                currentChoice++;
            }
            result = choices[currentChoice].getValue();
        } else {
            if (currentChoice > 0) {
                currentChoice--;
            }
            result = choices[currentChoice].getValue();
        }
        return result;
    }

    /**
     * Increments or decrements a range constraint constraint.
     * <p>
     * <p>
     *
     * @param param - The parameter to find the current value of.
     * @param isIncrease - Indicates if the current value of the param constrained by the range constraint should be
     *        increased or decreased.
     * @return the new value to set the parameter to. Or null if it can't be changed.
     * @throws ClassCastException
     * @throws NullPointerException
     */
    public Number incrementRangeConstraint(Param<?> param, boolean isIncrease)
            throws ClassCastException, NullPointerException {
        Number result = null;
        ConstraintNumberRange constraint = (ConstraintNumberRange) param.getConstraint();
        Number currentVal = (Number) param.getValue(0);
        if (isIncrease) {

            // Example: value 10, step 2 and max 11 give 12, which is clamped to 11. A result equal
            // to the bound is kept, and a decrement is clamped to min the same way.
            result = currentVal.floatValue() + constraint.getStepSize().floatValue();
            if (result.floatValue() > constraint.getMaxval().floatValue()) {
                result = constraint.getMaxval();
            }

        } else {

            result = currentVal.floatValue() - constraint.getStepSize().floatValue();
            if (result.floatValue() < constraint.getMinval().floatValue()) {
                result = constraint.getMinval();
            }
        }
        return result;
    }

    public boolean isAutoSave() {
        return true;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public boolean save() {
        try {
            return store.save();
        } catch (IOException e) {
            getLogger().exception(e, "Saving stored data");
            // A failed save reports the current dirty flag instead of success.
            return isDirty;
        }
    }

    public boolean markDirty() {
        return false;
    }

    public boolean isSaveableRoot() {
        return true;
    }

    @Override
    public boolean setDirty(boolean newState) {
        // The old and new values are passed before the field changes, so the notification carries
        // the previous state.
        this.notifyPropertyUpdated(false, "dirtyState", isDirty, newState);
        this.isDirty = newState;
        return true;
    }

    public boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue)
            throws ParameterEncodingException {

        // The value string is built only at DEBUG level. Only Object[] values contribute to it, so
        // other values log as an empty string.
        if (getLogger().getLogLevel() == CameraLogger.LogLevel.DEBUG.getValue()) {
            // Build the new value string
            String valueStr = "";
            if (newValue instanceof Object[]) { // Data packets are an array of numbers
                Object[] array = (Object[]) newValue;
                for (int i = 0; i < array.length; i++) {
                    valueStr += String.valueOf(array[i]) + " ";
                }
            }
            getLogger().debug("Remote param change requested by " + remoteID + ": param " + param.getOid().getStrOID()
                    + " to value: " + valueStr);
        }

        requestParamChange(param, newValue);
        return true;
    }

    public boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {

        getLogger().debug("Remote param change requested by " + remoteID + ": param " + param.getOid().getStrOID()
                + " to value " + String.valueOf(newValue));

        requestParamChange(param, index, newValue);
        return true;
    }

    public Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException {
        return param.getValue(index);
    }

    public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException {
        return param.getValue();
    }

    /**
     * Handles when the Model of the Camera has been read. Checks the model is as expected
     */
    private void checkCameraModel() {
        String modelStr = getParamValue("params.camera.model", 0, String.class);
        // The match is exact and case-sensitive, so a null or blank model counts as the wrong
        // model.
        setCommsWrongModel(!"EOS C500 Mark II".equals(modelStr));
    }

    public Command createCommand(String remoteID, ObjectID oid) {
        return this.createCommand(oid);
    }

}
