/*
 * Configures a receipt-only device model with barcode printing enabled, a 512-dot receipt line and
 * a character set list that includes 949. setCharacterSet accepts only the listed code pages.
 * setRecLineChars and setRecLineSpacing store whatever they are given, and setRecLineChars derives
 * the line width from the character count.
 */
package com.elvomex.jpos;

import jpos.JposException;

/**
 * TB202-COM(S)型/TB202(M)型/TB205型/TB206(S/M)型/TB205基板型
 */
public class DeviceThermal extends DeviceClass{
	/**
	 * The constructor of DeviceThermal class.
	 */
	public DeviceThermal( boolean capDrawer, boolean capPowerReport )	{
		// The base constructor shown ignores both flags, so they do not affect any capability set
		// here.
		super( capDrawer, capPowerReport );

		// Height / Width Ratio
		
		this.recDotHeight = 0.141;
		this.recDotWidth =  0.141;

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

		this.capDrawerStatus    = true;
		this.capCharacterSet    = PTR_CCS_ASCII;
		this.capCoverSensor     = true;
		this.capRecPresent      = true;

		this.capRecBarCode      = true;   // Barcode Printing is supported
		this.capRecBitmap       = true;   // Bitmap is supported
		this.capRecRaster       = true;
		this.capLogoStore       = true;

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

		this.characterSetCP     = "Cp" + this.characterSet;
		// The cases in setCharacterSet must match this list so every advertised code page can be
		// selected.
		this.characterSetList = 
			"437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,949,998,999,1001,1250,1251," +
			"1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848";

		// //RECEIPT printer state ------------------------------------------------------------
		this.recLineChars     = 42;
		this.recLineCharsList = "33,40,42,56";
		this.recLineHeight    = 24;
		this.recLineSpacing   = 30;
		this.recLineWidth     = 512;
		// With recLineSpacing 30, these give 4 lines to the cutter (120/30) and 6 to the tear bar
		// (168/30 = 5 remainder 18, rounded up).
		this.recDotsToPaperCut= 120;
		this.recDotsToTearBar = 168;
		this.recBarCodeRotationList = "0";
		this.capMatchFirmware = true;
		this.capMemorySwitchSetting = true;
	}

	/**
	 * Anything not listed throws JPOS_E_ILLEGAL before either field changes.
	 */
	protected void setCharacterSet( int characterSet ) throws JposException 	{
		switch (characterSet) {
			case 437: case 737: case 772: case 774: case 851: case 852: case 855: case 857: case 858:
			case 860: case 861: case 862: case 863: case 864: case 865: case 866: case 869: case 874:
			case 928: case 932: case 949: case 998: case 999: case 1001: case 1250: case 1251: case 1252:
			case 2001: case 3001: case 3002: case 3011: case 3012: case 3021: case 3041:
			case 3840: case 3841: case 3843: case 3844: case 3845: case 3846: case 3847: case 3848:
				this.characterSet = characterSet;
				this.characterSetCP = "Cp" + characterSet;
				return;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	/**
	 * There is no range check, so any value is stored, including one outside recLineCharsList, and
	 * the width follows it: 56 gives 672 and 0 gives 0.
	 */
	protected void setRecLineChars( int lines ) throws JposException {
		this.recLineChars = lines;
		this.recLineWidth = lines * 12;	// Approximation.  Actual depends on font.
	}

	protected void setRecLineSpacing( int spacing ) throws JposException {
		this.recLineSpacing = spacing;
	}
}
