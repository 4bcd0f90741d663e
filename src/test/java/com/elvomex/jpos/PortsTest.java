package com.elvomex.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import com.elvomex.jpos.JNativePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.services.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The POSPrinter service as ServiceInstanceFactory makes it, printing through each port kind. */
public class PortsTest {

	/** ESC 3 60: the line spacing that printNormal's start bytes end with on the Thermal class. */
	private static final byte[] START_END = { 0x1b, 0x33, 60 };

	private PrinterFixture fixture;

	@Before
	public void startPrinter() throws Exception {
		fixture = new PrinterFixture();
	}

	@After
	public void stopPrinter() throws Exception {
		fixture.close();
	}

	private void printTwoLines(String portName, String portSettings) throws Exception {
		POSPrinterService service = (POSPrinterService) fixture.createService("POSPrinter", "Thermal", portName, portSettings);
		service.open("POSPrinter", fixture);
		service.claim(1000);
		service.setDeviceEnabled(true);
		// Blocks until a StatusUpdateEvent with status 26 is recorded, or fails after the
		// fixture's 5 s limit. Printing starts only after that.
		fixture.waitForStatus(26);
		service.printNormal(POSPrinterConst.PTR_S_RECEIPT, "First line\nSecond line\n");
		// The printout must hold START_END directly followed by the two lines' ASCII bytes. Bytes
		// before or after that run are not checked.
		fixture.waitForPrinted(START_END, "First line\nSecond line\n".getBytes("US-ASCII"));
		service.setDeviceEnabled(false);
		service.release();
		service.close();
	}

	@Test
	public void printsOverEthernet() throws Exception {
		printTwoLines(fixture.socketPortName(), "");
	}

	@Test
	public void printsOverSerial() throws Exception {
		// The pty is linked next to the printout file. The settings ask for 19200 baud, no parity,
		// 8 data bits and 1 stop bit.
		printTwoLines(fixture.bridge(fixture.printout.getPath() + ".tty"), "19200,N,8,1");
	}

	@Test
	public void printsOverUsb() throws Exception {
		// For USB the port name is the literal USB, and the pty path goes in portSettings instead.
		printTwoLines("USB", fixture.bridge(fixture.printout.getPath() + ".usb"));
	}

	@Test
	public void printsOverParallel() throws Exception {
		printTwoLines(fixture.bridge("/dev/lpStandIn" + fixture.printer.getPort()), "");
	}

	@Test
	public void statusChangesReachTheApplication() throws Exception {
		POSPrinterService service = (POSPrinterService) fixture.createService("POSPrinter", "Thermal",
				fixture.socketPortName(), "");
		service.open("POSPrinter", fixture);
		service.claim(1000);
		service.setDeviceEnabled(true);
		fixture.waitForStatus(26);
		// change clears earlier statuses first, so each wait matches only the event that this
		// command causes.
		fixture.change("cover open", POSPrinterConst.PTR_SUE_COVER_OPEN);
		fixture.change("cover close", POSPrinterConst.PTR_SUE_COVER_OK);
		fixture.change("power off", JposConst.JPOS_SUE_POWER_OFF);
		fixture.printer.command("power on");
		service.setDeviceEnabled(false);
		service.release();
		service.close();
	}

	@Test
	public void claimFailsWhileAnotherProcessHoldsThePort() throws Exception {
		String tty = fixture.bridge(fixture.printout.getPath() + ".tty");
		// flock takes a lock on the tty, prints held once it has it, then keeps the lock for 10
		// seconds.
		Process holder = new ProcessBuilder("flock", tty, "sh", "-c", "echo held; sleep 10").start();
		try {
			// Reading the held line ensures the lock is already taken before either claim runs.
			new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine();
			for (String category : new String[] { "POSPrinter", "CashDrawer" }) {
				BaseService service = (BaseService) fixture.createService(category, "Thermal", tty, "");
				service.open(category, fixture);
				try {
					// Both categories use the same tty. A 200 ms claim against the held lock must
					// end in JPOS_E_CLAIMED.
					service.claim(200);
					fail(category + " claim should fail");
				} catch (JposException e) {
					assertEquals(JposConst.JPOS_E_CLAIMED, e.getErrorCode());
				}
			}
		} finally {
			// Ends the holder early instead of waiting out its sleep.
			holder.destroy();
		}
	}

	@Test
	public void openFailsWhenNothingListens() throws Exception {
		String portName = fixture.socketPortName();
		fixture.printer.close();
		POSPrinterService service = (POSPrinterService) fixture.createService("POSPrinter", "Thermal", portName, "");
		try {
			service.open("POSPrinter", fixture);
			fail("open should fail");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
		}
	}

	/** Each Linux port class, loaded where its native library resource cannot be found. */
	@Test
	public void portFailsWhenItsLibraryIsMissing() throws Exception {
		URL classes = JNativeSharedPortException.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, this loader defines the port classes itself from the location of
		// JNativeSharedPortException, and reports any resource whose name contains NativeLinux as
		// absent.
		ClassLoader withoutLibraries = new URLClassLoader(new URL[] { classes }, null) {
			public URL getResource(String name) {
				return name.contains("NativeLinux") ? null : super.getResource(name);
			}
		};
		for (String kind : new String[] { "Ethernet", "Serial", "USB", "Parallel" }) {
			Class<?> port = withoutLibraries.loadClass("com.elvomex.jpos.JNativePort.JNativeCommonPort4Linux" + kind);
			try {
				port.getConstructor(String.class, String.class).newInstance(fixture.socketPortName(), "");
				fail(kind + " should fail");
			} catch (InvocationTargetException e) {
				// Names are compared instead of classes, because the cause's class comes from the
				// isolated loader and is a different Class object from the test's own copy.
				assertEquals(kind, JNativeSharedPortException.class.getName(), e.getCause().getClass().getName());
			}
		}
	}
}
