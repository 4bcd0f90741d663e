/*
 * Builds printer and cash-drawer event and status controls by hand over one shared port reference
 * counter, and checks that their status threads find a printer that starts late. A second test
 * checks that waitForDrawerClose keeps blocking while the drawer is open.
 */
package com.elvomex.jpos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPort;

import jpos.CashDrawerConst;
import jpos.POSPrinterConst;

import org.junit.Test;

/** The status threads that the services start on enable, on their own. */
public class StatusThreadsTest {

	/** Nothing listens on the port when the threads start; the printer comes up afterwards. */
	@Test
	public void statusThreadsReachAPrinterThatComesUpLater() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Both status controls get this one counter, so the printer and drawer threads go through
		// the same shared port.
		JNativeCommonPortReferenceCounter counter = JNativeSharedPort.getInstance()
				.getJNativeCommonPortReferenceCounter("SOCKET:127.0.0.1:" + port, "");
		// Its callbacks record the events of both threads; its own stand-in printer stays unused.
		PrinterFixture recorder = new PrinterFixture();
		JposSettings settings = new JposSettings();
		EventControl events = new EventControl(this, recorder, 0, false);
		StatusControl status = new StatusControl(settings, events, null, counter, null, null, 50, 50, false);
		CashEventControl cashEvents = new CashEventControl(this, recorder, 0, true);
		CashStatusControl cashStatus = new CashStatusControl(settings, cashEvents, null, counter, null, null, 50, 50, false);
		events.startServiceThread();
		status.startServiceThread();
		cashEvents.startServiceThread();
		cashStatus.startServiceThread();
		// The threads run for 200 ms against the closed port before the printer exists.
		Thread.sleep(200);
		PrinterFixture fixture = new PrinterFixture(port);
		try {
			// Passes once both a paper-OK and a drawer-closed event are recorded, each within the
			// 5 s wait.
			recorder.waitForStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK);
			recorder.waitForStatus(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
		} finally {
			// Status threads stop before the event threads that deliver their events.
			status.stopServiceThread();
			cashStatus.stopServiceThread();
			events.stopServiceThread();
			cashEvents.stopServiceThread();
			// checkOut takes the shared port so its reference can be dropped and the port closed.
			JNativeCommonPort shared = counter.checkOut();
			counter.deleteReference(shared);
			shared.close();
			fixture.close();
			recorder.close();
		}
	}

	@Test
	public void waitForDrawerCloseWaitsWhileTheDrawerIsOpen() throws Exception {
		// Only setDrawerOpened and waitForDrawerClose are called here, so the event control and
		// counter are passed as null.
		final CashStatusControl cashStatus = new CashStatusControl(new JposSettings(), null, null, null, null, null, 50,
				50, false);
		cashStatus.setDrawerOpened(true);
		Thread waiter = new Thread() {
			public void run() {
				cashStatus.waitForDrawerClose();
			}
		};
		waiter.start();
		waiter.join(300);
		// After 300 ms the waiter must still be blocked, because the drawer is open.
		assertTrue(waiter.isAlive());
		cashStatus.setDrawerOpened(false);
		// With the flag cleared and the thread interrupted, the waiter must finish within one
		// second.
		waiter.interrupt();
		waiter.join(1000);
		assertFalse(waiter.isAlive());
	}
}
