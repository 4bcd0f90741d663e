/*
 * Runs a background thread that polls the cash drawer status through a native port checked out
 * from a shared reference counter. Each reading goes to jposSettings and drawerStatus, and a
 * status-update event is queued on cashEventControl only when the reading changes. The loop flag,
 * the interval wait, the drawer-close wait and the getters all share this object's monitor, and
 * notifyAll on it cuts any pending wait short. startServiceThread must run before
 * stopServiceThread. openDrawer reuses the port the polling thread holds.
 */
package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;

public class CashStatusControl implements Runnable {

	private JposSettings jposSettings;
	private boolean power;
	private boolean offline;
	private boolean coverOpen;
	private boolean jrnEmpty;
	private boolean jrnNearEnd;
	private boolean recEmpty;
	private boolean recNearEnd;
	private boolean slpEmpty;
	private boolean slpNearEnd;
	private boolean drawerOpened;
	private boolean useETB;
	private int etbCounter;
	private boolean useBufferEmpty;
	private boolean bufferEmpty;
	private int drawerStatus;
	private volatile boolean lifeTime;
	private Thread cashstatusThread;
	private int powerNotify;
	protected int capPowerReporting;
	private int powerState;
	private CashEventControl cashEventControl;
	private DeviceClass deviceClass;
	private JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter; 
	private JNativeCommonPort jNativeCommonPort;
	private String portName;
	private String portSettings;
	private long statusTimeDelay;
	private long statusTimeout;
	private boolean doWaitForFitStation;

	private int os;
	private int portType;

	//----- OS --------------------------------------------------------------------------------------------------------
	private static final int OS_WINDOWS_NT5     = 0;  // Windows NT 5 (Windows 2000, Windows XP)
	private static final int OS_WINDOWS_NT4     = 1;  // Windows NT 4
	private static final int OS_WINDOWS_9X      = 2;  // Windows 9x (Windows Me, Windows 98, Windows 95)
	private static final int OS_LINUX           = 3;  // Linux
	private static final int OS_MACOS_X         = 4;  // Mac OS X

	//----- Port ------------------------------------------------------------------------------------------------------
	private static final int PORT_SERIAL        = 0;
	private static final int PORT_PARALLEL      = 1;
	private static final int PORT_USB           = 2;
	private static final int PORT_ETHERNET      = 3;
	
	public CashStatusControl( JposSettings jpossettings, CashEventControl cashEventControl, DeviceClass deviceClass,
										JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter,
										String portName, String portSettings, long statusTimeDelay, long statusTimeout, boolean doWaitForFitStation ) {
		this.jposSettings = jpossettings;
		this.cashEventControl = cashEventControl;
		this.deviceClass = deviceClass;
		this.jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter;
		this.portName = portName;
		this.portSettings = portSettings;
		this.statusTimeDelay = statusTimeDelay;
		this.statusTimeout = statusTimeout;
		this.doWaitForFitStation = doWaitForFitStation;
		this.powerNotify = 0;
		
		String os_name = System.getProperty( "os.name" );
		// Only these exact os.name values are matched; any other name leaves os at its default 0,
		// the same value as OS_WINDOWS_NT5.
		if( os_name.equals( "Mac OS X" ) )  
			os = OS_MACOS_X;
		else if( os_name.equals( "Windows XP" ) || os_name.equals( "Windows 2000" ) )
			os = OS_WINDOWS_NT5;
		else if( os_name.equals( "Windows NT" ) )  
			os = OS_WINDOWS_NT4;
		else if( os_name.equals( "Windows Me" ) || os_name.equals( "Windows 98" ) || os_name.equals( "Windows 95" ) )
			os = OS_WINDOWS_9X;
		else if( os_name.equals( "Linux" ) )       
			os = OS_LINUX;
		
		lifeTime = false;
	}

	private synchronized boolean getLifeTime() {
		return lifeTime;
	}
	/**
	 * notifyAll wakes the polling thread out of its interval wait, so clearing the flag ends the
	 * loop without waiting out the full delay.
	 */
	private synchronized void setLifeTime( boolean lifeTime ) {
		this.lifeTime = lifeTime;
		notifyAll();
	}

	protected synchronized void startServiceThread() {
		setLifeTime( true );
		cashstatusThread = new Thread( this );
		cashstatusThread.start();
	}
	/**
	 * Holding the monitor during join would block the polling thread from re-entering getLifeTime
	 * or leaving its wait, so join would never return. An interrupt ends the join early, possibly
	 * before the port has been checked in.
	 */
	protected void stopServiceThread() {
		setLifeTime( false );
		try {
			cashstatusThread.join();
		} catch( InterruptedException e ) {	
		}
	}
	/**
	 * wait releases the monitor so other synchronized methods can run, and it returns early on any
	 * notifyAll; a delay of 0 waits until notified.
	 */
	private synchronized void sleepForStatusInterval( long statusTimeDelay ) {
		try {
			wait( statusTimeDelay );   
		} catch( Exception e ) {}
	}

	/**
	* Polls the cash drawer status until the service thread is stopped.
	*/
	@Override
	public void run() {

		int cdstatus=0;
		// Old and new start out different, so the first reading counts as a change unless it is 1:
		// a first reading of 0 queues an event, a first reading of 1 does not.
		int oldcdstatus=1;
		boolean statuschanged=false;

			
		// If the check-out fails, each poll tries again.
		try {
			jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
		} catch( JNativeSharedPortException e ) {
			jNativeCommonPort = null;
		}

		while( getLifeTime() ) {

			// A JNativeSharedPortException from checkOut or from the status read skips the rest of
			// this pass, and cdstatus, drawerStatus and the settings keep their last values.
			try {
				if( jNativeCommonPort == null )
					jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
				//---- 通常CDステータスCheck ----
				cdstatus=jNativeCommonPort.getCashDrawerStatus( 10 );
				if( oldcdstatus != cdstatus ) {
					statuschanged=true;
					oldcdstatus=cdstatus;
				}
				else {
					statuschanged=false;
				}
				jposSettings.setDrawerStatus( cdstatus );
				if( statuschanged ) { 
					cashEventControl.setStatusUpdateEventQueue( cdstatus );
				}
				drawerStatus=cdstatus;

				
			} catch( JNativeSharedPortException e ) {

			}
			// Sleeping outside the try keeps the interval even when the port call fails, so
			// repeated errors are retried once per interval rather than in a tight loop.
			sleepForStatusInterval( statusTimeDelay );   
		}
		// The port checked out above is checked back in when the thread is stopped.
		if( jNativeCommonPort != null )
			jNativeCommonPortReferenceCounter.checkIn( jNativeCommonPort );
	}

	//*****************************************************
	// open Drawer
	// 
	//*****************************************************
	protected synchronized void openDrawer() throws JposException {

		try	{
			// If the polling thread has not yet checked out a port, or checkOut failed, the port
			// is null and this raises a NullPointerException, which the catch turns into
			// JPOS_E_NOSERVICE like any other failure.
			jNativeCommonPort.OpenDrawer( 2L,200L,400L );
			return;
		}
		catch( Exception e ) {
			throw new JposException( JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", e );
		}
	}

	public synchronized void setStatusTimeDelay( long statusTimeDelay ) {
		// The interval can only shrink: with a current delay of 500, passing 1000 keeps 500 and
		// passing 200 sets 200. notifyAll ends the current wait, so the next poll runs at once and
		// later sleeps read the new value.
		this.statusTimeDelay = Math.min( this.statusTimeDelay, statusTimeDelay );
		notifyAll();
	}

	public void waitForFitStation( int station, long millisecondsToWait ) throws JposException {
		if( !doWaitForFitStation ) {
			return;
		}
	}

	public void waitForStationPaperEmpty( int station, long millisecondsToWait ) throws JposException {
		if( !doWaitForFitStation ) {
			return;
		}
	}

	public synchronized boolean getCoverOpen() {	return coverOpen; }
	public synchronized boolean getJrnEmpty() {	return jrnEmpty; }
	public synchronized boolean getJrnNearEnd() { return jrnNearEnd; }
	public synchronized boolean getRecEmpty() { return recEmpty; }
	public synchronized boolean getRecNearEnd() { return recNearEnd; }
	public synchronized boolean getSlpEmpty() { return slpEmpty; }
	public synchronized boolean getSlpNearEnd() { return slpNearEnd; }
	public synchronized boolean getDrawerOpened() { return drawerOpened; }
	public synchronized int getDrawerStatus() { return drawerStatus; }

	public synchronized void setDrawerOpened( boolean drawerOpened ) { this.drawerOpened = drawerOpened; }
	public synchronized int getPowerNotify() { return powerNotify; }
	public synchronized void setPowerNotify( int powerNotify ) { this.powerNotify = powerNotify; }

	/**
	 * Waits in slices of up to 10 seconds while drawerOpened is true. count is compared before it
	 * is incremented, so at most 20 waits run, about 200 seconds, before giving up.
	 * setDrawerOpened does not notify, so a close is seen only when a slice times out or another
	 * notifyAll arrives.
	 */
	public synchronized void waitForDrawerClose() {

		int count=0;
		System.out.println("----------------waitForDrawerClose start");

		while( getDrawerOpened() ){
			try {
				System.out.println("Drawer is opened -----"+count+getDrawerOpened());
				if(count++ == 20 ) break;
				wait(10000);
			} catch (Exception e) {
			}
		}
	}
}
