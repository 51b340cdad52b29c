/*
 * Computes invoice tax amounts from a tax-rate group and turns a smart-card signing response into
 * an invoice result with counters, tax items, a verification URL, an optional QR code and an
 * encrypted audit package. calculateInvoice produces the CalculatedInvoice and
 * parseSignInvoiceCardResponse produces the SignInvoiceResponse; createInvoiceResult combines the
 * two and itself calls calculateInvoiceResultTaxItems and createVerificationUrlPart. All money
 * arithmetic uses BigDecimal with one shared 64-digit HALF_UP context, and tax results are rounded
 * to four decimals. Every method is static, and the class holds only constant fields.
 */
package com.garlator.sdccore.utils;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.model.AuditPackage;
import com.garlator.sdccore.api.model.TaxRate;
import com.garlator.sdccore.api.model.TaxRateCategory;
import com.garlator.sdccore.api.model.TaxRateCategoryType;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.Invoice;
import com.garlator.sdccore.api.model.invoice.InvoiceItem;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceResult;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.model.TaxCardCertificateSubject;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;
import com.garlator.sdccore.model.invoice.CalculatedTaxCategoryAmount;
import com.garlator.sdccore.model.invoice.CalculatedTaxRateAmount;
import com.garlator.sdccore.model.invoice.SignInvoiceResponse;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaxUtil {

    private static final Logger logger = LogManager.getLogger(TaxUtil.class);
    /**
     * Scale of every computed tax amount; round(value) uses it, so 20.00005 becomes 20.0001 under
     * HALF_UP.
     */
    public static final int TAX_DECIMALS = 4;
    public static final int PRINT_DECIMALS = 2;
    public static final RoundingMode TAX_ROUNDING_MODE = RoundingMode.HALF_UP;
    /**
     * Sixty-four significant digits let divisions such as 20 / 120 produce a long finite
     * approximation instead of throwing ArithmeticException for a non-terminating expansion;
     * rounding to TAX_DECIMALS happens only at the end of each formula.
     */
    public static final MathContext MC_TAX_CALC = new MathContext(64, TAX_ROUNDING_MODE);
    /**
     * Divisor that converts card amounts, which are integers in ten-thousandths, into decimal
     * values.
     */
    public static final BigDecimal DECIMAL_10K = new BigDecimal(10000);
    public static final BigDecimal DECIMAL_100 = new BigDecimal(100);
    public static final int VAT_CATEGORY_ORDER_ID = 6;

    public static BigDecimal round(BigDecimal value, int decimals, RoundingMode roundingMode){
        // setScale changes the number of decimals and rounds with the given mode, so 1.23456 at
        // two decimals HALF_UP gives 1.23.
        return value.setScale(decimals, roundingMode);
    }

    public static BigDecimal round(BigDecimal value){
        return round(value, TAX_DECIMALS, TAX_ROUNDING_MODE);
    }

    public static BigDecimal round(BigDecimal value, int decimals){
        return round(value, decimals, TAX_ROUNDING_MODE);
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // Division always goes through MC_TAX_CALC, so the result carries at most 64 significant
        // digits, not a fixed scale.
        return dividend.divide(divisor, MC_TAX_CALC);
    }

    public static BigDecimal toDecimalTaxAmount(long amountLong) {
        // Reads a long as ten-thousandths: 12345 becomes 1.2345 and 1000000 becomes 100.
        return divide(new BigDecimal(amountLong), DECIMAL_10K);
    }

    /**
     * Picks the group in force at the given instant: groups whose validFrom is after it are
     * dropped, and because both comparators are reversed, min returns the latest validFrom, ties
     * going to the highest groupId. With groups valid from January (id 3) and March (id 5 and id
     * 6) and a date in April, group 6 wins. A null list, an empty list or a list with only future
     * groups gives null.
     */
    public static TaxRateGroup getTaxRateGroup(List<TaxRateGroup> allGroups, ZonedDateTime currentDateTime) {
        if (allGroups == null) return null;
        Comparator<TaxRateGroup> comparatorValidFrom = Comparator.comparing(TaxRateGroup::getValidFrom).reversed();
        Comparator<TaxRateGroup> comparatorGroupId = Comparator.comparing(TaxRateGroup::getGroupId).reversed();
        Comparator<TaxRateGroup> comparator = comparatorValidFrom.thenComparing(comparatorGroupId);
        return allGroups.stream()
                .filter(trg-> !trg.getValidFrom().isAfter(currentDateTime))
                .min(comparator)
                .orElse(null);
    }

    public static TaxRateGroup getCurrentTaxRateGroup(List<TaxRateGroup> allGroups) {
        // The current instant is taken in UTC; validFrom values are compared as instants, so their
        // own zones do not change the choice.
        return getTaxRateGroup(allGroups, ZonedDateTime.now(ZoneId.of("UTC")));
    }

    /**
     * Label matching ignores case and returns the first rate found, scanning categories and then
     * their rates in list order; an unknown label gives null, and a null label throws
     * NullPointerException.
     */
    public static TaxRate getTaxRateByLabel(String label, TaxRateGroup taxRateGroup) {
        for (TaxRateCategory taxRateCategory: taxRateGroup.getTaxCategories()) {
            for (TaxRate taxRate: taxRateCategory.getTaxRates()) {
                if (label.equalsIgnoreCase(taxRate.getLabel())) return taxRate;
            }
        }
        return null;
    }

    /**
     * Same scan as getTaxRateByLabel but returns the category that holds the matching rate, so
     * both lookups resolve a label to the same place.
     */
    public static TaxRateCategory getTaxRateCategoryByLabel(String label, TaxRateGroup taxRateGroup) {
        for (TaxRateCategory taxRateCategory: taxRateGroup.getTaxCategories()) {
            for (TaxRate taxRate: taxRateCategory.getTaxRates()) {
                if (label.equalsIgnoreCase(taxRate.getLabel())) return taxRateCategory;
            }
        }
        return null;
    }

    /**
     * Keeps only the labels whose category has the requested type, in label order. Each label must
     * exist in the group: the category lookup returns null for an unknown label and the equals
     * call then throws NullPointerException.
     */
    private static List<TaxRate> getTaxRatesFromLabelsByCategory(List<String> labels, TaxRateCategoryType categoryType, TaxRateGroup taxRateGroup) {
        List<TaxRate> taxRates = new ArrayList<>();
        for (String label: labels) {
            TaxRateCategory taxRateCategory = getTaxRateCategoryByLabel(label, taxRateGroup);
            if (categoryType.equals(taxRateCategory.getCategoryType())) {
                TaxRate taxRate = getTaxRateByLabel(label, taxRateGroup);
                taxRates.add(taxRate);
            }
        }
        return taxRates;
    }

    /**
     * Sums the item totals, then spreads each item's total across its labelled rates and
     * accumulates per-rate amounts in entries built once by createTaxRateAmounts. Item totals are
     * treated as tax-inclusive: fixed amounts per quantity are taken off first, and percentage
     * taxes are then extracted from the remainder with one of three formulas chosen by which rate
     * categories the item's labels contain. Finally the per-rate amounts are summed by category.
     */
    public static CalculatedInvoice calculateInvoice(InvoiceRequest invoiceRequest, TaxRateGroup taxRateGroup) {
        CalculatedInvoice calculatedInvoice = new CalculatedInvoice();

        List<InvoiceItem> invoiceItems = invoiceRequest.getItems();
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        for (InvoiceItem invoiceItem: invoiceItems) {
            invoiceAmount = invoiceAmount.add(invoiceItem.getTotalAmount());
        }
        calculatedInvoice.setInvoiceAmount(invoiceAmount);

        // Creating the accumulators before the item loop means a rate that several items share
        // collects into one entry instead of one per item.
        List<CalculatedTaxRateAmount> calculatedTaxRateAmounts = createTaxRateAmounts(invoiceItems, taxRateGroup);

        for (InvoiceItem invoiceItem: invoiceItems) {
            List<String> invoiceItemLabels = invoiceItem.getLabels();
            List<TaxRate> taxOnNetRates = getTaxRatesFromLabelsByCategory(invoiceItemLabels, TaxRateCategoryType.TaxOnNet, taxRateGroup);
            List<TaxRate> taxOnTotalRates = getTaxRatesFromLabelsByCategory(invoiceItemLabels, TaxRateCategoryType.TaxOnTotal, taxRateGroup);
            List<TaxRate> amountPerQuantityRates = getTaxRatesFromLabelsByCategory(invoiceItemLabels, TaxRateCategoryType.AmountPerQuantity, taxRateGroup);

            BigDecimal itemTotalAmount = invoiceItem.getTotalAmount();

            // first calculate amount per quantity
            if (!amountPerQuantityRates.isEmpty()) {
                BigDecimal amountPerQuantityTotalTaxAmount = BigDecimal.ZERO;
                for (TaxRate amountPerQuantityTaxRate: amountPerQuantityRates) {

                    // Fixed tax is quantity times rate, without a percentage; quantity 3 at rate
                    // 0.5 gives 1.5, which is also taken off the total used for the percentage
                    // taxes below.
                    BigDecimal amountPerQuantityTaxAmount = invoiceItem.getQuantity().multiply(amountPerQuantityTaxRate.getRate());
                    // Accumulator lookup compares labels case-sensitively; the rate and the
                    // accumulator both come from getTaxRateByLabel on the same group, so their
                    // label strings match.
                    CalculatedTaxRateAmount calculatedTaxRateAmount = calculatedTaxRateAmounts.stream()
                            .filter(ctra -> amountPerQuantityTaxRate.getLabel().equals(ctra.getTaxRate().getLabel()))
                            .findAny()
                            .orElse(null);

                    if (calculatedTaxRateAmount != null) {
                        calculatedTaxRateAmount.setTaxAmount(calculatedTaxRateAmount.getTaxAmount().add(amountPerQuantityTaxAmount));
                    }

                    amountPerQuantityTotalTaxAmount = amountPerQuantityTaxAmount.add(amountPerQuantityTotalTaxAmount);
                }
                // Subtracting the fixed tax first keeps it out of the base of percentage taxes; an
                // item of 10 with 1.5 fixed tax leaves 8.5 for them.
                itemTotalAmount = itemTotalAmount.subtract(amountPerQuantityTotalTaxAmount);
            }

            // only tax on net rates
            if (taxOnTotalRates.isEmpty()) {
                // With no TaxOnTotal rates each TaxOnNet rate takes its share of the item amount
                // by the formula on calculateTaxOnNetAmount, and all of them use the same sum of
                // the item's net rates.
                for (TaxRate taxRateToCalculate: taxOnNetRates) {
                    BigDecimal taxAmount = calculateTaxOnNetAmount(itemTotalAmount, taxRateToCalculate, taxOnNetRates);
                    CalculatedTaxRateAmount calculatedTaxRateAmount = calculatedTaxRateAmounts.stream()
                            .filter(ctra -> taxRateToCalculate.getLabel().equals(ctra.getTaxRate().getLabel()))
                            .findAny()
                            .orElse(null);

                    if (calculatedTaxRateAmount != null) calculatedTaxRateAmount.setTaxAmount(taxAmount.add(calculatedTaxRateAmount.getTaxAmount()));
                }
            } else {
                // for tax on total
                for (TaxRate taxRateToCalculate: taxOnTotalRates) {
                    // Tax on total is extracted first, and the net rates below then share what
                    // remains after it, so both loops must receive the same itemTotalAmount.
                    BigDecimal taxAmount = calculateTaxOnTotalAmount(itemTotalAmount, taxRateToCalculate, taxOnTotalRates);
                    CalculatedTaxRateAmount calculatedTaxRateAmount = calculatedTaxRateAmounts.stream()
                            .filter(ctra -> taxRateToCalculate.getLabel().equals(ctra.getTaxRate().getLabel()))
                            .findAny()
                            .orElse(null);

                    if (calculatedTaxRateAmount != null) calculatedTaxRateAmount.setTaxAmount(taxAmount.add(calculatedTaxRateAmount.getTaxAmount()));
                }

                // for tax on net
                for (TaxRate taxRateToCalculate: taxOnNetRates) {
                    BigDecimal taxAmount = calculateTaxOnNetAmountWithTaxOnNet(itemTotalAmount, taxRateToCalculate, taxOnTotalRates, taxOnNetRates);
                    CalculatedTaxRateAmount calculatedTaxRateAmount = calculatedTaxRateAmounts.stream()
                            .filter(ctra -> taxRateToCalculate.getLabel().equals(ctra.getTaxRate().getLabel()))
                            .findAny()
                            .orElse(null);

                    if (calculatedTaxRateAmount != null) calculatedTaxRateAmount.setTaxAmount(taxAmount.add(calculatedTaxRateAmount.getTaxAmount()));
                }
            }
        }

        calculatedInvoice.setTaxRateAmounts(calculatedTaxRateAmounts);

        // Rate amounts are grouped by category orderId, not by object identity; the first rate
        // seen in a category supplies its category object, and later ones only add their amount.
        List<CalculatedTaxCategoryAmount> calculatedTaxCategoryAmounts = new ArrayList<>();
        for (CalculatedTaxRateAmount taxRateAmount: calculatedInvoice.getTaxRateAmounts()) {
            CalculatedTaxCategoryAmount calculatedTaxCategoryAmount = calculatedTaxCategoryAmounts.stream()
                    .filter(tca -> tca.getCategory().getOrderId() == taxRateAmount.getTaxRateCategory().getOrderId())
                    .findAny()
                    .orElse(null);

            if (calculatedTaxCategoryAmount == null) {
                CalculatedTaxCategoryAmount newCalculatedTaxCategoryAmount = new CalculatedTaxCategoryAmount(taxRateAmount.getTaxRateCategory(), taxRateAmount.getTaxAmount());
                calculatedTaxCategoryAmounts.add(newCalculatedTaxCategoryAmount);
            } else {
                BigDecimal categoryTaxAmount = calculatedTaxCategoryAmount.getTaxAmount().add(taxRateAmount.getTaxAmount());
                calculatedTaxCategoryAmount.setTaxAmount(categoryTaxAmount);
            }
        }

        calculatedInvoice.setTaxCategoryAmounts(calculatedTaxCategoryAmounts);
        // The count equals the number of distinct category orderIds among the labels used on the
        // invoice.
        calculatedInvoice.setNumberOfTaxCategories(calculatedTaxCategoryAmounts.size());

        return calculatedInvoice;
    }

    // used when the labels contain no tax on total rates
    //      total_amount * tax_rate
    //    ---------------------------
    //      (100 + sum_tax_rates)
    public static BigDecimal calculateTaxOnNetAmount(BigDecimal totalAmount, TaxRate taxRateToCalculate, List<TaxRate> taxRates) {
        BigDecimal ratesSum = BigDecimal.ZERO;
        for (TaxRate taxRate: taxRates) {
            ratesSum = ratesSum.add(taxRate.getRate());
        }

        // Multiplication is exact, the division uses the 64-digit context, and only the final
        // value is rounded to four decimals.
        return round(divide(totalAmount.multiply(taxRateToCalculate.getRate()), DECIMAL_100.add(ratesSum)));
    }

    // used when there are tax on total rates.
    // formula:
    //          item_total_amount             tax_rate
    // ------------------------------------ * --------
    // 1 + sum_tax_on_total_rates / 100         100
    public static BigDecimal calculateTaxOnTotalAmount(BigDecimal itemTotalAmount, TaxRate taxRateToCalculate, List<TaxRate> taxOnTotalTaxRates) {
        BigDecimal ratesSum = BigDecimal.ZERO;
        for (TaxRate taxRate: taxOnTotalTaxRates) {
            ratesSum = ratesSum.add(taxRate.getRate());
        }

        BigDecimal part1 = divide(itemTotalAmount, BigDecimal.ONE.add(divide(ratesSum, DECIMAL_100)));
        BigDecimal part2 = divide(taxRateToCalculate.getRate(), DECIMAL_100);

        return round(part1.multiply(part2));
    }

    // used when there are both tax on net and tax on total rates.
    // formula:
    //          item_total_amount                      tax_rate
    // ------------------------------------ * ----------------------------
    // 1 + sum_tax_on_total_rates / 100        100 + sum_tax_on_net_rates
    public static BigDecimal calculateTaxOnNetAmountWithTaxOnNet(BigDecimal itemTotalAmount, TaxRate taxRateToCalculate, List<TaxRate> taxOnTotalTaxRates, List<TaxRate> taxOnNetTaxRates) {
        BigDecimal taxOnTotalRatesSum = BigDecimal.ZERO;
        for (TaxRate taxRate: taxOnTotalTaxRates) {
            taxOnTotalRatesSum = taxOnTotalRatesSum.add(taxRate.getRate());
        }

        BigDecimal taxOnNetRatesSum = BigDecimal.ZERO;
        for (TaxRate taxRate: taxOnNetTaxRates) {
            taxOnNetRatesSum = taxOnNetRatesSum.add(taxRate.getRate());
        }

        BigDecimal part1 = divide(itemTotalAmount, BigDecimal.ONE.add(divide(taxOnTotalRatesSum, DECIMAL_100)));
        BigDecimal part2 = divide(taxRateToCalculate.getRate(), DECIMAL_100.add(taxOnNetRatesSum));

        return round(part1.multiply(part2));
    }

    // create only unique tax rate amounts from item labels
    private static List<CalculatedTaxRateAmount> createTaxRateAmounts(List<InvoiceItem> invoiceItems, TaxRateGroup taxRateGroup) {
        List<CalculatedTaxRateAmount> calculatedTaxRateAmounts = new ArrayList<>();
        for (InvoiceItem invoiceItem: invoiceItems) {
            for (String label: invoiceItem.getLabels()) {
                boolean labelExists = calculatedTaxRateAmounts.stream().anyMatch(ctra -> label.equalsIgnoreCase(ctra.getTaxRate().getLabel()));
                if (!labelExists) {
                    TaxRateCategory taxRateCategory = getTaxRateCategoryByLabel(label, taxRateGroup);
                    TaxRate taxRate = getTaxRateByLabel(label,taxRateGroup);
                    calculatedTaxRateAmounts.add(new CalculatedTaxRateAmount(taxRate, taxRateCategory));
                }
            }
        }
        return calculatedTaxRateAmounts;
    }

    public static String getInvoiceCounterExtension(InvoiceType invoiceType, InvoiceTransactionType invoiceTransactionType) {
        // Keys are built from enum constant names, so renaming a constant needs a matching I18N
        // key for each type.
        String invoiceTypeExtension = I18N.text("text.invoice.type.short." + invoiceType.name());
        String invoiceTransactionTypeExtension = I18N.text("text.trans.type.short." + invoiceTransactionType.name());
        // The two short texts are joined without a separator and become the suffix of the invoice
        // counter in createInvoiceResult.
        return invoiceTypeExtension.concat(invoiceTransactionTypeExtension);
    }

    /**
     * Encodes the QR image as GIF bytes; any failure, including an encoding error from the writer,
     * is printed and the method returns null, so callers must check for null.
     */
    public static byte[] generateQrCodeBytes(String text, int width, int height){
        byte[] qrCodeBytes = null;
        try {
            BufferedImage bufferedImage = generateQRCodeImage(text, width, height);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "GIF", outputStream);
            qrCodeBytes = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qrCodeBytes;
    }

    /**
     * QRCodeWriter fits the code into the requested pixel size and MatrixToImageWriter turns set
     * bits into dark pixels; encoding errors propagate to the caller.
     */
    public static BufferedImage generateQRCodeImage(String barcodeText, int width, int height) throws Exception {
        QRCodeWriter barcodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    /**
     * Reads a fixed-offset binary response: bytes 0–8 a big-endian time, 8–28 the TIN, 28–48 the
     * buyer id, 48 and 49 the invoice and transaction types, 50–57 the amount, 57–61 and 61–65 the
     * two counters, then encrypted data and a signature. The array must reach the last offset
     * read, otherwise the copies fail.
     */
    public static SignInvoiceResponse parseSignInvoiceCardResponse(byte[] cardResponseBytes) {
        SignInvoiceResponse signInvoiceResponse = new SignInvoiceResponse();
        byte[] sdcDateTimeBytes = ApduUtil.copyOfRange(cardResponseBytes, 0, 8);
        long millis = ApduUtil.bytesBEToLong(sdcDateTimeBytes);
        // The eight bytes are divided by 1000 and read as epoch seconds, so sub-second parts are
        // dropped; the result is shown in the JVM's default zone with its offset.
        ZonedDateTime sdcDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(millis / 1000), ZoneId.systemDefault());
        String sdcDatetimeFormatted = sdcDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        signInvoiceResponse.setSdcDateTime(sdcDateTime);
        signInvoiceResponse.setSdcDateTimeFormatted(sdcDatetimeFormatted);

        byte[] tinBytes = ApduUtil.copyOfRange(cardResponseBytes, 8, 28);
        // Text fields are fixed-width and padded with NUL bytes; these become spaces and are
        // trimmed, and the bytes are decoded with the platform default charset.
        String tin = new String(tinBytes).replace('\0',' ').trim();
        signInvoiceResponse.setTin(tin);

        byte[] buyerIdBytes = ApduUtil.copyOfRange(cardResponseBytes, 28, 48);
        String buyerId = new String(buyerIdBytes).replace('\0',' ').trim();
        signInvoiceResponse.setBuyerId(buyerId);

        // Bytes are signed in Java, so values above 127 arrive as negative ints.
        signInvoiceResponse.setInvoiceType((int) cardResponseBytes[48]);
        signInvoiceResponse.setTransactionType((int) cardResponseBytes[49]);

        byte[] invoiceAmountBytes = ApduUtil.copyOfRange(cardResponseBytes, 50, 57);
        long invoiceAmountLong = ApduUtil.bytesBEToLong(invoiceAmountBytes, true);
        // The seven amount bytes hold ten-thousandths, converted to a decimal amount by
        // toDecimalTaxAmount.
        BigDecimal invoiceAmount = toDecimalTaxAmount(invoiceAmountLong);
        signInvoiceResponse.setInvoiceAmount(invoiceAmount);

        byte[] transactionTypeCounterBytes = ApduUtil.copyOfRange(cardResponseBytes, 57, 61);
        byte[] totalCounterBytes = ApduUtil.copyOfRange(cardResponseBytes, 61, 65);
        int transactionTypeCounter = ApduUtil.bytesBEToInt(transactionTypeCounterBytes);
        int totalCounter = ApduUtil.bytesBEToInt(totalCounterBytes);
        signInvoiceResponse.setTransactionCounter(transactionTypeCounter);
        signInvoiceResponse.setTotalCounter(totalCounter);

        byte[] encDataBytes;
        byte[] signatureBytes;
        // A 577-byte response carries 256 bytes of encrypted data and a 256-byte signature; any
        // other length is read as 512 bytes of data and a 256-byte signature ending at offset 833.
        if(cardResponseBytes.length == 577) {
            encDataBytes = ApduUtil.copyOfRange(cardResponseBytes, 65, 321);
            signatureBytes = ApduUtil.copyOfRange(cardResponseBytes, 321, 577);
        } else {
            encDataBytes = ApduUtil.copyOfRange(cardResponseBytes, 65, 577);
            signatureBytes = ApduUtil.copyOfRange(cardResponseBytes, 577, 833);
        }

        String encDataBase64 = Base64.getEncoder().encodeToString(encDataBytes);
        String signatureBase64 = Base64.getEncoder().encodeToString(signatureBytes);
        signInvoiceResponse.setInternalData(encDataBase64);
        signInvoiceResponse.setDigitalSignature(signatureBase64);

        return signInvoiceResponse;
    }

    /**
     * Builds one result item per label with its rate, category type and name, adding amounts when
     * a label appears again, and sums every rate amount, fixed per-quantity amounts included, into
     * the total tax. Labels match case-sensitively here.
     */
    public static void calculateInvoiceResultTaxItems(CalculatedInvoice calculatedInvoice, InvoiceResult invoiceResult) {
        List<InvoiceResultTaxItem> invoiceResultTaxItems = new ArrayList<>();
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        for (CalculatedTaxRateAmount calculatedTaxRateAmount: calculatedInvoice.getTaxRateAmounts()) {
            InvoiceResultTaxItem existingInvoiceResultTaxItem = invoiceResultTaxItems.stream()
                    .filter(irti -> irti.getLabel().equals(calculatedTaxRateAmount.getTaxRate().getLabel()))
                    .findAny()
                    .orElse(null);

            if (existingInvoiceResultTaxItem == null) {
                // create if not exists
                InvoiceResultTaxItem invoiceResultTaxItem = new InvoiceResultTaxItem();
                invoiceResultTaxItem.setLabel(calculatedTaxRateAmount.getTaxRate().getLabel());
                invoiceResultTaxItem.setRate(calculatedTaxRateAmount.getTaxRate().getRate());
                invoiceResultTaxItem.setAmount(calculatedTaxRateAmount.getTaxAmount());
                invoiceResultTaxItem.setCategoryType(calculatedTaxRateAmount.getTaxRateCategory().getCategoryType().getValue());
                invoiceResultTaxItem.setCategoryName(calculatedTaxRateAmount.getTaxRateCategory().getName());
                invoiceResultTaxItems.add(invoiceResultTaxItem);
            } else {
                // sum amount if already exists
                existingInvoiceResultTaxItem.setAmount(existingInvoiceResultTaxItem.getAmount().add(calculatedTaxRateAmount.getTaxAmount()));
            }

            totalTaxAmount = totalTaxAmount.add(calculatedTaxRateAmount.getTaxAmount());
        }
        invoiceResult.setTaxItems(invoiceResultTaxItems);
        invoiceResult.setTotalTaxAmount(totalTaxAmount);
    }

    /**
     * Fills the result from the card certificate, the signing response and the calculated invoice.
     * Order matters: createVerificationUrlPart reads the counters, total amount, SDC time,
     * internal data and signature back from invoiceResult, so those setters must run before it.
     */
    public static InvoiceResult createInvoiceResult(AppState appState, InvoiceRequest invoiceRequest, CalculatedInvoice calculatedInvoice, SignInvoiceResponse signInvoiceResponse) throws Exception {
        InvoiceResult invoiceResult = new InvoiceResult();
        TaxCardCertificate taxCardCertificate = appState.getTaxCardCertificate();
        TaxCardCertificateSubject taxCardCertificateSubject = taxCardCertificate.getSubject();

        // Both requestedBy and signedBy take the certificate serial number, so the URL part writes
        // the same uid twice.
        invoiceResult.setRequestedBy(taxCardCertificateSubject.getSerialNumber());
        invoiceResult.setSignedBy(taxCardCertificateSubject.getSerialNumber());
        invoiceResult.setSdcDateTime(signInvoiceResponse.getSdcDateTimeFormatted());
        String invoiceCounterExtension = getInvoiceCounterExtension(invoiceRequest.getInvoiceType(), invoiceRequest.getTransactionType());
        invoiceResult.setInvoiceCounterExtension(invoiceCounterExtension);
        invoiceResult.setTotalCounter(signInvoiceResponse.getTotalCounter());
        invoiceResult.setTransactionTypeCounter(signInvoiceResponse.getTransactionCounter());
        // Example: transaction counter 5, total counter 17 and a two-letter extension give a
        // counter such as 5/17 followed by the letters.
        invoiceResult.setInvoiceCounter(String.format("%d/%d%s", invoiceResult.getTransactionTypeCounter(), invoiceResult.getTotalCounter(), invoiceResult.getInvoiceCounterExtension()));
        // Example: serial number SN and total counter 17 give SN-SN-17.
        invoiceResult.setInvoiceNumber(String.format("%s-%s-%d", invoiceResult.getRequestedBy(), invoiceResult.getSignedBy(), signInvoiceResponse.getTotalCounter()));
        invoiceResult.setEncryptedInternalData(signInvoiceResponse.getInternalData());
        invoiceResult.setSignature(signInvoiceResponse.getDigitalSignature());
        invoiceResult.setTotalAmount(calculatedInvoice.getInvoiceAmount());
        calculateInvoiceResultTaxItems(calculatedInvoice, invoiceResult);
        invoiceResult.setBusinessName(taxCardCertificateSubject.getO());
        invoiceResult.setLocationName(taxCardCertificateSubject.getOu());
        invoiceResult.setAddress(taxCardCertificateSubject.getStreet());
        invoiceResult.setDistrict(taxCardCertificateSubject.getL());
        invoiceResult.setTin(taxCardCertificate.getTaxpayerTin());
        invoiceResult.setTaxGroupRevision(calculatedInvoice.getTaxRateGroup().getGroupId());
        invoiceResult.setMrc(AppSettings.getInstance().getDeviceSerialNumberMrc());
        invoiceResult.setMessages(null);
        String verUrlPart = TaxUtil.createVerificationUrlPart(invoiceRequest, invoiceResult);
        // The encoded part is appended directly to the base URL, so any separator must already be
        // in the stored URL.
        String verificationUrl = appState.getTaxCoreVerificationUrl() + verUrlPart;
        invoiceResult.setVerificationUrl(verificationUrl);

        return invoiceResult;
    }

    // create encoded package of a signed invoice:
    // the invoice JSON is encrypted with a random AES key and IV, which are in turn encrypted with the given RSA public key
    public static AuditPackage createAuditPackage(Invoice invoice, RSAPublicKey rsaPublicKey) throws Exception {
        // A fresh AES key and IV are generated for every call, so packaging the same invoice twice
        // yields different output.
        SecretKey secretKey = CryptoUtil.generateRandomAES256SecretKey();
        byte[] aesKey = secretKey.getEncoded();
        byte[] iv = CryptoUtil.generateRandomIVForAES();

        // Gson serialises the whole invoice as pretty-printed JSON, encoded as UTF-8 before
        // encryption.
        String invoiceJson = new GsonBuilder().setPrettyPrinting().create().toJson(invoice);
        byte[] aesEncodedInvoice = CryptoUtil.encodeWithAES(invoiceJson.getBytes(StandardCharsets.UTF_8), aesKey, iv);
        byte[] rsaEncodedAesKey = CryptoUtil.encodeWithRSA(aesKey, rsaPublicKey);
        byte[] rsaEncodedIv = CryptoUtil.encodeWithRSA(iv, rsaPublicKey);

        String aesEncodedInvoiceBase64 = Base64.getEncoder().encodeToString(aesEncodedInvoice);
        String rsaEncodedAesKeyBase64 = Base64.getEncoder().encodeToString(rsaEncodedAesKey);
        String rsaEncodedIvBase64 = Base64.getEncoder().encodeToString(rsaEncodedIv);

        // Constructor arguments are the encrypted key, the encrypted IV and the encrypted invoice,
        // each Base64-encoded.
        return new AuditPackage(rsaEncodedAesKeyBase64, rsaEncodedIvBase64, aesEncodedInvoiceBase64);
    }

    /**
     * Packs the signed invoice into a binary record, appends its MD5 hash and Base64-encodes it:
     * version, uid twice, total and transaction counters, amount, SDC time, invoice and
     * transaction types, buyer id length and bytes, encrypted data and a 256-byte signature. The
     * literal 44 must equal the combined size of the header fields; a different field width either
     * overflows the buffer or leaves zero bytes at its end.
     */
    public static String createVerificationUrlPart(InvoiceRequest invoiceRequest, InvoiceResult invoiceResult) throws Exception {
        byte version = 0b0011; // version 3
        byte[] uid = invoiceResult.getRequestedBy().getBytes(StandardCharsets.US_ASCII);
        byte[] totalCounter = ApduUtil.convertToLEByteArray(invoiceResult.getTotalCounter());
        byte[] transactionCounter = ApduUtil.convertToLEByteArray(invoiceResult.getTransactionTypeCounter());
        byte[] totalAmount = ApduUtil.convertAmountToLE8ByteApduPacket(invoiceResult.getTotalAmount());
        // The SDC time is parsed back from the ISO offset string that createInvoiceResult stored,
        // so that string must keep an offset.
        byte[] sdcDatetime = ApduUtil.toUnixTimestamp(ZonedDateTime.parse(invoiceResult.getSdcDateTime()));

        byte invoiceType = (byte) invoiceRequest.getInvoiceType().getValue();
        byte transactionType = (byte) invoiceRequest.getTransactionType().getValue();

        byte buyerIdLen = 0;
        byte[] buyerId = new byte[0];
        // A null or empty buyer id writes a length byte of 0 and no id bytes; otherwise the
        // character count doubles as byte count because US_ASCII uses one byte per character.
        if (invoiceRequest.getBuyerId() != null && !invoiceRequest.getBuyerId().isEmpty()) {
            buyerIdLen = (byte) invoiceRequest.getBuyerId().length();
            buyerId = invoiceRequest.getBuyerId().getBytes(StandardCharsets.US_ASCII);
        }
        byte[] encryptedData = Base64.getDecoder().decode(invoiceResult.getEncryptedInternalData());
        byte[] signature = Base64.getDecoder().decode(invoiceResult.getSignature());

        int len = 44 + buyerIdLen + encryptedData.length + 256;

        ByteBuffer outBuffer = ByteBuffer.allocate(len);
        outBuffer.order(ByteOrder.BIG_ENDIAN);

        outBuffer.put(version)
                    .put(uid)
                    .put(uid)
                    .put(totalCounter)
                    .put(transactionCounter)
                    .put(totalAmount)
                    .put(sdcDatetime)
                    .put(invoiceType)
                    .put(transactionType)
                    .put(buyerIdLen);

        if (buyerIdLen != 0) {
            outBuffer.put(buyerId);
        }

        outBuffer.put(encryptedData)
                    .put(signature);

        // concat data for MD5 hash
        byte[] previousBytes = outBuffer.array();
        byte[] md5Hash = CryptoUtil.generateMD5Hash(previousBytes);

        // Copy the previous output byte array to the final output byte array and then append the MD5 hash bytes
        ByteBuffer finalOutBuffer = ByteBuffer.allocate(previousBytes.length + md5Hash.length);

        outBuffer.order(ByteOrder.BIG_ENDIAN);
        finalOutBuffer.put(previousBytes)
                .put(md5Hash);

        // Base64 encode the final output byte array
        return Base64.getEncoder().encodeToString(finalOutBuffer.array());
    }

    /**
     * Adds a 388 by 388 pixel QR code of the verification URL as a Base64 string unless the
     * request asks to omit it; if image generation fails, the result stays without a QR code and
     * no error is raised.
     */
    public static void addQRCodeToResultIfNeeded(Invoice invoice) {
        InvoiceRequest invoiceRequest = invoice.getRequest();
        InvoiceResult invoiceResult = invoice.getResult();
        if (!invoiceRequest.shouldOmitQRCodeGen()) {
            byte [] qrCodeBytes = TaxUtil.generateQrCodeBytes(invoiceResult.getVerificationUrl(), 388, 388);
            if (qrCodeBytes != null) {
                String verificationQRCode = new String(Base64.getEncoder().encode(qrCodeBytes));
                invoiceResult.setVerificationQRCode(verificationQRCode);
            }
        }
    }

}
