// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * Thrown for a value that does not fit the kind of its param.
 */
public class ParameterEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
