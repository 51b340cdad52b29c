package com.garlator.sdccore.utils;

import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.model.TaxRateCategoryType;
import com.garlator.sdccore.api.model.invoice.Invoice;
import com.garlator.sdccore.api.model.invoice.InvoiceItem;
import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceResult;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds plain-text receipts for a fixed-width printer. Every printed line is padded or cut to
 * exactly lineWidth characters and ends with "\r\n".
 */
public class TaxReceiptUtil {
    public static final String RECEIPT_DATE_TIME_FORMAT = "dd.MM.yyyy. HH:mm:ss";

    /**
     * Creates a receipt from invoiceRequest and invoiceResult data so it can be used for printing information.
     * Should reflect fiscal printer's receipt data.
     * @param invoice   Invoice instance
     * @param lineWidth Printing line width
     * @return String in format suitable for printing with specified width for printing line
     */
    public static String createReceiptPrintout(Invoice invoice, int lineWidth) {
        InvoiceRequest invoiceRequest = invoice.getRequest();
        InvoiceResult invoiceResult = invoice.getResult();

        List<String> lines = new ArrayList<>();

        // Only Copy, Training and Proforma invoices get the not-fiscal banner, here, after the
        // payments and at the end. All other types get the fiscal banner.
        if (InvoiceType.Copy == invoiceRequest.getInvoiceType() || InvoiceType.Training == invoiceRequest.getInvoiceType() || InvoiceType.Proforma == invoiceRequest.getInvoiceType()) {
            // The spaces around the text keep the "=" fill from touching the words.
            lines.addAll(paddedLines(" " + I18N.text("text.receipt.not.fiscal.invoice") + " ", Direction.center, "=", lineWidth));
        } else {
            lines.addAll(paddedLines(" " + I18N.text("text.receipt.fiscal.invoice") + " ", Direction.center, "=", lineWidth));
        }

        // Business information
        lines.addAll(paddedLines(invoiceResult.getTin(), Direction.center, lineWidth));
        // An empty value adds no line at all, because splitting empty text yields no pieces. A
        // null value throws.
        lines.addAll(paddedLines(invoiceResult.getBusinessName(), Direction.center, lineWidth));
        lines.addAll(paddedLines(invoiceResult.getLocationName(), Direction.center, lineWidth));
        lines.addAll(paddedLines(invoiceResult.getAddress(), Direction.center, lineWidth));
        lines.addAll(paddedLines(invoiceResult.getDistrict(), Direction.center, lineWidth));

        // Optional request fields are printed only when they hold a non-blank value.
        if (StringUtils.isNotBlank(invoiceRequest.getCashier())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.cashier") + ":", invoiceRequest.getCashier(), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getBuyerId())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.buyerid") + ":", invoiceRequest.getBuyerId(), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getBuyerCostCenterId())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.buyercostcenterid") + ":", invoiceRequest.getBuyerCostCenterId(), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getInvoiceNumber())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.posnumber") + ":", invoiceRequest.getInvoiceNumber(), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getDateAndTimeOfIssue())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.postime") + ":", DateTimeUtil.toReceiptDateTimeString(invoiceRequest.getDateAndTimeOfIssue()), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getReferentDocumentNumber())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.refdocnumber") + ":", invoiceRequest.getReferentDocumentNumber(), lineWidth));
        }

        if (StringUtils.isNotBlank(invoiceRequest.getReferentDocumentDT())) {
            lines.addAll(labelValueLine(I18N.text("text.receipt.refdoctime") + ":", DateTimeUtil.toReceiptDateTimeString(invoiceRequest.getReferentDocumentDT()), lineWidth));
        }

        lines.addAll(paddedLines(" " + getInvoiceTitle(invoiceRequest.getInvoiceType(), invoiceRequest.getTransactionType()) + " ", Direction.center, "-", lineWidth));

        lines.addAll(paddedLines(I18N.text("text.receipt.items"), Direction.center, lineWidth));

        // Padding "=" to the right with "=" gives one full rule of lineWidth characters.
        lines.addAll(paddedLines("=", Direction.right, "=", lineWidth));

        // First column is 7 wide. At lineWidth 40 the widths are {7, 6, 11}, and the total column
        // gets the remaining 16.
        int[] colWidths = itemHeaderColumnWidths(7, lineWidth);
        lines.add(lineWithTaxCategories(I18N.text("text.receipt.item.name"), colWidths[0],
                I18N.text("text.receipt.item.price"), colWidths[1],
                I18N.text("text.receipt.item.quantity"), colWidths[2],
                I18N.text("text.receipt.item.total"), lineWidth));

        int[] itemDataColWidths = itemDataColumnWidths(7, lineWidth);
        for (InvoiceItem invoiceItem : invoiceRequest.getItems()) {
            // Prints the name with its labels joined by commas, e.g. "Bread (A,B)".
            String itemName = String.format("%s (%s)", invoiceItem.getName(), String.join(",", invoiceItem.getLabels()));
            lines.addAll(paddedLines(itemName, Direction.right, lineWidth));
            // The one-character first column indents the data row. Totals are negated for every
            // transaction type except Sale.
            lines.add(lineWithTaxCategories(" ", itemDataColWidths[0],
                    formatAmountForPrint(invoiceItem.getUnitPrice()), itemDataColWidths[1],
                    formatQuantityForPrint(invoiceItem.getQuantity()), itemDataColWidths[2],
                    formatAmountForPrint(invoiceRequest.getTransactionType() == InvoiceTransactionType.Sale ? invoiceItem.getTotalAmount() : invoiceItem.getTotalAmount().negate()), lineWidth));
        }

        // Total price
        lines.addAll(paddedLines("-", Direction.right, "-", lineWidth));
        // The resource key is built from the enum name, so each transaction type needs its own
        // "text.receipt.totalamount.*" entry. The same applies to payment types below.
        lines.addAll(labelValueLine(I18N.text("text.receipt.totalamount." + invoiceRequest.getTransactionType().name()) + ":", formatAmountForPrint(invoiceResult.getTotalAmount()), lineWidth));

        for (InvoicePayment invoicePayment : invoiceRequest.getPayment()) {
            lines.addAll(labelValueLine(I18N.text("text.pay.type." + invoicePayment.getPaymentType().name()) + ":", formatAmountForPrint(invoicePayment.getAmount()), lineWidth));
        }

        lines.addAll(paddedLines("=", Direction.right, "=", lineWidth));

        // Repeats the not-fiscal banner between the payments and the tax table.
        if (InvoiceType.Copy == invoiceRequest.getInvoiceType() || InvoiceType.Training == invoiceRequest.getInvoiceType() || InvoiceType.Proforma == invoiceRequest.getInvoiceType()) {
            lines.addAll(paddedLines(I18N.text("text.receipt.not.fiscal.invoice"), Direction.center, " ", lineWidth));
            lines.addAll(paddedLines("=", Direction.right, "=", lineWidth));
        }

        // Taxes info
        colWidths = taxColumnWidths(7, lineWidth);
        lines.add(lineWithTaxCategories(I18N.text("text.receipt.tax.mark"),
                colWidths[0],
                I18N.text("text.receipt.tax.name"),
                colWidths[1],
                I18N.text("text.receipt.tax.rate"),
                colWidths[2],
                I18N.text("text.receipt.tax.tax"),
                lineWidth));

        for (InvoiceResultTaxItem taxItem : invoiceResult.getTaxItems()) {
            // Amount-per-quantity categories show the rate with "$". All other categories show
            // "%".
            String taxRateSufix = taxItem.getCategoryType().intValue() == TaxRateCategoryType.AmountPerQuantity.getValue() ? "$" : "%";
            lines.add(lineWithTaxCategories(taxItem.getLabel(), colWidths[0],
                    taxItem.getCategoryName(), colWidths[1],
                    formatAmountForPrint(taxItem.getRate()) + taxRateSufix, colWidths[2],
                    formatAmountForPrint(taxItem.getAmount()), lineWidth));
        }

        lines.addAll(paddedLines("-", Direction.right, "-", lineWidth));

        // Total taxes
        lines.addAll(labelValueLine(I18N.text("text.receipt.tax.totalamount") + ":", formatAmountForPrint(invoiceResult.getTotalTaxAmount()), lineWidth));

        lines.addAll(paddedLines("=", Direction.right, "=", lineWidth));

        // SDC info
        lines.addAll(labelValueLine(I18N.text("text.receipt.sdc.time") + ":", DateTimeUtil.toReceiptDateTimeString(invoiceResult.getSdcDateTime()), lineWidth));
        lines.addAll(labelValueLine(I18N.text("text.receipt.sdc.invoicenumber") + ":", invoiceResult.getInvoiceNumber(), lineWidth));
        lines.addAll(labelValueLine(I18N.text("text.receipt.sdc.invoicecounter") + ":", invoiceResult.getInvoiceCounter(), lineWidth));

        lines.addAll(paddedLines("=", Direction.right, "=", lineWidth));

        if (InvoiceType.Copy == invoiceRequest.getInvoiceType() || InvoiceType.Training == invoiceRequest.getInvoiceType() || InvoiceType.Proforma == invoiceRequest.getInvoiceType()) {
            lines.addAll(paddedLines(I18N.text("text.receipt.not.fiscal.invoice"), Direction.center, "=", lineWidth));
        } else {
            lines.addAll(paddedLines(I18N.text("text.receipt.fiscal.invoice.end"), Direction.center, "=", lineWidth));
        }

        // Construct the final receipt data to return
        StringBuilder receipt = new StringBuilder();
        // No separator is added, because every entry already ends with "\r\n".
        lines.forEach(receipt::append);
        return receipt.toString();
    }

    /**
     * Returns padded lines of {@code text} using " " as padding, and {@code lineWidth} as max line length.
     *
     * @param text          Input text to pad
     * @param paddDirection Direction for padding text
     * @param lineWidth     Printing line width
     * @return List of padded lines
     */
    public static List<String> paddedLines(String text, Direction paddDirection, int lineWidth) {
        return paddedLines(text, paddDirection, " ", lineWidth);
    }

    /**
     * Creates list of padded lines.
     *
     * @param text          Text to split to printing lines
     * @param paddDirection Direction for text padding
     * @param padChar       Special character to pad string with
     * @param lineWidth     Printing line width
     * @return List of padded lines
     */
    public static List<String> paddedLines(String text, Direction paddDirection, String padChar, int lineWidth) {
        List<String> originalLines = splitTextIntoSubstrings(text, lineWidth);
        List<String> paddedLines = new ArrayList<>(originalLines.size());

        for (String originalLine : originalLines) {
            String paddedLine = padText(originalLine, paddDirection, lineWidth, padChar);
            paddedLine += "\r\n";
            paddedLines.add(paddedLine);
        }

        return paddedLines;
    }

    /**
     * @param colText1  first column text
     * @param colWidth1 first column width
     * @param colText2  second column text
     * @param colWidth2 second column width
     * @param colText3  third column text
     * @param colWidth3 third column width
     * @param colText4  fourth column text
     * @param lineWidth Printing line width
     * @return Single printing line with four columns
     */
    public static String lineWithTaxCategories(String colText1, int colWidth1,
                                               String colText2, int colWidth2,
                                               String colText3, int colWidth3,
                                               String colText4, int lineWidth) {
        // The fourth column takes whatever width is left. If the first three widths add up to more
        // than lineWidth, it goes negative and padText throws.
        int colWidth4 = lineWidth - colWidth1 - colWidth2 - colWidth3;

        // The first column is left-aligned and the other three are right-aligned. Text longer than
        // its column is cut to fit.
        return padText(colText1, Direction.right, colWidth1)
                + padText(colText2, Direction.left, colWidth2)
                + padText(colText3, Direction.left, colWidth3)
                + padText(colText4, Direction.left, colWidth4)
                + "\r\n";
    }

    /**
     * @param labelText Printing label text
     * @param valueText Printing value text
     * @param lineWidth Printing line width
     * @return List of printing lines - contains one line if label and value can fit on a single line, otherwise more lines
     * for both label and value texts
     */
    public static List<String> labelValueLine(String labelText, String valueText, int lineWidth) {
        List<String> lines;
        // Strict less-than keeps at least one space between label and value.
        if (labelText.length() + valueText.length() < lineWidth) {
            lines = new ArrayList<>();

            // label & value fit on one line
            int padLength = lineWidth - labelText.length();
            // With label "Total:" (6), value "12,00" and width 40, the value is right-aligned in
            // the remaining 34 characters.
            String paddedValue = padText(valueText, Direction.left, padLength, " ");
            lines.add(labelText + paddedValue + "\r\n");
        } else {
            // If they don't fit, label and value are joined by one space and wrapped left-aligned
            // over as many lines as needed.
            lines = paddedLines(labelText + " " + valueText, Direction.right, lineWidth);
        }

        return lines;
    }

    /**
     * Splits {@code text} to substring lines by {@code lineWidth}
     *
     * @param text          Text to split
     * @param lineWidth     Printing line width
     * @return List of substrings
     */
    public static List<String> splitTextIntoSubstrings(String text, int lineWidth) {
        List<String> strings = new ArrayList<>();
        int index = 0;
        // Empty text yields an empty list. lineWidth must be positive, since at zero the index
        // never advances.
        while (index < text.length()) {
            strings.add(text.substring(index, Math.min(index + lineWidth, text.length())));
            // Chunks never overlap. The last one may be shorter than lineWidth and is padded
            // later.
            index += lineWidth;
        }
        return strings;
    }

    /**
     * Returns padded text, using spaces.
     *
     * @param text          Text to pad
     * @param paddDirection Padding direction for text
     * @param maxLength     Max length for the text. After padding text will be this STRING-LENGTH
     * @return Padded {@code text} using {@code paddDirection}
     */
    public static String padText(String text, Direction paddDirection, Integer maxLength) {
        return padText(text, paddDirection, maxLength, " ");
    }

    /**
     * Returns text padded using padChar as padding, and resulting max-length of {@code maxLength} characters.
     * <p/>
     *
     * if {@code maxLength} is shorter than {@code text}'s length, then Text will be stripped to {@code maxLength}.
     *
     * @param text          Text to pad
     * @param paddDirection Padding direction for text
     * @param maxLength     Max length for the text. After padding text will be this STRING-LENGTH
     * @param padChar       Special character to pad string with
     * @return Padded text
     */
    public static String padText(String text, Direction paddDirection, Integer maxLength, String padChar) {
        // An empty pad string is replaced so the padding falls back to spaces.
        if (StringUtils.isEmpty(padChar)) {
            padChar = " ";
        }

        // With no direction or no maxLength the text is returned as is, neither padded nor cut.
        if (paddDirection != null && maxLength != null) {
            int padLength = maxLength - text.length();
            if (padLength > 0) {
                if (paddDirection == Direction.left) {
                    text = StringUtils.leftPad(text, maxLength, padChar);
                } else if (paddDirection == Direction.right) {
                    text = StringUtils.rightPad(text, maxLength, padChar);
                } else if (paddDirection == Direction.center) {
                    // The odd extra character goes to the right. Text of length 5 in width 10 gets
                    // 2 pad characters on the left and 3 on the right.
                    int paddingLeft = padLength / 2;
                    int paddingRight = padLength - paddingLeft;
                    text = StringUtils.leftPad(text, paddingLeft + text.length(), padChar);
                    text = StringUtils.rightPad(text, paddingRight + text.length(), padChar);
                }
            } else {
                // Text as long as or longer than maxLength is cut to exactly maxLength characters.
                // A negative maxLength makes substring throw.
                text = text.substring(0, maxLength);
            }
        }

        return text;
    }

    /**
     * Returns human readable receipt title for given invoice- and transactionType.
     *
     * @param invoiceType Invoice type
     * @param invoiceTransactionType Invoice transaction type
     * @return Human readable receipt title
     */
    public static String getInvoiceTitle(InvoiceType invoiceType, InvoiceTransactionType invoiceTransactionType) {
        String invoiceTypeExtension = I18N.text("text.invoice.type." + invoiceType.name());
        String invoiceTransactionTypeExtension = I18N.text("text.trans.type." + invoiceTransactionType.name());
        // The title is the translated invoice type and the translated transaction type, separated
        // by one space.
        return invoiceTypeExtension.concat(" ").concat(invoiceTransactionTypeExtension);
    }

    /**
     * @param firstColWidth first column width
     * @param lineWidth Printing line width
     * @return Array of integers which represent item header columns widths
     */
    public static int[] itemHeaderColumnWidths(int firstColWidth, int lineWidth) {
        int remainingSize = lineWidth - firstColWidth;
        // Integer division rounds down. At lineWidth 40: remaining 33, second 6, third 11, and the
        // fourth column gets 16.
        int secondColWidth = remainingSize * 20 / 100;
        int thirdColWidth = remainingSize * 35 / 100;
        return new int[]{firstColWidth, secondColWidth, thirdColWidth};
    }

    /**
     *
     * @param firstColWidth first column width
     * @param lineWidth Printing line width
     * @return Array of integers which represent first, second and third column's widths
     */
    public static int[] itemDataColumnWidths(int firstColWidth, int lineWidth) {
        int remainingSize = lineWidth - firstColWidth;
        // The first column is shrunk to 1, and the other 6 characters are moved into the second
        // column. That way the price ends at the same position as the header's price column: 1 +
        // 12 = 7 + 6 at lineWidth 40.
        int secondColWidth = remainingSize * 20 / 100 + firstColWidth - 1;
        int thirdColWidth = remainingSize * 35 / 100;
        return new int[]{1, secondColWidth, thirdColWidth};
    }

    /**
     *
     * @param firstColWidth  first column width
     * @param lineWidth Printing line width
     * @return Array of integers which represents tax columns widths
     */
    public static int[] taxColumnWidths(int firstColWidth, int lineWidth) {
        int remainingSize = lineWidth - firstColWidth;
        // At lineWidth 40: remaining 33, name 9, rate 8, and the tax amount column gets 16.
        int secondColWidth = remainingSize * 30 / 100;
        int thirdColWidth = remainingSize * 25 / 100;

        return new int[]{firstColWidth, secondColWidth, thirdColWidth};
    }

    // Static initialization blocks for number formatters
    private static final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

    static {
        // Static initializers run in textual order, so this block must stay above the formatter
        // fields that use these symbols.
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormatSymbols.setGroupingSeparator('.');
    }

    // Decimal format for printing amounts on receipt
    private static final DecimalFormat decFormatAmount = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    // Decimal format for printing quantity/pieces on receipt
    private static final DecimalFormat decFormatQuantity = new DecimalFormat("#,##0.###", decimalFormatSymbols);

    /**
     * Formats amount to be printed on receipt
     *
     * @param amount Amount to format
     * @return Formatted amount for printing on receipt
     */
    public static String formatAmountForPrint(BigDecimal amount) {
        // Rounding to two places happens first, so the printed value follows TaxUtil.round rather
        // than the formatter's own rounding.
        BigDecimal amountToPrint = TaxUtil.round(amount, TaxUtil.PRINT_DECIMALS);
        return decFormatAmount.format(amountToPrint);
    }

    /**
     * Formats quantity to be printed on receipt, up to 3 decimals.
     *
     * @param quantity Quantity to format
     * @return Formatted quantity for printing on receipt
     */
    public static String formatQuantityForPrint(BigDecimal quantity) {
        return decFormatQuantity.format(quantity);
    }

    public enum Direction {
        left, center, right
    }

}
