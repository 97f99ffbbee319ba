// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

/**
 * A resource a device hands to the host by id: an icon, a layout or a tree definition.
 */
public class ExternalObject {

	private final int id;
	private final String type;
	private final byte[] data;
	private volatile boolean showStatus;

	public ExternalObject(int id, String type, byte[] data) {
		this.id = id;
		this.type = type;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	/** @return the kind of data, such as "image-data", "xml" or "file" */
	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data.clone();
	}

	public boolean isShowStatus() {
		return showStatus;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
