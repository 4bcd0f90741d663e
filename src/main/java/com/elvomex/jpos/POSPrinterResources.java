/*
 * Maps short string keys to English device and printer messages as a ListResourceBundle, so
 * callers such as POSPrinterException.getErrorDescription get text with getString(key).
 * getContents hands the whole key and message table to the ListResourceBundle code, which builds
 * its lookup from it. Keys match exactly as written, including case.
 */
package com.elvomex.jpos;

import java.util.ListResourceBundle;

/**
 * Created directly with new rather than through ResourceBundle.getBundle, so it has no parent
 * bundle and no locale fallback. A key missing from the table below makes getString throw
 * MissingResourceException.
 */
public class POSPrinterResources extends ListResourceBundle {

	/**
	 * Returns the static array itself, not a copy; every instance of this bundle reads the same
	 * table.
	 */
	public Object[][] getContents() {

		return contents;
	}

	/**
	 * Each row is {key, message}, and every message is a String, which getString needs because it
	 * casts the value it finds. Example: getString("NotOpen") returns "The device is not open.",
	 * while getString("notopen") throws MissingResourceException. A new POSPrinterException
	 * message needs both a row here and its key at the matching index of errorlist.
	 */
	static private final Object[][] contents = {
			{ "MapMode", "Error In MapMode Conversion or Invalid MapMode" },
			{ "BarCode",
					"Either BarCode Is Not Valid Or It's Data Is Not valid" },
			{ "BadParameter", "One of the parameters contains an invalid value." },
			{ "NoHardware",
					"The printer is either not attached, off or offline." },
			{ "Timeout",
					"The printer operation failed to complete in the alloted time." },
			{ "NoGraphics",
					"Graphic printing is not supported on the specified station." },
			{ "NoColor",
					"Color printing is not supported on the specified station." },
			{ "NoBarCodes",
					"Bar Code printing is not supported on the specified station." },
			{ "NoKnife",
					"The receipt station of this printer does not support cutting paper." },
			{ "Busy",
					"The printer is busy and cannot process the request now." },
			{ "NotRotated",
					"PTR_RP_NORMAL invalid while not in rotated print mode." },
			{ "AlreadyRotated",
					"Only PTR_RP_NORMAL is valid while in rotated print mode." },
			{ "RotationNotSupported",
					"The rotation mode requested is not supported on the specified station." },
			{ "NoSlipFlip",
					"The slip station of this printer does not support slip flipping." },
			{ "NoMarkFeed",
					"The receipt station of this printer does not support mark feeding." },
			{ "TransactionsNotSupported",
					"Transactions are not supported by this printer." },
			{ "NoSlipInserted",
					"No slip was detected in the printer during EndInsertion processing." },
			{ "SlipStillInserted",
					"A slip was still detected in the printer during EndInsertion processing." },
			{ "Failure", "The printer reported a generic failure." },
			{ "CoverOpen", "One or more of the printer covers are open." },
			{ "InvalidSlipAction",
					"The request slip action is not valid in the present slip insertion/removal mode." },
			{ "ValidationFailed",
					"Validation of the print data failed at index " },
			{ "SlipEmpty", "There is no form inserted in the slip station." },
			{ "ReceiptEmpty", "The receipt station is out of paper." },
			{ "InvalidTransactionStation",
					"Invalid station. A different station is set for transaction printing." },
			{ "AlreadyInTransaction",
					"Station is already in transaction mode." },
			{ "NoRotation",
					"This operation is not allowed in rotated print mode." },
			{ "NoSideways",
					"This operation is not allowed in sideways print mode." },
			{ "PrinterBusy", "Printer is busy." },

			{ "BadCheckHealthLevel",
					"The value of the nLevel parameter is invalid." },
			{ "CheckHealthGeneralFailure",
					"checkHealth: Failed - checkHealth is invalid at this time." },
			{ "CheckHealthInternalSuccess", "checkHealth (Internal): Successful" },
			{ "CheckHealthInternalFailure", "checkHealth (Internal): Failed" },
			{ "CheckHealthExternalSuccess", "checkHealth (External): Successful" },
			{ "CheckHealthExternalFailure", "checkHealth (External): Failed" },
			{ "CheckHealthInteractiveSuccess",
					"checkHealth (Interactive): Successful" },
			{ "CheckHealthInteractiveFailure",
					"checkHealth (Interactive): Failed" },
			{ "PrintImmediateError", "Error In printImmediate Function" },
			{ "DSAlreadyOpen", "The device service is already open." },
			{ "BadDCVersion", "The device class version is not supported." },
			{ "EnableFailed", "The device could not be enabled." },
			{ "DisableFailed", "The device could not be disabled." },
			{ "NoDirectIOs", "No directIO commands are supported." },
			{ "NotOpen", "The device is not open." },
			{ "NotClaimed", "The device is not claimed." },
			{ "NotEnabled", "The device is not enabled." },
			{ "Enabled", "The operation is not allowed while the device is enabled." },
			{ "NotIdle", "The device is not idle." },
			{ "ClaimFailed", "The device could not be claimed." },
			{ "ReleaseFailed", "The device could not be released." },
			{ "POSPrinterFailed", "The printer reported a failure." },
			{ "ArrayTooSmall", "The array is too small for the result." },
			{ "NotSupported", "The operation is not supported by this printer." },
			{ "NoStation", "The specified station is not present." } };
}
