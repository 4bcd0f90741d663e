package com.elvomex.jpos;

import com.elvomex.jpos.JNativePort.JNativeCommonPort;
import java.io.PrintWriter;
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

/*
 * printNormal builds the printer start sequence, converts the text to bytes
 * and sends it either to the transaction vector or directly to the port,
 * handling escape commands and bitmap insertion along the way.
 */
@SuppressWarnings("WeakerAccess")
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterService19, POSPrinterService110, POSPrinterConst, JposConst, JposServiceInstance, BaseService {
    protected int inputDatasize;
    protected ParseData parseData;
    /**
     * Holds byte[] chunks in print order while nTransactionStatus is PTR_TP_TRANSACTION;
     * printNormal only appends to it.
     */
    protected Vector vTransactionVector;

    protected byte[] parseOutput;
    protected JNativeCommonPort jNativeCommonPort;
    protected EventControl eventControl;
    protected int nTransactionStatus;
    /**
     * In printNormal both values lead to writes that finish before the method returns.
     */
    protected boolean asyncMode;
    PrintWriter print_writer;
    private JposSettings jposSettings;
    private DeviceClass deviceClass = null;

    /**
     * Sends data_ using the receipt settings RecLineChars and recLineSpacing; station_ is not
     * read. Inside a transaction the method only appends byte chunks to vTransactionVector.
     * Otherwise it writes to jNativeCommonPort and queues an output-complete event under a new
     * OutputID. The method is synchronized, so the chunks or port writes of one call never
     * interleave with those of another call on this service. Encoding and port failures inside the
     * try blocks reach the caller as JPOS_E_NOSERVICE with the cause attached.
     */
    @Override
    public synchronized void printNormal(int station_, String data_) throws JposException {
        // There are four 15-byte start tables, and the one chosen by RecLineChars fills bytes 0-14
        // of startData. The Thermal and Dot tables differ only at bytes 9-10, and Large and Small
        // differ only at byte 8.
        byte ThermalStartDataLarge[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x46, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30};
        byte ThermalStartDataSmall[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x47, 0x1D, 0x42, 0x30, 0x1B, 0x61, 0x30};
        byte DotStartDataLarge[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x46, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30};
        byte DotStartDataSmall[] = {0x1B, 0x45, 0x30, 0x1B, 0x2D, 0x30, 0x1B, 0x21, 0x47, 0x1B, 0x72, 0x30, 0x1B, 0x61, 0x30};
        // These three 6-byte sequences differ only in their last byte. They are queued or written
        // for the 2C, 3C and 4C sequences on a 56-character receipt.
        byte DoubleWidth[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x10};
        byte DoubleHeight[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x01};
        byte Quad[] = {0x1B, 0x21, 0x47, 0x1D, 0x21, 0x11};

        boolean ByPass = false;
        String FontBStr = null;
        String InitialStr = null;
        String value;
        String resultoutput = null;
        int sendlen = 0;

        boolean ExitThis = false;
        int iiData = 0;
        int startx = 0;
        // startData is 18 bytes: 15 from the start table picked below, and 3 for the spacing
        // command at offset 15.
        byte[] startData = new byte[18];
        byte[] DoubleWidthData = new byte[6];
        byte[] DoubleHeightData = new byte[6];
        byte[] QuadData = new byte[6];

        // The starting value of 1 matters only for an unknown map mode. Outside the Thermal class
        // it then becomes (long)(1 / 3.333 + 0.5) + 16 = 16.
        double Dot_Spacing = 1;

        // Logging goes to print_writer only when FILE_LOG_SAVE is 1, and data_ is logged as given,
        // escape sequences included.
        if (jposSettings.FILE_LOG_SAVE == 1) {
            print_writer.println("POSPrinter : printNormal=" + data_);
        }

        // Only 33, 40, 42 and 56 pick a start table. Any other RecLineChars leaves bytes 0-14 of
        // startData zero, so only the spacing command carries data.
        switch (this.getRecLineChars()) {
            case 33:
                System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length);
                break;

            case 40:
                System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length);
                break;

            case 42:
                System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length);
                break;

            case 56:
                System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length);
                break;
            default:
                break;
        }


        // Converts recLineSpacing from the current map mode. Twips are divided by 1440 and
        // multiplied by 25.4 (inch to millimetre). English units of 0.001 inch are multiplied by
        // 0.0254 and metric units of 0.01 mm by 0.01. Each result is then divided by 0.141; for
        // example, 100 metric units give 100 * 0.01 / 0.141, about 7.09. Dots mode takes the value
        // as is.
        if (this.getMapMode() == PTR_MM_DOTS) {
            Dot_Spacing = deviceClass.recLineSpacing;
        } else if (this.getMapMode() == PTR_MM_TWIPS) {
            Dot_Spacing = (deviceClass.recLineSpacing / 1440.0 * 25.4) / 0.141;
        } else if (this.getMapMode() == PTR_MM_ENGLISH) {
            Dot_Spacing = (deviceClass.recLineSpacing * 0.0254) / 0.141;
        } else if (this.getMapMode() == PTR_MM_METRIC) {
            Dot_Spacing = (deviceClass.recLineSpacing * 0.01) / 0.141;
        }

        // For the "Thermal" device class the map-mode result above is discarded and the value is
        // recLineSpacing doubled, so 30 gives 60. Other classes divide by 3.333, round half up
        // through the long cast and add 16. In dots, 30 gives (long)(9.0009 + 0.5) + 16 = 25. In
        // metric, 7.09 gives (long)(2.127 + 0.5) + 16 = 18.
        if (jposSettings.getDeviceClassName().equals("Thermal")) {
            Dot_Spacing = deviceClass.recLineSpacing * 2;
        } else {
            Dot_Spacing = ((long) (Dot_Spacing / 3.333 + 0.5) + 16);
        }

        // The value becomes a single byte in SpacingCmd, so it is capped at 255 and a zero is
        // raised to 1. Without the cap the byte cast would wrap, and 300 would be sent as 44.
        if (Dot_Spacing > 255) {
            Dot_Spacing = 255;
        }
        if (Dot_Spacing == 0) {
            Dot_Spacing = 1;
        }


        // The byte cast truncates any fraction toward zero, so 7.09 is sent as 7, and the capped
        // 255 goes out as 0xFF.
        byte SpacingCmd[] = {0x1B, 0x33, (byte) Dot_Spacing};
        // The spacing command always fills bytes 15-17, whichever table was chosen.
        System.arraycopy(SpacingCmd, 0, startData, 15, 3);

        // A null data_ throws NullPointerException here, before any write or change to the
        // transaction queue. inputDatasize and parseOutput count characters, not encoded bytes.
        inputDatasize = data_.length();
        parseOutput = new byte[(data_.length())];

        byte nnData, nData;
        byte nEsc = 0;

        byte tmpOutput[] = new byte[data_.length()];

        try {
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(1)=" + deviceClass.getCP());
            }
            // CharacterSet 998 selects Cp1252, and any other value selects the code page from
            // deviceClass.getCP(). An unknown code page name makes getBytes throw, which surfaces
            // as JPOS_E_NOSERVICE before anything is sent. The same rule applies to every later
            // encoding in this method.
            if (deviceClass.getCharacterSet() == 998) {
                tmpOutput = data_.getBytes("Cp1252");
            } else {
                tmpOutput = data_.getBytes(deviceClass.getCP());
            }
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(2)=" + data_);
            }
        } catch (Exception e) {
            if (jposSettings.FILE_LOG_SAVE == 1) {
                print_writer.println("POSPrinter : printNormal(???)=" + data_);
            }
            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
        }

        // Three paths are tried in this order: data holding a bitmap marker, data with no escape
        // marker, and data with escape sequences. A bitmap marker therefore wins even when escape
        // sequences are present too, and in the bitmap path the sequences are sent as plain text
        // without being parsed.
        if (data_.indexOf(jposSettings.SetBitmapStr1) != -1 || data_.indexOf(jposSettings.SetBitmapStr2) != -1) {

            if (this.nTransactionStatus != PTR_TP_TRANSACTION) {
                if (this.asyncMode == true) {
                    try {
                        // Any of the low four bits set in PrinterStatus rejects the call before
                        // anything is written. Inside this try the JPOS_E_ILLEGAL is caught below
                        // and rethrown as JPOS_E_NOSERVICE.
                        if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        } else {
                            if (ExitThis == false) {
                                // startData goes out ahead of the text. A write count of 0 is
                                // taken as failure.
                                sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            } else {
                                return;
                            }
                        }
                        // With a bitmap file set, the marker is replaced by alignment and bitmap
                        // command bytes. Without one, the marker is only removed.
                        if (jposSettings.m_BitmapFilename1 != null) {
                            // m_BitmapCtrl[0] records that m_BitmapData1 has been written to the
                            // port. It is set only when writeData returns nonzero, so a failed
                            // write is tried again on the next call, and once it is set later
                            // calls skip the download. Only entry 0 of each m_Bitmap array is used
                            // here.
                            if (jposSettings.m_BitmapCtrl[0] == 0) {
                                if (jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10) != 0) {
                                    jposSettings.m_BitmapCtrl[0] = 1;
                                }
                            }
                            // The layout is the text before the marker, then 3 alignment bytes,
                            // then 6 bitmap command bytes, then the text after the 4-character
                            // marker; 3 + 6 - 4 gives the +5. Example: 20 characters with the
                            // marker at 10 give bytes 0-9 of text, 10-12 alignment, 13-18 command
                            // and 19-24 for the last 6 characters, 25 in all.
                            byte[] TheImageByteArray = new byte[data_.length() + 5];

                            // Only SetBitmapStr1 is searched for, and NextIndex takes the marker
                            // to be 4 characters long.
                            int Index = data_.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            // The array sizes count characters of data_, while this copy uses
                            // getBytes() in the platform default charset. The layout holds only
                            // when every character encodes to exactly one byte.
                            byte[] theByteArray = data_.getBytes();

                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            // An alignment other than left, center or right copies nothing,
                            // leaving three zero bytes at Index.
                            switch (jposSettings.m_BitmapAlignment[0]) {
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                            }

                            // Values 0 to 3 pick SetBitmapData, SetBitmapDataWidthDouble,
                            // SetBitmapDataHeightDouble and SetBitmapDataQuad. Any other value
                            // falls back to SetBitmapData.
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


                            // The text after the 4-character marker lands right after the 9
                            // inserted bytes and fills the array to its end.
                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);

                            String ImageStr = new String(TheImageByteArray);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                        } else {
                            // Without a bitmap file the 4-character marker is cut out and the rest
                            // is sent unchanged. 20 characters with the marker at 10 give 16
                            // bytes: bytes 0-9, then the 6 characters after the marker.
                            byte[] TheImageByteArray = new byte[data_.length() - 4];

                            int Index = data_.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, (ImageLength - NextIndex));

                            String ImageStr = new String(TheImageByteArray);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }

                        }

                        // OutputID grows only after every write in this path succeeded, and the
                        // event is queued with the new ID. A thrown exception leaves OutputID
                        // unchanged.
                        jposSettings.incrementOutputID();
                        eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                    } catch (Exception e) {
                        // This catch takes every Exception, including the JPOS_E_ILLEGAL thrown
                        // above for a status bit or a zero write count. Callers of the bitmap path
                        // therefore see JPOS_E_NOSERVICE, with the first exception as the cause.
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                } else {
                    // Same steps as the asyncMode branch above: status check, startData, the
                    // optional one-time bitmap download, marker handling, then a new OutputID.
                    try {
                        if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                            ExitThis = true;
                            throw new JposException(JPOS_E_ILLEGAL);
                        } else {
                            if (ExitThis == false) {
                                sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                                if (sendlen == 0) {
                                    throw new JposException(JPOS_E_ILLEGAL);
                                }
                            } else {
                                return;
                            }
                        }

                        if (jposSettings.m_BitmapFilename1 != null) {
                            if (jposSettings.m_BitmapCtrl[0] == 0) {
                                if (jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10) != 0) {
                                    jposSettings.m_BitmapCtrl[0] = 1;
                                }
                            }

                            byte[] TheImageByteArray = new byte[data_.length() + 5];

                            int Index = data_.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            switch (jposSettings.m_BitmapAlignment[0]) {
                                case PTR_BM_LEFT:
                                    System.arraycopy(jposSettings.LeftAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_CENTER:
                                    System.arraycopy(jposSettings.CenterAlign, 0, TheImageByteArray, Index, 3);
                                    break;
                                case PTR_BM_RIGHT:
                                    System.arraycopy(jposSettings.RightAlign, 0, TheImageByteArray, Index, 3);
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

                            String ImageStr = new String(TheImageByteArray);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        } else {
                            byte[] TheImageByteArray = new byte[data_.length() - 4];

                            int Index = data_.indexOf(jposSettings.SetBitmapStr1);
                            int NextIndex = Index + 4;

                            byte[] theByteArray = data_.getBytes();
                            int ImageLength = theByteArray.length;

                            System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);

                            System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, (ImageLength - NextIndex));

                            String ImageStr = new String(TheImageByteArray);

                            sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);

                            if (sendlen == 0) {
                                throw new JposException(JPOS_E_ILLEGAL);
                            }
                        }

                        jposSettings.incrementOutputID();
                        eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }
            } else {
                try {
                    // Inside a transaction the bitmap marker is not expanded. startData and the
                    // whole encoded text, marker included, are appended as two chunks and nothing
                    // is written. startData passes through a String in the default charset and
                    // back through the device code page, so the queued bytes equal startData only
                    // where both charsets map each byte to itself.
                    InitialStr = new String(startData);

                    byte[] MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == 998) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    // The order in vTransactionVector is the print order: the start sequence
                    // first, then the text.
                    vTransactionVector.add(MidByteArray);
                    vTransactionVector.add(tmpOutput);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            }
        } else if (data_.indexOf(jposSettings.EscCommandStr) == -1) {
            // In a transaction no status check is made, nothing is written and no output-complete
            // event is queued; the two chunks are only appended.
            if (this.nTransactionStatus == PTR_TP_TRANSACTION) {
                try {
                    InitialStr = new String(startData);

                    byte[] MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == 998) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    vTransactionVector.add(MidByteArray);
                    vTransactionVector.add(tmpOutput);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            } else {
                if (this.asyncMode == true) {
                    // This JPOS_E_ILLEGAL is outside any try, so it reaches the caller unchanged.
                    if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                        ExitThis = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    } else {
                        if (ExitThis == false) {
                            try {
                                // startData and the encoded text go out in two writes. The event
                                // is queued only if neither write throws.
                                jNativeCommonPort.writeData(startData, startData.length, 10);
                                jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        } else {
                            return;
                        }
                    }

                } else {
                    // Same steps as the asyncMode branch: status check, two writes, new OutputID.
                    if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                        ExitThis = true;
                        throw new JposException(JPOS_E_ILLEGAL);
                    } else {
                        if (ExitThis == false) {
                            try {
                                jNativeCommonPort.writeData(startData, startData.length, 10);
                                jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);

                                jposSettings.incrementOutputID();
                                eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        } else {
                            return;
                        }
                    }
                }
            }
        } else {
            // Escape path. A sequence is the marker, then '|', an optional '!', decimal digits, up
            // to two lowercase letters, and an uppercase letter that ends it. Text between
            // sequences is sent or queued line by line. Example, with E for EscCommandStr: "ab" +
            // E + "|bCcd" gives the text "ab", the command built from 'b' and 'C', and then the
            // text "cd".
            int iData = 0;
            int iEsc = 0;
            int nLetter = 0;
            int nNumber = 0;
            int nFlag = 0;
            int seq = 0;
            byte nUpperLetter = 0, nLowerLetter1 = 0, nLowerLetter2 = 0;
            boolean bDisable = false;
            int nSize = 0;
            boolean ending = true;
            int CurIndex, NextIndex;
            int last = 0;
            byte[] PrinterCommand = new byte[5];
            int NextX;

            // Every chunk is appended to vTransactionVector in print order, and nothing reaches
            // the port. The encoded start sequence, MidByteArray, is queued first and again after
            // every line feed.
            if (this.nTransactionStatus == PTR_TP_TRANSACTION) {
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);
                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == 998) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                    vTransactionVector.add(MidByteArray);
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
                // CurIndex is at least 0, since this path is entered only when data_ holds
                // EscCommandStr. A value of 0 means no text precedes the first sequence. last
                // stays 0, so any leading text starts at the beginning of data_.
                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        // Splits the text at each 0x0A. Each line is queued with its line feed,
                        // followed by MidByteArray, so every new line begins with the start
                        // sequence again: "ab\ncd" queues "ab\n", then the start bytes, then "cd".
                        // The & 0xff keeps only the low byte, so a character such as U+010A also
                        // counts as a line break.
                        for (; iiData < iiLen; iiData++) {
                            switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);


                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);

                                    vTransactionVector.add(MidByteArray);
                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        // Text after the last line feed, or all of it when there is none, is
                        // queued without a trailing start sequence.
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == 998) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            vTransactionVector.add(MidByteArray2);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }
                // Each pass handles one span, from the marker at CurIndex up to the next marker.
                // The search starts one past CurIndex so it does not find the current marker
                // again.
                NextX = CurIndex + 1;
                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    // The last pass takes the end of data_ as the span's end and stops the loop.
                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    // Letter, digit and flag state starts fresh for each sequence, so the digits
                    // of one sequence do not add to the next.
                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    nSize = 0;
                    boolean isInlineBarcode = false;
                    // iEsc starts past both the marker and the '|' after it.
                    iEsc = CurIndex + 2;
                    // A marker as the last character of data_ makes charAt(CurIndex + 1) throw
                    // StringIndexOutOfBoundsException, which is not wrapped here. A marker not
                    // followed by '|' is not a sequence: the span from the marker, marker
                    // included, up to the next marker is queued as text, split at line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(CurIndex, NextIndex);

                            byte[] MidByteArray2;

                            int iiLen = MidStr.length();

                            startx = 0;
                            for (; iiData < iiLen; iiData++) {
                                switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        vTransactionVector.add(MidByteArray2);

                                        vTransactionVector.add(MidByteArray);
                                        startx = iiData + 1;
                                        break;
                                }
                            }
                            if (startx != iiLen) {
                                PartStr = MidStr.substring(startx, iiData);


                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == 998) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                vTransactionVector.add(MidByteArray2);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;
                            // The scan stops only at an uppercase letter. If none comes before the
                            // end of data_, charAt runs past the end and throws
                            // StringIndexOutOfBoundsException, which is not wrapped in this path.
                            // '!' sets bDisable and digits build nNumber in decimal ("12" gives 1,
                            // then 12). The first lowercase letter goes to nLowerLetter1 and any
                            // later one overwrites nLowerLetter2. The uppercase letter ends the
                            // scan with iEsc just past it.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    // On a 56-character receipt a number followed directly by 'C'
                                    // is handled here instead of by ParseData. 2, 3 and 4 queue
                                    // DoubleWidth, DoubleHeight and Quad, and any number sets
                                    // ByPass, so "1C" or "5C" queue nothing at all for the
                                    // sequence. The test runs after each digit, so in "12C" only
                                    // 12 is checked. The scan still goes on to the 'C', which ends
                                    // the sequence.
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    }
                                                    FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    vTransactionVector.add(FontBByteArray);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = true;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            // Goes to standard output for every sequence on a 56-character
                            // receipt, whatever FILE_LOG_SAVE says.
                            System.out.println("ByPass: " + ByPass);

                            if (ByPass == false) {
                                // ParseData fills PrinterCommand from the collected letters, flag
                                // and number. All five bytes of PrinterCommand are queued below.
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // 'R' starts an inline barcode. The two characters just before the
                                // 'R' must be decimal digits giving the barcode length, or
                                // parseInt throws NumberFormatException; a single digit fails too,
                                // since the '|' then falls inside the substring.
                                // makeInlineBarcodeCommand gets data_ from the 'R' to the end, and
                                // iEsc then skips nLen characters so the barcode data is not also
                                // queued as text. Example, with E standing for EscCommandStr:
                                // E|05RABCDEx reads "05" as 5, consumes ABCDE and resumes text at
                                // "x". The nLen characters must end before the next marker, or the
                                // substring for the trailing text throws.
                                if (nUpperLetter == 'R') {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    vTransactionVector.add(commandBuffer);
                                    iEsc += nLen;
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);
                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        vTransactionVector.add(MidByteArray2);
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            // On other line widths the scan has no 'C' shortcut, so every sequence
                            // goes through ParseData.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                vTransactionVector.add(commandBuffer);
                                iEsc += nLen;
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);
                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }

                        // Text after the sequence, or after the skipped barcode data, up to the
                        // next marker is queued split at line feeds. Nothing is queued when the
                        // sequence runs right up to the next marker.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);
                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == 998) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            vTransactionVector.add(MidByteArray2);

                                            vTransactionVector.add(MidByteArray);
                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    vTransactionVector.add(MidByteArray2);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }
                    // The next pass starts at the marker that ended this span.
                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }
            } else if (this.asyncMode == true) {
                // asyncMode outside a transaction does the same parse as the transaction path, but
                // each chunk is written to the port as soon as it is built. A failing write ends
                // the call part way, with earlier chunks already sent and no event queued.
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);

                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == 998) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }

                // The status is checked after startData is encoded and before the first write. The
                // JPOS_E_ILLEGAL here is not wrapped.
                if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                    ExitThis = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                } else {
                    if (ExitThis == false) {
                        try {
                            sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        return;
                    }
                }

                // Leading text before the first sequence is written line by line, with the start
                // bytes written again after each line feed.
                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        for (; iiData < iiLen; iiData++) {
                            switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == 998) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }

                NextX = CurIndex + 1;

                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    nSize = 0;

                    iEsc = CurIndex + 2;

                    // A marker not followed by '|' is not a sequence. Here the marker and the
                    // character after it are dropped, and the rest of the span up to the next
                    // marker is written as text, split at line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(iEsc, NextIndex);

                            byte[] MidByteArray2;

                            int iiLen = MidStr.length();

                            startx = 0;
                            for (; iiData < iiLen; iiData++) {
                                switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                        sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                        startx = iiData + 1;
                                        break;
                                }
                            }
                            if (startx != iiLen) {
                                PartStr = MidStr.substring(startx, iiData);

                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == 998) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        // The same 'C' shortcut as in the transaction path, with the chosen size
                        // sequence written straight to the port.
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;

                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = true;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            if (ByPass == false) {
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // Inside this try a NumberFormatException from the barcode length
                                // comes back as JPOS_E_NOSERVICE.
                                if (nUpperLetter == 'R') {
                                    try {
                                        int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                        byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                        sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                        iEsc += nLen;
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);

                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            // Other line widths have no 'C' shortcut; every sequence goes through
                            // ParseData and is written at once.
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;

                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                try {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                    iEsc += nLen;
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);

                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }
                        // Text after the sequence or barcode data, up to the next marker, is
                        // written split at line feeds.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);

                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == 998) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                            sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }

                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }

                // One event is queued for the whole call, after every sequence and text chunk was
                // written.
                try {
                    jposSettings.incrementOutputID();
                    eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            } else {
                // Without asyncMode the same steps run: status check, startData, then each chunk
                // written as it is built, and one event at the end.
                byte[] MidByteArray;
                try {
                    InitialStr = new String(startData);

                    MidByteArray = new byte[InitialStr.length()];
                    if (deviceClass.getCharacterSet() == 998) {
                        MidByteArray = InitialStr.getBytes("Cp1252");
                    } else {
                        MidByteArray = InitialStr.getBytes(deviceClass.getCP());
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }

                if ((jposSettings.PrinterStatus & 0x0000000F) > 0) {
                    ExitThis = true;
                    throw new JposException(JPOS_E_ILLEGAL);
                } else {
                    if (ExitThis == false) {
                        try {
                            sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        return;
                    }
                }

                CurIndex = data_.indexOf(jposSettings.EscCommandStr);
                iiData = 0;

                // Leading text before the first sequence is written line by line, with the start
                // bytes after each line feed.
                if (CurIndex != 0) {
                    try {
                        String MidStr = "";
                        String PartStr = "";

                        MidStr = data_.substring(last, CurIndex);

                        byte[] MidByteArray2;

                        int iiLen = MidStr.length();

                        startx = 0;
                        for (; iiData < iiLen; iiData++) {
                            switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                case 0x0A:
                                    PartStr = MidStr.substring(startx, iiData + 1);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                    startx = iiData + 1;
                                    break;
                            }
                        }
                        if (startx != iiLen) {
                            PartStr = MidStr.substring(startx, iiData);

                            MidByteArray2 = new byte[PartStr.length()];
                            if (deviceClass.getCharacterSet() == 998) {
                                MidByteArray2 = PartStr.getBytes("Cp1252");
                            } else {
                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                            }
                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                        }

                    } catch (Exception e) {
                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                    }
                }

                NextX = CurIndex + 1;

                while (ending) {
                    NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);

                    if (NextIndex == -1) {
                        ending = false;
                        NextIndex = data_.length();
                    }

                    nLetter = 0;
                    nUpperLetter = 0;
                    nLowerLetter1 = 0;
                    nLowerLetter2 = 0;
                    nNumber = 0;
                    nFlag = 0;
                    nSize = 0;

                    iEsc = CurIndex + 2;

                    // A marker not followed by '|' is not a sequence. Here the span from the
                    // marker, marker included, up to the next marker is written as text, split at
                    // line feeds.
                    if ((byte) data_.charAt(CurIndex + 1) != '|') {
                        try {
                            String MidStr = "";
                            String PartStr = "";
                            iiData = 0;

                            MidStr = data_.substring(CurIndex, NextIndex);

                            byte[] MidByteArray2;

                            int startx2 = 0;
                            int iiLen = MidStr.length();

                            for (; iiData < iiLen; iiData++) {
                                switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                    case 0x0A:
                                        PartStr = MidStr.substring(startx2, iiData + 1);

                                        MidByteArray2 = new byte[PartStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = PartStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                        sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                        startx2 = iiData + 1;
                                        break;
                                }
                            }
                            if (startx2 != iiLen) {
                                PartStr = MidStr.substring(startx2, iiData);

                                MidByteArray2 = new byte[PartStr.length()];
                                if (deviceClass.getCharacterSet() == 998) {
                                    MidByteArray2 = PartStr.getBytes("Cp1252");
                                } else {
                                    MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                }
                                sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                            }

                        } catch (Exception e) {
                            throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                        }
                    } else {
                        // The same 'C' shortcut as the other paths: on a 56-character receipt, 2C,
                        // 3C and 4C write a size sequence and skip ParseData.
                        if (this.getRecLineChars() == 56) {
                            ByPass = false;

                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';
                                    if ((byte) data_.charAt(iEsc) == 'C') {
                                        switch (nNumber) {
                                            case 2:
                                                try {
                                                    System.arraycopy(DoubleWidth, 0, DoubleWidthData, 0, DoubleWidth.length);
                                                    FontBStr = new String(DoubleWidthData);

                                                    byte[] FontBByteArray = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray, FontBByteArray.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 3:
                                                try {
                                                    System.arraycopy(DoubleHeight, 0, DoubleHeightData, 0, DoubleHeight.length);
                                                    FontBStr = new String(DoubleHeightData);

                                                    byte[] FontBByteArray2 = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray2 = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray2 = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray2, FontBByteArray2.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;

                                            case 4:
                                                try {
                                                    System.arraycopy(Quad, 0, QuadData, 0, Quad.length);
                                                    FontBStr = new String(QuadData);

                                                    byte[] FontBByteArray3 = new byte[FontBStr.length()];
                                                    if (deviceClass.getCharacterSet() == 998) {
                                                        FontBByteArray3 = FontBStr.getBytes("Cp1252");
                                                    } else {
                                                        FontBByteArray3 = FontBStr.getBytes(deviceClass.getCP());
                                                    }
                                                    sendlen = jNativeCommonPort.writeData(FontBByteArray3, FontBByteArray3.length, 10);

                                                } catch (Exception e) {
                                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                                }
                                                break;
                                        }
                                        ByPass = true;
                                    }
                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;
                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            if (ByPass == false) {
                                nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                        nLowerLetter1,
                                        nLowerLetter2,
                                        nFlag,
                                        bDisable,
                                        PrinterCommand,
                                        nSize,
                                        nFlag,
                                        nNumber);

                                if (seq == 12) {
                                    iData += nNumber;
                                }
                                // The two digits before 'R' give the barcode length, and that many
                                // characters after it are skipped as text.
                                if (nUpperLetter == 'R') {
                                    try {
                                        int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                        byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                        sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                        iEsc += nLen;
                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                } else {
                                    try {
                                        InitialStr = new String(PrinterCommand);

                                        byte[] MidByteArray2;
                                        MidByteArray2 = new byte[InitialStr.length()];
                                        if (deviceClass.getCharacterSet() == 998) {
                                            MidByteArray2 = InitialStr.getBytes("Cp1252");
                                        } else {
                                            MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                        }
                                        sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                    } catch (Exception e) {
                                        throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                    }
                                }
                            }
                        } else {
                            while (nLetter != 3) {
                                nEsc = (byte) data_.charAt(iEsc);
                                iEsc++;

                                //Get bDisable.
                                if (nEsc == 0x21) {
                                    bDisable = true;
                                    continue;
                                }

                                //Get nFlag and nNumber.
                                else if (nEsc >= '0' && nEsc <= '9') {
                                    nFlag = 1;
                                    nNumber *= 10;
                                    nNumber += nEsc - '0';

                                    continue;
                                }
                                //Get nLowerLetter, nUpperLetter and nLetter.
                                else if (nEsc >= 'a' && nEsc <= 'z') {
                                    if (nLetter == 0) {
                                        nLowerLetter1 = nEsc;
                                        nLetter = 1;
                                    } else {
                                        nLowerLetter2 = nEsc;
                                        nLetter = 2;
                                    }
                                    continue;
                                } else if (nEsc >= 'A' && nEsc <= 'Z') {
                                    nUpperLetter = nEsc;
                                    iData = iEsc;
                                    nLetter = 3;

                                    continue;
                                }
                                //Move iData.
                                else {
                                    iData++;
                                }
                            }

                            nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter,
                                    nLowerLetter1,
                                    nLowerLetter2,
                                    nFlag,
                                    bDisable,
                                    PrinterCommand,
                                    nSize,
                                    nFlag,
                                    nNumber);

                            if (seq == 12) {
                                iData += nNumber;
                            }
                            if (nUpperLetter == 'R') {
                                try {
                                    int nLen = Integer.parseInt(data_.substring(iEsc - 3, iEsc - 1));
                                    byte[] commandBuffer = makeInlineBarcodeCommand(data_.substring(iEsc - 1));
                                    sendlen = jNativeCommonPort.writeData(commandBuffer, commandBuffer.length, 10);
                                    iEsc += nLen;
                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            } else {
                                try {
                                    InitialStr = new String(PrinterCommand);

                                    byte[] MidByteArray2;
                                    MidByteArray2 = new byte[InitialStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = InitialStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = InitialStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                } catch (Exception e) {
                                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                                }
                            }
                        }
                        // Text after the sequence or barcode data, up to the next marker, is
                        // written split at line feeds.
                        if (iEsc != NextIndex) {
                            try {
                                String MidStr = "";
                                String PartStr = "";
                                iiData = 0;
                                MidStr = data_.substring(iEsc, NextIndex);
                                byte[] MidByteArray2;
                                int iiLen = MidStr.length();
                                startx = 0;
                                for (; iiData < iiLen; iiData++) {
                                    switch (nnData = (byte) (MidStr.charAt(iiData) & 0xff)) {
                                        case 0x0A:
                                            PartStr = MidStr.substring(startx, iiData + 1);

                                            MidByteArray2 = new byte[PartStr.length()];
                                            if (deviceClass.getCharacterSet() == 998) {
                                                MidByteArray2 = PartStr.getBytes("Cp1252");
                                            } else {
                                                MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                            }
                                            sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                            sendlen = jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);

                                            startx = iiData + 1;
                                            break;
                                    }
                                }
                                if (startx != iiLen) {
                                    PartStr = MidStr.substring(startx, iiData);

                                    MidByteArray2 = new byte[PartStr.length()];
                                    if (deviceClass.getCharacterSet() == 998) {
                                        MidByteArray2 = PartStr.getBytes("Cp1252");
                                    } else {
                                        MidByteArray2 = PartStr.getBytes(deviceClass.getCP());
                                    }
                                    sendlen = jNativeCommonPort.writeData(MidByteArray2, MidByteArray2.length, 10);

                                }
                            } catch (Exception e) {
                                throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                            }
                        }
                    }

                    CurIndex = NextIndex;
                    NextX = CurIndex + 1;
                }

                // One event is queued for the whole call, after all writes succeeded.
                try {
                    jposSettings.incrementOutputID();
                    eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());

                } catch (Exception e) {
                    throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
                }
            }
        }
    }

}
