package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import com.elvomex.jpos.JNativePort.JNativeSharedPortException;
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
 * JavaPOS POSPrinter service that buffers output between transactionPrint calls and sends it
 * through jNativeCommonPort. The output methods shown require a claimed and enabled device.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14,
        POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19,
        POSPrinterService110, POSPrinterConst, JposConst, JposServiceInstance, BaseService {

    private JposSettings jposSettings;
    private DeviceClass deviceClass = null;

    private boolean claimed;
    private boolean deviceEnabled;
    private String topLogo;
    private String bottomLogo;

    protected boolean m_bCapStatisticsReporting;
    protected boolean m_bCapUpdateStatistics;
    protected boolean bMapCharacterSet;
    /**
     * transactionPrint casts each entry here to byte[], so only byte arrays may be queued.
     */
    protected Vector vTransactionVector;
    protected JNativeCommonPort jNativeCommonPort;
    protected EventControl eventControl;

    protected BMP bitImage;
    protected SEWOOImage JaiImage;

    /**
     * Holds the last accepted transactionPrint control value, either PTR_TP_TRANSACTION or
     * PTR_TP_NORMAL.
     */
    protected int nTransactionStatus;
    protected int nTransactionCounter;
    protected int nLF;
    protected int nTransactionStation;
    protected boolean asyncMode;
    protected ResourceBundle strResources;
    protected ResourceBundle ptrResources;

    PrintWriter print_writer;
    protected Date toDay;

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

        // station 1 is checked against the slip capabilities
        switch (nStation_) {
            case 1:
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

        // A width of -11 passes through as is. Only positive widths go through convertByMapMode,
        // and its exceptions are dropped.
        if (nWidth_ == -11) {
            nWidth_ = nWidth_;
        } else if (nWidth_ > 0 && nWidth_ != -11) {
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
                // slot clears the other's flag. transactionPrint re-sends slot 1's data when its
                // flag is 0 before it prints a bitmap marker.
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
        int nDeviceReqID = 0;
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

                            if (jposSettings.m_BitmapFilename1 != null) {
                                if (jposSettings.m_BitmapCtrl[0] == 0) {
                                    if (jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10) != 0) {

                                        jposSettings.m_BitmapCtrl[0] = 1;
                                    }
                                }

                                // The 4-character marker is replaced by 3 alignment bytes and 6
                                // print-command bytes, a net gain of 5. For a 20-character entry
                                // with the marker at index 10, the result is 10 + 3 + 6 + 6 = 25
                                // bytes. These sizes come from tmp.length(), so they hold only
                                // when the default charset encodes each character as one byte.
                                byte[] TheImageByteArray = new byte[tmp.length() + 5];
                                int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
                                int NextIndex = Index + 4;

                                theByteArray = tmp.getBytes();
                                int ImageLength = theByteArray.length;

                                System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                                // The alignment holds the PTR_BM_* value that setBitmap accepted.
                                // Any other value leaves these 3 bytes as zero.
                                switch (jposSettings.m_BitmapAlignment[0]) {
                                    case -3:
                                        System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                        break;

                                    case -2:
                                        System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                        break;

                                    case -1:
                                        System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                        break;
                                }

                                // Values 0 to 3 select SetBitmapData, SetBitmapDataWidthDouble,
                                // SetBitmapDataHeightDouble or SetBitmapDataQuad. Any other stored
                                // width, such as a pixel width saved by setBitmap, falls to
                                // SetBitmapData.
                                switch (jposSettings.m_BitmapWidth[0]) {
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
                                String tmp2 = new String(TheImageByteArray);

                                sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            }

                            else {
                                // With no bitmap file recorded for slot 1, only the 4-character
                                // marker is dropped, so the entry shrinks by 4.
                                byte[] TheImageByteArray = new byte[tmp.length() - 4];
                                int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
                                int NextIndex = Index + 4;

                                theByteArray = tmp.getBytes();
                                int ImageLength = theByteArray.length;

                                System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                                System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
                                String tmp2 = new String(TheImageByteArray);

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
        int nDeviceReqID = 0;

        if (!vTransactionVector.isEmpty()) {

            for (int i = 0; i < vTransactionVector.size(); i++) {
                try {

                    String tmp = vTransactionVector.elementAt(i).toString();

                    if (tmp.indexOf(jposSettings.SetBitmapStr1) != -1 || tmp.indexOf(jposSettings.SetBitmapStr2) != -1) {

                        if (jposSettings.m_BitmapFilename1 != null) {
                            if (jposSettings.m_BitmapCtrl[0] == 0) {
                                if (jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10) != 0) {

                                    jposSettings.m_BitmapCtrl[0] = 1;
                                }
                            }

                            byte[] TheImageByteArray = new byte[tmp.length() + 5];
                            int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = tmp.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            switch (jposSettings.m_BitmapAlignment[0]) {
                                case -3:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                    break;

                                case -2:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;

                                case -1:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                            }

                            switch (jposSettings.m_BitmapWidth[0]) {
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
                            String tmp2 = new String(TheImageByteArray);

                            jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                        }

                        else {

                            byte[] TheImageByteArray = new byte[tmp.length() - 4];
                            int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = tmp.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
                            String tmp2 = new String(TheImageByteArray);

                            jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                        }

                    }

                    else {

                        byte[] theByteArray = tmp.getBytes();
                        jNativeCommonPort.writeData(theByteArray, theByteArray.length, 10);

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

}
