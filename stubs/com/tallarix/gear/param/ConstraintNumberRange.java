// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * A range of numbers with a step, both bounds inclusive.
 */
public abstract class ConstraintNumberRange extends Constraint {

	private final Number minval;
	private final Number maxval;
	private final Number stepSize;

	protected ConstraintNumberRange(Number minval, Number maxval, Number stepSize) {
		this.minval = minval;
		this.maxval = maxval;
		this.stepSize = stepSize;
	}

	public Number getMinval() {
		return minval;
	}

	public Number getMaxval() {
		return maxval;
	}

	public Number getStepSize() {
		return stepSize;
	}

	public boolean isValid(Number value) {
		return value != null && value.doubleValue() >= minval.doubleValue()
				&& value.doubleValue() <= maxval.doubleValue();
	}

	@Override
	public String toString() {
		return minval + ".." + maxval + " step " + stepSize;
	}
}
