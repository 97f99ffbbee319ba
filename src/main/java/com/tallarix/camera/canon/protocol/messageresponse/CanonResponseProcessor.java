package com.tallarix.camera.canon.protocol.messageresponse;

import com.tallarix.camera.canon.device.CanonCameraDevice;
import com.tallarix.camera.canon.protocol.CanonNumConverter;
import com.tallarix.camera.canon.protocol.CanonProtocolAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Handles responses from the Canon camera.
 * 
 * <p>Contains a map of Canon parameter oid's to ICanonResponseHandler instances.
 * These response handlers are processors for the data returned for each camera parameter oid.
 * 
 * <p>Exposes a {@link #processResponse(CanonCameraDevice, String[])} method that
 * handles the data separate the data into its specific OID parameter and data sets.
 * 
 * <p>Singleton class.
 */
public class CanonResponseProcessor {
    
    /**
     * These keys are removed before dispatch, so they never reach a handler even if one is
     * registered.
     */
    public static final String RESP_TIMESTAMP = "timestamp";
    public static final String RESP_REALTIME = "realtime";

    /** Static instance of CanonResponseProcessor */
    private static CanonResponseProcessor instance;
    /**
     * Maps camera params to device properties and their conversions.
     */
    private HashMap<String, ICanonResponseHandler> respHandlerMap;

    /**
     * Constructor for CanonResponseProcessor class. Private for use of getInstance()
     */
    private CanonResponseProcessor() {
        // The map is filled once here and only read afterwards, so processResponse looks up
        // handlers without holding a lock.
        respHandlerMap = new HashMap<String, ICanonResponseHandler>();
        populateQueryRespMap();
    }

    /**
     * Get instance of CanonResponseProcessor
     * 
     * @return CanonResponseProcessor
     */
    public static synchronized CanonResponseProcessor getInstance() {
        // The instance is created on first use. The method is synchronized so concurrent first
        // calls still build one instance and one handler map.
        if (instance == null) {
            instance = new CanonResponseProcessor();
        }
        return instance;
    }

    /**
     * Process the response data. Parses the data and sends it to the respective Handlers
     * for processing.
     * 
     * @param device            A CanonCameraDevice instance to pass to the response processing methods.
     * @param responseData      The data response from the camera.
     */
    public void processResponse(CanonCameraDevice device, String[] responseData) {
        // Parse the response from the camera. Returns a map of key, value pairs.
        LinkedHashMap<String,String> param_map = parseResponse(responseData);
        // Remove any timestamp and realtime setting responses as they can be ignored.
        param_map.remove(RESP_TIMESTAMP);
        param_map.remove(RESP_REALTIME);
        
        // Entries run in the order parseResponse inserted them, which is the reverse of the
        // response rows.
        Set<Map.Entry<String, String>> entrySet = param_map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
        	
        	String camSettingId = entry.getKey();
         	
        	// Range settings carry their matching minimum appended as "max,min"
        	if (CanonProtocolAdapter.isMaxRangeSetting(camSettingId)) {
        		// ".min" rows have no handler of their own. Their value is only read here and
        		// merged into the matching ".max" entry.
        		String camSettingMin = camSettingId.replace(".max", ".min");
            	String minValue = param_map.get(camSettingMin);
            	if (minValue == null) { minValue = " "; }
            	// "300" with a min of "-60" becomes "300,-60". With no min row it becomes "300, ".
            	// setValue changes only the value, not the map structure, so it is allowed during
            	// this iteration.
            	entry.setValue(entry.getValue() + "," + minValue);
        	}
        	
        	// OIDs with no registered handler, such as ".min" rows, are skipped without logging.
        	ICanonResponseHandler handler = respHandlerMap.get(camSettingId);
            if (handler != null) {
            	if(camSettingId.equals("c.1.name.utf8")) {
            		device.getLogger().debug(camSettingId + ": " + entry.getValue());
            	}
            	else {
            		device.getLogger().info(camSettingId + ": " + entry.getValue());
            	}
            	handler.processResponse(device, entry);
            }
        }
    }

    /**
     * Populates the respHandlerMap with instances of response handlers for the
     * respective OID parameters.
     * 
     * The handler objects must be initialised with the porper param OID for processing.
     * The same handler class will handle difference parameters if they have the same setting requirements.
     * 
     * The implementations are broken down as follows:
     * 
     *      - CanonIntResponseHandler for processing int datatypes
     *      - CanonStrResponseHandler for processing string datatypes
     *      - CanonRangeResponseHandler for processing range constraints
     *      - CanonStrChoiceResponseHandler for processing string datatype choices constraints
     *      - CanonIntListResponseHandler for processing a list of int responses
     *      - CanonStrListResponseHandler for processing a list of string responses
     *      - CanonIrisListResponseHandler for processing the list of iris values
     */
    private void populateQueryRespMap() {
    	CanonProtocolAdapter protocolAdapter = CanonProtocolAdapter.getInstance();
    	// Format pattern that reads "1/250" when filled with 250. It is passed to the shutter and
    	// ND list handlers.
    	String fractionStrFormat = "1/%s";
    	
        // Each camera OID has one handler. A later put with the same key would replace the earlier
        // one.
        respHandlerMap.put("s.hardware", new CanonStrResponseHandler("params.camera.model"));
        respHandlerMap.put("s.firmware", new CanonStrResponseHandler("params.camera.firmware"));
        respHandlerMap.put("s.protocol", new CanonStrResponseHandler("params.camera.protocol"));
        respHandlerMap.put("c.1.name.utf8", new CanonStrResponseHandler("params.camera.name"));
        
        // Whitebalance
        respHandlerMap.put("c.1.wb", new CanonStrChoiceResponseHandler("paintbox.whitebalance.mode", protocolAdapter.getWbModeConverter()));
        // A single-value OID and its ".list" OID target the same device parameter. "c.1.wb"
        // carries the value and "c.1.wb.list" carries the list.
        respHandlerMap.put("c.1.wb.list", new CanonStrListResponseHandler("paintbox.whitebalance.mode", protocolAdapter.getWbModeConverter(), CanonProtocolAdapter.getWbModeNameMap()));
        respHandlerMap.put("c.1.wb.kelvin", new CanonIntResponseHandler("paintbox.whitebalance.kelvin"));
        respHandlerMap.put("c.1.wb.kelvin.list", new CanonIntListResponseHandler("paintbox.whitebalance.kelvin"));
        
        // Mastergain
        respHandlerMap.put("c.1.me.gain", new CanonIntResponseHandler("paintbox.mastergain"));
        // Only the ".max" OID is registered for ranges. It receives the merged "max,min" string
        // built in processResponse.
        respHandlerMap.put("c.1.me.gain.max", new CanonRangeResponseHandler("paintbox.mastergain", new CanonNumConverter(CanonProtocolAdapter.GAIN_CONVERSION_OPERAND), 5.0F));
        respHandlerMap.put("c.1.me.gain.extended", new CanonStrChoiceResponseHandler("paintbox.mastergain.extended", protocolAdapter.getOnOffConverter()));
        
        // Shutter
        respHandlerMap.put("c.1.me.shutter.mode", new CanonStrChoiceResponseHandler("paintbox.shutter.mode", protocolAdapter.getShutterModeConverter()));
        respHandlerMap.put("c.1.me.shutter.mode.list", new CanonStrListResponseHandler("paintbox.shutter.mode", protocolAdapter.getShutterModeConverter(), CanonProtocolAdapter.getShutterModeNameMap()));
        
        respHandlerMap.put("c.1.me.shutter", new CanonIntResponseHandler("paintbox.shutter.preset"));
        respHandlerMap.put("c.1.me.shutter.list", new CanonIntListResponseHandler("paintbox.shutter.preset", fractionStrFormat));
        
        respHandlerMap.put("c.1.me.angle", new CanonIntResponseHandler("paintbox.shutter.angle"));
        respHandlerMap.put("c.1.me.clearscan", new CanonIntResponseHandler("paintbox.shutter.clearscan"));
        respHandlerMap.put("c.1.me.clearscan.max", new CanonRangeResponseHandler("paintbox.shutter.clearscan", new CanonNumConverter(CanonProtocolAdapter.SHUTTER_CLEARSCAN_CONVERSION_OPERAND)));
        respHandlerMap.put("c.1.me.shutter.increment", new CanonIntResponseHandler("paintbox.shutter.step"));
        
        // ND Filter
        respHandlerMap.put("c.1.nd.filter", new CanonIntResponseHandler("paintbox.nd_filter"));
        respHandlerMap.put("c.1.nd.filter.list", new CanonIntListResponseHandler("paintbox.nd_filter", 
        		new CanonNumConverter(CanonProtocolAdapter.ND_FILTER_CONVERSION_OPERAND),
        		CanonProtocolAdapter.getNdNameMap(),
        		fractionStrFormat));
        respHandlerMap.put("c.1.nd.filter.extended", new CanonStrChoiceResponseHandler("paintbox.nd_filter.extended", protocolAdapter.getOnOffConverter()));
        
        // Iris
        respHandlerMap.put("c.1.me.diaphragm", new CanonIntResponseHandler("paintbox.iris.control"));
        respHandlerMap.put("c.1.me.diaphragm.list", new CanonIrisListResponseHandler("paintbox.iris.control",
        		new CanonNumConverter(CanonProtocolAdapter.IRIS_CONVERSION_OPERAND), 
        		CanonProtocolAdapter.getIrisNameMap()));
        respHandlerMap.put("c.1.me.diaphragm.mode", new CanonStrChoiceResponseHandler("paintbox.iris.auto_on", protocolAdapter.getAutoManualConverter()));
        respHandlerMap.put("c.1.me.diaphragm.increment", new CanonIntResponseHandler("paintbox.iris.step"));
        
        // Blacklevel
        respHandlerMap.put("c.1.blacklevel", new CanonIntResponseHandler("paintbox.black.master_black")); 
        respHandlerMap.put("c.1.blacklevel.red", new CanonIntResponseHandler("paintbox.black.r"));
        respHandlerMap.put("c.1.blacklevel.blue",new CanonIntResponseHandler("paintbox.black.b"));
        
        // RGB
        respHandlerMap.put("c.1.wb.shift.rgain", new CanonIntResponseHandler("paintbox.whitebalance.gain.r"));
        respHandlerMap.put("c.1.wb.shift.bgain", new CanonIntResponseHandler("paintbox.whitebalance.gain.b"));
        
        // Focus
        respHandlerMap.put("c.1.focus", new CanonStrChoiceResponseHandler("ptzjoystick.focus.auto_on", protocolAdapter.getAutoManualConverter()));
        respHandlerMap.put("c.1.focus.auto", new CanonStrChoiceResponseHandler("ptzjoystick.focus.mode", protocolAdapter.getFocusModeConverter()));
        respHandlerMap.put("c.1.focus.detect", new CanonStrChoiceResponseHandler("ptzjoystick.focus.smart_af", protocolAdapter.getTrackingModeConverter()));
        
        // ME Menu
        respHandlerMap.put("m.onscreen", new CanonStrChoiceResponseHandler("onscreen.menu.on", protocolAdapter.getOnOffConverter()));
        respHandlerMap.put("m.menu.type", new CanonIntResponseHandler("onscreen.menu.type"));
    }

    /**
     * Parse camera response into a map of OID to data. The strings commands come in separated by either
     * '=' or '=='. Each command is also preceeded by a ':'. The data is parsed to key = OID value = Data.
     * Rows are read from last to first, so for a repeated OID the earliest row's value is kept.
     * 
     * @param responseData
     *            Data string from camera response
     * @return LinkedHashMap of OID to data.
     */
    private LinkedHashMap<String, String> parseResponse(String[] responseData) {
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();
        
        // Walking backwards lets an earlier row for the same OID overwrite a later one, so the
        // first occurrence wins. Insertion order, and with it handler order, starts from the last
        // row.
        for(int i=responseData.length-1; i >= 0; i--) {
        	String row = responseData[i];
            // The regex tries "==" before "=", so "k==v" splits into two parts instead of three.
            String[] dataArray = row.split("==|=");
            // Rows are skipped if they have no separator or more than one. A row with an empty
            // value is also skipped, because split drops trailing empty strings.
            if (dataArray.length == 2) {
                // This removes every ':' in the key, not only the leading one.
                dataArray[0] = dataArray[0].replace(":", "");                
                dataMap.put(dataArray[0], dataArray[1]);
            }
        }
        return dataMap;
    }
}
