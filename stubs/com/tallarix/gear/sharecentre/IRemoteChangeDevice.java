// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

/**
 * A device whose params and commands remote clients reach through the host.
 */
public interface IRemoteChangeDevice {
	public boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue)
			throws ParameterEncodingException;

	public boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue)
			throws ParameterEncodingException;

	public Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException;

	public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException;

	public Command createCommand(String remoteID, ObjectID oid);
}
