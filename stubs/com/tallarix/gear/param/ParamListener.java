// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * Told after each value written to a param.
 */
public interface ParamListener {
	public void paramChanged(Param<?> param);
}
