/*
 * Queues JavaPOS events for one source in a Vector and delivers them from a background thread to
 * the EventCallbacks. Producers append under this object's monitor and call notifyAll. run waits
 * on the same monitor, takes the head event when events are not frozen, and fires it outside the
 * lock. startServiceThread must run before delivery starts; stopServiceThread clears lifeTime,
 * wakes the thread and joins it. Error and output-complete events are taken off the queue without
 * any callback.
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

public class CashEventControl implements JposConst, POSPrinterConst, CashDrawerConst, Runnable {

	private Object eventSource;
	private EventCallbacks eventCallbacks;
	/**
	 * Chooses which status codes dispatchStatusUpdateEvents keeps: drawer and power codes when
	 * true, every code except drawer open or closed when false.
	 */
	private boolean cashDrawerServiceProvider;
	private Vector eventBuffer;

	private Thread asynccashEventThread;
	/**
	 * volatile because run reads it in its loop condition without holding the lock.
	 */
	private volatile boolean lifeTime;
	private boolean freezeEvents;
	private long errorResponseTimeout;

    protected CashEventControl(Object source, EventCallbacks callbacks, long responseTimeout, boolean serviceProvider) {

    	eventSource = source;
    	eventCallbacks = callbacks;
    	errorResponseTimeout = responseTimeout;
    	cashDrawerServiceProvider = serviceProvider;

    	lifeTime = false;
    	freezeEvents = false;

    	eventBuffer = new Vector();
    } // Constructor

    /**
     * lifeTime is set before start, so the new thread's first loop test sees true.
     */
    protected synchronized void startServiceThread() {
    	setLifeTime(true);
    	asynccashEventThread = new Thread(this);
    	asynccashEventThread.start();
    }

    /**
     * Not synchronized, so join does not hold the monitor the worker needs to leave its wait. An
     * interrupt while joining is ignored and the method returns without waiting.
     */
    protected void stopServiceThread() {
    	setLifeTime(false);

    	try {
    		asynccashEventThread.join();
    	} catch (InterruptedException e) {
    	}

    }

    private synchronized boolean getLifeTime() {
    	return lifeTime;
    }

    /**
     * notifyAll wakes a worker blocked on an empty queue so it sees the stop request.
     */
    private synchronized void setLifeTime(boolean newLifeTime) {
    	lifeTime = newLifeTime;
    	notifyAll();

    }

    /**
     * wait releases the monitor while blocked. Both conditions are checked again after each
     * wake-up, so a spurious wake-up just waits again.
     */
    private synchronized void waitForEventUntilDeath() {
    	while (eventBuffer.isEmpty() && getLifeTime()) {
	    	try {
	    		wait();
	    	} catch (Exception e) {
	    	}
    	}
    }

    public void run() {
    	while (lifeTime) {
    		waitForEventUntilDeath();

    		//Since setLifeTime() can be used to cause
    		//a notify() to promote death, that is leading
    		//to immediate death of the thread.
    		if (!getLifeTime())
    			break;

    		// While frozen, events stay queued in order and are sent after freezeEvents is
    		// cleared.
    		//Detach one event from Vector, under this object's lock so that
    		//clearInputEvents() or clearOutputEvents() cannot swap it in between
    		JposEvent jposEvent = null;
    		synchronized (this) {
    			if (!getFreezeEvents() && !eventBuffer.isEmpty())
    				jposEvent = (JposEvent) eventBuffer.remove(0);
    		}
    		if (jposEvent != null) {

		    	// The callback runs outside the lock, so producers can keep queueing while it
		    	// executes.
		    	if (jposEvent instanceof DataEvent) {
		    		eventCallbacks.fireDataEvent((DataEvent)jposEvent);

		    	} else if (jposEvent instanceof DirectIOEvent) {
		    		eventCallbacks.fireDirectIOEvent((DirectIOEvent)jposEvent);

		    	} else if (jposEvent instanceof StatusUpdateEvent) {
		    		eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)jposEvent);

		    	}  //Error and Output complete events are not passed through here.

		    	jposEvent = null;

    		}

    	}

    	return;
    }

    protected synchronized boolean getFreezeEvents() {
   		return freezeEvents;
    }

    /**
     * notifyAll wakes the worker so events queued while frozen are sent once freezing ends.
     */
    protected synchronized void setFreezeEvents(boolean newFreezeEvents) {
   		freezeEvents = newFreezeEvents;
   		notifyAll();
    }

    protected synchronized void setEvent(JposEvent event) {
       	eventBuffer.addElement(event);
       	notifyAll();
    }

    /**
     * Adds events to the queue directly and calls notifyAll once after the loop. Example: codes
     * {CASH_SUE_DRAWEROPEN, JPOS_SUE_POWER_ONLINE} queue only the power event without a drawer
     * provider, and both events with one.
     */
    protected synchronized void dispatchStatusUpdateEvents(int[] statusUpdateEventCodes) {
    	StatusUpdateEvent statusUpdateEvent = null;

    	for (int i = 0; i < statusUpdateEventCodes.length; i ++) {
    		boolean validEvent;

    		/* Without a cash drawer provider, drawer open/closed codes are skipped */
    		if (!cashDrawerServiceProvider) {
    			validEvent = ((statusUpdateEventCodes[i] != CASH_SUE_DRAWEROPEN) &&
    				(statusUpdateEventCodes[i] != CASH_SUE_DRAWERCLOSED));
    		} else {
    			validEvent = ((statusUpdateEventCodes[i] == CASH_SUE_DRAWEROPEN) ||
    				(statusUpdateEventCodes[i] == CASH_SUE_DRAWERCLOSED) ||
    				(statusUpdateEventCodes[i] == JPOS_SUE_POWER_ONLINE) ||
    				(statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF) ||
    				(statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFFLINE) ||
    				(statusUpdateEventCodes[i] == JPOS_SUE_POWER_OFF_OFFLINE));
    		}

    		/* Dispatch status update event only for specific event codes */
    		if (validEvent) {
	    		statusUpdateEvent = new StatusUpdateEvent(eventSource,statusUpdateEventCodes[i]);
	    		eventBuffer.addElement(statusUpdateEvent);
    		}
    	}

    	notifyAll();
    }

    /**
     * Builds a new Vector that drops only ErrorEvents whose locus is JPOS_EL_OUTPUT.
     * OutputCompleteEvents and all other events stay, in their order.
     */
    protected synchronized void clearOutputEvents() {
       	Vector newEventBuffer = new Vector();
       	JposEvent currentEvent = null;

      	for (int i = 0; i < eventBuffer.size(); i++) {
   			currentEvent = (JposEvent) eventBuffer.elementAt(i);
    		if (currentEvent instanceof ErrorEvent) {
    			if (((ErrorEvent)currentEvent).getErrorLocus() != JPOS_EL_OUTPUT) {
					newEventBuffer.add(currentEvent);
    			}
    		} else {
    			newEventBuffer.add(currentEvent);
    		}
       	}

       	eventBuffer = newEventBuffer;
    }

    /**
     * Drops every DataEvent and ErrorEvents whose locus is JPOS_EL_INPUT; all other events keep
     * their order.
     */
    protected synchronized void clearInputEvents() {
       	Vector newEventBuffer = new Vector();
       	JposEvent currentEvent = null;

      	for (int i = 0; i < eventBuffer.size(); i++) {
   			currentEvent = (JposEvent) eventBuffer.elementAt(i);
    		if (currentEvent instanceof ErrorEvent) {
    			if (((ErrorEvent)currentEvent).getErrorLocus() != JPOS_EL_INPUT) {
					newEventBuffer.add(currentEvent);
    			}
    		} else if (!(currentEvent instanceof DataEvent)) {
    			newEventBuffer.add(currentEvent);
    		}
       	}

       	eventBuffer = newEventBuffer;
    }

    /**
     * setEvent is also synchronized; the call re-enters the monitor this thread already holds.
     */
    protected synchronized void setDirectIOEventQueue(int eventNumber, int data, Object object) {
       	DirectIOEvent directIOEvent = new DirectIOEvent(eventSource, eventNumber, data, object);
        setEvent(directIOEvent);
    }

    protected synchronized void setErrorEventQueue(int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
    	ErrorEvent errorEvent = new ErrorEvent(eventSource, errorCode, errorCodeExtended, errorLocus, errorResponse);
        setEvent(errorEvent);
    }

    protected synchronized void setOutputCompleteEventQueue(int outputID) {
    	OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(eventSource, outputID);
        setEvent(outputCompleteEvent);
        // Prints to standard output after the event is queued.
        System.out.println("ENTER setOutputCompleteEventQueue");
    }

    protected synchronized void setStatusUpdateEventQueue(int status) {
    	StatusUpdateEvent statusUpdateEvent = null;
    	statusUpdateEvent = new StatusUpdateEvent(eventSource, status);
        setEvent(statusUpdateEvent);
    }

} // End CashEventControl class.
