/*
 * Converts between integer UI values and protocol values of type T.
 */
package com.tallarix.camera.canon.protocol;

public interface ICanonConverter <T> {
	
	public T getApiValue(int uiValue);
	
	public Number getUiValue(T apiValue);

}
