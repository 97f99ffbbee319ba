// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * A param holding text.
 */
public class ParamString extends Param<String> {

	public ParamString(ObjectID oid, String initialValue, int access) {
		super(oid, initialValue, access, null);
	}

	@Override
	protected void checkKind(Object value) throws ParameterEncodingException {
		if (!(value instanceof String)) {
			throw new ParameterEncodingException("Param " + getOid() + " takes text, not " + value);
		}
	}
}
