// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

public class ExternalObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExternalObjectException(String message) {
		super(message);
	}
}
