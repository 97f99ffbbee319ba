// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.device;

/**
 * Marks a device that the operator may remove from its frame at any time.
 */
public interface IAlwaysRemovableDevice {
}
