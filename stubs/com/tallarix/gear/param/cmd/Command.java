// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A command of a device, with the arguments its template declares and the listener that gets the
 * answer.
 */
public class Command {

	private final ObjectID commandID;
	private final Map<String, Object> arguments = new LinkedHashMap<String, Object>();
	private ICommandResponseListener listener;

	public Command(ObjectID commandID, List<String> argumentNames) {
		this.commandID = commandID;
		for (String name : argumentNames) {
			arguments.put(name, null);
		}
	}

	public ObjectID getCommandID() {
		return commandID;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}

	/** @throws IllegalArgumentException for an argument the command does not declare */
	public void setArgument(String name, Object value) {
		if (!arguments.containsKey(name)) {
			throw new IllegalArgumentException("Command " + commandID + " has no argument " + name);
		}
		arguments.put(name, value);
	}

	public ICommandResponseListener getListener() {
		return listener;
	}

	public void setListener(ICommandResponseListener listener) {
		this.listener = listener;
	}
}
