package stubs.printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Stands in for the operating system's list of printers, so that the ESC/POS receipt printer
 * (a device this machine lacks) can be found by name. Registered in
 * META-INF/services/javax.print.PrintServiceLookup; escpos-coffee's
 * PrinterOutputStream.getPrintServiceByName(name) asks PrinterJob.lookupPrintServices(), which
 * lands here. The one printer is named by system property sdcstub.printer.name (default POS80),
 * the name the POS sends as serverName.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

    private static final PrintService SERVICE = new FilePrintService(System.getProperty("sdcstub.printer.name", "POS80"));

    /** Offered for any flavour: the lookup the printing code makes asks for SERVICE_FORMATTED.PAGEABLE. */
    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return new PrintService[] { SERVICE };
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { SERVICE };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }
}
