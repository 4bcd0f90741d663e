/*
 * The application's part, as a JavaPOS application does it: the printer and the drawer from
 * jpos.xml through the JavaPOS controls. It prints its arguments as lines, cuts the paper and
 * opens the drawer.
 */
import jpos.CashDrawer;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class PrintReceipt {

	public static void main(String[] args) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String line : args) {
			text.append(line).append('\n');
		}

		POSPrinter printer = new POSPrinter();
		printer.open("POSPrinter");
		printer.claim(1000);
		printer.setDeviceEnabled(true);

		CashDrawer drawer = new CashDrawer();
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);

		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, text.toString());
		printer.cutPaper(100);
		drawer.openDrawer();

		drawer.setDeviceEnabled(false);
		drawer.release();
		drawer.close();
		printer.setDeviceEnabled(false);
		printer.release();
		printer.close();
	}
}
