/*
 * Scales a UI value by a fixed factor into an integer API value, truncating, and divides back as a
 * float.
 */
package com.tallarix.camera.canon.protocol;

public class CanonNumConverter implements ICanonConverter<Integer> {
	
	private final float operand;
	
	public CanonNumConverter(float operand) {
		this.operand = operand;
	}

	@Override
	public Integer getApiValue(int uiValue) {
		return (int)(uiValue * operand);
	}

	@Override
	public Number getUiValue(Integer apiValue) {
		return apiValue/operand;
	}
}
