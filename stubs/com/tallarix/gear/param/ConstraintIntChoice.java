// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

/**
 * A list of named integer choices, in the order they are shown.
 */
public class ConstraintIntChoice extends Constraint {

	private final NamedChoice[] choices;

	public ConstraintIntChoice(NamedChoice[] choices) {
		this.choices = choices.clone();
	}

	public NamedChoice[] getChoices() {
		return choices.clone();
	}

	/** @return the index of the choice holding value, or -1 when there is none */
	public int getChoice(int value) {
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].getValue() == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValid(Number value) {
		return value != null && value.doubleValue() == value.intValue() && getChoice(value.intValue()) >= 0;
	}

	/** @return true when other lists the same values with the same names in the same order */
	public boolean isSameChoices(ConstraintIntChoice other) {
		if (other == null || other.choices.length != choices.length) {
			return false;
		}
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].getValue() != other.choices[i].getValue()
					|| !choices[i].getName().equals(other.choices[i].getName())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (NamedChoice choice : choices) {
			sb.append(sb.length() == 0 ? "" : ", ").append(choice.getValue()).append('=').append(choice.getName());
		}
		return "{" + sb + "}";
	}
}
