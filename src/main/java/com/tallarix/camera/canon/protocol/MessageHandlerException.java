/*
 * Checked exception for failures in generating messages; each constructor forwards directly to the
 * matching Exception constructor, so message, cause and suppression behave as standard.
 */
package com.tallarix.camera.canon.protocol;

public class MessageHandlerException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageHandlerException() {
		super();
	}

	public MessageHandlerException(String message) {
		super(message);
	}

	public MessageHandlerException(Throwable cause) {
		super(cause);
	}

	public MessageHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageHandlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
