package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ResourceBundle;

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
 * POS Printer service class handles data sent by the JavaPOS application to printer.
 * 
 * @fileoverview Implementation for JavaPOS Printer service.
 */
@SuppressWarnings("unused")
public class POSPrinterService
        implements
        POSPrinterService12,
        POSPrinterService13,
        POSPrinterService14,
        POSPrinterService15,
        POSPrinterService16,
        POSPrinterService17,
        POSPrinterService18,
        POSPrinterService19,
        POSPrinterService110,
        POSPrinterConst,
        JposConst,
        JposServiceInstance,
        BaseService {

    protected int inputDatasize;
    protected ParseData parseData;
    protected byte[] parseOutput;
    protected JNativeCommonPort jNativeCommonPort;
    protected EventControl eventControl;
    protected BMP bitImage;
    protected SEWOOImage JaiImage;
    protected ResourceBundle ptrResources;
    PrintWriter print_writer;
    protected Date toDay;

    private JposSettings jposSettings;
    private DeviceClass deviceClass = null;

    /**
     * Always returns 1.
     **/
    private int doWidthCalc(int nWidth, int nSymbology, int nDataLen) {
        return 1;
    }

    /**
     * Converts a value given in the current map mode to printer dots.
     * 
     * @param newValue
     *            Value in units of the current map mode.
     * @param dotheightwidth
     *            Size of one dot in millimetres.
     * @return Value after conversion.
     **/
    private int convertByMapMode(int newValue, double dotheightwidth) throws POSPrinterException {
        // If getMapMode fails, the value is treated as already being in dots.
        int newMapMode = 1;

        try {
            newMapMode = getMapMode();
        } catch (JposException exJpos) {
        }
        int newConvertedValue;

        switch (newMapMode) {
            case 1:
                return newValue;
            case 2:
                // Twips to millimetres is 25.4/1440 per twip; the result is truncated toward zero.
                newConvertedValue = (int) (0.017638888888888888 * newValue / dotheightwidth);
                break;
            case 3:
                // Thousandths of an inch become millimetres; with 0.125 mm dots, 1000 gives 203
                // dots.
                newConvertedValue = (int) (((newValue * 0.0254) / dotheightwidth));
                break;
            case 4:
                // Hundredths of a millimetre; with 0.125 mm dots, 1000 (10 mm) gives 80 dots.
                newConvertedValue = (int) (((newValue * 0.01) / dotheightwidth));
                break;
            default:
                // Any map mode other than 1 to 4 is rejected.
                throw new POSPrinterException(0);
        }
        return newConvertedValue;
    }

    /**
     * Validates barcode data for the given symbology.
     * 
     * @param sData: String
     *            Input String value of Barcode to be printed.
     * @param nSymbology
     *            Barcode symbology.
     * @return true for valid data, false otherwise.
     **/
    private boolean checkBarCodeDataValidity(String sData, int nSymbology) throws POSPrinterException {
        // Null and empty data are refused before any symbology check.
        if ((null == sData) || (sData.length() == 0)) {
            return false;
        }
        int dataLen = sData.length();

        switch (nSymbology) {
            case 101: // UPC-A
            case 102: // UPC-E
                if ((dataLen < 11) || (dataLen > 12)) {
                    return false;
                }
                return isNumeric(sData);
            case 103: // JAN8 (EAN 8)
                if ((dataLen < 7) || (dataLen > 8)) {
                    return false;
                }
                return isNumeric(sData);
            case 104: // JAN13 (EAN 13)
                if ((dataLen < 12) || (dataLen > 13)) {
                    return false;
                }
                return isNumeric(sData);
            case 106: // ITF
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }
                // ITF data must have an even number of digits.
                if (((dataLen % 2) == 0) == false) {
                    return false;
                }
                return isNumeric(sData);
            case 107: // Codabar (NW-7)
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }
                // charac format must be: charset - "ABCD$+-./:" (start with A,B,C,D stops)
                int i;
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    // A digit, A to D or one of $+-./: is accepted at any position.
                    if ((Character.isDigit(c) != true) && ((c != 'A') && (c != 'B') && (c != 'C') && (c != 'D')
                            && (c != '$') && (c != '+') && (c != '-') && (c != '.') && (c != '/') && (c != ':'))) {
                        return false;
                    }
                }
                return true;
            case 108: // Code39
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }

                // charset: digits, A-Z, space, $ % + - . / and * as start/stop character
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    // '*' is accepted only as the first or last character.
                    if ((i == 0) || (i == (dataLen - 1))) {
                        if (c == '*') {
                            continue;
                        }
                    }
                    if ((Character.isDigit(c) != true) && ((charUnicode < 65) || (charUnicode > 90)) // charset A-Z
                            && (charUnicode != 32) && ((c != '$') & (c != '%')) && (c != '+') && (c != '-') && (c != '.')
                            && (c != '/')) {
                        return false;
                    }
                }
                return true;
            case 109: // Code93
                if ((dataLen < 1) || (dataLen > 255)) {
                    return false;
                }

                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    // Only 7-bit characters (0 to 127) are accepted.
                    if ((charUnicode < 0) || (charUnicode > 127)) {
                        return false;
                    }
                }
                return true;
            case 110: // Code128
                // Code128 needs at least two characters.
                if ((dataLen < 2) || (dataLen > 255)) {
                    return false;
                }

                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    if ((charUnicode < 0) || (charUnicode > 127)) {
                        return false;
                    }
                }
                return true;
            case 201: // PDF417
                // PDF417 has no length limit here and accepts characters up to 255.
                for (i = 0; i < dataLen; i++) {
                    char c = sData.charAt(i);
                    int charUnicode = c;
                    if ((charUnicode < 0) || (charUnicode > 255)) {
                        return false;
                    }
                }
                return true;
        } // end of switch

        // Unlisted symbologies are reported as invalid.
        return false;
    }

    /**
     * Checks if a string is a valid number for all the characters.
     * 
     * @param str
     *            String to be checked for numerals
     **/
    private boolean isNumeric(String str) {
        // Bytes come from the platform default charset, so a non-ASCII character cannot pass as a
        // digit.
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if ((0x30 <= bytes[i]) && (bytes[i] <= 0x39)) {
            } else {
                return false;
            }
        }
        // An empty string counts as numeric; callers check for empty data first.
        return true;
    }

    public synchronized void printBitmap(int station_, String fileName_, int width_, int alignment_)
            throws JposException {
        int[] barray = null;
        byte align = 0x00;

        int i = 0, sendlen = 0;
        boolean ExitThis = false;
        int TotalCount = 0;
        String LF = "\n";
        int totalSize = 0;

        int[] widthHeigth = new int[2];
        int heightMok = 0;
        int heightRemain = 0;

        bitImage = new BMP();
        // Log lines are labelled CashDrawer when releaseDevice is 1, and POSPrinter otherwise.
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : start printBitmap:" + fileName_);
            } else {
                print_writer.println(toDay + " POSPrinter : start printBitmap:" + fileName_);
            }
        }
        JaiImage = new SEWOOImage();

        if ((fileName_ == "") || (fileName_ == null)) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "Define The Name Of Bitmap File For printBitmap");
        }

        // Only left, center and right are accepted and are sent as '0', '1' and '2'; PTR_BM_ASIS
        // is refused.
        switch (alignment_) {
            case PTR_BM_ASIS:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            case PTR_BM_LEFT:
                align = 0x30;
                break;
            case PTR_BM_CENTER:
                align = 0x31;
                break;
            case PTR_BM_RIGHT:
                align = 0x32;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }
        if (jposSettings.FILE_LOG_SAVE == 1) {
            toDay = new Date();
            if (jposSettings.releaseDevice == 1) {
                print_writer.println(toDay + " CashDrawer : printBitmap:width=" + width_);
            } else {
                print_writer.println(toDay + " POSPrinter : printBitmap:width=" + width_);
            }
        }
        /***********************************************************************************************************************
         * Depends on deviceClass
         ************************************************************************************************************************/
        int newWidth = width_;

        // The thermal path sends the whole raster in one command, and other devices get 8-dot
        // bands.
        if (jposSettings.getDeviceClassName().equals("Thermal")) {
            try {
                barray = JaiImage.bitmapBigHandling(fileName_, width_, widthHeigth, true, deviceClass.recLineWidth);

                // The height is split into low and high bytes before the loop below turns it into
                // bytes of 8 dots, so the header keeps the height in dots; for example, 600 dots
                // gives heightRemain 88 and heightMok 2 (2*256+88=600).
                heightRemain = (widthHeigth[1] % 256);
                heightMok = (widthHeigth[1] / 256);

                // Width and height are rounded up to whole bytes of 8 dots, so 203 dots becomes 26
                // bytes and 200 dots becomes 25.
                for (i = 0; i < 2; i++) {
                    if (widthHeigth[i] % 8 != 0) {
                        widthHeigth[i] = (widthHeigth[i] / 8) + 1;

                    } else {
                        widthHeigth[i] = widthHeigth[i] / 8;
                    }
                }
            } catch (Exception e) {
            }
            byte[] ThermalAlignESC = {0x1B, 0x61, align};
            // The width goes in as one byte after rounding, and the height goes in low byte first.
            byte[] ThermalBitmapFirst = {0x1D, 0x76, 0x30, 0x00, (byte) widthHeigth[0], 0x00, (byte) heightRemain,
                    (byte) heightMok};
            // The raster size is width in bytes times height in dot rows; for example, 48 bytes by
            // 600 rows needs 28800 bytes from barray.
            totalSize = widthHeigth[0] * ((heightMok * 256) + heightRemain);
            byte[] bytearray = new byte[totalSize];

            for (i = 0; i < totalSize; i++) {
                bytearray[i] = (byte) barray[i];
            }
            try {
                // Any non-zero value in the low four bits of PrinterStatus stops the write before
                // anything is sent.
                if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                    ExitThis = true;

                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (ExitThis != true) {

                    jNativeCommonPort.writeData(ThermalAlignESC, ThermalAlignESC.length, 10);
                    jNativeCommonPort.writeData(ThermalBitmapFirst, ThermalBitmapFirst.length, 10);
                    jNativeCommonPort.writeData(bytearray, bytearray.length, 10);

                }
            } catch (Exception e) {
                // Every failure in this block, including the status refusal above, reaches the
                // caller as JPOS_E_NOSERVICE.
                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
            }

        } else {

            byte[] lfoutput = new byte[1];
            // A single parsed line feed ends each band printed in the loop below.
            parseData.parseprocessData(LF, lfoutput, 1);

            try {
                barray = bitImage.bitmapHandling(fileName_, widthHeigth, false);
                for (i = 0; i < 2; i++) {

                    if (widthHeigth[i] % 8 != 0) {
                        widthHeigth[i] = (widthHeigth[i] / 8) + 1;

                    } else {
                        widthHeigth[i] = widthHeigth[i] / 8;
                    }

                }

            } catch (Exception e) {
            }
            byte[] bytearray = new byte[barray.length];

            for (i = 0; i < barray.length; i++) {
                bytearray[i] = (byte) barray[i];
            }
            // Back in dots, now a multiple of 8, so numV below equals the height in bytes.
            int DotWidth = widthHeigth[0] * 8;
            int DotHeight = widthHeigth[1] * 8;
            int numV;
            byte[] BandArray = new byte[DotWidth];
            if (DotHeight < 8) {
                numV = 1;
            } else {
                numV = DotHeight / 8;
                if ((DotHeight % 8) != 0) {
                    numV += 1;
                }
            }
            // Width goes out as a low byte plus this high byte; for example, 320 dots sends 64 and
            // 1 (64+256=320).
            int v = (DotWidth > 255) ? 1 : 0;

            byte[] DotAlignESC = {0x1B, 0x61, align};
            // Line spacing is changed so bands print without gaps, and it is set back to 24 after
            // the last band.
            byte[] DotLineSpacingESC = {0x1B, 0x33, 0x10};
            byte[] DotLineOriginal = {0x1B, 0x33, 24};
            byte[] DotBitmapFirst = {0x1B, 0x2A, 1, (byte) DotWidth, (byte) v};

            try {
                if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                    ExitThis = true;

                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (ExitThis != true) {
                    TotalCount = 0;
                    jNativeCommonPort.writeData(DotAlignESC, DotAlignESC.length, 10);
                    jNativeCommonPort.writeData(DotLineSpacingESC, DotLineSpacingESC.length, 10);

                    // Each band is a header, DotWidth bytes of image data, then a line feed;
                    // bytearray must hold at least numV*DotWidth bytes.
                    for (int k = 0; k < numV; k++) {
                        jNativeCommonPort.writeData(DotBitmapFirst, 5, 10);
                        System.arraycopy(bytearray, TotalCount, BandArray, 0, DotWidth);
                        jNativeCommonPort.writeData(BandArray, DotWidth, 10);
                        jNativeCommonPort.writeData(lfoutput, 1, 10);
                        TotalCount += DotWidth;
                    }
                    jNativeCommonPort.writeData(DotLineOriginal, DotLineOriginal.length, 10);
                }
            } catch (Exception e) {
                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
            }
        }
    }

    public synchronized void printImmediate(int station_, String data_) throws JposException {
        int sendlen = 0;
        boolean ExitThis = false;

        byte[] test = new byte[10];
        test[0] = (byte) 'a';
        test[1] = (byte) 'b';
        test[2] = (byte) 'c';

        inputDatasize = data_.length();
        // The output buffer holds one byte per input character.
        parseOutput = new byte[data_.length()];

        parseData.parseprocessData(data_, parseOutput, inputDatasize);

        for (int j = 0; j < parseOutput.length; j++) {
            System.out.print(parseOutput[j]);
        }
        try {

            // A non-zero low nibble of PrinterStatus blocks the write, and the refusal reaches the
            // caller as JPOS_E_NOSERVICE.
            if ((jposSettings.PrinterStatus & 0x0f) > 0) {
                ExitThis = true;
                throw new JposException(JPOS_E_ILLEGAL);
            }
            if (!ExitThis) {
                jNativeCommonPort.writeData(parseOutput, parseOutput.length, 10);
                // The ID is incremented before it is read, so the queued OutputCompleteEvent
                // carries the new ID.
                jposSettings.incrementOutputID();
                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
            }

        } catch (Exception e) {
            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
        }

    }
}
