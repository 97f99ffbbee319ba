package com.tallarix.camera.canon.protocol;

import com.tallarix.camera.common.canon.protocol.messageresponse.CanonListResponseHandler;
import com.tallarix.camera.common.device.IParamUpdateHandler;
import com.tallarix.camera.common.protocol.MessageHandlerException;

import java.util.Arrays;
import java.util.Map;

/**
 * Message Handler for EOS API commands. These return only strings for which
 * value must be found from a String to Integer map.
 */
public class CanonStrListResponseHandler extends CanonListResponseHandler<String, Integer> {

	public CanonStrListResponseHandler(String paramOid, CanonStrConverter converter) {
		super(paramOid, converter);
	}

	public CanonStrListResponseHandler(String paramOid, CanonStrConverter converter, Map<Integer, String> nameMap) {
		super(paramOid, converter, nameMap);
	}

	/**
	 * Parse value list using the String to Integer map.
	 */
	@Override
	protected int[] parseData(IParamUpdateHandler device, String[] data) throws MessageHandlerException {
		// Sized for the case where every entry is recognised. Unrecognised entries are skipped, so
		// recognised values pack to the front in their original order. For example, five entries
		// with two unknown leave three filled slots.
		int[] result = new int[data.length];
		int resultIndex = 0;
		for(int i = 0; i < data.length; i++) {
			try {
				Integer value = getConverter().getUiValue(data[i]);
				if(value == null) {
					//Value not identified by driver
					device.getLogger().info("Failed to parse constraint data " + data[i] + " for parameter " + getParamOid() + " as the value is unrecognised.");
				} else {
					result[resultIndex] = value;
					resultIndex++;
				}
			} catch (NullPointerException e) {
				// Any NullPointerException from the lookup is reported as a missing converter.
				throw new MessageHandlerException("No converter provided for parameter " + getParamOid() + ".", e);
			}
		}
		// Drop the unused slots left by unrecognised values.
		return Arrays.copyOf(result, resultIndex);
	}
}
