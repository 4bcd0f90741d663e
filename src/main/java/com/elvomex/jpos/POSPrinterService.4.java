package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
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
 * Class to control the POS Printer Device.
 * <p/>
 * The class implements the BaseService, JposConst, POSPrinterConst,
 * POSPrinterService12 to POSPrinterService110 and JposServiceInstance
 * interfaces to control the device. It also uses DeviceClass for the device
 * information and JposSettings for the service settings.
 */
public class POSPrinterService implements POSPrinterService12,
		POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16,
		POSPrinterService17, POSPrinterService18, POSPrinterService19,
		POSPrinterService110, POSPrinterConst, JposConst,
		JposServiceInstance, BaseService {

	/**
	 * Transaction vector
	 */
	protected Vector vTransactionVector;

	/**
	 * Base Comunication Port
	 */
	protected JNativeCommonPort jNativeCommonPort;

	/**
	 * Status Control object
	 */
	protected StatusControl statusControl;

	/**
	 * Event Control object*/
	protected EventControl eventControl;

	/**
	 * Transaction Status*/
	protected int nTransactionStatus;

	/**
	 * True means AsycnMode is true, false means AsyncMode is false
	 */
	protected boolean asyncMode;

	/**
	 * PrintWriter for log file
	 */
	PrintWriter print_writer;

	/**
	 * Date for log file
	 */
	protected java.util.Date toDay;

	/**
	 * Object for settings.
	 */
	private JposSettings jposSettings;

	/**
	 * Object for the general device information.
	 */
	private DeviceClass deviceClass = null;

	/**
	 * Claim flag
	 */
	private boolean claimed;

	/**
	 * Enabled flag
	 */
	private boolean deviceEnabled;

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
		if (!(mapMode == 1
				|| mapMode == 2
				|| mapMode == 3
				|| mapMode == 4)) {
			throw new JposException(JPOS_E_ILLEGAL);
		}
		// Converts the stored spacing to dots at 0.141 mm per dot. In mode 2 (twips, 1/1440 inch)
		// a spacing of 30 becomes 30 / 1440 * 25.4 / 0.141, about 3.75 dots. Mode 3 works in 0.001
		// inch and mode 4 in 0.01 mm.
		if (mapMode == 1) {
			Dot_Spacing = deviceClass.recLineSpacing;
		} else if (mapMode == 2) {
			Dot_Spacing = deviceClass.recLineSpacing / 1440.0 * 25.4 / 0.141;
		} else if (mapMode == 3) {
			Dot_Spacing = deviceClass.recLineSpacing * 0.0254 / 0.141;
		} else if (mapMode == 4) {
			Dot_Spacing = deviceClass.recLineSpacing * 0.01 / 0.141;
		}
		deviceClass.mapMode = mapMode;
		// Width and height are not converted. They are fixed per mode, all taken from a 512 by 24
		// dot line at 0.141 mm. 512 dots is about 72.2 mm, which gives 4096 twips, 2844
		// thousandths of an inch and 7224 hundredths of a millimetre. 24 dots is about 3.38 mm,
		// which gives 192, 133 and 338.
		if (mapMode == 1) {
			deviceClass.recLineWidth = 512;
			deviceClass.recLineHeight = 24;
			// In dot mode the spacing is truncated, not rounded.
			deviceClass.recLineSpacing = (int) Dot_Spacing;
		} else if (mapMode == 2) {
			deviceClass.recLineWidth = 4096;
			deviceClass.recLineHeight = 192;
			// Adding 0.5 before the int cast rounds to nearest for non-negative values. With 3.75
			// dots the sum is about 29.98 + 0.5, which gives 30.
			deviceClass.recLineSpacing = (int) (Dot_Spacing * 1440.0 / 25.4 * 0.141 + 0.5);
		} else if (mapMode == 3) {
			deviceClass.recLineWidth = 2844;
			deviceClass.recLineHeight = 133;
			deviceClass.recLineSpacing = (int) (Dot_Spacing / 0.0254 * 0.141 + 0.5);
		} else if (mapMode == 4) {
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

		// Read through dotsToMapMode with recDotHeight, so the result depends on the current
		// MapMode.
		return dotsToMapMode(deviceClass.getRecLineHeight(), deviceClass.recDotHeight);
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
		if (percentage_ == 100) {
			cutCommand[0] = (byte) 0x1b;
			cutCommand[1] = (byte) 0x69;
		} else {
			cutCommand[0] = (byte) 0x1b;
			cutCommand[1] = (byte) 0x6d;
		}
		String InitialStr = null;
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
		// At status 11 the command is only queued in vTransactionVector. Any other value writes it
		// to the port immediately.
		if (nTransactionStatus != 11) {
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
				} catch (Exception e) {
					// Every exception in the block lands here, including the ILLEGAL ones thrown
					// above. Callers therefore receive NOSERVICE with this message, with the
					// original exception as cause.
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
				} catch (Exception e) {
					// Same rewrapping as the asynchronous branch: callers see NOSERVICE for a
					// blocked or failed write.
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
}
