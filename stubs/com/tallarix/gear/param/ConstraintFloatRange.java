// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * A float range whose values are shown scaled onto a display range with a given precision; its
 * bounds and step are Floats.
 */
public class ConstraintFloatRange extends ConstraintNumberRange {

	private final float displayMin;
	private final float displayMax;
	private final int precision;

	public ConstraintFloatRange(float minval, float maxval, float displayMin, float displayMax, float stepSize,
			int precision) {
		super(minval, maxval, stepSize);
		this.displayMin = displayMin;
		this.displayMax = displayMax;
		this.precision = precision;
	}

	@Override
	public String toString() {
		return super.toString() + ", shown " + displayMin + ".." + displayMax + " to " + precision + " places";
	}
}
