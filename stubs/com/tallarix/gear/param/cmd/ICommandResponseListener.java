// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param.cmd;

/**
 * Told the outcome of a command a device executed.
 */
public interface ICommandResponseListener {
	public void responseRecieved(Command command, boolean success, String message);
}
