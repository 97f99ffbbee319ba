// Stand-in for the maker's common library: only the members the plug-in calls.
package com.tallarix.common.util;

/**
 * One value of a choice list with the name that is shown for it.
 */
public class NamedChoice {

	private final int value;
	private final String name;

	public NamedChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
