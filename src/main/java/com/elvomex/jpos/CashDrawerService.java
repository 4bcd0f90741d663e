/*
 * Exposes a JavaPOS cash drawer whose lifecycle calls (open, claim, enable, release, close) go to
 * a POSPrinterService that open creates, while drawer status and the open pulse come from
 * JposSettings and the port it returns. Each forwarded lifecycle and freeze call is wrapped by
 * setting jposSettings.releaseDevice to 1 before and 0 after. When FILE_LOG_SAVE is 1, progress
 * lines go to a PrintWriter that open creates in append mode and close closes. open must run
 * before the other calls, since posPrinterService and printWriter are only assigned there.
 */
package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.CashDrawerService110;
import jpos.services.CashDrawerService12;
import jpos.services.CashDrawerService13;
import jpos.services.CashDrawerService14;
import jpos.services.CashDrawerService15;
import jpos.services.CashDrawerService16;
import jpos.services.CashDrawerService17;
import jpos.services.CashDrawerService18;
import jpos.services.CashDrawerService19;
import jpos.services.EventCallbacks;

/**
 * Cash drawer service that drives the drawer through a POSPrinterService it opens itself, sharing
 * one JposSettings object for drawer status, pin and pulse values. open, claim, setDeviceEnabled
 * and openDrawer throw their failures as JposException; other failures are caught and printed
 * rather than thrown, so callers see a normal return even when the printer call fails.
 */
public class CashDrawerService implements JposServiceInstance, BaseService, CashDrawerService12, CashDrawerService13, CashDrawerService14,
		CashDrawerService15, CashDrawerService16, CashDrawerService17, CashDrawerService18, CashDrawerService19,
		CashDrawerService110, JposConst {
	/**
	 * Created anew by each open; claim, enable, release, close, freeze, power and
	 * firmware-capability calls are passed to it.
	 */
	private POSPrinterService posPrinterService;
	/**
	 * Given once at construction and shared with the printer service built in open, which receives
	 * the same object.
	 */
	private JposSettings jposSettings;
	/**
	 * Set true only after the printer claim returns; open and a successful release or close set it
	 * back to false.
	 */
	private boolean claimed;
	/**
	 * Holds the last value that the printer accepted through setDeviceEnabled; it is not changed
	 * when that call throws.
	 */
	private boolean deviceEnabled;
	private String deviceServiceDescription = "JPOS CashDrawer Service - CashDrawerService110";
	private int deviceServiceVersion = 1010000;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	private String logicalName;
	private boolean cashDrawer1;

	/**
	 * Name and description are copied once here, so later changes in the settings do not reach
	 * their getters.
	 */
	public CashDrawerService(JposSettings jposSettings) {
		this.jposSettings = jposSettings;
		this.physicalDeviceName = this.jposSettings.getPhysicalDeviceName();
		this.physicalDeviceDescription = this.jposSettings.getPhysicalDeviceDescription();
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * checkHealth does nothing, so this text is always the empty string.
	 */
	public String getCheckHealthText() throws JposException {

		return new String("");
	}

	/**
	 * The log writes sit inside try so that a failing write is printed and the flag is still
	 * returned.
	 */
	public synchronized boolean getClaimed() throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getClaimed() start");
				printWriter.println("CashDrawer : claimed=" + claimed);
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getClaimed() : IO Exception!");
			}
			e.printStackTrace();
		}
		return claimed;
	}

	public synchronized boolean getDeviceEnabled() throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getDeviceEnabled()" + deviceEnabled);
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getDeviceEnabled() : IO Exception!");
			}
			e.printStackTrace();
		}
		return deviceEnabled;
	}

	/**
	 * The local flag changes only after the printer call returns, so on failure deviceEnabled
	 * keeps its old value. Failures that are not already JposException are wrapped with
	 * JPOS_E_NOSERVICE.
	 */
	public synchronized void setDeviceEnabled(boolean enabled) throws JposException {

		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : setDeviceEnabled() start");
			}
			// releaseDevice is 1 only while the printer service call runs. If that call throws,
			// the catch below sets it back to 0 and throws on.
			jposSettings.releaseDevice = 1;
			posPrinterService.setDeviceEnabled(enabled);
			jposSettings.releaseDevice = 0;

			deviceEnabled = enabled;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : ****** Enabled = " + deviceEnabled);
				printWriter.println("CashDrawer : setDeviceEnabled() end");
			}

		} catch (Exception e) {
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : setDeviceEnabled() : IO Exception!");
			}
			e.printStackTrace();
			throw e instanceof JposException ? (JposException) e : new JposException(JPOS_E_NOSERVICE, "CashDrawer : setDeviceEnabled()", e);
		}
	}

	/**
	 * Opens the log file, then builds a printer service on the same settings and opens it with
	 * this logical name and these callbacks. The printer's prtopened, prtclaimed and prtenabled
	 * flags are only logged here, not checked.
	 */
	public synchronized void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			// fileName is set by its field initializer, which runs before any method, so the File
			// always has a path here.
			debugFile = new File(fileName);
		}
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				today = new Date();
				// The FileWriter appends, so each open adds to the same log file. The PrintWriter
				// flushes on every println because autoflush is true.
				buffWriter = new BufferedWriter(new FileWriter(debugFile, true));
				printWriter = new PrintWriter(buffWriter, true);
				printWriter.println(today + "CashDrawer : open(" + logicalName + ") start");
			}
			//POSPrinter Open
			this.logicalName = logicalName;
			jposSettings.releaseDevice = 1;
			posPrinterService = new POSPrinterService(jposSettings, true);
			posPrinterService.open(logicalName, eventCallbacks);
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				//Check POSPrinter Open
				if (jposSettings.prtopened) {
					printWriter.println("POSPrinter : open(true)");
				} else {
					printWriter.println("POSPrinter : open(false)");
				}
				//Check POSPrinter Claim
				if (jposSettings.prtclaimed) {
					printWriter.println("POSPrinter : claim(true)");
				} else {
					printWriter.println("POSPrinter : claim(false)");
				}
				//Check POSPrinter Enable
				if (jposSettings.prtenabled) {
					printWriter.println("POSPrinter : enabled(true)");
				} else {
					printWriter.println("POSPrinter : enabled(false)");
				}
				printWriter.println("CashDrawer : open() end");
			}

			// These are reset only after the printer open succeeds, so a reopened service starts
			// unclaimed and disabled.
			claimed = false;
			deviceEnabled = false;
		} catch (Exception e) {
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : open() : IO Exception!");
			}
			e.printStackTrace();
			// A JposException from the printer is rethrown unchanged; any other failure is wrapped
			// with JPOS_E_NOSERVICE.
			throw e instanceof JposException ? (JposException) e : new JposException(JPOS_E_NOSERVICE, "CashDrawer : open()", e);
		}

	}

	/**
	 * Disables first if enabled, then releases the printer claim. Failures are printed, not
	 * thrown. If the printer release throws, claimed stays true.
	 */
	public synchronized void release() throws JposException {
		try {
			if (deviceEnabled) {
				// setDeviceEnabled(false) also forwards to the printer; if it throws, the catch
				// below swallows the error and the printer release is skipped.
				setDeviceEnabled(false);
				deviceEnabled = false;
			}
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				today = new Date();
				printWriter.println(today + "CashDrawer : release() start");
			}
			jposSettings.releaseDevice = 1;
			posPrinterService.release();
			jposSettings.releaseDevice = 0;
			if (deviceEnabled) {
				deviceEnabled = false;
			}
			claimed = false;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : release() end");
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : release() : IO Exception!");
			}
			e.printStackTrace();
		}

	}

	/**
	 * Passes the timeout straight to the printer claim. Only after that returns are the shared
	 * settings and the local claimed flag marked.
	 */
	public void claim(int timeout) throws JposException {
		try {

			if (jposSettings.FILE_LOG_SAVE == 1) {
				today = new Date();
				printWriter.println(today + "CashDrawer : Starting using POSPrinter.claim()");
			}
			jposSettings.releaseDevice = 1;
			posPrinterService.claim(timeout);
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : Ending using POSPrinter.claim()");
			}

			//Change it to make sure that device is claimed by CashDrawer
			jposSettings.setCDSClaimed(true);

			claimed = true;

			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : claim() end");
			}
		} catch (Exception e) {
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : claim() : IO Exception!");
			}
			e.printStackTrace();
			throw e instanceof JposException ? (JposException) e : new JposException(JPOS_E_NOSERVICE, "CashDrawer : claim()", e);
		}

	}

	/**
	 * Order is disable, release, then printer close. The disable step is outside the try, so a
	 * JposException from it leaves close before the printer is closed. release swallows its own
	 * errors.
	 */
	public synchronized void close() throws JposException {

		if (deviceEnabled) {
			setDeviceEnabled(false);
			deviceEnabled = false; /* Reset flags */
		}
		if (claimed) {
			release();
			claimed = false;
		}
		//Check POSPrinter Close
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				today = new Date();
				printWriter.println(today + "CashDrawer : close() start");
			}
			jposSettings.releaseDevice = 1;
			posPrinterService.close();
			jposSettings.releaseDevice = 0;
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : close() end");
				// The log writer is closed only after the printer close returns. When that close
				// throws, the writer stays open.
				printWriter.close();
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : close() : IO Exception!");
			}
			e.printStackTrace();
		}
	}

	public String getDeviceServiceDescription() throws JposException {

		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {

		return deviceServiceVersion;
	}

	/**
	 * The freeze state is not kept here; both the getter and setter read and write the printer
	 * service's value.
	 */
	public synchronized boolean getFreezeEvents() throws JposException {
		jposSettings.releaseDevice = 1;
		boolean isFreeze = posPrinterService.getFreezeEvents();
		jposSettings.releaseDevice = 0;
		return isFreeze;
	}

	public synchronized void setFreezeEvents(boolean freeze) throws JposException {
		jposSettings.releaseDevice = 1;
		posPrinterService.setFreezeEvents(freeze);
		jposSettings.releaseDevice = 0;
	}

	public String getPhysicalDeviceDescription() throws JposException {

		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {

		return physicalDeviceName;
	}

	/**
	 * Always reports JPOS_S_IDLE, whatever the open, claim or enable flags hold.
	 */
	public synchronized int getState() throws JposException {

		return JPOS_S_IDLE;
	}

	public synchronized void checkHealth(int level) throws JposException {
	}

	public void directIO(int command, int[] data, Object object) throws JposException {
	}

	/**
	 * Returns true only when getDrawerStatus gives 1. Any other value, or an exception while
	 * reading it, gives false.
	 */
	public synchronized boolean getDrawerOpened() throws JposException {
		boolean bCashOpened = false;
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getDrawerOpened() start");
			}
			if (jposSettings.getDrawerStatus() == 1) // O/C Open
				bCashOpened = true;
			else

				bCashOpened = false;

			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getDrawerOpened() end");
			}
		} catch (Exception e) {

			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getDrawerOpened() : IO Exception!");
			}
			e.printStackTrace();

		}

		return bCashOpened;
	}

	/**
	 * The port is fetched from the settings on every call. A pulse is sent only when the status is
	 * 0, so with status 1 the call returns quietly without pulsing. Any failure becomes a
	 * JposException with JPOS_E_NOSERVICE.
	 */
	public synchronized void openDrawer() throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : openDrawer() start");
			}
			jNativeCommonPort = jposSettings.getPortInfo();

			if (jposSettings.getDrawerStatus() == 0)
				jNativeCommonPort.OpenDrawer(jposSettings.getPinNo(), jposSettings.getPulseOnTime(), jposSettings.getPulseOffTime());

			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : openDrawer() end");
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : openDrawer() : IO Exception!");
			}
			e.printStackTrace();
			throw new JposException(JPOS_E_NOSERVICE, "Cash Drawer Open Fail", e);
		}
	}

	/**
	 * Polls the drawer status every 100 ms while it equals 1. The loop has no time limit and holds
	 * this object's lock, so other synchronized calls on the service wait until the status
	 * changes. An interrupted sleep is printed and the method returns.
	 */
	public synchronized void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {

		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : waitForDrawerClose() start");
			}
			while (jposSettings.getDrawerStatus() == 1) {
				Thread.sleep(100); // sleep 100ms
			}
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : waitForDrawerClose() end");
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : waitForDrawerClose() : IO Exception!");
			}
			e.printStackTrace();
		}

	}

	/**
	 * Not wrapped in try, so a printer failure reaches the caller here, unlike the power getters
	 * below.
	 */
	public int getCapPowerReporting() throws JposException {
		return posPrinterService.getCapPowerReporting();
	}

	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	public synchronized void retrieveStatistics(String[] statistic) throws JposException {

	}

	public synchronized void updateStatistics(String statistic) throws JposException {

	}

	public synchronized void resetStatistics(String statistics) throws JposException {

	}

	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		return false;
	}

	public boolean getCapStatus() throws JposException {
		return true;
	}

	/**
	 * Returns 0 when the printer call throws, since the exception is printed and not rethrown.
	 */
	public synchronized int getPowerNotify() throws JposException {
		int iPower = 0;
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getPowerNotify() start");
			}
			iPower = posPrinterService.getPowerNotify();
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getPowerNotify() end");
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getPowerNotify() : IO Exception!");
			}
			e.printStackTrace();
		}
		return iPower;

	}

	public synchronized void setPowerNotify(int powerNotify) throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : setPowerNotify() start");
			}
			posPrinterService.setPowerNotify(powerNotify);

			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : setPowerNotify() end");
			}
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : setPowerNotify() : IO Exception!");
			}
			e.printStackTrace();
		}

	} // setPowerNotify

	/**
	 * Returns 0 when the printer call throws.
	 */
	public synchronized int getPowerState() throws JposException {
		int igPower = 0;
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getPowerState() start");
			}
			igPower = posPrinterService.getPowerState();

		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getPowerState() : IO Exception!");
			}
			e.printStackTrace();
		}
		return igPower;
	}

	/**
	 * Gives false when the printer call throws, the same as when the capability is absent.
	 */
	public synchronized boolean getCapCompareFirmwareVersion() throws JposException {
		boolean bReturn = false;
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getCapCompareFirmwareVersion() start");
			}
			bReturn = posPrinterService.getCapCompareFirmwareVersion();
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getCapCompareFirmwareVersion() : IO Exception!");
			}
			e.printStackTrace();
		}
		return bReturn;
	}

	public synchronized boolean getCapUpdateFirmware() throws JposException {
		boolean bReturn = false;
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getCapUpdateFirmware() start");
			}
			bReturn = posPrinterService.getCapUpdateFirmware();
		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : getCapUpdateFirmware() : IO Exception!");
			}
			e.printStackTrace();
		}
		return bReturn;
	}

	/**
	 * Only logs; the result array is returned as the caller passed it.
	 */
	public synchronized void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : compareFirmwareVersion() start");
			}

		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : compareFirmwareVersion() : IO Exception!");
			}
			e.printStackTrace();
		}
	}

	public synchronized void updateFirmware(String firmwareFileName) throws JposException {
		try {
			//Begin Debug fileLog
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : updateFirmware() start");
			}

		} catch (Exception e) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				printWriter.println("CashDrawer : updateFirmware() : IO Exception!");
			}
			e.printStackTrace();
		}
	}

	// For Logging
	private String fileName = "c:\\tvsdrawerlog.txt";
	/**
	 * Built in open only when FILE_LOG_SAVE is 1; buffWriter and printWriter below wrap it.
	 */
	private File debugFile;
	BufferedWriter buffWriter;
	PrintWriter printWriter;
	private Date today;

	/**
	 * Replaced on every openDrawer call by the port the settings return.
	 */
	private JNativeCommonPort jNativeCommonPort;
	private EventCallbacks cdreventCallbacks;
	private String cdrlogicalName;

}
