package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;

import java.awt.Image;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ResourceBundle;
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
 * JavaPOS POS printer service for interface versions 1.2 through 1.10. Every slip capability
 * reports false, cartridge and mark-feed features report none, and page-mode members only check
 * device state.
 */
public class POSPrinterService implements      POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19, POSPrinterService110,
POSPrinterConst, JposConst, JposServiceInstance, BaseService 
{
  protected ParseData parseData;
  protected Vector vTransactionVector;
  protected JNativeCommonPort jNativeCommonPort;
  protected StatusControl statusControl;
  protected CashStatusControl cashStatusControl;

  protected BMP bitImage;
  protected SEWOOImage JaiImage;


    /**
     * While this equals 0x000B, printMemoryBitmap queues its output in vTransactionVector instead
     * of writing it.
     */
    protected int nTransactionStatus ;   
 
  protected  ResourceBundle strResources;
  protected  ResourceBundle ptrResources;

  PrintWriter print_writer;

  protected Date toDay;
  private JposSettings jposSettings;
  private DeviceClass deviceClass = null;



private boolean claimed, deviceEnabled;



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
      case 2: // twips
        rtn = (int) (map_ * 0.017638888888888888 / dotDimension_);
        break;
      case 3: // thousandths of an inch
        rtn = (int) (map_ * 0.0254 / dotDimension_);
        break;
      case 4: // hundredths of a millimetre
        rtn = (int) ((map_ / 100.0)  / dotDimension_);
        break;
      default:
        rtn = map_;
        break;
    }
    return rtn;  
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
      case 2: // twips
        rtn = (int) (dots_ * dotDimension_ * 56.69291338582678);
        break;
      case 3: // thousandths of an inch
        rtn = (int) (dots_ * dotDimension_ * 39.37007874015748);
        break;
      case 4: // hundredths of a millimetre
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
	char soooh[] = { 27,'p','0',100,200 };
	int sendlen=0;
	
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
    int sendlen=0;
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

    int newWidth = width_;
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
        } catch (Exception e ) {};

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

            // When nTransactionStatus is 0x000B, the commands are appended to vTransactionVector
            // in print order instead of going to the port.
            if ( nTransactionStatus == 0x000B )           {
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
        } catch (Exception e ) {};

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
    if ( DotWidth > 255)  v = 1 ;
       else v = 0 ;

       // ESC a : justification, ESC 3 : line spacing, ESC * : bit image band
       byte[] DotAlignESC = new byte[] { 27,'a', align};
    // Line spacing 16 is set for the bands, and 24 is sent after the last band. The queued path
    // and the direct path both end with that restore.
    byte[] DotLineSpacingESC = new byte[] { 27,'3',16};
    byte[] DotLineOriginal = new byte[] { 27,'3',24};
    // ESC * 1 nL nH sends an 8-dot double-density bit image. nL is the low byte of DotWidth and nH
    // is 1 only above 255. For example, 384 dots send nL 128 and nH 1, and widths beyond 511 dots
    // are not represented exactly.
    byte[] DotBitmapFirst = new byte[] { 27,'*',1, (byte)DotWidth, (byte)v };

            try {
       if (  ( jposSettings.PrinterStatus & 0x000F ) > 0 ) {
           ExitThis = true ;
           throw new JposException( JposConst.JPOS_E_ILLEGAL );
       }

       if ( ExitThis ) return ;

            TotalCount = 0 ;
            if ( nTransactionStatus == 0x000B )           {
        vTransactionVector.add( DotAlignESC);
        vTransactionVector.add( DotLineSpacingESC);
        for ( int k = 0 ; k < numV ; k++) {
                   vTransactionVector.add( DotBitmapFirst );
            // Each band consumes DotWidth consecutive bytes, so the non-thermal output of
            // bitmapBigHandling must lie band after band, each DotWidth bytes long.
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
