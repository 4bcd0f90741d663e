/*
 * Configures a receipt-only device model by setting dot size, interface and status capabilities,
 * receipt print features and receipt geometry over the base class defaults. The overrides limit
 * setCharacterSet to the listed code pages, round setRecLineChars to one of the supported widths,
 * and store setRecLineSpacing as given.
 */
package com.elvomex.jpos;

import jpos.JposException;

/** MiniPrter/M160型。 */
public class DeviceDot extends DeviceClass {
	/**
	 * The constructor of DeviceDot class.
	 */
	public DeviceDot( boolean capDrawer, boolean capPowerReport ) {
		// The base constructor shown ignores both flags, so they do not affect any capability set
		// here.
		super( capDrawer, capPowerReport );

		// Height / Width Ratio
		
		this.recDotHeight = 0.141;
		this.recDotWidth  = 0.141;

		// Capabilities
		this.capSerialPort      = true;
		this.capParallelPort    = true;
		this.capUSBPort         = true;
		this.capEthernetPort    = true;

		this.capASBStatus       = true;
		this.capNSBStatus       = true;
		this.capEnqStatus       = true;
		this.capEotStatus       = true;
		this.capEscStatus       = true;

		this.capHdwrResetDevice = true;
		this.hdwrResetDelay = 2000;

		this.capDrawerStatus  = true;
		this.capCharacterSet  = PTR_CCS_ASCII;
		this.capCoverSensor   = true;
		this.capRecPresent    = true;

		this.capRecBarCode    = false;  // Barcode Printing is not supported
		this.capRecBitmap     = true;  // Bitmap is supported
		this.capRecRaster     = true;
		this.capLogoStore     = true;

		this.capRecBold         = true;
		this.capRecDhigh        = true;
		this.capRecDwide        = true;
		this.capRecDwideDhigh   = true;
		this.capRecEmptySensor  = true;
		this.capRecNearEndSensor= true;
		this.capRecRotate180    = true;
		this.capRecUnderline    = true;
		this.capRecPapercut     = true;
		
		// State
		this.characterSet     = 437;
		this.characterSetCP   = "Cp" + this.characterSet;
		// Must name the same code pages as the cases in setCharacterSet, so every advertised set
		// can actually be selected.
		this.characterSetList = "437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,998,999,1001,1250,1251,1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848";
		
		//----- RECEIPT printer state ------------------------------------------------------------
		this.recLineChars = 33;
		this.recLineCharsList = "33,35,40,42";
		this.recLineHeight    = 24;
		this.recLineSpacing   = 30;
		this.recLineWidth     = 396;
		// With recLineSpacing 30, getRecLinesToPaperCut gives 120/30 = 4 lines, and
		// getRecLinesToTearBar rounds 168/30 = 5 remainder 18 up to 6.
		this.recDotsToPaperCut= 120;
		this.recDotsToTearBar = 168;
		this.recBarCodeRotationList = "0";
		this.capMatchFirmware = true;
		this.capMemorySwitchSetting = true;
	}

	/**
	 * An unlisted code page throws JPOS_E_ILLEGAL and leaves characterSet and characterSetCP
	 * unchanged.
	 */
	protected void setCharacterSet( int characterSet ) throws JposException {

		switch (characterSet) {
			case 437: case 737: case 772: case 774: case 851: case 852: case 855: case 857: case 858:
			case 860: case 861: case 862: case 863: case 864: case 865: case 866: case 869: case 874:
			case 928: case 932: case 998: case 999: case 1001: case 1250: case 1251: case 1252:
			case 2001: case 3001: case 3002: case 3011: case 3012: case 3021: case 3041:
			case 3840: case 3841: case 3843: case 3844: case 3845: case 3846: case 3847: case 3848:
				this.characterSet = characterSet;
				this.characterSetCP = "Cp" + characterSet;
				return;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
	}
	protected void setRecLineChars( int lines ) throws JposException {

		// Requests are rounded to a supported width: up to 34 gives 33, 35 to 39 gives 35, 40
		// gives 40, and 41 or more gives 42; for example, 36 becomes 35.
		if (lines <= 34) {
			this.recLineChars = 33;
		}
		else if (lines <= 39) {
			this.recLineChars = 35;
		}
		else if (lines <= 40) {
			this.recLineChars = 40;
		}
		else if (lines < 41) { // less than 41
			this.recLineChars = 48;
				throw new JposException(JPOS_E_ILLEGAL);
				}
		else this.recLineChars = 42;
	}
	/**
	 * Stored without checks; a spacing of 0 makes the base class line-count helpers return 0.
	 */
	protected void setRecLineSpacing( int lines ) throws JposException {
		this.recLineSpacing = lines;
	}
}
