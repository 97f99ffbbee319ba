/*
 * Builds the relative CGI request paths for info, control and menu calls as plain strings, and
 * returns an empty string when inputs are missing so callers can skip the request. One stateless
 * shared instance is created lazily under the class lock.
 */
package com.tallarix.camera.canon.protocol.messagegenerator;

public class CanonRequestBuilder {
	public static final String INFO_PROTOCOL = "info.cgi";
	public static final String CONTROL_PROTOCOL = "control.cgi";
	public static final String MENU_PROTOCOL = "menu.cgi";
	public static final String IMAGE_PROTOCOL = "image.cgi";
	public static final String META_PROTOCOL = "meta.cgi";
	public static final String INFO_PREFIX = "item=";
	public static final String STREAM_PARAM = "type=stream";
	public static final String INTRERVAL_PREFIX = "interval=";
	public static final String TIMEOUT_PREFIX = "timeout=";
	
	private static CanonRequestBuilder instance;
	
	public static synchronized CanonRequestBuilder getInstance() {
		if (instance == null) {
			instance = new CanonRequestBuilder();
		}
		return instance;
	}
	
	public String getInfoUrl(String[] params) {
		String result = "";
		if (params != null && params.length > 0) {
			// Items are comma-joined into one query: {s.hardware, s.firmware} gives
			// info.cgi?item=s.hardware,s.firmware.
			String itemsStr = String.join(",", params);
			result = INFO_PROTOCOL +"?"+INFO_PREFIX+itemsStr;
		}
		return result;
	}
	
	public String getStreamingInfoUrl(String[] params, int interval, int timeout) {
		String result = getInfoUrl(params);
		if (!result.isEmpty()) {
			// Streaming options are added only to a non-empty info path; interval 500 and timeout
			// 10 append &type=stream&interval=500&timeout=10.
			result += "&"+STREAM_PARAM+"&"+INTRERVAL_PREFIX+interval+"&"+TIMEOUT_PREFIX+timeout;
		}
		return result;
	}

	public String getControlUrl(String param, Object value) {
		String result = "";
		if (param != null && !param.isEmpty() && value != null) {
			// The value is inserted via toString as is.
			result = CONTROL_PROTOCOL+"?"+param+"="+value.toString();
		}
		return result;
	}
	
	public String getMenuUrl(String param, Object value) {
		String result = "";
		if (param != null && !param.isEmpty() && value != null) {
			result = MENU_PROTOCOL+"?"+param+"="+value.toString();
		}
		return result;
	}
}
