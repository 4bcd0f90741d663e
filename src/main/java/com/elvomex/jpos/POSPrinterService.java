package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeCommonPortReferenceCounter;
import com.elvomex.jpos.JNativePort.JNativeSharedPort;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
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
 * <p>
 * One JavaPOS POSPrinter service (versions 1.2 to 1.10) that acts as either a POS printer or a
 * cash drawer on a shared native port, depending on jposSettings.releaseDevice. Lifecycle methods
 * are synchronized on this instance. The capability getters are not synchronized and read
 * deviceClass directly, so they are valid only after open has created it.
 * <p>
 * Service object for a POS printer, declared against every POSPrinter service interface from 1.2
 * through 1.10. Each method writes one timestamped line to print_writer when FILE_LOG_SAVE is 1.
 * The line is tagged "Cash Drawer" when releaseDevice is 1 and "POSPrinter" otherwise. The answer
 * itself comes from deviceClass, statusControl or a constant.
 * <p>
 * Class to control the POS Printer Device.
 * <p/>
 * The class implements the BaseService, JposConst, POSPrinterConst,
 * POSPrinterService12 to POSPrinterService110 and JposServiceInstance
 * interfaces to control the device. It also uses DeviceClass for the device
 * information and JposSettings for the service settings.
 * <p>
 * Implementing every POSPrinterService version from 1.2 to 1.10 lets a control of any of those
 * versions use this one instance.
 * <p>
 * POS Printer service class handles data sent by the JavaPOS application to printer.
 *
 * @fileoverview Implementation for JavaPOS Printer service.
 * <p>
 * JavaPOS POS printer service. Its barcode methods turn a print request into one printer command
 * byte array and return it without sending it.
 * <p>
 * printNormal builds the printer start sequence, converts the text to bytes
 * and sends it either to the transaction vector or directly to the port,
 * handling escape commands and bitmap insertion along the way.
 * <p>
 * JavaPOS POSPrinter service that buffers output between transactionPrint calls and sends it
 * through jNativeCommonPort. The output methods shown require a claimed and enabled device.
 * <p>
 * JavaPOS POS printer service for interface versions 1.2 through 1.10. Every slip capability
 * reports false, cartridge and mark-feed features report none, and page-mode members only check
 * device state.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14,
		POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19,
		POSPrinterService110, POSPrinterConst, JposConst, JposServiceInstance, BaseService {

	protected boolean m_bCapStatisticsReporting = false;
	protected boolean m_bCapUpdateStatistics = false;

	protected boolean bMapCharacterSet;
	/**
	 * This is recreated by each 1D printBarCode call and holds only the command prefix of the
	 * latest call.
	 *
	 * Rebuilt on every linear barcode request. It holds only the width, height, text and alignment
	 * setup bytes of the last one.
	 */
	protected ByteBuffer byteBuffer;
	/**
	 * This is the character count of the latest payload, passed to writeData as the length to
	 * send.
	 *
	 * Length in chars of the last command or data string handed to the encoder, before encoding.
	 */
	protected int inputDatasize;
	protected ParseData parseData;
	protected ByteBuffer commonBuffer;
	/**
	 * Transaction vector
	 *
	 * This holds byte arrays queued while nTransactionStatus is PTR_TP_TRANSACTION; printBarCode
	 * appends them in send order.
	 *
	 * Holds byte[] chunks in print order while nTransactionStatus is PTR_TP_TRANSACTION;
	 * printNormal only appends to it.
	 *
	 * transactionPrint casts each entry here to byte[], so only byte arrays may be queued.
	 */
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
	/**
	 * Shared port obtained in open and used by claim, release and close. It is set to null when
	 * the last user closes.
	 *
	 * Base Comunication Port
	 */
	protected JNativeCommonPort jNativeCommonPort;
	/**
	 * Reference counter for the shared port, keyed by port name and settings. It is set to null
	 * together with the port.
	 */
	protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	protected JNativeCommonPort RealjNativeCommonPort;
	protected JNativeCommonPortReferenceCounter RealjNativeCommonPortReferenceCounter;

	/**
	 * Source of getCoverOpen only; the other state getters read deviceClass or return constants.
	 *
	 * Status Control object
	 */
	protected StatusControl statusControl;
	/**
	 * Event Control object*/
	protected EventControl eventControl;

	protected CashStatusControl cashStatusControl;
	protected CashEventControl cashEventControl;

	protected BMP bitImage;
	protected SEWOOImage JaiImage;

	protected long timeout;
	/**
	 * Transaction Status
	 *
	 * Holds the last accepted transactionPrint control value, either PTR_TP_TRANSACTION or
	 * PTR_TP_NORMAL.
	 *
	 * While this equals PTR_TP_TRANSACTION, printMemoryBitmap queues its output in vTransactionVector instead
	 * of writing it.
	 */
	protected int nTransactionStatus;
	protected int nTransactionCounter;
	protected int nLF;
	protected int nTransactionStation;

	/**
	 * True means AsycnMode is true, false means AsyncMode is false
	 *
	 * In printNormal both values lead to writes that finish before the method returns.
	 */
	protected boolean asyncMode;

	protected ResourceBundle strResources, ptrResources; // Read the private resource file.
	protected String fileName = "c:\\TEMP\\jposprintlog.txt";
	protected File DebugFile;
	BufferedWriter buff_writer;
	/**
	 * Written to only when FILE_LOG_SAVE is 1, so it must be open whenever that flag is set.
	 *
	 * PrintWriter for log file
	 *
	 * This is written only when jposSettings.FILE_LOG_SAVE is 1.
	 */
	PrintWriter print_writer;
	/**
	 * Overwritten with the current time on every logged call, so it holds the time of the latest log
	 * line, not of any device event.
	 *
	 * Date for log file
	 */
	protected Date toDay;

	/**
	 * Object for settings.
	 */
	private JposSettings jposSettings;
	/**
	 * Starts null, and every getter that reads it dereferences it without a check, so it must be
	 * assigned before those getters are used.
	 *
	 * Object for the general device information.
	 *
	 * printBarCode dereferences this, so it must be set before printing.
	 */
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
	/**
	 * Only the printer path ever sets this to true.
	 *
	 * Together with deviceEnabled, this gates the setters below: claimed is tested first, then
	 * deviceEnabled.
	 *
	 * Claim flag
	 */
	private boolean claimed;
	/**
	 * Tracks the printer only. The cash drawer's enabled state is kept in jposSettings.
	 *
	 * Enabled flag
	 */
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
				// Without a log file, logging is off.
				jposSettings.FILE_LOG_SAVE = 0;
			}
		}
	}

	public void deleteInstance() throws JposException {
		if (print_writer != null) {
			print_writer.close();
		}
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
			throw new JposException(JPOS_E_ILLEGAL);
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
		// throws JPOS_E_ILLEGAL naming the command number.
		case 0:
		default:
			if (command_ == 0) {
				try {
					// A nonzero low nibble of PrinterStatus rejects the call with JPOS_E_ILLEGAL before any
					// byte is written. Higher bits alone do not block output.
					if ((jposSettings.PrinterStatus & 0x0f) > 0) {
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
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
							if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
								tmpOutput = outStr.getBytes("Cp1252");
							} else {
								tmpOutput = outStr.getBytes(deviceClass.getCP());
							}
							jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);
						} catch (Exception e) {
							throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
				} catch (JNativeSharedPortException je) {
					throw new JposException(JPOS_E_ILLEGAL, "Can not open the communications port.", je);
				}
				break;
			} else {
				throw new JposException(JPOS_E_ILLEGAL, "Command(" + command_ + ") is not supported");
			}
		}

	}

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
            throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", jNativeSharedPortException);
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
            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", ex);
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
            nTransactionStatus = PTR_TP_NORMAL;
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
            // or, for the last user, tears down the shared port. The result is then thrown as the
            // error code, for example JPOS_E_CLAIMED.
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
                throw new JposException((int) rtn, "Can not claim the communications port.");
            } else {
                // Only the printer path marks this instance as claimed. The cash drawer path
                // leaves the flag unchanged.
                if (jposSettings.releaseDevice == 0) {
                    claimed = true;
                }
            }
        }
        catch (JNativeSharedPortException jNativeSharedPortException) {
            if (jposSettings.FILE_LOG_SAVE == 1) {
                toDay = new Date();
                if (jposSettings.releaseDevice == 1) {
                    print_writer.println(toDay + " CashDrawer : Error claim()");
                } else {
                    print_writer.println(toDay + " POSPrinter : Error claim");
                }
            }
            throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port(125).",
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
                throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.",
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

        // A printer still enabled is disabled first, which stops its event and status threads.
        if (deviceEnabled) {
            setDeviceEnabled(false);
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
                throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.",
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

  public boolean getCapRecBitmap() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecBitmap()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecBitmap()");
    }
    return deviceClass.capRecBitmap;
  }

  public boolean getCapRecBold() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecBold()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecBold()");
    }
    return deviceClass.capRecBold;
  }

  public boolean getCapRecDhigh() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecDhigh()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecDhigh()");
    }
    return deviceClass.capRecDhigh;
  }

  public boolean getCapRecDwide() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecDwide()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecDwide()");
    }
    return deviceClass.capRecDwide;
  }

  public boolean getCapRecDwideDhigh() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecDwideDhigh()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecDwideDhigh()");
    }
    return deviceClass.capRecDwideDhigh;
  }

  public boolean getCapRecEmptySensor() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecEmptySensor()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecEmptySensor()");
    }
    return deviceClass.capRecEmptySensor;
  }

  public boolean getCapRecItalic() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecItalic()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecItalic()");
    }
    return deviceClass.capRecItalic;
  }

  public boolean getCapRecLeft90() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecLeft90()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecLeft90()");
    }
    return deviceClass.capRecLeft90;
  }

  public boolean getCapRecNearEndSensor() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecNearEndSensor()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecNearEndSensor()");
    }
    return deviceClass.capRecNearEndSensor;
  }

  public boolean getCapRecPapercut() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecPapercut()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecPapercut()");
    }
    return deviceClass.capRecPapercut;
  }

  public boolean getCapRecPresent() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecPresent()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecPresent()");
    }
    return deviceClass.capRecPresent;
  }

  public boolean getCapRecRight90() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecRight90()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecRight90()");
    }
    return deviceClass.capRecRight90;
  }

  public boolean getCapRecRotate180() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecRotate180()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecRotate180()");
    }
    return deviceClass.capRecRotate180;
  }

  public boolean getCapRecStamp() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecStamp()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecStamp()");
    }
    return deviceClass.capRecStamp;
  }

  public boolean getCapRecUnderline() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapRecUnderline()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapRecUnderline()");
    }
    return deviceClass.capRecUnderline;
  }

  public boolean getCapTransaction() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCapTransaction()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCapTransaction()");
    }
    // Always true, whatever deviceClass reports.
    return true;
  }

  public synchronized int getCharacterSet() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCharacterSet()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCharacterSet()");
    }
    return deviceClass.getCharacterSet();
  }

  public synchronized void setCharacterSet(int characterSet_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Start setCharacterSet()=" + characterSet_);
      else
        print_writer.println(toDay + " POSPrinter : Start setCharacterSet()=" + characterSet_);
    }
    // The claim check comes before the enable check. A device that is both unclaimed and disabled
    // therefore reports JPOS_E_NOTCLAIMED. The "Start" line is already logged at this point, so a
    // rejected call leaves a Start with no matching End.
    if (!claimed)
      throw new JposException(JPOS_E_NOTCLAIMED);
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED);
    // "End" is logged before the value is handed to deviceClass, so the log shows End even if
    // setCharacterSet then throws.
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : End setCharacterSet()=" + characterSet_);
      else
        print_writer.println(toDay + " POSPrinter : End setCharacterSet()=" + characterSet_);
    }
    deviceClass.setCharacterSet(characterSet_);
  }

  public String getCharacterSetList() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCharacterSetList()");
      else
        print_writer.println(toDay + " POSPrinter : Called getCharacterSetList()");
    }
    return deviceClass.getCharacterSetList();
  }

  public synchronized boolean getCoverOpen() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getCoverOpen()=");
      else
        print_writer.println(toDay + " POSPrinter : Called getCoverOpen()=");
    }
    // Cover state comes from statusControl rather than from deviceClass.
    return statusControl.getCoverOpen();
  }

  public synchronized int getErrorLevel() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getErrorLevel()=");
      else
        print_writer.println(toDay + " POSPrinter : Called getErrorLevel()=");
    }
    // Constant 1 whatever the device state; it does not follow statusControl.
    return 1;
  }

  public synchronized int getErrorStation() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getErrorStation()");
      else
        print_writer.println(toDay + " POSPrinter : Called getErrorStation()");
    }
    // Constant 0 whatever the device state.
    return 0;
  }

  public synchronized String getErrorString() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getErrorString()");
      else
        print_writer.println(toDay + " POSPrinter : Called getErrorString()");
    }
    // The text comes from jposSettings, not from this service or deviceClass.
    return jposSettings.getErrorString();
  }

  public synchronized boolean getFlagWhenIdle() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getFlagWhenIdle()=false");
      else
        print_writer.println(toDay + " POSPrinter : Called getFlagWhenIdle()=false");
    }
    // Always false, and setFlagWhenIdle below stores nothing, so a set is never reflected here.
    return false;
  }

  /**
   * Only logs the requested value; no field is changed.
   */
  public synchronized void setFlagWhenIdle(boolean flagWhenIdle_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called setFlagWhenIdle()" + flagWhenIdle_);
      else
        print_writer.println(toDay + " POSPrinter : Called setFlagWhenIdle()" + flagWhenIdle_);
    }
  }

  public String getFontTypefaceList() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getFontTypefaceList()");
      else
        print_writer.println(toDay + " POSPrinter : Called getFontTypefaceList()");
    }
    return deviceClass.fontTypefaceList;
  }

  public synchronized boolean getJrnEmpty() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnEmpty()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnEmpty()");
    }
    // Always false, independent of any sensor reading.
    return false;
  }

  public synchronized boolean getJrnLetterQuality() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLetterQuality()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLetterQuality()");
    }
    return deviceClass.jrnLetterQuality;
  }

  public synchronized void setJrnLetterQuality(boolean jrnLetterQuality_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Start setJrnLetterQuality()");
      else
        print_writer.println(toDay + " POSPrinter : Start setJrnLetterQuality()");
    }
    // Setters require, in order: claimed, then enabled, then a journal station (capJrnPresent).
    // Each failure throws before anything is stored.
    if (!claimed)
      throw new JposException(JPOS_E_NOTCLAIMED);
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED);
    // JPOS_E_ILLEGAL is thrown only when the journal station is absent. It is distinct from the
    // NOTCLAIMED and DISABLED codes used just above.
    if (!deviceClass.capJrnPresent)
      throw new JposException(JPOS_E_ILLEGAL);
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : End setJrnLetterQuality()");
      else
        print_writer.println(toDay + " POSPrinter : End setJrnLetterQuality()");
    }
    // Assigned straight into the deviceClass field, with no setter call in between. The value is
    // what getJrnLetterQuality returns next.
    deviceClass.jrnLetterQuality = jrnLetterQuality_;
  }

  public synchronized int getJrnLineChars() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLineChars()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLineChars()");
    }
    return deviceClass.jrnLineChars;
  }

  public synchronized void setJrnLineChars(int jrnLineChars_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Start setJrnLineChars()");
      else
        print_writer.println(toDay + " POSPrinter : Start setJrnLineChars()");
    }
    if (!claimed)
      throw new JposException(JPOS_E_NOTCLAIMED);
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED);
    if (!deviceClass.capJrnPresent)
      throw new JposException(JPOS_E_ILLEGAL);
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : End setJrnLineChars()");
      else
        print_writer.println(toDay + " POSPrinter : End setJrnLineChars()");
    }
    // The value is passed in unchanged; unlike line spacing, it is not converted through map mode.
    deviceClass.setJrnLineChars(jrnLineChars_);
  }

  public String getJrnLineCharsList() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLineCharsList()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLineCharsList()");
    }
    return deviceClass.getJrnLineCharsList();
  }

  public synchronized int getJrnLineHeight() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLineHeight()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLineHeight()");
    }
    // deviceClass keeps heights in dots. The result is converted to map-mode units using the
    // vertical dot size jrnDotHeight.
    return dotsToMapMode(deviceClass.getJrnLineHeight(), deviceClass.jrnDotHeight);
  }

  public synchronized void setJrnLineHeight(int jrnLineHeight_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Start setJrnLineHeight()");
      else
        print_writer.println(toDay + " POSPrinter : Start setJrnLineHeight()");
    }
    // Same claim, enable and journal checks as the other journal setters, in the same order.
    if (!claimed)
      throw new JposException(JPOS_E_NOTCLAIMED);
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED);
    if (!deviceClass.capJrnPresent)
      throw new JposException(JPOS_E_ILLEGAL);
    // Nothing after the checks passes jrnLineHeight_ to deviceClass, so getJrnLineHeight keeps
    // returning the device's own value.
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : End setJrnLineHeight()");
      else
        print_writer.println(toDay + " POSPrinter : End setJrnLineHeight()");
    }
  }

  public synchronized int getJrnLineSpacing() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLineSpacing()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLineSpacing()");
    }
    // Spacing is reported in map-mode units, converted from dots with jrnDotHeight.
    // setJrnLineSpacing uses the same factor for the reverse conversion.
    return dotsToMapMode(deviceClass.getJrnLineSpacing(), deviceClass.jrnDotHeight);
  }

  public synchronized void setJrnLineSpacing(int jrnLineSpacing_) throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Start jrnLineSpacing_()");
      else
        print_writer.println(toDay + " POSPrinter : Start jrnLineSpacing_()");
    }
    if (!claimed)
      throw new JposException(JPOS_E_NOTCLAIMED);
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED);
    if (!deviceClass.capJrnPresent)
      throw new JposException(JPOS_E_ILLEGAL);
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : End jrnLineSpacing_()");
      else
        print_writer.println(toDay + " POSPrinter : End jrnLineSpacing_()");
    }
    // The argument is in map-mode units. It is converted back to dots with the same jrnDotHeight
    // the getter uses, so both directions share one scale.
    deviceClass.setJrnLineSpacing(mapModeToDots(jrnLineSpacing_, deviceClass.jrnDotHeight));
  }

  public synchronized int getJrnLineWidth() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnLineWidth()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnLineWidth()");
    }
    // Width is horizontal, so it converts with jrnDotWidth; height and spacing use jrnDotHeight.
    return dotsToMapMode(deviceClass.jrnLineWidth, deviceClass.jrnDotWidth);
  }

  public synchronized boolean getJrnNearEnd() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getJrnNearEnd()");
      else
        print_writer.println(toDay + " POSPrinter : Called getJrnNearEnd()");
    }
    // Always false, independent of any sensor reading.
    return false;
  }

  public synchronized int getMapMode() throws JposException {
    if(jposSettings.FILE_LOG_SAVE == 1) {
      toDay = new Date();
      if (jposSettings.releaseDevice == 1)
        print_writer.println(toDay + " Cash Drawer : Called getMapMode()");
      else
        print_writer.println(toDay + " POSPrinter : Called getMapMode()");
    }
    // Read directly from deviceClass. No setter on this page changes it.
    return deviceClass.mapMode;
  }

	/**
	 * Set Map Mode
	 * A method which is called to set the MapMode property.
	 * The receipt line width, height and spacing are converted to the new MapMode.
	 *
	 * @param mapMode Set mode
	 * @throws JposException in case of non compatible mode (see Jpos docs)
	 */
	public synchronized void setMapMode(int mapMode)
			throws JposException {
		// Starts at 1.0, but every accepted mode overwrites it before use.
		double Dot_Spacing = 1.0;
		// Logging runs only when FILE_LOG_SAVE is 1, and print_writer must then already be open.
		// Every method in this class follows the same pattern.
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			// With releaseDevice set to 1, log lines are tagged "Cash Drawer" instead of
			// "POSPrinter", so the same service writes under either label.
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Start setMapMode()=" + mapMode);
			} else {
				print_writer.println(toDay + " POSPrinter : Start setMapMode()="
						+ mapMode);
			}
		}
		// Only modes 1 to 4 are accepted. The check comes before any assignment, so a rejected
		// value leaves mapMode and the receipt metrics unchanged. The Start line is already
		// logged, but no End line follows.
		if (!(mapMode == PTR_MM_DOTS
				|| mapMode == PTR_MM_TWIPS
				|| mapMode == PTR_MM_ENGLISH
				|| mapMode == PTR_MM_METRIC)) {
			throw new JposException(JPOS_E_ILLEGAL);
		}
		// Converts the stored spacing to dots at 0.141 mm per dot. In mode 2 (twips, 1/1440 inch)
		// a spacing of 30 becomes 30 / 1440 * 25.4 / 0.141, about 3.75 dots. Mode 3 works in 0.001
		// inch and mode 4 in 0.01 mm.
		if (mapMode == PTR_MM_DOTS) {
			Dot_Spacing = deviceClass.recLineSpacing;
		} else if (mapMode == PTR_MM_TWIPS) {
			Dot_Spacing = deviceClass.recLineSpacing / 1440.0 * 25.4 / 0.141;
		} else if (mapMode == PTR_MM_ENGLISH) {
			Dot_Spacing = deviceClass.recLineSpacing * 0.0254 / 0.141;
		} else if (mapMode == PTR_MM_METRIC) {
			Dot_Spacing = deviceClass.recLineSpacing * 0.01 / 0.141;
		}
		deviceClass.mapMode = mapMode;
		// Width and height are not converted. They are fixed per mode, all taken from a 512 by 24
		// dot line at 0.141 mm. 512 dots is about 72.2 mm, which gives 4096 twips, 2844
		// thousandths of an inch and 7224 hundredths of a millimetre. 24 dots is about 3.38 mm,
		// which gives 192, 133 and 338.
		if (mapMode == PTR_MM_DOTS) {
			deviceClass.recLineWidth = 512;
			deviceClass.recLineHeight = 24;
			// In dot mode the spacing is truncated, not rounded.
			deviceClass.recLineSpacing = (int) Dot_Spacing;
		} else if (mapMode == PTR_MM_TWIPS) {
			deviceClass.recLineWidth = 4096;
			deviceClass.recLineHeight = 192;
			// Adding 0.5 before the int cast rounds to nearest for non-negative values. With 3.75
			// dots the sum is about 29.98 + 0.5, which gives 30.
			deviceClass.recLineSpacing = (int) (Dot_Spacing * 1440.0 / 25.4 * 0.141 + 0.5);
		} else if (mapMode == PTR_MM_ENGLISH) {
			deviceClass.recLineWidth = 2844;
			deviceClass.recLineHeight = 133;
			deviceClass.recLineSpacing = (int) (Dot_Spacing / 0.0254 * 0.141 + 0.5);
		} else if (mapMode == PTR_MM_METRIC) {
			deviceClass.recLineWidth = 7224;
			deviceClass.recLineHeight = 338;
			deviceClass.recLineSpacing = (int) (Dot_Spacing / 0.01 * 0.141 + 0.5);
		}
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " Cash Drawer : End setMapMode()");
			} else {
				print_writer.println(toDay + " POSPrinter : End setMapMode()");
			}
		}
	}

	/**
	 * A method which is called to retrieve the degrees of rotation supported for print barcode .
	 *
	 * @return String of rotation.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public String getRecBarCodeRotationList()
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecBarCodeRotationList()");
			} else {
				print_writer
						.println(toDay + " POSPrinter : Called getRecBarCodeRotationList()");
			}
		}
		return deviceClass.getRecBarCodeRotationList();
	}

	/**
	 * A method which is called to retrieve the State of the receipt station
	 * paper sensor.
	 *
	 * @return State.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized boolean getRecEmpty() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " Cash Drawer : Called getRecEmpty()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getRecEmpty()");
			}
		}
		// Paper state comes from statusControl, not deviceClass.
		return statusControl.getRecEmpty();
	}

	/**
	 * A method which is called to check if the receipt character printing is
	 * letter-quality
	 *
	 * @return RecLetterQuality State
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized boolean getRecLetterQuality()
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLetterQuality()");
			} else {
				print_writer
						.println(toDay + " POSPrinter : Called getRecLetterQuality()");
			}
		}
		return deviceClass.recLetterQuality;
	}

	/**
	 * A method which is called to enable or disable receipt character
	 * letter-quality printing.
	 *
	 * @param recLetterQuality_ Letter-quality
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void setRecLetterQuality(boolean recLetterQuality_)
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer
						.println(toDay
								+ " Cash Drawer : Start setRecLetterQuality()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Start setRecLetterQuality()");
			}
		}
		// The checks run in this order. An unclaimed device reports NOTCLAIMED even if it is also
		// disabled or has no receipt station.
		if (!claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED);
		}
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		if (!deviceClass.capRecPresent) {
			throw new JposException(JPOS_E_ILLEGAL);
		}
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : End setRecLetterQuality()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : End setRecLetterQuality()");
			}
		}
		// Stored only after every check passes, so a failed call leaves the previous value in
		// place.
		deviceClass.recLetterQuality = recLetterQuality_;
	}

	/**
	 * A method which is called to retrieve the number of characters per line
	 * for characters of the current CharacterSet on the receipt station.
	 *
	 * @return Number of characters per line.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized int getRecLineChars() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " Cash Drawer : Called getRecLineChars()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called getRecLineChars()");
			}
		}
		return deviceClass.getRecLineChars();
	}

	/**
	 * A method which is called to set the number of characters per line for
	 * characters of the current CharacterSet on the receipt station.
	 *
	 * @param recLineChars_ Number of characters per line.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void setRecLineChars(int recLineChars_)
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Start setRecLineChars()");
			} else {
				print_writer.println(toDay + " POSPrinter : Start setRecLineChars()");
			}
		}
		if (!claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED);
		}
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : End setRecLineChars()");
			} else {
				print_writer.println(toDay + " POSPrinter : End setRecLineChars()");
			}
		}
		// Unlike the other receipt setters, no capRecPresent check comes first. Any range check is
		// left to deviceClass.setRecLineChars.
		deviceClass.setRecLineChars(recLineChars_);
	}

	/**
	 * A method which is called to retrieve the supported line character
	 * counts of the receipt station.
	 *
	 * @return String of line character counts.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public String getRecLineCharsList() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLineCharsList()");
			} else {
				print_writer
						.println(toDay + " POSPrinter : Called getRecLineCharsList()");
			}
		}
		return deviceClass.getRecLineCharsList();
	}

	/**
	 * A method which is called to retrieve the height of subsequent lines of
	 * text, or graphics, in the current MapMode.
	 *
	 * @return Height of subsequent lines.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized int getRecLineHeight() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLineHeight()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getRecLineHeight()");
			}
		}

		// setMapMode stores the height in the current MapMode already.
		return deviceClass.getRecLineHeight();
	}

	/**
	 * A method which is called to set the height of subsequent lines of text,
	 * or graphics. Only the device state is checked; the value is not stored.
	 *
	 * @param recLineHeight_ line height in the current MapMode.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void setRecLineHeight(int recLineHeight_)
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Start setRecLineHeight()");
			} else {
				print_writer.println(toDay + " POSPrinter : Start setRecLineHeight()");
			}
		}
		if (!claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED);
		}
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		// Rejects the call when there is no receipt station, even though the value is never
		// stored.
		if (!deviceClass.capRecPresent) {
			throw new JposException(JPOS_E_ILLEGAL);
		}
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : End setRecLineHeight()");
			} else {
				print_writer.println(toDay + " POSPrinter : End setRecLineHeight()");
			}
		}
	}

	/**
	 * A method which is called to retrieve the spacing between print lines,
	 * in the current MapMode.
	 *
	 * @return line spacing.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized int getRecLineSpacing() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLineSpacing()");
			} else {
				print_writer
						.println(toDay + " POSPrinter : Called getRecLineSpacing()");
			}
		}
		// Converted with the same recDotHeight argument that setRecLineSpacing uses on the way in.
		return dotsToMapMode(deviceClass.getRecLineSpacing(), deviceClass.recDotHeight);
	}

	/**
	 * A method which is called to set the spacing between print lines.
	 *
	 * @param recLineSpacing_ line spacing in the current MapMode.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void setRecLineSpacing(int recLineSpacing_)
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Start setRecLineSpacing()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Start setRecLineSpacing()");
			}
		}
		if (!claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED);
		}
		if (!deviceEnabled) {
			throw new JposException(JPOS_E_DISABLED);
		}
		if (!deviceClass.capRecPresent) {
			throw new JposException(JPOS_E_ILLEGAL);
		}
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : End setRecLineSpacing()");
			} else {
				print_writer
						.println(toDay + " POSPrinter : End setRecLineSpacing()");
			}
		}

		// Passed through mapModeToDots with recDotHeight before storing. getRecLineSpacing applies
		// dotsToMapMode with the same argument on the way out.
		deviceClass.setRecLineSpacing(mapModeToDots(recLineSpacing_, deviceClass.recDotHeight));
	}

	/**
	 * A method which is called to retrieve the number of lines between the
	 * print head and the paper cutter, or the tear bar if there is no cutter.
	 *
	 * @return number of lines.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized int getRecLinesToPaperCut()
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLinesToPaperCut()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called getRecLinesToPaperCut()");
			}
		}
		// Without a paper cutter the tear-bar distance is returned instead, so callers always get
		// a distance to the point where paper is separated.
		if (getCapRecPapercut()) {
			return deviceClass.getRecLinesToPaperCut();
		} else {
			return deviceClass.getRecLinesToTearBar();
		}
	}

	/**
	 * A method which is called to retrieve the current width of the printable area.
	 *
	 * @return the current width of the printable area.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized int getRecLineWidth() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecLineWidth()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getRecLineWidth()");
			}
		}
		// Returned as stored. setMapMode writes it already in the units of the new mode, so no
		// conversion is applied here.
		return deviceClass.recLineWidth;
	}

	/**
	 * A method which is called to retrieve the the state of the near end of
	 * the receipt paper sensor.
	 *
	 * @return near end paper sensor.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized boolean getRecNearEnd() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer
						.println(toDay + " Cash Drawer : Called getRecNearEnd()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called getRecNearEnd()");
			}
		}
		// Near-end state comes from statusControl, like getRecEmpty.
		return statusControl.getRecNearEnd();
	}

	/**
	 * A method which is called to retrieve the maximum number of
	 * characters that can be printed when printing sideways.
	 *
	 * @return max. number of characters.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public int getRecSidewaysMaxChars()
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecSidewaysMaxChars()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called getRecSidewaysMaxChars()");
			}
		}
		// Always 0, whatever the device state.
		return 0;
	}

	/**
	 * A method which is called to retrieve the maximum number of lines
	 * that can be printed when printing sideways.
	 *
	 * @return max. number of lines.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public int getRecSidewaysMaxLines()
			throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRecSidewaysMaxLines()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called getRecSidewaysMaxLines()");
			}
		}
		// Always 0, whatever the device state.
		return 0;
	}

	/**
	 * A method which is called to retrieve the current special rotation mode.
	 *
	 * @return special rotation mode.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public int getRotateSpecial() throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called getRotateSpecial()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called getRotateSpecial()");
			}
		}
		// Returned from deviceClass as is. setRotateSpecial never changes it.
		return deviceClass.rotateSpecial;
	}

	/**
	 * A method which is called to set the special rotation mode.
	 * Not supported; always fails.
	 *
	 * @param rotateSpecial_ special rotation mode.
	 * @throws JposException always (see Jpos docs)
	 */
	public void setRotateSpecial(int rotateSpecial_) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called setRotateSpecial()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called setRotateSpecial()");
			}
		}
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * A method which is called to begin a document insertion operation.
	 * Only logs the call.
	 *
	 * @param timeout_ BeginInsertion timeout.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void beginInsertion(int timeout_) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called beginInsertion()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called beginInsertion()");
			}
		}
	}

	/**
	 * A method which is called to begin a document removal operation.
	 * Only logs the call.
	 *
	 * @param timeout_ BeginRemoval timeout.
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void beginRemoval(int timeout_) throws JposException {
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called beginRemoval()");
			} else {
				print_writer.println(toDay
						+ " POSPrinter : Called beginRemoval()");
			}
		}
	}

	/**
	 * Method cut paper: 100 gives a full cut, any other value a partial cut.
	 * Inside a transaction the command is queued instead of sent.
	 *
	 * @param percentage_ % of cut paper
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void cutPaper(int percentage_) throws JposException {
		byte[] cutCommand = new byte[2];
		// Exactly 100 selects the full-cut command. Every other value, including 0, negatives and
		// values above 100, selects the partial-cut command without validation.
		if (percentage_ == PTR_CP_FULLCUT) {
			cutCommand[0] = (byte) 0x1b;
			cutCommand[1] = (byte) 0x69;
		} else {
			cutCommand[0] = (byte) 0x1b;
			cutCommand[1] = (byte) 0x6d;
		}
		int sendlen = 0;
		boolean ExitThis = false;
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay
						+ " Cash Drawer : Called cutPaper()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called cutPaper()");
			}
		}
		// At PTR_TP_TRANSACTION the command is only queued in vTransactionVector. Any other value writes it
		// to the port immediately.
		if (nTransactionStatus != PTR_TP_TRANSACTION) {
			if (asyncMode) {
				try {
					// If any of the low four status bits is set, the write is blocked.
					if ((jposSettings.PrinterStatus & 0xF) > 0) {
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					if (!ExitThis) {
						sendlen = jNativeCommonPort.writeData(cutCommand,
								cutCommand.length, 10L);
						// A write that sends zero bytes is treated as failure.
						if (sendlen == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
						}
						// The ID is incremented before the event is queued, so the output-complete
						// event carries the ID of this cut.
						jposSettings.incrementOutputID();
						eventControl.setOutputCompleteEventQueue(jposSettings
								.getOutputID());
						return;
					} else {
						return;
					}
				} catch (JposException e) {
					// The ILLEGAL ones thrown above reach the caller as they are.
					throw e;
				} catch (Exception e) {
					// Any other exception reaches the caller as NOSERVICE with this message, with
					// the original exception as cause.
					throw new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}
			} else {
				try {
					if ((jposSettings.PrinterStatus & 0xF) > 0) {
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					if (!ExitThis) {
						sendlen = jNativeCommonPort.writeData(cutCommand,
								cutCommand.length, 10L);
						if (sendlen == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
						}
						jposSettings.incrementOutputID();
						eventControl.setOutputCompleteEventQueue(jposSettings
								.getOutputID());
						return;
					} else {
						return;
					}
				} catch (JposException e) {
					throw e;
				} catch (Exception e) {
					// Same as the asynchronous branch: ILLEGAL for a blocked or failed write,
					// NOSERVICE for anything else.
					throw new JposException(JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}
			}
		} else {
			// Queued commands skip the status check, the port write and the output ID. None of
			// these happen at queue time.
			vTransactionVector.add(cutCommand);
		}
	}

	/**
	 * A method which is called to terminate an document insertion operation.
	 *
	 * @throws JposException in case of error (see Jpos docs)
	 */

	public synchronized void endInsertion() throws JposException {
		// Only logs. There is no state check and no device command.
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer
						.println(toDay + " Cash Drawer : Called endInsertion()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called endInsertion()");
			}
		}
	}

	/**
	 * A method which is called to terminate an document removal operation.
	 *
	 * @throws JposException in case of error (see Jpos docs)
	 */
	public synchronized void endRemoval() throws JposException {
		// Only logs. There is no state check and no device command.
		if (jposSettings.FILE_LOG_SAVE == 1) {
			toDay = new java.util.Date();
			if (jposSettings.releaseDevice == 1) {
				print_writer.println(toDay + " Cash Drawer : Called endRemoval()");
			} else {
				print_writer.println(toDay + " POSPrinter : Called endRemoval()");
			}
		}
	}

    /**
     * Prints a one-dimensional bar code or a two-dimensional symbol on the
     * receipt or slip station. Width and height are given in the current map
     * mode and converted to printer dots.
     *
     * @param station
     *            PTR_S_RECEIPT or PTR_S_SLIP
     * @param data
     *            data to be encoded
     * @param symbology
     *            bar code symbology
     * @param height
     *            bar code height
     * @param width
     *            bar code width
     * @param alignment
     *            PTR_BC_LEFT, PTR_BC_CENTER or PTR_BC_RIGHT
     * @param textPosition
     *            PTR_BC_TEXT_NONE, PTR_BC_TEXT_ABOVE or PTR_BC_TEXT_BELOW
     * @exception JposException
     *                JPOS_E_ILLEGAL for invalid parameters, JPOS_E_NOSERVICE
     *                when the data cannot be encoded or sent
     */
    @Override
    public synchronized void printBarCode(int station, String data, int symbology, int height, int width,
            int alignment, int textPosition) throws JposException {
        // The method is synchronized because it rewrites byteBuffer and inputDatasize, which are
        // shared per instance. Every parameter check throws before anything is queued or written.

        int newHeigtht = 0;

        int newWidth = 0;

        byte textPos = 0;

        byte align = 0;

        byte symbol = 0;

        // Send Length
        int sendlen = 0;

        boolean ExitThis = false;

        long Dot_Width = 0;

        long Dot_Height = 0;

        // This is the module width used when no estimate fits the requested width.
        int BarCoderWidth = 2;

        boolean Hit = false;

        boolean CTypeHit = false;

        // A value of 1 marks the packed-digit Code128 form (symbology 123). It is tested together
        // with symbol 74 when the command and data are built.
        int Code128Parsed = 0;

        byte[] DataHex = null;

        String InString = null;

        long TotalSize = 0L;

        // These string forms only feed the log below.
        String ssymbology_ = String.valueOf(symbology);

        String sheight_ = String.valueOf(height);

        String swidth_ = String.valueOf(width);

        String salignment_ = String.valueOf(alignment);

        String stextPosition_ = String.valueOf(textPosition);

        // Logging
        if (jposSettings.FILE_LOG_SAVE == 1) {
            print_writer.println("POSPrinter : printBarCode=" + data);
            print_writer.println("POSPrinter : symbology_=" + ssymbology_);
            print_writer.println("POSPrinter : height_=" + sheight_);
            print_writer.println("POSPrinter : width_=" + swidth_);
            print_writer.println("POSPrinter : alignment_=" + salignment_);
            print_writer.println("POSPrinter : textPosition_=" + stextPosition_);
        }

        // check station
        switch (station) {
        case PTR_S_RECEIPT:
            // The station must report both presence and bar code capability; any station other
            // than receipt or slip is illegal.
            if (!getCapRecPresent())
                throw new JposException(JPOS_E_ILLEGAL);
            if (!getCapRecBarCode())
                throw new JposException(JPOS_E_ILLEGAL);
            break;
        case PTR_S_SLIP:
            if (!getCapSlpPresent())
                throw new JposException(JPOS_E_ILLEGAL);
            if (!getCapSlpBarCode())
                throw new JposException(JPOS_E_ILLEGAL);
            break;
        default:
            throw new JposException(JPOS_E_ILLEGAL);
        }

        // check recLineWidth
        if (width > deviceClass.recLineWidth) {
            throw new JposException(JPOS_E_ILLEGAL);
        }

        // check symbology
        switch (symbology) {
        case PTR_BCS_UPCA:
            symbol = 65;
            break;
        case PTR_BCS_UPCE:
            symbol = 66;
            break;
        case PTR_BCS_JAN8:
            symbol = 68;
            break;
        case PTR_BCS_JAN13:
            symbol = 67;
            break;
        case PTR_BCS_TF:
        case PTR_BCS_UPCA_S:
        case PTR_BCS_UPCE_S:
        case PTR_BCS_UPCD1:
        case PTR_BCS_UPCD2:
        case PTR_BCS_UPCD3:
        case PTR_BCS_UPCD4:
        case PTR_BCS_UPCD5:
        case PTR_BCS_EAN8_S:
        case PTR_BCS_EAN13_S:
        case PTR_BCS_EAN128:
        case PTR_BCS_OCRA:
        case PTR_BCS_OCRB:
        case PTR_BCS_OTHER:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
        case PTR_BCS_ITF:
            symbol = 70;
            break;
        case PTR_BCS_Codabar:
            symbol = 71;
            break;
        case PTR_BCS_Code39:
            symbol = 69;
            break;
        case PTR_BCS_Code93:
            symbol = 72;
            break;
        case PTR_BCS_Code128:
            symbol = 73;
            Code128Parsed = 0;
            break;
        case PTR_BCS_Code128_Parsed:
            symbol = 74;
            Code128Parsed = 1;
            break;
        case PTR_BCS_RSS14:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
        case PTR_BCS_RSS_EXPANDED:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
        case PTR_BCS_PDF417:
            symbol = 80;
            break;
        case PTR_BCS_MAXICODE:
            symbol = 81;
            break;
        case PTR_BCS_DATAMATRIX:
            symbol = 82;
            break;
        default:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }

        // Width from the map mode unit to printer dots (0.141 mm per dot)
        if (getMapMode() == PTR_MM_DOTS) {
            Dot_Width = width;
        } else if (getMapMode() == PTR_MM_TWIPS) {
            Dot_Width = (long) (width / 1440.0 * 25.4 / 0.141 + 0.5);
        } else if (getMapMode() == PTR_MM_ENGLISH) {
            Dot_Width = (long) (width * 0.0254 / 0.141 + 0.5);
        } else if (getMapMode() == PTR_MM_METRIC) {
            Dot_Width = (long) (width * 0.01 / 0.141 + 0.5);
        }

        // Only symbols 80 to 82 take the two-dimensional path. Everything else is handled as a 1D
        // bar code.
        if (symbol <= 79 || symbol >= 83) { // 1D bar code

            if (symbol == 65) { // UPCA
                if (data.length() > 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 11) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // The thresholds are multiples of 95, the module count of a UPC-A symbol. For
                // example, a Dot_Width of 300 is at least 285 but under 380, which gives module
                // width 3.
                if (Dot_Width < (3 * 95)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 95)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 95)) {
                    BarCoderWidth = 4;
                } else {
                    BarCoderWidth = 5;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 66) {// UPCE
                // UPC-E data must start with "0" and hold 11 or 12 characters.
                if (data.startsWith("0") == false) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() > 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 11) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // These are fixed break points rather than a module count. A Dot_Width of 100
                // gives 3, and anything above 256 gives 6.
                if (Dot_Width <= 66) {
                    BarCoderWidth = 2;
                } else if (Dot_Width <= 154) {
                    BarCoderWidth = 3;
                } else if (Dot_Width <= 205) {
                    BarCoderWidth = 4;
                } else if (Dot_Width <= 256) {
                    BarCoderWidth = 5;
                } else {
                    BarCoderWidth = 6;
                }

                newWidth = BarCoderWidth;
            } else if (symbol == 67) { // JAN13
                if (data.length() > 13) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (Dot_Width < (3 * 95)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 95)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 95)) {
                    BarCoderWidth = 4;
                } else {
                    BarCoderWidth = 5;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 68) { // JAN8
                if (data.length() > 8) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 7) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // This uses the same scheme with 67, the EAN-8 module count. A Dot_Width of 250 is
                // at least 201 but under 268, which gives 3.
                if (Dot_Width < (3 * 67)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 67)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 67)) {
                    BarCoderWidth = 4;
                } else if (Dot_Width < (6 * 67)) {
                    BarCoderWidth = 5;
                } else {
                    BarCoderWidth = 6;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 69) { // Code39
                if (data.length() > 15) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // pick the module width whose bar code fits closest to Dot_Width
                long diff = 9999;
                // Two characters are added for start and stop. The loop keeps the module width
                // with the smallest non-negative leftover. Because the estimate grows with the
                // width, that is the widest one that still fits. For example, "ABC" gives len 5
                // and estimates of 151, 233, 320, 427 and 512 dots for widths 2 to 6, so a
                // Dot_Width of 400 picks 4.
                int len = data.length() + 2;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 102.4 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 102.4 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 102.4 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 30.118 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 30.118 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 30.118 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                // When no width fits, or every leftover is 9999 dots or more, Hit stays false and
                // the narrowest width, 2, is used.
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }
            } else if (symbol == 70) { // ITF
                if (data.length() > 28) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // ITF data must have an even length of at most 28 characters.
                if ((data.length() % 2) != 0) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }

                // This uses the same selection over the plain data length, with no start or stop
                // added. Ten digits give 183, 284, 366, 512 and 640 dots for widths 2 to 6.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 51.2 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 51.2 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 51.2 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 36.571 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 36.571 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 36.571 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 28.444 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 28.444 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 28.444 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 18.286 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 18.286 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 18.286 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 71) { // Codabar
                if (data.length() > 22) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }

                // This uses the same selection as Code39 over the plain data length, for at most
                // 22 characters.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 73.143 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 73.143 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 73.143 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 56.889 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 56.889 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 56.889 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 36.571 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 36.571 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 36.571 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 23.273 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 23.273 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 23.273 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 72) { // Code93
                if (data.length() > 22) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                long diff = 9999;
                // As with Code39, two characters are added for start and stop; data is limited to
                // 22 characters.
                int len = data.length() + 2;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 34.133 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 34.133 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 34.133 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 21.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 21.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 21.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }
            } else if (symbol == 73) { // Code128
                int addendum = 0;

                // When no Code128A marker is present, the literal "{A" is prepended. data changes
                // before the length byte n is taken from it below, so n includes those two
                // characters.
                if (data.indexOf(jposSettings.Code128A, 0) == -1) {
                    data = "{A" + data;
                    addendum++;
                }

                int g = 0;
                while (g < data.length()) {
                    g = data.indexOf(jposSettings.Code128A, g);
                    if (g == -1) {
                        break;
                    }
                    g += 2;
                    addendum++;

                }

                g = 0;
                while (g < data.length()) {
                    g = data.indexOf(jposSettings.Code128B, g);
                    if (g == -1) {
                        break;
                    }
                    g += 2;
                    addendum++;

                }

                // len includes the "{A" prefix and every marker already in data.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 128 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 128)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 128;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 42.667 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 42.667 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 42.667 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 25.6 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 25.6 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 25.6 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 74) { // Code128Parsed
                int addendum = 0;

                // Without a Code128C marker the literal "{C" is put in front, so the marker counts
                // in both the length byte and the packed output.
                if (data.indexOf(jposSettings.Code128C, 0) == -1) {
                    data = "{C" + data;
                    addendum++;
                    CTypeHit = true;

                }
                else
                    System.out.println(data);

                // This is the width estimate for the packed form: one symbol character per digit
                // pair, minus one for the marker. For example, "{C123456" gives 8 / 2 - 1 = 3.
                int len = data.length() / 2 - 1;

                long diff = 9999;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 128 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 128)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 128;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 42.667 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 42.667 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 42.667 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 25.6 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 25.6 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 25.6 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }

                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            }

            // Height from the map mode unit to printer dots, plus one dot
            if (getMapMode() == PTR_MM_DOTS) {

                // One dot is added after conversion. For example, 10 mm given in metric (1000)
                // gives 70.9, rounded to 71, plus one, for 72 dots.
                Dot_Height = height + 1;
            }
            else if (getMapMode() == PTR_MM_TWIPS) {

                Dot_Height = (long) (height / 1440.0 * 25.4 / 0.141 + 0.5) + 1;
            } else if (getMapMode() == PTR_MM_ENGLISH) {

                Dot_Height = (long) (height * 0.0254 / 0.141 + 0.5) + 1;
            } else if (getMapMode() == PTR_MM_METRIC) {

                Dot_Height = (long) (height * 0.01 / 0.141 + 0.5) + 1;
            }

            // GS h takes a single byte, so the height is capped at 255 dots.
            if (Dot_Height > 255)
                Dot_Height = 255;
            newHeigtht = (int) Dot_Height;

            // Set based alignment
            switch (alignment) {
            case PTR_BC_RIGHT:

                align = 50;
                break;
            case PTR_BC_CENTER:

                align = 49;
                break;
            case PTR_BC_LEFT:

                align = 48;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            // Set Based textposition
            switch (textPosition) {
            case PTR_BC_TEXT_BELOW:

                textPos = 50;
                break;
            case PTR_BC_TEXT_ABOVE:

                textPos = 49;
                break;
            case PTR_BC_TEXT_NONE:

                textPos = 48;
                break;

            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            int nWidthToSend = 0;
            if (nWidthToSend < 0) {
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            // byteBuffer is rebuilt for each 1D call. Ahead of the data, the commands go in this
            // order: module width, height, text position, alignment, then GS k m n.
            byteBuffer = new ByteBuffer(16);

            // set width - GS w n
            byte[] print_data1 = { 29, 119, (byte) newWidth };
            byteBuffer.addData(print_data1);

            // set height - GS h n
            byte[] print_data2 = { 29, 104, (byte) newHeigtht };
            byteBuffer.addData(print_data2);

            // set text position - GS H n
            byte[] print_data3 = { 29, 72, textPos };
            byteBuffer.addData(print_data3);

            // set alignment - ESC a n
            byte[] print_data4 = { 27, 97, align };
            byteBuffer.addData(print_data4);

            // print bar code - GS k m n
            if (symbol == 74 && Code128Parsed == 1) {
                // The packed form is sent with m = 73, not 74, and n counts packed characters.
                // "{C123456" has 8 characters, and 8 / 2 + 1 = 5: the two marker bytes plus three
                // digit pairs.
                byte[] print_data5 = { 29, 107, 73, (byte) (data.length() / 2 + 1) };
                byteBuffer.addData(print_data5);
            } else {
                byte[] print_data5 = { 29, 107, symbol, (byte) data.length() };
                byteBuffer.addData(print_data5);
            }

            byte[] realbyteData = byteBuffer.getData();

            // NUL bytes of the command are sent as the character '0'
            String realOut = "";
            for (int i = 0; i < realbyteData.length; i++) {
                if ((char) realbyteData[i] == '\0') {
                    realOut += '0';
                } else {
                    realOut += (char) (realbyteData[i] & 0xff);
                }
            }

            // Only the packed form is re-encoded here; other symbologies append data as it stands.
            if (symbol == 74 && Code128Parsed == 1) {
                try {
                    // Character set 998 selects Cp1252; any other value uses deviceClass.getCP().
                    // An encoding name the JVM does not know surfaces as JPOS_E_NOSERVICE.
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        DataHex = data.getBytes("Cp1252");
                    } else {
                        DataHex = data.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
                // code set markers "{x" are kept, each digit pair is packed into one character, so
                // an odd length leaves a digit without its pair
                if (DataHex.length % 2 != 0) {
                    throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BarCode"));
                }
                for (int j = 0; j < DataHex.length; j += 2) {
                    if (DataHex[j] == '{') {
                        realOut += (char) DataHex[j];
                        realOut += (char) DataHex[j + 1];
                    } else {
                        // Each pair of ASCII digits becomes one character with a value from 0 to
                        // 99. For example, "{C123456" yields "{C" followed by the characters 12,
                        // 34 and 56. Only '0' to '9' give values in that range.
                        int digitPair = (DataHex[j] - '0') * 10 + (DataHex[j + 1] - '0');
                        realOut += (char) digitPair;
                    }
                }
            } else {

                realOut += data;
            }

            byte[] barCodeData = null;

            // inputDatasize is a character count, but writeData takes it as the byte count. The
            // encoding chosen below must therefore give exactly one byte per character for the
            // whole payload to go out.
            inputDatasize = realOut.length();

            // In a transaction nothing is written. The command and data are queued as one byte
            // array in vTransactionVector, no output ID is used, and the method returns.
            if (nTransactionStatus == PTR_TP_TRANSACTION) {

                try {
                    InString = realOut;
                    barCodeData = commandThenText(InString, realbyteData.length);

                    vTransactionVector.add(barCodeData);
                    return;
                } catch (Exception e) {

                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                }

            } else {

                // This branch and the synchronous one both write at once and then pass the next
                // output ID to eventControl.setOutputCompleteEventQueue. The ID is incremented
                // only after writeData reports a nonzero length.
                if (asyncMode) {
                    try {

                        // If any of the low four bits of PrinterStatus is set, the print is
                        // refused. The JPOS_E_ILLEGAL thrown here is caught by the catch below and
                        // reaches the caller as JPOS_E_NOSERVICE, with the original as its cause.
                        if ((jposSettings.PrinterStatus & 0xf) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        }

                        if (ExitThis == false) {

                            // write data to device
                            barCodeData = commandThenText(realOut, realbyteData.length);

                            sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);

                            jposSettings.incrementOutputID();

                            eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }

                } else {

                    try {
                        if ((jposSettings.PrinterStatus & 0xf) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        }

                        if (ExitThis == false) {

                            // write data to device
                            barCodeData = commandThenText(realOut, realbyteData.length);

                            sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);

                            jposSettings.incrementOutputID();
                            eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }

                }

            }
        } else // 2D symbol
        {

            String realOut = "";

            TotalSize = 0L;

            byte[] print_data1 = new byte[3];
            byte[] print_data2 = new byte[8];
            byte[] print_data3 = new byte[8];
            byte[] print_data4 = new byte[8];
            byte[] print_data5 = new byte[8];
            byte[] print_data6 = new byte[8];

            // The 2D path checks alignment but never looks at textPosition. Height and width are
            // sent as given, without conversion to dots.
            switch (alignment) {
            case PTR_BC_RIGHT:
                align = 50;
                break;
            case PTR_BC_CENTER:
                align = 49;
                break;
            case PTR_BC_LEFT:
                align = 48;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            switch (symbol) {
            case 80:
            {

                // The GS ( k length counts the three bytes 48, 80 and 48 plus the data. For
                // example, 300 data bytes give 303, sent as pL = 47 and pH = 1.
                long Length = encodedLength(data) + 3;

                TotalSize = 27;

                // alignment - ESC a n
                print_data1[0] = 27;
                print_data1[1] = 97;
                print_data1[2] = align;
                // GS ( k commands
                print_data2[0] = 29;
                print_data2[1] = 40;
                print_data2[2] = 107;
                print_data2[3] = 3;
                print_data2[4] = 0;
                print_data2[5] = 48;
                print_data2[6] = 65;
                // Only the low byte of height and of width is sent, so both must stay within 0 to
                // 255.
                print_data2[7] = (byte) height;
                print_data3[0] = 29;
                print_data3[1] = 40;
                print_data3[2] = 107;
                print_data3[3] = 3;
                print_data3[4] = 0;
                print_data3[5] = 48;
                print_data3[6] = 67;
                print_data3[7] = (byte) width;
                print_data4[0] = 29;
                print_data4[1] = 40;
                print_data4[2] = 107;
                print_data4[3] = 3;
                print_data4[4] = 0;
                print_data4[5] = 48;
                print_data4[6] = 68;
                print_data4[7] = 2;
                // store data; length low and high byte
                print_data5[0] = 29;
                print_data5[1] = 40;
                print_data5[2] = 107;
                print_data5[3] = (byte) (Length % 256);
                print_data5[4] = (byte) (Length / 256);
                print_data5[5] = 48;
                print_data5[6] = 80;
                print_data5[7] = 48;
                // print stored data
                print_data6[0] = 29;
                print_data6[1] = 40;
                print_data6[2] = 107;
                print_data6[3] = 3;
                print_data6[4] = 0;
                print_data6[5] = 48;
                print_data6[6] = 81;
                print_data6[7] = 48;

                // In a transaction, the setup commands are queued here and the data and print
                // command are added below, so the queue keeps the order setup, store, print.
                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        vTransactionVector.add(print_data1);
                        vTransactionVector.add(print_data2);
                        vTransactionVector.add(print_data3);
                        vTransactionVector.add(print_data4);
                        vTransactionVector.add(print_data5);

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {
                    if (asyncMode) {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            // The setup commands are written before the data and print command
                            // below, and no output ID is used for them.
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data4, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data4, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    }
                }

                // The data is sent unchanged, all of its encoded bytes, and is followed by
                // print_data6, which prints the stored symbol.
                realOut = data;

                byte[] barCodeData = null;

                inputDatasize = realOut.length();

                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        InString = realOut;

                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                            barCodeData = InString.getBytes("Cp1252");
                        } else {
                            barCodeData = InString.getBytes(deviceClass.getCP());
                        }

                        // The stored data and the print command go after the setup arrays queued
                        // above, and nothing is written until the transaction is sent.
                        vTransactionVector.add(barCodeData);
                        vTransactionVector.add(print_data6);

                        return;

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {

                    if (asyncMode) {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {

                                // write data to device
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                // The print command follows the stored data. The output ID is
                                // incremented once per symbol, after both writes.
                                sendlen = jNativeCommonPort.writeData(barCodeData, barCodeData.length, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                        }

                    } else {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {
                                // write data to device
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, barCodeData.length, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }

                    }
                }

                break;
            }
            case 82:
            {

                // The same length rule applies: the data plus 3 bytes for 49, 80 and 48.
                long Length = encodedLength(data) + 3;

                TotalSize = 27;

                byteBuffer = new ByteBuffer(27);

                // alignment - ESC a n
                print_data1[0] = 27;
                print_data1[1] = 97;
                print_data1[2] = align;
                // GS ( k commands
                print_data2[0] = 29;
                print_data2[1] = 40;
                print_data2[2] = 107;
                print_data2[3] = 3;
                print_data2[4] = 0;
                print_data2[5] = 49;
                print_data2[6] = 69;
                // height is sent offset by 48, so a height of 1 becomes byte 49.
                print_data2[7] = (byte) (height + 48);
                print_data3[0] = 29;
                print_data3[1] = 40;
                print_data3[2] = 107;
                print_data3[3] = 3;
                print_data3[4] = 0;
                print_data3[5] = 49;
                print_data3[6] = 67;
                print_data3[7] = (byte) width;
                // store data; length low and high byte
                print_data5[0] = 29;
                print_data5[1] = 40;
                print_data5[2] = 107;
                print_data5[3] = (byte) (Length % 256);
                print_data5[4] = (byte) (Length / 256);
                print_data5[5] = 49;
                print_data5[6] = 80;
                print_data5[7] = 48;
                // print stored data
                print_data6[0] = 29;
                print_data6[1] = 40;
                print_data6[2] = 107;
                print_data6[3] = 3;
                print_data6[4] = 0;
                print_data6[5] = 49;
                print_data6[6] = 81;
                print_data6[7] = 48;

                // Only print_data1, 2, 3 and 5 are queued or written for this symbol; print_data4
                // is not used.
                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        vTransactionVector.add(print_data1);
                        vTransactionVector.add(print_data2);
                        vTransactionVector.add(print_data3);
                        vTransactionVector.add(print_data5);

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {
                    if (asyncMode) {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    }
                }

                realOut = data;

                byte[] barCodeData = null;

                inputDatasize = realOut.length();

                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        InString = realOut;

                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                            barCodeData = InString.getBytes("Cp1252");
                        } else {
                            barCodeData = InString.getBytes(deviceClass.getCP());
                        }

                        vTransactionVector.add(barCodeData);
                        vTransactionVector.add(print_data6);

                        return;

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {

                    if (asyncMode) {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {

                                // write data to device
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, barCodeData.length, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                        }

                    } else {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {
                                // write data to device
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, barCodeData.length, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }

                    }
                }

                break;
            }
            default:
                // No command is built for MaxiCode (81).
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
            }
        }

    }

    /**
     * Always returns 1.
     **/
    private int doWidthCalc(int nWidth, int nSymbology, int nDataLen) {
        return 1;
    }

    /**
     * Converts a value given in the current map mode to printer dots.
     * 
     * @param newValue
     *            Value in units of the current map mode.
     * @param dotheightwidth
     *            Size of one dot in millimetres.
     * @return Value after conversion.
     **/
    private int convertByMapMode(int newValue, double dotheightwidth) throws POSPrinterException {
        // If getMapMode fails, the value is treated as already being in dots.
        int newMapMode = PTR_MM_DOTS;

        try {
            newMapMode = getMapMode();
        } catch (JposException exJpos) {
        }
        int newConvertedValue;

        switch (newMapMode) {
            case PTR_MM_DOTS:
                return newValue;
            case PTR_MM_TWIPS:
                // Twips to millimetres is 25.4/1440 per twip; the result is truncated toward zero.
                newConvertedValue = (int) (0.017638888888888888 * newValue / dotheightwidth);
                break;
            case PTR_MM_ENGLISH:
                // Thousandths of an inch become millimetres; with 0.125 mm dots, 1000 gives 203
                // dots.
                newConvertedValue = (int) (((newValue * 0.0254) / dotheightwidth));
                break;
            case PTR_MM_METRIC:
                // Hundredths of a millimetre; with 0.125 mm dots, 1000 (10 mm) gives 80 dots.
                newConvertedValue = (int) (((newValue * 0.01) / dotheightwidth));
                break;
            default:
                // Any map mode other than 1 to 4 is rejected.
                throw new POSPrinterException(0);
        }
        return newConvertedValue;
    }

    /**
     * Validates barcode data for the given symbology.
     * 
     * @param sData: String
     *            Input String value of Barcode to be printed.
     * @param nSymbology
     *            Barcode symbology.
     * @return true for valid data, false otherwise.
     **/
    private boolean checkBarCodeDataValidity(String sData, int nSymbology) throws POSPrinterException {
        // Null and empty data are refused before any symbology check.
        if ((null == sData) || (sData.length() == 0)) {
            return false;
        }
        int dataLen = sData.length();

        switch (nSymbology) {
            case PTR_BCS_UPCA: // UPC-A
            case PTR_BCS_UPCE: // UPC-E
                if ((dataLen < 11) || (dataLen > 12)) {
                    return false;
                }
                return isNumeric(sData);
            case PTR_BCS_JAN8: // JAN8 (EAN 8)
                if ((dataLen < 7) || (dataLen > 8)) {
                    return false;
                }
                return isNumeric(sData);
            case PTR_BCS_JAN13: // JAN13 (EAN 13)
                if ((dataLen < 12) || (dataLen > 13)) {
                    return false;
                }
                return isNumeric(sData);
            case PTR_BCS_ITF:
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }
                // ITF data must have an even number of digits.
                if (((dataLen % 2) == 0) == false) {
                    return false;
                }
                return isNumeric(sData);
            case PTR_BCS_Codabar: // Codabar (NW-7)
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }
                // charac format must be: charset - "ABCD$+-./:" (start with A,B,C,D stops)
                int i;
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    // A digit, A to D or one of $+-./: is accepted at any position.
                    if ((Character.isDigit(c) != true) && ((c != 'A') && (c != 'B') && (c != 'C') && (c != 'D')
                            && (c != '$') && (c != '+') && (c != '-') && (c != '.') && (c != '/') && (c != ':'))) {
                        return false;
                    }
                }
                return true;
            case PTR_BCS_Code39:
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }

                // charset: digits, A-Z, space, $ % + - . / and * as start/stop character
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    // '*' is accepted only as the first or last character.
                    if ((i == 0) || (i == (dataLen - 1))) {
                        if (c == '*') {
                            continue;
                        }
                    }
                    if ((Character.isDigit(c) != true) && ((charUnicode < 65) || (charUnicode > 90)) // charset A-Z
                            && (charUnicode != 32) && ((c != '$') & (c != '%')) && (c != '+') && (c != '-') && (c != '.')
                            && (c != '/')) {
                        return false;
                    }
                }
                return true;
            case PTR_BCS_Code93:
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }

                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    // Only 7-bit characters (0 to 127) are accepted.
                    if ((charUnicode < 0) || (charUnicode > 127)) {
                        return false;
                    }
                }
                return true;
            case PTR_BCS_Code128:
                // Code128 needs at least two characters.
                if ((dataLen < 2) || (dataLen > 255)) {
                    return false;
                }

                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    if ((charUnicode < 0) || (charUnicode > 127)) {
                        return false;
                    }
                }
                return true;
            case PTR_BCS_PDF417:
                // PDF417 has no length limit here and accepts characters up to 255.
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    if ((charUnicode < 0) || (charUnicode > 255)) {
                        return false;
                    }
                }
                return true;
        } // end of switch

        // Unlisted symbologies are reported as invalid.
        return false;
    }

    /**
     * Checks if a string is a valid number for all the characters.
     * 
     * @param str
     *            String to be checked for numerals
     **/
    private boolean isNumeric(String str) {
        // Bytes come from the platform default charset, so a non-ASCII character cannot pass as a
        // digit.
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if ((0x30 <= bytes[i]) && (bytes[i] <= 0x39)) {
            } else {
                return false;
            }
        }
        // An empty string counts as numeric; callers check for empty data first.
        return true;
    }

    public synchronized void printBitmap(int station_, String fileName_, int width_, int alignment_)
            throws JposException {
        int[] barray = null;
        byte align = 0x00;

        int i = 0;
        boolean ExitThis = false;
        int TotalCount = 0;
        String LF = "\n";
        int totalSize = 0;

        int[] widthHeigth = new int[2];
        int heightMok = 0;
        int heightRemain = 0;

        bitImage = new BMP();
        // Log lines are labelled CashDrawer when releaseDevice is 1, and POSPrinter otherwise.
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : start printBitmap:" + fileName_);
            } else {
                print_writer.println(toDay + " POSPrinter : start printBitmap:" + fileName_);
            }
        }
        JaiImage = new SEWOOImage();

        if ((fileName_ == null) || (fileName_.length() == 0)) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "Define The Name Of Bitmap File For printBitmap");
        }

        // Only left, center and right are accepted and are sent as '0', '1' and '2'; PTR_BM_ASIS
        // is refused.
        switch (alignment_) {
            case PTR_BM_ASIS:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            case PTR_BM_LEFT:
                align = 0x30;
                break;
            case PTR_BM_CENTER:
                align = 0x31;
                break;
            case PTR_BM_RIGHT:
                align = 0x32;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : printBitmap:width=" + width_);
            } else {
                print_writer.println(toDay + " POSPrinter : printBitmap:width=" + width_);
            }
        }
        /***********************************************************************************************************************
         * Depends on deviceClass
         ************************************************************************************************************************/

        // The thermal path sends the whole raster in one command, and other devices get 8-dot
        // bands.
        if (jposSettings.getDeviceClassName().equals("Thermal")) {
            try {
                barray = JaiImage.bitmapBigHandling(fileName_, width_, widthHeigth, true, deviceClass.recLineWidth);

                // The height is split into low and high bytes before the loop below turns it into
                // bytes of 8 dots, so the header keeps the height in dots; for example, 600 dots
                // gives heightRemain 88 and heightMok 2 (2*256+88=600).
                heightRemain = (widthHeigth[1] % 256);
                heightMok = (widthHeigth[1] / 256);

                // Width and height are rounded up to whole bytes of 8 dots, so 203 dots becomes 26
                // bytes and 200 dots becomes 25.
                for (i = 0; i < 2; i++) {
                    if (widthHeigth[i] % 8 != 0) {
                        widthHeigth[i] = (widthHeigth[i] / 8) + 1;

                    } else {
                        widthHeigth[i] = widthHeigth[i] / 8;
                    }
                }
            } catch (Exception e) {
                throw new JposException(JPOS_E_ILLEGAL, "Can not read the bitmap file " + fileName_, e);
            }
            byte[] ThermalAlignESC = {0x1B, 0x61, align};
            // The width goes in as one byte after rounding, and the height goes in low byte first.
            byte[] ThermalBitmapFirst = {0x1D, 0x76, 0x30, 0x00, (byte) widthHeigth[0], 0x00, (byte) heightRemain,
                    (byte) heightMok};
            // The raster size is width in bytes times height in dot rows; for example, 48 bytes by
            // 600 rows needs 28800 bytes from barray.
            totalSize = widthHeigth[0] * ((heightMok * 256) + heightRemain);
            byte[] bytearray = new byte[totalSize];

            for (i = 0; i < totalSize; i++) {
                bytearray[i] = (byte) barray[i];
            }
            try {
                // Any non-zero value in the low four bits of PrinterStatus stops the write before
                // anything is sent.
                if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                    ExitThis = true;

                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (ExitThis != true) {

                    jNativeCommonPort.writeData(ThermalAlignESC, ThermalAlignESC.length, 10);
                    jNativeCommonPort.writeData(ThermalBitmapFirst, ThermalBitmapFirst.length, 10);
                    jNativeCommonPort.writeData(bytearray, bytearray.length, 10);

                }
            } catch (Exception e) {
                // Every failure in this block, including the status refusal above, reaches the
                // caller as JPOS_E_NOSERVICE.
                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
            }

        } else {

            byte[] lfoutput = new byte[1];
            // A single parsed line feed ends each band printed in the loop below.
            parseData.parseprocessData(LF, lfoutput, 1);

            try {
                barray = bitImage.bitmapHandling(fileName_, widthHeigth, false);
                for (i = 0; i < 2; i++) {

                    if (widthHeigth[i] % 8 != 0) {
                        widthHeigth[i] = (widthHeigth[i] / 8) + 1;

                    } else {
                        widthHeigth[i] = widthHeigth[i] / 8;
                    }

                }

            } catch (Exception e) {
                throw new JposException(JPOS_E_ILLEGAL, "Can not read the bitmap file " + fileName_, e);
            }
            byte[] bytearray = new byte[barray.length];

            for (i = 0; i < barray.length; i++) {
                bytearray[i] = (byte) barray[i];
            }
            // Back in dots, now a multiple of 8, so numV below equals the height in bytes.
            int DotWidth = widthHeigth[0] * 8;
            int DotHeight = widthHeigth[1] * 8;
            int numV;
            byte[] BandArray = new byte[DotWidth];
            if (DotHeight < 8) {
                numV = 1;
            } else {
                numV = DotHeight / 8;
                if ((DotHeight % 8) != 0) {
                    numV += 1;
                }
            }
            // Width goes out as a low byte plus this high byte; for example, 320 dots sends 64 and
            // 1 (64+256=320).
            int v = DotWidth / 256;

            byte[] DotAlignESC = {0x1B, 0x61, align};
            // Line spacing is changed so bands print without gaps, and it is set back to 24 after
            // the last band.
            byte[] DotLineSpacingESC = {0x1B, 0x33, 0x10};
            byte[] DotLineOriginal = {0x1B, 0x33, 24};
            byte[] DotBitmapFirst = {0x1B, 0x2A, 1, (byte) DotWidth, (byte) v};

            try {
                if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                    ExitThis = true;

                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (ExitThis != true) {
                    TotalCount = 0;
                    jNativeCommonPort.writeData(DotAlignESC, DotAlignESC.length, 10);
                    jNativeCommonPort.writeData(DotLineSpacingESC, DotLineSpacingESC.length, 10);

                    // Each band is a header, DotWidth bytes of image data, then a line feed;
                    // bytearray must hold at least numV*DotWidth bytes.
                    for (int k = 0; k < numV; k++) {
                        jNativeCommonPort.writeData(DotBitmapFirst, 5, 10);
                        System.arraycopy(bytearray, TotalCount, BandArray, 0, DotWidth);
                        jNativeCommonPort.writeData(BandArray, DotWidth, 10);
                        jNativeCommonPort.writeData(lfoutput, 1, 10);
                        TotalCount += DotWidth;
                    }
                    jNativeCommonPort.writeData(DotLineOriginal, DotLineOriginal.length, 10);
                }
            } catch (Exception e) {
                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
            }
        }
    }

    public synchronized void printImmediate(int station_, String data_) throws JposException {
        boolean ExitThis = false;

        inputDatasize = data_.length();
        // The output buffer holds one byte per input character.
        parseOutput = new byte[data_.length()];

        parseData.parseprocessData(data_, parseOutput, inputDatasize);

        for (int j = 0; j < parseOutput.length; j++) {
            System.out.print(parseOutput[j]);
        }
        try {

            // A non-zero low nibble of PrinterStatus blocks the write, and the refusal reaches the
            // caller as JPOS_E_NOSERVICE.
            if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                ExitThis = true;
                throw new JposException(JPOS_E_ILLEGAL);
            }
            if (!ExitThis) {
                jNativeCommonPort.writeData(parseOutput, parseOutput.length, 10);
                // The ID is incremented before it is read, so the queued OutputCompleteEvent
                // carries the new ID.
                jposSettings.incrementOutputID();
                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
            }

        } catch (Exception e) {
            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
        }

    }

	/**
	 * Builds the bytes for one barcode. Linear codes get a setup sequence followed by the print
	 * command and data. Symbols 'P' and 'R' get a two-dimensional store-then-print sequence.
	 * Throws JPOS_E_ILLEGAL on a bad symbology, length, alignment or text position.
	 */
	private byte[] makeBarcodeCommand(String data_, int symbology_, int height_, int width_,
			int alignment_, int textPosition_) throws JposException {

		int newHeigtht = 0;
		int newWidth = 0;
		byte textPos = 0;
		byte align = 0;
		byte symbol = 0;

		long Dot_Width = 0;
		long Dot_Height = 0;
		int barcodeWidth = 2;
		boolean Hit = false;

		int Code128Parsed = 0;

		String InitStr = null;
		long TotalSize = 0;
		long result = -1;
		String ssymbology_ = String.valueOf(symbology_);
		String sheight_ = String.valueOf(height_);
		String swidth_ = String.valueOf(width_);
		String salignment_ = String.valueOf(alignment_);
		String stextPosition_ = String.valueOf(textPosition_);

		ByteBuffer totalCmdBuffer = new ByteBuffer(1024);

		if (jposSettings.FILE_LOG_SAVE == 1) {
			print_writer.println("POSPrinter : printBarCode=" + data_);
			print_writer.println("POSPrinter : symbology_=" + ssymbology_);
			print_writer.println("POSPrinter : height_=" + sheight_);
			print_writer.println("POSPrinter : width_=" + swidth_);
			print_writer.println("POSPrinter : alignment_=" + salignment_);
			print_writer.println("POSPrinter : textPosition_=" + stextPosition_);
		}

		// This check runs on the caller's raw value, before any map mode conversion to dots.
		if (width_ > deviceClass.recLineWidth) {
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
		}

		switch (symbology_) {
		case PTR_BCS_UPCA:
			symbol = 'A';
			break;
		case PTR_BCS_UPCE:
			symbol = 'B';
			break;
		case PTR_BCS_EAN8:
			symbol = 'D';
			break;
		case PTR_BCS_EAN13:
			symbol = 'C';
			break;
		case PTR_BCS_TF:
		case PTR_BCS_UPCA_S:
		case PTR_BCS_UPCE_S:
		case PTR_BCS_UPCD1:
		case PTR_BCS_UPCD2:
		case PTR_BCS_UPCD3:
		case PTR_BCS_UPCD4:
		case PTR_BCS_UPCD5:
		case PTR_BCS_EAN8_S:
		case PTR_BCS_EAN13_S:
		case PTR_BCS_EAN128:
		case PTR_BCS_OCRA:
		case PTR_BCS_OCRB:
		case PTR_BCS_OTHER:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("NotSupported"));
		case PTR_BCS_ITF:
			symbol = 'F';
			break;
		case PTR_BCS_Codabar:
			symbol = 'G';
			break;
		case PTR_BCS_Code39:
			symbol = 'E';
			break;
		case PTR_BCS_Code93:
			symbol = 'H';
			break;
		case PTR_BCS_Code128:
			symbol = 'I'; // 0x49
			Code128Parsed = 0;
			break;
		case PTR_BCS_RSS14:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("NotSupported"));
		case PTR_BCS_RSS_EXPANDED:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("NotSupported"));
		case PTR_BCS_PDF417:
			symbol = 'P';
			break;
		case PTR_BCS_MAXICODE:
			symbol = 'Q';
			break;
		case PTR_BCS_DATAMATRIX:
			symbol = 'R';
			break;
		// BARCODE_PARSERED_DISABLE is 0, so this always takes the parsed Code128 path: symbol 'J'
		// with Code128Parsed set to 1.
		case PTR_BCS_Code128_Parsed:
			symbol = (JposSettings.BARCODE_PARSERED_DISABLE == 1 ? (byte) 'I' : (byte) 'J');
			Code128Parsed = (JposSettings.BARCODE_PARSERED_DISABLE == 1 ? 0 : 1);
			break;
		default:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("BadParameter"));
		}

		// Convert the requested width into printer dots
		if (getMapMode() == POSPrinterConst.PTR_MM_DOTS) {
			Dot_Width = width_;
		} else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS) {
			// 1440 twips make one inch, or 25.4 mm, which at 0.141 mm per dot is 180.14 dots.
			// Adding 0.5 rounds it to 180.
			Dot_Width = (long) (((double) width_ / 1440) * 25.4 / 0.141 + 0.5);
		} else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH) {
			// Units are thousandths of an inch, so 1000 becomes 25.4 mm / 0.141, which rounds to
			// 180 dots.
			Dot_Width = (long) (width_ * 0.0254 / 0.141 + 0.5);
		} else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC) {
			// Units are hundredths of a millimetre, so 1000 (10 mm) becomes 70.92 dots, which
			// rounds to 71.
			Dot_Width = (long) (width_ * 0.01 / 0.141 + 0.5);
		}

		// Symbols 'P'..'R' are two-dimensional codes, everything else is linear
		if (!(symbol > (byte) 'O' && symbol < (byte) 'S')) {
			// Eleven or twelve characters are accepted. Anything else is rejected before any
			// command is built.
			if (symbol == 'A') { // if UPCA
				if (data_.length() > 12 || data_.length() < 11) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The thresholds step by 95 dots, so a Dot_Width of 300 selects module width 3.
				if (Dot_Width < 285) {
					barcodeWidth = 2;
				} else if (Dot_Width < 380) {
					barcodeWidth = 3;
				} else if (Dot_Width < 475) {
					barcodeWidth = 4;
				} else {
					barcodeWidth = 5; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'B') // UPCE
			{
				// UPC-E data is rejected unless it starts with "0".
				if (data_.startsWith("0") == false) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (data_.length() > 12 || data_.length() < 11) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (Dot_Width <= 66) {
					barcodeWidth = 2;
				} else if (Dot_Width <= 66 + (44 * 2)) {
					barcodeWidth = 3;
				} else if (Dot_Width <= 205) {
					barcodeWidth = 4;
				} else if (Dot_Width <= 256) {
					barcodeWidth = 5;
				} else {
					barcodeWidth = 6; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'C') // EAN13
			{
				if (data_.length() > 13 || data_.length() < 12) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (Dot_Width < 285) {
					barcodeWidth = 2;
				} else if (Dot_Width < 380) {
					barcodeWidth = 3;
				} else if (Dot_Width < 475) {
					barcodeWidth = 4;
				} else {
					barcodeWidth = 5; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'D') { // EAN8

				if (data_.length() > 8 || data_.length() < 7) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The thresholds are 201, 268, 335 and 402 dots, stepping by 67. A Dot_Width of
				// 300 selects 4.
				if (Dot_Width < (67 + 61 + 73)) {
					barcodeWidth = 2;
				} else if (Dot_Width < (67 * 2) + (61 + 73)) {
					barcodeWidth = 3;
				} else if (Dot_Width < (67 * 3) + (61 + 73)) {
					barcodeWidth = 4;
				} else if (Dot_Width < (67 * 4) + (61 + 73)) {
					barcodeWidth = 5;
				} else {
					barcodeWidth = 6;
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'E') { // Code39
				if (data_.length() > 15) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The estimate uses two more than the data length. For "12345" and 512 dots, width
				// 2 needs 211, 3 needs 326 and 4 needs 448. Width 5 would need 597, so 4 is chosen
				// with 64 dots to spare.
				int nCode128Len = data_.length() + 2;
				long lMaxDiff = 9999;

				// pick the module width whose barcode fits closest to the requested width
				for (int i = 2; i <= 6; i++) {
					// Each width is taken only when its estimate fits and leaves less room than
					// the best so far. Because the estimates grow with the width, the widest
					// fitting one wins. If none fits, the width falls back to 2.
					if ((i == 6) && (int) (nCode128Len * 102.4 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 102.4 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 102.4 + 0.5);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 30.118 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 30.118 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 30.118 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'F') { // ITF
				if (data_.length() > 28) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// Characters are encoded in pairs, so an odd length is rejected.
				if (data_.length() % 2 != 0) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				int nCode128Len = data_.length();
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 51.2 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 51.2 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 51.2 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 36.571 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 36.571 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 36.571 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 28.444 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 28.444 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 28.444 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 18.286 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 18.286 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 18.286 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'G') { // Codabar
				if (data_.length() > 22) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				int nCode128Len = data_.length();
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && (int) (nCode128Len * 73.143 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 73.143 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 73.143 + 0.5);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 56.889 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 56.889 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 56.889 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 36.571 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 36.571 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 36.571 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 23.273 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 23.273 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 23.273 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'H') { // Code93
				if (data_.length() > 22) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The estimate uses two more than the data length, as for Code39.
				int nCode128Len = data_.length() + 2;
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 5) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 34.133 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 34.133 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 34.133 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 21.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 21.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 21.333 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'I') { // Code128
				int nCode128Len = 0;
				String szCode128 = data_;
				String szCode128A = jposSettings.Code128A;
				String szCode128B = jposSettings.Code128B;

				int position = szCode128.indexOf(szCode128A, 0);

				if (position == -1) // Not Included Code Type Data
				{
					// The literal "{A" prefix becomes part of data_. It is therefore counted in
					// the estimate below and in the length byte sent to the printer.
					szCode128 = "{A" + szCode128;
					data_ = szCode128;
					nCode128Len = nCode128Len + 1;
				}

				position = 0;
				// count the code set selectors in the data
				while (position < szCode128.length()) {
					position = szCode128.indexOf(szCode128A, position);

					if (position == -1) {
						break;
					}

					position = position + 2;
					nCode128Len = nCode128Len + 1;
				}

				position = 0;

				while (position < szCode128.length()) {
					position = szCode128.indexOf(szCode128B, position);

					if (position == -1) {
						break;
					}

					position = position + 2;
					nCode128Len = nCode128Len + 1;
				}

				nCode128Len = szCode128.length();

				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					// The estimate uses the full string length, including any code set selectors.
					if ((i == 6) && nCode128Len * 128 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 128) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 128;
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (nCode128Len * 64) <= Dot_Width
							&& lMaxDiff > (Dot_Width - nCode128Len * 64)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 42.667 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 42.667 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 42.667 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 25.6 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 25.6 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 25.6 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'J') { // parsed Code128
				int nCode128Len = 0;
				String szCode128 = data_;
				String szCode128C = jposSettings.Code128C;
				boolean CTypeHit = false;

				int position = szCode128.indexOf(szCode128C, 0);

				if (position == -1) // Not Included Code Type Data
				{
					// Data without the Code128C selector gets "{C" prepended. That prefix is then
					// sent as one pair below.
					szCode128 = "{C" + szCode128;
					data_ = szCode128;
					nCode128Len = nCode128Len + 1;
					CTypeHit = true;
				}

				// Each pair is one symbol value, minus one for the selector. "{C123456" has length
				// 8, giving 3.
				nCode128Len = (szCode128.length() / 2) - 1;
				long lMaxDiff = 9999;
				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && nCode128Len * 128 <= Dot_Width
							&& lMaxDiff > (Dot_Width - (nCode128Len * 128))) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (nCode128Len * 128);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (nCode128Len * 64) <= Dot_Width
							&& lMaxDiff > (Dot_Width - nCode128Len * 64)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 42.667 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 42.667 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 42.667 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 25.6 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 25.6 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 25.6 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} // end of 128

			if (getMapMode() == POSPrinterConst.PTR_MM_DOTS) {
				Dot_Height = height_;
				// One dot is added after conversion in every map mode.
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS) {
				Dot_Height = (long) (((double) height_ / 1440) * 25.4 / 0.141 + 0.5);
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH) {
				Dot_Height = (long) (height_ * 0.0254 / 0.141 + 0.5);
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC) {
				Dot_Height = (long) (height_ * 0.01 / 0.141 + 0.5);
				Dot_Height++;
			}

			// The height travels as a single command byte, so it is capped at 255.
			if (Dot_Height > 255) {
				Dot_Height = 255;
			}

			newHeigtht = (int) Dot_Height;

			// Alignment goes to the printer as the ASCII digit '0', '1' or '2'.
			switch (alignment_) {
			case jpos.POSPrinterConst.PTR_BC_LEFT:
				align = '0';
				break;
			case jpos.POSPrinterConst.PTR_BC_CENTER:
				align = '1';
				break;
			case jpos.POSPrinterConst.PTR_BC_RIGHT:
				align = '2';
				break;

			default:
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			switch (textPosition_) {
			case jpos.POSPrinterConst.PTR_BC_TEXT_ABOVE:
				// Text position is sent as '1' for above, '2' for below and '0' for none.
				textPos = (char) 49;
				break;
			case jpos.POSPrinterConst.PTR_BC_TEXT_BELOW:
				textPos = (char) 50;
				break;
			case jpos.POSPrinterConst.PTR_BC_TEXT_NONE:
				textPos = (char) 48;
				break;
			default:
				System.out.println(textPosition_);
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			int nWidthToSend = 0;

			if (nWidthToSend < 0) {
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			byteBuffer = new ByteBuffer(16);
			// Each setup command is three bytes, with the value in the last byte.
			byte[] barcodeWidESC = { 0x1D, 0x77, (byte) newWidth };
			byteBuffer.addData(barcodeWidESC);

			byte[] barcodeHeiESC = { 0x1D, 104, (byte) newHeigtht };
			byteBuffer.addData(barcodeHeiESC);

			byte[] barcodeTextESC = { 0x1D, 0x48, textPos };
			byteBuffer.addData(barcodeTextESC);

			byte[] barcodeAlignESC = { 0x1B, 0x61, align };
			byteBuffer.addData(barcodeAlignESC);

			if ((symbol == 'J') && (Code128Parsed == 1)) {
				// The length byte counts encoded values, not chars. "{C1234" has 6 chars, which
				// become "{C", 12 and 34, so the byte is 6/2+1 = 4. This holds only while the data
				// carries a single selector.
				byte[] barcodePrint128 = { 0x1D, 0x6B, 73, (byte) ((data_.length() / 2) + 1) };
				byteBuffer.addData(barcodePrint128);
			} else {
				// The length is one byte holding the char count of data_, including any "{A"
				// prefix added above.
				byte[] barcodePrintESC = { 0x1D, 0x6B, symbol, (byte) data_.length() };

				byteBuffer.addData(barcodePrintESC);
			}

			byte[] actualESC = new byte[16];
			actualESC = byteBuffer.getData();
			String str = "";
			// The setup bytes are appended to str as chars. They go out as they are, while the
			// barcode data below is encoded in the character set.
			for (int y = 0; y < actualESC.length; y++) {
				if ((char) actualESC[y] == 0) {
					str = str + '0';
				} else {
					str += (char) (actualESC[y] & 0xff);
				}
			}

			// parsed Code128: each digit pair becomes one value, "{x" code set selectors pass through
			if ((symbol == 'J') && (Code128Parsed == 1)) {
				byte[] DataHex;
				symbol = (byte) (symbol - 1);
				DataHex = new byte[data_.length()]; // Temporary
				try {
					// Character set 998 encodes with Cp1252. Every other set uses the device code
					// page.
					if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
						DataHex = data_.getBytes("Cp1252");
					} else {
						DataHex = data_.getBytes(deviceClass.getCP());
					}
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}

				int j = 0;
				int intv;

				// Input is read two bytes at a time, so the data must have an even length. A '{'
				// pair is copied unchanged as a selector.
				if (DataHex.length % 2 != 0) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BarCode"));
				}
				for (j = 0; j < DataHex.length; j = j + 2) {
					if (DataHex[j] == 0x7B) {
						str = str + (char) DataHex[j];
						str = str + (char) DataHex[j + 1];
					} else {

						// Two ASCII digits become one value: "12" gives (1*10)+2 = 12, sent as
						// char 12.
						intv = ((DataHex[j] - 0x30) * 10) + (DataHex[j + 1] - 0x30);
						str += (char) intv;
					}
				}
			} else {
				str = str + data_;
			}

			inputDatasize = str.length();
			TotalSize = inputDatasize;

			try {
				InitStr = str;
				byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
				MidByteArray = commandThenText(InitStr, actualESC.length);
				// A failed encoding is reported as JPOS_E_NOSERVICE, with the cause attached.
				totalCmdBuffer.addData(MidByteArray);
			} catch (Exception e) {
				throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
						"Can not instantiate device class.", e);
			}
		} else {
			String str = "";
			TotalSize = 0;
			result = -1;
			byte[] barAlignESC = new byte[3];
			byte[] barColumnESC = new byte[8];
			byte[] barCellWidthESC = new byte[8];
			byte[] barSetSaveESC = new byte[8];
			byte[] barSetPrintESC = new byte[8];
			byte[] barCellHeightESC = new byte[8];

			// Two-dimensional symbols use the same alignment mapping, sent as its own command
			// before the symbol setup.
			switch (alignment_) {
			case jpos.POSPrinterConst.PTR_BC_LEFT:
				align = '0';
				break;
			case jpos.POSPrinterConst.PTR_BC_CENTER:
				align = '1';
				break;
			case jpos.POSPrinterConst.PTR_BC_RIGHT:
				align = '2';
				break;
			default:
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			switch (symbol) {
			case 'P':
				long len;

				// The store command's length field counts the data plus the three fixed bytes that
				// follow it.
				len = encodedLength(data_) + 3;

				TotalSize = 27;
				barAlignESC[0] = 0x1B;
				barAlignESC[1] = 0x61;
				barAlignESC[2] = align;
				totalCmdBuffer.addData(barAlignESC);

				barColumnESC[0] = 29;
				barColumnESC[1] = 0x28;
				barColumnESC[2] = 0x6B;
				barColumnESC[3] = 0x03;
				barColumnESC[4] = 0;
				barColumnESC[5] = 0x30;
				barColumnESC[6] = 0x41;
				// For this symbol height_ and width_ are sent unconverted, one byte each, whatever
				// the map mode.
				barColumnESC[7] = (byte) height_;
				totalCmdBuffer.addData(barColumnESC);

				barCellWidthESC[0] = 29;
				barCellWidthESC[1] = (byte) 0x28;
				barCellWidthESC[2] = 0x6b;
				barCellWidthESC[3] = 0x03;
				barCellWidthESC[4] = 0;
				barCellWidthESC[5] = 0x30;
				barCellWidthESC[6] = 0x43;
				barCellWidthESC[7] = (byte) width_;
				totalCmdBuffer.addData(barCellWidthESC);

				barCellHeightESC[0] = 29;
				barCellHeightESC[1] = (byte) 0x28;
				barCellHeightESC[2] = 0x6b;
				barCellHeightESC[3] = 0x03;
				barCellHeightESC[4] = 0;
				barCellHeightESC[5] = (byte) 0x30;
				barCellHeightESC[6] = (byte) 0x44;
				barCellHeightESC[7] = (byte) 0x02;
				totalCmdBuffer.addData(barCellHeightESC);

				barSetSaveESC[0] = 29;
				barSetSaveESC[1] = (byte) 0x28;
				barSetSaveESC[2] = 0x6b;

				// The length is split low byte first. 300 data bytes give 303, sent as 47 then 1.
				barSetSaveESC[3] = (byte) (len % 256);
				barSetSaveESC[4] = (byte) (len / 256);

				barSetSaveESC[5] = 0x30;
				barSetSaveESC[6] = 0x50;
				barSetSaveESC[7] = 0x30;

				totalCmdBuffer.addData(barSetSaveESC);

				barSetPrintESC[0] = 29;
				barSetPrintESC[1] = (byte) 0x28;
				barSetPrintESC[2] = 0x6b;
				barSetPrintESC[3] = 0x03;
				barSetPrintESC[4] = 0x00;
				barSetPrintESC[5] = 0x30;
				barSetPrintESC[6] = 0x51;
				barSetPrintESC[7] = 0x30;

				str = data_;
				inputDatasize = str.length();
				TotalSize += inputDatasize;

				try {
					InitStr = str;
					byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
					if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
						MidByteArray = InitStr.getBytes("Cp1252");
					} else {
						MidByteArray = InitStr.getBytes(deviceClass.getCP());
					}
					// The data must directly follow the store header, because that header's length
					// counts it. The print command comes only after the data.
					totalCmdBuffer.addData(MidByteArray);
					totalCmdBuffer.addData(barSetPrintESC);
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}

				break;
			case 'R':
				len = encodedLength(data_) + 3;

				TotalSize = 27;
				barAlignESC[0] = 0x1B;
				barAlignESC[1] = 0x61;
				barAlignESC[2] = align;
				totalCmdBuffer.addData(barAlignESC);

				barColumnESC[0] = 29;
				barColumnESC[1] = 0x28;
				barColumnESC[2] = 0x6B;
				barColumnESC[3] = 0x03;
				barColumnESC[4] = 0;
				barColumnESC[5] = 0x31;
				barColumnESC[6] = (byte) 0x45;
				// height_ is offset from '0', so 1 is sent as '1' (0x31).
				barColumnESC[7] = (byte) (48 + height_);
				totalCmdBuffer.addData(barColumnESC);

				barCellWidthESC[0] = 29;
				barCellWidthESC[1] = (byte) 0x28;
				barCellWidthESC[2] = 0x6b;
				barCellWidthESC[3] = 0x03;
				barCellWidthESC[4] = 0;
				barCellWidthESC[5] = 0x31;
				barCellWidthESC[6] = 0x43;
				barCellWidthESC[7] = (byte) width_;
				totalCmdBuffer.addData(barCellWidthESC);

				barSetSaveESC[0] = 29;
				barSetSaveESC[1] = (byte) 0x28;
				barSetSaveESC[2] = 0x6b;

				barSetSaveESC[3] = (byte) (len % 256);
				barSetSaveESC[4] = (byte) (len / 256);

				barSetSaveESC[5] = 0x31;
				barSetSaveESC[6] = 0x50;
				barSetSaveESC[7] = 0x30;

				totalCmdBuffer.addData(barSetSaveESC);

				barSetPrintESC[0] = 29;
				barSetPrintESC[1] = (byte) 0x28;
				barSetPrintESC[2] = 0x6b;
				barSetPrintESC[3] = 0x03;
				barSetPrintESC[4] = 0x00;
				barSetPrintESC[5] = 0x31;
				barSetPrintESC[6] = 0x51;
				barSetPrintESC[7] = 0x30;

				str = data_;
				inputDatasize = str.length();
				TotalSize += inputDatasize;

				try {
					InitStr = str;
					byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
					if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
						MidByteArray = InitStr.getBytes("Cp1252");
					} else {
						MidByteArray = InitStr.getBytes(deviceClass.getCP());
					}
					totalCmdBuffer.addData(MidByteArray);
					totalCmdBuffer.addData(barSetPrintESC);
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}
				break;
			default:
				// No command is built for MaxiCode ('Q').
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("NotSupported"));
			}
		}

		// For linear codes this is the setup sequence, the print command and the data. For 'P' and
		// 'R' it is alignment, setup, store header, data and the print command.
		return totalCmdBuffer.getData();

	}

	/**
	 * Parses an inline barcode string and builds it with makeBarcodeCommand. Characters 2 and 3
	 * must parse as an integer, or NumberFormatException is thrown. That value is otherwise
	 * unused.
	 */
	private byte[] makeInlineBarcodeCommand(String command) throws JposException {

		// Fields: s<symbology> h<height> w<width> a<align> t<text position> d<data> e
		Integer.parseInt(command.substring(2, 4));

		// Split by parts
		int iSymbole = command.indexOf('s');
		// Each marker is found by its first occurrence. So the markers must appear in the order s,
		// h, w, a, t, d, e, and no marker letter may occur earlier in the command.
		int iHeight = command.indexOf('h');
		int iWidth = command.indexOf('w');
		int iAlign = command.indexOf('a');
		int iHuman = command.indexOf('t');
		int iDatas = command.indexOf('d');
		int iEnd = command.indexOf('e');

		// Every field except the data must parse as an int. For "s108h50w400..." the symbology is
		// 108, the height 50 and the width 400.
		int symbology = Integer.parseInt(command.substring(iSymbole + 1, iHeight));
		int height = Integer.parseInt(command.substring(iHeight + 1, iWidth));
		int width = Integer.parseInt(command.substring(iWidth + 1, iAlign));
		int align = Integer.parseInt(command.substring(iAlign + 1, iHuman));
		int textPos = Integer.parseInt(command.substring(iHuman + 1, iDatas));
		// The data runs up to the first 'e' after the start of the command, so it cannot contain
		// an 'e' itself.
		String data = command.substring(iDatas + 1, iEnd);

		return makeBarcodeCommand(data, symbology, height, width, align, textPos);

	}

    /**
     * Sends data_ using the receipt settings RecLineChars and recLineSpacing; station_ is not
     * read. Inside a transaction the method only appends byte chunks to vTransactionVector.
     * Otherwise it writes to jNativeCommonPort and queues an output-complete event under a new
     * OutputID. The method is synchronized, so the chunks or port writes of one call never
     * interleave with those of another call on this service. Encoding and port failures inside the
     * try blocks reach the caller as JPOS_E_NOSERVICE with the cause attached.
     */
    @Override
    public synchronized void printNormal(int station_, String data_) throws JposException {
        // There are four 15-byte start tables, and the one chosen by RecLineChars fills bytes 0-14
        // of startData. The Thermal and Dot tables differ only at bytes 9-10, and Large and Small
        // differ only at byte 8.
        byte ThermalStartDataLarge[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x46, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30};
        byte ThermalStartDataSmall[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x47, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30};
        byte DotStartDataLarge[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x46, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30};
        byte DotStartDataSmall[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x47, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30};
        // These three 6-byte sequences differ only in their last byte. They are queued or written
        // for the 2C, 3C and 4C sequences on a 56-character receipt.
        byte DoubleWidth[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x10};
        byte DoubleHeight[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x01};
        byte Quad[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x11};

        boolean ByPass = false;
        String FontBStr = null;
        String InitialStr = null;
        int sendlen = 0;

        boolean ExitThis = false;
        int iiData = 0;
        int startx = 0;
        // startData is 18 bytes: 15 from the start table picked below, and 3 for the spacing
        // command at offset 15.
        byte[] startData = new byte[18];
        byte[] DoubleWidthData = new byte[6];
        byte[] DoubleHeightData = new byte[6];
        byte[] QuadData = new byte[6];

        // The starting value of 1 matters only for an unknown map mode. Outside the Thermal class
        // it then becomes (long)(1 / 3.333 + 0.5) + 16 = 16.
        double Dot_Spacing = 1;

        // Logging goes to print_writer only when FILE_LOG_SAVE is 1, and data_ is logged as given,
        // escape sequences included.
        if (jposSettings.FILE_LOG_SAVE == 1) {
            print_writer.println("POSPrinter : printNormal=" + data_);
        }

        // Only 33, 40, 42 and 56 pick a start table. Any other RecLineChars leaves bytes 0-14 of
        // startData zero, so only the spacing command carries data.
        switch (this.getRecLineChars()) {
            case 33:
                System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length);
                break;

            case 40:
                System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length);
                break;

            case 42:
                System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length);
                break;

            case 56:
                System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length);
                break;
            default:
                break;
        }


        // Converts recLineSpacing from the current map mode. Twips are divided by 1440 and
        // multiplied by 25.4 (inch to millimetre). English units of 0.001 inch are multiplied by
        // 0.0254 and metric units of 0.01 mm by 0.01. Each result is then divided by 0.141; for
        // example, 100 metric units give 100 * 0.01 / 0.141, about 7.09. Dots mode takes the value
        // as is.
        if (this.getMapMode() == PTR_MM_DOTS) {
            Dot_Spacing = deviceClass.recLineSpacing;
        } else if (this.getMapMode() == PTR_MM_TWIPS) {
            Dot_Spacing = (deviceClass.recLineSpacing / 1440.0 * 25.4) / 0.141;
        } else if (this.getMapMode() == PTR_MM_ENGLISH) {
            Dot_Spacing = (deviceClass.recLineSpacing * 0.0254) / 0.141;
        } else if (this.getMapMode() == PTR_MM_METRIC) {
            Dot_Spacing = (deviceClass.recLineSpacing * 0.01) / 0.141;
        }

        // For the "Thermal" device class the map-mode result above is discarded and the value is
        // recLineSpacing doubled, so 30 gives 60. Other classes divide by 3.333, round half up
        // through the long cast and add 16. In dots, 30 gives (long)(9.0009 + 0.5) + 16 = 25. In
        // metric, 7.09 gives (long)(2.127 + 0.5) + 16 = 18.
        if (jposSettings.getDeviceClassName().equals("Thermal")) {
            Dot_Spacing = deviceClass.recLineSpacing * 2;
        } else {
            Dot_Spacing = ((long) (Dot_Spacing / 3.333 + 0.5) + 16);
        }

        // The value becomes a single byte in SpacingCmd, so it is capped at 255 and a zero is
        // raised to 1. Without the cap the byte cast would wrap, and 300 would be sent as 44.
        if (Dot_Spacing > 255) {
            Dot_Spacing = 255;
        }
        if (Dot_Spacing == 0) {
            Dot_Spacing = 1;
        }


        // The byte cast truncates any fraction toward zero, so 7.09 is sent as 7, and the capped
        // 255 goes out as 0xFF.
        byte SpacingCmd[] = {0x1B, 0x33, (byte) Dot_Spacing};
        // The spacing command always fills bytes 15-17, whichever table was chosen.
        System.arraycopy(SpacingCmd, 0, startData, 15, 3);

        // A null data_ throws NullPointerException here, before any write or change to the
        // transaction queue. inputDatasize and parseOutput count characters, not encoded bytes.
        inputDatasize = data_.length();
        parseOutput = new byte[(data_.length())];

        byte nData;
        byte nEsc = 0;

        byte tmpOutput[] = new byte[data_.length()];

        try {
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(1)=" + deviceClass.getCP());
            }
            // CharacterSet 998 selects Cp1252, and any other value selects the code page from
            // deviceClass.getCP(). An unknown code page name makes getBytes throw, which surfaces
            // as JPOS_E_NOSERVICE before anything is sent. The same rule applies to every later
            // encoding in this method.
            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                tmpOutput = data_.getBytes("Cp1252");
            } else {
                tmpOutput = data_.getBytes(deviceClass.getCP());
            }
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(2)=" + data_);
            }
        } catch (Exception e) {
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(???)=" + data_);
            }
            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
        }

        // Three paths are tried in this order: data holding a bitmap marker, data with no escape
        // marker, and data with escape sequences. A bitmap marker therefore wins even when escape
        // sequences are present too, and in the bitmap path the sequences are sent as plain text
        // without being parsed.
        if (data_.indexOf(jposSettings.SetBitmapStr1) != -1 || data_.indexOf(jposSettings.SetBitmapStr2) != -1) {
            // The marker in the text picks the bitmap: SetBitmapStr1 is slot 0 of the
            // m_Bitmap arrays with m_BitmapData1 and m_BitmapFilename1, SetBitmapStr2 is
            // slot 1 with m_BitmapData2 and m_BitmapFilename2.
            int Slot = data_.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;
            String BitmapStr = Slot == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
            String BitmapFilename = Slot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2;
            byte[] BitmapData = Slot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2;

            if (this.nTransactionStatus != PTR_TP_TRANSACTION) {
                if (this.asyncMode == true) {
                    try {
                        // Any of the low four bits set in PrinterStatus rejects the call before
                        // anything is written. Inside this try the JPOS_E_ILLEGAL is caught below
                        // and rethrown as JPOS_E_NOSERVICE.
                        if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        } else {
                            if (ExitThis == false) {
                                // startData goes out ahead of the text. A write count of 0 is
                                // taken as failure.
                                sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            } else {
                                return;
                            }
                        }
                        // With a bitmap file set, the marker is replaced by alignment and bitmap
                        // command bytes. Without one, the marker is only removed.
                        if (BitmapFilename != null) {
                            // m_BitmapCtrl[Slot] records that the slot's data has been written to
                            // the port. It is set only when writeData returns nonzero, so a failed
                            // write is tried again on the next call, and once it is set later
                            // calls skip the download. The printer holds one downloaded image, so
                            // the other slot's flag is cleared, as setBitmap does.
                            if (jposSettings.m_BitmapCtrl[Slot] == 0) {
                                if (jNativeCommonPort.writeData(BitmapData, jposSettings.m_BitmapDataSize[Slot], 10) != 0) {
                                    jposSettings.m_BitmapCtrl[Slot] = 1;
                                    jposSettings.m_BitmapCtrl[1 - Slot] = 0;
                                }
                            }
                            // The layout is the text before the marker, then 3 alignment bytes,
                            // then 6 bitmap command bytes, then the text after the 4-character
                            // marker; 3 + 6 - 4 gives the +5. Example: 20 characters with the
                            // marker at 10 give bytes 0-9 of text, 10-12 alignment, 13-18 command
                            // and 19-24 for the last 6 characters, 25 in all.
                            byte[] TheImageByteArray = new byte[data_.length() + 5];

                            // NextIndex takes the marker to be 4 characters long.
                            int Index = data_.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            // The array sizes count characters of data_, while this copy uses
                            // getBytes() in the platform default charset. The layout holds only
                            // when every character encodes to exactly one byte.
                            byte[] theByteArray = data_.getBytes();

                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            // An alignment other than left, center or right copies nothing,
                            // leaving three zero bytes at Index.
                            switch (jposSettings.m_BitmapAlignment[Slot]) {
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                            }

                            // Values 0 to 3 pick SetBitmapData, SetBitmapDataWidthDouble,
                            // SetBitmapDataHeightDouble and SetBitmapDataQuad. Any other value
                            // falls back to SetBitmapData.
                            switch (jposSettings.m_BitmapWidth[Slot]) {
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                            }


                            // The text after the 4-character marker lands right after the 9
                            // inserted bytes and fills the array to its end.
                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                        } else {
                            // Without a bitmap file the 4-character marker is cut out and the rest
                            // is sent unchanged. 20 characters with the marker at 10 give 16
                            // bytes: bytes 0-9, then the 6 characters after the marker.
                            byte[] TheImageByteArray = new byte[data_.length() - 4];

                            int Index = data_.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, (ImageLength - NextIndex));

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                        }

                        // OutputID grows only after every write in this path succeeded, and the
                        // event is queued with the new ID. A thrown exception leaves OutputID
                        // unchanged.
                        jposSettings.incrementOutputID();
                        eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                    } catch (Exception e) {
                        // This catch takes every Exception, including the JPOS_E_ILLEGAL thrown
                        // above for a status bit or a zero write count. Callers of the bitmap path
                        // therefore see JPOS_E_NOSERVICE, with the first exception as the cause.
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                } else {
                    // Same steps as the asyncMode branch above: status check, startData, the
                    // optional one-time bitmap download, marker handling, then a new OutputID.
                    try {
                        if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        } else {
                            if (ExitThis == false) {
                                sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            } else {
                                return;
                            }
                        }

                        if (BitmapFilename != null) {
                            if (jposSettings.m_BitmapCtrl[Slot] == 0) {
                                if (jNativeCommonPort.writeData(BitmapData, jposSettings.m_BitmapDataSize[Slot], 10) != 0) {
                                    jposSettings.m_BitmapCtrl[Slot] = 1;
                                    jposSettings.m_BitmapCtrl[1 - Slot] = 0;
                                }
                            }

                            byte[] TheImageByteArray = new byte[data_.length() + 5];

                            int Index = data_.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            switch (jposSettings.m_BitmapAlignment[Slot]) {
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                            }

                            switch (jposSettings.m_BitmapWidth[Slot]) {
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                            }

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        } else {
                            byte[] TheImageByteArray = new byte[data_.length() - 4];

                            int Index = data_.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, (ImageLength - NextIndex));

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        }

                        jposSettings.incrementOutputID();
                        eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }
            } else {
                try {
                    // Inside a transaction the bitmap marker is not expanded. startData and the
                    // whole encoded text, marker included, are appended as two chunks and nothing
                    // is written. startData passes through a String in the default charset and
                    // back through the device code page, so the queued bytes equal startData only
                    // where both charsets map each byte to itself.
                    InitialStr = new String(startData);

                    byte[] MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    // The order in vTransactionVector is the print order: the start sequence
                    // first, then the text.
                    vTransactionVector.add(MidByteArray);
                    vTransactionVector.add(tmpOutput);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            }
        } else if (data_.indexOf(jposSettings.EscCommandStr) == -1) {
            // In a transaction no status check is made, nothing is written and no output-complete
            // event is queued; the two chunks are only appended.
            if (this.nTransactionStatus == PTR_TP_TRANSACTION) {
                try {
                    InitialStr = new String(startData);

                    byte[] MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    vTransactionVector.add(MidByteArray);
                    vTransactionVector.add(tmpOutput);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            } else {
                if (this.asyncMode == true) {
                    // This JPOS_E_ILLEGAL is outside any try, so it reaches the caller unchanged.
                    if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                        ExitThis = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    } else {
                        if (ExitThis == false) {
                            try {
                                // startData and the encoded text go out in two writes. The event
                                // is queued only if neither write throws.
                                jNativeCommonPort.writeData(startData, startData.length, 10);
                                jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        } else {
                            return;
                        }
                    }

                } else {
                    // Same steps as the asyncMode branch: status check, two writes, new OutputID.
                    if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                        ExitThis = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    } else {
                        if (ExitThis == false) {
                            try {
                                jNativeCommonPort.writeData(startData, startData.length, 10);
                                jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        } else {
                            return;
                        }
                    }
                }
            }
        } else {
            // Escape path. A sequence is the marker, then '|', an optional '!', decimal digits, up
            // to two lowercase letters, and an uppercase letter that ends it. Text between
            // sequences is sent or queued line by line. Example, with E for EscCommandStr: "ab" +
            // E + "|bCcd" gives the text "ab", the command built from 'b' and 'C', and then the
            // text "cd".
            int iData = 0;
            int iEsc = 0;
            int nLetter = 0;
            int nNumber = 0;
            int nFlag = 0;
            int seq = 0;
            byte nUpperLetter = 0, nLowerLetter1 = 0, nLowerLetter2 = 0;
            boolean bDisable = false;
            int nSize = 0;
            boolean ending = true;
            int CurIndex, NextIndex;
            int last = 0;
            byte[] PrinterCommand = new byte[5];
            int NextX;

            // Every chunk is appended to vTransactionVector in print order, and nothing reaches
            // the port. The encoded start sequence, MidByteArray, is queued first and again after
            // every line feed.
            if (this.nTransactionStatus == PTR_TP_TRANSACTION) {
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);
                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    vTransactionVector.add(MidByteArray);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
                // CurIndex is at least 0, since this path is entered only when data_ holds
                // EscCommandStr. A value of 0 means no text precedes the first sequence. last
                // stays 0, so any leading text starts at the beginning of data_.
                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        // Splits the text at each 0x0A. Each line is queued with its line feed,
                        // followed by MidByteArray, so every new line begins with the start
                        // sequence again: "ab\ncd" queues "ab\n", then the start bytes, then "cd".
                        // The & 0xff keeps only the low byte, so a character such as U+010A also
                        // counts as a line break.
                        for (; iiData < iiLen; iiData++) {
                            switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);


                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);

                                    vTransactionVector.add(MidByteArray);
                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        // Text after the last line feed, or all of it when there is none, is
                        // queued without a trailing start sequence.
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            vTransactionVector.add(MidByteArray2);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }
                // Each pass handles one span, from the marker at CurIndex up to the next marker.
                // The search starts one past CurIndex so it does not find the current marker
                // again.
                NextX = CurIndex + 1;
                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    // The last pass takes the end of data_ as the span's end and stops the loop.
                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    // Letter, digit, flag and '!' state starts fresh for each sequence, so the
                    // digits of one sequence do not add to the next.
                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    bDisable = false;
                    nSize = 0;
                    // iEsc starts past both the marker and the '|' after it.
                    iEsc = CurIndex + 2;
                    // A marker as the last character of data_ makes charAt(CurIndex + 1) throw
                    // StringIndexOutOfBoundsException, which is not wrapped here. A marker not
                    // followed by '|' is not a sequence: the span from the marker, marker
                    // included, up to the next marker is queued as text, split at line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(CurIndex, NextIndex);

                            byte[] MidByteArray2;

                            int iiLen = MidStr.length();

                            startx = 0;
                            for (; iiData < iiLen; iiData++) {
                                switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        vTransactionVector.add(MidByteArray2);

                                        vTransactionVector.add(MidByteArray);
                                        startx = iiData + 1;
                                        break;
                                }
                            }
                            if (startx != iiLen) {
                                PartStr = MidStr.substring(startx, iiData);


                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                vTransactionVector.add(MidByteArray2);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;
                            // The scan stops only at an uppercase letter. If none comes before the
                            // end of data_, charAt runs past the end and throws
                            // StringIndexOutOfBoundsException, which is not wrapped in this path.
                            // '!' sets bDisable and digits build nNumber in decimal ("12" gives 1,
                            // then 12). The first lowercase letter goes to nLowerLetter1 and any
                            // later one overwrites nLowerLetter2. The uppercase letter ends the
                            // scan with iEsc just past it.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    // On a 56-character receipt a number followed directly by 'C'
                                    // is checked here. 2, 3 and 4 queue DoubleWidth, DoubleHeight
                                    // and Quad and set ByPass, so ParseData is skipped; any other
                                    // number, such as "1C", goes on to ParseData. The test runs
                                    // after each digit, so in "12C" only 12 is checked. The scan
                                    // still goes on to the 'C', which ends the sequence.
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = nNumber >= 2 && nNumber <= 4;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            // Goes to standard output for every sequence on a 56-character
                            // receipt, whatever FILE_LOG_SAVE says.
                            System.out.println("ByPass: " + ByPass);

                            if (ByPass == false) {
                                // ParseData fills PrinterCommand from the collected letters, flag
                                // and number. All five bytes of PrinterCommand are queued below.
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // 'R' starts an inline barcode. The two characters just before the
                                // 'R' must be decimal digits giving the barcode length, or
                                // parseInt throws NumberFormatException; a single digit fails too,
                                // since the '|' then falls inside the substring.
                                // makeInlineBarcodeCommand gets data_ from the 'R' to the end, and
                                // iEsc then skips nLen characters so the barcode data is not also
                                // queued as text. Example, with E standing for EscCommandStr:
                                // E|05RABCDEx reads "05" as 5, consumes ABCDE and resumes text at
                                // "x". The nLen characters must end before the next marker, or the
                                // substring for the trailing text throws.
                                if (nUpperLetter == 'R') {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    vTransactionVector.add(commandBuffer);
                                    iEsc += nLen;
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);
                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        vTransactionVector.add(MidByteArray2);
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            // On other line widths the scan has no 'C' shortcut, so every sequence
                            // goes through ParseData.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                vTransactionVector.add(commandBuffer);
                                iEsc += nLen;
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);
                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }

                        // Text after the sequence, or after the skipped barcode data, up to the
                        // next marker is queued split at line feeds. Nothing is queued when the
                        // sequence runs right up to the next marker.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);
                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            vTransactionVector.add(MidByteArray2);

                                            vTransactionVector.add(MidByteArray);
                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }
                    // The next pass starts at the marker that ended this span.
                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }
            } else if (this.asyncMode == true) {
                // asyncMode outside a transaction does the same parse as the transaction path, but
                // each chunk is written to the port as soon as it is built. A failing write ends
                // the call part way, with earlier chunks already sent and no event queued.
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);

                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }

                // The status is checked after startData is encoded and before the first write. The
                // JPOS_E_ILLEGAL here is not wrapped.
                if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                    ExitThis = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                } else {
                    if (ExitThis == false) {
                        try {
                            sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        return;
                    }
                }

                // Leading text before the first sequence is written line by line, with the start
                // bytes written again after each line feed.
                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        for (; iiData < iiLen; iiData++) {
                            switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }

                NextX = CurIndex + 1;

                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    bDisable = false;
                    nSize = 0;

                    iEsc = CurIndex + 2;

                    // A marker not followed by '|' is not a sequence. Here the span from the
                    // marker, marker included, up to the next marker is written as text, split at
                    // line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(CurIndex, NextIndex);

                            byte[] MidByteArray2;

                            int iiLen = MidStr.length();

                            startx = 0;
                            for (; iiData < iiLen; iiData++) {
                                switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                        sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                        startx = iiData + 1;
                                        break;
                                }
                            }
                            if (startx != iiLen) {
                                PartStr = MidStr.substring(startx, iiData);

                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        // The same 'C' shortcut as in the transaction path, with the chosen size
                        // sequence written straight to the port.
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;

                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = nNumber >= 2 && nNumber <= 4;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            if (ByPass == false) {
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // Inside this try a NumberFormatException from the barcode length
                                // comes back as JPOS_E_NOSERVICE.
                                if (nUpperLetter == 'R') {
                                    try {
                                        int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                        byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                        sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                        iEsc += nLen;
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);

                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            // Other line widths have no 'C' shortcut; every sequence goes through
                            // ParseData and is written at once.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;

                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                try {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                    iEsc += nLen;
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);

                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }
                        // Text after the sequence or barcode data, up to the next marker, is
                        // written split at line feeds.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);

                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                            sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }

                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }

                // One event is queued for the whole call, after every sequence and text chunk was
                // written.
                try {
                    jposSettings.incrementOutputID();
                    eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            } else {
                // Without asyncMode the same steps run: status check, startData, then each chunk
                // written as it is built, and one event at the end.
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);

                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }

                if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                    ExitThis = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                } else {
                    if (ExitThis == false) {
                        try {
                            sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        return;
                    }
                }

                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                // Leading text before the first sequence is written line by line, with the start
                // bytes after each line feed.
                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        for (; iiData < iiLen; iiData++) {
                            switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }

                NextX = CurIndex + 1;

                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    bDisable = false;
                    nSize = 0;

                    iEsc = CurIndex + 2;

                    // A marker not followed by '|' is not a sequence. Here the span from the
                    // marker, marker included, up to the next marker is written as text, split at
                    // line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(CurIndex, NextIndex);

                            byte[] MidByteArray2;

                            int startx2 = 0;
                            int iiLen = MidStr.length();

                            for (; iiData < iiLen; iiData++) {
                                switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx2, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                        sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                        startx2 = iiData + 1;
                                        break;
                                }
                            }
                            if (startx2 != iiLen) {
                                PartStr = MidStr.substring(startx2, iiData);

                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        // The same 'C' shortcut as the other paths: on a 56-character receipt, 2C,
                        // 3C and 4C write a size sequence and skip ParseData.
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;

                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray2 = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray2 = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray2 = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray2, FontBByteArray2.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray3 = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                        FontBByteArray3 = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray3 = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray3, FontBByteArray3.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = nNumber >= 2 && nNumber <= 4;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            if (ByPass == false) {
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // The two digits before 'R' give the barcode length, and that many
                                // characters after it are skipped as text.
                                if (nUpperLetter == 'R') {
                                    try {
                                        int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                        byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                        sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                        iEsc += nLen;
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);

                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;

                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                try {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                    iEsc += nLen;
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);

                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }
                        // Text after the sequence or barcode data, up to the next marker, is
                        // written split at line feeds.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);

                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                            sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == PTR_CS_ASCII) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }

                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }

                // One event is queued for the whole call, after all writes succeeded.
                try {
                    jposSettings.incrementOutputID();
                    eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            }
        }
    }

    @Override
    public synchronized void printTwoNormal(int stations_, String data1_, String data2_) throws JposException {

    }

    @Override
    public synchronized void rotatePrint(int station_, int rotation_) throws JposException {

    }

    /**
     * Loads a bitmap file and sends it to the printer right away with a 4-byte header. For numbers
     * 1 and 2 it also keeps a copy with its station, alignment and width for later printing
     * through the bitmap markers.
     */
    @Override
    public synchronized void setBitmap(int nBitmapNumber_, int nStation_, String sBmpFileName_, int nWidth_,
            int nAlignment_) throws JposException {

        int sendlen = 0;
        int[] widthHeigth = new int[2];
        bitImage = new BMP();
        int[] barray = null;
        JaiImage = new SEWOOImage();

        // With file logging on, releaseDevice == 1 labels the log lines CashDrawer instead of
        // POSPrinter.
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : start setBitmap:" + sBmpFileName_);
            } else {
                print_writer.println(toDay + " POSPrinter : start setBitmap:" + sBmpFileName_);
            }
        }

        if (claimed == false) {
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }

        if (deviceEnabled == false) {
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }

        // the slip station is checked against the slip capabilities
        switch (nStation_) {
            case PTR_S_SLIP:
                if (getCapSlpPresent() == false) {
                    throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                }
                if (getCapSlpBitmap() == false) {
                    throw new JposException(JPOS_E_ILLEGAL, "Slip Station Not Support print Bitmap Function");
                }
                break;
            case PTR_S_RECEIPT:
                if (getCapRecPresent() == false) {
                    throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                }
                if (getCapRecBitmap() == false) {
                    throw new JposException(JPOS_E_ILLEGAL, "Receipt Station Not Support print Bitmap Function");
                }
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }

        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : setBitmap:width=" + nWidth_);
            } else {
                print_writer.println(toDay + " POSPrinter : setBitmap:width=" + nWidth_);
            }
        }

        // For the Dot class the method returns here, after the claim, enable and station checks.
        // Nothing is sent or stored, and the file name and alignment are never checked.
        if (jposSettings.getDeviceClassName().equals("Dot"))
            return;

        if (sBmpFileName_ == null || sBmpFileName_.length() == 0) {
            throw new JposException(JPOS_E_ILLEGAL, "Define The Name Of Bitmap File For setBitmap");
        }

        switch (nAlignment_) {
            case PTR_BM_LEFT:
            case PTR_BM_CENTER:
            case PTR_BM_RIGHT:
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }

        // Widths under 256 clear scaleFlag, and the stored m_BitmapQuality is the inverse of this
        // flag.
        if (nWidth_ < 256) {
            jposSettings.scaleFlag = false;
        } else {
            jposSettings.scaleFlag = true;
        }

        // A width of PTR_BM_ASIS passes through as is. Only positive widths go through
        // convertByMapMode, and its exceptions are dropped.
        if (nWidth_ == PTR_BM_ASIS) {
            nWidth_ = nWidth_;
        } else if (nWidth_ > 0 && nWidth_ != PTR_BM_ASIS) {
            try {
                this.convertByMapMode(nWidth_, 0.125);
            } catch (POSPrinterException pe) {
                pe.getErrorDescription();
            }
        }

        try {
            barray = JaiImage.bitmapHandling(sBmpFileName_, nWidth_, widthHeigth, true, deviceClass.recLineWidth);
            // convert the pixel sizes to byte counts, rounding up
            for (int i = 0; i < 2; i++) {
                // Pixel sizes round up to whole bytes: 300 pixels becomes 38 and 296 becomes 37.
                if (widthHeigth[i] % 8 != 0)
                    widthHeigth[i] = (widthHeigth[i] / 8) + 1;
                else
                    widthHeigth[i] /= 8;
            }
        } catch (Exception e) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not read the bitmap file " + sBmpFileName_, e);
        }

        // The header is the octal byte 035, then '*', then the width and height in bytes. The
        // (byte) casts keep only the low 8 bits, so a height of 2100 pixels (263 bytes) goes out
        // as 7.
        byte[] bitmapFirst = { '\035', '*', (byte) widthHeigth[0], (byte) widthHeigth[1] };
        byte[] bytearray = new byte[barray.length];
        byte[] resultarray = new byte[barray.length + 4];

        for (int i = 0; i < barray.length; i++) {
            bytearray[i] = (byte) barray[i];
        }

        try {
            System.arraycopy(bitmapFirst, 0, resultarray, 0, 4);
            System.arraycopy(bytearray, 0, resultarray, 4, barray.length);
            // The bitmap goes to the printer at once. A send that reports 0 bytes, or any
            // exception, surfaces as JPOS_E_ILLEGAL.
            sendlen = jNativeCommonPort.writeData(resultarray, bytearray.length + 4, 10);

            if (sendlen == 0) {
                throw new JposException(JPOS_E_ILLEGAL, "Write Error");
            }
        } catch (Exception e) {
            throw new JposException(JPOS_E_ILLEGAL, "setBitmap Write Error", e);
        }

        // Only bitmap numbers 1 and 2 are cached for transaction printing. Any other number is
        // sent but not kept.
        switch (nBitmapNumber_) {
            case 1:
                jposSettings.m_BitmapDataSize[0] = barray.length + 4;
                jposSettings.m_BitmapData1 = new byte[barray.length + 4];
                System.arraycopy(bitmapFirst, 0, jposSettings.m_BitmapData1, 0, 4);
                System.arraycopy(bytearray, 0, jposSettings.m_BitmapData1, 4, barray.length);
                jposSettings.m_BitmapStation[0] = nStation_;
                jposSettings.m_BitmapAlignment[0] = nAlignment_;
                jposSettings.m_BitmapFilename1 = sBmpFileName_;
                jposSettings.m_BitmapWidth[0] = nWidth_;
                // Only the most recently defined slot is flagged as sent, because defining one
                // slot clears the other's flag. The print paths re-send a slot's data when its
                // flag is 0 before they print its marker.
                jposSettings.m_BitmapCtrl[0] = 1;// Define
                jposSettings.m_BitmapCtrl[1] = 0;
                if (jposSettings.scaleFlag) {
                    jposSettings.m_BitmapQuality[0] = false;
                } else {
                    jposSettings.m_BitmapQuality[0] = true;
                }

                break;
            case 2:
                jposSettings.m_BitmapDataSize[1] = barray.length + 4;
                jposSettings.m_BitmapData2 = new byte[barray.length + 4];
                System.arraycopy(bitmapFirst, 0, jposSettings.m_BitmapData2, 0, 4);
                System.arraycopy(bytearray, 0, jposSettings.m_BitmapData2, 4, barray.length);
                jposSettings.m_BitmapStation[1] = nStation_;
                jposSettings.m_BitmapAlignment[1] = nAlignment_;
                jposSettings.m_BitmapFilename2 = sBmpFileName_;
                jposSettings.m_BitmapWidth[1] = nWidth_;
                jposSettings.m_BitmapCtrl[1] = 1;// Define
                jposSettings.m_BitmapCtrl[0] = 0;
                if (jposSettings.scaleFlag) {
                    jposSettings.m_BitmapQuality[1] = false;
                } else
                {
                    jposSettings.m_BitmapQuality[1] = true;
                }

                break;
        }

    }

    /**
     * Stores the logo text for the given location only. Nothing is sent to the printer, and null
     * is accepted.
     */
    @Override
    public synchronized void setLogo(int location_, String logoData_) throws JposException {

        if (claimed == false) {
            throw new JposException(JPOS_E_NOTCLAIMED);
        }

        if (deviceEnabled == false) {
            throw new JposException(JPOS_E_DISABLED);
        }

        switch (location_) {
            case PTR_L_TOP:
                topLogo = logoData_;
                break;
            case PTR_L_BOTTOM:
                bottomLogo = logoData_;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL);
        }
    }

    @Override
    public synchronized void transactionPrint(int station_, int control_) throws JposException {

        boolean CompleteFlag = false;
        byte[] USBCheck = new byte[1];
        int sendlen = 0;
        boolean ExitThis = false; // for Exit This Method
        byte[] NulBuf = new byte[16];

        if (claimed == false) {
            throw new JposException(JPOS_E_NOTCLAIMED);
        }
        if (deviceEnabled == false) {
            throw new JposException(JPOS_E_DISABLED);
        }
        if ((control_ != PTR_TP_TRANSACTION) && (control_ != PTR_TP_NORMAL)) {
            throw new JposException(JPOS_E_ILLEGAL);
        }
        // Repeating the current mode is refused with error code 4 rather than treated as a no-op.
        if (nTransactionStatus == control_) {
            throw new JposException(4, "Transaction Status Is Already In Same Condition,In transactionPrint()");
        }

        // Entering transaction mode only records the station and resets the counters. Nothing is
        // sent until the matching PTR_TP_NORMAL call.
        if (control_ == PTR_TP_TRANSACTION) {
            nTransactionStatus = control_;
            nTransactionStation = station_;
            nTransactionCounter = 0;
            nLF = 0;

        } else {
            // The mode switches to normal before the flush. An exception below therefore leaves
            // the transaction ended while its buffered entries stay queued.
            nTransactionStatus = control_;

            // With an empty buffer, ending the transaction sends nothing and queues no event.
            if (!vTransactionVector.isEmpty()) {

                if (jposSettings.getDeviceClassName().equals("Dot")) {
                    try {
                        // Dot printers get 16 zero bytes as a write probe. If nothing is sent, the
                        // flush fails before any buffered entry goes out.
                        sendlen = jNativeCommonPort.writeData(NulBuf, NulBuf.length, 10);
                        if (sendlen == 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        }
                        if (ExitThis)
                            return;
                    } catch (JNativeSharedPortException cf) {
                        throw new JposException(JPOS_E_ILLEGAL);
                    }
                } else {
                    // A nonzero low nibble in PrinterStatus fails the flush before anything is
                    // written.
                    if ((jposSettings.PrinterStatus & 0x0F) > 0) {
                        ExitThis = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    }
                    if (ExitThis)
                        return;
                    // USB and SOCKET ports get a single zero byte as a probe. A failed probe only
                    // fails the flush when the status nibble is also set, and port exceptions here
                    // are ignored.
                    if (jposSettings.getPortName().equals("USB") || jposSettings.getPortName().startsWith("SOCKET")) {
                        try {
                            sendlen = jNativeCommonPort.writeData(USBCheck, 1, 10);
                            if (sendlen == 0) {
                                if ((jposSettings.PrinterStatus & 0x0F) > 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            }
                        } catch (JNativeSharedPortException cf) {

                        }
                    }
                }

                if (jposSettings.FILE_LOG_SAVE == 1) {
                    toDay = new Date();
                    print_writer.println(toDay);
                    print_writer.println("----- Send Start -----");

                }

                for (int i = 0; i < vTransactionVector.size(); i++) {
                    // A port exception on one entry skips only that entry, and the loop goes on
                    // with the rest.
                    try {
                        // Plain entries go out as the stored bytes. Only the bitmap paths
                        // re-encode through String.
                        byte[] theByteArray = (byte[]) vTransactionVector.get(i);

                        String tmp = new String(theByteArray);

                        if (jposSettings.FILE_LOG_SAVE == 1)
                            print_writer.println("Out:" + tmp);

                        if (tmp.indexOf(jposSettings.SetBitmapStr1) != -1 || tmp.indexOf(jposSettings.SetBitmapStr2) != -1) {
                            // The marker in the text picks the bitmap: SetBitmapStr1 is slot 0 of the
                            // m_Bitmap arrays with m_BitmapData1 and m_BitmapFilename1, SetBitmapStr2 is
                            // slot 1 with m_BitmapData2 and m_BitmapFilename2.
                            int Slot = tmp.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;
                            String BitmapStr = Slot == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
                            String BitmapFilename = Slot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2;
                            byte[] BitmapData = Slot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2;

                            if (BitmapFilename != null) {
                                if (jposSettings.m_BitmapCtrl[Slot] == 0) {
                                    if (jNativeCommonPort.writeData(BitmapData, jposSettings.m_BitmapDataSize[Slot], 10) != 0) {

                                        jposSettings.m_BitmapCtrl[Slot] = 1;
                                        jposSettings.m_BitmapCtrl[1 - Slot] = 0;
                                    }
                                }

                                // The 4-character marker is replaced by 3 alignment bytes and 6
                                // print-command bytes, a net gain of 5. For a 20-character entry
                                // with the marker at index 10, the result is 10 + 3 + 6 + 6 = 25
                                // bytes. These sizes come from tmp.length(), so they hold only
                                // when the default charset encodes each character as one byte.
                                byte[] TheImageByteArray = new byte[tmp.length() + 5];
                                int Index = tmp.indexOf(BitmapStr);
                                int NextIndex = Index + 4;

                                theByteArray = tmp.getBytes();
                                int ImageLength = theByteArray.length;

                                System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                                // The alignment holds the PTR_BM_* value that setBitmap accepted.
                                // Any other value leaves these 3 bytes as zero.
                                switch (jposSettings.m_BitmapAlignment[Slot]) {
                                    case PTR_BM_RIGHT:
                                        System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                        break;

                                    case PTR_BM_CENTER:
                                        System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                        break;

                                    case PTR_BM_LEFT:
                                        System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                        break;
                                }

                                // Values 0 to 3 select SetBitmapData, SetBitmapDataWidthDouble,
                                // SetBitmapDataHeightDouble or SetBitmapDataQuad. Any other stored
                                // width, such as a pixel width saved by setBitmap, falls to
                                // SetBitmapData.
                                switch (jposSettings.m_BitmapWidth[Slot]) {
                                    case 0:
                                        System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                        break;

                                    case 1:
                                        System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, TheImageByteArray, Index + 3, 6);
                                        break;

                                    case 2:
                                        System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, TheImageByteArray, Index + 3, 6);
                                        break;

                                    case 3:
                                        System.arraycopy(jposSettings.SetBitmapDataQuad, 0, TheImageByteArray, Index + 3, 6);
                                        break;
                                    default:
                                        System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                        break;
                                }

                                System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);

                                sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            }

                            else {
                                // With no bitmap file recorded for the slot, only the 4-character
                                // marker is dropped, so the entry shrinks by 4.
                                byte[] TheImageByteArray = new byte[tmp.length() - 4];
                                int Index = tmp.indexOf(BitmapStr);
                                int NextIndex = Index + 4;

                                theByteArray = tmp.getBytes();
                                int ImageLength = theByteArray.length;

                                System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                                System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);

                                sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            }
                        } else {

                            try {
                                sendlen = jNativeCommonPort.writeData(theByteArray, theByteArray.length, 10);
                                if (sendlen == 0) {
                                    if ((jposSettings.PrinterStatus & 0x0F) > 0) {
                                        ExitThis = true;
                                        throw new JposException(JPOS_E_ILLEGAL);
                                    }
                                    if (ExitThis)
                                        return;
                                }
                            } catch (JposException e) {
                                // A blocked write ends the flush; the buffer stays queued.
                                throw e;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (JNativeSharedPortException cf) {

                    }

                }

                // Only the Thermal class waits for the printer to finish. If completion is not
                // reported, the call fails and the buffer is kept. Other classes clear the buffer
                // as soon as the writes return.
                if (jposSettings.getDeviceClassName().equals("Thermal")) {
                    try {
                        CompleteFlag = jNativeCommonPort.WaitForCompletePrinting(100000);
                        if (CompleteFlag == false) {
                            throw new JposException(JPOS_E_ILLEGAL);
                        }
                        vTransactionVector.removeAllElements();
                        nTransactionCounter = 0;
                        // nTransactionStatus was already set to the normal mode above. So in async
                        // mode every completed flush raises the output ID and queues an
                        // OutputCompleteEvent.
                        if (asyncMode == true && nTransactionStatus != PTR_TP_TRANSACTION) {
                            jposSettings.incrementOutputID();

                            eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                        }
                    } catch (JNativeSharedPortException cf) {
                        throw new JposException(JPOS_E_ILLEGAL);
                    }
                } else {
                    vTransactionVector.removeAllElements();
                    nTransactionCounter = 0;
                    if (asyncMode == true && nTransactionStatus != PTR_TP_TRANSACTION) {
                        jposSettings.incrementOutputID();

                        eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                    }
                }
                if (jposSettings.FILE_LOG_SAVE == 1) {
                    print_writer.println("----- Send End -----");
                }

            }
            nTransactionStatus = control_;
            nTransactionStation = 0;

        }

    }

    /**
     * Flushes the transaction buffer without the claim, enable and status checks of
     * transactionPrint. Write results are not checked and port exceptions are ignored. The buffer
     * is cleared only when printing completes, and an OutputCompleteEvent is then queued
     * regardless of asyncMode. Otherwise the entries stay queued.
     */
    public synchronized void printTransactionData() throws POSPrinterException {

        boolean CompleteFlag = false;

        if (!vTransactionVector.isEmpty()) {

            for (int i = 0; i < vTransactionVector.size(); i++) {
                try {

                    byte[] theEntry = (byte[]) vTransactionVector.elementAt(i);
                    String tmp = new String(theEntry);

                    if (tmp.indexOf(jposSettings.SetBitmapStr1) != -1 || tmp.indexOf(jposSettings.SetBitmapStr2) != -1) {
                        // The marker in the text picks the bitmap: SetBitmapStr1 is slot 0 of the
                        // m_Bitmap arrays with m_BitmapData1 and m_BitmapFilename1, SetBitmapStr2 is
                        // slot 1 with m_BitmapData2 and m_BitmapFilename2.
                        int Slot = tmp.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;
                        String BitmapStr = Slot == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2;
                        String BitmapFilename = Slot == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2;
                        byte[] BitmapData = Slot == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2;

                        if (BitmapFilename != null) {
                            if (jposSettings.m_BitmapCtrl[Slot] == 0) {
                                if (jNativeCommonPort.writeData(BitmapData, jposSettings.m_BitmapDataSize[Slot], 10) != 0) {

                                    jposSettings.m_BitmapCtrl[Slot] = 1;
                                    jposSettings.m_BitmapCtrl[1 - Slot] = 0;
                                }
                            }

                            byte[] TheImageByteArray = new byte[tmp.length() + 5];
                            int Index = tmp.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = tmp.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            switch (jposSettings.m_BitmapAlignment[Slot]) {
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                    break;

                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;

                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                            }

                            switch (jposSettings.m_BitmapWidth[Slot]) {
                                case 0:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;

                                case 1:
                                    System.arraycopy(jposSettings.SetBitmapDataWidthDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;

                                case 2:
                                    System.arraycopy(jposSettings.SetBitmapDataHeightDouble, 0, TheImageByteArray, Index + 3, 6);
                                    break;

                                case 3:
                                    System.arraycopy(jposSettings.SetBitmapDataQuad, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                                default:
                                    System.arraycopy(jposSettings.SetBitmapData, 0, TheImageByteArray, Index + 3, 6);
                                    break;
                            }

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);

                            jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                        }

                        else {

                            byte[] TheImageByteArray = new byte[tmp.length() - 4];
                            int Index = tmp.indexOf(BitmapStr);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = tmp.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);

                            jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                        }

                    }

                    else {

                        jNativeCommonPort.writeData(theEntry, theEntry.length, 10);

                    }

                } catch (JNativeSharedPortException cf) {

                }

            }

            // The output ID rises only after the printer reports completion, so a timeout leaves
            // both the ID and the buffer unchanged.
            try {
                CompleteFlag = jNativeCommonPort.WaitForCompletePrinting(100000);
                if (CompleteFlag == true) {
                    vTransactionVector.removeAllElements();
                    nTransactionCounter = 0;
                    jposSettings.incrementOutputID();

                    eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                }
            } catch (JNativeSharedPortException cf) {

            }
        }

    }

    @Override
    public synchronized void validateData(int station_, String data_) throws JposException {

    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {

        return m_bCapStatisticsReporting;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {

        return m_bCapUpdateStatistics;
    }

    /**
     * Only the claim, enable and first-element checks run, and no statistics are filled in. An
     * empty array fails with ArrayIndexOutOfBoundsException before the null check.
     */
    @Override
    public synchronized void retrieveStatistics(String[] statistics) throws JposException {

        if (getClaimed() == false) {
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }

        if (getDeviceEnabled() == false) {
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }

        if (statistics[0] == null) {
            throw new JposException(JPOS_E_ILLEGAL);
        }

    }

    /**
     * Validates the device state and the argument only, and no statistics are changed.
     */
    @Override
    public synchronized void updateStatistics(String statistics) throws JposException {

        if (getClaimed() == false) {
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }

        if (getDeviceEnabled() == false) {
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }

        if (statistics == null) {
            throw new JposException(JPOS_E_ILLEGAL);
        }
    }

    /**
     * Validates the device state and the argument only, and no statistics are reset.
     */
    @Override
    public synchronized void resetStatistics(String statistics) throws JposException {

        if (getClaimed() == false) {
            throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
        }

        if (getDeviceEnabled() == false) {
            throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
        }

        if (statistics == null) {
            throw new JposException(JPOS_E_ILLEGAL);
        }
    }

    /**
     * Character set mapping is always reported as supported.
     */
    @Override
    public boolean getCapMapCharacterSet() throws JposException {
        return true;
    }

    @Override
    public boolean getMapCharacterSet() throws JposException {
        return bMapCharacterSet;
    }

    @Override
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {

    }



  public int getCapRecCartridgeSensor() throws JposException
  {

    return 0 ;
  }

  public int getCapRecColor()  throws JposException
  {
    return 0;
  }

  public int getRecCartridgeState()  throws JposException
  {
    return 0;
  }

  public int getRecCurrentCartridge()   throws JposException
  {
    return 0 ;
  }

  /**
   * Only PTR_COLOR_PRIMARY is accepted, and the getter reports 0 whatever was passed.
   */
  public void setRecCurrentCartridge(int nCartridge)  throws JposException
  { 
    if ( nCartridge != POSPrinterConst.PTR_COLOR_PRIMARY )
        throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
  }

  public String getRecBitmapRotationList()  throws JposException
  {
        return (" ");
  }

  public boolean getCapSlpPresent() throws JposException
  {
    return( false);
  }



  public boolean getCapSlpLeft90() throws JposException
  {
    return ( false);
  }


  public boolean getCapSlpRight90() throws JposException
  {
    return ( false);
  }


  public boolean getCapSlpRotate180() throws JposException
  {
    return ( false);
  }

  public boolean getCapSlpBarCode() throws JposException
  {
    return ( false);
  }


  public boolean getCapSlpBitmap() throws JposException
  {
    return ( false);
  }

  public boolean getCapSlpBold() throws JposException
  {
    return ( false);
  }

  public boolean getCapSlpDhigh() throws JposException
  {
    return ( false);
  }


  public boolean getCapSlpItalic() throws JposException
  {
    return ( false);
  }

 public boolean getCapSlpUnderline() throws JposException
  {
    return ( false);
  }




  public boolean getCapSlp2Color() throws JposException
  {
    return ( false);
  }


  public boolean getCapSlpDwide()
          throws JposException {
    return (false);
  }

  public boolean getCapSlpDwideDhigh() throws JposException {
    return ( false);
  }


  public boolean getCapSlpEmptySensor() throws JposException {
    return ( false);
  }

  public boolean getCapSlpFullslip() throws JposException {
    return ( false);
  }

  public boolean getCapSlpNearEndSensor() throws JposException {
    return ( false);
  }

  public String getSlpBarCodeRotationList() throws JposException {
    return ("");
  }

  public boolean getSlpEmpty() throws JposException {
    return ( false);
  }


  public boolean getSlpLetterQuality()
          throws JposException {
    return ( false);
  }

 
  /**
   * Unlike the other slip getters, which return zero, false or an empty string, this one fails
   * with NoStation.
   */
  public int getSlpLineChars()
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public String getSlpLineCharsList()
          throws JposException {
    return ("");
  }

  public int getSlpLineHeight()
          throws JposException {
    return (0);
  }

  public int getSlpLineSpacing()
          throws JposException {
    return (0);
  }

  public int getSlpLineWidth()
          throws JposException {
    return (0);
  }

  public int getSlpLinesNearEndToEnd()
          throws JposException {
    return (0);
  }

  public int getSlpMaxLines()
          throws JposException {
    return (0);
  }

  public boolean getSlpNearEnd()
          throws JposException {
    return ( false);
  }

  public int getSlpSidewaysMaxChars()
          throws JposException {
    return (0);
  }

  public int getSlpSidewaysMaxLines()
          throws JposException {
    return (0);
  }

  /**
   * The slip setters and cartridge setters always fail with NoStation, so no slip state is kept.
   */
  public void setSlpLetterQuality(boolean param)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public void setSlpLineChars(int param)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public void setSlpLineHeight(int param)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public void setSlpLineSpacing(int param)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public boolean getCapSlpBothSidesPrint()
          throws JposException {
    return ( false);
  }

  public int getCapSlpCartridgeSensor()
          throws JposException {
    return (0);
  }

  public int getCapSlpColor()
          throws JposException {
    return (0);
  }

  public int getSlpCartridgeState()
          throws JposException {
    return (0);
  }

  public int getSlpPrintSide()
          throws JposException {
    return (0);
  }

  public int getSlpCurrentCartridge()
          throws JposException {
    return (0);
  }

  public void setSlpCurrentCartridge(int i)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public String getSlpBitmapRotationList()
          throws JposException {
    return ("");
  }

  public int getCapJrnCartridgeSensor()
          throws JposException {
    return (0);
  }

  public int getCapJrnColor()
          throws JposException {
    return (0);
  }

  public int getCartridgeNotify()
          throws JposException {
    return (POSPrinterConst.PTR_CN_DISABLED);
  }
   public void setCartridgeNotify(int i_notify) throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }

  public int getJrnCartridgeState()
          throws JposException {
    return (0);
  }

  public int getJrnCurrentCartridge()
          throws JposException {
    return (0);
  }

  public void setJrnCurrentCartridge(int i_color)
          throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
  }
  public void changePrintSide(int i_side) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
  }

  public int getCapRecMarkFeed()
          throws JposException {
    return (0);
  }

  /**
   * Mark feed is not offered: getCapRecMarkFeed reports 0 and every call fails.
   */
  public synchronized void markFeed(int Type) throws JposException 
  {
     throw new JposException(JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoMarkFeed"));
  }

  

  /**
   * Converts a length in the current map mode to dots, where dotDimension_ is the dot size in
   * millimetres. For a 0.125 mm dot, 1440 twips, 1000 thousandths of an inch and 2540 hundredths
   * of a millimetre all give 25.4 mm, which truncates to 203 dots. Any other mapMode, including
   * dots, passes the value through unchanged.
   */
  private int mapModeToDots(int map_, double dotDimension_) 
  {
    int rtn = 0;
    switch(deviceClass.mapMode)
    {
      case PTR_MM_TWIPS: // twips
        rtn = (int) (map_ * 0.017638888888888888 / dotDimension_);
        break;
      case PTR_MM_ENGLISH: // thousandths of an inch
        rtn = (int) (map_ * 0.0254 / dotDimension_);
        break;
      case PTR_MM_METRIC: // hundredths of a millimetre
        rtn = (int) ((map_ / 100.0)  / dotDimension_);
        break;
      default:
        rtn = map_;
        break;
    }
    return rtn;  
  } 
  
  /**
   * The number of bytes that data_ takes in the character set the print paths encode it with.
   */
  private int encodedLength(String data_) throws JposException
  {
    try {
      return data_.getBytes(deviceClass.getCharacterSet() == PTR_CS_ASCII ? "Cp1252" : deviceClass.getCP()).length;
    } catch (java.io.UnsupportedEncodingException e) {
      throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
    }
  }

  /**
   * The first commandLength_ characters of text_ are command bytes and go out as they are; the
   * rest is encoded in the character set of the print paths.
   */
  private byte[] commandThenText(String text_, int commandLength_) throws Exception
  {
    ByteBuffer bytes = new ByteBuffer(text_.length());
    bytes.addData(text_.substring(0, commandLength_).getBytes("ISO-8859-1"));
    bytes.addData(text_.substring(commandLength_).getBytes(deviceClass.getCharacterSet() == PTR_CS_ASCII ? "Cp1252" : deviceClass.getCP()));
    return bytes.getData();
  }

  /**
   * Inverse of mapModeToDots, using 1440/25.4 twips, 1000/25.4 thousandths of an inch and 100
   * hundredths per millimetre. Both directions truncate, so a round trip can shrink: 1440 twips
   * become 203 dots and then 1438 twips at 0.125 mm.
   */
  private int dotsToMapMode(int dots_, double dotDimension_) 
  {
    int rtn = 0;
    switch(deviceClass.mapMode)
    {
      case PTR_MM_TWIPS: // twips
        rtn = (int) (dots_ * dotDimension_ * 56.69291338582678);
        break;
      case PTR_MM_ENGLISH: // thousandths of an inch
        rtn = (int) (dots_ * dotDimension_ * 39.37007874015748);
        break;
      case PTR_MM_METRIC: // hundredths of a millimetre
        rtn = (int) (dots_ * dotDimension_ * 100.0);
        break;
      default:
        rtn = dots_;
        break;
    }
    return rtn;  
  } 
  

 protected byte[] characterSetPreprocess(int characterSet_, byte[] data_) 
 {
   switch(deviceClass.characterSet)
   {
     case 874:
       return characterSet874Preprocess(data_);
     default:
       return data_;
   }
 }

 protected byte[] characterSet874Preprocess(byte[] data_) 
 {
   
   byte[] CRNL = new byte[2];
			return CRNL;
 }

  protected boolean getCapStatus()
          throws JposException {
    return deviceClass.capDrawerStatus;
  }

  /**
   * The drawer reads as open only when DrawerStatus is exactly 1; every other value reads as
   * closed.
   */
  protected synchronized boolean getCashDrawerOpened()   throws JposException
  {
    if ( jposSettings.DrawerStatus ==1 )
      return true ;
    else
      return false ;
  }    
	    

  /**
   * SequenceIndex values 1 to 4 choose the mechanism, and any other value leaves the drawer
   * untouched without an error. Cases 2 and 3 open only while the reported status is 0; cases 1
   * and 4 open unconditionally.
   */
  protected synchronized void openCashDrawer()
          throws JposException {
	
    // the way the drawer is driven depends on the configured sequence
    switch( jposSettings.SequenceIndex ) {
      case 1 :
        statusControl.setDrawerOpened(true);					
        break;

      case 2 :
        if ( cashStatusControl.getDrawerStatus() ==0 )
          cashStatusControl.setDrawerOpened(true);
        break;

      case 3 :
        if ( jposSettings.getDrawerStatus() ==0 )
          jposSettings.OpenDrawer = true ;
        break ;
      case 4 :
        	cashStatusControl.setDrawerOpened(true);
        		
        	break ;
      }
	  
  }
  
  /**
   * Requires claim, then enable. Closing resets the same flag that openCashDrawer set for the
   * active SequenceIndex, with no status check, and unknown indices do nothing.
   */
  protected synchronized void drawerwaitForDrawerClose()
          throws JposException {
    if (!claimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    }
    if (!deviceEnabled) {
      throw new JposException(JposConst.JPOS_E_DISABLED);
    }
    switch( jposSettings.SequenceIndex ) {
      case 1 :
        statusControl.setDrawerOpened(false);					
        break ;
      case 2 :
        		cashStatusControl.setDrawerOpened(false);
        break ;

      case 3 :
        jposSettings.OpenDrawer = false ;
        break ;
      case 4 :
        cashStatusControl.setDrawerOpened(false);
        break ;
      }
  }

   
  private synchronized Image getImageFromFile( String fileName_) throws JposException {
    Image image = null;
    
    return image;
  }


/**
 * Page-mode and firmware members check claimed before deviceEnabled, so an unclaimed device
 * reports JPOS_E_NOTCLAIMED even when it is also disabled. Getters return fixed values and setters
 * store nothing, so a value that is set is never read back.
 */
public synchronized boolean getCapCompareFirmwareVersion() throws JposException
{	
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return false;
}

public synchronized boolean getCapConcurrentPageMode() throws JposException
{	
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return false;
}

public synchronized boolean getCapRecPageMode() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return false;
}

public synchronized boolean getCapSlpPageMode() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return false;
}

public synchronized boolean getCapUpdateFirmware() throws JposException
{	
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return false;
}


public synchronized String getPageModeArea() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return "0,0,0,0";
}

public synchronized int getPageModeDescriptor() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return 0;
}


public synchronized int getPageModeHorizontalPosition() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return 0;
}

public synchronized void setPageModeHorizontalPosition(int position) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}

public synchronized String getPageModePrintArea() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return "0,0,0,0";
}

public synchronized void setPageModePrintArea(String area) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}

public synchronized int getPageModePrintDirection() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return 0;
}

public synchronized void setPageModePrintDirection(int direction) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}

public synchronized int getPageModeStation() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return 1;
}

public synchronized void setPageModeStation(int station) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}

public synchronized int getPageModeVerticalPosition() throws JposException
{
    if(claimed == false)
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
    return 0;
}

public synchronized void setPageModeVerticalPosition(int position) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}




public synchronized void clearPrintArea() throws JposException
{
	if(claimed == false) 
        throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);
}


public synchronized void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}


public synchronized void pageModePrint(int control) throws JposException
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}


public synchronized void updateFirmware(String firmwareFileName) throws JposException 
{
	if(claimed == false)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(deviceEnabled == false)
        throw new JposException(JposConst.JPOS_E_DISABLED);

}

  public synchronized void printMemoryBitmap( int nStation_, byte[] data_, int type_, 
  int width_, int alignment_) throws JposException   {
    int[] barray = null;
    byte[] ThermalBitmapFirst ;
    byte[] ThermalAlignESC ;
    byte align = 0 ;
    boolean ExitThis = false;
    int TotalCount = 0 ;
    String LF = "\n";
    int totalSize = 0 ;
    int[] widthHeigth = new int[2]  ;
    int heightMok = 0, heightRemain=0 ;

    // Start logging runs before the claim and enable checks, so a rejected call is still logged.
    // The end entry is written only when the method completes.
    if ( jposSettings.FILE_LOG_SAVE  == 1 ) {
        toDay = new Date();
        if ( jposSettings.releaseDevice == 1 ) {
            print_writer.println( toDay + " CashDrawer : start printMemoryBitmap:type=" + type_  );
            print_writer.println( toDay + " CashDrawer : start printMemoryBitmap:width=" + width_ );

        } else {
            print_writer.println( toDay + " POSPrinter : start printMemoryBitmap:type" + type_  );
            print_writer.println( toDay + " POSPrinter : start printMemoryBitmap:type" + width_ );
        }
    }

      // Checks run in the order claim, enable, station, alignment, and all of them finish before
      // any image conversion or output.
      if ( ! claimed ) {
              throw new JposException( JposConst.JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
                  }
      if ( ! deviceEnabled ) {
              throw new JposException( JposConst.JPOS_E_DISABLED, strResources.getString("NotEnabled" ));
                  }

      // Station 1 is checked against the slip capabilities, which always report false, so it
      // always fails with NoStation.
      switch ( nStation_ ) {
              case 1 :
          if ( ! getCapSlpPresent() ) {
              throw new JposException( JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                  }
          if ( ! getCapSlpBitmap() ) {
              throw new JposException( JposConst.JPOS_E_ILLEGAL, "Slip Station Not Support print Bitmap Function");
                  }
          break;

             case PTR_S_RECEIPT :
           if ( ! getCapRecPresent() ) {
               throw new JposException( JposConst.JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
                  }

            if ( getCapRecBitmap() == false ) {
               throw new JposException( JposConst.JPOS_E_ILLEGAL,
                                 "Receipt Station Not Support print Bitmap Function" );
                  }
          break ;
        default :
          throw new JposException( JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
    }

    bitImage = new BMP();
    JaiImage = new SEWOOImage();

    // justification argument of ESC a
    switch ( alignment_ ) {
             // The PTR_BM_* values map to the ESC a arguments '0' left, '1' centre and '2' right.
             // Any other alignment, including a numeric position, is rejected.
             case PTR_BM_RIGHT :
        align = '2';
        break;
          case PTR_BM_CENTER:
        align = '1';
        break;
          case PTR_BM_LEFT:
        align = '0';
        break;
          default :
        throw new JposException( JposConst.JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
    }

    // Only the "Thermal" device class name uses the GS v 0 raster command. Every other class
    // prints in 8-dot bands with ESC *.
    if ( jposSettings.getDeviceClassName().equals("Thermal") ) {
            
        try {
        barray = JaiImage.bitmapBigHandling( data_, width_, widthHeigth, true,deviceClass.recLineWidth);
        // The dot height is split into low and high bytes before the loop below turns widthHeigth
        // into byte counts, so these two lines must stay ahead of it. For example, 600 dots gives
        // heightRemain 88 and heightMok 2, because 2*256+88 = 600.
        heightRemain = widthHeigth[1] % 256 ;
        heightMok = widthHeigth[1] / 256 ;
        // convert dot counts to byte counts
        for ( int i = 0; i<2;i++ ) {
            // This rounds up to whole bytes, so 380 dots become 48 bytes and the last byte of each
            // row carries padding bits.
            if ( ( widthHeigth[i] % 8 ) !=0 )
                widthHeigth[i] = (widthHeigth[i]/8) + 1;
            else
                widthHeigth[i] = widthHeigth[i] / 8 ;
                    }
        } catch (Exception e ) {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Can not read the bitmap data", e );
        }

       // ESC a n : justification
       ThermalAlignESC = new byte[3];
       ThermalAlignESC[0] = 27; ThermalAlignESC[1] = 'a'; ThermalAlignESC[2] = align;
       // GS v 0 : raster bit image header
       ThermalBitmapFirst = new byte[8];
       ThermalBitmapFirst[0] = 29 ; ThermalBitmapFirst[1] = 'v' ; ThermalBitmapFirst[2] = '0';
       // GS v 0 m xL xH yL yH. m is 0 and xH is fixed at 0, so only widths up to 255 bytes (2040
       // dots) are represented exactly.
       ThermalBitmapFirst[3]= 0 ; ThermalBitmapFirst[4] = (byte)widthHeigth[0] ;
       ThermalBitmapFirst[5]= 0; ThermalBitmapFirst[6] = (byte)heightRemain ;
       ThermalBitmapFirst[7] = (byte)heightMok ;
    // Total data size is the width in bytes times the height in dots, e.g. 48 bytes × 600 dots =
    // 28800 bytes. The byte-converted value left in widthHeigth[1] is not used here.
    totalSize = widthHeigth[0]*((heightMok*256)+heightRemain);
    byte[] bytearray = new byte[totalSize];
        for(int i = 0 ; i < totalSize ; i++)
        bytearray[i] = (byte)barray[i];
        try
           {
       // If any of the low four PrinterStatus bits is set, the method stops before anything is
       // queued or written. The catch below rewraps the exception, so the caller sees
       // JPOS_E_NOSERVICE.
       if (  ( jposSettings.PrinterStatus & 0x000F ) > 0 ) {
           ExitThis = true ;
           throw new JposException( JposConst.JPOS_E_ILLEGAL );
       }

       if ( ExitThis ) return ;

            // When nTransactionStatus is PTR_TP_TRANSACTION, the commands are appended to vTransactionVector
            // in print order instead of going to the port.
            if ( nTransactionStatus == PTR_TP_TRANSACTION )           {
        vTransactionVector.add( ThermalAlignESC);
        vTransactionVector.add( ThermalBitmapFirst);
        vTransactionVector.add( bytearray);
            } else {
        jNativeCommonPort.writeData( ThermalAlignESC, ThermalAlignESC.length, 10 );
        jNativeCommonPort.writeData( ThermalBitmapFirst, ThermalBitmapFirst.length, 10);
        jNativeCommonPort.writeData( bytearray, bytearray.length, 10);
           }
           } catch(Exception e) {  throw new JposException (JposConst.JPOS_E_NOSERVICE,"Can not instantiate device class.", e); }

     } else {

     byte[] lfoutput = new byte[1] ;
     // lfoutput receives the single byte that parseData produces for "\n", and that byte ends
     // every band.
     parseData.parseprocessData(LF, lfoutput, 1 );
        try {
        barray = JaiImage.bitmapBigHandling( data_, width_, widthHeigth, false, deviceClass.recLineWidth);
        heightRemain = widthHeigth[1] % 256 ;
        heightMok = widthHeigth[1] / 256 ;
        // convert dot counts to byte counts
        for ( int i = 0; i<2;i++ ) {
            if ( ( widthHeigth[i] % 8 ) !=0 )
                widthHeigth[i] = (widthHeigth[i]/8) + 1;
            else
                widthHeigth[i] = widthHeigth[i] / 8 ;
                    }
        } catch (Exception e ) {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Can not read the bitmap data", e );
        }

       totalSize = widthHeigth[0]*((heightMok*256)+heightRemain);
       byte[] bytearray = new byte[totalSize];

           for(int i = 0 ; i < totalSize ; i++)
               bytearray[i] = (byte)barray[i];

    // Both dimensions were rounded up to whole bytes, so DotWidth and DotHeight are multiples of
    // 8; e.g. an image 380 dots wide becomes 384.
    int DotWidth = widthHeigth[0]*8 ;
    int DotHeight = widthHeigth[1]*8 ;

       byte[] BandArray = new byte[DotWidth];
       int yDib = DotHeight ;
    int numV, v ;
       // number of 8-dot bands
       if (yDib < 8)
        numV=1 ;
    else
    {
        // DotHeight is already a multiple of 8, so 600 dots give 75 bands. The yDib < 8 branch
        // forces at least one band.
        numV=yDib/8;
        if (yDib%8!=0)
            numV++;
    }
    v = DotWidth / 256 ;

    // ESC * takes 8-dot columns band after band, top dot in bit 7, so the rows that
    // bitmapBigHandling packs are turned into them.
    byte[] rowData = bytearray;
    bytearray = new byte[numV * DotWidth];
    for (int y = 0; y < (heightMok * 256) + heightRemain; y++)
        for (int x = 0; x < DotWidth; x++)
            if ((rowData[y * widthHeigth[0] + x / 8] & (0x80 >> (x % 8))) != 0)
                bytearray[(y / 8) * DotWidth + x] |= (byte) (0x80 >> (y % 8));

       // ESC a : justification, ESC 3 : line spacing, ESC * : bit image band
       byte[] DotAlignESC = new byte[] { 27,'a', align};
    // Line spacing 16 is set for the bands, and 24 is sent after the last band. The queued path
    // and the direct path both end with that restore.
    byte[] DotLineSpacingESC = new byte[] { 27,'3',16};
    byte[] DotLineOriginal = new byte[] { 27,'3',24};
    // ESC * 1 nL nH sends an 8-dot double-density bit image. nL is the low byte of DotWidth and nH
    // the high byte. For example, 384 dots send nL 128 and nH 1.
    byte[] DotBitmapFirst = new byte[] { 27,'*',1, (byte)DotWidth, (byte)v };

            try {
       if (  ( jposSettings.PrinterStatus & 0x000F ) > 0 ) {
           ExitThis = true ;
           throw new JposException( JposConst.JPOS_E_ILLEGAL );
       }

       if ( ExitThis ) return ;

            TotalCount = 0 ;
            if ( nTransactionStatus == PTR_TP_TRANSACTION )           {
        vTransactionVector.add( DotAlignESC);
        vTransactionVector.add( DotLineSpacingESC);
        for ( int k = 0 ; k < numV ; k++) {
                   vTransactionVector.add( DotBitmapFirst );
            // Each band consumes DotWidth consecutive bytes of the columns made above.
            System.arraycopy(bytearray, TotalCount, BandArray, 0, DotWidth);
                   // BandArray is refilled for every band, so the queue needs its own copy of each
                   // one. DotBitmapFirst and lfoutput never change after creation, so the same
                   // arrays are added each time.
                   vTransactionVector.add(BandArray.clone());
                   vTransactionVector.add( lfoutput );
            TotalCount += DotWidth ;
        }
        vTransactionVector.add(DotLineOriginal);
            } else {
        jNativeCommonPort.writeData( DotAlignESC, DotAlignESC.length, 10);
        jNativeCommonPort.writeData( DotLineSpacingESC, DotLineSpacingESC.length, 10 );
                  for ( int k = 0 ; k < numV ; k++) {
        jNativeCommonPort.writeData( DotBitmapFirst , 5, 10 );
            System.arraycopy(bytearray, TotalCount, BandArray, 0, DotWidth);
        jNativeCommonPort.writeData( BandArray, DotWidth, 10 );
        jNativeCommonPort.writeData( lfoutput, 1, 10 );
                   TotalCount += DotWidth ;
        }
        jNativeCommonPort.writeData(DotLineOriginal, DotLineOriginal.length, 10 );
           }
           } catch(Exception e) {   throw new JposException (JposConst.JPOS_E_NOSERVICE,  "Can not instantiate device class.", e); }

}

    if (  jposSettings.FILE_LOG_SAVE  == 1 ) {
    toDay = new Date ( );
    if ( jposSettings.releaseDevice == 1 ) {
              print_writer.println( toDay + " CashDrawer : end printMemoryBitmap"  );
          } else {
        print_writer.println( toDay + " POSPrinter : end printMemoryBitmap" );
              }
          }
    }
}
