package com.elvomex.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import printer.StandInPrinter;

/**
 * Each job through the JavaPOS controls, loaded from jpos.xml, against the stand-in printer on
 * the port jpos.xml names.
 */
public class HostTest implements StatusUpdateListener, OutputCompleteListener {

	private static final byte ESC = 0x1b, GS = 0x1d;

	private PrinterFixture fixture;
	private POSPrinter printer;
	private CashDrawer drawer;

	/** A "Dot" entry beside jpos.xml's Thermal one, made from it in the loader's registry. */
	@BeforeClass
	public static void addDotEntry() {
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		JposEntry dot = ((jpos.config.simple.SimpleEntry) registry.getJposEntry("POSPrinter")).copy();
		dot.modifyPropertyValue("logicalName", "DotPrinter");
		dot.modifyPropertyValue("deviceClassName", "Dot");
		registry.addJposEntry("DotPrinter", dot);
	}

	@Before
	public void startPrinter() throws Exception {
		fixture = new PrinterFixture(9100);
	}

	@After
	public void stopAll() throws Exception {
		if (drawer != null && drawer.getState() != JposConst.JPOS_S_CLOSED) {
			drawer.close();
		}
		if (printer != null && printer.getState() != JposConst.JPOS_S_CLOSED) {
			printer.close();
		}
		fixture.close();
	}

	public void statusUpdateOccurred(StatusUpdateEvent e) {
		fixture.fireStatusUpdateEvent(e);
	}

	public void outputCompleteOccurred(OutputCompleteEvent e) {
		fixture.fireOutputCompleteEvent(e);
	}

	/** Opened, claimed and enabled, after the first status poll found the printer ready. */
	private POSPrinter ready(String logicalName) throws Exception {
		printer = new POSPrinter();
		printer.addStatusUpdateListener(this);
		printer.addOutputCompleteListener(this);
		printer.open(logicalName);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		fixture.waitForStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK);
		return printer;
	}

	/** Gives the stand-in a state change and waits for the event it makes. */
	private void change(String command, int event) throws Exception {
		synchronized (fixture.statusEvents) {
			fixture.statusEvents.clear();
		}
		fixture.printer.command(command);
		fixture.waitForStatus(event);
	}

	private static byte[] b(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.write(((String) part).getBytes("ISO-8859-1"));
			} else {
				out.write(((Number) part).intValue());
			}
		}
		return out.toByteArray();
	}

	/** A 16 x 10 PNG: black at (0,0) and along row 9 from column 8 on, white elsewhere. */
	private static String image() throws Exception {
		BufferedImage image = new BufferedImage(16, 10, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 16; x++) {
				image.setRGB(x, y, (x == 0 && y == 0) || (y == 9 && x >= 8) ? 0 : 0xffffff);
			}
		}
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	private static void expectError(int code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("JposException " + code + " expected");
		} catch (JposException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void openClaimEnableForEachDeviceClass() throws Exception {
		for (String name : new String[] { "POSPrinter", "DotPrinter" }) {
			ready(name);
			assertTrue(printer.getClaimed());
			assertTrue(printer.getDeviceEnabled());
			assertEquals(JposConst.JPOS_S_IDLE, printer.getState());
			printer.setDeviceEnabled(false);
			assertFalse(printer.getDeviceEnabled());
			printer.release();
			assertFalse(printer.getClaimed());
			printer.close();
			assertEquals(JposConst.JPOS_S_CLOSED, printer.getState());
			fixture.statusEvents.clear();
		}
	}

	@Test
	public void statusFollowsThePrinter() throws Exception {
		ready("POSPrinter");
		change("cover open", POSPrinterConst.PTR_SUE_COVER_OPEN);
		assertTrue(printer.getCoverOpen());
		assertEquals(JposConst.JPOS_S_ERROR, printer.getState());
		change("cover close", POSPrinterConst.PTR_SUE_COVER_OK);
		assertFalse(printer.getCoverOpen());
		change("paper end", POSPrinterConst.PTR_SUE_REC_EMPTY);
		assertTrue(printer.getRecEmpty());
		change("paper ok", POSPrinterConst.PTR_SUE_REC_PAPEROK);
		assertFalse(printer.getRecEmpty());
		change("paper near", POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
		assertTrue(printer.getRecNearEnd());
		assertEquals(JposConst.JPOS_S_IDLE, printer.getState());
		change("paper ok", POSPrinterConst.PTR_SUE_REC_PAPEROK);
		assertFalse(printer.getRecNearEnd());
		change("power off", JposConst.JPOS_SUE_POWER_OFF);
		assertEquals(JposConst.JPOS_PS_OFF, printer.getPowerState());
		change("power on", JposConst.JPOS_SUE_POWER_ONLINE);
		assertEquals(JposConst.JPOS_PS_ONLINE, printer.getPowerState());
	}
}
