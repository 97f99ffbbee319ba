// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

/**
 * The values a param may take, as the host shows and checks them.
 */
public abstract class Constraint {
}
