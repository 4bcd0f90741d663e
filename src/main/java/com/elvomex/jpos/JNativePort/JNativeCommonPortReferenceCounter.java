package com.elvomex.jpos.JNativePort;

/**
 * Hands out the one port object of a port name and settings pair, opening it on first use and
 * counting its users.
 */
public class JNativeCommonPortReferenceCounter {

	private final String key;
	private final String portName;
	private final String portSettings;
	private JNativeCommonPort port = null;
	private int users = 0;

	JNativeCommonPortReferenceCounter(String key_, String portName_, String portSettings_) {
		key = key_;
		portName = portName_;
		portSettings = portSettings_;
	}

	/**
	 * A port that cannot be opened throws, and the next check-out tries again.
	 */
	public synchronized JNativeCommonPort checkOut() throws JNativeSharedPortException {
		if (port == null) {
			port = JNativeSharedPort.createPort(portName, portSettings);
		}
		users++;
		return port;
	}

	/**
	 * Only counts down: the port stays open for its next user.
	 */
	public synchronized void checkIn(JNativeCommonPort port_) {
		if (users > 0) {
			users--;
		}
	}

	/**
	 * Forgets the port and this counter, so the next open makes new ones; the caller closes the
	 * port.
	 */
	public synchronized void deleteReference(JNativeCommonPort port_) {
		port = null;
		users = 0;
		JNativeSharedPort.getInstance().removeReferenceCounter(key);
	}
}
