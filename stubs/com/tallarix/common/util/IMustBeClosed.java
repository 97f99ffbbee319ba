// Stand-in for the maker's common library: only the members the plug-in calls.
package com.tallarix.common.util;

/**
 * An object holding threads or connections that its owner must close.
 */
public interface IMustBeClosed {
	public void close();
}
