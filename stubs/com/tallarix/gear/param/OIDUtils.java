// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

public class OIDUtils {

	public static ObjectID getFrom(String oid) {
		return new ObjectID(oid);
	}

	/** A numeric OID is its decimal string, so getFrom(261) equals getFrom("261"). */
	public static ObjectID getFrom(int oid) {
		return new ObjectID(Integer.toString(oid));
	}
}
