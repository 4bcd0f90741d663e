package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import java.io.PrintWriter;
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
 * Implementing every POSPrinterService version from 1.2 to 1.10 lets a control of any of those
 * versions use this one instance.
 */
public class POSPrinterService implements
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

    /**
     * This is recreated by each 1D printBarCode call and holds only the command prefix of the
     * latest call.
     */
    protected ByteBuffer byteBuffer;

    /**
     * This is the character count of the latest payload, passed to writeData as the length to
     * send.
     */
    protected int inputDatasize;

    /**
     * This holds byte arrays queued while nTransactionStatus is PTR_TP_TRANSACTION; printBarCode
     * appends them in send order.
     */
    protected Vector vTransactionVector;

    protected JNativeCommonPort jNativeCommonPort;

    protected EventControl eventControl;

    protected int nTransactionStatus;

    protected boolean asyncMode;

    protected ResourceBundle ptrResources;

    /**
     * This is written only when jposSettings.FILE_LOG_SAVE is 1.
     */
    PrintWriter print_writer;

    private JposSettings jposSettings;

    /**
     * printBarCode dereferences this, so it must be set before printing.
     */
    private DeviceClass deviceClass = null;

    /**
     * Prints a one-dimensional bar code or a two-dimensional symbol on the
     * receipt or slip station. Width and height are given in the current map
     * mode and converted to printer dots.
     *
     * @param station
     *            PTR_S_RECEIPT or PTR_S_SLIP
     * @param data
     *            data to be encoded
     * @param symbology
     *            bar code symbology
     * @param height
     *            bar code height
     * @param width
     *            bar code width
     * @param alignment
     *            PTR_BC_LEFT, PTR_BC_CENTER or PTR_BC_RIGHT
     * @param textPosition
     *            PTR_BC_TEXT_NONE, PTR_BC_TEXT_ABOVE or PTR_BC_TEXT_BELOW
     * @exception JposException
     *                JPOS_E_ILLEGAL for invalid parameters, JPOS_E_NOSERVICE
     *                when the data cannot be encoded or sent
     */
    @Override
    public synchronized void printBarCode(int station, String data, int symbology, int height, int width,
            int alignment, int textPosition) throws JposException {
        // The method is synchronized because it rewrites byteBuffer and inputDatasize, which are
        // shared per instance. Every parameter check throws before anything is queued or written.
        int nDeviceReqID = 0;

        int newHeigtht = 0;

        int newWidth = 0;

        byte textPos = 0;

        byte align = 0;

        byte symbol = 0;

        byte rotation = 0;

        // Send Length
        int sendlen = 0;

        boolean ExitThis = false;

        long Dot_Width = 0;

        long Dot_Height = 0;

        // This is the module width used when no estimate fits the requested width.
        int BarCoderWidth = 2;

        boolean Hit = false;

        boolean CTypeHit = false;

        // A value of 1 marks the packed-digit Code128 form (symbology 123). It is tested together
        // with symbol 74 when the command and data are built.
        int Code128Parsed = 0;

        byte[] DataHex = null;

        String InString = null;

        long TotalSize = 0L;

        long result = -1;

        // These string forms only feed the log below.
        String ssymbology_ = String.valueOf(symbology);

        String sheight_ = String.valueOf(height);

        String swidth_ = String.valueOf(width);

        String salignment_ = String.valueOf(alignment);

        String stextPosition_ = String.valueOf(textPosition);

        // Logging
        if (jposSettings.FILE_LOG_SAVE == 1) {
            print_writer.println("POSPrinter : printBarCode=" + data);
            print_writer.println("POSPrinter : symbology_=" + ssymbology_);
            print_writer.println("POSPrinter : height_=" + sheight_);
            print_writer.println("POSPrinter : width_=" + swidth_);
            print_writer.println("POSPrinter : alignment_=" + salignment_);
            print_writer.println("POSPrinter : textPosition_=" + stextPosition_);
        }

        // check station
        switch (station) {
        case PTR_S_RECEIPT:
            // The station must report both presence and bar code capability; any station other
            // than receipt or slip is illegal.
            if (!getCapRecPresent())
                throw new JposException(JPOS_E_ILLEGAL);
            if (!getCapRecBarCode())
                throw new JposException(JPOS_E_ILLEGAL);
            break;
        case PTR_S_SLIP:
            if (!getCapSlpPresent())
                throw new JposException(JPOS_E_ILLEGAL);
            if (!getCapSlpBarCode())
                throw new JposException(JPOS_E_ILLEGAL);
            break;
        default:
            throw new JposException(JPOS_E_ILLEGAL);
        }

        // check recLineWidth
        if (width > deviceClass.recLineWidth) {
            throw new JposException(JPOS_E_ILLEGAL);
        }

        // check symbology
        switch (symbology) {
        case PTR_BCS_UPCA:
            symbol = 65;
            break;
        case PTR_BCS_UPCE:
            symbol = 66;
            break;
        case PTR_BCS_JAN8:
            symbol = 68;
            break;
        case PTR_BCS_JAN13:
            symbol = 67;
            break;
        case PTR_BCS_TF:
        case 111:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case PTR_BCS_OTHER:
            break;
        case PTR_BCS_ITF:
            symbol = 70;
            break;
        case PTR_BCS_Codabar:
            symbol = 71;
            break;
        case PTR_BCS_Code39:
            symbol = 69;
            break;
        case PTR_BCS_Code93:
            symbol = 72;
            break;
        case PTR_BCS_Code128:
            symbol = 73;
            Code128Parsed = 0;
            break;
        case 123:
            symbol = 74;
            Code128Parsed = 1;
            break;
        case 131:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
        case 132:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported"));
        case PTR_BCS_PDF417:
            symbol = 80;
            break;
        case PTR_BCS_MAXICODE:
            symbol = 81;
            break;
        case 203:
            symbol = 82;
            break;
        default:
            throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
        }

        // Width from the map mode unit to printer dots (0.141 mm per dot)
        if (getMapMode() == PTR_MM_DOTS) {
            Dot_Width = width;
        } else if (getMapMode() == PTR_MM_TWIPS) {
            Dot_Width = (long) (width / 1440.0 * 25.4 / 0.141 + 0.5);
        } else if (getMapMode() == PTR_MM_ENGLISH) {
            Dot_Width = (long) (width * 0.0254 / 0.141 + 0.5);
        } else if (getMapMode() == PTR_MM_METRIC) {
            Dot_Width = (long) (width * 0.01 / 0.141 + 0.5);
        }

        // Only symbols 80 to 82 take the two-dimensional path. Everything else, including symbol
        // 0, is handled as a 1D bar code.
        if (symbol <= 79 || symbol >= 83) { // 1D bar code

            if (symbol == 65) { // UPCA
                if (data.length() > 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 11) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // The thresholds are multiples of 95, the module count of a UPC-A symbol. For
                // example, a Dot_Width of 300 is at least 285 but under 380, which gives module
                // width 3.
                if (Dot_Width < (3 * 95)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 95)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 95)) {
                    BarCoderWidth = 4;
                } else {
                    BarCoderWidth = 5;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 66) {// UPCE
                // UPC-E data must start with "0" and hold 11 or 12 characters.
                if (data.startsWith("0") == false) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() > 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 11) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // These are fixed break points rather than a module count. A Dot_Width of 100
                // gives 3, and anything above 256 gives 6.
                if (Dot_Width <= 66) {
                    BarCoderWidth = 2;
                } else if (Dot_Width <= 154) {
                    BarCoderWidth = 3;
                } else if (Dot_Width <= 205) {
                    BarCoderWidth = 4;
                } else if (Dot_Width <= 256) {
                    BarCoderWidth = 5;
                } else {
                    BarCoderWidth = 6;
                }

                newWidth = BarCoderWidth;
            } else if (symbol == 67) { // JAN13
                if (data.length() > 13) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 12) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (Dot_Width < (3 * 95)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 95)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 95)) {
                    BarCoderWidth = 4;
                } else {
                    BarCoderWidth = 5;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 68) { // JAN8
                if (data.length() > 8) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                if (data.length() < 7) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // This uses the same scheme with 67, the EAN-8 module count. A Dot_Width of 250 is
                // at least 201 but under 268, which gives 3.
                if (Dot_Width < (3 * 67)) {
                    BarCoderWidth = 2;
                } else if (Dot_Width < (4 * 67)) {
                    BarCoderWidth = 3;
                } else if (Dot_Width < (5 * 67)) {
                    BarCoderWidth = 4;
                } else if (Dot_Width < (6 * 67)) {
                    BarCoderWidth = 5;
                } else {
                    BarCoderWidth = 6;
                }
                newWidth = BarCoderWidth;
            } else if (symbol == 69) { // Code39
                if (data.length() > 15) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // pick the module width whose bar code fits closest to Dot_Width
                long diff = 9999;
                // Two characters are added for start and stop. The loop keeps the module width
                // with the smallest non-negative leftover. Because the estimate grows with the
                // width, that is the widest one that still fits. For example, "ABC" gives len 5
                // and estimates of 151, 233, 320, 427 and 512 dots for widths 2 to 6, so a
                // Dot_Width of 400 picks 4.
                int len = data.length() + 2;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 102.4 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 102.4 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 102.4 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 30.118 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 30.118 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 30.118 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                // When no width fits, or every leftover is 9999 dots or more, Hit stays false and
                // the narrowest width, 2, is used.
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }
            } else if (symbol == 70) { // ITF
                if (data.length() > 28) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                // ITF data must have an even length of at most 28 characters.
                if ((data.length() % 2) != 0) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }

                // This uses the same selection over the plain data length, with no start or stop
                // added. Ten digits give 183, 284, 366, 512 and 640 dots for widths 2 to 6.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 51.2 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 51.2 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 51.2 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 36.571 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 36.571 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 36.571 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 28.444 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 28.444 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 28.444 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 18.286 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 18.286 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 18.286 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 71) { // Codabar
                if (data.length() > 22) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }

                // This uses the same selection as Code39 over the plain data length, for at most
                // 22 characters.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 73.143 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 73.143 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 73.143 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 56.889 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 56.889 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 56.889 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 36.571 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 36.571 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 36.571 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 23.273 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 23.273 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 23.273 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 72) { // Code93
                if (data.length() > 22) {
                    throw new JposException(JPOS_E_ILLEGAL);
                }
                long diff = 9999;
                // As with Code39, two characters are added for start and stop; data is limited to
                // 22 characters.
                int len = data.length() + 2;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if ((int) (len * 46.545 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 46.545 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 46.545 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 34.133 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 34.133 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 34.133 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 21.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 21.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 21.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }
            } else if (symbol == 73) { // Code128
                int addendum = 0;

                // When no Code128A marker is present, the literal "{A" is prepended. data changes
                // before the length byte n is taken from it below, so n includes those two
                // characters.
                if (data.indexOf(jposSettings.Code128A, 0) == -1) {
                    String t = "{A";
                    data = t + data;
                    addendum++;
                }

                int g = 0;
                while (g < data.length()) {
                    g = data.indexOf(jposSettings.Code128A, g);
                    if (g == -1) {
                        break;
                    }
                    g += 2;
                    addendum++;

                }

                g = 0;
                while (g < data.length()) {
                    g = data.indexOf(jposSettings.Code128B, g);
                    if (g == -1) {
                        break;
                    }
                    g += 2;
                    addendum++;

                }

                // len includes the "{A" prefix and every marker already in data.
                long diff = 9999;
                int len = data.length();
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 128 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 128)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 128;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 42.667 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 42.667 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 42.667 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 25.6 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 25.6 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 25.6 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }
                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            } else if (symbol == 74) { // Code128Parsed
                int addendum = 0;

                // Without a Code128C marker the literal "{C" is put in front, so the marker counts
                // in both the length byte and the packed output.
                if (data.indexOf(jposSettings.Code128C, 0) == -1) {
                    String t = "{C";
                    data = t + data;
                    addendum++;
                    CTypeHit = true;

                }
                else
                    System.out.println(data);

                // This is the width estimate for the packed form: one symbol character per digit
                // pair, minus one for the marker. For example, "{C123456" gives 8 / 2 - 1 = 3.
                int len = data.length() / 2 - 1;

                long diff = 9999;
                for (int i = 2; i <= 6; i++) {
                    if (i == 6) {
                        if (len * 128 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 128)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 128;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 5) {
                        if ((int) (len * 85.333 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 85.333 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 85.333 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 4) {
                        if (len * 64 <= Dot_Width) {
                            if (diff > (Dot_Width - len * 64)) {
                                BarCoderWidth = i;
                                diff = Dot_Width - len * 64;
                                Hit = true;
                            }
                        }
                    }
                    if (i == 3) {
                        if ((int) (len * 42.667 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 42.667 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 42.667 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                    if (i == 2) {
                        if ((int) (len * 25.6 + 0.5) <= Dot_Width) {
                            if (diff > ((int) (Dot_Width - len * 25.6 + 0.5))) {
                                BarCoderWidth = i;
                                diff = Dot_Width - (int) (len * 25.6 + 0.5);
                                Hit = true;
                            }
                        }
                    }
                }

                if (Hit) {
                    newWidth = BarCoderWidth;
                } else {
                    newWidth = 2;
                }

            }

            // Height from the map mode unit to printer dots, plus one dot
            if (getMapMode() == PTR_MM_DOTS) {

                // One dot is added after conversion. For example, 10 mm given in metric (1000)
                // gives 70.9, rounded to 71, plus one, for 72 dots.
                Dot_Height = height + 1;
            }
            else if (getMapMode() == PTR_MM_TWIPS) {

                Dot_Height = (long) (height / 1440.0 * 25.4 / 0.141 + 0.5) + 1;
            } else if (getMapMode() == PTR_MM_ENGLISH) {

                Dot_Height = (long) (height * 0.0254 / 0.141 + 0.5) + 1;
            } else if (getMapMode() == PTR_MM_METRIC) {

                Dot_Height = (long) (height * 0.01 / 0.141 + 0.5) + 1;
            }

            // GS h takes a single byte, so the height is capped at 255 dots.
            if (Dot_Height > 255)
                Dot_Height = 255;
            newHeigtht = (int) Dot_Height;

            // Set based alignment
            switch (alignment) {
            case PTR_BC_RIGHT:

                align = 50;
                break;
            case PTR_BC_CENTER:

                align = 49;
                break;
            case PTR_BC_LEFT:

                align = 48;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            // Set Based textposition
            switch (textPosition) {
            case PTR_BC_TEXT_BELOW:

                textPos = 50;
                break;
            case PTR_BC_TEXT_ABOVE:

                textPos = 49;
                break;
            case PTR_BC_TEXT_NONE:

                textPos = 48;
                break;

            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            int nWidthToSend = 0;
            if (nWidthToSend < 0) {
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            // byteBuffer is rebuilt for each 1D call. Ahead of the data, the commands go in this
            // order: module width, height, text position, alignment, then GS k m n.
            byteBuffer = new ByteBuffer(16);

            // set width - GS w n
            byte[] print_data1 = { 29, 119, (byte) newWidth };
            byteBuffer.addData(print_data1);

            // set height - GS h n
            byte[] print_data2 = { 29, 104, (byte) newHeigtht };
            byteBuffer.addData(print_data2);

            // set text position - GS H n
            byte[] print_data3 = { 29, 72, textPos };
            byteBuffer.addData(print_data3);

            // set alignment - ESC a n
            byte[] print_data4 = { 27, 97, align };
            byteBuffer.addData(print_data4);

            // print bar code - GS k m n
            if (symbol == 74 && Code128Parsed == 1) {
                // The packed form is sent with m = 73, not 74, and n counts packed characters.
                // "{C123456" has 8 characters, and 8 / 2 + 1 = 5: the two marker bytes plus three
                // digit pairs.
                byte[] print_data5 = { 29, 107, 73, (byte) (data.length() / 2 + 1) };
                byteBuffer.addData(print_data5);
            } else {
                byte[] print_data5 = { 29, 107, symbol, (byte) data.length() };
                byteBuffer.addData(print_data5);
            }

            byte[] realbyteData = byteBuffer.getData();

            // NUL bytes of the command are sent as the character '0'
            String realOut = "";
            for (int i = 0; i < realbyteData.length; i++) {
                if ((char) realbyteData[i] == '\0') {
                    realOut += '0';
                } else {
                    realOut += (char) realbyteData[i];
                }
            }

            // Only the packed form is re-encoded here; other symbologies append data as it stands.
            if (symbol == 74 && Code128Parsed == 1) {
                try {
                    // Character set 998 selects Cp1252; any other value uses deviceClass.getCP().
                    // An encoding name the JVM does not know surfaces as JPOS_E_NOSERVICE.
                    if (deviceClass.getCharacterSet() == 998) {
                        DataHex = data.getBytes("Cp1252");
                    } else {
                        DataHex = data.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
                // code set markers "{x" are kept, each digit pair is packed into one character
                for (int j = 0; j < DataHex.length; j += 2) {
                    if (DataHex[j] == '{') {
                        realOut += (char) DataHex[j];
                        realOut += (char) DataHex[j + 1];
                    } else {
                        // Each pair of ASCII digits becomes one character with a value from 0 to
                        // 99. For example, "{C123456" yields "{C" followed by the characters 12,
                        // 34 and 56. Only '0' to '9' give values in that range.
                        int digitPair = (DataHex[j] - '0') * 10 + (DataHex[j + 1] - '0');
                        realOut += (char) digitPair;
                    }
                }
            } else {

                realOut += data;
            }

            byte[] barCodeData = null;

            // inputDatasize is a character count, but writeData takes it as the byte count. The
            // encoding chosen below must therefore give exactly one byte per character for the
            // whole payload to go out.
            inputDatasize = realOut.length();

            // In a transaction nothing is written. The command and data are queued as one byte
            // array in vTransactionVector, no output ID is used, and the method returns.
            if (nTransactionStatus == PTR_TP_TRANSACTION) {

                try {
                    InString = realOut;
                    if (deviceClass.getCharacterSet() == 998) {
                        barCodeData = InString.getBytes("Cp1252");
                    } else {
                        barCodeData = InString.getBytes(deviceClass.getCP());
                    }

                    vTransactionVector.add(barCodeData);
                    return;
                } catch (Exception e) {

                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                }

            } else {

                // This branch and the synchronous one both write at once and then pass the next
                // output ID to eventControl.setOutputCompleteEventQueue. The ID is incremented
                // only after writeData reports a nonzero length.
                if (asyncMode) {
                    try {

                        // If any of the low four bits of PrinterStatus is set, the print is
                        // refused. The JPOS_E_ILLEGAL thrown here is caught by the catch below and
                        // reaches the caller as JPOS_E_NOSERVICE, with the original as its cause.
                        if ((jposSettings.PrinterStatus & 0xf) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        }

                        if (ExitThis == false) {

                            // write data to device
                            if (deviceClass.getCharacterSet() == 998) {
                                barCodeData = realOut.getBytes("Cp1252");
                            } else {
                                barCodeData = realOut.getBytes(deviceClass.getCP());
                            }

                            sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);

                            jposSettings.incrementOutputID();

                            eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }

                } else {

                    try {
                        if ((jposSettings.PrinterStatus & 0xf) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        }

                        if (ExitThis == false) {

                            // write data to device
                            if (deviceClass.getCharacterSet() == 998) {
                                barCodeData = realOut.getBytes("Cp1252");
                            } else {
                                barCodeData = realOut.getBytes(deviceClass.getCP());
                            }

                            sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);

                            jposSettings.incrementOutputID();
                            eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }

                }

            }
        } else // 2D symbol
        {

            String realOut = "";

            TotalSize = 0L;

            byte[] print_data1 = new byte[3];
            byte[] print_data2 = new byte[8];
            byte[] print_data3 = new byte[8];
            byte[] print_data4 = new byte[8];
            byte[] print_data5 = new byte[8];
            byte[] print_data6 = new byte[8];

            // The 2D path checks alignment but never looks at textPosition. Height and width are
            // sent as given, without conversion to dots.
            switch (alignment) {
            case PTR_BC_RIGHT:
                align = 50;
                break;
            case PTR_BC_CENTER:
                align = 49;
                break;
            case PTR_BC_LEFT:
                align = 48;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
            }

            switch (symbol) {
            case 80:
            {

                // The GS ( k length counts the three bytes 48, 80 and 48 plus the data. For
                // example, 300 characters give 303, sent as pL = 47 and pH = 1.
                long Length = data.length() + 3;

                TotalSize = 27;

                // alignment - ESC a n
                print_data1[0] = 27;
                print_data1[1] = 97;
                print_data1[2] = align;
                // GS ( k commands
                print_data2[0] = 29;
                print_data2[1] = 40;
                print_data2[2] = 107;
                print_data2[3] = 3;
                print_data2[4] = 0;
                print_data2[5] = 48;
                print_data2[6] = 65;
                // Only the low byte of height and of width is sent, so both must stay within 0 to
                // 255.
                print_data2[7] = (byte) height;
                print_data3[0] = 29;
                print_data3[1] = 40;
                print_data3[2] = 107;
                print_data3[3] = 3;
                print_data3[4] = 0;
                print_data3[5] = 48;
                print_data3[6] = 67;
                print_data3[7] = (byte) width;
                print_data4[0] = 29;
                print_data4[1] = 40;
                print_data4[2] = 107;
                print_data4[3] = 3;
                print_data4[4] = 0;
                print_data4[5] = 48;
                print_data4[6] = 68;
                print_data4[7] = 2;
                // store data; length low and high byte
                print_data5[0] = 29;
                print_data5[1] = 40;
                print_data5[2] = 107;
                print_data5[3] = (byte) (Length % 256);
                print_data5[4] = (byte) (Length / 256);
                print_data5[5] = 48;
                print_data5[6] = 80;
                print_data5[7] = 48;
                // print stored data
                print_data6[0] = 29;
                print_data6[1] = 40;
                print_data6[2] = 107;
                print_data6[3] = 3;
                print_data6[4] = 0;
                print_data6[5] = 48;
                print_data6[6] = 81;
                print_data6[7] = 48;

                // In a transaction, the setup commands are queued here and the data and print
                // command are added below, so the queue keeps the order setup, store, print.
                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        vTransactionVector.add(print_data1);
                        vTransactionVector.add(print_data2);
                        vTransactionVector.add(print_data3);
                        vTransactionVector.add(print_data4);
                        vTransactionVector.add(print_data5);

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {
                    if (asyncMode) {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            // The setup commands are written before the data and print command
                            // below, and no output ID is used for them.
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data4, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data4, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    }
                }

                // The data is sent unchanged, with its character count as the write length, and is
                // followed by print_data6, which prints the stored symbol.
                realOut = data;

                byte[] barCodeData = null;

                inputDatasize = realOut.length();

                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        InString = realOut;

                        if (deviceClass.getCharacterSet() == 998) {
                            barCodeData = InString.getBytes("Cp1252");
                        } else {
                            barCodeData = InString.getBytes(deviceClass.getCP());
                        }

                        // The stored data and the print command go after the setup arrays queued
                        // above, and nothing is written until the transaction is sent.
                        vTransactionVector.add(barCodeData);
                        vTransactionVector.add(print_data6);

                        return;

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {

                    if (asyncMode) {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {

                                // write data to device
                                if (deviceClass.getCharacterSet() == 998) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                // The print command follows the stored data. The output ID is
                                // incremented once per symbol, after both writes.
                                sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                        }

                    } else {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {
                                // write data to device
                                if (deviceClass.getCharacterSet() == 998) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }

                    }
                }

                break;
            }
            case 82:
            {

                // The same length rule applies: the data plus 3 bytes for 49, 80 and 48.
                long Length = data.length() + 3;

                TotalSize = 27;

                byteBuffer = new ByteBuffer(27);

                // alignment - ESC a n
                print_data1[0] = 27;
                print_data1[1] = 97;
                print_data1[2] = align;
                // GS ( k commands
                print_data2[0] = 29;
                print_data2[1] = 40;
                print_data2[2] = 107;
                print_data2[3] = 3;
                print_data2[4] = 0;
                print_data2[5] = 49;
                print_data2[6] = 69;
                // height is sent offset by 48, so a height of 1 becomes byte 49.
                print_data2[7] = (byte) (height + 48);
                print_data3[0] = 29;
                print_data3[1] = 40;
                print_data3[2] = 107;
                print_data3[3] = 3;
                print_data3[4] = 0;
                print_data3[5] = 49;
                print_data3[6] = 67;
                print_data3[7] = (byte) width;
                // store data; length low and high byte
                print_data5[0] = 29;
                print_data5[1] = 40;
                print_data5[2] = 107;
                print_data5[3] = (byte) (Length % 256);
                print_data5[4] = (byte) (Length / 256);
                print_data5[5] = 49;
                print_data5[6] = 80;
                print_data5[7] = 48;
                // print stored data
                print_data6[0] = 29;
                print_data6[1] = 40;
                print_data6[2] = 107;
                print_data6[3] = 3;
                print_data6[4] = 0;
                print_data6[5] = 49;
                print_data6[6] = 81;
                print_data6[7] = 48;

                // Only print_data1, 2, 3 and 5 are queued or written for this symbol; print_data4
                // is not used.
                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        vTransactionVector.add(print_data1);
                        vTransactionVector.add(print_data2);
                        vTransactionVector.add(print_data3);
                        vTransactionVector.add(print_data5);

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {
                    if (asyncMode) {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        try {
                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                            if (ExitThis) {
                                return;
                            }
                            sendlen = jNativeCommonPort.writeData(print_data1, 3, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data2, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data3, 8, 10L);
                            sendlen = jNativeCommonPort.writeData(print_data5, 8, 10L);
                            if (sendlen == 0)
                                throw new JposException(JPOS_E_ILLEGAL);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    }
                }

                realOut = data;

                byte[] barCodeData = null;

                inputDatasize = realOut.length();

                if (nTransactionStatus == PTR_TP_TRANSACTION) {

                    try {

                        InString = realOut;

                        if (deviceClass.getCharacterSet() == 998) {
                            barCodeData = InString.getBytes("Cp1252");
                        } else {
                            barCodeData = InString.getBytes(deviceClass.getCP());
                        }

                        vTransactionVector.add(barCodeData);
                        vTransactionVector.add(print_data6);

                        return;

                    } catch (Exception e) {

                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                    }

                } else {

                    if (asyncMode) {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {

                                // write data to device
                                if (deviceClass.getCharacterSet() == 998) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);

                        }

                    } else {
                        try {

                            if ((jposSettings.PrinterStatus & 0xf) > 0) {
                                ExitThis = true;
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                            if (ExitThis == false) {
                                // write data to device
                                if (deviceClass.getCharacterSet() == 998) {
                                    barCodeData = realOut.getBytes("Cp1252");
                                } else {
                                    barCodeData = realOut.getBytes(deviceClass.getCP());
                                }

                                sendlen = jNativeCommonPort.writeData(barCodeData, inputDatasize, 10L);
                                sendlen = jNativeCommonPort.writeData(print_data6, 8, 10L);
                                if (sendlen == 0)
                                    throw new JposException(JPOS_E_ILLEGAL);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                            }
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }

                    }
                }

                break;
            }
            default:
                break;
            }
        }

    }

}
