package com.elvomex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * Base printer description: capability and state fields stay false, zero or empty unless a
 * subclass constructor sets them, and most setters reject changes unless a subclass overrides
 * them.
 */
public class DeviceClass implements POSPrinterConst,JposConst {
	/**
	 * Dot sizes default to 1.0 mm so that any sizes derived from them have a usable value before a
	 * subclass sets the real ones.
	 */
	protected double jrnDotHeight = 1.0; // Journal dot height in mm
	protected double recDotHeight = 1.0; // Receipt dot height in mm
	protected double slpDotHeight = 1.0; // Slip dot height in mm
	protected double jrnDotWidth = 1.0; // Journal dot width in mm
	protected double recDotWidth = 1.0; // Receipt dot width in mm
	protected double slpDotWidth = 1.0; // Slip dot width in mm

	// Capabilities set by the subclass
	protected boolean capSerialPort; // Can serial interface be used?
	protected boolean capParallelPort; // Can parallel interface be used?
	protected boolean capUSBPort; // Can USB interface be used?
	protected boolean capEthernetPort; // Can Ethernet interface be used?
	protected boolean capASBStatus;
	protected boolean capNSBStatus;
	protected boolean capEnqStatus;
	protected boolean capEotStatus;
	protected boolean capEscStatus;
	protected boolean capHdwrResetDevice; // If printer can perform a hardware reset of the print device
	protected long hdwrResetDelay; // Number of milliseconds printer takes to complete hardware reset
	protected boolean capMatchFirmware; // Can transmit to LPTx to match the firmware version
	protected boolean capMemorySwitchSetting; // Can transmit to LPTx to switch firmware setting
	protected boolean capDrawerStatus; // Can query the drawer status
	protected int capCharacterSet; // Character set capability
	protected boolean capCoverSensor; // Does printer have sensor to detect cover opening?
	protected boolean capJrnPresent; // Does printer have journal station?
	protected boolean capRecPresent; // Does printer have receipt station?
	protected boolean capSlpPresent; // Does printer have slip station?
	protected boolean capSlpFullslip; // Does slip station work like receipt station if paper present in station?
	protected boolean capJrn2Color; // Does journal station have more than one color?
	protected boolean capRec2Color; // Does receipt station have more than one color?
	protected boolean capSlp2Color; // Does slip station have more than one color?
	protected boolean capRecBarCode; // Can printer receipt station print barcodes through firmware extensions?
	protected boolean capSlpBarCode; // Can printer slip station print barcodes through firmware extensions?
	protected boolean capRecBitmap; // Can printer receipt station print bitmaps through firmware extensions?
	protected boolean capSlpBitmap; // Can printer slip station print bitmaps through firmware extensions?
	protected boolean capRecRaster;
	protected boolean capSlpRaster;
	protected boolean capLogoStore;
	protected boolean capJrnBold; // Can printer journal station print using double-strike?
	protected boolean capRecBold; // Can printer receipt station print using double-strike?
	protected boolean capSlpBold; // Can printer slip station print using double-strike?
	protected boolean capJrnDhigh; // Can printer journal station print double-high?
	protected boolean capRecDhigh; // Can printer receipt station print double-high?
	protected boolean capSlpDhigh; // Can printer slip station print double-high?
	protected boolean capJrnDwide; // Can printer journal station print double-wide?
	protected boolean capRecDwide; // Can printer receipt station print double-wide?
	protected boolean capSlpDwide; // Can printer slip station print double-wide?
	protected boolean capJrnDwideDhigh; // Can printer journal station print double-wide and double-high?
	protected boolean capRecDwideDhigh; // Can printer receipt station print double-wide and double-high?
	protected boolean capSlpDwideDhigh; // Can printer slip station print double-wide and double-high?
	protected boolean capJrnEmptySensor; // If journal station has supply-out sensor
	protected boolean capRecEmptySensor; // If receipt station has supply-out sensor
	protected boolean capSlpEmptySensor; // If slip station has supply-out sensor
	protected boolean capRecLeft90;
	protected boolean capSlpLeft90;
	protected boolean capJrnNearEndSensor; // Can printer journal station detect low supply (near end of supply)?
	protected boolean capRecNearEndSensor; // Can printer receipt station detect low supply (near end of supply)?
	protected boolean capSlpNearEndSensor; // Can printer slip station detect low supply (near end of supply)?
	protected boolean capRecRight90; // Can printer print receipt station vertically?
	protected boolean capSlpRight90; // Can printer print slip station vertically?
	protected boolean capRecRotate180; // Can printer print rotate 180 degree ?
	protected boolean capSlpRotate180; // Can printer print rotate 180 degree ?
	protected boolean capJrnUnderline; // Can printer journal station print using underline?
	protected boolean capRecUnderline; // Can printer receipt station print using underline?
	protected boolean capSlpUnderline; // Can printer slip station print using underline?
	protected boolean capJrnItalic; // Can printer journal station print using italic?
	protected boolean capRecItalic; // Can printer receipt station print using italic?
	protected boolean capSlpItalic; // Can printer slip station print using italic?
	protected boolean capRecPapercut; // Can printer receipt station cut?
	protected boolean capRecStamp;

	// State
	protected int characterSet = 437; // Current character set used by printer
	/**
	 * Built from characterSet at field initialization, giving "Cp437". Anything that changes
	 * characterSet must rebuild this too, as setCharacterSet does.
	 */
	protected String characterSetCP = "Cp" + characterSet; // Encoding name of characterSet
	/**
	 * Subclasses that check the value in setCharacterSet repeat this list as switch cases, so the
	 * list and the cases must be changed together.
	 */
	protected String characterSetList = "437,737,772,774,851,852,855,857,858,860,861,862,863,864,865,866,869,874,928,932,998,999,1001,1250,1251,1252,2001,3001,3002,3011,3012,3021,3041,3840,3841,3843,3844,3845,3846,3847,3848"; // List of character sets supported by printer in comma-delimited format
	protected boolean coverOpen; // Cover open status

	protected int jrnLineChars; // Number of characters per line on journal station
	protected int recLineChars; // Number of characters per line on receipt station
	protected int slpLineChars; // Number of characters per line on slip station
	protected boolean jrnLetterQuality; // Can journal station print in letter-quality?
	protected boolean recLetterQuality; // Can receipt station print in letter-quality?
	protected boolean slpLetterQuality; // Can slip station print in letter-quality?
	protected String jrnLineCharsList = ""; // List of possible jrnLineChars in comma-delimited format
	protected String recLineCharsList = ""; // List of possible recLineChars in comma-delimited format
	protected String slpLineCharsList = ""; // List of possible slpLineChars in comma-delimited format
	protected int jrnLineHeight; // Number of dots per line on the journal station
	protected int recLineHeight; // Number of dots per line on the receipt station
	protected int slpLineHeight; // Number of dots per line on the slip station
	protected int jrnLineSpacing; // Line spacing in dots on the journal station
	protected int recLineSpacing; // Line spacing in dots on the receipt station
	protected int slpLineSpacing; // Line spacing in dots on the slip station
	protected int jrnLineWidth; // Width of line on the journal station
	protected int recLineWidth; // Width of line on the receipt station
	protected int slpLineWidth; // Width of line on the slip station
	protected int recLineWidthRotate90; // Width of line on the receipt station in Rotate 90 mode
	protected int slpLineWidthRotate90; // Width of line on the slip station in Rotate 90 mode
	protected int recLineCharsRotate90; // Characters per line on the receipt station in Rotate 90 mode
	protected int slpLineCharsRotate90; // Characters per line on the slip station in Rotate 90 mode
	protected int recDotsToPaperCut; // Dots from the current print head position to the cutter on the receipt station
	protected int recDotsToTearBar; // Dots from the current print head position to the tear bar on the receipt station
	protected int slpMaxDots; // Maximum number of dots the printer slip head can travel in the slip-forward direction
	protected String recBarCodeRotationList = ""; // Rotation directions for printing a barcode on receipt station
	protected String slpBarCodeRotationList = ""; // Rotation directions for printing a barcode on slip station
	protected boolean capConcurrentJrnRec; // Can receipt station lift and journal station print concurrently
	protected boolean capConcurrentJrnSlp; // Can slip station lift and journal station print concurrently
	protected boolean capConcurrentRecSlp; // Can slip station lift and receipt station print concurrently
	protected String fontTypefaceList = ""; // Comma-delimited list of valid typeface names
	/**
	 * Starts at PTR_MM_DOTS, and resetState sets it back to PTR_MM_DOTS.
	 */
	protected int mapMode = PTR_MM_DOTS; // Unit of measure to use when receipt/slip are used with special rotation
	protected int rotateSpecial = PTR_RP_NORMAL; // Special rotation setting when receipt/slip paper is used
	protected int slpLinesNearEndToEnd; // Number of feedable lines remaining between paper-low and empty
	protected boolean drawerOpened;

	public DeviceClass( boolean capDrawer, boolean capPowerReport )	{
	}

	/**
	 * Only mapMode is reset; every other state field keeps its current value.
	 */
	protected void resetState()	{
		this.mapMode = POSPrinterConst.PTR_MM_DOTS;
	}
	protected int getCapCharacterSet() throws JposException {
		return capCharacterSet;
	}
	protected int getCharacterSet() throws JposException {
		return characterSet;
	}
	/**
	 * Accepts any number without checking characterSetList; for example, 1252 gives "Cp1252".
	 * Subclasses override this to reject values they do not list.
	 */
	protected void setCharacterSet(int characterSet) throws JposException {
		this.characterSet = characterSet;
		this.characterSetCP = "Cp" + characterSet;
	}
	protected String getCP() throws JposException {
		return characterSetCP;
	}
	/**
	 * Returns a new String object with the same text, not the field itself.
	 */
	protected String getCharacterSetList() throws JposException {
		return new String(characterSetList);
	}
	protected synchronized int getJrnLineChars() throws JposException {
		return jrnLineChars;
	}
	/**
	 * Always rejects with JPOS_E_ILLEGAL here; a device that allows the change must override this.
	 */
	protected void setJrnLineChars(int jrnLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected synchronized int getRecLineChars() throws JposException {
		return recLineChars;
	}
	/**
	 * Rejected here; DeviceDot and DeviceThermal override this to accept a width.
	 */
	protected void setRecLineChars(int recLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected synchronized int getRecLineWidth() throws JposException {
		return recLineWidth;
	}
	protected synchronized int getSlpLineChars() throws JposException {
		return slpLineChars;
	}
	protected void setSlpLineChars(int slpLineChars) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected String getJrnLineCharsList() throws JposException {
		return new String(jrnLineCharsList);
	}
	protected String getRecLineCharsList() throws JposException {
		return new String(recLineCharsList);
	}
	protected String getSlpLineCharsList() throws JposException {
		return new String(slpLineCharsList);
	}
	protected int getJrnLineHeight() throws JposException {
		return jrnLineHeight;
	}
	protected int getRecLineHeight() throws JposException {
		return recLineHeight;
	}
	protected int getSlpLineHeight() throws JposException {
		return slpLineHeight;
	}
	protected synchronized int getJrnLineSpacing() throws JposException {
		return jrnLineSpacing;
	}
	protected void setJrnLineSpacing(int jrnLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected synchronized int getRecLineSpacing() throws JposException {
		return recLineSpacing;
	}
	/**
	 * Rejected here; DeviceDot and DeviceThermal override this to store the spacing.
	 */
	protected void setRecLineSpacing(int recLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected synchronized int getSlpLineSpacing() throws JposException {
		return slpLineSpacing;
	}
	protected void setSlpLineSpacing(int slpLineSpacing) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	protected String getRecBarCodeRotationList() throws JposException {
		return new String(recBarCodeRotationList);
	}
	protected String getSlpBarCodeRotationList() throws JposException {
		return new String(slpBarCodeRotationList);
	}
	/**
	 * Rounds up so the paper is fed at least recDotsToPaperCut dots: 120 dots at spacing 30 gives
	 * 4 lines, and 130 gives 5. A spacing of 0 returns 0 instead of dividing by zero.
	 */
	protected synchronized int getRecLinesToPaperCut()	{
		int rtn=0;
		if ( recLineSpacing == 0 ) return( 0 );
		if ( recDotsToPaperCut % recLineSpacing != 0 ) rtn=(recDotsToPaperCut/recLineSpacing)+1;
		else rtn=recDotsToPaperCut/recLineSpacing;
		return rtn;
	}
	/**
	 * Rounds up the same way: 168 dots at spacing 30 is 5 lines with 18 dots left over, so it
	 * returns 6.
	 */
	protected synchronized int getRecLinesToTearBar()	{
		int rtn=0;
		if ( recLineSpacing == 0 ) return( 0 );
		if ( recDotsToTearBar % recLineSpacing != 0 ) rtn=(recDotsToTearBar/recLineSpacing)+1;
		else rtn=recDotsToTearBar/recLineSpacing;
		return rtn;
	}
	/**
	 * Rounds down instead, dropping a partial line: a width of 400 at spacing 30 gives 13. A
	 * spacing of 0 returns 0.
	 */
	protected synchronized int getRecLinesRotate90()	{
		if ( recLineSpacing == 0 ) return( 0 );
		return( recLineWidthRotate90 / recLineSpacing );
	}
	protected synchronized int getSlpLinesRotate90()	{
		if ( slpLineSpacing == 0 ) return( 0 );
		return( slpLineWidthRotate90 / slpLineSpacing );
	}
}
