/*
 * Maps camera API strings to integer UI values and back, using each string's array index or a
 * paired set element as its UI value.
 */
package com.tallarix.camera.canon.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CanonStrConverter implements ICanonConverter<String> {
	
	private final HashMap<String, Integer> valueMap = new HashMap<>();
	
	public CanonStrConverter(String[] apiValues) {
		for (int i = 0; i < apiValues.length; i++) {
			valueMap.put(apiValues[i], i);
		}
	}
	
	public CanonStrConverter(String[] apiValues, Set<?> uiValuesSet) {
		// Pairs strings with set elements by the set's iteration order, so the set needs at least
		// as many Integer elements as the array.
		Integer[] uiValues = uiValuesSet.toArray(new Integer[0]);
		for (int i = 0; i < apiValues.length; i++) {
			valueMap.put(apiValues[i], uiValues[i]);
		}
	}
	
	public CanonStrConverter(String apiValue, int uiValue) {
		valueMap.put(apiValue, uiValue);
	}

	@Override
	public String getApiValue(int uiValue) {
		String result = null;
		// A linear scan: if several strings share a UI value, whichever HashMap iteration reaches
		// first is returned, and no match gives null.
		for (Map.Entry<String, Integer> value : valueMap.entrySet()) {
			if (value.getValue() == uiValue) {
				result = value.getKey();
				break;
			}
		}
		return result;
	}

	@Override
	public Integer getUiValue(String apiValue) {
		return valueMap.get(apiValue);
	}
}
