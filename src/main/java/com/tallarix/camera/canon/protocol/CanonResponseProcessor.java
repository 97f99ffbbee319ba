/*
 * Decodes a Canon camera reply given as key=value text lines and passes each recognised setting to
 * the device. processResponse has parseResponse build an ordered map of setting names to values,
 * drops the timestamp and realtime metadata, and appends the matching min value to range max
 * entries. It then hands each entry that has a registered ICanonResponseHandler to that handler
 * together with the device. The handler map is built once in the private constructor of a lazily
 * created singleton and is keyed by camera setting names, the reverse of the OID keys the
 * generators use.
 */
package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.common.canon.protocol.CanonNumConverter;
import com.tallarix.camera.common.canon.protocol.ICanonConverter;
import com.tallarix.camera.common.canon.protocol.messageresponse.CanonIntListResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.CanonIntResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.CanonIrisListResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.CanonRangeResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.CanonStrResponseHandler;
import com.tallarix.camera.common.canon.protocol.messageresponse.ICanonResponseHandler;
import com.tallarix.camera.common.device.IParamUpdateHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The message processor for Canon cameras
 *
 */
public class CanonResponseProcessor {

	/**
	 * Metadata keys in replies; processResponse removes them so no handler sees them.
	 */
	public static final String RESP_TIMESTAMP = "timestamp";
	public static final String RESP_REALTIME = "realtime";

	private static CanonResponseProcessor instance;
	/**
	 * Keyed by camera setting name; written only by populateQueryRespMap in the constructor.
	 */
	private HashMap<String, ICanonResponseHandler> respHandlerMap = new HashMap<String, ICanonResponseHandler>();

	/**
	 * Constructor
	 */
	private CanonResponseProcessor() {
		populateQueryRespMap();
	}

	/**
	 * @return CanonResponseProcessor singleton instance.
	 */
	public synchronized static CanonResponseProcessor getInstance() {
		if (instance == null) {
			instance = new CanonResponseProcessor();
		}
		return instance;
	}

	/**
	 * @param device - The device that will handle the message.
	 * @param data - The message data to process.
	 */
	public void processResponse(IParamUpdateHandler device, String[] data) {
		ICanonResponseHandler handler;
		// data must be non-null; lines that do not split into exactly one key and one value are
		// dropped during parsing.
		LinkedHashMap<String, String> dataMap = parseResponse(data);
		
		// Remove meta data entries
		dataMap.remove(RESP_TIMESTAMP);
		dataMap.remove(RESP_REALTIME);
		
		Set<Map.Entry<String, String>> entrySet = dataMap.entrySet();
		// Only values change during the loop, via entry.setValue, which the entry set allows;
		// adding or removing keys inside the loop would break the iteration.
		for (Map.Entry<String, String> entry : entrySet) {
			String camSettingId = entry.getKey();

			// Range settings carry only the max value, so the min is appended to the data
			// to be parsed and broadcast.
			if (CanonProtocolAdapter.isMaxRangeSetting(camSettingId)) {
			
				// String.replace swaps every .max occurrence, e.g. c.1.me.gain.max becomes
				// c.1.me.gain.min.
				String camSettingMin = camSettingId.replace(".max", ".min");
				String minValue = dataMap.get(camSettingMin);
				// A missing min is replaced by a single space so the appended value still has two
				// comma-separated parts.
				if (minValue == null) {
					minValue = " ";
				}
				// E.g. max 30 with min 0 becomes the value 30,0, or 30, followed by a space when
				// no min arrived; the .min entry itself has no handler and is skipped.
				entry.setValue(entry.getValue() + "," + minValue);
			}
			
			handler = respHandlerMap.get(camSettingId);
			if(handler != null){
				
				// The camera name is only logged at debug level.
				if (camSettingId.equals("c.1.name.utf8")) {
					device.getLogger().debug(camSettingId + ": " + entry.getValue());
				} else {
					// All other handled settings are logged at info level with their value, after
					// any min was appended.
					device.getLogger().info(camSettingId + ": " + entry.getValue());
				}
				// The handler receives the whole entry, so it sees both the camera setting name
				// and the value.
				handler.processResponse(device, entry);
			}
		}
	}

	/**
	 * Loads Response handlers for all valid settings for the Canon camera.
	 */
	private void populateQueryRespMap() {
		// The converters come from the same CanonProtocolAdapter getters that
		// CanonCommandGenerator uses to encode values.
		CanonProtocolAdapter protocolAdapter = CanonProtocolAdapter.getInstance();
		
		// Add item here to handle a new parameter.
		String fractionStrFormat = "1/%s";
		// Each key is a camera setting name and each handler is built with the OID it reports
		// under; a base name and its .list or .max companion often feed the same OID through
		// different handler types.
		respHandlerMap.put("s.hardware", new CanonStrResponseHandler("params.camera.model"));
		respHandlerMap.put("s.firmware", new CanonStrResponseHandler("params.camera.firmware"));
		respHandlerMap.put("s.protocol", new CanonStrResponseHandler("params.camera.protocol"));
		respHandlerMap.put("c.1.name.utf8", new CanonStrResponseHandler("params.camera.name"));
		respHandlerMap.put("c.1.wb", new CanonStrChoiceResponseHandler("paintbox.whitebalance.mode", protocolAdapter.getWbModeConverter()));
		respHandlerMap.put("c.1.wb.list", new CanonStrListResponseHandler("paintbox.whitebalance.mode", protocolAdapter.getWbModeConverter(), CanonProtocolAdapter.getWbModeNameMap()));
		respHandlerMap.put("c.1.wb.kelvin", new CanonIntResponseHandler("paintbox.whitebalance.kelvin"));
		respHandlerMap.put("c.1.wb.kelvin.list", new CanonIntListResponseHandler("paintbox.whitebalance.kelvin"));
		respHandlerMap.put("c.1.me.gain", new CanonIntResponseHandler("paintbox.mastergain"));
		// Only c.1.me.gain.max and c.1.me.clearscan.max have range handlers, and they receive the
		// max,min string built in processResponse.
		respHandlerMap.put("c.1.me.gain.max", new CanonRangeResponseHandler("paintbox.mastergain", (ICanonConverter) new CanonNumConverter(10.0f), 5.0f));
		respHandlerMap.put("c.1.me.gain.extended", new CanonStrChoiceResponseHandler("paintbox.mastergain.extended", protocolAdapter.getOnOffConverter()));
		respHandlerMap.put("c.1.me.shutter.mode", new CanonStrChoiceResponseHandler("paintbox.shutter.mode", protocolAdapter.getShutterModeConverter()));
		respHandlerMap.put("c.1.me.shutter.mode.list", new CanonStrListResponseHandler("paintbox.shutter.mode", protocolAdapter.getShutterModeConverter(), CanonProtocolAdapter.getShutterModeNameMap()));
		respHandlerMap.put("c.1.me.shutter", new CanonIntResponseHandler("paintbox.shutter.preset"));
		// The fraction pattern has one %s slot, so a value such as 250 would read 1/250.
		respHandlerMap.put("c.1.me.shutter.list", new CanonIntListResponseHandler("paintbox.shutter.preset", fractionStrFormat));
		respHandlerMap.put("c.1.me.angle", new CanonIntResponseHandler("paintbox.shutter.angle"));
		respHandlerMap.put("c.1.me.clearscan", new CanonIntResponseHandler("paintbox.shutter.clearscan"));
		respHandlerMap.put("c.1.me.clearscan.max", new CanonRangeResponseHandler("paintbox.shutter.clearscan", (ICanonConverter) new CanonNumConverter(100.0f)));
		respHandlerMap.put("c.1.me.shutter.increment", new CanonIntResponseHandler("paintbox.shutter.step"));
		respHandlerMap.put("c.1.nd.filter", new CanonIntResponseHandler("paintbox.nd_filter"));
		respHandlerMap.put("c.1.nd.filter.list", new CanonIntListResponseHandler("paintbox.nd_filter", (ICanonConverter) new CanonNumConverter(100.0f), CanonProtocolAdapter.getNdNameMap(), fractionStrFormat));
		respHandlerMap.put("c.1.nd.filter.extended", new CanonStrChoiceResponseHandler("paintbox.nd_filter.extended", protocolAdapter.getOnOffConverter()));
		respHandlerMap.put("c.1.me.diaphragm", new CanonIntResponseHandler("paintbox.iris.control"));
		respHandlerMap.put("c.1.me.diaphragm.list", new CanonIrisListResponseHandler("paintbox.iris.control", (ICanonConverter) new CanonNumConverter(100.0f), CanonProtocolAdapter.getIrisNameMap()));
		respHandlerMap.put("c.1.me.diaphragm.mode", new CanonStrChoiceResponseHandler("paintbox.iris.auto_on", protocolAdapter.getAutoManualConverter()));
		respHandlerMap.put("c.1.me.diaphragm.increment", new CanonIntResponseHandler("paintbox.iris.step"));
		respHandlerMap.put("c.1.blacklevel", new CanonIntResponseHandler("paintbox.black.master_black"));
		respHandlerMap.put("c.1.blacklevel.red", new CanonIntResponseHandler("paintbox.black.r"));
		respHandlerMap.put("c.1.blacklevel.blue", new CanonIntResponseHandler("paintbox.black.b"));
		respHandlerMap.put("c.1.wb.shift.rgain", new CanonIntResponseHandler("paintbox.whitebalance.gain.r"));
		respHandlerMap.put("c.1.wb.shift.bgain", new CanonIntResponseHandler("paintbox.whitebalance.gain.b"));
		respHandlerMap.put("c.1.focus", new CanonStrChoiceResponseHandler("ptzjoystick.focus.auto_on", protocolAdapter.getAutoManualConverter()));
		respHandlerMap.put("c.1.focus.auto", new CanonStrChoiceResponseHandler("ptzjoystick.focus.mode", protocolAdapter.getFocusModeConverter()));
		respHandlerMap.put("c.1.focus.detect", new CanonStrChoiceResponseHandler("ptzjoystick.focus.smart_af", protocolAdapter.getTrackingModeConverter()));
		respHandlerMap.put("m.onscreen", new CanonStrChoiceResponseHandler("onscreen.menu.on", protocolAdapter.getOnOffConverter()));
		respHandlerMap.put("m.menu.type", new CanonIntResponseHandler("onscreen.menu.type"));

	}

	/**
	 * Processes the message data into a Map of parameters and values.
	 * 
	 * @param data - The message data to process.
	 * @return A Map with the parsed data.
	 */
	private LinkedHashMap<String, String> parseResponse(String[] data) {
		String[] dataArray;
		LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();

		// Rows are read from last to first, so when a key repeats, the earliest row's value wins
		// while the key keeps the position of its last occurrence; e.g. a=1, b=2, a=3 gives a=1
		// then b=2.
		for (int i = data.length - 1; i >= 0; i--) {
			String row = data[i];
			// The regex tries == before =, so both k=v and k==v give two parts; a row with a
			// second separator gives three parts, and k= gives one because split drops trailing
			// empty strings.
			dataArray = row.split("==|=");
			if (dataArray.length == 2) {
				// Colons are stripped from the key only, wherever they appear, so k:=v is stored
				// under k.
				dataArray[0] = dataArray[0].replace(":", "");
				dataMap.put(dataArray[0], dataArray[1]);
			}
		}
		return dataMap;
	}
}
