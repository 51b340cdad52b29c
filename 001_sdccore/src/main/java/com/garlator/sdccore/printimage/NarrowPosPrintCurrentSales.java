/*
 * Builds plain-text sales summaries and item-state reports for a narrow receipt printer, sizing
 * every line to the report's character width, and sends the text through ESC/POS to the print
 * service named in the report. Each of printReport and printState pairs a content builder with a
 * print method that feeds five blank lines and makes a full cut. The layout helpers such as
 * textWithSpaceBetween and makeMultiRowContent are inherited from ContentProporties.
 * printCustomerDispaly runs on its own path. It reads the LCD port from the properties file and
 * writes the product name on one serial connection. It then reopens the port to write a price or
 * change row.
 */
package com.garlator.sdccore.printimage;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.api.model.lcd.CustomerDisplay;
import com.garlator.sdccore.api.model.printer.InvoiceReusultItem;
import com.garlator.sdccore.api.model.printer.StateReport;
import com.garlator.sdccore.api.model.report.Report;
import com.garlator.sdccore.api.model.report.ReportSettings;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.utils.helpers.OrderedProperties;
import com.fazecast.jSerialComm.SerialPort;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Map;

import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NarrowPosPrintCurrentSales extends ContentProporties {

    /**
     * Relative path, so File resolves it against the JVM's working directory: the file must sit
     * one directory above where the process starts.
     */
    private static final String PROPERTIES_FILE_NAME = "../config.properties";
    /**
     * Filled only by loadProperties, which printCustomerDispaly calls on every display update, so
     * a changed port number takes effect on the next call.
     */
    private OrderedProperties properties = new OrderedProperties();

    private static final Logger logger = LogManager. getLogger( NarrowPosPrintCurrentSales.class );

    /**
     * Builds the whole text before any printer is opened, so a failure while building prints
     * nothing.
     */
    public void printReport(Report report) {
        StringBuilder sales = makeContent(report);
        printFiscalBill(report,sales);
    }
    /**
     * Same two-step order as printReport; the state report supplies both the width and the printer
     * name.
     */
    public void printState(StateReport report) {
        StringBuilder sales = makeContentState(report);
        printFiscalState(report,sales);
    }

    /**
     * The company header appears only when AppState holds a tax card certificate; without one the
     * report starts directly at the separator above the "Artikli" title.
     */
    public StringBuilder makeContentState( StateReport stateReport ) {

        AppState appState = AppState.getInstance();
        StringBuilder stringBuilder = new StringBuilder();
        if(appState != null && appState.getTaxCardCertificate()!= null){
            TaxCardCertificate taxCardCertificate = appState.getTaxCardCertificate();
            stringBuilder.append(makeLineWithString("=", stateReport.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent( "PIB:" + taxCardCertificate.getTaxpayerTin(), stateReport.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getO(), stateReport.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getStreet(), stateReport.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getL(), stateReport.getNumOfCharacters() )+ "\n");
        }
        stringBuilder.append(makeLineWithString("=", stateReport.getNumOfCharacters()) + "\n");
        stringBuilder.append(contentInTheMiddle( "Artikli", stateReport.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(makeLineWithChar('=', stateReport.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(textWithSpaceBetween( "Naziv   Cena"," Kol.     Ukupno", stateReport.getNumOfCharacters() ) );
        stringBuilder.append("\n");
        String productName = "";
        String price = "";
        String quantity = "";
        String value = "";
        // Each item produces its name on one or two lines, then one price row that may be split
        // into two lines.
        for(InvoiceReusultItem item: stateReport.getInvoiceReusultItem()){
            productName = item.getProductName();
            quantity = formatOnThree(item.getQuantity());
            price = formatOnTwo(item.getPrice());
            value = formatOnTwo(item.getValue());
            // The leading space indents the name, so the usable width for name text is one less
            // than the report width.
            String productCombination = " " + productName;
            // Cuts the name at width minus one and puts the rest on a second line. Example: width
            // 32 and a 40-character name give a 41-character string; 31 characters go on the first
            // line and the remaining 10 on the second. The second part is not cut again.
            String productNameTemp = ( productCombination.length() <= stateReport.getNumOfCharacters() - 1 ?productCombination:productCombination.substring(0, stateReport.getNumOfCharacters() - 1) )+ "\n";
            productNameTemp += (productCombination.length() > stateReport.getNumOfCharacters() - 1 ? (productCombination.substring( stateReport.getNumOfCharacters() - 1, productCombination.length() )+"\n" ): "");
            stringBuilder.append(productNameTemp);
            // The price is placed on the left and quantity with value on the right of a single row
            // of the report width.
            String text = textWithSpaceBetween(priceLine("",price), qunatitySumLine(quantity,value), stateReport.getNumOfCharacters());
            // If the row is longer than the width, it breaks once at exactly the width; the
            // remainder goes on one line whatever its length.
            if(text.length()> stateReport.getNumOfCharacters()){
                String firstLine = text.substring( 0, stateReport.getNumOfCharacters() );
                String restLine = text.substring( stateReport.getNumOfCharacters(), text.length());
                text = firstLine + "\n" + restLine;
            }
            stringBuilder.append(text);
            // Logs the entire text built so far, not only this item, so each log entry grows as
            // items are added.
            logger.info("Item " + stringBuilder.toString());
            stringBuilder.append("\n");
        }

        return stringBuilder;

    }

    /**
     * Unlike makeContentState, this falls back to the PIB, company name, address and city carried
     * in the report itself when AppState has no certificate. It then lists payment totals,
     * per-rate totals, bases and tax, and the advance, pro-forma and refund amounts, each as a
     * label and amount spread across the width.
     */
    private StringBuilder makeContent(Report report) {
        String reportDate = report.getDateFrom();
        String header = report.getReportHeader();
        StringBuilder stringBuilder = new StringBuilder();

        String format = "###,##0.00";
        // Amounts get two decimals and group separators. For example, 1234.5 prints as 1,234.50 in
        // a locale that uses comma grouping and dot decimals; the symbols follow the default
        // locale.
        DecimalFormat decimalFormat = new DecimalFormat(format);

        // With a non-empty end date the title shows "from-to"; otherwise only the start date
        // follows the header.
        if( report.getDateTo() != null && !report.getDateTo().isEmpty()){
            reportDate = reportDate + "-" + report.getDateTo() ;
        }
        AppState appState = AppState.getInstance();
        if(appState != null && appState.getTaxCardCertificate()!= null){
            TaxCardCertificate taxCardCertificate = appState.getTaxCardCertificate();
            stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent( "PIB:" + taxCardCertificate.getTaxpayerTin(), report.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getO(), report.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getStreet(), report.getNumOfCharacters() )+ "\n");
            stringBuilder.append(makeMultiRowContent( taxCardCertificate.getSubject().getL(), report.getNumOfCharacters() )+ "\n");
        }else {
            stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent("PIB:" + report.getPib(), report.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent(report.getCompanyName(), report.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent(report.getAddress(), report.getNumOfCharacters()) + "\n");
            stringBuilder.append(makeMultiRowContent(report.getCityName(), report.getNumOfCharacters()) + "\n");
        }
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append(contentInTheMiddle( header + " " + reportDate, report.getNumOfCharacters() )+ "\n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        // Each payment key read here must be present in getReportPayment, because DecimalFormat
        // rejects a null value with IllegalArgumentException.
        stringBuilder.append(textWithSpaceBetween( "Gotovina:" , decimalFormat.format(report.getReportPayment().get("Gotovina")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(textWithSpaceBetween( "Kartica:" , decimalFormat.format(report.getReportPayment().get("Platna Kartica")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(textWithSpaceBetween( "Cek:" , decimalFormat.format(report.getReportPayment().get("Ček")),report.getNumOfCharacters())+ "\n");
        // The "Faktura:" row prefers the "Prenos na račun" amount and falls back to "Faktura" only
        // when the first key is absent or maps to null.
        BigDecimal value  = report.getReportPayment().get("Prenos na račun") != null ? report.getReportPayment().get("Prenos na račun"): report.getReportPayment().get("Faktura");
        stringBuilder.append(textWithSpaceBetween( "Faktura:" , decimalFormat.format(value),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(textWithSpaceBetween( "Vaučer:" , decimalFormat.format(report.getReportPayment().get("Vaučer")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(textWithSpaceBetween( "Instant placanje:" , decimalFormat.format(report.getReportPayment().get("Instant plaćanje")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(textWithSpaceBetween( "Ostalo:" , decimalFormat.format(report.getReportPayment().get("Ostalo")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append(textWithSpaceBetween( "Ukupno:" , decimalFormat.format(report.getReportPayment().get("Ukupno")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        // Per-rate totals add the tax for the same rate key to the base, and a missing tax counts
        // as zero. For example, base 100.00 and tax 20.00 print as 120.00. Only rates present in
        // getBasic are listed.
        for( Map.Entry<String, BigDecimal> entry : report.getBasic().entrySet() ){
            String val = NPrintUtil.replaceCyrillicToUnicode( "Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween( val, decimalFormat.format(entry.getValue().add(report.getPdv().getOrDefault(entry.getKey(), BigDecimal.ZERO))), report.getNumOfCharacters()) + "\n");
        }
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append( "Osnovice po stopama \n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        // Bases alone, one line per rate in the map's iteration order.
        for( Map.Entry<String, BigDecimal> entry : report.getBasic().entrySet() ){
            String val = NPrintUtil.replaceCyrillicToUnicode( "Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween( val, decimalFormat.format(entry.getValue()), report.getNumOfCharacters()) + "\n");
        }
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append( "Pdv po stopama \n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        // Tax is iterated from getPdv, so a rate that has tax but no base shows up here though it
        // is absent from the two blocks above.
        for( Map.Entry<String, BigDecimal> entry : report.getPdv().entrySet() ){
            String val = NPrintUtil.replaceCyrillicToUnicode( "Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween( val, decimalFormat.format(entry.getValue()), report.getNumOfCharacters() )+ "\n");
        }
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        // These three closing rows read "Avans", "Predracun" and "Refundacija" from the payment
        // map and are bound by the same rule of required keys.
        stringBuilder.append(textWithSpaceBetween("*Avans uplaceno :" , decimalFormat.format(report.getReportPayment().get("Avans")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append(textWithSpaceBetween("*Predracun uplaceno :" , decimalFormat.format(report.getReportPayment().get("Predracun")),report.getNumOfCharacters())+ "\n");
        stringBuilder.append(makeLineWithString("=", report.getNumOfCharacters()) + "\n");
        stringBuilder.append(textWithSpaceBetween("*Refundacija uplaceno :" , decimalFormat.format(report.getReportPayment().get("Refundacija")),report.getNumOfCharacters())+ "\n");

        return stringBuilder;
    }

    /**
     * Prints to the print service with the report's server name. Five blank lines are fed before
     * the full cut. An IOException closes the printer stream and reaches the caller unchecked.
     */
    public void printFiscalBill(Report report, StringBuilder sales) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(report.getServerName());
        try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(service)) {
            EscPos escPos = new EscPos(printerOutputStream);
            EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
            // Only the built text and the width are passed; the other arguments are null and the
            // trailing builder is empty.
            escPosPrinter.printImage(null,sales,null, report.getNumOfCharacters(), escPos,null,new StringBuilder());
            escPosPrinter.printBlankLines(5);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Same print sequence and error handling as printFiscalBill, with the printer name and width
     * taken from the StateReport.
     */
    public void printFiscalState(StateReport report, StringBuilder sales) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(report.getServerName());
        try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(service)) {
            EscPos escPos = new EscPos(printerOutputStream);
            EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
            escPosPrinter.printImage(null,sales,null, report.getNumOfCharacters(), escPos,null,new StringBuilder());
            escPosPrinter.printBlankLines(5);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Layout and content are left to EscPosPrinterStandard.printImageReport; this method adds only
     * the five-line feed, the full cut and the conversion of IOException to UncheckedIOException.
     */
    public void printImageReport(ReportSettings report) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(report.getServerName());
        try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(service)) {
            EscPos escPos = new EscPos(printerOutputStream);
            EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
            escPosPrinter.printImageReport(report, escPos);
            escPosPrinter.printBlankLines(5);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing or unreadable file reaches the caller as IOException; the input stream is closed
     * by try-with-resources in both cases.
     */
    public  void loadProperties()  throws IOException {

        File file = new File(PROPERTIES_FILE_NAME);
        try (FileInputStream fi = new FileInputStream(file)) {
            properties.load( fi );
        }

    }


    /**
     * Any exception in the sequence is rethrown as a RuntimeException that holds only the original
     * message. The finally block then closes whichever port handle is current.
     */
    public void printCustomerDispaly(CustomerDisplay customerDisplay) throws InterruptedException {
        SerialPort comPort = null;
        try{
            loadProperties();
            // The property holds only the port number, so the name is built by prefixing "COM"; a
            // value of 3 gives "COM3".
            String lcdPort = "COM" + properties.getProperty("sdcLcdPort");
            logger.info("Port name : " + lcdPort);
            logger.info("getCommPort je " + lcdPort);
            comPort = SerialPort.getCommPort(lcdPort);

            // Open the port
            comPort.openPort();

            logger.info("open port " + lcdPort);

            // Set port parameters
            comPort.setBaudRate(9600); // Set the baud rate
            // Together with the 9600 baud rate this gives 8 data bits, 1 stop bit and no parity.
            // The settings are applied after the port is opened and are repeated when it is
            // reopened.
            comPort.setNumDataBits(8);
            comPort.setNumStopBits(1);
            comPort.setParity(SerialPort.NO_PARITY);

            logger.info("Enter data to send: ");
            String name = customerDisplay.getName();
            String unitPrice = customerDisplay.getUnitPrice();
            String price = customerDisplay.getPrice();

            // Clear the display
            byte[] command = {0x0C};
            // Any Exception or Error from the clear command is logged and swallowed, so the name
            // is still written even if clearing fails.
            try {
                logger.info("pre Problem je ");
                comPort.writeBytes(command, command.length);
                logger.info("nakon Problem je ");
            }catch (Exception ex){
                logger.info("Problem je " + ex.getMessage());
                ex.printStackTrace();
            }catch (Error er){
                logger.info("Greska  je " + er.getMessage());
                er.printStackTrace();
            }


            logger.info("write data  ");
            // Write the data to the port with UTF-8 encoding
            byte[] bytesName = name.getBytes(StandardCharsets.UTF_8);
            // A null name fails in getBytes above and goes to the outer catch, so no second row is
            // sent.
            comPort.writeBytes(bytesName, bytesName.length);

            // Close the port
            comPort.closePort();

            // A fresh handle is obtained and configured again, because the previous one was closed
            // right after the name was written.
            comPort = SerialPort.getCommPort(lcdPort);
            comPort.openPort();
            comPort.setBaudRate(9600); // Set the baud rate
            comPort.setNumDataBits(8);
            comPort.setNumStopBits(1);
            comPort.setParity(SerialPort.NO_PARITY);
            // ESC 'D' display command before writing the second row
            byte[] bytes = new byte[]{ 27, 'D' };
            // This command is sent even when neither row branch below applies, so the second
            // connection can end after these two bytes alone.
            comPort.writeBytes(bytes, bytes.length);

            // When both prices are present they share one 20-column row, with the unit price on
            // the left and the price on the right. Otherwise the change amount, if any, is laid
            // out alone on the left.
            if(price != null && unitPrice != null) {
                String row2 = textWithSpaceBetween(unitPrice,price,20);
                byte[] rowBytes = row2.getBytes(StandardCharsets.UTF_8);
                comPort.writeBytes(rowBytes, rowBytes.length);
            }else if (customerDisplay.getChange() != null){
                String row2 = textWithSpaceBetween( customerDisplay.getChange(),"",20);
                byte[] rowBytes = row2.getBytes(StandardCharsets.UTF_8);
                comPort.writeBytes(rowBytes, rowBytes.length);
            }
        }catch (Exception e){
            logger.error("Greska je " + e.getMessage());
            // Only the message is passed on, so the caller loses the original exception type and
            // stack trace.
            throw new RuntimeException(e.getMessage());
        }finally {
            // If a failure comes before the reopen, this closes the first handle; otherwise it
            // closes the second.
            if (comPort != null) {
                comPort.closePort();
            }
        }

    }



}
