/*
 * Carries a numeric printer error code and an optional wrapped exception, and turns the code into
 * message text: getErrorDescription takes a key from errorlist by the code and looks it up in a
 * POSPrinterResources bundle.
 */
package com.elvomex.jpos;

public class POSPrinterException extends Exception {

	private int nErrorCode;

	private Exception originalException;

	/**
	 * A new bundle is built for each exception object.
	 */
	POSPrinterResources printerResource = new POSPrinterResources();

	public POSPrinterException() {
		nErrorCode = 0;
		originalException = null;
	}

	public POSPrinterException(int nErrorCode) {

		this.nErrorCode = nErrorCode;
		originalException = null;
	}

	public POSPrinterException(int nErrorCode, Exception originalException) {

		this.nErrorCode = nErrorCode;
		this.originalException = originalException;
	}

	public int getErrorCode() {

		return nErrorCode;
	}

	public Exception getOriginalException() {

		return originalException;
	}

	public void setErrorCode(int nErrorCode) {

		this.nErrorCode = nErrorCode;
	}

	public void setOriginalException(Exception originalException) {

		this.originalException = originalException;
	}

	public String getErrorDescription() {
		// The error code is an index into errorlist. It must be 0 to 24, or
		// ArrayIndexOutOfBoundsException is thrown. Every name in it is a key in
		// POSPrinterResources.
		String error = errorlist[getErrorCode()];
		// Example: code 23 selects "Timeout" and returns "The printer operation failed to complete
		// in the alloted time."; the no-argument constructor leaves code 0, which gives the
		// MapMode text.
		return printerResource.getString(error);
	}

	/**
	 * Positions here are the error codes, so inserting a name shifts every later code to a
	 * different message.
	 */
	public String[] errorlist = { "MapMode", "BarCode",
			"CheckHealthInternalSuccess", "CheckHealthInternalFailure",
			"CheckHealthExternalSuccess", "CheckHealthExternalFailure",
			"CheckHealthInteractiveSuccess", "CheckHealthInteractiveFailure",
			"DSAlreadyOpen", "BadDCVersion", "EnableFailed", "DisableFailed",
			"NoDirectIOs", "NotOpen", "NotClaimed", "NotEnabled", "Enabled",
			"NotIdle", "NotSupported", "ClaimFailed", "ReleaseFailed",
			"POSPrinterFailed", "ArrayTooSmall", "Timeout",
			"PrintImmediateError" };
}
