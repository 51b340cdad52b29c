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

public class NarrowPosPrintFiscalReceipt extends ContentProporties {
    private static final Logger logger = LogManager.getLogger(NarrowPosPrintFiscalReceipt.class);

    /**
     * Builds the receipt body in a fixed order: header, items with totals and payments, a
     * non-fiscal banner for copy, training or proforma, tax rates, then the PFR footer. The
     * closing text and the advance block are built separately and passed to printFiscalBill. Any
     * exception, including a null field in the invoice, ends in a response of "NOk" and is not
     * rethrown.
     */
    public PrinterResponse fiscalBillContent(PrintInvoice invoiceType) {
        try {
            StringBuilder vrednost = header(invoiceType);
            fiscalBillItems(invoiceType,vrednost);
            // Invoice type values 2, 3 and 1 (copy, training, proforma) get the banner between the
            // items and the tax table.
            if (this.isInvoiceTypeCopy(invoiceType) || this.isInvoiceTypeTraining(invoiceType) || this.isInvoiceTypeProforma(invoiceType)) {
                logger.info("Stigao u kpiju ili trening");
                this.notFiscal1(invoiceType,vrednost);
            }
            taxRates(invoiceType,vrednost);
           footer(invoiceType,vrednost);
            String code1 = invoiceType.getInvoiceResult().getVerificationUrl();
            String endBilll = textInTheMiddleWithSigns(" " + invoiceType.getInvoiceFooter() + " ", '=', invoiceType.getNumOfCharacters());
            StringBuilder stringBuilder=new StringBuilder();
            String footerCustomer = invoiceType.getPerson() != null ? this.footerCustomer(invoiceType, invoiceType.getPerson()) : "";
            StringBuilder footerPo=new StringBuilder();
            String endBillAndCode;
            // Only a refund that is not an advance gets a signature line. The underscores fill the
            // rest of the width: at width 40, "Potpis kupca:" takes 13 characters, leaving 27.
            if (this.isInvoiceTypeRefund(invoiceType) && !isInvoiceTypeAdvance(invoiceType)) {
                footerPo.append("Potpis kupca:");
                footerPo.append(makeLineWithChar('_', invoiceType.getNumOfCharacters() - footerPo.length()) + "\n\n");
                stringBuilder.append(code1).append(this.newRow()).append(footerPo).append(this.newRow()).append(endBilll).append(this.newRow());
            } else {
                stringBuilder.append(code1).append(this.newRow()).append(endBilll).append(this.newRow());
            }

            // Same null test as the one used for footerCustomer above, so the customer block is
            // appended only when a person is set.
            if (invoiceType.getPerson() != null) {
                stringBuilder.append(footerCustomer);
            }

            endBillAndCode = stringBuilder.toString();
            StringBuilder avans=new StringBuilder();
            // An advance sale lists its non-advance products. Otherwise, a referenced last advance
            // number is printed with LocalDate.now(), which is the date on this machine at print
            // time, not a date taken from the invoice.
            if (this.isInvoiceTypeAdvance(invoiceType) && !this.isInvoiceTypeRefund(invoiceType)) {
                System.out.println("Avans je u pitanju");
                 this.addFootrerAvansProductName(avans, invoiceType);
            } else if (invoiceType.getInvoiceResult().getRefLastAvansNumber() != null) {
                System.out.println("nalazim se u footeru konacnog racuna :)");
                    avans.append("*Poslednji avansni račun ").append("\n").append(invoiceType.getInvoiceResult().getRefLastAvansNumber()).append("\n").append(" " + LocalDate.now());

            }
            logger.info("Slika je "+vrednost.toString());
            PrinterResponse response=printFiscalBill(invoiceType,vrednost,endBillAndCode,avans);
            return response;
        } catch (Exception e) {
           e.printStackTrace();
            PrinterResponse printerResponse=new PrinterResponse();
            printerResponse.setResponse("NOk");
            return printerResponse;
        }
    }

    /**
     * Names containing "Avans" are skipped. The price is appended with Double's own formatting
     * rather than formatOnTwo, so 100 prints as "100.0". A null product name throws in
     * isProductAvansName.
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

    private boolean isProductAvansName(String productName) {
        // Case-sensitive: "avans" in lower case does not match.
        return productName.contains("Avans");
    }

    private boolean isInvoiceTypeAdvance(PrintInvoice invoiceType) {
        // Compares the raw value 4, while header compares against InvoiceType.Advance directly.
        return 4 == invoiceType.getInvoiceType().getValue();
    }

    /**
     * Both branches send the content through printImage. The image branch returns printImage's
     * response as is and neither cuts nor closes here. The other branch always reports "Ok" after
     * the cut. Only IOException is caught here; other exceptions reach the caller's catch.
     */
    public PrinterResponse printFiscalBill(PrintInvoice invoiceTyp, StringBuilder vrednost, String endBillAndCode, StringBuilder avans) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(invoiceTyp.getServerName());
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);
            EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
            if (invoiceTyp.getIsImage()) {
                return escPosPrinter.printImage(invoiceTyp, vrednost, endBillAndCode, invoiceTyp.getNumberOfCharacters(), escPos, invoiceTyp.getInvoiceResult().getInvoiceNumber(), avans);

            } else {
               escPosPrinter.printImage(invoiceTyp, vrednost, endBillAndCode, invoiceTyp.getNumberOfCharacters(), escPos, invoiceTyp.getInvoiceResult().getInvoiceNumber(), avans);
                endOfFiscalBill1(escPos, escPosPrinter);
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
     * The blank lines feed the printed text out before the full cut. Close comes last because
     * nothing can be sent on the stream after it.
     */
    private void endOfFiscalBill1(EscPos escPos, EscPosPrinterStandard escPosPrinter) throws IOException {
        escPosPrinter.printBlankLines(5);
        escPos.cut(EscPos.CutMode.FULL);
        escPos.close();
    }


    /**
     * Appends the PFR time, invoice number and counter between two '=' rules. A line longer than
     * width-1 is split there: at width 32, a 40-character line becomes 31 characters, a newline,
     * then the remaining 9.
     */
    private void footer(PrintInvoice invoice, StringBuilder stringBuilder) {
        String pfrDate = NPrintUtil.textDatefromISO8601(invoice.getInvoiceResult().getSdcDateTime());
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters())).append(this.newRow());
        String label = "PFR vreme:";
        String prfvreme = textWithSpaceBetween(label, pfrDate, invoice.getNumOfCharacters());
        stringBuilder.append(prfvreme.length() <= invoice.getNumOfCharacters() - 1 ? prfvreme : prfvreme.substring(0, invoice.getNumOfCharacters() - 1) + "\n").append(prfvreme.length() > invoice.getNumOfCharacters() - 1 ? prfvreme.substring(invoice.getNumOfCharacters() - 1, prfvreme.length()) : "");
        // The extra newline is added only once the line reaches width-1 characters.
        if (prfvreme.length() >= invoice.getNumOfCharacters() - 1) {
            stringBuilder.append(newRow());
        }

        label = "PFR broj računa:";
        String prfNumber = textWithSpaceBetween(label, invoice.getInvoiceResult().getInvoiceNumber(), invoice.getNumOfCharacters());
        stringBuilder.append(prfNumber.length() <= invoice.getNumOfCharacters() - 1 ? prfNumber : prfNumber.substring(0, invoice.getNumOfCharacters() - 1) + "\n").append(prfNumber.length() > invoice.getNumOfCharacters() - 1 ? prfNumber.substring(invoice.getNumOfCharacters() - 1, prfNumber.length()) : "");
        if (prfNumber.length() >= invoice.getNumOfCharacters() - 1) {
            stringBuilder.append(newRow());
        }

        // The label is trimmed before use, so its leading space never prints.
        label = " Brojač računa:";
        stringBuilder.append(textWithSpaceBetween(label.trim(), invoice.getInvoiceResult().getInvoiceCounter(), invoice.getNumOfCharacters())).append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters())).append(this.newRow()).append(this.newRow());
    }

    /**
     * The column headings use tighter spacing at width 30 or less. The tax sum stays in BigDecimal
     * and becomes a double only for formatting.
     */
    private void taxRates(PrintInvoice invoice, StringBuilder stringBuilder) {
        String label = "";
        String taxRate = "";
        String taxRateVat = "";
        BigDecimal totalRateAmount = BigDecimal.valueOf(0.0);
        stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters()));
        stringBuilder.append(this.newRow());
        if (invoice.getNumOfCharacters() <= 30) {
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

        // Rows are separated by newlines, with none after the last row; the newRow before the '-'
        // rule ends it. An empty list gives only the headings, an empty line and the total of 0.
        while (taxItemIterator.hasNext()) {
            InvoiceResultTaxItem r = (InvoiceResultTaxItem) taxItemIterator.next();
            taxRate = String.valueOf(r.getRate());
            taxRateVat = String.valueOf(r.getAmount());
            totalRateAmount = totalRateAmount.add(r.getAmount());
            String vr = textWithSpaceBetween(taxMarkNameLineImage(r.getLabel(), r.getCategoryName(), invoice.getNumOfCharacters()), taxRateVatLineImage(taxRate, taxRateVat, invoice.getNumOfCharacters()), invoice.getNumOfCharacters());
            stringBuilder.append(vr);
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
     * A footer shorter than the width is kept whole. Otherwise it is split at width-1: at width
     * 32, a 40-character footer becomes 31 characters and 9 characters on two lines. The result is
     * then centred.
     */
    private void notFiscal1(PrintInvoice invoiceType, StringBuilder sb) {
        sb.append(makeLineWithChar('=', invoiceType.getNumOfCharacters()) + "\n");
        String vrednost = invoiceType.getInvoiceFooter().length() < invoiceType.getNumOfCharacters() ? invoiceType.getInvoiceFooter() : invoiceType.getInvoiceFooter().substring(0, invoiceType.getNumOfCharacters() - 1);
        if (invoiceType.getInvoiceFooter().length() >= invoiceType.getNumOfCharacters()) {
            vrednost = vrednost + "\n" + invoiceType.getInvoiceFooter().substring(invoiceType.getNumOfCharacters() - 1, invoiceType.getInvoiceFooter().length());
        }

        sb.append(this.contentInTheMiddle(vrednost, invoiceType.getNumOfCharacters()) + "\n");
    }

    private boolean isInvoiceTranasactionType(PrintInvoice invoice) {
        // Same test as isInvoiceTypeRefund: transaction type value 1.
        return 1 == invoice.getInvoiceTransactionType().getValue();
    }

    private boolean isInvoiceTypeProforma(PrintInvoice invoiceType) {
        return 1 == invoiceType.getInvoiceType().getValue();
    }

    private boolean isInvoiceTypeTraining(PrintInvoice invoiceType) {
        return 3 == invoiceType.getInvoiceType().getValue();
    }

    private boolean isInvoiceTypeCopy(PrintInvoice invoiceType) {
        return 2 == invoiceType.getInvoiceType().getValue();
    }

    /**
     * Order matters: the heading, then the items, then the totals. The totals step also appends
     * the payment lines.
     */
    private void fiscalBillItems(PrintInvoice invoiceType,StringBuilder stringBuilder) {
        this.insertFiscalItemsHeader1(invoiceType,stringBuilder);
        this.insertFiscalItems1(stringBuilder, invoiceType);
        this.insertFiscalItemsTotal1(invoiceType,stringBuilder);
    }

    /**
     * The refund total uses the full width and has no rule after it. The sale total is padded to a
     * narrower width: width-10 above 30 characters, otherwise width-3. That gives 38 at width 48
     * and 27 at width 30.
     */
    private void insertFiscalItemsTotal1(PrintInvoice invoiceType,StringBuilder stringBuilder) {
        double total = invoiceType.getInvoiceResult().getTotalAmount().doubleValue();
        String label = "";
        String totalLine = "";
        stringBuilder.append("\n" + makeLineWithChar('-', invoiceType.getNumOfCharacters()) + "\n");
        if (this.isInvoiceTypeRefund(invoiceType) && !isInvoiceTypeAdvance(invoiceType)) {
            label = "Ukupna refundacija:";
            totalLine = this.formatOnTwo(total);
            stringBuilder.append(this.textWithSpaceBetween(label, totalLine, invoiceType.getNumOfCharacters()) + "\n");
           } else {
            label = "Ukupan iznos:";
            totalLine = this.formatOnTwo(total);
            stringBuilder.append(this.textWithSpaceBetween(label, totalLine, invoiceType.getNumOfCharacters() > 30 ? invoiceType.getNumOfCharacters() - 10 : invoiceType.getNumOfCharacters() - 3));
            stringBuilder.append("\n" + makeLineWithChar('-', invoiceType.getNumOfCharacters()) + "\n");
            // The advance lines appear only when both the paid amount and the advance tax are
            // non-null.
            if (invoiceType.getInvoiceResult().getPaidFinishdBill() != null && invoiceType.getInvoiceResult().getTaxFinishTotal() != null) {
                stringBuilder.append(this.textWithSpaceBetween("Plaćeno avansom:", this.formatOnTwo(invoiceType.getInvoiceResult().getPaidFinishdBill().doubleValue()), invoiceType.getNumOfCharacters()) + "\n");
                stringBuilder.append(this.textWithSpaceBetween("Pdv na avans:", this.formatOnTwo(invoiceType.getInvoiceResult().getTaxFinishTotal().doubleValue()), invoiceType.getNumOfCharacters()) + "\n");
            }
        }
        // Copies list payments only, without a change or remaining-amount line.
        if (this.isInvoiceTypeCopy(invoiceType)) {
            this.insertCopyPayments1(invoiceType,stringBuilder);
        } else {
            this.insertPayments1(invoiceType,stringBuilder);
        }

    }

    private boolean isInvoiceTypeRefund(PrintInvoice invoiceType) {
        return 1 == invoiceType.getInvoiceTransactionType().getValue();
    }

    /**
     * Without an advance payment, sale and refund both print "Povraćaj" as paid minus total: paid
     * 1000 and total 850 give 150. With an advance payment, the remaining amount is total minus
     * paid minus advance: 1000 - 300 - 500 = 200. All sums are doubles, and rounding happens only
     * in formatOnTwo.
     */
    private void insertPayments1(PrintInvoice invoiceType,StringBuilder stringBuilder) {
        String methodName = "";
        String methodAmount = "";
        double paid = 0.0D;
        double moneyRefund = 0.0D;
        InvoicePayment set;
        // The amount is added in the loop's update clause, which runs after each body, so every
        // payment is counted once. An empty list leaves paid at 0, so the change line shows minus
        // the total.
        for (Iterator paymentIterator = invoiceType.getInvoiceResult().getInvoicePayments().iterator(); paymentIterator.hasNext(); paid += set.getAmount().doubleValue()) {
            set = (InvoicePayment) paymentIterator.next();
            methodName = this.methodName(set.getPaymentType().name());
            methodAmount = this.formatOnTwo(set.getAmount().doubleValue());
            stringBuilder.append(this.textWithSpaceBetween(methodName, methodAmount, invoiceType.getNumOfCharacters()) + "\n");
        }
        logger.info("Payment "+stringBuilder.toString());
        moneyRefund = paid - invoiceType.getInvoiceResult().getTotalAmount().doubleValue();
        if (!this.isInvoiceTypeRefund(invoiceType) && invoiceType.getInvoiceResult().getPaidFinishdBill() == null) {
            methodName = this.textWithSpaceBetween("Povraćaj:", this.formatOnTwo(moneyRefund), invoiceType.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        } else if (this.isInvoiceTypeRefund(invoiceType) && invoiceType.getInvoiceResult().getPaidFinishdBill() == null) {
            logger.info("Payment refund  "+stringBuilder.toString());
            methodName = this.textWithSpaceBetween("Povraćaj:", this.formatOnTwo(moneyRefund), invoiceType.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        } else {
            moneyRefund = invoiceType.getInvoiceResult().getTotalAmount().doubleValue() - paid - invoiceType.getInvoiceResult().getPaidFinishdBill().doubleValue();
            methodName = this.textWithSpaceBetween("Preostalo za plaćanje:", this.formatOnTwo(moneyRefund), invoiceType.getNumOfCharacters());
            stringBuilder.append(methodName + "\n");
        }

    }

    private void insertCopyPayments1(PrintInvoice invoice,StringBuilder stringBuilder) {
        logger.info("Stigao insertCopyPayments1");
        String methodName = "";
        String methodAmount = "";
        InvoicePayment payment;
        // The line is appended in the update clause, after the body has set name and amount, so
        // each payment prints once and an empty list prints nothing.
        for (Iterator paymentIterator = invoice.getInvoiceResult().getInvoicePayments().iterator(); paymentIterator.hasNext(); stringBuilder.append(this.textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters()) + "\n")) {
            payment = (InvoicePayment) paymentIterator.next();
            methodName = this.methodName(payment.getPaymentType().name());
            methodAmount = this.formatOnTwo(payment.getAmount().doubleValue());
        }

    }

    /**
     * Advance items come from getResultItemsAdvance and use getNumberOfCharacters as the width.
     * They carry no unit name, and every item ends with a newline. Other items use
     * getNumOfCharacters, include the unit name, and put no newline after the last item.
     */
    private void insertFiscalItems1(StringBuilder stringBuilder, PrintInvoice invoiceType) {
        String productCombination;
        logger.info("Stigao item");
        String vatCode = "";
        String productName = "";
        String unitName = "";
        String price = "";
        String quantity = "";
        String value = "";
        int i = 0;
        if (this.isInvoiceTypeAdvance(invoiceType)) {
            for (InvoiceReusultItem item : invoiceType.getInvoiceResult().getResultItemsAdvance()) {
                vatCode = item.getVatCode();
                productName = item.getProductName();
                quantity = this.formatOnThree(item.getQuantity());
                price = this.formatOnTwo(item.getPrice());
                value = this.formatOnTwo(item.getValue());
                productCombination = " " + productName + "(" + vatCode + ")/";
                // The name line is split at width-1: at width 32, a 45-character name becomes 31
                // characters and 14 characters, each followed by a newline.
                String productNameTemp = (productCombination.length() <= invoiceType.getNumberOfCharacters() - 1 ? productCombination : productCombination.substring(0, invoiceType.getNumberOfCharacters() - 1)) + "\n";
                productNameTemp = productNameTemp + (productCombination.length() > invoiceType.getNumberOfCharacters() - 1 ? productCombination.substring(invoiceType.getNumberOfCharacters() - 1, productCombination.length()) + "\n" : "");
                stringBuilder.append(productNameTemp);
                if (this.isInvoiceTypeRefund(invoiceType)) {
                    // For advance refunds the sign is added as text, so a value of "150.00" prints
                    // as "-150.00".
                    stringBuilder.append(this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, "-" + value), invoiceType.getNumberOfCharacters()));
                } else {
                    stringBuilder.append(this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value), invoiceType.getNumberOfCharacters()));
                }
                stringBuilder.append("\n");
            }
            logger.info("Vrednost stringbuilder "+stringBuilder.toString());
        } else {
            for (InvoiceReusultItem item : invoiceType.getInvoiceResult().getResultItems()) {
                vatCode = item.getVatCode();
                productName = item.getProductName();
                unitName = item.getUnitName();
                quantity = this.formatOnThree(item.getQuantity());
                price = this.formatOnTwo(item.getPrice());
                logger.info("Refund je ");
                if (this.isInvoiceTypeRefund(invoiceType)) {
                    // For other refunds the value is negated before formatting.
                    value = this.formatOnTwo(item.getValue() * -1.0D);
                    logger.info("Refund je "+value);
                } else {
                    value = this.formatOnTwo(item.getValue());
                }
                productCombination = " " + productName + "(" + vatCode + ")/" + unitName;
                String productNameTemp1 = (productCombination.length() <= invoiceType.getNumOfCharacters() - 1 ? productCombination : productCombination.substring(0, invoiceType.getNumOfCharacters() - 1)) + "\n";
                productNameTemp1 = productNameTemp1 + (productCombination.length() > invoiceType.getNumOfCharacters() - 1 ? productCombination.substring(invoiceType.getNumOfCharacters() - 1, productCombination.length()) + "\n" : "");
                stringBuilder.append(productNameTemp1);
                // This comes after the refund sign, so a proforma always shows "0.0" whatever the
                // transaction type.
                if (this.isInvoiceTypeProforma(invoiceType)) {
                    value = "0.0";
                }

                String text = this.textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value), invoiceType.getNumOfCharacters());
                // A price line wider than the full width is cut at the width itself, not at
                // width-1.
                if (text.length() > invoiceType.getNumOfCharacters()) {
                    String text1 = text.substring(0, invoiceType.getNumOfCharacters());
                    String text2 = text.substring(invoiceType.getNumberOfCharacters(), text.length());
                    text = text1 + "\n" + text2;
                }

                stringBuilder.append(text);
                logger.info("Item " + stringBuilder.toString());
                ++i;
                if (invoiceType.getInvoiceResult().getResultItems().size() != i) {
                    stringBuilder.append("\n");
                }
            }
        }

    }

    private void insertFiscalItemsHeader1(PrintInvoice invoiceType,StringBuilder stringBuilder) {
        logger.info("Stigao uheader");
        stringBuilder.append(this.textInTheMiddleWithSigns(" " + invoiceType.getHeadLine() + " ", '-', invoiceType.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(this.contentInTheMiddle("Artikli", invoiceType.getNumOfCharacters()));
        stringBuilder.append("\n");
        stringBuilder.append(makeLineWithChar('=', invoiceType.getNumOfCharacters()));
        stringBuilder.append("\n");
        String label = "Naziv   Cena";
        String calculation = " Kol.     Ukupno";
        stringBuilder.append(this.textWithSpaceBetween(label, calculation, invoiceType.getNumOfCharacters()));
        stringBuilder.append("\n");
    }

    /**
     * Business name, location and address wrap according to isLength. A ratio of at most 2 is
     * split once at width-1. A larger ratio is cut into width-sized lines by shareitString.
     */
    private StringBuilder header(PrintInvoice invoiceType) {
        logger.info("Stigao u header");
        StringBuilder sb=new StringBuilder();
        sb.append(this.textInTheMiddleWithSigns(invoiceType.getInvoiceHeader() + " ", '=', invoiceType.getNumOfCharacters()));
        sb.append(this.newRow());
        if (invoiceType.getInvoiceResult().getTin()!=null) {
            sb.append(this.contentInTheMiddle(invoiceType.getInvoiceResult().getTin(), invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        String businessName = this.contentInTheMiddle(invoiceType.getInvoiceResult().getBusinessName(), invoiceType.getNumOfCharacters());
        double length = this.isLength(businessName, invoiceType.getNumOfCharacters());
        if (length <= 2.0D) {
            String businessNameTemp = (businessName.length() <= invoiceType.getNumOfCharacters() - 1 ? businessName : businessName.substring(0, invoiceType.getNumOfCharacters() - 1)) + "\n";
            businessNameTemp = businessNameTemp + (businessName.length() > invoiceType.getNumOfCharacters() - 1 ? businessName.substring(invoiceType.getNumOfCharacters() - 1, businessName.length()) + "\n" : "");
            sb.append(businessNameTemp);
        } else {
            this.shareitString(sb, businessName, length, invoiceType.getNumOfCharacters());
        }

        String locationName = this.contentInTheMiddle(invoiceType.getInvoiceResult().getLocationName(), invoiceType.getNumOfCharacters());
        length = this.isLength(locationName, invoiceType.getNumOfCharacters());
        if (length <= 2.0D) {
            String locationNameTemp = (locationName.length() <= invoiceType.getNumOfCharacters() - 1 ? locationName : locationName.substring(0, invoiceType.getNumOfCharacters() - 1)) + "\n";
            locationNameTemp = locationNameTemp + (locationName.length() > invoiceType.getNumOfCharacters() - 1 ? locationName.substring(invoiceType.getNumOfCharacters() - 1, locationName.length()) + "\n" : "");
            sb.append(locationNameTemp);
        } else {
            this.shareitString(sb, locationName, length, invoiceType.getNumOfCharacters());
        }

        String address = this.contentInTheMiddle(invoiceType.getInvoiceResult().getAddress(), invoiceType.getNumOfCharacters());
        length = this.isLength(address, invoiceType.getNumOfCharacters());
        if (length <= 2.0D) {
            String addressTemp = (address.length() <= invoiceType.getNumOfCharacters() - 1 ? address : address.substring(0, invoiceType.getNumOfCharacters() - 1)) + "\n";
            addressTemp = addressTemp + (address.length() > invoiceType.getNumOfCharacters() - 1 ? address.substring(invoiceType.getNumOfCharacters() - 1, address.length()) + "\n" : "");
            sb.append(addressTemp);
        } else {
            this.shareitString(sb, address, length, invoiceType.getNumOfCharacters());
        }

        String district = this.contentInTheMiddle(invoiceType.getInvoiceResult().getDistrict(), invoiceType.getNumOfCharacters());
        // The district is cut at the full width, not width-1. The newline is inserted only when it
        // is cut.
        sb.append(district.length() <= invoiceType.getNumOfCharacters() ? district : district.substring(0, invoiceType.getNumOfCharacters()) + "\n").append(district.length() > invoiceType.getNumOfCharacters() ? district.substring(invoiceType.getNumberOfCharacters(), district.length()) : "");
        sb.append(this.newRow());
        sb.append(this.makeLineWithString("-", invoiceType.getNumOfCharacters()));
        sb.append(this.newRow());
        sb.append(this.textWithSpaceBetween("Kasir:", invoiceType.getUserId(), invoiceType.getNumOfCharacters()));
        sb.append(this.newRow());
        if (invoiceType.getBayerId()!=null) {
            sb.append(this.textWithSpaceBetween("Id kupca:", invoiceType.getBayerId(), invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
        }

        if (invoiceType.getBayerConstId()!=null) {
            sb.append(this.textWithSpaceBetween("Opciono polje kupca:", invoiceType.getBayerConstId(), invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
        }

        sb.append(this.textWithSpaceBetween("Esir broj:", invoiceType.getEsirInvoiceNumber(), invoiceType.getNumOfCharacters()) + "\n");

        // The ESIR time is printed only for an advance sale that has an SDC time.
        if (invoiceType.getInvoiceResult().getSdcDateTime()!=null && invoiceType.getInvoiceType() == InvoiceType.Advance && invoiceType.getInvoiceTransactionType() != InvoiceTransactionType.Refund) {
            sb.append(this.textWithSpaceBetween("Esir vreme:",invoiceType.getInvoiceResult().getSdcDateTime(),invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        // The reference number is printed only together with the reference time, and only when
        // that time is set.
        if (invoiceType.getRefDateAndTime()!=null) {
            sb.append(this.textWithSpaceBetween("Ref. vreme:",invoiceType.getRefDateAndTime(),invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
            sb.append(this.textWithSpaceBetween("Ref. broj:", invoiceType.getRefNumber(),invoiceType.getNumOfCharacters()));
            sb.append(this.newRow());
        }
        logger.info("");
        return sb;
    }


    private String footerCustomer(PrintInvoice invoice, Person person) {
        StringBuilder stringBuilder = new StringBuilder();
        // The customer block is five characters narrower than the receipt: 35 at width 40.
        int num = invoice.getNumOfCharacters() - 5;
        stringBuilder.append(this.newRow()).append(this.contentInTheMiddle("NEFISKALNA ŠTAMPA", num)).append(this.newRow()).append(this.newRow());
        stringBuilder.append("Podaci kupca:").append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', num));
        stringBuilder.append(this.newRow());
        String key = "Naziv:";
        String value = person.getName();
        stringBuilder.append(this.textWithSpaceBetween(key, value, num));
        stringBuilder.append(this.newRow());
        key = "Adresa:";
        value = person.getAddress();
        stringBuilder.append(this.textWithSpaceBetween(key, value, num));
        stringBuilder.append(this.newRow());
        key = "PIB:";
        value = person.getPIB();
        stringBuilder.append(this.textWithSpaceBetween(key, value, num));
        stringBuilder.append(this.newRow());
        key = "Matični:";
        value = person.getMB();
        stringBuilder.append(this.textWithSpaceBetween(key, value, num));
        stringBuilder.append(this.newRow());
        stringBuilder.append(makeLineWithChar('=', num)).append(this.newRow());
        return stringBuilder.toString();
    }

    // Number of printer lines the text would take at the given width.
    private double isLength(String name, int numOfCharacters) {
        // The ratio is not rounded: 70 characters at width 32 give 2.1875. Width 0 gives Infinity,
        // or NaN for an empty string.
        double length = name.length();
        double forDiv = length / (double) numOfCharacters;
        return forDiv;
    }

    // Appends the text cut into lines of the given width.
    private void shareitString(StringBuilder sb, String locationName, double lines, int numberOfCharachter) {
        int temp = 0;
        int tempnumberOfCharachter = numberOfCharachter;

        // The loop runs once per whole or partial line, so 2.1875 means three passes. The end
        // index is clamped to the text length, so 70 characters at width 32 are cut as 0-32, 32-64
        // and 64-70.
        for (double i = 0.0D; i < lines; ++i) {
            if (tempnumberOfCharachter > locationName.length()) {
                tempnumberOfCharachter = locationName.length();
            }

            String locationNameTemp = locationName.substring(temp, tempnumberOfCharachter);
            temp += numberOfCharachter;
            tempnumberOfCharachter += numberOfCharachter;
            sb.append(locationNameTemp);
            sb.append("\n");
        }

    }

    private FiscalBill build(PrintInvoice invoiceType) {
        if (invoiceType.getInvoiceType().getValue() == InvoiceType.Normal.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Training.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Advance.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Copy.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Sale.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Normal.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Training.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Advance.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue() ||
                invoiceType.getInvoiceType().getValue() == InvoiceType.Copy.getValue() && invoiceType.getInvoiceTransactionType().getValue() == InvoiceTransactionType.Refund.getValue()) {
        }

        return new FiscalBill("","","");
    }




}
