/*
 * Classifies request kinds and flags which ones count as commands rather than information queries.
 */
package com.tallarix.camera.canon.protocol;

public enum CanonCommandType {
	Info(false),
	Control(true),
	Menu(true),
	Meta(true);
	
	private final boolean isCmd;
	
	private CanonCommandType(boolean isCmd) {
		this.isCmd = isCmd;
	}
	
	public boolean getIsCmd() {
		return this.isCmd;
	}
}
