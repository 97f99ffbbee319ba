// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * The identifier of a param or command, in its dotted string form such as "paintbox.mastergain"
 * or a decimal number such as "65281".
 */
public final class ObjectID {

	private final String oid;

	public ObjectID(String oid) {
		this.oid = oid;
	}

	public String getStrOID() {
		return oid;
	}

	@Override
	public String toString() {
		return oid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ObjectID && ((ObjectID) other).oid.equals(oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}
}
