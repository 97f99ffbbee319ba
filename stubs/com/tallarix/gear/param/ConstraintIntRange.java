// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * An integer range; its bounds and step are Integers.
 */
public class ConstraintIntRange extends ConstraintNumberRange {

	public ConstraintIntRange(int minval, int maxval, int stepSize) {
		super(minval, maxval, stepSize);
	}
}
