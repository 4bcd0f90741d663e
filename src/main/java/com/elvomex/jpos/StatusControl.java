/*
 * Polls a printer through a shared native port on a background thread and turns changes in its
 * status code into JavaPOS status update events. The constructor only stores its collaborators and
 * settings and maps os.name to an OS constant; startServiceThread raises the lifeTime flag and
 * starts run, and stopServiceThread lowers it and joins the thread. run checks a port out of the
 * shared reference counter, then in each pass reads the printer status, records it in
 * jposSettings, posts events only when the code differs from the previous reading, optionally
 * reads the cash drawer and serves a pending open request, and then waits statusTimeDelay. The
 * waits share this object's monitor, so setLifeTime and setStatusTimeDelay wake a sleeping poll at
 * once.
 */
package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/******************************************************************************
 * Provides status monitoring of the printer
 *****************************************************************************/
public class StatusControl implements Runnable
{

    /**
     * Receives the status code, error string and drawer status on every poll; its SequenceIndex
     * and OpenDrawer fields steer the drawer handling.
     */
    private JposSettings  jposSettings;
    
    // 상태정보
    private boolean power;
    private boolean offline;
    private boolean coverOpen;
    private boolean jrnEmpty;
    private boolean jrnNearEnd;
    private boolean recEmpty;
    /**
     * Set when code 16 is read and cleared only when code 0 is read; coverOpen and recEmpty are
     * likewise cleared only by code 0.
     */
    private boolean recNearEnd;
    private boolean slpEmpty;
    private boolean slpNearEnd;
    private boolean drawerOpened;

    // Input: BufferTerminatedByETB settings
    private boolean useETB;
    private int     etbCounter;

    // Input: BufferTerminatedByEndOfBuffer settings
    private boolean useBufferEmpty;
    private boolean bufferEmpty;

    // statusThread control
    private volatile boolean lifeTime;
    private Thread statusThread;
    private int powerNotify;
    protected int capPowerReporting;
    private int powerState;

    private EventControl eventControl;
    private DeviceClass deviceClass;
    /**
     * Supplies the shared port: run checks one out when it starts and checks it back in when the
     * loop ends.
     */
    private JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
    
    private JNativeCommonPort jNativeCommonPort;
    private String portName, portSettings;

    // wait times
    private long statusTimeDelay;
    private long statusTimeout;
    private boolean doWaitForFitStation;
    /**
     * Left at its default 0, which is OS_WINDOWS_NT5, when os.name matches none of the names
     * tested in the constructor.
     */
    private int os;
    private int portType;

    private static final int OS_WINDOWS_NT5 = 0;
    private static final int OS_WINDOWS_NT4 = 1;
    private static final int OS_WINDOWS_9X = 2;
    private static final int OS_LINUX = 3;
    private static final int OS_MACOS_X = 4;

    private static final int PORT_SERIAL = 0;
    private static final int PORT_PARALLEL = 1;
    private static final int PORT_USB = 2;
    private static final int PORT_ETHERNET = 3;
    
//==========================================================================
// Public Methods
//==========================================================================
    public StatusControl (JposSettings jposSettings_, EventControl eventControl_, DeviceClass deviceClass_, 
    		JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter_,
    		String portName_, String portSettings_, long statusTimeDelay_, long statusTimeout_,
                           boolean doWaitForFitStation_)
    {
        jposSettings = jposSettings_;
        eventControl = eventControl_;
        deviceClass = deviceClass_;
        jNativeCommonPortReferenceCounter = jNativeCommonPortReferenceCounter_;
        
        portName = portName_;
        portSettings = portSettings_;

        statusTimeDelay = statusTimeDelay_;
        statusTimeout = statusTimeout_;
        doWaitForFitStation = doWaitForFitStation_;

        // 0 is the disabled state; only setPowerNotify changes it.
        powerNotify = 0; // power notification disabled

        //
        // Which OS: Mac OS X, Windows NT 5.x, Windows NT 4.x, Windows 9x, Linux
        //  os.name=Windows XP                              (Windows NT 5.x)
        //  os.name=Windows 2000                            (Windows NT 5.x)
        //  os.name=Windows NT                              (Windows NT 4.x)
        //  os.name=Windows Me                              (Windows 98)
        //  os.name=Windows 98                              (Windows 98)
        //  os.name=Windows 95                              (Windows 98)
        //
        String osName = System.getProperty("os.name");
        // Names are compared exactly, so a name not listed, for example "Windows 10", leaves os at
        // 0 and is treated as OS_WINDOWS_NT5.
        if ( osName.equals("Mac OS X") ) {
            os = OS_MACOS_X;
        } else if ( osName.equals("Windows XP") ||
                     osName.equals("Windows 2000") ) {
            os = OS_WINDOWS_NT5;
        } else if ( osName.equals("Windows NT") ) {
            os = OS_WINDOWS_NT4;
        } else if ( osName.equals("Windows Me") ||
                     osName.equals("Windows 98") ||
                     osName.equals("Windows 95")) {
            os = OS_WINDOWS_9X;
        }  else if ( osName.equals("Linux") ) {
        	os = OS_LINUX;
        }
        
        // The status loop does not run until startServiceThread sets this to true.
        lifeTime = false;
    }

    private synchronized boolean getLifeTime() { return lifeTime; }

    private synchronized void setLifeTime(boolean lifeTime_)
    {
        lifeTime = lifeTime_;
        notifyAll();
    }

    /**
     * The flag is raised before start, so the new thread's first loop test already sees true and
     * does not exit at once.
     */
    protected synchronized void startServiceThread () {
        setLifeTime(true);
        statusThread = new Thread(this);
        statusThread.start();
    }
    
    /**
     * Requires a prior startServiceThread, which sets statusThread. It is not synchronized because
     * the status thread needs this object's monitor for getLifeTime and its interval wait; joining
     * while holding the monitor would keep that thread from ever finishing.
     */
    protected void stopServiceThread() {
        setLifeTime(false);
        try { statusThread.join(); } catch(InterruptedException ie) {}
    }

    /**
     * wait releases the monitor, so setLifeTime, setStatusTimeDelay and the other synchronized
     * methods can run meanwhile, and their notifyAll ends the wait early.
     */
    private synchronized void sleepForStatusInterval(long statusTimeDelay) {
        try
        {
            wait(statusTimeDelay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run () {

        int pstatus = 0, cdstatus = 0;
        // Starting at -1, which no reading gives, makes the first reading count as a change, so
        // cover closed and paper OK, or an error already present such as cover open, are posted
        // once at startup.
        int oldpstatus = -1;
        // Set to 1 by each power-off reading (code 8). The next reading of 0, 1, 2 or 16 posts
        // JPOS_SUE_POWER_ONLINE and resets it; code 4 neither posts nor resets.
        int powerChanged = 0;

        boolean statuschanged = false;

        try {
            // The port is checked out on the status thread itself, from the shared reference
            // counter. If that fails, each poll tries again.
            jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
		} catch (JNativeSharedPortException e) {
			jNativeCommonPort = null;
		}
		
		// Posted once before the first poll, whatever the printer reports.
		eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_ONLINE);
		
		while ( getLifeTime() ) {
            try {
                // A failed checkOut throws into the catch below, so the poll is skipped and tried
                // again after the next interval.
                if (jNativeCommonPort == null) {
                    jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
                }
                // Printer Staus, offline, error condition, etc
                pstatus = jNativeCommonPort.getPrinterStatus(10);

                // Example: readings 0, 0, 1 post COVER_OK and REC_PAPEROK on the first 0 (old
                // value -1), nothing on the second 0, and COVER_OPEN on the 1.
                if (oldpstatus != pstatus) {
                    statuschanged = true;
                    oldpstatus = pstatus;
                } else {
                    statuschanged = false;
                }
				
                // Stored on every poll, changed or not; events and the flags below follow only
                // changes.
                jposSettings.setPrinterStatus(pstatus);

                // Only the codes 0, 1, 2, 4, 8 and 16 are handled. Any other value, such as 3,
                // still reaches setPrinterStatus above but falls to default, so no event is posted
                // and the previous error string stays.
                switch(pstatus) {
                    case 0 : // online
                        jposSettings.setErrorString(null);    // No status error
                        if ( powerChanged == 1 ) {
                            eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_ONLINE);
                            powerChanged = 0;
                        }
                        // Returning to 0 posts both COVER_OK and REC_PAPEROK whichever error came
                        // before, and clears all three receipt and cover flags.
                        if ( (statuschanged) ) {
                            eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OK);
                            eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_PAPEROK);

                            coverOpen = false;
                            recEmpty = false;
                            recNearEnd = false;
                            jposSettings.PrinterStatus = 0;
                        }
                        break;

                    case 1 : // cover open
                        jposSettings.setErrorString("Cover Open");
                        
                        if ( powerChanged == 1 ) {
                            eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_ONLINE);
                            powerChanged = 0;
                        }
                        
                        if ( (statuschanged) ) {
                            eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_COVER_OPEN);
                            jposSettings.m_BitmapCtrl[0] = 0;
                            jposSettings.m_BitmapCtrl[1] = 0;
                            coverOpen = true;
                            jposSettings.PrinterStatus = 1; 
                        }
                        
                        break;
                    case 2 : // paper empty
						jposSettings.setErrorString("Paper Empty");
						
						if ( powerChanged == 1 ) {
                            eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_ONLINE);
                            powerChanged = 0;
                        }
                        
                        if ( (statuschanged) ) {
                            eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_EMPTY);
                            jposSettings.m_BitmapCtrl[0] = 0;
                            jposSettings.m_BitmapCtrl[1] = 0;
                            recEmpty = true;
                            jposSettings.PrinterStatus = 2;
                        }
                        
						break;
                    // Offline only records the state; it posts no event and leaves a pending
                    // power-on report in powerChanged.
                    case 4 : // offline
                        jposSettings.setErrorString("Offline");
                        
                        if ( (statuschanged) ) {
                            jposSettings.m_BitmapCtrl[0] = 0;
                            jposSettings.m_BitmapCtrl[1] = 0;
                            jposSettings.PrinterStatus = 4; 
                        }
                        
                    	break;
                    // recEmpty and coverOpen are not cleared here: after readings 2 then 16,
                    // recEmpty stays true until a 0 is read.
                    case 16 : // paper near empty
                        jposSettings.setErrorString("Paper Near Empty");
                        if ( powerChanged == 1 ) {
                            eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_ONLINE);
                            powerChanged = 0;
                        }
                        if ( (statuschanged) ) {
                            eventControl.setStatusUpdateEventQueue(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
                            recNearEnd = true;
                            jposSettings.PrinterStatus = 16;
                        }
                    	break;
                    // POWER_OFF is posted once per change into this code, while powerChanged is
                    // set again on every poll that reads 8.
                    case 8 : // power off
						jposSettings.setErrorString("Power OFF");
						
						if ( (statuschanged) ) {
                            eventControl.setStatusUpdateEventQueue(JposConst.JPOS_SUE_POWER_OFF);
                            jposSettings.m_BitmapCtrl[0] = 0;
                            jposSettings.m_BitmapCtrl[1] = 0;
                            jposSettings.PrinterStatus = 8; 
                        }
						
                    	powerChanged = 1;
                    	break;
                	default :
                    	break;
                }


                // Cash Drawer Status = 3rd Device (if used)
                if (jposSettings.SequenceIndex == 3) {

					cdstatus = jNativeCommonPort.getCashDrawerStatus(10);
					jposSettings.setDrawerStatus(cdstatus);
					// a pending drawer open request is carried out once the drawer reports status 0
					if (jposSettings.OpenDrawer && cdstatus == 0) {
						jNativeCommonPort.OpenDrawer(2, 200, 400);
						jposSettings.OpenDrawer = false;
					}
						
                }
            }
            catch (JNativeSharedPortException e) {
            }
            // Runs after every pass, including ones that failed, so a broken port is retried at
            // the normal interval.
            sleepForStatusInterval(statusTimeDelay);
		}
		// The port checked out above is checked back in when the thread is stopped.
		if (jNativeCommonPort != null) {
			jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
		}
	}

    /**
     * Synchronized on the same monitor as the status loop's waits. jNativeCommonPort is assigned
     * on the status thread, so a call before it has checked a port out fails, and any exception,
     * including from a null port, becomes JPOS_E_NOSERVICE.
     */
    protected synchronized void openDrawer() throws JposException
    {
        // ESC p m t1 t2 (m = pin, t1 = con pulse, t2 = off pulse): 1B 70 30 64 C8
        
        // The pulse is sent by the native port.
        try {
    		jNativeCommonPort.OpenDrawer(2, 200, 400);
        }
        catch(Exception e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "(1)Cash Drawer Open Fail", e);
        }
    }

	// Only ever shortens the current delay and wakes the status thread.
    public synchronized void setStatusTimeDelay( long statusTimeDelay_ )
	{
        // Example: with 1000 ms set, a call with 500 gives 500, and a later call with 2000 keeps
        // 500. notifyAll ends the current wait so the new value is used from the next poll.
        statusTimeDelay = Math.min(statusTimeDelay, statusTimeDelay_);
        notifyAll();
	}
    
    

    public void waitForFitStation( int station, long timeout ) throws JposException
    {
        if (!doWaitForFitStation) return;

    }
    

    public void waitForStationPaperEmpty( int station, long timeout ) throws JposException
    {
        if (!doWaitForFitStation) return;

    }


    /**
     * Of these flags only coverOpen, recEmpty and recNearEnd are written by the status loop.
     */
    public synchronized boolean getCoverOpen()  { return coverOpen; }
    public synchronized boolean getJrnEmpty()   { return jrnEmpty; }
    public synchronized boolean getJrnNearEnd() { return jrnNearEnd; }
    public synchronized boolean getRecEmpty()   { return recEmpty; }
    public synchronized boolean getRecNearEnd() { return recNearEnd; }
    public synchronized boolean getSlpEmpty()   { return slpEmpty; }
    public synchronized boolean getSlpNearEnd() { return slpNearEnd; }
    public synchronized boolean getDrawerOpened()           { return drawerOpened; }
    /**
     * Does not call notifyAll, so a thread in waitForDrawerClose sees the change only after its
     * current wait ends.
     */
    public synchronized void    setDrawerOpened(boolean opened_) { drawerOpened = opened_; }

    public synchronized int getPowerNotify()          { return powerNotify; }
    public synchronized void setPowerNotify(int n)    { powerNotify = n; }

    public synchronized void waitForDrawerClose()
    {
        // Each wait loop is 10 seconds
        int count = 0;
        // count is tested before being incremented, so the loop waits at most 100 times, about
        // 1000 seconds in all, and returns at once when the drawer is not marked open.
        while ( getDrawerOpened() && (count++  != 100) ) {
			try
			{
				// wait releases the monitor so setDrawerOpened can be called from another thread;
				// notifyAll from setLifeTime or setStatusTimeDelay also ends a wait early.
				wait(10000);
			}
			catch (Exception e)
			{
			}
        }

    }

} // end StatusControl class
