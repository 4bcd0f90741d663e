package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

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
 * One service class serves both the POS printer and the cash drawer. The constructor flag decides
 * which device this instance acts as.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14,
		POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19,
		POSPrinterService110, POSPrinterConst, JposConst, JposServiceInstance, BaseService {

	protected boolean m_bCapStatisticsReporting = false;
	protected boolean m_bCapUpdateStatistics = false;

	protected boolean bMapCharacterSet;
	protected ByteBuffer byteBuffer;
	protected int inputDatasize;
	protected ParseData parseData;
	protected ByteBuffer commonBuffer;
	protected Vector vTransactionVector;
	protected byte[] asbMessage;
	protected byte logoLocation;
	protected byte[] asbCheckResults;
	protected byte[] directIODataRecd;
	protected byte[] parseOutput;
	protected byte[] lastByte;

	/**
	 * Holds 23 check-health message entries.
	 */
	protected String[] checkHealthStringArray = new String[23];
	protected JNativeCommonPort jNativeCommonPort;
	protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	protected JNativeCommonPort RealjNativeCommonPort;
	protected JNativeCommonPortReferenceCounter RealjNativeCommonPortReferenceCounter;

	protected StatusControl statusControl;
	protected EventControl eventControl;

	protected CashStatusControl cashStatusControl;
	protected CashEventControl cashEventControl;

	protected BMP bitImage;
	protected SEWOOImage JaiImage;

	protected long timeout;
	protected int nTransactionStatus;
	protected int nTransactionCounter;
	protected int nLF;
	protected int nTransactionStation;

	protected boolean asyncMode;

	protected ResourceBundle strResources, ptrResources; // Read the private resource file.
	protected String fileName = "c:\\TEMP\\jposprintlog.txt";
	protected File DebugFile;
	BufferedWriter buff_writer;
	PrintWriter print_writer;
	protected Date toDay;

	private JposSettings jposSettings = null;
	private DeviceClass deviceClass = null;
	private long errorResponseTimeout;
	private EventCallbacks eventCallbacks;
	private long statusTimeDelay;
	private long statusTimeout;
	private String portName;
	private String portSettings;
	protected boolean cashDrawerServiceProvider;
	private boolean doWaitForFitStation;

	// service object constants
	private static final String COMPANY_NAME = "ELVOMEX Corp.";
	private static final String DEVICE_NAME_PRINTER = "JavaPOS POSPrinter";
	private static final String DEVICE_NAME_CASHDRAWER = "JavaPOS CashDrawer";
	private static final String SOBJECT_NAME = "Service Object";
	/**
	 * This uses the JavaPOS version encoding major*1000000 + minor*1000 + build, so 1010000 reads
	 * as 1.10.0.
	 */
	private static final int SOBJECT_VERSION = 1010000;

	private String logicalDeviceName;
	private String checkHealthText;
	private boolean claimed;
	private boolean deviceEnabled;
	private String deviceServiceDescription;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	private String topLogo;
	private String bottomLogo;

	public class TransactionHandling {
		ByteBuffer tempBuffer = null;
		int nSize;

		/**
		 * Each new transaction adds its size to the service's nTransactionCounter and bumps nLF.
		 * Constructing one therefore changes shared counters even if it is never queued.
		 */
		public TransactionHandling(int size_, ByteBuffer b) {
			nSize = size_;
			tempBuffer = b;
			nTransactionCounter += size_;
			nLF++;
		}

		public ByteBuffer getBuffer() {
			return tempBuffer;
		}
	}

	/**
	 * Formats each byte as two lowercase hex digits followed by a space. For example, {0x1B, 0xFF}
	 * gives "1b ff " with a trailing space, and an empty array gives "". Masking with 0xff keeps
	 * every value in 0..255.
	 */
	public String byteArrayToHex(byte[] byteArray) {
		StringBuilder sb = new StringBuilder();

		for (byte b : byteArray) {
			sb.append(String.format("%02x ", b & 0xff));
		}

		return sb.toString();
	}

	protected POSPrinterService(JposSettings jposSettings_) {
		this(jposSettings_, false);
	}

	/**
	 * Resource bundles load with the default locale. A missing bundle makes construction fail with
	 * MissingResourceException.
	 */
	protected POSPrinterService(JposSettings jposSettings_, boolean cashDrawerServiceProvider_) {
		jposSettings = jposSettings_;

		logicalDeviceName = jposSettings.getLogicalDeviceName();
		physicalDeviceDescription = jposSettings.getPhysicalDeviceDescription();
		physicalDeviceName = jposSettings.getPhysicalDeviceName();
		portName = jposSettings.getPortName();
		portSettings = jposSettings.getPortSettings();
		statusTimeDelay = jposSettings.getStatusTimeDelay();
		// statusTimeout is read through getStatusTimeDelay, so both fields start with the same
		// value.
		statusTimeout = jposSettings.getStatusTimeDelay();

		cashDrawerServiceProvider = cashDrawerServiceProvider_;

		parseData = new ParseData();
		vTransactionVector = new Vector<TransactionHandling>();
		strResources = ResourceBundle.getBundle("com.elvomex.jpos.BaseResources", Locale.getDefault()); // Read the private resource
		ptrResources = ResourceBundle.getBundle("com.elvomex.jpos.POSPrinterResources", Locale.getDefault()); // Read the private resource

		// releaseDevice fixes the mode for the whole instance: 0 means printer, 1 means cash
		// drawer. Every getter uses it to choose the log prefix and which event control gets the
		// call.
		if (cashDrawerServiceProvider_ == false) {
			// Each bitmap array has two slots, matching the two bitmap filename fields.
			jposSettings.m_BitmapDataSize = new int[2];
			jposSettings.m_BitmapFilename1 = null;
			jposSettings.m_BitmapFilename2 = null;
			jposSettings.m_BitmapStation = new int[2];
			jposSettings.m_BitmapWidth = new int[2];
			jposSettings.m_BitmapAlignment = new int[2];
			jposSettings.m_BitmapQuality = new boolean[2];
			jposSettings.m_BitmapCtrl = new int[2];
			// These Strings are built with the platform default charset from the stored byte
			// arrays.
			jposSettings.SetBitmapStr1 = new String(jposSettings.m_DownImage1);
			jposSettings.SetBitmapStr2 = new String(jposSettings.m_DownImage2);
			jposSettings.EscCommandStr = new String(jposSettings.m_ESCCMD);
			jposSettings.NormalTimesStr = new String(jposSettings.m_NormalTimes);
			jposSettings.DoubleWidthStr = new String(jposSettings.m_DoubleWidth);
			jposSettings.DoubleHeightStr = new String(jposSettings.m_DoubleHeight);
			jposSettings.QuadTimesStr = new String(jposSettings.m_QuadTimes);
			jposSettings.Code128A = new String(jposSettings.m_Code128A);
			jposSettings.Code128B = new String(jposSettings.m_Code128B);
			jposSettings.Code128C = new String(jposSettings.m_Code128C);
			jposSettings.prtopened = false;
			jposSettings.prtclaimed = false;
			jposSettings.prtenabled = false;
			asyncMode = false;
			jposSettings.releaseDevice = 0;
		} else {
			jposSettings.cdropened = false;
			jposSettings.cdrclaimed = false;
			jposSettings.cdrenabled = false;
			jposSettings.releaseDevice = 1;
		}

		// File logging needs the log directory to exist
		File fCheck = new File("c:\\TEMP");
		// A missing c:\TEMP directory forces FILE_LOG_SAVE to 0, and every logging branch tests
		// that flag before touching print_writer.
		if (!fCheck.isDirectory())
			jposSettings.FILE_LOG_SAVE = 0;
		if (jposSettings.FILE_LOG_SAVE == 1) {
			try {
				DebugFile = new File(fileName);
				buff_writer = new BufferedWriter(new FileWriter(DebugFile, true));
				// Autoflush is on, so each println reaches the file at once. The FileWriter opened
				// above appends, so earlier runs stay in the file.
				print_writer = new PrintWriter(buff_writer, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Replaces the text returned by getCheckHealthText. Nothing checks it for null.
	 */
	protected void setCheckHealthText(String checkHealthText_) {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called setCheckHealthText");
			} else {
				print_writer.println(toDay + " POSPrinter : Called setCheckHealthText");
			}
		}
		checkHealthText = checkHealthText_;
	}

	public synchronized java.lang.String getCheckHealthText() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getCheckHealthText");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getCheckHealthText");
			}
		}
		return checkHealthText;
	}

	public synchronized boolean getClaimed() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getClaimed" + claimed);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getClaimed" + claimed);
			}
		}
		return claimed;
	}

	public int getDeviceServiceVersion() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getDeviceServiceVersion");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getDeviceServiceVersion");
			}
		}
		return SOBJECT_VERSION;
	}

	public synchronized boolean getDeviceEnabled() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getDeviceEnabled" + deviceEnabled);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getDeviceEnabled" + deviceEnabled);
			}
		}

		return deviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getDeviceServiceDescription" + deviceServiceDescription);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getDeviceServiceDescription" + deviceServiceDescription);
			}
		}

		return deviceServiceDescription;
	}

	public synchronized boolean getFreezeEvents() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getFreezeEvents");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getFreezeEvents");
			}
		}
		// The constructor never assigns eventControl or cashEventControl, so they must be set
		// before this is called. Otherwise the chosen one is null.
		if (jposSettings.releaseDevice == 0) {
			return eventControl.getFreezeEvents();
		} else {
			return cashEventControl.getFreezeEvents();
		}
	}

	public synchronized void setFreezeEvents(boolean freezeEvents_) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called setFreezeEvents=" + freezeEvents_);
			} else {
				print_writer.println(toDay + " POSPrinter : Called setFreezeEvents=" + freezeEvents_);
			}
		}

		if (jposSettings.releaseDevice == 0) {
			eventControl.setFreezeEvents(freezeEvents_);
		} else {
			cashEventControl.setFreezeEvents(freezeEvents_);
		}

	}

	/**
	 * This getter delegates without logging, unlike the other property getters.
	 */
	public synchronized int getOutputID() throws JposException {

		return jposSettings.getOutputID();
	}

	public java.lang.String getPhysicalDeviceDescription() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getPhysicalDeviceDescription" + physicalDeviceDescription);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getPhysicalDeviceDescription" + physicalDeviceDescription);
			}
		}

		return physicalDeviceDescription;
	}

	public java.lang.String getPhysicalDeviceName() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getPhysicalDeviceName" + physicalDeviceName);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getPhysicalDeviceName" + physicalDeviceName);
			}
		}

		return physicalDeviceName;
	}

	public synchronized int getPowerNotify() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getPowerNotify");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getPowerNotify");
			}
		}
		// The value is fixed and does not follow setPowerNotify.
		return JPOS_PN_ENABLED;
	}

	public synchronized void setPowerNotify(int powerNotify_) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called setPowerNotify");
			} else {
				print_writer.println(toDay + " POSPrinter : Called setPowerNotify");
			}
		}
		// The requested value is never stored. While disabled the call is accepted and ignored,
		// and while enabled it is refused as not supported.
		if (deviceEnabled) {
			if (jposSettings.FILE_LOG_SAVE == 1) {
				toDay = new Date();
				if (jposSettings.releaseDevice == 1) {
					print_writer.println(toDay + " CashDrawer : Called setPowerNotify JposException!!!");
				} else {
					print_writer.println(toDay + " POSPrinter : Called setPowerNotify JposException!!!");
				}
			}
			throw new JposException(JPOS_E_NOTSUPPORTED);
		}
	}

	public int getCapPowerReporting() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getCapPowerReporting");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getCapPowerReporting");
			}
		}
		return JPOS_PR_STANDARD;
	}

	public synchronized int getPowerState() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getPowerState");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getPowerState");
				if (deviceEnabled == false) {
					print_writer.println(toDay + " POSPrinter : PowerState=JPOS_PS_UNKNOWN");
				} else {
					print_writer.println(toDay + " POSPrinter : PowerState=JPOS_PS_ONLINE");
				}
			}
		}
		// The result depends on claimed, not deviceEnabled. Any unclaimed service reports UNKNOWN
		// whatever PrinterStatus holds, and a claimed one reports OFF only when PrinterStatus is
		// exactly 8.
		if (claimed == false) {
			return JPOS_PS_UNKNOWN;
		} else if (jposSettings.PrinterStatus == 8) {
			return JPOS_PS_OFF;
		} else {
			return JPOS_PS_ONLINE;
		}
	}

	public synchronized int getState() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called getState=" + JPOS_S_IDLE);
			} else {
				print_writer.println(toDay + " POSPrinter : Called getState=" + JPOS_S_IDLE);
			}
		}
		// Only the exact values 0 and 0x10 count as idle. Any other combination of status bits
		// reports JPOS_S_ERROR.
		if ((jposSettings.PrinterStatus == 0) || (jposSettings.PrinterStatus == 0x10)) {
			return JPOS_S_IDLE;
		} else {
			return JPOS_S_ERROR;
		}
	}

	public synchronized void checkHealth(int level_) throws JposException {

		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called checkHealth()=" + level_);
			} else {
				print_writer.println(toDay + " POSPrinter : Called checkHealth()=" + level_);
			}
		}
	} // checkHealth

	public synchronized void clearOutput() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Start clearOutput()=");
			} else {
				print_writer.println(toDay + " POSPrinter : Start clearOutput()=");
			}
		}

		// Queued transactions are dropped without being sent. nTransactionCounter is reset here,
		// but nLF is left unchanged.
		vTransactionVector.removeAllElements();
		nTransactionCounter = 0;

		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : End clearOutput()=");
			} else {
				print_writer.println(toDay + " POSPrinter : End clearOutput()=");
			}
		}
	}

	public synchronized void directIO(int command_, int[] data_, Object object_) throws JposException {
		boolean ExitThis = false;

		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " CashDrawer : Called directIO()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called directIO()");
			}
		}

		switch (command_) {
		// Case 0 and default share one body. Command 0 writes the payload, and every other command
		// throws 106 naming the command number.
		case 0:
		default:
			if (command_ == 0) {
				try {
					// A nonzero low nibble of PrinterStatus rejects the call with 106 before any
					// byte is written. Higher bits alone do not block output.
					if ((jposSettings.PrinterStatus & 0x0f) > 0) {
						ExitThis = true;
						throw new JposException(106);
					}

					if (ExitThis == true) {
						return;
					}

					if (object_ instanceof byte[]) {
						jNativeCommonPort.writeData((byte[]) object_, ((byte[]) object_).length, 10);
					}

					// The byte[] and String checks are independent. Any other payload type,
					// including null, writes nothing and returns without error.
					if (object_ instanceof String) {
						String outStr = (String) object_;
						// This sizing is only a placeholder. The array is replaced by the result
						// of getBytes, whose length can differ from the character count in
						// multi-byte code pages.
						byte[] tmpOutput = new byte[outStr.length()];

						// Character set 998 is sent as Cp1252, others use the device code page
						try {
							if (deviceClass.getCharacterSet() == 998) {
								tmpOutput = outStr.getBytes("Cp1252");
							} else {
								tmpOutput = outStr.getBytes(deviceClass.getCP());
							}
							jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);
						} catch (Exception e) {
							throw new JposException(104, "Can not instantiate device class.", e);
						}
					}
				} catch (JNativeSharedPortException je) {
					throw new JposException(106, "Can not open the communications port.", je);
				}
				break;
			} else {
				throw new JposException(106, "Command(" + command_ + ") is not supported");
			}
		}

	}

}
