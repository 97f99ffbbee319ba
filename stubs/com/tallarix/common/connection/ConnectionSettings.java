// Stand-in for the maker's common library: only the members the plug-in calls.
package com.tallarix.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string settings of one connection, as the host hands them to a device.
 */
public class ConnectionSettings {

	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	/**
	 * @param pairs name/value pairs, e.g. {{"address", "127.0.0.1"}, {"port", "8080"}}
	 */
	public ConnectionSettings(String[][] pairs) {
		for (String[] pair : pairs) {
			settings.put(pair[0], pair[1]);
		}
	}

	public synchronized boolean hasSetting(String name) {
		return settings.containsKey(name);
	}

	/** @return the value, or null when the setting is absent */
	public synchronized String getSetting(String name) {
		return settings.get(name);
	}

	/** Sets a value that the host keeps with the connection's saved settings. */
	public synchronized void setPersistentSetting(String name, String value) {
		settings.put(name, value);
	}
}
