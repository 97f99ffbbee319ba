// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator {

	private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return DEFAULT;
	}

	/** Reads the resource's bytes into a new external object. */
	public ExternalObject createExternalObject(int id, String type, URL resource) throws IOException {
		if (resource == null) {
			throw new IOException("No resource for external object " + id);
		}
		try (InputStream in = resource.openStream()) {
			return new ExternalObject(id, type, in.readAllBytes());
		}
	}

	/** Sets whether the host shows the object's status with it. */
	public void setShowStatus(ExternalObject object, boolean showStatus) {
		object.setShowStatus(showStatus);
	}
}
