package com.elvomex.jpos;
import java.io.PrintWriter;
import java.util.Date;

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
 * Service object for a POS printer, declared against every POSPrinter service interface from 1.2
 * through 1.10. Each method writes one timestamped line to print_writer when FILE_LOG_SAVE is 1.
 * The line is tagged "Cash Drawer" when releaseDevice is 1 and "POSPrinter" otherwise. The answer
 * itself comes from deviceClass, statusControl or a constant.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19, POSPrinterService110, POSPrinterConst, JposConst, JposServiceInstance, BaseService {
  /**
   * Source of getCoverOpen only; the other state getters read deviceClass or return constants.
   */
  protected StatusControl statusControl;
  /**
   * Written to only when FILE_LOG_SAVE is 1, so it must be open whenever that flag is set.
   */
  PrintWriter print_writer;
  /**
   * Overwritten with the current time on every logged call, so it holds the time of the latest log
   * line, not of any device event.
   */
  protected Date toDay;
  private JposSettings jposSettings;
  /**
   * Starts null, and every getter that reads it dereferences it without a check, so it must be
   * assigned before those getters are used.
   */
  private DeviceClass deviceClass = null;
  /**
   * Together with deviceEnabled, this gates the setters below: claimed is tested first, then
   * deviceEnabled.
   */
  private boolean claimed;
  private boolean deviceEnabled;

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
    // The raw code 106 is thrown only when the journal station is absent. It is distinct from the
    // NOTCLAIMED and DISABLED codes used just above.
    if (!deviceClass.capJrnPresent)
      throw new JposException(106);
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
      throw new JposException(106);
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
      throw new JposException(106);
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
      throw new JposException(106);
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
}
