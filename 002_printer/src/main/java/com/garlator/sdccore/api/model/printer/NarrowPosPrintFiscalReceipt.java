/*
 * Builds the text of a fiscal receipt for a narrow POS printer from a PrintInvoice and sends it to
 * a named printer as ESC/POS output. fiscalBillContent is the entry point: header creates the
 * StringBuilder, and fiscalBillItems, notFiscal, taxRates and footer then append to it in that
 * order, so the order of sections on paper is the call order. The end part (verification URL,
 * framed footer message and an optional customer block) is built as a separate string. It is
 * passed with the body to printFiscalBill, which hands both to EscPosPrinterStandard and then
 * feeds, cuts and closes. Layout follows the invoice's character width, and most long lines are
 * split at width-1 into two rows.
 */
package com.garlator.sdccore.api.model.printer;

import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.printimage.ContentProporties;
import com.garlator.sdccore.printimage.EscPosPrinterStandard;
import com.garlator.sdccore.printimage.NPrintUtil;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;

import javax.print.PrintService;

/**
 * Takes its layout helpers (textWithSpaceBetween, contentInTheMiddle, makeLineWithChar, newRow,
 * formatOnTwo) from ContentProporties and declares no fields, so each call builds its text from
 * the invoice alone.
 */
public class NarrowPosPrintFiscalReceipt extends ContentProporties {

	/*
	 * FISCAL BILL
	 */
	public void fiscalBillContent(PrintInvoice invoice) throws UnsupportedEncodingException, IOException {
		// header
		StringBuilder body = header(invoice);
		// items
		fiscalBillItems(invoice, body);
		// notFiscal
		if ((isInvoiceTypeCopy(invoice)) || (isInvoiceTypeTraining(invoice))
				|| (isInvoiceTypeProforma(invoice)))
			notFiscal(invoice, body);
		// taxRates
		taxRates(invoice, body);
		// footer
		footer(invoice, body);

		// The verification URL is appended as plain text on the first line of the end part, ahead
		// of the framed footer message.
		String verificationUrl = invoice.getInvoiceResult().getVerificationUrl();

		// message
		String endBill = textInTheMiddleWithSigns(" " + invoice.getInvoiceFooter() + " ", '=',
				invoice.getNumOfCharacters());
		// footer customer

		StringBuilder stringBuilder = new StringBuilder();
		// The customer block is built only when a person is set, and the later append checks the
		// same condition, so a missing person leaves the end part without it.
		String footerCustomer = "";
		if (invoice.getPerson() != null)
			footerCustomer = footerCustomer(invoice, invoice.getPerson());
		// The end part runs in this order: URL, break, footer message framed by '=' signs, break,
		// then the customer block if there is one.
		stringBuilder.append(verificationUrl).append(newRow()).append(endBill).append(newRow());
		if (invoice.getPerson() != null)
			stringBuilder.append(footerCustomer);
		String endBillAndCode = stringBuilder.toString();

		// The body and the end part stay separate, so the printer helper receives them as distinct
		// arguments.
		printFiscalBill(invoice, body, endBillAndCode);

	}

	public void printFiscalBill(PrintInvoice invoice, StringBuilder body, String endBillAndCode) throws IOException {
		// The printer is looked up by the name stored in the invoice's server name.
		PrintService service = PrinterOutputStream.getPrintServiceByName(invoice.getServerName());

		// An IOException while printing closes the printer stream, is printed to stderr and is
		// thrown on to the caller.
		try (PrinterOutputStream outputStream = new PrinterOutputStream(service)) {
			EscPos escPos = new EscPos(outputStream);
			EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
			// The body, end part, width and invoice number are handed over in one call, with an
			// empty StringBuilder as the last argument.
			escPosPrinter.printImage(invoice, body, endBillAndCode, invoice.getNumberOfCharacters(), escPos,
					invoice.getInvoiceResult().getInvoiceNumber(), new StringBuilder(""));
			// Feeding and cutting happen after the content is sent and before the stream leaves
			// the try block.
			endOfFiscalBill(escPos, escPosPrinter);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	private void endOfFiscalBill(EscPos escPos, EscPosPrinterStandard escPosPrinter) throws IOException {
		// Five blank lines move the last printed row past the cutter before the full cut.
		escPosPrinter.printBlankLines(5);
		escPos.cut(EscPos.CutMode.FULL);

		// Closing comes after the cut, so nothing is written to a closed stream.
		escPos.close();
	}

	private void footer(PrintInvoice invoice, StringBuilder stringBuilder) {
		String pfrTimeLine;
		// The SDC date-time is reformatted from its ISO 8601 form before printing.
		String pfrDate = NPrintUtil.textDatefromISO8601(invoice.getInvoiceResult().getSdcDateTime());
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow());
		pfrTimeLine = textWithSpaceBetween("PFR vreme:", pfrDate, invoice.getNumOfCharacters());
		// A line longer than width-1 is split into its first width-1 characters plus a break, then
		// the rest. For example, a 40-character line at width 32 prints 31 characters, a break,
		// then the remaining 9.
		stringBuilder
				.append(pfrTimeLine.length() <= invoice.getNumOfCharacters().intValue() - 1 ? pfrTimeLine
						: pfrTimeLine.substring(0, invoice.getNumOfCharacters().intValue() - 1) + "\n")
				.append(pfrTimeLine.length() > invoice.getNumOfCharacters().intValue() - 1
						? pfrTimeLine.substring(invoice.getNumOfCharacters().intValue() - 1, pfrTimeLine.length())
						: "");
		// The extra row is added when the line reached width-1 or more, so it follows both a full
		// first row and an overflow.
		if (pfrTimeLine.length() >= invoice.getNumOfCharacters().intValue() - 1) {
			stringBuilder.append(newRow());

		}

		// The invoice number line uses the same split rule as the time line.
		String pfrNumberLine = textWithSpaceBetween("PFR broj računa:", invoice.getInvoiceResult().getInvoiceNumber(),
				invoice.getNumOfCharacters());
		stringBuilder
				.append(pfrNumberLine.length() <= invoice.getNumOfCharacters().intValue() - 1 ? pfrNumberLine
						: pfrNumberLine.substring(0, invoice.getNumOfCharacters().intValue() - 1) + "\n")
				.append(pfrNumberLine.length() > invoice.getNumOfCharacters().intValue() - 1
						? pfrNumberLine.substring(invoice.getNumOfCharacters().intValue() - 1, pfrNumberLine.length())
						: "");
		if (pfrNumberLine.length() >= invoice.getNumOfCharacters().intValue() - 1)
			stringBuilder.append(newRow());
		// The label's leading space is trimmed before use, and the counter line is not split.
		String label = " Brojač računa:";
		stringBuilder
				.append(textWithSpaceBetween(label.trim(), invoice.getInvoiceResult().getInvoiceCounter(),
						invoice.getNumOfCharacters().intValue()))
				.append(newRow());
		// A closing '=' rule and an empty row separate the footer from the end part that prints
		// after it.
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow())
				.append(newRow());
	}

	/*
	 * TAX RATE HEADER
	 */
	private void taxRates(PrintInvoice invoice, StringBuilder stringBuilder) {
		String rate = "";
		String rateAmount = "";
		// The sum starts at 0.0, so with no tax items the total prints as 0.0. BigDecimal.add
		// keeps the larger scale, so 0.0 + 12.50 prints as 12.50.
		BigDecimal totalRateAmount = BigDecimal.valueOf(0.0);
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow());
		// Widths of 30 or less get a column header with tighter spacing.
		if (invoice.getNumOfCharacters().intValue() <= 30)

		{
			stringBuilder
					.append(textWithSpaceBetween("Oznaka   Ime", "Stopa    Porez", invoice.getNumOfCharacters()
							.intValue()))
					.append(newRow());
		} else {
			stringBuilder
					.append(textWithSpaceBetween("Oznaka    Ime", "Stopa       Porez", invoice.getNumOfCharacters()
							.intValue()))
					.append(newRow());
		}

		List<InvoiceResultTaxItem> rates = invoice.getInvoiceResult().getTaxItems();
		int i = 0;
		// Each row puts the label and category on the left and the rate and tax amount on the
		// right, and each amount is added to the running total.
		for (InvoiceResultTaxItem taxItem : rates) {
			rate = String.valueOf(taxItem.getRate());
			rateAmount = String.valueOf(taxItem.getAmount());
			totalRateAmount = totalRateAmount.add(taxItem.getAmount());
			stringBuilder.append(textWithSpaceBetween(
					taxMarkNameLineImage(taxItem.getLabel(), taxItem.getCategoryName(), invoice.getNumOfCharacters()),
					taxRateVatLineImage(rate, rateAmount, invoice.getNumOfCharacters()), invoice.getNumOfCharacters()));
			i++;
			// The last row gets no break here, because the break appended after the loop ends it.
			if (rates.size() == i)
				continue;
			stringBuilder.append(newRow());

		}
		stringBuilder.append(newRow()).append(makeLineWithChar('-', invoice.getNumOfCharacters().intValue()))
				.append(newRow());
		// The total is the BigDecimal sum built in the loop, not a value read from the invoice
		// result.
		stringBuilder
				.append(textWithSpaceBetween("Ukupan iznos poreza:", String.valueOf(totalRateAmount),
						invoice.getNumOfCharacters().intValue()))
				.append(newRow());

	}

	private void notFiscal(PrintInvoice invoice, StringBuilder sb) {
		// The '=' rule and the centred footer form a banner that sits between the item totals and
		// the tax block.
		sb.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue()) + "\n");

		// A footer shorter than the width is kept as it is. A longer one, or one of the full width,
		// is cut at width-1, and the rest goes on a new line before both are centred.
		String footerText = invoice.getInvoiceFooter().length() < invoice.getNumOfCharacters().intValue()
				? invoice.getInvoiceFooter()
				: invoice.getInvoiceFooter().substring(0, invoice.getNumOfCharacters().intValue() - 1);
		if (invoice.getInvoiceFooter().length() >= invoice.getNumOfCharacters().intValue())
			footerText = footerText + "\n" + invoice.getInvoiceFooter().substring(
					invoice.getNumOfCharacters().intValue() - 1, invoice.getInvoiceFooter().length());

		sb.append(contentInTheMiddle(footerText, invoice.getNumOfCharacters().intValue()) + "\n");
	}

	private boolean isInvoiceTypeProforma(PrintInvoice invoice) {
		// Only proforma, copy and training trigger the non-fiscal banner.
		return (InvoiceType.Proforma.getValue() == invoice.getInvoiceType().getValue());
	}

	private boolean isInvoiceTypeTraining(PrintInvoice invoice) {
		return (InvoiceType.Training.getValue() == invoice.getInvoiceType().getValue());
	}

	/**
	 * A copy also drops the refund line from payments and moves the reference lines into their own
	 * block in the header.
	 */
	private boolean isInvoiceTypeCopy(PrintInvoice invoice) {
		return (InvoiceType.Copy.getValue() == invoice.getInvoiceType().getValue());
	}

	/*
	 * FISCAL ITEMS
	 */
	private void fiscalBillItems(PrintInvoice invoice, StringBuilder stringBuilder) {
		// These three must run in this order, because the item loop ends without a break and the
		// totals section begins with one.
		insertFiscalItemsHeader(invoice, stringBuilder);
		insertFiscalItems(stringBuilder, invoice);
		insertFiscalItemsTotal(invoice, stringBuilder);

	}

	private void insertFiscalItemsTotal(PrintInvoice invoice, StringBuilder stringBuilder) {
		// The total is read from the invoice result as given and is not summed from the items.
		String total = String.valueOf(invoice.getInvoiceResult().getTotalAmount());
		stringBuilder.append("\n" + makeLineWithChar('-', invoice.getNumOfCharacters().intValue()) + "\n");
		stringBuilder.append(textWithSpaceBetween("Ukupan iznos:", total, invoice.getNumOfCharacters().intValue())
				+ "\n");
		// A copy lists its payments without a refund line.
		if (isInvoiceTypeCopy(invoice)) {
			insertCopyPayments(invoice, stringBuilder);
		} else {
			insertPayments(invoice, stringBuilder);
		}
	}

	private void insertPayments(PrintInvoice invoice, StringBuilder stringBuilder) {
		String methodName = "";
		String methodAmount = "";
		// paid collects the payment amounts as doubles so that the refund can be derived after the
		// loop.
		double paid = 0.0D;
		double moneyRefund = 0.0D;

		for (InvoicePayment payment : invoice.getInvoiceResult().getInvoicePayments()) {
			methodName = methodName(payment.getPaymentType().name());
			methodAmount = formatOnTwo(payment.getAmount().doubleValue());

			paid += payment.getAmount().doubleValue();
			stringBuilder
					.append(textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters().intValue())
							+ "\n");
		}
		// The refund is paid minus total, so 1000.00 paid against 850.50 gives 149.50. Payments
		// below the total give a negative refund.
		moneyRefund = paid - invoice.getInvoiceResult().getTotalAmount().doubleValue();
		stringBuilder.append(textWithSpaceBetween("Povraćaj:", formatOnTwo(moneyRefund),
				invoice.getNumOfCharacters().intValue()) + "\n");
	}

	private void insertCopyPayments(PrintInvoice invoice, StringBuilder stringBuilder) {
		String methodName = "";
		String methodAmount = "";
		// These are the same rows as insertPayments, without summing or a refund.
		for (InvoicePayment payment : invoice.getInvoiceResult().getInvoicePayments()) {
			methodName = methodName(payment.getPaymentType().name());
			methodAmount = formatOnTwo(payment.getAmount().doubleValue());
			stringBuilder
					.append(textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters().intValue())
							+ "\n");
		}
	}

	private void insertFiscalItems(StringBuilder stringBuilder, PrintInvoice invoice) {
		String vatCode = "";
		String productName = "";
		String unitName = "";
		String price = "";
		String quantity = "";
		String value = "";

		int i = 0;
		for (InvoiceReusultItem item : invoice.getInvoiceResult().getResultItems()) {
			vatCode = item.getVatCode();
			productName = item.getProductName();
			unitName = item.getUnitName();
			quantity = formatOnThree(item.getQuantity());
			price = formatOnTwo(item.getPrice());

			value = formatOnTwo(item.getValue());

			// The name line has the form "name(vat code)/unit", for example "Hleb(A)/kom". At
			// width 32 anything over 31 characters wraps, so a 40-character line prints 31
			// characters, a break, the remaining 9 and another break.
			String productCombination = productName + "(" + vatCode + ")/" + unitName;
			String productNameTemp = productCombination.length() <= invoice.getNumOfCharacters().intValue() - 1
					? productCombination
					: productCombination.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			productNameTemp = productNameTemp + "\n";
			productNameTemp += productCombination.length() > invoice.getNumOfCharacters().intValue() - 1
					? productCombination.substring(invoice.getNumOfCharacters().intValue() - 1,
							productCombination.length()) + "\n"
					: "";
			stringBuilder.append(productNameTemp);
			// On a proforma the line value shows as 0.0, while the price and quantity still print.
			if (isInvoiceTypeProforma(invoice)) {
				value = "0.0";
			}
			// The second row of each item has the price on the left and the quantity and value on
			// the right.
			stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value),
					invoice.getNumOfCharacters().intValue()));

			i++;
			// The last item gets no trailing break, because insertFiscalItemsTotal starts with
			// one.
			if (invoice.getInvoiceResult().getResultItems().size() == i) {
				continue;
			}
			stringBuilder.append("\n");
		}

	}

	private void insertFiscalItemsHeader(PrintInvoice invoice, StringBuilder stringBuilder) {
		// The item header is the headline framed by '-' signs, a centred "Artikli", an '=' rule
		// and then the column labels.
		stringBuilder.append(textInTheMiddleWithSigns(" " + invoice.getHeadLine() + " ", '-',
				invoice.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(contentInTheMiddle("Artikli", invoice.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(textWithSpaceBetween("Naziv   Cena", " Kol.     Ukupno",
				invoice.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
	}

	/*
	 * HEADER
	 */
	private StringBuilder header(PrintInvoice invoice) {
		// This builder becomes the body that every later section appends to.
		StringBuilder sb = new StringBuilder();
		sb.append(textInTheMiddleWithSigns(invoice.getInvoiceHeader() + " ", '=',
				invoice.getNumOfCharacters().intValue()));
		sb.append(newRow());
		// The TIN row is skipped when the result has no TIN.
		if (invoice.getInvoiceResult().getTin() != null) {
			sb.append(contentInTheMiddle(invoice.getInvoiceResult().getTin(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());

		}
		// The business name, location and address each go through the same steps: centre, measure
		// the ratio, then split.
		String businessName = contentInTheMiddle(invoice.getInvoiceResult().getBusinessName(),
				invoice.getNumOfCharacters());
		// This is the ratio of the text length to the width. Up to 2 it is split once at width-1.
		// Above 2 it is cut into full-width chunks by appendInLines.
		double length = lineRatio(businessName, invoice.getNumOfCharacters());
		if (length <= 2) {

			String businessNameTemp = businessName.length() <= invoice.getNumOfCharacters().intValue() - 1
					? businessName
					: businessName.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			businessNameTemp = businessNameTemp + "\n";
			businessNameTemp += businessName.length() > invoice.getNumOfCharacters().intValue() - 1
					? businessName.substring(invoice.getNumOfCharacters().intValue() - 1, businessName.length())
							+ "\n"
					: "";
			sb.append(businessNameTemp);
		} else {
			// Text worth more than two lines is cut into fixed full-width chunks instead of the
			// single width-1 split.
			appendInLines(sb, businessName, length, invoice.getNumOfCharacters());
		}

		String locationName = contentInTheMiddle(invoice.getInvoiceResult().getLocationName(),
				invoice.getNumOfCharacters());
		length = lineRatio(locationName, invoice.getNumOfCharacters());
		if (length <= 2) {

			String locationNameTemp = locationName.length() <= invoice.getNumOfCharacters().intValue() - 1
					? locationName
					: locationName.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			locationNameTemp = locationNameTemp + "\n";
			locationNameTemp += locationName.length() > invoice.getNumOfCharacters().intValue() - 1
					? locationName.substring(invoice.getNumOfCharacters().intValue() - 1, locationName.length())
							+ "\n"
					: "";
			sb.append(locationNameTemp);
		} else
			appendInLines(sb, locationName, length, invoice.getNumOfCharacters());
		String address = contentInTheMiddle(invoice.getInvoiceResult().getAddress(),
				invoice.getNumOfCharacters());
		length = lineRatio(address, invoice.getNumOfCharacters());
		if (length <= 2) {

			String addressTemp = address.length() <= invoice.getNumOfCharacters().intValue() - 1 ? address
					: address.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			addressTemp = addressTemp + "\n";
			addressTemp += address.length() > invoice.getNumOfCharacters().intValue() - 1
					? address.substring(invoice.getNumOfCharacters().intValue() - 1, address.length()) + "\n"
					: "";
			sb.append(addressTemp);
		} else
			appendInLines(sb, address, length, invoice.getNumOfCharacters());
		String district = contentInTheMiddle(invoice.getInvoiceResult().getDistrict(),
				invoice.getNumOfCharacters());
		// The district splits at the full width rather than at width-1.
		sb.append(district.length() <= invoice.getNumOfCharacters().intValue() ? district
				: district.substring(0, invoice.getNumOfCharacters().intValue()) + "\n")
				.append(district.length() > invoice.getNumOfCharacters().intValue()
						? district.substring(invoice.getNumberOfCharacters().intValue(), district.length())
						: "");
		sb.append(newRow());
		sb.append(makeLineWithString("-", invoice.getNumOfCharacters().intValue()));
		sb.append(newRow());
		// The cashier and Esir number rows always print. The buyer id, the optional buyer field
		// and the Esir time print only when they are present.
		sb.append(textWithSpaceBetween("Kasir:", invoice.getUserId(),
				invoice.getNumOfCharacters().intValue()));
		sb.append(newRow());
		if (invoice.getBayerId() != null) {
			sb.append(textWithSpaceBetween("Id kupca:", invoice.getBayerId(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		if (invoice.getBayerConstId() != null) {
			sb.append(textWithSpaceBetween("Opciono polje kupca:", invoice.getBayerConstId(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		sb.append(textWithSpaceBetween("Esir broj:", invoice.getEsirInvoiceNumber(),
				invoice.getNumOfCharacters().intValue()) + "\n");
		if (invoice.getInvoiceResult().getSdcDateTime() != null) {
			// The Esir time prints the SDC date-time as stored, while the footer reformats the
			// same value from ISO 8601.
			sb.append(textWithSpaceBetween("Esir vreme:", invoice.getInvoiceResult().getSdcDateTime(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}

		// A copy prints its reference lines in its own block below.
		if (invoice.getRefDateAndTime() != null && !isInvoiceTypeCopy(invoice)) {
			// The reference lines print here only when a reference time exists and the invoice is
			// not a copy.
			sb.append(textWithSpaceBetween("Ref. vreme:", invoice.getRefDateAndTime(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());
			sb.append(textWithSpaceBetween("Ref. broj:", invoice.getRefNumber(),
					invoice.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		// For a copy, the reference number comes before the reference time, and the time is
		// reformatted from its SQL form. Each line uses the width-1 split.
		if (isInvoiceTypeCopy(invoice)) {
			String referentDocumentDT = NPrintUtil.textDatefromSQL(invoice.getRefDateAndTime());
			System.out.println("Referentno vreme ");
			String refNumberLine = textWithSpaceBetween("Ref. broj:", invoice.getRefNumber(),
					invoice.getNumOfCharacters());
			String refNumberPart = refNumberLine.length() <= invoice.getNumOfCharacters().intValue() - 1 ? refNumberLine
					: refNumberLine.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			refNumberPart = refNumberPart + "\n";
			sb.append(refNumberPart);
			// The remainder and an extra empty row are added only when the line overflowed
			// width-1.
			if (refNumberLine.length() > invoice.getNumOfCharacters().intValue() - 1) {
				refNumberPart = refNumberLine.length() > invoice.getNumOfCharacters().intValue() - 1
						? refNumberLine.substring(invoice.getNumOfCharacters().intValue() - 1, refNumberLine.length()) + "\n"
						: "";
				sb.append(refNumberPart);
				sb.append(newRow());
			}
			String refTimeLine = textWithSpaceBetween("Ref. vreme:", referentDocumentDT, invoice.getNumOfCharacters());
			String refTimePart = refTimeLine.length() <= invoice.getNumOfCharacters().intValue() - 1 ? refTimeLine
					: refTimeLine.substring(0, invoice.getNumOfCharacters().intValue() - 1);
			refTimePart = refTimePart + "\n";
			sb.append(refTimePart);
			if (refTimeLine.length() > invoice.getNumOfCharacters().intValue() - 1) {
				refTimePart = refTimeLine.length() > invoice.getNumOfCharacters().intValue() - 1
						? refTimeLine.substring(invoice.getNumOfCharacters().intValue() - 1, refTimeLine.length()) + "\n"
						: "";
				sb.append(refTimePart);
				sb.append(newRow());
			}
		}

		return sb;
	}

	/*
	 * FOOTER CUSTOMER
	 */
	private String footerCustomer(PrintInvoice invoice, Person person) {
		StringBuilder stringBuilder = new StringBuilder();
		// The customer block is five characters narrower than the receipt, so width 42 gives 37.
		int customerWidth = invoice.getNumOfCharacters().intValue() - 5;

		// The block opens with a centred non-fiscal banner and a label, then the name, address,
		// PIB and matični rows between '=' rules.
		stringBuilder.append(newRow()).append(contentInTheMiddle("NEFISKALNA ŠTAMPA", customerWidth)).append(newRow())
				.append(newRow());
		stringBuilder.append("Podaci kupca:").append(newRow());
		stringBuilder.append(makeLineWithChar('=', customerWidth));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Naziv:", person.getName(), customerWidth));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Adresa:", person.getAddress(), customerWidth));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("PIB:", person.getPIB(), customerWidth));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Matični:", person.getMB(), customerWidth));
		stringBuilder.append(newRow());
		stringBuilder.append(makeLineWithChar('=', customerWidth)).append(newRow());

		return stringBuilder.toString();
	}

	private double lineRatio(String name, int numOfCharacters) {
		double length;
		length = name.length();
		// Double division keeps the fraction, so 80 characters at width 32 gives 2.5, which header
		// compares against 2.
		return length / numOfCharacters;
	}

	/**
	 * This appends the text in width-sized lines, and each line ends with a break. The loop runs
	 * ceil(lines) times. For example, 80 characters at width 32 (lines = 2.5) become [0,32), [32,64) and
	 * [64,80).
	 */
	private static void appendInLines(StringBuilder stringBuilder, String text, double lines,
			int width) {
		int start = 0;
		int end = width;
		for (double i = 0.0; i < lines; i += 1.0) {
			// Clamping the last chunk to the text length keeps substring in range.
			if (end > text.length()) {
				end = text.length();

			}
			String line = text.substring(start, end);

			// Both bounds move forward by width, so the chunks never overlap or skip characters.
			start += width;
			end += width;

			stringBuilder.append(line);
			stringBuilder.append("\n");
		}
	}

}
