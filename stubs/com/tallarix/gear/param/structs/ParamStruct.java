// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Map;

/**
 * A param holding a list of structures, each a map of field names to values.
 */
public class ParamStruct extends Param<Map<String, Object>> {

	public ParamStruct(ObjectID oid, Object[] initialValue, int access) {
		super(oid, null, access, null);
		try {
			setValue(null, initialValue, UpdateType.Init);
		} catch (ParameterEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	protected void checkKind(Object value) throws ParameterEncodingException {
		if (!(value instanceof Map)) {
			throw new ParameterEncodingException("Param " + getOid() + " takes structures, not " + value);
		}
	}
}
