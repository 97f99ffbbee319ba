// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * A param holding numbers.
 */
public class ParamNumber extends Param<Number> {

	public ParamNumber(ObjectID oid, Number initialValue, int access, Constraint constraint) {
		super(oid, initialValue, access, constraint);
	}

	@Override
	protected void checkKind(Object value) throws ParameterEncodingException {
		if (!(value instanceof Number)) {
			throw new ParameterEncodingException("Param " + getOid() + " takes a number, not " + value);
		}
	}
}
