/*
 * Holds configuration and run-time state for a device service: device and port strings, timing and
 * pulse values, open, claimed and enabled flags for PRT and CDS, an output ID counter, an error
 * code and string, drawer and printer status, a JNativeCommonPort, and fixed byte sequences and
 * bitmap fields. Accessors only store and return values, with no checks, and the setters that
 * declare JposException contain nothing that throws it. The output ID, error, status and port
 * accessors are synchronized and the others are not. Many fields are also public, so other code
 * can bypass the accessors.
 */
package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;

import jpos.JposConst;
import jpos.JposException;

public class JposSettings implements JposConst {

    private String deviceCatagory;

    protected String getDeviceCatagory(){
    	return deviceCatagory;
    }
    
    protected void setDeviceCatagory(String CatagoryName) throws JposException{
    	deviceCatagory = CatagoryName;
    }
    
    private String deviceClassName;

    protected String getDeviceClassName() {
        return deviceClassName;
    }

    protected void setDeviceClassName(String className) throws JposException {

        deviceClassName = className;
    }

    private String portName;

    protected String getPortName() {
        return portName;
    }

    protected void setPortName(String name) throws JposException {
        portName = name;
    }

    private String portSettings;

    protected String getPortSettings() {
        return portSettings;
    }

    protected void setPortSettings(String settings) throws JposException {
        portSettings = settings;
    }

    private long statusTimeDelay;

    protected long getStatusTimeDelay() {
        return statusTimeDelay;
    }

    protected void setStatusTimeDelay(long delay) throws JposException {
        statusTimeDelay = delay;
    }
    private long PinNo;

    protected long getPinNo() {
        return PinNo;
    }

    protected void setPinNo(long pinNo){
        PinNo = pinNo;
    }

    private long PulseOnTime;

    protected long getPulseOnTime() {
        return PulseOnTime;
    }

    protected void setPulseOnTime(long pulseOnTime){
        PulseOnTime = pulseOnTime;
    }

    private long PulseOffTime;

    protected long getPulseOffTime() {
        return PulseOffTime;
    }

    protected void setPulseOffTime(long pulseOffTime){
        PulseOffTime = pulseOffTime;
    }

    private long timeout;

    private long statusTimeout;

    private String logicalDeviceName;

    protected String getLogicalDeviceName() {
        return logicalDeviceName;
    }

    protected void setLogicalDeviceName(String logicalName) {
        logicalDeviceName = logicalName;
    }

    private String physicalDeviceDescription;

    protected String getPhysicalDeviceDescription() {
        return physicalDeviceDescription;
    }

    /**
     * Writes physicalDeviceDescription, the field that getPhysicalDeviceDescription returns.
     */
    protected void setProductDescription(String description) {
        physicalDeviceDescription = description;
    }

    private String physicalDeviceName;

    protected String getPhysicalDeviceName() {
        return physicalDeviceName;
    }

    /**
     * Writes physicalDeviceName, the field that getPhysicalDeviceName returns.
     */
    protected void setProductName(String deviceName) {
        physicalDeviceName = deviceName;
    }

    /**
     * The six flag accessors read and write the public fields prtopened through cdrenabled
     * declared further down. Direct field writes and these methods therefore see the same value,
     * and every flag starts false.
     */
    protected boolean getCDSOpened() {
        return cdropened;
    }

    protected void setCDSOpened(boolean opened ) {
    	cdropened = opened;
    }
    
    protected boolean getPRTOpened() {
        return prtopened;
    }

    protected void setPRTOpened(boolean opened ) {
    	prtopened = opened;
    }
    
    protected boolean getCDSClaimed() {
        return cdrclaimed;
    }

    protected void setCDSClaimed(boolean claimed ) {
    	cdrclaimed = claimed;
    }
    
    protected boolean getPRTClaimed() {
        return prtclaimed;
    }

    protected void setPRTClaimed(boolean claimed ) {
    	prtclaimed = claimed;
    }
    
    protected boolean getCDSEnabled() {
        return cdrenabled;
    }

    protected void setCDSEnabled(boolean enabled ) {
    	cdrenabled = enabled;
    }
    
    protected boolean getPRTEnabled() {
        return prtenabled;
    }

    protected void setPRTEnabled(boolean enabled ) {
    	prtenabled = enabled;
    }
    
    private boolean doWaitForFitStation;

    private long errorResponseTimeout;

    /**
     * Private and touched only by the three synchronized methods below, so concurrent
     * incrementOutputID calls are not lost. Example: after ResetOutputID and two increments,
     * getOutputID returns 2; past Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
     */
    private int  outputID;
    
    protected synchronized int getOutputID() {
        return outputID;
    }

    protected synchronized void ResetOutputID() {
        outputID = 0;
    }
    
    protected synchronized void incrementOutputID() {
    	outputID++;
    }
    
    private int errorCode;

    protected synchronized int getErrorCode() {
        return errorCode;
    }

    protected synchronized void setErrorCode(int code) {
        errorCode = code;
    }

    private int errorLevel;

    protected synchronized int getErrorLevel() {
        return errorLevel;
    }

    private String errorString;

    protected synchronized String getErrorString() {
        return errorString;
    }

    protected synchronized void setErrorString(String errorString) {
        this.errorString = errorString;
    }
    
    /**
     * The lock covers only calls through these methods; DrawerStatus and PrinterStatus are public
     * fields and can also be read or written directly.
     */
    protected synchronized void setDrawerStatus(int cdrstatus) {
        DrawerStatus= cdrstatus;
    }

    protected synchronized int getDrawerStatus() {
        return DrawerStatus;
    }

    protected synchronized void setPrinterStatus(int prtstatus) {
        PrinterStatus= prtstatus;
    }

    protected synchronized int getPrinterStatus() {
        return PrinterStatus;
    }

    /**
     * Stores the reference itself, so every holder of this JposSettings shares that port object;
     * the public field jNativeCommonPort is the same storage.
     */
    protected synchronized void setPortInfo(JNativeCommonPort port) {
        jNativeCommonPort = port;
    }

    protected synchronized JNativeCommonPort getPortInfo() {
        return jNativeCommonPort;
    }
    
    
    /**
     * Only doWaitForFitStation is set here; the other fields keep Java defaults (null, 0, false)
     * or their own initializers.
     */
    public JposSettings() {

        doWaitForFitStation = true;
    }

    /**
     * These strings stay null until other code assigns them; nothing in this class derives them
     * from the byte arrays below.
     */
    public String  SetBitmapStr1;
    public String  SetBitmapStr2;
    public String  EscCommandStr;
    public String  NormalTimesStr;
    public String  DoubleWidthStr;
    public String  DoubleHeightStr;
    public String  QuadTimesStr;
    
    /**
     * Instance field initializers create new arrays for each JposSettings object, so changing an
     * element affects only that object; the arrays are public and mutable.
     */
    public byte[] m_DownImage1 = {0x1b, 0x7c, 0x31, 0x42};
    public byte[] m_DownImage2 = {0x1b, 0x7c, 0x32, 0x42};
    public byte[] m_ESCCMD = {0x1b, 0x7c};
    public byte[] m_NormalTimes = {0x1b, 0x7c, 0x31, 0x43};
    public byte[] m_DoubleWidth = {0x1b, 0x7c, 0x32, 0x43};
    public byte[] m_DoubleHeight = {0x1b, 0x7c, 0x33, 0x43};
    public byte[] m_QuadTimes = {0x1b, 0x7c, 0x34, 0x43};
    public String  Code128A;
    public String  Code128B;
    public String  Code128C;
    public byte[] m_Code128A = {0x7b, 0x41};
    public byte[] m_Code128B = {0x7b, 0x53};
    public byte[] m_Code128C = {0x7b, 0x43};
    public byte[] SetBitmapData = {0x1d, 0x2f, 0x30, 0x1b, 0x61, 0x30};
    public byte[] SetBitmapDataWidthDouble = {0x1d, 0x2f, 0x31, 0x1b, 0x61, 0x30};
    public byte[] SetBitmapDataHeightDouble = {0x1d, 0x2f, 0x32, 0x1b, 0x61, 0x30};
    public byte[]       SetBitmapDataQuad = {0x1d, 0x2f, 0x33, 0x1b, 0x61, 0x30};
    public byte[]       LeftAlign = {0x1b, 0x61, 0x30};
    public byte[]       CenterAlign = {0x1b, 0x61, 0x31};
    public byte[]       RightAlign = {0x1b, 0x61, 0x32};

    /**
     * All of these start null; their lengths and contents come from other code.
     */
    public int[]  m_BitmapDataSize;
    public byte[]      m_BitmapData1;
    public byte[]      m_BitmapData2;
    public String        m_BitmapFilename1;
    public String        m_BitmapFilename2;
    public int[]    m_BitmapStation;
    public int[]         m_BitmapWidth;
    public int[]         m_BitmapAlignment;
    public boolean[]     m_BitmapQuality;
    public int[]         m_BitmapCtrl;

	public  boolean  prtopened;
	public  boolean  cdropened;
	public  boolean  prtclaimed;
	public  boolean  cdrclaimed;
	public  boolean  prtenabled;
	public  boolean  cdrenabled;
    
    public  JNativeCommonPort  jNativeCommonPort;

    public  int    releaseDevice;
    
    public int  SequenceIndex;
    public boolean  OpenDrawer;
    public int  PrinterStatus;
    public int  PortUsageCount;
    public boolean  scaleFlag;
    public int  DrawerStatus;
 
    /**
     * An instance field, not static, despite its constant-style name; each object starts with 0.
     */
    public int  FILE_LOG_SAVE=0;
    
    /**
     * A static final int constant, so compilers copy the value 0 into classes that reference it.
     */
    public static final int  BARCODE_PARSERED_DISABLE=0;
	                      
}
