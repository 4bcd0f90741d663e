/*
 * Buffers JavaPOS events raised by a device service and delivers them, oldest first, to
 * EventCallbacks on one background thread. Producers call setEvent, the set...EventQueue helpers
 * or dispatchStatusUpdateEvents, and each of these appends under this object's lock and calls
 * notifyAll. The thread started by startServiceThread sleeps while the queue is empty, then
 * removes and fires one event per pass unless events are frozen. clearInputEvents and
 * clearOutputEvents filter the queue, and stopServiceThread ends the thread and waits for it.
 */
package com.elvomex.jpos;

import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;


public class EventControl implements JposConst, POSPrinterConst,
		CashDrawerConst, Runnable {


	private Object eventSource;

	private EventCallbacks eventCallbacks;

	private boolean cashDrawerServiceProvider;


	/**
	 * Pending events in arrival order; read, changed and replaced only while holding this object's
	 * lock.
	 */
	private Vector eventBuffer;

	private Thread asyncEventThread;

	/**
	 * Volatile because run tests it at the top of its loop without taking the lock.
	 */
	private volatile boolean lifeTime;

	private boolean freezeEvents;

	private long errorResponseTimeout;

	protected EventControl(Object source, EventCallbacks callbacks,
			long timeout, boolean isCashDrawer) {

		this.eventSource = source;
		this.eventCallbacks = callbacks;
		this.errorResponseTimeout = timeout;
		this.cashDrawerServiceProvider = isCashDrawer;
		this.lifeTime = false;
		this.freezeEvents = false;
		this.eventBuffer = new Vector();
	}

	/**
	 * lifeTime is set before the thread starts, so the first test in run already sees true. Events
	 * queued before this call are kept and delivered once the thread runs.
	 */
	protected synchronized void startServiceThread() {

		setLifeTime(true);
		asyncEventThread = new Thread(this);
		asyncEventThread.start();
	}

	/**
	 * Not synchronized, so join does not hold the lock the thread needs to wake from wait and
	 * leave. It must follow startServiceThread, which creates the thread joined here. Events still
	 * queued at shutdown are not delivered.
	 */
	protected void stopServiceThread() {

		setLifeTime(false);
		try {

			asyncEventThread.join();
		} catch (InterruptedException e) {

		}
	}

	private synchronized boolean getLifeTime() {

		return lifeTime;
	}

	private synchronized void setLifeTime(boolean alive) {

		lifeTime = alive;
		notifyAll();
	}

	private synchronized void waitForEventUntilDeath() {

		// The loop re-waits after a wake-up with nothing queued, and returns only when an event is
		// queued or lifetime has ended.
		while (eventBuffer.isEmpty() && getLifeTime()) {

			try {

				wait();
			} catch (Exception ex) {
			}
		}
	}

	public void run() {

		while (lifeTime) {

			waitForEventUntilDeath();

			// Shutdown takes priority over pending events.
			if (!getLifeTime()) {

				return;
			}

			// While frozen, events stay queued in order and are delivered after
			// setFreezeEvents(false).
			// The event is taken under this object's lock, so clearInputEvents and
			// clearOutputEvents cannot swap the queue between the check and the removal; the
			// callbacks below execute without holding the lock.
			JposEvent jposEvent = null;
			synchronized (this) {
				if (!getFreezeEvents() && !eventBuffer.isEmpty()) {
					jposEvent = (JposEvent) eventBuffer.remove(0);
				}
			}
			if (jposEvent != null) {

				// Only these five types are fired; an event of any other JposEvent type is still
				// removed from the queue but is not delivered.
				if (jposEvent instanceof DataEvent) {

					eventCallbacks.fireDataEvent((DataEvent) jposEvent);
				} else if (jposEvent instanceof DirectIOEvent) {

					eventCallbacks.fireDirectIOEvent((DirectIOEvent) jposEvent);
				} else if (jposEvent instanceof ErrorEvent) {

					eventCallbacks.fireErrorEvent((ErrorEvent) jposEvent);
				} else if (jposEvent instanceof OutputCompleteEvent) {

					eventCallbacks
							.fireOutputCompleteEvent((OutputCompleteEvent) jposEvent);
				} else if (jposEvent instanceof StatusUpdateEvent) {

					eventCallbacks
							.fireStatusUpdateEvent((StatusUpdateEvent) jposEvent);
				}

				jposEvent = null;
			}
		}
	}

	protected synchronized boolean getFreezeEvents() {

		return freezeEvents;
	}

	protected synchronized void setFreezeEvents(boolean freeze) {

		freezeEvents = freeze;
		notifyAll();
	}

	protected synchronized void setEvent(JposEvent event) {

		eventBuffer.addElement(event);
		notifyAll();
	}


	// Cash drawer: only drawer open/closed and the four power codes are queued; otherwise drawer
	// open/closed are dropped.
	protected synchronized void dispatchStatusUpdateEvents(
			int[] statusUpdateEventCodes) {

		StatusUpdateEvent statusUpdateEvent = null;

		for (int i = 0; i < statusUpdateEventCodes.length; i++) {

			// Example: a cash drawer provider given {CASH_SUE_DRAWEROPEN, JPOS_SUE_POWER_ONLINE,
			// X}, where X is any other code, queues the first two; any other provider queues
			// JPOS_SUE_POWER_ONLINE and X.
			if (cashDrawerServiceProvider
					? (statusUpdateEventCodes[i] == CASH_SUE_DRAWEROPEN
							|| statusUpdateEventCodes[i] == CASH_SUE_DRAWERCLOSED
							|| statusUpdateEventCodes[i] == JPOS_SUE_POWER_ONLINE
							|| statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF
							|| statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFFLINE
							|| statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF_OFFLINE)
					: (statusUpdateEventCodes[i] != CASH_SUE_DRAWEROPEN
							&& statusUpdateEventCodes[i] != CASH_SUE_DRAWERCLOSED)) {

				statusUpdateEvent = new StatusUpdateEvent(eventSource,
						statusUpdateEventCodes[i]);
				eventBuffer.addElement(statusUpdateEvent);
			}
		}

		// notifyAll runs once after the whole batch, even when an empty array queued nothing.
		notifyAll();
	}

	/**
	 * Drops only ErrorEvents with locus JPOS_EL_OUTPUT and keeps OutputCompleteEvents. Example:
	 * [OutputComplete 1, Error(output), Data] becomes [OutputComplete 1, Data].
	 */
	protected synchronized void clearOutputEvents() {

		Vector newEventBuffer = new Vector();

		JposEvent currentEvent = null;

		for (int i = 0; i < eventBuffer.size(); i++) {

			currentEvent = (JposEvent) eventBuffer.elementAt(i);

			if (!(currentEvent instanceof ErrorEvent && 
					((ErrorEvent) currentEvent).getErrorLocus() == JPOS_EL_OUTPUT)) {

				newEventBuffer.add(currentEvent);
			}
		}

		eventBuffer = newEventBuffer;
	}

	/**
	 * Drops every DataEvent and every ErrorEvent with locus JPOS_EL_INPUT; error events with other
	 * loci stay. Example: [Data, Error(input), Error(output), StatusUpdate] becomes
	 * [Error(output), StatusUpdate].
	 */
	protected synchronized void clearInputEvents() {

		Vector newEventBuffer = new Vector();

		JposEvent currentEvent = null;

		for (int i = 0; i < eventBuffer.size(); i++) {

			currentEvent = (JposEvent) eventBuffer.elementAt(i);

			if ((currentEvent instanceof ErrorEvent) 
					? ((ErrorEvent) currentEvent).getErrorLocus() != JPOS_EL_INPUT
					: !((currentEvent instanceof DataEvent))) {

				newEventBuffer.add(currentEvent);
			}
		}

		eventBuffer = newEventBuffer;
	}

	/**
	 * Like the other set...EventQueue methods, this builds an event whose source is eventSource
	 * and queues it through setEvent; the nested lock is reentrant.
	 */
	protected synchronized void setDirectIOEventQueue(int eventNumber,
			int data, Object object) {

		DirectIOEvent directIOEvent = new DirectIOEvent(eventSource,
				eventNumber, data, object);

		setEvent(directIOEvent);
	}

	protected synchronized void setErrorEventQueue(int errorCode,
			int errorCodeExtended, int errorLocus, int errorResponse) {

		ErrorEvent errorEvent = new ErrorEvent(eventSource, errorCode,
				errorCodeExtended, errorLocus, errorResponse);

		setEvent(errorEvent);
	}

	protected synchronized void setOutputCompleteEventQueue(int outputID) {

		OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(
				eventSource, outputID);

		setEvent(outputCompleteEvent);
	}

	protected synchronized void setStatusUpdateEventQueue(int status) {

		StatusUpdateEvent statusUpdateEvent = null;
		statusUpdateEvent = new StatusUpdateEvent(eventSource, status);

		setEvent(statusUpdateEvent);
	}
}
