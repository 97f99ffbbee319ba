// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device.json;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a device's params and commands from a template payload:
 * <pre>
 * {"params": [{"oid": "...", "kind": "number" | "string" | "struct", "value": ..., "access": 0 | 1,
 *              "choices": [[value, "name"], ...] | "intRange": [min, max, step]
 *              | "floatRange": [min, max, displayMin, displayMax, step, precision]}, ...],
 *  "commands": [{"oid": "...", "arguments": ["name", ...]}, ...]}
 * </pre>
 * A struct's value is a list of objects; a param has at most one constraint.
 */
public class JsonDeviceLink {

	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	/** Replaces the device's params and commands with those of the payload. */
	@SuppressWarnings("unchecked")
	public void initDevice(Device device, Map<String, Object> payload) {
		List<Param<?>> params = new ArrayList<Param<?>>();
		for (Map<String, Object> entry : (List<Map<String, Object>>) payload.get("params")) {
			params.add(createParam(entry));
		}
		Map<ObjectID, List<String>> commands = new LinkedHashMap<ObjectID, List<String>>();
		for (Map<String, Object> entry : (List<Map<String, Object>>) payload.get("commands")) {
			commands.put(OIDUtils.getFrom((String) entry.get("oid")), (List<String>) entry.get("arguments"));
		}
		device.setParams(params, commands);
	}

	@SuppressWarnings("unchecked")
	private Param<?> createParam(Map<String, Object> entry) {
		ObjectID oid = OIDUtils.getFrom((String) entry.get("oid"));
		int access = ((Number) entry.get("access")).intValue();
		Object value = entry.get("value");
		String kind = (String) entry.get("kind");
		switch (kind) {
		case "number":
			return new ParamNumber(oid, (Number) value, access, createConstraint(entry));
		case "string":
			return new ParamString(oid, (String) value, access);
		case "struct":
			return new ParamStruct(oid, ((List<Object>) value).toArray(), access);
		default:
			throw new IllegalArgumentException("Unknown kind " + kind + " of param " + oid);
		}
	}

	@SuppressWarnings("unchecked")
	private Constraint createConstraint(Map<String, Object> entry) {
		if (entry.containsKey("choices")) {
			List<List<Object>> choices = (List<List<Object>>) entry.get("choices");
			NamedChoice[] named = new NamedChoice[choices.size()];
			for (int i = 0; i < named.length; i++) {
				named[i] = new NamedChoice(((Number) choices.get(i).get(0)).intValue(), (String) choices.get(i).get(1));
			}
			return new ConstraintIntChoice(named);
		}
		if (entry.containsKey("intRange")) {
			List<Number> r = (List<Number>) entry.get("intRange");
			return new ConstraintIntRange(r.get(0).intValue(), r.get(1).intValue(), r.get(2).intValue());
		}
		if (entry.containsKey("floatRange")) {
			List<Number> r = (List<Number>) entry.get("floatRange");
			return new ConstraintFloatRange(r.get(0).floatValue(), r.get(1).floatValue(), r.get(2).floatValue(),
					r.get(3).floatValue(), r.get(4).floatValue(), r.get(5).intValue());
		}
		return null;
	}
}
