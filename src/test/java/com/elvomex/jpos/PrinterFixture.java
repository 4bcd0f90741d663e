package com.elvomex.jpos;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jpos.BaseControl;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import printer.StandInPrinter;

/**
 * The stand-in printer on a free loopback port, its printout, and what the tests need around it:
 * services made as ServiceInstanceFactory makes them, recorded events, socat ptys, waits.
 */
class PrinterFixture implements EventCallbacks {

	final File printout;
	final StandInPrinter printer;
	/**
	 * Filled from service event threads and read by test threads. Each access in this class
	 * synchronizes on the list itself.
	 */
	final List<Integer> statusEvents = new ArrayList<Integer>();
	final List<Integer> outputCompleteEvents = new ArrayList<Integer>();
	/**
	 * Every socat started by bridge, to be destroyed and awaited in close.
	 */
	private final List<Process> bridges = new ArrayList<Process>();

	PrinterFixture() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports which one it chose.
		this(0);
	}

	PrinterFixture(int port) throws Exception {
		printout = File.createTempFile("printout", ".bin");
		printout.deleteOnExit();
		printer = new StandInPrinter(port, printout);
	}

	String socketPortName() {
		// The SOCKET:host:port name is what the Ethernet test hands the service as portName.
		return "SOCKET:127.0.0.1:" + printer.getPort();
	}

	/** A service from ThermalJposServiceInstanceFactory for a JposEntry like jpos.xml's. */
	Object createService(String category, String deviceClass, String portName, String portSettings) throws Exception {
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("logicalName", category);
		entry.addProperty("serviceClass", "com.elvomex.jpos." + category + "Service");
		entry.addProperty("deviceCategory", category);
		entry.addProperty("deviceClassName", deviceClass);
		entry.addProperty("portName", portName);
		entry.addProperty("portSettings", portSettings);
		entry.addProperty("statusTimeDelay", Long.valueOf(300));
		entry.addProperty("PinNo", Long.valueOf(2));
		entry.addProperty("PulseOnTime", Long.valueOf(200));
		entry.addProperty("PulseOffTime", Long.valueOf(400));
		// The factory builds the service for the category from this entry, as it would for a
		// jpos.xml entry.
		return new ThermalJposServiceInstanceFactory().createInstance(category, entry);
	}

	/** A pseudo-terminal at link, bridged by socat to the stand-in's TCP port. */
	String bridge(String link) throws Exception {
		// Removes a link left from an earlier run, so the exists check below waits for the one
		// this socat makes.
		new File(link).delete();
		// raw and echo=0 keep the pty from altering or echoing bytes in either direction.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
				"tcp:127.0.0.1:" + printer.getPort()).inheritIO().start();
		bridges.add(socat);
		final File file = new File(link);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		});
		return link;
	}

	byte[] printed() throws Exception {
		return Files.readAllBytes(printout.toPath());
	}

	/** Waits until the printout holds these bytes, in this order, one after the other. */
	void waitForPrinted(final byte[]... parts) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll rereads the whole printout, so bytes already present before the call
				// also count.
				return indexOf(printed(), parts) >= 0;
			}
		});
	}

	/**
	 * Joins the parts and returns the first offset where they occur one after another, or -1. For
	 * data {1,2,3,4} and parts {2},{3} it returns 1. With no parts the pattern is empty and the
	 * result is 0.
	 */
	static int indexOf(byte[] data, byte[]... parts) {
		int total = 0;
		for (byte[] part : parts) {
			total += part.length;
		}
		byte[] whole = new byte[total];
		int at = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, whole, at, part.length);
			at += part.length;
		}
		// i stops where the pattern still fits, so data shorter than the pattern gives -1.
		outer: for (int i = 0; i + whole.length <= data.length; i++) {
			for (int j = 0; j < whole.length; j++) {
				if (data[i + j] != whole[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	void clearStatus() {
		synchronized (statusEvents) {
			statusEvents.clear();
		}
	}

	/** Gives the stand-in a state change and waits for the event it makes. */
	void change(String command, int event) throws Exception {
		// Clearing first keeps an older event with the same code from satisfying the wait.
		clearStatus();
		printer.command(command);
		waitForStatus(event);
	}

	void waitForStatus(final int code) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (statusEvents) {
					return statusEvents.contains(code);
				}
			}
		});
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked again every 20 ms. Once 5 s have passed, fail throws and ends
		// the loop.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	void close() throws Exception {
		for (Process socat : bridges) {
			socat.destroy();
			socat.waitFor();
		}
		printer.close();
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		synchronized (statusEvents) {
			statusEvents.add(e.getStatus());
		}
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		synchronized (outputCompleteEvents) {
			outputCompleteEvents.add(e.getOutputID());
		}
	}

	/**
	 * Data, DirectIO and error events are ignored.
	 */
	public void fireDataEvent(DataEvent e) {
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
	}

	public void fireErrorEvent(ErrorEvent e) {
	}

	public BaseControl getEventSource() {
		return null;
	}
}
