package com.elvomex.jpos;
import java.io.PrintWriter;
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
 * JavaPOS POS printer service. Its barcode methods turn a print request into one printer command
 * byte array and return it without sending it.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13,
		POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17,
		POSPrinterService18, POSPrinterService19, POSPrinterService110, POSPrinterConst, JposConst,
		JposServiceInstance, BaseService {

	/**
	 * Rebuilt on every linear barcode request. It holds only the width, height, text and alignment
	 * setup bytes of the last one.
	 */
	protected ByteBuffer byteBuffer;
	/**
	 * Length in chars of the last command or data string handed to the encoder, before encoding.
	 */
	protected int inputDatasize;
	protected ResourceBundle ptrResources;
	PrintWriter print_writer;
	private DeviceClass deviceClass = null;

	private JposSettings jposSettings = null;

	/**
	 * Builds the bytes for one barcode. Linear codes get a setup sequence followed by the print
	 * command and data. Symbols 'P' and 'R' get a two-dimensional store-then-print sequence.
	 * Throws JPOS_E_ILLEGAL on a bad symbology, length, alignment or text position.
	 */
	private byte[] makeBarcodeCommand(String data_, int symbology_, int height_, int width_,
			int alignment_, int textPosition_) throws JposException {

		int nDeviceReqID = 0;

		int newHeigtht = 0;
		int newWidth = 0;
		byte textPos = 0;
		byte align = 0;
		byte symbol = 0;
		byte rotation = 0;
		int sendlen = 0;
		boolean ExitThis = false;

		long Dot_Width = 0;
		long Dot_Height = 0;
		int barcodeWidth = 2;
		boolean Hit = false;

		int Code128Parsed = 0;

		byte[] barCodeData = null;
		String InitStr = null;
		long TotalSize = 0;
		long result = -1;
		String ssymbology_ = String.valueOf(symbology_);
		String sheight_ = String.valueOf(height_);
		String swidth_ = String.valueOf(width_);
		String salignment_ = String.valueOf(alignment_);
		String stextPosition_ = String.valueOf(textPosition_);

		ByteBuffer totalCmdBuffer = new ByteBuffer(1024);

		if (jposSettings.FILE_LOG_SAVE == 1) {
			print_writer.println("POSPrinter : printBarCode=" + data_);
			print_writer.println("POSPrinter : symbology_=" + ssymbology_);
			print_writer.println("POSPrinter : height_=" + sheight_);
			print_writer.println("POSPrinter : width_=" + swidth_);
			print_writer.println("POSPrinter : alignment_=" + salignment_);
			print_writer.println("POSPrinter : textPosition_=" + stextPosition_);
		}

		// This check runs on the caller's raw value, before any map mode conversion to dots.
		if (width_ > deviceClass.recLineWidth) {
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
		}

		switch (symbology_) {
		case 101: // PTR_BCS_UPCA
			symbol = 'A';
			break;
		case 102: // PTR_BCS_UPCE
			symbol = 'B';
			break;
		case 103: // PTR_BCS_EAN8
			symbol = 'D';
			break;
		case 104: // PTR_BCS_EAN13
			symbol = 'C';
			break;
		case 105:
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
		case 501:
			break;
		case 106: // PTR_BCS_ITF
			symbol = 'F';
			break;
		case 107: // PTR_BCS_Codabar
			symbol = 'G';
			break;
		case 108: // PTR_BCS_Code39
			symbol = 'E';
			break;
		case 109: // PTR_BCS_Code93
			symbol = 'H';
			break;
		case 110: // PTR_BCS_Code128
			symbol = 'I'; // 0x49
			Code128Parsed = 0;
			break;
		case 131:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("NotSupported"));
		case 132:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("NotSupported"));
		case 201:
			symbol = 'P';
			break;
		case 202:
			symbol = 'Q';
			break;
		case 203:
			symbol = 'R';
			break;
		// The condition is constant, so 123 always takes the parsed Code128 path: symbol 'J' with
		// Code128Parsed set to 1.
		case 123:
			symbol = (0 == 1 ? (byte) 'I' : (byte) 'J');
			Code128Parsed = (0 == 1 ? 0 : 1);
			break;
		default:
			throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
					ptrResources.getString("BadParameter"));
		}

		// Convert the requested width into printer dots
		if (getMapMode() == POSPrinterConst.PTR_MM_DOTS) {
			Dot_Width = width_;
		} else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS) {
			// 1440 twips make one inch, or 25.4 mm, which at 0.141 mm per dot is 180.14 dots.
			// Adding 0.5 rounds it to 180.
			Dot_Width = (long) (((double) width_ / 1440) * 25.4 / 0.141 + 0.5);
		} else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH) {
			// Units are thousandths of an inch, so 1000 becomes 25.4 mm / 0.141, which rounds to
			// 180 dots.
			Dot_Width = (long) (width_ * 0.0254 / 0.141 + 0.5);
		} else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC) {
			// Units are hundredths of a millimetre, so 1000 (10 mm) becomes 70.92 dots, which
			// rounds to 71.
			Dot_Width = (long) (width_ * 0.01 / 0.141 + 0.5);
		}

		// Symbols 'P'..'R' are two-dimensional codes, everything else is linear
		if (!((int) symbol > (byte) 'O' && (int) symbol < (byte) 'S')) {
			// Eleven or twelve characters are accepted. Anything else is rejected before any
			// command is built.
			if (symbol == 'A') { // if UPCA
				if (data_.length() > 12 || data_.length() < 11) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The thresholds step by 95 dots, so a Dot_Width of 300 selects module width 3.
				if (Dot_Width < 285) {
					barcodeWidth = 2;
				} else if (Dot_Width < 380) {
					barcodeWidth = 3;
				} else if (Dot_Width < 475) {
					barcodeWidth = 4;
				} else {
					barcodeWidth = 5; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'B') // UPCE
			{
				// UPC-E data is rejected unless it starts with "0".
				if (data_.startsWith("0") == false) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (data_.length() > 12 || data_.length() < 11) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (Dot_Width <= 66) {
					barcodeWidth = 2;
				} else if (Dot_Width <= 66 + (44 * 2)) {
					barcodeWidth = 3;
				} else if (Dot_Width <= 205) {
					barcodeWidth = 4;
				} else if (Dot_Width <= 256) {
					barcodeWidth = 5;
				} else {
					barcodeWidth = 6; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'C') // EAN13
			{
				if (data_.length() > 13 || data_.length() < 12) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				if (Dot_Width < 285) {
					barcodeWidth = 2;
				} else if (Dot_Width < 380) {
					barcodeWidth = 3;
				} else if (Dot_Width < 475) {
					barcodeWidth = 4;
				} else {
					barcodeWidth = 5; // Default
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'D') { // EAN8

				if (data_.length() > 8 || data_.length() < 7) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The thresholds are 201, 268, 335 and 402 dots, stepping by 67. A Dot_Width of
				// 300 selects 4.
				if (Dot_Width < (67 + 61 + 73)) {
					barcodeWidth = 2;
				} else if (Dot_Width < (67 * 2) + (61 + 73)) {
					barcodeWidth = 3;
				} else if (Dot_Width < (67 * 3) + (61 + 73)) {
					barcodeWidth = 4;
				} else if (Dot_Width < (67 * 4) + (61 + 73)) {
					barcodeWidth = 5;
				} else {
					barcodeWidth = 6;
				}

				newWidth = barcodeWidth;
			} else if (symbol == 'E') { // Code39
				if (data_.length() > 15) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The estimate uses two more than the data length. For "12345" and 512 dots, width
				// 2 needs 211, 3 needs 326 and 4 needs 448. Width 5 would need 597, so 4 is chosen
				// with 64 dots to spare.
				int nCode128Len = data_.length() + 2;
				long lMaxDiff = 9999;

				// pick the module width whose barcode fits closest to the requested width
				for (int i = 2; i <= 6; i++) {
					// Each width is taken only when its estimate fits and leaves less room than
					// the best so far. Because the estimates grow with the width, the widest
					// fitting one wins. If none fits, the width falls back to 2.
					if ((i == 6) && (int) (nCode128Len * 102.4 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 102.4 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 102.4 + 0.5);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 30.118 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 30.118 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 30.118 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'F') { // ITF
				if (data_.length() > 28) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// Characters are encoded in pairs, so an odd length is rejected.
				if (data_.length() % 2 != 0) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				int nCode128Len = data_.length();
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 51.2 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 51.2 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 51.2 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 36.571 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 36.571 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 36.571 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 28.444 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 28.444 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 28.444 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 18.286 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 18.286 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 18.286 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'G') { // Codabar
				if (data_.length() > 22) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				int nCode128Len = data_.length();
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && (int) (nCode128Len * 73.143 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 73.143 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 73.143 + 0.5);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 56.889 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 56.889 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 56.889 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 36.571 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 36.571 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 36.571 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 23.273 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 23.273 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 23.273 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'H') { // Code93
				if (data_.length() > 22) {
					throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL);
				}

				// The estimate uses two more than the data length, as for Code39.
				int nCode128Len = data_.length() + 2;
				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 5) && nCode128Len * 64 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 64) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 4) && (int) (nCode128Len * 46.545 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 46.545 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 46.545 + 0.5);
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 34.133 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 34.133 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 34.133 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 21.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 21.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 21.333 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'I') { // Code128
				int nCode128Len = 0;
				String szCode128 = data_;
				String szCode128A = jposSettings.Code128A;
				String szCode128B = jposSettings.Code128B;

				int ation = szCode128.indexOf(szCode128A, 0);

				if (ation == -1) // Not Included Code Type Data
				{
					// The literal "{A" prefix becomes part of data_. It is therefore counted in
					// the estimate below and in the length byte sent to the printer.
					szCode128 = "{A" + szCode128;
					data_ = szCode128;
					nCode128Len = nCode128Len + 1;
				}

				ation = 0;
				// count the code set selectors in the data
				while (ation < szCode128.length()) {
					ation = szCode128.indexOf(szCode128A, ation);

					if (ation == -1) {
						break;
					}

					ation = ation + 2;
					nCode128Len = nCode128Len + 1;
				}

				ation = 0;

				while (ation < szCode128.length()) {
					ation = szCode128.indexOf(szCode128B, ation);

					if (ation == -1) {
						break;
					}

					ation = ation + 2;
					nCode128Len = nCode128Len + 1;
				}

				nCode128Len = szCode128.length();

				long lMaxDiff = 9999;

				for (int i = 2; i <= 6; i++) {
					// The estimate uses the full string length, including any code set selectors.
					if ((i == 6) && nCode128Len * 128 <= Dot_Width
							&& lMaxDiff > Dot_Width - nCode128Len * 128) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 128;
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (nCode128Len * 64) <= Dot_Width
							&& lMaxDiff > (Dot_Width - nCode128Len * 64)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 42.667 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 42.667 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 42.667 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 25.6 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 25.6 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 25.6 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} else if (symbol == 'J') { // parsed Code128
				int nCode128Len = 0;
				String szCode128 = data_;
				String szCode128C = jposSettings.Code128C;
				boolean CTypeHit = false;

				int ation = szCode128.indexOf(szCode128C, 0);

				if (ation == -1) // Not Included Code Type Data
				{
					// Data without the Code128C selector gets "{C" prepended. That prefix is then
					// sent as one pair below.
					szCode128 = "{C" + szCode128;
					data_ = szCode128;
					nCode128Len = nCode128Len + 1;
					CTypeHit = true;
				}

				// Each pair is one symbol value, minus one for the selector. "{C123456" has length
				// 8, giving 3.
				nCode128Len = (szCode128.length() / 2) - 1;
				long lMaxDiff = 9999;
				for (int i = 2; i <= 6; i++) {
					if ((i == 6) && nCode128Len * 128 <= Dot_Width
							&& lMaxDiff > (Dot_Width - (nCode128Len * 128))) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (nCode128Len * 128);
						Hit = true;
					}
					if ((i == 5) && (int) (nCode128Len * 85.333 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 85.333 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 85.333 + 0.5);
						Hit = true;
					}
					if ((i == 4) && (nCode128Len * 64) <= Dot_Width
							&& lMaxDiff > (Dot_Width - nCode128Len * 64)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - nCode128Len * 64;
						Hit = true;
					}
					if ((i == 3) && (int) (nCode128Len * 42.667 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 42.667 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 42.667 + 0.5);
						Hit = true;
					}
					if ((i == 2) && (int) (nCode128Len * 25.6 + 0.5) <= Dot_Width
							&& lMaxDiff > (int) (Dot_Width - nCode128Len * 25.6 + 0.5)) {
						barcodeWidth = i;
						lMaxDiff = Dot_Width - (int) (nCode128Len * 25.6 + 0.5);
						Hit = true;
					}
				}

				if (Hit) {
					newWidth = barcodeWidth;
				} else {
					newWidth = 2;
				}
			} // end of 128

			if (getMapMode() == POSPrinterConst.PTR_MM_DOTS) {
				Dot_Height = height_;
				// One dot is added after conversion in every map mode.
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_TWIPS) {
				Dot_Height = (long) (((double) height_ / 1440) * 25.4 / 0.141 + 0.5);
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_ENGLISH) {
				Dot_Height = (long) (height_ * 0.0254 / 0.141 + 0.5);
				Dot_Height++;
			} else if (getMapMode() == POSPrinterConst.PTR_MM_METRIC) {
				Dot_Height = (long) (height_ * 0.01 / 0.141 + 0.5);
				Dot_Height++;
			}

			// The height travels as a single command byte, so it is capped at 255.
			if (Dot_Height > 255) {
				Dot_Height = 255;
			}

			newHeigtht = (int) Dot_Height;

			// Alignment goes to the printer as the ASCII digit '0', '1' or '2'.
			switch (alignment_) {
			case jpos.POSPrinterConst.PTR_BC_LEFT:
				align = '0';
				break;
			case jpos.POSPrinterConst.PTR_BC_CENTER:
				align = '1';
				break;
			case jpos.POSPrinterConst.PTR_BC_RIGHT:
				align = '2';
				break;

			default:
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			switch (textPosition_) {
			case jpos.POSPrinterConst.PTR_BC_TEXT_ABOVE:
				// Text position is sent as '1' for above, '2' for below and '0' for none.
				textPos = (char) 49;
				break;
			case jpos.POSPrinterConst.PTR_BC_TEXT_BELOW:
				textPos = (char) 50;
				break;
			case jpos.POSPrinterConst.PTR_BC_TEXT_NONE:
				textPos = (char) 48;
				break;
			default:
				System.out.println(textPosition_);
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			int nWidthToSend = 0;

			if (nWidthToSend < 0) {
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			byteBuffer = new ByteBuffer(16);
			// Each setup command is three bytes, with the value in the last byte.
			byte[] barcodeWidESC = { 0x1D, 0x77, (byte) newWidth };
			byteBuffer.addData(barcodeWidESC);

			byte[] barcodeHeiESC = { 0x1D, 104, (byte) newHeigtht };
			byteBuffer.addData(barcodeHeiESC);

			byte[] barcodeTextESC = { 0x1D, 0x48, textPos };
			byteBuffer.addData(barcodeTextESC);

			byte[] barcodeAlignESC = { 0x1B, 0x61, align };
			byteBuffer.addData(barcodeAlignESC);

			if ((symbol == 'J') && (Code128Parsed == 1)) {
				// The length byte counts encoded values, not chars. "{C1234" has 6 chars, which
				// become "{C", 12 and 34, so the byte is 6/2+1 = 4. This holds only while the data
				// carries a single selector.
				byte[] barcodePrint128 = { 0x1D, 0x6B, 73, (byte) ((data_.length() / 2) + 1) };
				byteBuffer.addData(barcodePrint128);
			} else {
				// The length is one byte holding the char count of data_, including any "{A"
				// prefix added above.
				byte[] barcodePrintESC = { 0x1D, 0x6B, symbol, (byte) data_.length() };

				byteBuffer.addData(barcodePrintESC);
			}

			byte[] actualESC = new byte[16];
			actualESC = byteBuffer.getData();
			String str = "";
			// The setup bytes are appended to str as chars. They then pass through the same
			// encoding as the barcode data below.
			for (int y = 0; y < actualESC.length; y++) {
				if ((char) actualESC[y] == 0) {
					str = str + '0';
				} else {
					str += (char) actualESC[y];
				}
			}

			// parsed Code128: each digit pair becomes one value, "{x" code set selectors pass through
			if ((symbol == 'J') && (Code128Parsed == 1)) {
				byte[] DataHex;
				symbol = (byte) (symbol - 1);
				DataHex = new byte[data_.length()]; // Temporary
				try {
					// Character set 998 encodes with Cp1252. Every other set uses the device code
					// page.
					if (deviceClass.getCharacterSet() == 998) {
						DataHex = data_.getBytes("Cp1252");
					} else {
						DataHex = data_.getBytes(deviceClass.getCP());
					}
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}

				int j = 0;
				int intv;

				// Input is read two bytes at a time, so the data must have an even length. A '{'
				// pair is copied unchanged as a selector.
				for (j = 0; j < DataHex.length; j = j + 2) {
					if (DataHex[j] == 0x7B) {
						str = str + (char) DataHex[j];
						str = str + (char) DataHex[j + 1];
					} else {

						// Two ASCII digits become one value: "12" gives (1*10)+2 = 12, sent as
						// char 12.
						intv = ((DataHex[j] - 0x30) * 10) + (DataHex[j + 1] - 0x30);
						str += (char) intv;
					}
				}
			} else {
				str = str + data_;
			}

			inputDatasize = str.length();
			TotalSize = inputDatasize;

			try {
				InitStr = str;
				byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
				if (deviceClass.getCharacterSet() == 998) {
					MidByteArray = InitStr.getBytes("Cp1252");
				} else {
					MidByteArray = InitStr.getBytes(deviceClass.getCP());
				}
				// A failed encoding is reported as JPOS_E_NOSERVICE, with the cause attached.
				totalCmdBuffer.addData(MidByteArray);
			} catch (Exception e) {
				throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
						"Can not instantiate device class.", e);
			}
		} else {
			String str = "";
			TotalSize = 0;
			result = -1;
			byte[] barAlignESC = new byte[3];
			byte[] barColumnESC = new byte[8];
			byte[] barCellWidthESC = new byte[8];
			byte[] barSetSaveESC = new byte[8];
			byte[] barSetPrintESC = new byte[8];
			byte[] barCellHeightESC = new byte[8];

			// Two-dimensional symbols use the same alignment mapping, sent as its own command
			// before the symbol setup.
			switch (alignment_) {
			case jpos.POSPrinterConst.PTR_BC_LEFT:
				align = '0';
				break;
			case jpos.POSPrinterConst.PTR_BC_CENTER:
				align = '1';
				break;
			case jpos.POSPrinterConst.PTR_BC_RIGHT:
				align = '2';
				break;
			default:
				throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
						ptrResources.getString("BadParameter"));
			}

			switch (symbol) {
			case 'P':
				long len;

				// The store command's length field counts the data plus the three fixed bytes that
				// follow it.
				len = data_.length() + 3;

				TotalSize = 27;
				barAlignESC[0] = 0x1B;
				barAlignESC[1] = 0x61;
				barAlignESC[2] = align;
				totalCmdBuffer.addData(barAlignESC);

				barColumnESC[0] = 29;
				barColumnESC[1] = 0x28;
				barColumnESC[2] = 0x6B;
				barColumnESC[3] = 0x03;
				barColumnESC[4] = 0;
				barColumnESC[5] = 0x30;
				barColumnESC[6] = 0x41;
				// For this symbol height_ and width_ are sent unconverted, one byte each, whatever
				// the map mode.
				barColumnESC[7] = (byte) height_;
				totalCmdBuffer.addData(barColumnESC);

				barCellWidthESC[0] = 29;
				barCellWidthESC[1] = (byte) 0x28;
				barCellWidthESC[2] = 0x6b;
				barCellWidthESC[3] = 0x03;
				barCellWidthESC[4] = 0;
				barCellWidthESC[5] = 0x30;
				barCellWidthESC[6] = 0x43;
				barCellWidthESC[7] = (byte) width_;
				totalCmdBuffer.addData(barCellWidthESC);

				barCellHeightESC[0] = 29;
				barCellHeightESC[1] = (byte) 0x28;
				barCellHeightESC[2] = 0x6b;
				barCellHeightESC[3] = 0x03;
				barCellHeightESC[4] = 0;
				barCellHeightESC[5] = (byte) 0x30;
				barCellHeightESC[6] = (byte) 0x44;
				barCellHeightESC[7] = (byte) 0x02;
				totalCmdBuffer.addData(barCellHeightESC);

				barSetSaveESC[0] = 29;
				barSetSaveESC[1] = (byte) 0x28;
				barSetSaveESC[2] = 0x6b;

				// The length is split low byte first. 300 chars give 303, sent as 47 then 1.
				barSetSaveESC[3] = (byte) (len % 256);
				barSetSaveESC[4] = (byte) (len / 256);

				barSetSaveESC[5] = 0x30;
				barSetSaveESC[6] = 0x50;
				barSetSaveESC[7] = 0x30;

				totalCmdBuffer.addData(barSetSaveESC);

				barSetPrintESC[0] = 29;
				barSetPrintESC[1] = (byte) 0x28;
				barSetPrintESC[2] = 0x6b;
				barSetPrintESC[3] = 0x03;
				barSetPrintESC[4] = 0x00;
				barSetPrintESC[5] = 0x30;
				barSetPrintESC[6] = 0x51;
				barSetPrintESC[7] = 0x30;

				str = data_;
				inputDatasize = str.length();
				TotalSize += inputDatasize;

				try {
					InitStr = str;
					byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
					if (deviceClass.getCharacterSet() == 998) {
						MidByteArray = InitStr.getBytes("Cp1252");
					} else {
						MidByteArray = InitStr.getBytes(deviceClass.getCP());
					}
					// The data must directly follow the store header, because that header's length
					// counts it. The print command comes only after the data.
					totalCmdBuffer.addData(MidByteArray);
					totalCmdBuffer.addData(barSetPrintESC);
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}

				break;
			case 'R':
				len = data_.length() + 3;

				TotalSize = 27;
				barAlignESC[0] = 0x1B;
				barAlignESC[1] = 0x61;
				barAlignESC[2] = align;
				totalCmdBuffer.addData(barAlignESC);

				barColumnESC[0] = 29;
				barColumnESC[1] = 0x28;
				barColumnESC[2] = 0x6B;
				barColumnESC[3] = 0x03;
				barColumnESC[4] = 0;
				barColumnESC[5] = 0x31;
				barColumnESC[6] = (byte) 0x45;
				// height_ is offset from '0', so 1 is sent as '1' (0x31).
				barColumnESC[7] = (byte) (48 + height_);
				totalCmdBuffer.addData(barColumnESC);

				barCellWidthESC[0] = 29;
				barCellWidthESC[1] = (byte) 0x28;
				barCellWidthESC[2] = 0x6b;
				barCellWidthESC[3] = 0x03;
				barCellWidthESC[4] = 0;
				barCellWidthESC[5] = 0x31;
				barCellWidthESC[6] = 0x43;
				barCellWidthESC[7] = (byte) width_;
				totalCmdBuffer.addData(barCellWidthESC);

				barSetSaveESC[0] = 29;
				barSetSaveESC[1] = (byte) 0x28;
				barSetSaveESC[2] = 0x6b;

				barSetSaveESC[3] = (byte) (len % 256);
				barSetSaveESC[4] = (byte) (len / 256);

				barSetSaveESC[5] = 0x31;
				barSetSaveESC[6] = 0x50;
				barSetSaveESC[7] = 0x30;

				totalCmdBuffer.addData(barSetSaveESC);

				barSetPrintESC[0] = 29;
				barSetPrintESC[1] = (byte) 0x28;
				barSetPrintESC[2] = 0x6b;
				barSetPrintESC[3] = 0x03;
				barSetPrintESC[4] = 0x00;
				barSetPrintESC[5] = 0x31;
				barSetPrintESC[6] = 0x51;
				barSetPrintESC[7] = 0x30;

				str = data_;
				inputDatasize = str.length();
				TotalSize += inputDatasize;

				try {
					InitStr = str;
					byte[] MidByteArray = new byte[InitStr.length()]; // Temporary
					if (deviceClass.getCharacterSet() == 998) {
						MidByteArray = InitStr.getBytes("Cp1252");
					} else {
						MidByteArray = InitStr.getBytes(deviceClass.getCP());
					}
					totalCmdBuffer.addData(MidByteArray);
					totalCmdBuffer.addData(barSetPrintESC);
				} catch (Exception e) {
					throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,
							"Can not instantiate device class.", e);
				}
				break;
			default:
				break;
			}
		}

		// For linear codes this is the setup sequence, the print command and the data. For 'P' and
		// 'R' it is alignment, setup, store header, data and the print command.
		return totalCmdBuffer.getData();

	}

	/**
	 * Parses an inline barcode string and builds it with makeBarcodeCommand. Characters 2 and 3
	 * must parse as an integer, or NumberFormatException is thrown. That value is otherwise
	 * unused.
	 */
	private byte[] makeInlineBarcodeCommand(String command) throws JposException {

		// Fields: s<symbology> h<height> w<width> a<align> t<text position> d<data> e
		Integer.parseInt(command.substring(2, 4));

		// Split by parts
		int iSymbole = command.indexOf('s');
		// Each marker is found by its first occurrence. So the markers must appear in the order s,
		// h, w, a, t, d, e, and no marker letter may occur earlier in the command.
		int iHeight = command.indexOf('h');
		int iWidth = command.indexOf('w');
		int iAlign = command.indexOf('a');
		int iHuman = command.indexOf('t');
		int iDatas = command.indexOf('d');
		int iEnd = command.indexOf('e');

		// Every field except the data must parse as an int. For "s108h50w400..." the symbology is
		// 108, the height 50 and the width 400.
		int symbology = Integer.parseInt(command.substring(iSymbole + 1, iHeight));
		int height = Integer.parseInt(command.substring(iHeight + 1, iWidth));
		int width = Integer.parseInt(command.substring(iWidth + 1, iAlign));
		int align = Integer.parseInt(command.substring(iAlign + 1, iHuman));
		int textPos = Integer.parseInt(command.substring(iHuman + 1, iDatas));
		// The data runs up to the first 'e' after the start of the command, so it cannot contain
		// an 'e' itself.
		String data = command.substring(iDatas + 1, iEnd);

		return makeBarcodeCommand(data, symbology, height, width, align, textPos);

	}
}
