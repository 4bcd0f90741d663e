package com.elvomex.jpos.JNativePort;

import java.util.Hashtable;

/**
 * One instance per JVM. It keeps one reference counter for each port name and settings pair, so a
 * printer and a drawer configured on one port share one port object, and it picks the port class
 * for a port name.
 */
public class JNativeSharedPort {

	private static JNativeSharedPort instance = null;

	private Hashtable<String, JNativeCommonPortReferenceCounter> counters = new Hashtable<String, JNativeCommonPortReferenceCounter>();

	private JNativeSharedPort() {
	}

	public static synchronized JNativeSharedPort getInstance() {
		if (instance == null) {
			instance = new JNativeSharedPort();
		}
		return instance;
	}

	public synchronized JNativeCommonPortReferenceCounter getJNativeCommonPortReferenceCounter(String portName,
			String portSettings) {
		String key = portName + "\n" + portSettings;
		JNativeCommonPortReferenceCounter counter = counters.get(key);
		if (counter == null) {
			counter = new JNativeCommonPortReferenceCounter(key, portName, portSettings);
			counters.put(key, counter);
		}
		return counter;
	}

	synchronized void removeReferenceCounter(String key) {
		counters.remove(key);
	}

	/**
	 * Linux (and any system but Windows): SOCKET:host:port is Ethernet, USB is a USB printer
	 * node, /dev/lp* and /dev/parport* are parallel, anything else is a serial device node.
	 * Windows: SOCKET... is Ethernet, anything else parallel.
	 */
	static JNativeCommonPort createPort(String portName, String portSettings) throws JNativeSharedPortException {
		if (System.getProperty("os.name").startsWith("Windows")) {
			if (portName.startsWith("SOCKET")) {
				return new JNativeCommonPort4WindowsEthernet(portName, portSettings);
			}
			return new JNativeCommonPort4WindowsParallel(portName, portSettings);
		}
		if (portName.startsWith("SOCKET")) {
			return new JNativeCommonPort4LinuxEthernet(portName, portSettings);
		}
		if (portName.equals("USB")) {
			return new JNativeCommonPort4LinuxUSB(portName, portSettings);
		}
		if (portName.startsWith("/dev/lp") || portName.startsWith("/dev/parport")) {
			return new JNativeCommonPort4LinuxParallel(portName, portSettings);
		}
		return new JNativeCommonPort4LinuxSerial(portName, portSettings);
	}
}
