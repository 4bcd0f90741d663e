package com.elvomex.jpos.JNativePort;

/**
 * Thrown by the port classes and their native code when a port cannot be opened, read or written.
 */
public class JNativeSharedPortException extends Exception {

	public JNativeSharedPortException() {
		super();
	}

	public JNativeSharedPortException(String reason) {
		super(reason);
	}
}
