package com.garlator.sdccore.api.model.printer;

import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;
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
 * Builds a fiscal receipt as plain text sized to the printer's character width, then prints it
 * over ESC/POS. The text keeps this order: header, items, totals and payments, a banner for
 * non-fiscal types, tax rates, the PFR footer, and finally the verification URL, closing message
 * and optional customer block.
 */
public class NarrowPosPrintFiscalReceipt extends ContentProporties {

	/*
	 * FISCAL BILL
	 */
	public void fiscalBillContent(PrintInvoice invoiceType) throws UnsupportedEncodingException, IOException {
		// header
		StringBuilder vrednost = header(invoiceType);
		// items
		fiscalBillItems(invoiceType, vrednost);
		// notFiscalBil
		if ((isInvoiceTypeCopy(invoiceType)) || (isInvoiceTypeTraining(invoiceType))
				|| (isInvoiceTypeProforma(invoiceType)))
			notFiscal1(invoiceType, vrednost);
		// taxRates
		taxRates(invoiceType, vrednost);
		// footer
		footer(invoiceType, vrednost);

		// The verification URL goes first in the closing text that printImage receives separately
		// from the receipt body.
		String code1 = invoiceType.getInvoiceResult().getVerificationUrl();

		// message
		String endBilll = textInTheMiddleWithSigns(" " + invoiceType.getInvoiceFooter() + " ", '=',
				invoiceType.getNumOfCharacters());
		// footer customer

		StringBuilder stringBuilder = new StringBuilder();
		// The customer block is built and appended only when a person is set; otherwise nothing is
		// appended after the closing message.
		String footerCustomer = "";
		if (invoiceType.getPerson() != null)
			footerCustomer = footerCustomer(invoiceType, invoiceType.getPerson());
		stringBuilder.append(code1).append(newRow()).append(endBilll).append(newRow());
		if (invoiceType.getPerson() != null)
			stringBuilder.append(footerCustomer);
		String endBillAndCode = stringBuilder.toString();

		printFiscalBill(invoiceType, vrednost, endBillAndCode);

	}

	public void printFiscalBill(PrintInvoice invoiceTyp, StringBuilder vrednost, String endBillAndCode) throws IOException {
		// The printer is chosen by name from the invoice's server name.
		PrintService service = PrinterOutputStream.getPrintServiceByName(invoiceTyp.getServerName());

		// An IOException while printing closes the printer stream, is printed to stderr and is
		// thrown on to the caller.
		try (PrinterOutputStream outputStream = new PrinterOutputStream(service)) {
			EscPos escPos = new EscPos(outputStream);
			EscPosPrinterStandard escPosPrinter = new EscPosPrinterStandard(escPos);
			escPosPrinter.printImage(invoiceTyp, vrednost, endBillAndCode, invoiceTyp.getNumberOfCharacters(), escPos,
					invoiceTyp.getInvoiceResult().getInvoiceNumber(), new StringBuilder(""));
			// Must run after printImage: it cuts the paper and closes the stream, so nothing can
			// be sent to this EscPos afterwards.
			endOfFiscalBill1(escPos, escPosPrinter);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	private void endOfFiscalBill1(EscPos escPos, EscPosPrinterStandard escPosPrinter) throws IOException {
		// Five blank lines are fed before the full cut.
		escPosPrinter.printBlankLines(5);
		escPos.cut(EscPos.CutMode.FULL);

		escPos.close();
	}

	private void footer(PrintInvoice invoice, StringBuilder stringBuilder) {
		String prfvreme;
		String pfrDate = NPrintUtil.textDatefromISO8601(invoice.getInvoiceResult().getSdcDateTime());
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow());
		prfvreme = textWithSpaceBetween("PFR vreme:", pfrDate, invoice.getNumOfCharacters());
		// A line longer than width-1 is split at width-1, and the rest goes on a second line. For
		// example, with a width of 32 and a 40-character line, it prints 31 characters and then 9.
		stringBuilder
				.append(prfvreme.length() <= invoice.getNumOfCharacters().intValue() - 1 ? prfvreme
						: prfvreme.substring(0, invoice.getNumOfCharacters().intValue() - 1) + "\n")
				.append(prfvreme.length() > invoice.getNumOfCharacters().intValue() - 1
						? prfvreme.substring(invoice.getNumOfCharacters().intValue() - 1, prfvreme.length())
						: "");
		// The line break here is added only when the text reaches width-1 characters. Shorter text
		// gets no break of its own.
		if (prfvreme.length() >= invoice.getNumOfCharacters().intValue() - 1) {
			stringBuilder.append(newRow());

		}

		String prfNumber = textWithSpaceBetween("PFR broj računa:", invoice.getInvoiceResult().getInvoiceNumber(),
				invoice.getNumOfCharacters());
		stringBuilder
				.append(prfNumber.length() <= invoice.getNumOfCharacters().intValue() - 1 ? prfNumber
						: prfNumber.substring(0, invoice.getNumOfCharacters().intValue() - 1) + "\n")
				.append(prfNumber.length() > invoice.getNumOfCharacters().intValue() - 1
						? prfNumber.substring(invoice.getNumOfCharacters().intValue() - 1, prfNumber.length())
						: "");
		if (prfNumber.length() >= invoice.getNumOfCharacters().intValue() - 1)
			stringBuilder.append(newRow());
		String label = " Brojač računa:";
		stringBuilder
				.append(textWithSpaceBetween(label.trim(), invoice.getInvoiceResult().getInvoiceCounter(),
						invoice.getNumOfCharacters().intValue()))
				.append(newRow());
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow())
				.append(newRow());
	}

	/*
	 * TAX RATE HEADER
	 */
	private void taxRates(PrintInvoice invoice, StringBuilder stringBuilder) {
		String rate = "";
		String rateAmount = "";
		// The running total starts from a BigDecimal with scale 1. With no tax items it prints as
		// "0.0". Adding amounts of scale 2 gives a total of scale 2, for example 0.0 + 12.50 =
		// 12.50.
		BigDecimal totalRateAmount = BigDecimal.valueOf(0.0);
		stringBuilder.append(makeLineWithChar('=', invoice.getNumOfCharacters().intValue())).append(newRow());
		// Widths of 30 or less use tighter column labels so both halves fit on one row.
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
		for (InvoiceResultTaxItem r : rates) {
			rate = String.valueOf(r.getRate());
			rateAmount = String.valueOf(r.getAmount());
			totalRateAmount = totalRateAmount.add(r.getAmount());
			String vr = null;
			vr = textWithSpaceBetween(
					taxMarkNameLineImage(r.getLabel(), r.getCategoryName(), invoice.getNumOfCharacters()),
					taxRateVatLineImage(rate, rateAmount, invoice.getNumOfCharacters()), invoice.getNumOfCharacters());
			stringBuilder.append(vr);
			i++;
			// A break goes between rows but not after the last one. The newRow after the loop ends
			// the last row.
			if (rates.size() == i)
				continue;
			stringBuilder.append(newRow());

		}
		stringBuilder.append(newRow()).append(makeLineWithChar('-', invoice.getNumOfCharacters().intValue()))
				.append(newRow());
		stringBuilder
				.append(textWithSpaceBetween("Ukupan iznos poreza:", String.valueOf(totalRateAmount),
						invoice.getNumOfCharacters().intValue()))
				.append(newRow());

	}

	private void notFiscal1(PrintInvoice invoiceType, StringBuilder sb) {
		sb.append(makeLineWithChar('=', invoiceType.getNumOfCharacters().intValue()) + "\n");

		// A footer shorter than the width is kept as it is. A longer one, or one of the full width,
		// is cut at width-1, and the rest goes on a new line before both are centred.
		String vrednost = invoiceType.getInvoiceFooter().length() < invoiceType.getNumOfCharacters().intValue()
				? invoiceType.getInvoiceFooter()
				: invoiceType.getInvoiceFooter().substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
		if (invoiceType.getInvoiceFooter().length() >= invoiceType.getNumOfCharacters().intValue())
			vrednost = vrednost + "\n" + invoiceType.getInvoiceFooter().substring(
					invoiceType.getNumOfCharacters().intValue() - 1, invoiceType.getInvoiceFooter().length());

		sb.append(contentInTheMiddle(vrednost, invoiceType.getNumOfCharacters().intValue()) + "\n");
	}

	private boolean isInvoiceTypeProforma(PrintInvoice invoiceType) {
		// getValue() code 1 counts as proforma here, 2 as copy and 3 as training. Only these three
		// codes trigger the non-fiscal banner.
		return (1 == invoiceType.getInvoiceType().getValue());
	}

	private boolean isInvoiceTypeTraining(PrintInvoice invoiceType) {
		return (3 == invoiceType.getInvoiceType().getValue());
	}

	private boolean isInvoiceTypeCopy(PrintInvoice invoiceType) {
		return (2 == invoiceType.getInvoiceType().getValue());
	}

	/*
	 * FISCAL ITEMS
	 */
	private void fiscalBillItems(PrintInvoice invoiceType, StringBuilder stringBuilder) {
		// The header, items and totals must stay in this order. The item lines end without a
		// break, and the totals block begins with one.
		insertFiscalItemsHeader1(invoiceType, stringBuilder);
		insertFiscalItems1(stringBuilder, invoiceType);
		insertFiscalItemsTotal1(invoiceType, stringBuilder);

	}

	private void insertFiscalItemsTotal1(PrintInvoice invoiceType, StringBuilder stringBuilder) {
		// This total is printed as the BigDecimal's own string, while payment amounts are
		// formatted to two decimals.
		String total = String.valueOf(invoiceType.getInvoiceResult().getTotalAmount());
		stringBuilder.append("\n" + makeLineWithChar('-', invoiceType.getNumOfCharacters().intValue()) + "\n");
		stringBuilder.append(textWithSpaceBetween("Ukupan iznos:", total, invoiceType.getNumOfCharacters().intValue())
				+ "\n");
		// Copies list the payments but print no change line.
		if (isInvoiceTypeCopy(invoiceType)) {
			insertCopyPayments1(invoiceType, stringBuilder);
		} else {
			insertPayments1(invoiceType, stringBuilder);
		}
	}

	private void insertPayments1(PrintInvoice invoiceType, StringBuilder stringBuilder) {
		String methodName = "";
		String methodAmount = "";
		double paid = 0.0D;
		double moneyRefund = 0.0D;

		for (InvoicePayment set : invoiceType.getInvoiceResult().getInvoicePayments()) {
			methodName = methodName(set.getPaymentType().name());
			methodAmount = formatOnTwo(set.getAmount().doubleValue());

			// Payments are summed as doubles, not BigDecimal, so the change line carries double
			// rounding.
			paid += set.getAmount().doubleValue();
			stringBuilder
					.append(textWithSpaceBetween(methodName, methodAmount, invoiceType.getNumOfCharacters().intValue())
							+ "\n");
		}
		// The change is the amount paid minus the total. For example, 1000 - 850.50 = 149.50. If
		// less was paid, the result is negative.
		moneyRefund = paid - invoiceType.getInvoiceResult().getTotalAmount().doubleValue();
		stringBuilder.append(textWithSpaceBetween("Povraćaj:", formatOnTwo(moneyRefund),
				invoiceType.getNumOfCharacters().intValue()) + "\n");
	}

	private void insertCopyPayments1(PrintInvoice invoice, StringBuilder stringBuilder) {
		String methodName = "";
		String methodAmount = "";
		for (InvoicePayment payment : invoice.getInvoiceResult().getInvoicePayments()) {
			methodName = methodName(payment.getPaymentType().name());
			methodAmount = formatOnTwo(payment.getAmount().doubleValue());
			stringBuilder
					.append(textWithSpaceBetween(methodName, methodAmount, invoice.getNumOfCharacters().intValue())
							+ "\n");
		}
	}

	private void insertFiscalItems1(StringBuilder stringBuilder, PrintInvoice invoiceType) {
		String vatCode = "";
		String productName = "";
		String unitName = "";
		String price = "";
		String quantity = "";
		String value = "";

		int i = 0;
		for (InvoiceReusultItem item : invoiceType.getInvoiceResult().getResultItems()) {
			vatCode = item.getVatCode();
			productName = item.getProductName();
			unitName = item.getUnitName();
			quantity = formatOnThree(item.getQuantity());
			price = formatOnTwo(item.getPrice());

			value = formatOnTwo(item.getValue());

			// The item line is shown as name(vatCode)/unit and is wrapped at width-1 like the
			// header fields. It always ends with a break, so the price line starts on a new row.
			String productCombination = productName + "(" + vatCode + ")/" + unitName;
			String productNameTemp = productCombination.length() <= invoiceType.getNumOfCharacters().intValue() - 1
					? productCombination
					: productCombination.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			productNameTemp = productNameTemp + "\n";
			productNameTemp += productCombination.length() > invoiceType.getNumOfCharacters().intValue() - 1
					? productCombination.substring(invoiceType.getNumOfCharacters().intValue() - 1,
							productCombination.length()) + "\n"
					: "";
			stringBuilder.append(productNameTemp);
			// Proforma items still show the price and quantity, but the line value is printed as
			// "0.0".
			if (isInvoiceTypeProforma(invoiceType)) {
				value = "0.0";
			}
			stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value),
					invoiceType.getNumOfCharacters().intValue()));

			i++;
			// The last item gets no trailing break, because insertFiscalItemsTotal1 starts with
			// one.
			if (invoiceType.getInvoiceResult().getResultItems().size() == i) {
				continue;
			}
			stringBuilder.append("\n");
		}

	}

	private void insertFiscalItemsHeader1(PrintInvoice invoiceType, StringBuilder stringBuilder) {
		stringBuilder.append(textInTheMiddleWithSigns(" " + invoiceType.getHeadLine() + " ", '-',
				invoiceType.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(contentInTheMiddle("Artikli", invoiceType.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(makeLineWithChar('=', invoiceType.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
		stringBuilder.append(textWithSpaceBetween("Naziv   Cena", " Kol.     Ukupno",
				invoiceType.getNumOfCharacters().intValue()));
		stringBuilder.append("\n");
	}

	/*
	 * HEADER
	 */
	private StringBuilder header(PrintInvoice invoiceType) {
		StringBuilder sb = new StringBuilder();
		sb.append(textInTheMiddleWithSigns(invoiceType.getInvoiceHeader() + " ", '=',
				invoiceType.getNumOfCharacters().intValue()));
		sb.append(newRow());
		// The TIN line is left out entirely when the TIN is null.
		if (invoiceType.getInvoiceResult().getTin() != null) {
			sb.append(contentInTheMiddle(invoiceType.getInvoiceResult().getTin(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());

		}
		String businessName = contentInTheMiddle(invoiceType.getInvoiceResult().getBusinessName(),
				invoiceType.getNumOfCharacters());
		// This is the ratio of the text length to the width. Up to 2 it is split once at width-1.
		// Above 2 it is cut into full-width chunks by shareitString.
		double length = isLength(businessName, invoiceType.getNumOfCharacters());
		if (length <= 2) {

			String businessNameTemp = businessName.length() <= invoiceType.getNumOfCharacters().intValue() - 1
					? businessName
					: businessName.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			businessNameTemp = businessNameTemp + "\n";
			businessNameTemp += businessName.length() > invoiceType.getNumOfCharacters().intValue() - 1
					? businessName.substring(invoiceType.getNumOfCharacters().intValue() - 1, businessName.length())
							+ "\n"
					: "";
			sb.append(businessNameTemp);
		} else {
			shareitString(sb, businessName, length, invoiceType.getNumOfCharacters());
		}

		String locationName = contentInTheMiddle(invoiceType.getInvoiceResult().getLocationName(),
				invoiceType.getNumOfCharacters());
		length = isLength(locationName, invoiceType.getNumOfCharacters());
		if (length <= 2) {

			String locationNameTemp = locationName.length() <= invoiceType.getNumOfCharacters().intValue() - 1
					? locationName
					: locationName.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			locationNameTemp = locationNameTemp + "\n";
			locationNameTemp += locationName.length() > invoiceType.getNumOfCharacters().intValue() - 1
					? locationName.substring(invoiceType.getNumOfCharacters().intValue() - 1, locationName.length())
							+ "\n"
					: "";
			sb.append(locationNameTemp);
		} else
			shareitString(sb, locationName, length, invoiceType.getNumOfCharacters());
		String address = contentInTheMiddle(invoiceType.getInvoiceResult().getAddress(),
				invoiceType.getNumOfCharacters());
		length = isLength(address, invoiceType.getNumOfCharacters());
		if (length <= 2) {

			String addressTemp = address.length() <= invoiceType.getNumOfCharacters().intValue() - 1 ? address
					: address.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			addressTemp = addressTemp + "\n";
			addressTemp += address.length() > invoiceType.getNumOfCharacters().intValue() - 1
					? address.substring(invoiceType.getNumOfCharacters().intValue() - 1, address.length()) + "\n"
					: "";
			sb.append(addressTemp);
		} else
			shareitString(sb, address, length, invoiceType.getNumOfCharacters());
		String district = contentInTheMiddle(invoiceType.getInvoiceResult().getDistrict(),
				invoiceType.getNumOfCharacters());
		// The district is split at the full width, not width-1 like the fields above.
		sb.append(district.length() <= invoiceType.getNumOfCharacters().intValue() ? district
				: district.substring(0, invoiceType.getNumOfCharacters().intValue()) + "\n")
				.append(district.length() > invoiceType.getNumOfCharacters().intValue()
						? district.substring(invoiceType.getNumberOfCharacters().intValue(), district.length())
						: "");
		sb.append(newRow());
		sb.append(makeLineWithString("-", invoiceType.getNumOfCharacters().intValue()));
		sb.append(newRow());
		sb.append(textWithSpaceBetween("Kasir:", invoiceType.getUserId(),
				invoiceType.getNumOfCharacters().intValue()));
		sb.append(newRow());
		if (invoiceType.getBayerId() != null) {
			sb.append(textWithSpaceBetween("Id kupca:", invoiceType.getBayerId(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		if (invoiceType.getBayerConstId() != null) {
			sb.append(textWithSpaceBetween("Opciono polje kupca:", invoiceType.getBayerConstId(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		sb.append(textWithSpaceBetween("Esir broj:", invoiceType.getEsirInvoiceNumber(),
				invoiceType.getNumOfCharacters().intValue()) + "\n");
		if (invoiceType.getInvoiceResult().getSdcDateTime() != null) {
			sb.append(textWithSpaceBetween("Esir vreme:", invoiceType.getInvoiceResult().getSdcDateTime(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}

		// A copy prints its reference lines in its own block below.
		if (invoiceType.getRefDateAndTime() != null && !isInvoiceTypeCopy(invoiceType)) {
			sb.append(textWithSpaceBetween("Ref. vreme:", invoiceType.getRefDateAndTime(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());
			sb.append(textWithSpaceBetween("Ref. broj:", invoiceType.getRefNumber(),
					invoiceType.getNumOfCharacters().intValue()));
			sb.append(newRow());
		}
		// For copies, the reference time is reformatted from its SQL form. The reference number
		// and time are each wrapped at width-1, with an extra empty row after any wrapped part.
		if (isInvoiceTypeCopy(invoiceType)) {
			String referentDocumentDT = NPrintUtil.textDatefromSQL(invoiceType.getRefDateAndTime());
			System.out.println("Referentno vreme ");
			String refbroj = textWithSpaceBetween("Ref. broj:", invoiceType.getRefNumber(),
					invoiceType.getNumOfCharacters());
			String refBroj1 = refbroj.length() <= invoiceType.getNumOfCharacters().intValue() - 1 ? refbroj
					: refbroj.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			refBroj1 = refBroj1 + "\n";
			sb.append(refBroj1);
			if (refbroj.length() > invoiceType.getNumOfCharacters().intValue() - 1) {
				refBroj1 = refbroj.length() > invoiceType.getNumOfCharacters().intValue() - 1
						? refbroj.substring(invoiceType.getNumOfCharacters().intValue() - 1, refbroj.length()) + "\n"
						: "";
				sb.append(refBroj1);
				sb.append(newRow());
			}
			String refVreme = textWithSpaceBetween("Ref. vreme:", referentDocumentDT, invoiceType.getNumOfCharacters());
			String refVreme1 = refVreme.length() <= invoiceType.getNumOfCharacters().intValue() - 1 ? refVreme
					: refVreme.substring(0, invoiceType.getNumOfCharacters().intValue() - 1);
			refVreme1 = refVreme1 + "\n";
			sb.append(refVreme1);
			if (refVreme.length() > invoiceType.getNumOfCharacters().intValue() - 1) {
				refVreme1 = refVreme.length() > invoiceType.getNumOfCharacters().intValue() - 1
						? refVreme.substring(invoiceType.getNumOfCharacters().intValue() - 1, refVreme.length()) + "\n"
						: "";
				sb.append(refVreme1);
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
		// The customer block is laid out five characters narrower than the receipt.
		int num = invoice.getNumOfCharacters().intValue() - 5;

		stringBuilder.append(newRow()).append(contentInTheMiddle("NEFISKALNA ŠTAMPA", num)).append(newRow())
				.append(newRow());
		stringBuilder.append("Podaci kupca:").append(newRow());
		stringBuilder.append(makeLineWithChar('=', num));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Naziv:", person.getName(), num));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Adresa:", person.getAddress(), num));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("PIB:", person.getPIB(), num));
		stringBuilder.append(newRow());
		stringBuilder.append(textWithSpaceBetween("Matični:", person.getMB(), num));
		stringBuilder.append(newRow());
		stringBuilder.append(makeLineWithChar('=', num)).append(newRow());

		return stringBuilder.toString();
	}

	/**
	 * This division is in double. A null name throws NullPointerException, and a width of 0 gives
	 * Infinity or NaN instead of an exception.
	 */
	private double isLength(String name, int numOfCharacters) {
		double a;
		a = name.length();
		return a / numOfCharacters;
	}

	/**
	 * This appends the text in width-sized lines, and each line ends with a break. The loop runs
	 * ceil(a) times. For example, 80 characters at width 32 (a = 2.5) become [0,32), [32,64) and
	 * [64,80).
	 */
	private static void shareitString(StringBuilder stringBuilder, String locationName, double a,
			int numberOfCharachter) {
		int temp = 0;
		int tempnumberOfCharachter = numberOfCharachter;
		for (double i = 0.0; i < a; i += 1.0) {
			// This clamps the end of the last chunk to the text length so substring stays in
			// range.
			if (tempnumberOfCharachter > locationName.length()) {
				tempnumberOfCharachter = locationName.length();

			}
			String locationNameTemp = locationName.substring(temp, tempnumberOfCharachter);

			temp += numberOfCharachter;
			tempnumberOfCharachter += numberOfCharachter;

			stringBuilder.append(locationNameTemp);
			stringBuilder.append("\n");
		}
	}

}
