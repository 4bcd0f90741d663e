package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPort;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService110;
import jpos.services.POSPrinterService12;
import jpos.services.POSPrinterService13;
import jpos.services.POSPrinterService14;
import jpos.services.POSPrinterService15;
import jpos.services.POSPrinterService16;
import jpos.services.POSPrinterService17;
import jpos.services.POSPrinterService18;
import jpos.services.POSPrinterService19;

/**
 * One JavaPOS POSPrinter service (versions 1.2 to 1.10) that acts as either a POS printer or a
 * cash drawer on a shared native port, depending on jposSettings.releaseDevice. Lifecycle methods
 * are synchronized on this instance. The capability getters are not synchronized and read
 * deviceClass directly, so they are valid only after open has created it.
 */
public class POSPrinterService implements
        POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19, POSPrinterService110,
        POSPrinterConst,
        JposConst,
        JposServiceInstance,
        BaseService {

    /**
     * Shared port obtained in open and used by claim, release and close. It is set to null when
     * the last user closes.
     */
    protected JNativeCommonPort jNativeCommonPort;

    /**
     * Reference counter for the shared port, keyed by port name and settings. It is set to null
     * together with the port.
     */
    protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;

    protected StatusControl statusControl;

    protected EventControl eventControl;

    protected CashStatusControl cashStatusControl;

    protected CashEventControl cashEventControl;

    protected int nTransactionStatus;

    protected boolean asyncMode;

    PrintWriter print_writer;

    protected Date toDay;

    private JposSettings jposSettings;

    private DeviceClass deviceClass = null;

    private long errorResponseTimeout;

    private EventCallbacks eventCallbacks;

    private long statusTimeDelay;

    private long statusTimeout;

    private String portName;

    private String portSettings;

    protected boolean cashDrawerServiceProvider;

    private boolean doWaitForFitStation;

    private String logicalDeviceName;

    /**
     * Only the printer path ever sets this to true.
     */
    private boolean claimed;

    /**
     * Tracks the printer only. The cash drawer's enabled state is kept in jposSettings.
     */
    private boolean deviceEnabled;

    /**
     * Sets up the shared port, instantiates the device class, and builds the event and status
     * controls for the selected role. Port and device class failures are rethrown as JposException
     * 104.
     */
    public synchronized void open(String logicalDeviceName_, EventCallbacks eventCallbacks_)
            throws JposException {
        logicalDeviceName = logicalDeviceName_;
        eventCallbacks = eventCallbacks_;

        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : start open()");
            } else {
                print_writer.println(toDay + " POSPrinter : start open()");
            }
        }

        try {
            jNativeCommonPortReferenceCounter = JNativeSharedPort.getInstance().getJNativeCommonPortReferenceCounter(
                    jposSettings.getPortName(), jposSettings.getPortSettings());
            // The port is checked out only to obtain the shared instance and is checked back in at
            // once. The jNativeCommonPort field keeps that instance for claim, release and close.
            jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
            jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
        }
        catch (JNativeSharedPortException jNativeSharedPortException) {
            /**
             * @debug
             */
            if (jposSettings.FILE_LOG_SAVE == 1) {
                toDay = new Date();
                if (jposSettings.releaseDevice == 1) {
                    print_writer.println(toDay + " CashDrawer : Error open()");
                } else {
                    print_writer.println(toDay + " POSPrinter : Error open()");
                }
            }
            // 104 is JposConst.JPOS_E_NOSERVICE.
            throw new JposException(104, "Can not open the communications port.", jNativeSharedPortException);
        }

        // The device class name is built from the settings. For example, "Thermal" gives
        // "com.elvomex.jpos.DeviceThermal". That class must have a public (boolean, boolean)
        // constructor and must be a DeviceClass. Any failure here, including a missing class,
        // becomes a JposException.
        String deviceClassName = new StringBuilder("com.elvomex.jpos.Device").append(
                jposSettings.getDeviceClassName()).toString();
        try {
            Class dynamicDeviceClass = Class.forName(deviceClassName);
            Class[] constructorSignature = new Class[2];
            constructorSignature[0] = boolean.class;
            constructorSignature[1] = boolean.class;
            Constructor constructor = dynamicDeviceClass.getConstructor(constructorSignature);
            Object[] constructorParameters = new Object[2];
            constructorParameters[0] = new Boolean(true);
            constructorParameters[1] = new Boolean(true);
            deviceClass = (DeviceClass) constructor.newInstance(constructorParameters);
        }
        catch (Exception ex) {
            /**
             * @debug
             */
            if (jposSettings.FILE_LOG_SAVE == 1) {
                toDay = new Date();
                if (jposSettings.releaseDevice == 1) {
                    print_writer.println(toDay + " CashDrawer : Error open(1)");
                } else {
                    print_writer.println(toDay + " POSPrinter : Error open(1)");
                }
            }
            throw new JposException(104, "Can not instantiate device class.", ex);
        }

        // If this device is POS printer, EventControl class.
        if (jposSettings.releaseDevice == 0) {
            eventControl = new EventControl(this, eventCallbacks, errorResponseTimeout, cashDrawerServiceProvider);

            statusControl = new StatusControl(jposSettings, eventControl, deviceClass,
                    jNativeCommonPortReferenceCounter, portName, portSettings, statusTimeDelay,
                    statusTimeout, doWaitForFitStation);

            /**
             * @debug
             */
            if (jposSettings.FILE_LOG_SAVE == 1) {
                toDay = new Date();
                if (jposSettings.releaseDevice == 1) {
                    print_writer.println(toDay + " CashDrawer : Start EventControl()");
                } else {
                    print_writer.println(toDay + " POSPrinter : Start EventControl()");
                }
            }

            // The printer takes sequence index 1 and the cash drawer takes 2. Both increment the
            // shared PortUsageCount, which close() decrements.
            jposSettings.setPRTOpened(true);
            jposSettings.SequenceIndex = 1;
            jposSettings.PortUsageCount++;
            nTransactionStatus = 12;
        }

        // If this device is cash drawer, EventControl class.
        if (jposSettings.releaseDevice == 1) {
            cashEventControl = new CashEventControl(this, eventCallbacks, errorResponseTimeout,
                    cashDrawerServiceProvider);

            cashStatusControl = new CashStatusControl(jposSettings, cashEventControl, deviceClass,
                    jNativeCommonPortReferenceCounter, portName, portSettings,
                    statusTimeDelay, statusTimeout, doWaitForFitStation);

            jposSettings.setCDSOpened(true);
            jposSettings.SequenceIndex = 2;
            jposSettings.PortUsageCount++;
        }

        // Runs for both device kinds, after their controls exist.
        jposSettings.setPortInfo(jNativeCommonPort);

        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : End open()");
            } else {
                print_writer.println(toDay + " POSPrinter : End open()");
            }
        }

    }

    /**
     * Claims the shared port with the caller's timeout. A JNativeSharedPortException is rethrown
     * as JposException 104.
     */
    public synchronized void claim(int timeout_) throws JposException {
        long rtn = 0;
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : start claim()");
            } else {
                print_writer.println(toDay + " POSPrinter : start claim()");
            }
        }

        try {
            // Only the "Thermal" device class passes true as the second claim argument. Every
            // other class passes false.
            if (jposSettings.getDeviceClassName().equals("Thermal")) {
                rtn = jNativeCommonPort.claim(timeout_, true);
            } else {
                rtn = jNativeCommonPort.claim(timeout_, false);
            }
            // On a non-success result the service is closed. That either decrements PortUsageCount
            // or, for the last user, tears down the shared port.
            if (rtn != JposConst.JPOS_SUCCESS) {
                claimed = false;
                close();
                /**
                 * @debug
                 */
                if (jposSettings.FILE_LOG_SAVE == 1) {
                    toDay = new Date();
                    if (jposSettings.releaseDevice == 1) {
                        print_writer.println(toDay + " CashDrawer : claim() failed");
                    } else {
                        print_writer.println(toDay + " POSPrinter : claim() failed");
                    }
                }
            } else {
                // Only the printer path marks this instance as claimed. The cash drawer path
                // leaves the flag unchanged.
                if (jposSettings.releaseDevice == 0) {
                    claimed = true;
                }
            }
        }
        catch (JNativeSharedPortException jNativeSharedPortException) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : Error claim()");
            } else {
                print_writer.println(toDay + " POSPrinter : Error claim");
            }
            throw new JposException(104, "Can not open the communications port(125).",
                    jNativeSharedPortException);
        }

        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : End claim()");
            } else {
                print_writer.println(toDay + " POSPrinter : End claim()");
            }
        }
        // Receipt bitmap capability is set to true after every claim, overriding whatever the
        // device class constructor set.
        deviceClass.capRecBitmap = true;
    }

    /**
     * Starts or stops the event and status service threads for the selected role and mirrors the
     * state into jposSettings.
     */
    public synchronized void setDeviceEnabled(boolean deviceEnabled_) throws JposException {
        int sendlen = 0;
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : Start setDeviceEnabled=" + deviceEnabled_);
            } else {
                print_writer.println(toDay + " POSPrinter : Start setDeviceEnabled=" + deviceEnabled_);
            }
        }

        // The enable branches test 0 and 1 separately, while disable uses else. A releaseDevice
        // value other than 0 or 1 therefore starts nothing on enable but takes the printer path on
        // disable.
        if (deviceEnabled_) {
            // If this device is POS printer, EventControl class.
            if (jposSettings.releaseDevice == 0) {
                // deviceEnabled is set before the threads start, so it already reads true while
                // they come up.
                deviceEnabled = true;
                eventControl.startServiceThread();
                statusControl.startServiceThread();
                jposSettings.setPRTEnabled(true);
            }
            // If this device is cash drawer, EventControl class.
            if (jposSettings.releaseDevice == 1) {
                cashEventControl.startServiceThread();
                cashStatusControl.startServiceThread();
                jposSettings.setCDSEnabled(true);
            }
        } else {
            // If this device is cash drawer, EventControl class.
            if (jposSettings.releaseDevice == 1) {
                // The drawer's enabled flag is cleared both before and after its threads stop, so
                // it reads false for the whole shutdown.
                jposSettings.setCDSEnabled(false);
                cashEventControl.stopServiceThread();
                cashStatusControl.stopServiceThread();
                jposSettings.setCDSEnabled(false);
            } else {
                // The printer's enabled flag is likewise cleared before and after its threads
                // stop.
                jposSettings.setPRTEnabled(false);
                deviceEnabled = false;
                eventControl.stopServiceThread();
                statusControl.stopServiceThread();
                jposSettings.setPRTEnabled(false);
            }
        }

        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : End setDeviceEnabled=" + deviceEnabled_);
            } else {
                print_writer.println(toDay + " POSPrinter : End setDeviceEnabled=" + deviceEnabled_);
            }
        }
    }

    /**
     * Clears the claimed state for the selected role.
     */
    public synchronized void release() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : release()");
            } else {
                print_writer.println(toDay + " POSPrinter : release()");
            }
        }
        // A cash drawer release only clears its claimed flag in the settings and leaves the shared
        // port claimed. Only the printer releases the port itself.
        if (jposSettings.releaseDevice == 1) {
            jposSettings.setCDSClaimed(false);
        } else {
            jposSettings.setPRTClaimed(false);
            claimed = false;
            try {
                jNativeCommonPort.release();
            }
            catch (JNativeSharedPortException jNativeSharedPortException) {
                throw new JposException(104, "Can not open the communications port.",
                        jNativeSharedPortException);
            }
        }

        // Wakes every thread waiting on this service's monitor. Such waits can only be inside
        // synchronized methods of this instance.
        notifyAll();
    }

    /**
     * Clears the opened flag for this device category and then either decrements the shared usage
     * count or, for the last user, closes the port.
     */
    public synchronized void close() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : close()");
            } else {
                print_writer.println(toDay + " POSPrinter : close()");
            }
        }

        // The opened flags are cleared by device category string here, while other methods decide
        // by releaseDevice.
        if (jposSettings.getDeviceCatagory().equals("POSPrinter")) {
            jposSettings.setPRTOpened(false);
        }

        if (jposSettings.getDeviceCatagory().equals("CashDrawer")) {
            jposSettings.setCDSOpened(false);
        }

        // Teardown happens only for the last user of the shared port. For example, if the printer
        // and the cash drawer are both open, the count is 2. The first close drops it to 1 and
        // leaves the port open. The second close clears every printer and drawer flag and closes
        // the port. A count of 0 or less changes nothing.
        if (jposSettings.PortUsageCount == 1) {
            jposSettings.setPRTEnabled(false);
            jposSettings.setCDSEnabled(false);
            jposSettings.setPRTClaimed(false);
            jposSettings.setCDSClaimed(false);
            jposSettings.setPRTOpened(false);
            jposSettings.setCDSOpened(false);

            try {
                // The reference is deleted from the counter before the port itself is closed. Both
                // fields are then set to null, so this instance cannot touch the port again until
                // it is reopened.
                jNativeCommonPortReferenceCounter.deleteReference(jNativeCommonPort);
                jNativeCommonPort.close();
                jNativeCommonPortReferenceCounter = null;
                jNativeCommonPort = null;
                jposSettings.PortUsageCount--;
                jposSettings.SequenceIndex = 0;

            }
            catch (JNativeSharedPortException jNativeSharedPortException) {
                throw new JposException(104, "Can not open the communications port.",
                        jNativeSharedPortException);
            }
        } else if (jposSettings.PortUsageCount > 1) {
            jposSettings.PortUsageCount--;
        }
    }

    /**
     * Only writes a log entry, and only when file logging is on.
     */
    protected synchronized void resetState() {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : resetState()");
            } else {
                print_writer.println(toDay + " POSPrinter : resetState()");
            }
        }
    }

    public synchronized boolean getAsyncMode() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : getAsyncMode()=" + asyncMode);
            } else {
                print_writer.println(toDay + " POSPrinter : getAsyncMode()=" + asyncMode);
            }
        }

        return asyncMode;
    }

    public synchronized void setAsyncMode(boolean asyncMode_) throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Start setAsyncMode()=" + asyncMode_);
            } else {
                print_writer.println(toDay + " POSPrinter : Start setAsyncMode()=" + asyncMode_);
            }
        }

        // The output ID is reset before the mode changes, so IDs from the previous mode do not
        // carry over.
        jposSettings.ResetOutputID();

        asyncMode = asyncMode_;

        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : End setAsyncMode()=" + asyncMode_);
            } else {
                print_writer.println(toDay + " POSPrinter : End setAsyncMode()=" + asyncMode_);
            }
        }
    }


    /**
     * When logging is on, the device class is queried twice, once for the log and once for the
     * result.
     */
    public int getCapCharacterSet() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapCharacterSet()=" + deviceClass.getCapCharacterSet());
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapCharacterSet()=" + deviceClass.getCapCharacterSet());
            }

        }
        return deviceClass.getCapCharacterSet();
    }

    public boolean getCapConcurrentJrnRec() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapConcurrentJrnRec()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapConcurrentJrnRec()");
            }
        }
        return deviceClass.capConcurrentJrnRec;
    }

    public boolean getCapConcurrentJrnSlp() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapConcurrentJrnSlp()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapConcurrentJrnSlp()");
            }
        }
        return deviceClass.capConcurrentJrnSlp;
    }

    public boolean getCapConcurrentRecSlp() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapConcurrentRecSlp()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapConcurrentRecSlp()");
            }
        }
        return deviceClass.capConcurrentRecSlp;
    }

    public boolean getCapCoverSensor() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapCoverSensor()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapCoverSensor()");
            }
        }
        return deviceClass.capCoverSensor;
    }

    public boolean getCapJrn2Color() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrn2Color()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrn2Color()");
            }
        }
        return deviceClass.capJrn2Color;
    }

    public boolean getCapJrnBold() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnBold()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnBold()");
            }
        }
        return deviceClass.capJrnBold;
    }

    public boolean getCapJrnDhigh() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnDhigh()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnDhigh()");
            }
        }
        return deviceClass.capJrnDhigh;
    }

    public boolean getCapJrnDwide() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnDwide()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnDwide()");
            }
        }
        return deviceClass.capJrnDwide;
    }

    public boolean getCapJrnDwideDhigh() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnDwideDhigh()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnDwideDhigh()");
            }
        }
        return deviceClass.capJrnDwideDhigh;
    }

    public boolean getCapJrnEmptySensor() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnEmptySensor()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnEmptySensor()");
            }
        }
        return deviceClass.capJrnEmptySensor;
    }

    public boolean getCapJrnItalic() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnItalic()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnItalic()");
            }
        }
        return deviceClass.capJrnItalic;
    }

    public boolean getCapJrnNearEndSensor() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnNearEndSensor()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnNearEndSensor()");
            }
        }
        return deviceClass.capJrnNearEndSensor;
    }

    public boolean getCapJrnPresent() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnPresent()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnPresent()");
            }
        }
        return deviceClass.capJrnPresent;
    }

    public boolean getCapJrnUnderline() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapJrnUnderline()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapJrnUnderline()");
            }
        }
        return deviceClass.capJrnUnderline;
    }

    public boolean getCapRec2Color() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapRec2Color()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapRec2Color()");
            }
        }
        return deviceClass.capRec2Color;
    }

    public boolean getCapRecBarCode() throws JposException {
        /**
         * @debug
         */
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " Cash Drawer : Called getCapRecBarCode()");
            } else {
                print_writer.println(toDay + " POSPrinter : Called getCapRecBarCode()");
            }
        }
        return deviceClass.capRecBarCode;
    }

}
