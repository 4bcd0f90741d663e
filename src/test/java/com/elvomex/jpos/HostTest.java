/*
 * Drives every job through the JavaPOS POSPrinter and CashDrawer controls, with a PrinterFixture
 * made with 9100 before each test and closed after it. addDotEntry runs once and registers
 * DotPrinter, so one logical name reaches each device class. ready opens, claims and enables a
 * printer, then waits for its first paper-OK status. The test object listens to the controls and
 * hands every event to the fixture, where waitForStatus and outputCompleteEvents see it. Tests
 * then wait until the fixture's printed bytes hold the expected commands in order; b builds those
 * commands and waitForInOrder matches them.
 */
package com.elvomex.jpos;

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
		// The copy keeps every other property of the POSPrinter entry, so DotPrinter reaches the
		// same port and differs only in its device class.
		JposEntry dot = ((jpos.config.simple.SimpleEntry) registry.getJposEntry("POSPrinter")).copy();
		dot.modifyPropertyValue("logicalName", "DotPrinter");
		dot.modifyPropertyValue("deviceClassName", "Dot");
		registry.addJposEntry("DotPrinter", dot);
	}

	@Before
	public void startPrinter() throws Exception {
		// Each test gets a new fixture, which starts with nothing printed and no status recorded.
		// Tests that switch logical names call stopAll and then startPrinter to get another one.
		fixture = new PrinterFixture(9100);
	}

	@After
	public void stopAll() throws Exception {
		// Closes devices in the reverse order of opening, and the state checks skip any device a
		// test has already closed. The finally closes the fixture even when a close throws.
		try {
			if (drawer != null && drawer.getState() != JposConst.JPOS_S_CLOSED) {
				drawer.close();
			}
			if (printer != null && printer.getState() != JposConst.JPOS_S_CLOSED) {
				if (printer.getDeviceEnabled()) {
					printer.setDeviceEnabled(false);
				}
				if (printer.getClaimed()) {
					printer.release();
				}
				printer.close();
			}
		} finally {
			fixture.close();
		}
	}

	/**
	 * Hands each event to the fixture, where waitForStatus looks for its status code.
	 */
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		fixture.fireStatusUpdateEvent(e);
	}

	/**
	 * Hands each event to the fixture, whose outputCompleteEvents holds the IDs that the async
	 * test waits for.
	 */
	public void outputCompleteOccurred(OutputCompleteEvent e) {
		fixture.fireOutputCompleteEvent(e);
	}

	/** Opened, claimed and enabled, after the first status poll found the printer ready. */
	private POSPrinter ready(String logicalName) throws Exception {
		printer = new POSPrinter();
		// The listeners are added before open and enable, so the status event that follows
		// enabling is not missed.
		printer.addStatusUpdateListener(this);
		printer.addOutputCompleteListener(this);
		printer.open(logicalName);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		fixture.waitForStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK);
		return printer;
	}

	/**
	 * A String becomes its ISO-8859-1 bytes, and a Character or any other Number becomes the low 8
	 * bits of its value. For example, b(ESC, '3', 60) is 1b 33 3c.
	 */
	private static byte[] b(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.write(((String) part).getBytes("ISO-8859-1"));
			} else if (part instanceof Character) {
				out.write((Character) part);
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

	/**
	 * Passes only on a JposException with this code. The AssertionError from fail, and any other
	 * exception, go on to the test.
	 */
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
			// Forgets the statuses seen so far before the loop readies the next device class.
			fixture.clearStatus();
		}
	}

	/** How many threads are in the run method of the named class. */
	private static int threadsIn(String className) {
		// Counts frames rather than threads: each frame of the class's run method on any live
		// thread adds one.
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void closeWhileEnabledStopsThePolling() throws Exception {
		ready("POSPrinter");
		// The printer is closed without being disabled first, and the counts are taken as soon as
		// close returns. So close must already have ended every thread inside those run methods.
		printer.close();
		assertEquals(0, threadsIn(StatusControl.class.getName()));
		assertEquals(0, threadsIn(EventControl.class.getName()));
	}

	@Test
	public void statusFollowsThePrinter() throws Exception {
		ready("POSPrinter");
		// Each change pairs a printer command with the StatusUpdate code that follows it, and the
		// property is read after that.
		fixture.change("cover open", POSPrinterConst.PTR_SUE_COVER_OPEN);
		assertTrue(printer.getCoverOpen());
		assertEquals(JposConst.JPOS_S_ERROR, printer.getState());
		fixture.change("cover close", POSPrinterConst.PTR_SUE_COVER_OK);
		assertFalse(printer.getCoverOpen());
		fixture.change("paper end", POSPrinterConst.PTR_SUE_REC_EMPTY);
		assertTrue(printer.getRecEmpty());
		fixture.change("paper ok", POSPrinterConst.PTR_SUE_REC_PAPEROK);
		assertFalse(printer.getRecEmpty());
		fixture.change("paper near", POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
		assertTrue(printer.getRecNearEnd());
		// Unlike cover open, near end leaves the state IDLE.
		assertEquals(JposConst.JPOS_S_IDLE, printer.getState());
		fixture.change("paper ok", POSPrinterConst.PTR_SUE_REC_PAPEROK);
		assertFalse(printer.getRecNearEnd());
		fixture.change("power off", JposConst.JPOS_SUE_POWER_OFF);
		assertEquals(JposConst.JPOS_PS_OFF, printer.getPowerState());
		fixture.change("power on", JposConst.JPOS_SUE_POWER_ONLINE);
		assertEquals(JposConst.JPOS_PS_ONLINE, printer.getPowerState());
	}

	/** Waits until the printout holds these parts in this order, each after the one before. */
	private void waitForInOrder(final byte[]... parts) throws Exception {
		try {
			PrinterFixture.waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return inOrder(fixture.printed(), parts);
				}
			});
		} catch (AssertionError e) {
			// The timeout's AssertionError is replaced by one that lists every byte printed so far
			// in hex, such as " 1b 33 3c", to show what arrived instead.
			StringBuilder hex = new StringBuilder("Printed:");
			for (byte x : fixture.printed()) {
				hex.append(String.format(" %02x", x & 0xff));
			}
			throw new AssertionError(hex.toString());
		}
	}

	private static boolean inOrder(byte[] data, byte[]... parts) {
		// Each part is searched for only after the end of the previous match, and any bytes may
		// lie between. For example, parts "ab" and "c" in "xabyc" match at 1 and then at 4, giving
		// true.
		int from = 0;
		for (byte[] part : parts) {
			byte[] rest = new byte[data.length - from];
			System.arraycopy(data, from, rest, 0, rest.length);
			int at = PrinterFixture.indexOf(rest, part);
			if (at < 0) {
				return false;
			}
			from += at + part.length;
		}
		return true;
	}

	@Test
	public void printNormalTranslatesEscapeSequences() throws Exception {
		ready("POSPrinter");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Plain\n\u001b|bCBold\u001b|!bC \u001b|uCLine\u001b|!uC\n"
				+ "\u001b|4CBig\u001b|1C\u001b|cAMiddle\n\u001b|3lF\u001b|50P");
		// Each translated sequence arrives as five bytes, the command and then zeros, so ESC|bC
		// becomes 1b 45 01 00 00. ESC|4C gives GS ! 0x11, ESC|3lF gives ESC d 3, and ESC|50P, not
		// being 100, gives the partial cut ESC m. ESC 3 60 comes first.
		waitForInOrder(b(ESC, '3', 60), b("Plain\n"), b(ESC, 'E', 1, 0, 0, "Bold", ESC, 'E', 0, 0, 0, " "),
				b(ESC, '-', 1, 0, 0, "Line", ESC, '-', 0, 0, 0, "\n"), b(GS, '!', 0x11, 0, 0, "Big", GS, '!', 0, 0, 0),
				b(ESC, 'a', 1, 0, 0, "Middle\n"), b(ESC, 'd', 3, 0, 0), b(ESC, 'm', 0, 0, 0));
	}

	@Test
	public void asyncPrintNormalReportsOutputComplete() throws Exception {
		ready("POSPrinter");
		printer.setAsyncMode(true);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Later\n");
		// The ID read right after the call belongs to this job, and the test waits for an
		// OutputComplete event that carries it.
		final int id = printer.getOutputID();
		PrinterFixture.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list is read under its own lock, since the event callbacks may add to it
				// meanwhile.
				synchronized (fixture.outputCompleteEvents) {
					return fixture.outputCompleteEvents.contains(id);
				}
			}
		});
		waitForInOrder(b("Later\n"));
	}

	@Test
	public void printImmediateSendsAtOnce() throws Exception {
		ready("POSPrinter");
		printer.printImmediate(POSPrinterConst.PTR_S_RECEIPT, "\u001b|bCNow\n");
		// Unlike printNormal, printImmediate sends the command bytes with no zero padding, so ESC
		// E 1 runs straight into the text.
		waitForInOrder(b(ESC, 'E', 1, "Now\n"));
	}

	@Test
	public void printBarCodeLinearTwoDimensionalAndInline() throws Exception {
		ready("POSPrinter");
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "{A12345", POSPrinterConst.PTR_BCS_Code128, 200, 200,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
		// Height 200 goes out as GS h 201, and the Code128 data goes out as GS k 73 with its
		// length, 7.
		waitForInOrder(b(GS, 'h', 201), b(GS, 'k', 73, 7, "{A12345"));
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "PDF DATA", POSPrinterConst.PTR_BCS_PDF417, 10, 200,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
		// PDF417 data is stored with a length of the data plus 3, here 8 + 3 = 11, and is then
		// printed by the second GS ( k.
		waitForInOrder(b(GS, '(', 'k', 11, 0, '0', 'P', '0', "PDF DATA"), b(GS, '(', 'k', 3, 0, '0', 'Q', '0'));
		String fields = "s104h150w200a-2t-13d4901234567894e";
		// The inline sequence counts the characters of the fields, here ESC|34R. Symbology 104
		// gives GS k 67 with the 13 digits, and h150 gives GS h 151.
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Code: \u001b|" + fields.length() + "R" + fields + "end\n");
		waitForInOrder(b("Code: "), b(GS, 'h', 151), b(GS, 'k', 67, 13, "4901234567894"), b("end\n"));
		// Two-dimensional data is counted in bytes of the character set: two characters, four bytes.
		printer.setCharacterSet(932);
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "\u65e5\u672c", POSPrinterConst.PTR_BCS_PDF417, 10, 200,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
		byte[] sjis = "\u65e5\u672c".getBytes("MS932");
		// Here the length is 7 = 4 bytes of MS932 data + 3.
		waitForInOrder(b(GS, '(', 'k', 7, 0, '0', 'P', '0'), sjis, b(GS, '(', 'k', 3, 0, '0', 'Q', '0'));
	}

	/** Symbologies without a command, and data a command cannot hold. */
	@Test
	public void barCodesThatCannotPrintAreRefused() throws Exception {
		ready("POSPrinter");
		for (final Object[] request : new Object[][] { { "123456", POSPrinterConst.PTR_BCS_MAXICODE },
				{ "123456", POSPrinterConst.PTR_BCS_OTHER }, { "{C12345", 123 } }) {
			expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
				public Object call() throws Exception {
					printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, (String) request[0], (Integer) request[1], 80, 200,
							POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
					return null;
				}
			});
		}
		// printNormal reports an inline bar code that fails as NOSERVICE, caused by the ILLEGAL.
		for (String fields : new String[] { "s202h50w200a-2t-13d123456e", "s105h50w200a-2t-13d123456e",
				"s123h50w200a-2t-13d{C12345e" }) {
			try {
				printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|" + fields.length() + "R" + fields + "\n");
				fail(fields + " should be refused");
			} catch (JposException e) {
				assertEquals(JposConst.JPOS_E_ILLEGAL, ((JposException) e.getOrigException()).getErrorCode());
			}
		}
	}

	/** A bitmap file that is missing, or bitmap data that is no image, on each device class. */
	@Test
	public void unreadableBitmapsAreRefused() throws Exception {
		// The path of a temporary image plus ".missing" names a file that does not exist.
		final String missing = image() + ".missing";
		for (String name : new String[] { "POSPrinter", "DotPrinter" }) {
			ready(name);
			expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
				public Object call() throws Exception {
					printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, missing, POSPrinterConst.PTR_BM_ASIS,
							POSPrinterConst.PTR_BM_LEFT);
					return null;
				}
			});
			expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
				public Object call() throws Exception {
					printer.printMemoryBitmap(POSPrinterConst.PTR_S_RECEIPT, b("no image"), POSPrinterConst.PTR_BMT_BMP,
							POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
					return null;
				}
			});
			if (name.equals("POSPrinter")) {
				expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
					public Object call() throws Exception {
						printer.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, missing, POSPrinterConst.PTR_BM_ASIS,
								POSPrinterConst.PTR_BM_CENTER);
						return null;
					}
				});
			}
			// Closes everything and starts a new fixture before the next device class, because the
			// loop reuses the printer field.
			stopAll();
			startPrinter();
		}
	}

	/** The ESC * bands of image(): (0,0) in band 0, row 9 from column 8 on in band 1. */
	private static byte[][] dotBands() throws Exception {
		// The image has 16 columns in 2 bands. (0,0) is bit 7 of band 0, column 0, giving 0x80;
		// row 9 is the second row of band 1, so it is bit 6, 0x40, in columns 8..15. Each ESC *
		// carries 16 0 as its column count, low byte first.
		byte[] band0 = new byte[16], band1 = new byte[16];
		band0[0] = (byte) 0x80;
		for (int x = 8; x < 16; x++) {
			band1[x] = 0x40;
		}
		return new byte[][] { b(ESC, '3', 16, ESC, '*', 1, 16, 0), band0, b('\n', ESC, '*', 1, 16, 0), band1,
				b('\n', ESC, '3', 24) };
	}

	@Test
	public void printBitmapAsRasterAndAsBands() throws Exception {
		String image = image();
		ready("POSPrinter");
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, image, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		// Raster data takes 2 bytes per row for 16 dots over 10 rows, 20 bytes in all. (0,0) is
		// bit 7 of byte 0, and the right half of row 9 fills byte 19. GS v 0 carries 0, then 2 0
		// and 10 0 as width in bytes and height, low byte first.
		byte[] raster = new byte[20];
		raster[0] = (byte) 0x80;
		raster[19] = (byte) 0xff;
		waitForInOrder(b(ESC, 'a', '1', GS, 'v', '0', 0, 2, 0, 10, 0), raster);
		stopAll();
		startPrinter();
		ready("DotPrinter");
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, image, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		waitForInOrder(dotBands());
	}

	@Test
	public void printMemoryBitmapSendsDotBands() throws Exception {
		// The PNG bytes are passed with type PTR_BMT_BMP and still come out as the same bands as
		// the file.
		byte[] png = java.nio.file.Files.readAllBytes(new File(image()).toPath());
		ready("DotPrinter");
		printer.printMemoryBitmap(POSPrinterConst.PTR_S_RECEIPT, png, POSPrinterConst.PTR_BMT_BMP,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		waitForInOrder(dotBands());
	}

	@Test
	public void setBitmapThenPrintItInline() throws Exception {
		ready("POSPrinter");
		printer.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, image(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		// The download is GS * 2 2: 16 dots make 2 groups of 8, and 10 rows round up to 2 groups
		// of 8.
		waitForInOrder(b(GS, '*', 2, 2));
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Logo:\u001b|1B\n");
		// ESC|1B prints the downloaded image centered, as it was set: ESC a '1' and then GS / '0'.
		waitForInOrder(b(GS, '*', 2, 2), b("Logo:", ESC, 'a', '1', GS, '/', '0'));
		// The printer holds one image: each bitmap is downloaded again after the other one was.
		printer.setBitmap(2, POSPrinterConst.PTR_S_RECEIPT, image(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_RIGHT);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Two \u001b|2B y\n");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|1B\n");
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "In \u001b|2B\n");
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		// Bitmap 2 prints right-aligned, and left alignment comes back right after it, mid-line.
		// Each switch between bitmaps, inside a transaction too, sends GS * again before GS /.
		waitForInOrder(b("Logo:"), b(GS, '*', 2, 2), b("Two ", ESC, 'a', '2', GS, '/', '0', ESC, 'a', '0', " y\n"),
				b(GS, '*', 2, 2), b(ESC, 'a', '1', GS, '/', '0'), b(GS, '*', 2, 2), b("In ", ESC, 'a', '2', GS, '/', '0'));
	}

	@Test
	public void cutPaperFullAndPartial() throws Exception {
		ready("POSPrinter");
		printer.cutPaper(100);
		printer.cutPaper(50);
		// 100 percent is a full cut, ESC i, and 50 is a partial cut, ESC m.
		waitForInOrder(b(ESC, 'i'), b(ESC, 'm'));
		fixture.change("cover open", POSPrinterConst.PTR_SUE_COVER_OPEN);
		expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
			public Object call() throws Exception {
				printer.cutPaper(100);
				return null;
			}
		});
	}

	@Test
	public void transactionPrintHoldsOutputUntilNormal() throws Exception {
		ready("POSPrinter");
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "First\n");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|bCSecond\n");
		Thread.sleep(300);
		// In transaction mode nothing reaches the printer; the 300 ms pause gives the output time
		// to show up if it were sent.
		assertEquals(0, fixture.printed().length);
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		waitForInOrder(b("First\n"), b(ESC, 'E', 1, 0, 0, "Second\n"));

		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Dropped\n");
		// clearOutput drops the held transaction data, so Dropped never prints while After does.
		printer.clearOutput();
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "After\n");
		waitForInOrder(b("Second\n"), b("After\n"));
		assertEquals(-1, PrinterFixture.indexOf(fixture.printed(), b("Dropped")));
	}

	@Test
	public void settingsChangeWhatGoesOut() throws Exception {
		ready("POSPrinter");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u00e9\n");
		printer.setCharacterSet(1252);
		printer.setRecLineChars(56);
		printer.setRecLineSpacing(20);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u00e9\n");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|2CWide\u001b|1C small\n");
		// é goes out as 0x82 before the character set changes and as 0xe9 under 1252. After
		// RecLineChars 56 the prefix is ESC ! 'G' instead of 'F', RecLineSpacing 20 gives ESC 3
		// 40, and ESC|2C gives GS ! 0x10.
		waitForInOrder(b(ESC, '!', 'F'), b(ESC, '3', 60, 0x82, '\n'), b(ESC, '!', 'G'), b(ESC, '3', 40, 0xe9, '\n'),
				b(ESC, '!', 'G', GS, '!', 0x10, "Wide", GS, '!', 0, 0, 0, " small\n"));
		stopAll();
		startPrinter();
		// The Dot class reads RecLineSpacing (30) in the map mode: 30 dots give ESC 3 25,
		// 30/100 mm give ESC 3 17.
		ready("DotPrinter");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "dots\n");
		printer.setMapMode(POSPrinterConst.PTR_MM_METRIC);
		// In metric mode, RecLineHeight reads back in 1/100 mm.
		assertEquals(338, printer.getRecLineHeight());
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "metric\n");
		waitForInOrder(b(ESC, '3', 25, "dots\n"), b(ESC, '3', 17, "metric\n"));
	}

	@Test
	public void directIOSendsBytesAndText() throws Exception {
		ready("POSPrinter");
		printer.directIO(0, null, b(ESC, 'p', '0', 10, 20));
		printer.directIO(0, null, "Direct text\n");
		waitForInOrder(b(ESC, 'p', '0', 10, 20), b("Direct text\n"));
	}

	@Test
	public void cashDrawerOnThePrintersPort() throws Exception {
		ready("POSPrinter");
		drawer = new CashDrawer();
		drawer.addStatusUpdateListener(this);
		fixture.clearStatus();
		// The drawer works through the printer's port while the printer stays open and enabled.
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		fixture.waitForStatus(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
		assertFalse(drawer.getDrawerOpened());

		fixture.clearStatus();
		drawer.openDrawer();
		// openDrawer sends ESC p '0' 100 200, and the drawer's status then turns to open.
		waitForInOrder(b(ESC, 'p', '0', 100, 200));
		fixture.waitForStatus(CashDrawerConst.CASH_SUE_DRAWEROPEN);
		assertTrue(fixture.printer.isDrawerOpen());
		assertTrue(drawer.getDrawerOpened());

		fixture.clearStatus();
		// Closes the drawer 300 ms later, while waitForDrawerClose below is blocked.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				fixture.printer.command("drawer close");
			}
		}.start();
		// Uses a beepTimeout of 1000 ms, with frequency, duration and delay all 0. The call
		// returns once the drawer reports closed.
		drawer.waitForDrawerClose(1000, 0, 0, 0);
		assertFalse(drawer.getDrawerOpened());
		fixture.waitForStatus(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
		drawer.setDeviceEnabled(false);
		drawer.release();
		drawer.close();
	}

	@Test
	public void errorPaths() throws Exception {
		// While opened but not claimed, and without listeners, setRecLineChars needs a claim. Once
		// claimed but not enabled, transactionPrint needs enabling.
		printer = new POSPrinter();
		printer.open("POSPrinter");
		expectError(JposConst.JPOS_E_NOTCLAIMED, new Callable<Object>() {
			public Object call() throws Exception {
				printer.setRecLineChars(42);
				return null;
			}
		});
		printer.claim(1000);
		expectError(JposConst.JPOS_E_DISABLED, new Callable<Object>() {
			public Object call() throws Exception {
				printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
				return null;
			}
		});
		printer.release();
		printer.close();
		ready("POSPrinter");
		expectError(JposConst.JPOS_E_ILLEGAL, new Callable<Object>() {
			public Object call() throws Exception {
				// PTR_BM_ASIS passed as the alignment is refused as ILLEGAL.
				printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, image(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_ASIS);
				return null;
			}
		});
		fixture.change("power off", JposConst.JPOS_SUE_POWER_OFF);
		// With the printer off, printImmediate fails as NOSERVICE, and none of its text reaches
		// the printout.
		expectError(JposConst.JPOS_E_NOSERVICE, new Callable<Object>() {
			public Object call() throws Exception {
				printer.printImmediate(POSPrinterConst.PTR_S_RECEIPT, "Lost\n");
				return null;
			}
		});
		assertEquals(-1, PrinterFixture.indexOf(fixture.printed(), b("Lost")));
	}
}
