// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.datasafe;

/**
 * A device whose state the host saves.
 */
public interface ISaveableDevice {
	public boolean isAutoSave();

	public boolean isDirty();

	public boolean save();

	public boolean markDirty();

	public boolean isSaveableRoot();
}
