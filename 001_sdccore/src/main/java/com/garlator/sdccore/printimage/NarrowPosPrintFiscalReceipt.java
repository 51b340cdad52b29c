/*
 * Builds the text of a fiscal receipt for a narrow POS printer from a PrintInvoice and sends it to
 * an ESC/POS printer. fiscalBillContent fills one StringBuilder in a fixed order: header, items
 * with totals and payments, a banner for copy, training and proforma invoices, the tax table, then
 * the PFR footer. It then builds a separate closing block (verification URL, footer banner,
 * optional signature line and customer data) and an advance note. printFiscalBill finds the print
 * service by the invoice's server name and passes all three pieces to
 * EscPosPrinterStandard.printImage. Every section sizes its lines from the invoice's character
 * width, and a failure comes back as a PrinterResponse of "NOk" instead of an exception.
 */
package com.garlator.sdccore.printimage;

import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.api.model.invoice.PrinterResponse;
import com.garlator.sdccore.api.model.printer.InvoiceReusultItem;
import com.garlator.sdccore.api.model.printer.Person;
import com.garlator.sdccore.api.model.printer.PrintInvoice;
import com.garlator.sdccore.api.model.report.FiscalBill;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Layout helpers such as textWithSpaceBetween, contentInTheMiddle, makeLineWithChar, formatOnTwo
 * and newRow come from ContentProporties. Apart from the static logger, this class declares no
 * fields of its own, so all receipt data travels through method arguments and the shared
 * StringBuilder.
 */
public class NarrowPosPrintFiscalReceipt extends ContentProporties {
    private static final Logger logger = LogManager.getLogger(NarrowPosPrintFiscalReceipt.class);

    /**
     * Any exception thrown while building or printing is caught and reported as "NOk". This
     * includes null parts of the invoice, such as a missing invoice result, tax list or payment
     * list. A successful run returns whatever printFiscalBill returns.
     */
    public PrinterResponse fiscalBillContent(PrintInvoice invoice) {
        try {
            // header creates the StringBuilder, and every later section appends to that same
            // instance, so the order of these calls is the order of the sections on paper.
            StringBuilder body = header(invoice);
            fiscalBillItems(invoice,body);
            // Copy, training and proforma get the banner between the
            // items and the tax table.
            if (this.isInvoiceTypeCopy(invoice) || this.isInvoiceTypeTraining(invoice) || this.isInvoiceTypeProforma(invoice)) {
                logger.info("Stigao u kpiju ili trening");
                this.notFiscal(invoice,body);
            }
            taxRates(invoice,body);
           footer(invoice,body);
            // The closing block is kept apart from body because printImage takes it as a separate
            // argument.
            String verificationUrl = invoice.getInvoiceResult().getVerificationUrl();
            String endBill = textInTheMiddleWithSigns(" " + invoice.getInvoiceFooter() + " ", '=', invoice.getNumOfCharacters());
            StringBuilder stringBuilder=new StringBuilder();
            // Built only when a Person is attached; otherwise it stays empty and the check further
            // down skips appending it.
            String footerCustomer = invoice.getPerson() != null ? this.footerCustomer(invoice, invoice.getPerson()) : "";
            StringBuilder signatureLine=new StringBuilder();
            String endBillAndCode;
            // Refunds other than advance refunds get a signature line. For a width of 40, "Potpis
            // kupca:" is 13 characters, so 27 underscores fill the rest of the line, followed by a
            // blank line.
            if (this.isInvoiceTypeRefund(invoice) && !isInvoiceTypeAdvance(invoice)) {
                signatureLine.append("Potpis kupca:");
                signatureLine.append(makeLineWithChar('_', invoice.getNumOfCharacters() - signatureLine.length()) + "\n\n");
                stringBuilder.append(verificationUrl).append(this.newRow()).append(signatureLine).append(this.newRow()).append(endBill).append(this.newRow());
            } else {
                stringBuilder.append(verificationUrl).append(this.newRow()).append(endBill).append(this.newRow());
            }

            if (invoice.getPerson() != null) {
                stringBuilder.append(footerCustomer);
            }

            endBillAndCode = stringBuilder.toString();
            StringBuilder avans=new StringBuilder();
            // An advance sale lists its non-advance products. A bill that references a last
            // advance prints that number and the current date from the system clock at print time,
            // not a date taken from the invoice.
            if (this.isInvoiceTypeAdvance(invoice) && !this.isInvoiceTypeRefund(invoice)) {
                System.out.println("Avans je u pitanju");
                 this.addFootrerAvansProductName(avans, invoice);
            } else if (invoice.getInvoiceResult().getRefLastAvansNumber() != null) {
                System.out.println("nalazim se u footeru konacnog racuna :)");
                    avans.append("*Poslednji avansni račun ").append("\n").append(invoice.getInvoiceResult().getRefLastAvansNumber()).append("\n").append(" " + LocalDate.now());

            }
            logger.info("Slika je "+body.toString());
            // body, the closing block and the advance note reach the printer as three separate
            // pieces; only body goes through the section methods above.
            return printFiscalBill(invoice,body,endBillAndCode,avans);
        } catch (Exception e) {
           e.printStackTrace();
            PrinterResponse printerResponse=new PrinterResponse();
            printerResponse.setResponse("NOk");
            return printerResponse;
        }
    }

    /**
     * Appends name, a space and price for each result item whose name does not contain "Avans".
     * The price is appended as a Double without formatOnTwo, so it prints in Double's own form,
     * e.g. 100.0.
     */
    private void addFootrerAvansProductName(StringBuilder avans, PrintInvoice invoice) {
     for (InvoiceReusultItem item : invoice.getInvoiceResult().getResultItems()) {
            String nameProduct = item.getProductName();
            Double price = item.getPrice();
            if (!isProductAvansName(nameProduct)) {
                avans.append(nameProduct).append(" ").append(price).append("\n");
            }
        }

    }

    /**
     * The match is case-sensitive. A null product name throws NullPointerException, which
     * fiscalBillContent turns into "NOk".
     */
    private boolean isProductAvansName(String productName) {
        return productName.contains("Avans");
    }

    /**
     * Compares the numeric values of the types, so a null invoice type throws instead of returning
     * false.
     */
    private boolean isInvoiceTypeAdvance(PrintInvoice invoice) {
        return InvoiceType.Advance.getValue() == invoice.getInvoiceType().getValue();
    }

    /**
     * Wraps the looked-up print service in an ESC/POS stream and renders everything through
     * EscPosPrinterStandard.printImage. With getIsImage set, printImage's own response is returned
     * unchanged. Otherwise the receipt is finished here with blank lines and a cut, and "Ok" is
     * returned. Only IOException is caught here; other exceptions reach the caller, and
     * fiscalBillContent maps them to "NOk".
     */
    public PrinterResponse printFiscalBill(PrintInvoice invoice, StringBuilder body, String endBillAndCode, StringBuilder avans) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(invoice.getServerName());
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);
            EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
            if (invoice.getIsImage()) {
                return escPosPrinter.printImage(invoice, body, endBillAndCode, invoice.getNumberOfCharacters(), escPos, invoice.getInvoiceResult().getInvoiceNumber(), avans);

            } else {
               escPosPrinter.printImage(invoice, body, endBillAndCode, invoice.getNumberOfCharacters(), escPos, invoice.getInvoiceResult().getInvoiceNumber(), avans);
                endOfFiscalBill(escPos, escPosPrinter);
                PrinterResponse printerResponse=new PrinterResponse();
               printerResponse.setResponse("Ok");
                return printerResponse;
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrinterResponse printerResponse=new PrinterResponse();
            printerResponse.setResponse("NOk");
            return printerResponse;
        }
    }


    /**
     * Five blank lines are fed before the full cut. Closing the EscPos comes last, because the cut
     * has to be sent through the still-open stream.
     */
    private void endOfFiscalBill(EscPos escPos, EscPosPrinterStandard escPosPrinter) throws IOException {
        escPosPrinter.printBlankLines(5);
        escPos.cut(EscPos.CutMode.FULL);
        escPos.close();
    }


    /**
     * Writes the PFR time (converted from the ISO 8601 SDC time by NPrintUtil), the PFR invoice
     * number and the invoice counter between two '=' rules, then adds a blank line.
     */
    private void footer(PrintInvoice invoice, StringBuilder stringBuilder) {
        String pfrDate = NPrintUtil.textDatefromISO8601(invoice.getInvoiceResult().getSdcDateTime());
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters())).append(this.newRow());
        String label = "PFR vreme:";
        String pfrTimeLine = textWithSpaceBetween(label, pfrDate, invoice.getNumOfCharacters());
        // A line longer than width-1 is cut after width-1 characters and the rest goes on the next
        // line. For example, width 32 and a 40-character line give 31 characters, a break, then
        // the last 9. The newRow below is added only for lines of width-1 characters or more,
        // which covers both the exact fit and the split case.
        stringBuilder.append(pfrTimeLine.length() <= invoice.getNumOfCharacters() - 1 ? pfrTimeLine : pfrTimeLine.substring(0, invoice.getNumOfCharacters() - 1) + "\n").append(pfrTimeLine.length() > invoice.getNumOfCharacters() - 1 ? pfrTimeLine.substring(invoice.getNumOfCharacters() - 1, pfrTimeLine.length()) : "");
        if (pfrTimeLine.length() >= invoice.getNumOfCharacters() - 1) {
            stringBuilder.append(newRow());
        }

        label = "PFR broj računa:";
        String pfrNumberLine = textWithSpaceBetween(label, invoice.getInvoiceResult().getInvoiceNumber(), invoice.getNumOfCharacters());
        stringBuilder.append(pfrNumberLine.length() <= invoice.getNumOfCharacters() - 1 ? pfrNumberLine : pfrNumberLine.substring(0, invoice.getNumOfCharacters() - 1) + "\n").append(pfrNumberLine.length() > invoice.getNumOfCharacters() - 1 ? pfrNumberLine.substring(invoice.getNumOfCharacters() - 1, pfrNumberLine.length()) : "");
        if (pfrNumberLine.length() >= invoice.getNumOfCharacters() - 1) {
            stringBuilder.append(newRow());
        }

        // The label carries a leading space, which trim() removes before the row is laid out.
        label = " Brojač računa:";
        stringBuilder.append(textWithSpaceBetween(label.trim(), invoice.getInvoiceResult().getInvoiceCounter(), invoice.getNumOfCharacters())).append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters())).append(this.newRow()).append(this.newRow());
    }

    /**
     * Writes the tax table: headings, one row per tax item (label and category name on the left,
     * rate and amount on the right), a dash rule and the summed tax.
     */
    private void taxRates(PrintInvoice invoice, StringBuilder stringBuilder) {
        String label = "";
        String taxRate = "";
        String taxRateVat = "";
        BigDecimal totalRateAmount = BigDecimal.valueOf(0.0);
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters()));
        stringBuilder.append(this.newRow());
        // The heading spacing depends on whether the width exceeds
        // EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET; wider receipts get wider gaps between the
        // caption words.
        if (invoice.getNumOfCharacters() <= EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET) {
            label = "Oznaka   Ime";
            taxRate = "Stopa    Porez";
            stringBuilder.append(textWithSpaceBetween(label, taxRate, invoice.getNumOfCharacters()));
            stringBuilder.append(newRow());
        } else {
            label = "Oznaka    Ime";
            taxRate = "Stopa       Porez";
            stringBuilder.append(textWithSpaceBetween(label, taxRate, invoice.getNumOfCharacters()));
            stringBuilder.append(newRow());
        }

        List<InvoiceResultTaxItem> rates = invoice.getInvoiceResult().getTaxItems();
        int i = 0;
        Iterator taxItemIterator = rates.iterator();

        // Rows are separated by newRow with none after the last; the newRow before the dash rule
        // ends the final row. An empty list prints only the headings and a zero total.
        while (taxItemIterator.hasNext()) {
            InvoiceResultTaxItem taxItem = (InvoiceResultTaxItem) taxItemIterator.next();
            taxRate = String.valueOf(taxItem.getRate());
            taxRateVat = String.valueOf(taxItem.getAmount());
            // Amounts are summed as BigDecimal, so 16.67 and 8.00 add exactly to 24.67. The sum is
            // converted to double only once, for formatOnTwo.
            totalRateAmount = totalRateAmount.add(taxItem.getAmount());
            stringBuilder.append(textWithSpaceBetween(taxMarkNameLineImage(taxItem.getLabel(), taxItem.getCategoryName(), invoice.getNumOfCharacters()), taxRateVatLineImage(taxRate, taxRateVat, invoice.getNumOfCharacters()), invoice.getNumOfCharacters()));
            ++i;
            if (rates.size() != i) {
                stringBuilder.append(this.newRow());
            }
        }

        stringBuilder.append(this.newRow()).append(makeLineWithChar('-', invoice.getNumOfCharacters())).append(this.newRow());
        label = "Ukupan iznos poreza:";
        stringBuilder.append(textWithSpaceBetween(label, formatOnTwo(totalRateAmount.doubleValue()), invoice.getNumOfCharacters())).append(this.newRow());
    }

    /**
     * Prints a '=' rule and then the invoice footer text centred. A footer shorter than the width
     * stays on one line. A longer one is split after width-1 characters: width 32 and 40
     * characters give 31, a break, then 9. The two-line string is passed to contentInTheMiddle as
     * one piece.
     */
    private void notFiscal(PrintInvoice invoice, StringBuilder sb) {
        sb.append(makeLineWithChar('=', invoice.getNumOfCharacters()) + "\n");
        String footerText = invoice.getInvoiceFooter().length() < invoice.getNumOfCharacters() ? invoice.getInvoiceFooter() : invoice.getInvoiceFooter().substring(0, invoice.getNumOfCharacters() - 1);
        if (invoice.getInvoiceFooter().length() >= invoice.getNumOfCharacters()) {
            footerText = footerText + "\n" + invoice.getInvoiceFooter().substring(invoice.getNumOfCharacters() - 1, invoice.getInvoiceFooter().length());
        }

        sb.append(this.contentInTheMiddle(footerText, invoice.getNumOfCharacters()) + "\n");
    }

    private boolean isInvoiceTranasactionType(PrintInvoice invoice) {
        // Same test as isInvoiceTypeRefund.
        return InvoiceTransactionType.Refund.getValue() == invoice.getInvoiceTransactionType().getValue();
    }

    private boolean isInvoiceTypeProforma(PrintInvoice invoice) {
        return InvoiceType.Proforma.getValue() == invoice.getInvoiceType().getValue();
    }

    private boolean isInvoiceTypeTraining(PrintInvoice invoice) {
        return InvoiceType.Training.getValue() == invoice.getInvoiceType().getValue();
    }

    private boolean isInvoiceTypeCopy(PrintInvoice invoice) {
        return InvoiceType.Copy.getValue() == invoice.getInvoiceType().getValue();
    }

    /**
     * The three steps share the builder: the column heading, one entry per item, then totals and
     * payments.
     */
    private void fiscalBillItems(PrintInvoice invoice,StringBuilder stringBuilder) {
        this.insertFiscalItemsHeader(invoice,stringBuilder);
        this.insertFiscalItems(stringBuilder, invoice);
        this.insertFiscalItemsTotal(invoice,stringBuilder);
    }

    /**
     * Writes a dash rule and the total. For refunds other than advance refunds, the label is the
     * refund total; otherwise it is the sale total with its own rule and any advance deductions.
     * The payment lines follow.
     */
    private void insertFiscalItemsTotal(PrintInvoice invoice,StringBuilder stringBuilder) {
        double total = invoice.getInvoiceResult().getTotalAmount().doubleValue();
        String label = "";
        String totalLine = "";
        stringBuilder.append("\n" + makeLineWithChar('-', invoice.getNumOfCharacters()) + "\n");
        if (this.isInvoiceTypeRefund(invoice) && !isInvoiceTypeAdvance(invoice)) {
            label = "Ukupna refundacija:";
            totalLine = this.formatOnTwo(total);
            stringBuilder.append(this.textWithSpaceBetween(label, totalLine, invoice.getNumOfCharacters()) + "\n");
           } else {
            label = "Ukupan iznos:";
            totalLine = this.formatOnTwo(total);
            // The sale total is laid out narrower than the receipt: width minus 10 when the width
            // is above NUMBER_CHAR_SET, otherwise width minus 3. For example, a width of 48 above
            // that constant gives 38.
            stringBuilder.append(this.textWithSpaceBetween(label, totalLine, invoice.getNumOfCharacters() > EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET ? invoice.getNumOfCharacters() - 10 : invoice.getNumOfCharacters() - 3));
            stringBuilder.append("\n" + makeLineWithChar('-', invoice.getNumOfCharacters()) + "\n");
            // The amount paid by advance and its VAT print only when both values are present.
            if (invoice.getInvoiceResult().getPaidFinishdBill() != null && invoice.getInvoiceResult().getTaxFinishTotal() != null) {
                stringBuilder.append(this.textWithSpaceBetween("Plaćeno avansom:", this.formatOnTwo(invoice.getInvoiceResult().getPaidFinishdBill().doubleValue()), invoice.getNumOfCharacters()) + "\n");
                stringBuilder.append(this.textWithSpaceBetween("Pdv na avans:", this.formatOnTwo(invoice.getInvoiceResult().getTaxFinishTotal().doubleValue()), invoice.getNumOfCharacters()) + "\n");
            }
        }
        // Copies list their payments without the change or balance line that insertPayments adds.
        if (this.isInvoiceTypeCopy(invoice)) {
            this.insertCopyPayments(invoice,stringBuilder);
        } else {
            this.insertPayments(invoice,stringBuilder);
        }

    }

    private boolean isInvoiceTypeRefund(PrintInvoice invoice) {
        return InvoiceTransactionType.Refund.getValue() == invoice.getInvoiceTransactionType().getValue();
    }

    /**
     * Writes one row per payment (method name and amount), then either the change or the balance
     * still due.
     */
    private void insertPayments(PrintInvoice invoice,StringBuilder stringBuilder) {
        String methodName = "";
        String methodAmount = "";
        double paid = 0.0D;
        double moneyRefund = 0.0D;
        InvoicePayment payment;
        // paid grows in the loop's update clause, after each payment's row is appended, so it
        // holds the sum of all amounts when the loop ends.
        for (Iterator paymentIterator = invoice.getInvoiceResult().getInvoicePayments().iterator(); paymentIterator.hasNext(); paid += payment.getAmount().doubleValue()) {
            payment = (InvoicePayment) paymentIterator.next();
            methodName = this.methodName(payment.getPaymentType().name());
            methodAmount = this.formatOnTwo(payment.getAmount().doubleValue());
            stringBuilder.append(this.textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters()) + "\n");
        }
        logger.info("Payment "+stringBuilder.toString());
        // Change is paid minus total: 1000 paid against a total of 850 gives 150.
        moneyRefund = paid - invoice.getInvoiceResult().getTotalAmount().doubleValue();
        // Whenever no advance payment is recorded, the change line prints, for sales and refunds
        // alike. When an advance is recorded, the balance due is total minus payments minus
        // advance: 1000, 300 and 500 give 200.
        if (!this.isInvoiceTypeRefund(invoice) && invoice.getInvoiceResult().getPaidFinishdBill() == null) {
            methodName = this.textWithSpaceBetween("Povraćaj:", this.formatOnTwo(moneyRefund), invoice.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        } else if (this.isInvoiceTypeRefund(invoice) && invoice.getInvoiceResult().getPaidFinishdBill() == null) {
            logger.info("Payment refund  "+stringBuilder.toString());
            methodName = this.textWithSpaceBetween("Povraćaj:", this.formatOnTwo(moneyRefund), invoice.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        } else {
            moneyRefund = invoice.getInvoiceResult().getTotalAmount().doubleValue() - paid - invoice.getInvoiceResult().getPaidFinishdBill().doubleValue();
            methodName = this.textWithSpaceBetween("Preostalo za plaćanje:", this.formatOnTwo(moneyRefund), invoice.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        }

    }

    /**
     * The row is appended in the loop's update clause, which runs after each body, so every
     * payment gives exactly one row. An empty payment list prints nothing, and the initial empty
     * strings are never printed.
     */
    private void insertCopyPayments(PrintInvoice invoice,StringBuilder stringBuilder) {
        logger.info("Stigao insertCopyPayments");
        String methodName = "";
        String methodAmount = "";
        InvoicePayment payment;
        for (Iterator paymentIterator = invoice.getInvoiceResult().getInvoicePayments().iterator(); paymentIterator.hasNext(); stringBuilder.append(this.textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters()) + "\n")) {
            payment = (InvoicePayment) paymentIterator.next();
            methodName = this.methodName(payment.getPaymentType().name());
            methodAmount = this.formatOnTwo(payment.getAmount().doubleValue());
        }

    }

    /**
     * Writes two lines per item: a product line " name(vat)/unit" wrapped at width-1, then price
     * on the left and quantity with value on the right.
     */
    private void insertFiscalItems(StringBuilder stringBuilder, PrintInvoice invoice) {
        String productCombination;
        logger.info("Stigao item");
        String vatCode = "";
        String productName = "";
        String unitName = "";
        String price = "";
        String quantity = "";
        String value = "";
        int i = 0;
        // Advance invoices take their items from getResultItemsAdvance, leave out the unit name,
        // and wrap against getNumberOfCharacters instead of getNumOfCharacters.
        if (this.isInvoiceTypeAdvance(invoice)) {
            for (InvoiceReusultItem item : invoice.getInvoiceResult().getResultItemsAdvance()) {
                vatCode = item.getVatCode();
                productName = item.getProductName();
                quantity = this.formatOnThree(item.getQuantity());
                price = this.formatOnTwo(item.getPrice());
                value = this.formatOnTwo(item.getValue());
                productCombination = " " + productName + "(" + vatCode + ")/";
                // Same wrap as elsewhere: width 32 and a 40-character product line give 31
                // characters, a break, then the remaining 9 with their own break.
                String productNameTemp = (productCombination.length() <= invoice.getNumberOfCharacters() - 1 ? productCombination : productCombination.substring(0, invoice.getNumberOfCharacters() - 1)) + "\n";
                productNameTemp = productNameTemp + (productCombination.length() > invoice.getNumberOfCharacters() - 1 ? productCombination.substring(invoice.getNumberOfCharacters() - 1, productCombination.length()) + "\n" : "");
                stringBuilder.append(productNameTemp);
                if (this.isInvoiceTypeRefund(invoice)) {
                    // A refund prefixes '-' to the already formatted text, so "100.00" prints as
                    // "-100.00".
                    stringBuilder.append(this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, "-" + value), invoice.getNumberOfCharacters()));
                } else {
                    stringBuilder.append(this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value), invoice.getNumberOfCharacters()));
                }
                stringBuilder.append("\n");
            }
            logger.info("Vrednost stringbuilder "+stringBuilder.toString());
        } else {
            for (InvoiceReusultItem item : invoice.getInvoiceResult().getResultItems()) {
                vatCode = item.getVatCode();
                productName = item.getProductName();
                unitName = item.getUnitName();
                quantity = this.formatOnThree(item.getQuantity());
                price = this.formatOnTwo(item.getPrice());
                logger.info("Refund je ");
                // The non-advance branch negates the number before formatting, so a value of 100
                // prints as the formatted form of -100.
                if (this.isInvoiceTypeRefund(invoice)) {
                    value = this.formatOnTwo(item.getValue() * -1.0D);
                    logger.info("Refund je "+value);
                } else {
                    value = this.formatOnTwo(item.getValue());
                }
                productCombination = " " + productName + "(" + vatCode + ")/" + unitName;
                String productNameTemp = (productCombination.length() <= invoice.getNumOfCharacters() - 1 ? productCombination : productCombination.substring(0, invoice.getNumOfCharacters() - 1)) + "\n";
                productNameTemp = productNameTemp + (productCombination.length() > invoice.getNumOfCharacters() - 1 ? productCombination.substring(invoice.getNumOfCharacters() - 1, productCombination.length()) + "\n" : "");
                stringBuilder.append(productNameTemp);
                // Proforma items still show price and quantity, but the value column is forced to
                // "0.0". This happens after the product line is written, so only the second line
                // changes.
                if (this.isInvoiceTypeProforma(invoice)) {
                    value = "0.0";
                }

                String text = this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value), invoice.getNumOfCharacters());
                // An item line wider than the receipt is split at the full width: a 45-character
                // line at width 40 gives 40 characters, a break, then 5.
                if (text.length() > invoice.getNumOfCharacters()) {
                    String firstLine = text.substring(0, invoice.getNumOfCharacters());
                    String restLine = text.substring(invoice.getNumberOfCharacters(), text.length());
                    text = firstLine + "\n" + restLine;
                }

                stringBuilder.append(text);
                logger.info("Item " + stringBuilder.toString());
                ++i;
                // Items are separated by newlines counted against the size of getResultItems, with
                // none after the last. insertFiscalItemsTotal begins with a newline, which ends
                // the final item.
                if (invoice.getInvoiceResult().getResultItems().size() != i) {
                    stringBuilder.append("\n");
                }
            }
        }

    }

    /**
     * Writes the headline framed by '-' characters, the centred word "Artikli", a '=' rule and the
     * column captions for name, price, quantity and total.
     */
    private void insertFiscalItemsHeader(PrintInvoice invoice,StringBuilder stringBuilder) {
        logger.info("Stigao uheader");
        stringBuilder.append(this.textInTheMiddleWithSigns(" " + invoice.getHeadLine() + " ", '-', invoice.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(this.contentInTheMiddle("Artikli", invoice.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters()));
        stringBuilder.append("\n");
        String label = "Naziv   Cena";
        String calculation = " Kol.     Ukupno";
        stringBuilder.append(this.textWithSpaceBetween(label, calculation, invoice.getNumOfCharacters()));
        stringBuilder.append("\n");
    }

    /**
     * Business name, location and address wrap according to lineRatio. A ratio of at most 2 is
     * split once at width-1. A larger ratio is cut into width-sized lines by appendInLines.
     */
    private StringBuilder header(PrintInvoice invoice) {
        logger.info("Stigao u header");
        StringBuilder sb=new StringBuilder();
        sb.append(this.textInTheMiddleWithSigns(invoice.getInvoiceHeader() + " ", '=', invoice.getNumOfCharacters()));
        sb.append(this.newRow());
        // The TIN line is optional and is skipped when the result carries no TIN.
        if (invoice.getInvoiceResult().getTin()!=null) {
            sb.append(this.contentInTheMiddle(invoice.getInvoiceResult().getTin(), invoice.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        // Each name is centred before it is measured, so the padding from contentInTheMiddle
        // counts toward the line ratio and the split positions.
        String businessName = this.contentInTheMiddle(invoice.getInvoiceResult().getBusinessName(), invoice.getNumOfCharacters());
        double length = this.lineRatio(businessName, invoice.getNumOfCharacters());
        if (length <= 2.0D) {
            String businessNameTemp = (businessName.length() <= invoice.getNumOfCharacters() - 1 ? businessName : businessName.substring(0, invoice.getNumOfCharacters() - 1)) + "\n";
            businessNameTemp = businessNameTemp + (businessName.length() > invoice.getNumOfCharacters() - 1 ? businessName.substring(invoice.getNumOfCharacters() - 1, businessName.length()) + "\n" : "");
            sb.append(businessNameTemp);
        } else {
            this.appendInLines(sb, businessName, length, invoice.getNumOfCharacters());
        }

        String locationName = this.contentInTheMiddle(invoice.getInvoiceResult().getLocationName(), invoice.getNumOfCharacters());
        length = this.lineRatio(locationName, invoice.getNumOfCharacters());
        if (length <= 2.0D) {
            String locationNameTemp = (locationName.length() <= invoice.getNumOfCharacters() - 1 ? locationName : locationName.substring(0, invoice.getNumOfCharacters() - 1)) + "\n";
            locationNameTemp = locationNameTemp + (locationName.length() > invoice.getNumOfCharacters() - 1 ? locationName.substring(invoice.getNumOfCharacters() - 1, locationName.length()) + "\n" : "");
            sb.append(locationNameTemp);
        } else {
            this.appendInLines(sb, locationName, length, invoice.getNumOfCharacters());
        }

        String address = this.contentInTheMiddle(invoice.getInvoiceResult().getAddress(), invoice.getNumOfCharacters());
        length = this.lineRatio(address, invoice.getNumOfCharacters());
        if (length <= 2.0D) {
            String addressTemp = (address.length() <= invoice.getNumOfCharacters() - 1 ? address : address.substring(0, invoice.getNumOfCharacters() - 1)) + "\n";
            addressTemp = addressTemp + (address.length() > invoice.getNumOfCharacters() - 1 ? address.substring(invoice.getNumOfCharacters() - 1, address.length()) + "\n" : "");
            sb.append(addressTemp);
        } else {
            this.appendInLines(sb, address, length, invoice.getNumOfCharacters());
        }

        String district = this.contentInTheMiddle(invoice.getInvoiceResult().getDistrict(), invoice.getNumOfCharacters());
        // The district is split at the full width instead of width-1, and it gets no break of its
        // own when it fits. The newRow that follows ends it in both cases.
        sb.append(district.length() <= invoice.getNumOfCharacters() ? district : district.substring(0, invoice.getNumOfCharacters()) + "\n").append(district.length() > invoice.getNumOfCharacters() ? district.substring(invoice.getNumberOfCharacters(), district.length()) : "");
        sb.append(this.newRow());
        sb.append(this.makeLineWithString("-", invoice.getNumOfCharacters()));
        sb.append(this.newRow());
        sb.append(this.textWithSpaceBetween("Kasir:", invoice.getUserId(), invoice.getNumOfCharacters()));
        sb.append(this.newRow());
        // The buyer id and the optional buyer field each print only when present.
        if (invoice.getBayerId()!=null) {
            sb.append(this.textWithSpaceBetween("Id kupca:", invoice.getBayerId(), invoice.getNumOfCharacters()));
            sb.append(this.newRow());
        }

        if (invoice.getBayerConstId()!=null) {
            sb.append(this.textWithSpaceBetween("Opciono polje kupca:", invoice.getBayerConstId(), invoice.getNumOfCharacters()));
            sb.append(this.newRow());
        }

        sb.append(this.textWithSpaceBetween("Esir broj:", invoice.getEsirInvoiceNumber(), invoice.getNumOfCharacters()) + "\n");

        // The ESIR time prints only for advance sales that have an SDC time. It shows the raw SDC
        // string, not the form converted by NPrintUtil that the footer uses.
        if (invoice.getInvoiceResult().getSdcDateTime()!=null && invoice.getInvoiceType() == InvoiceType.Advance && invoice.getInvoiceTransactionType() != InvoiceTransactionType.Refund) {
            sb.append(this.textWithSpaceBetween("Esir vreme:",invoice.getInvoiceResult().getSdcDateTime(),invoice.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        // The reference time and reference number always print together, triggered by the
        // reference time alone.
        if (invoice.getRefDateAndTime()!=null) {
            sb.append(this.textWithSpaceBetween("Ref. vreme:",invoice.getRefDateAndTime(),invoice.getNumOfCharacters()));
            sb.append(this.newRow());
            sb.append(this.textWithSpaceBetween("Ref. broj:", invoice.getRefNumber(),invoice.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        logger.info("");
        return sb;
    }


    /**
     * The customer block uses the width minus 5 (a width of 42 gives 37) for the "NEFISKALNA
     * ŠTAMPA" banner, both rules and the name, address, PIB and registration number rows. The
     * "Podaci kupca:" heading is written as is.
     */
    private String footerCustomer(PrintInvoice invoice, Person person) {
        StringBuilder stringBuilder = new StringBuilder();
        int customerWidth = invoice.getNumOfCharacters() - 5;
        stringBuilder.append(this.newRow()).append(this.contentInTheMiddle("NEFISKALNA ŠTAMPA", customerWidth)).append(this.newRow()).append(this.newRow());
        stringBuilder.append("Podaci kupca:").append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', customerWidth));
        stringBuilder.append(this.newRow());
        String key = "Naziv:";
        String value = person.getName();
        stringBuilder.append(this.textWithSpaceBetween(key, value, customerWidth));
        stringBuilder.append(this.newRow());
        key = "Adresa:";
        value = person.getAddress();
        stringBuilder.append(this.textWithSpaceBetween(key, value, customerWidth));
        stringBuilder.append(this.newRow());
        key = "PIB:";
        value = person.getPIB();
        stringBuilder.append(this.textWithSpaceBetween(key, value, customerWidth));
        stringBuilder.append(this.newRow());
        key = "Matični:";
        value = person.getMB();
        stringBuilder.append(this.textWithSpaceBetween(key, value, customerWidth));
        stringBuilder.append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', customerWidth)).append(this.newRow());
        return stringBuilder.toString();
    }

    // Number of printer lines the text would take at the given width.
    private double lineRatio(String name, int numOfCharacters) {
        // Division is done in double, so a 70-character line at width 32 gives 2.1875, not 2.
        // header uses this value to choose between a single split and appendInLines.
        double length = name.length();
        return length / numOfCharacters;
    }

    // Appends the text cut into lines of the given width.
    private void appendInLines(StringBuilder sb, String text, double lines, int width) {
        int start = 0;
        int end = width;

        // The loop runs once per whole or partial line. For 2.1875, i takes the values 0, 1 and 2,
        // giving characters 0–32, 32–64 and 64–70. Clamping end keeps the last substring inside
        // the text, and start stays below the length because i is less than length divided by
        // width.
        for (double i = 0.0D; i < lines; ++i) {
            if (end > text.length()) {
                end = text.length();
            }

            String line = text.substring(start, end);
            start += width;
            end += width;
            sb.append(line);
            sb.append("\n");
        }

    }

    private FiscalBill build(PrintInvoice invoice) {
        if (invoice.getInvoiceType().getValue() == InvoiceType.Normal.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Training.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Advance.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Copy.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Normal.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Training.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Advance.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoice.getInvoiceType().getValue() == InvoiceType.Copy.getValue() && invoice.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue()) {
        }

        return new FiscalBill("","","");
    }




}
