/*
 * Checks TaxUtil's tax calculation, its choice of tax rate group, its parsing of the card's
 * signing answer, the invoice result with its verification URL, and the QR code. Invoices are
 * built through InvoiceFixture: request for parsing, group or groups for rates, and sign for the
 * whole path from calculation to result. amounts flattens a calculated invoice into label and
 * category totals, so one map comparison checks all taxes.
 */
package com.garlator.sdccore.utils;

import static com.garlator.sdccore.utils.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.Invoice;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceResult;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;
import com.garlator.sdccore.model.invoice.SignInvoiceResponse;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TaxUtilTest {

	/**
	 * The .999 fraction lets the tests check that the result time keeps whole seconds.
	 */
	private static final ZonedDateTime SDC_TIME = ZonedDateTime.parse("2024-03-01T10:15:30.999+01:00");

	/** label -> tax amount at 4 decimals, "#" + category orderId -> amount */
	private static Map<String, String> amounts(CalculatedInvoice calculated) {
		Map<String, String> amounts = new TreeMap<>();
		// setScale(4) without a rounding mode throws ArithmeticException when an amount has more
		// than 4 decimals, so the scale itself is checked too.
		calculated.getTaxRateAmounts().forEach(a -> amounts.put(a.getTaxRate().getLabel(), a.getTaxAmount().setScale(4).toPlainString()));
		calculated.getTaxCategoryAmounts().forEach(c -> amounts.put("#" + c.getCategory().getOrderId(), c.getTaxAmount().setScale(4).toPlainString()));
		return amounts;
	}

	@Test
	void taxOnNetTakesEachRateShareOfTheGross() throws Exception {
		// tax = gross * rate / (100 + sum of the item's net rates), 4 decimals half up
		InvoiceRequest request = request("{'items':["
				+ "{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':120,'totalAmount':120.00},"  // 120*20/120 = 20
				+ "{'name':'Set','labels':['Ђ','Е'],'quantity':1,'unitPrice':130,'totalAmount':130.00}," // 130*20/130 = 20, 130*10/130 = 10
				+ "{'name':'Voda','labels':['Е'],'quantity':1,'unitPrice':10,'totalAmount':10.00},"     // 10*10/110 = 0.90909 -> 0.9091
				+ "{'name':'Vino','labels':['Ђ'],'quantity':1,'unitPrice':10,'totalAmount':10.00},"     // 10*20/120 = 1.66666 -> 1.6667
				+ "{'name':'Knjiga','labels':['А'],'quantity':1,'unitPrice':50,'totalAmount':50.00}]}");
		CalculatedInvoice calculated = TaxUtil.calculateInvoice(request, group(2));

		// 120 + 130 + 10 + 10 + 50 = 320.
		assertEquals(0, new BigDecimal("320.00").compareTo(calculated.getInvoiceAmount()));
		// Ђ = 20 + 20 + 1.6667 = 41.6667. Е = 10 + 0.9091 = 10.9091. Category #6 holds both of
		// these rates: 52.5758. А and its category #7 are 0.
		assertEquals(Map.of("Ђ", "41.6667", "Е", "10.9091", "А", "0.0000", "#6", "52.5758", "#7", "0.0000"), amounts(calculated));
		// Counts categories #6 and #7, including #7 with its zero tax.
		assertEquals(2, calculated.getNumberOfTaxCategories());
	}

	@Test
	void perQuantityAndTaxOnTotalComeOffTheGrossBeforeNetTax() throws Exception {
		InvoiceRequest request = request("{'items':["
				// P = 4 * 0.5 = 2; rest 106: T = 106 / 1.06 * 0.06 = 6; Ђ = 106 / 1.06 * 20 / 120 = 16.6667
				+ "{'name':'Pivo','labels':['P','T','Ђ'],'quantity':4,'unitPrice':27,'totalAmount':108.00},"
				// T = 116.60 / 1.06 * 0.06 = 6.6; Е = 110 * 10 / 110 = 10
				+ "{'name':'Sok','labels':['T','Е'],'quantity':1,'unitPrice':116.6,'totalAmount':116.60},"
				// T = 53 / 1.06 * 0.06 = 3
				+ "{'name':'Cigarete','labels':['T'],'quantity':2,'unitPrice':26.5,'totalAmount':53.00},"
				// P = 2 * 0.5 = 1, added to the first item's
				+ "{'name':'Pivo','labels':['P'],'quantity':2,'unitPrice':10,'totalAmount':20.00}]}");
		CalculatedInvoice calculated = TaxUtil.calculateInvoice(request, group(2));

		// 108 + 116.60 + 53 + 20 = 297.60.
		assertEquals(0, new BigDecimal("297.60").compareTo(calculated.getInvoiceAmount()));
		// P = 2 + 1 = 3. T = 6 + 6.6 + 3 = 15.6. Category #6 = 16.6667 + 10 = 26.6667.
		assertEquals(Map.of("P", "3.0000", "T", "15.6000", "Ђ", "16.6667", "Е", "10.0000",
				"#3", "3.0000", "#4", "15.6000", "#6", "26.6667"), amounts(calculated));
	}

	@Test
	void refundTakesTheGroupInForceAtTheReferentDateAndSaleTheCurrentOne() throws Exception {
		// groups returns a new list on each call, so the group added below does not reach later
		// calls.
		List<TaxRateGroup> groups = groups();
		ZoneId zone = ZoneId.systemDefault();
		// as SdcInvoicesController: referent date parsed in the system zone, then the group in force then
		assertEquals(1, TaxUtil.getTaxRateGroup(groups, DateTimeUtil.stringToZonedDateTime("2021-12-31T23:59:59+01:00", zone)).getGroupId());
		assertEquals(2, TaxUtil.getTaxRateGroup(groups, DateTimeUtil.stringToZonedDateTime("2022-01-01T00:00:00+01:00", zone)).getGroupId());
		// A time before the first group takes effect finds no group, and the result is null.
		assertNull(TaxUtil.getTaxRateGroup(groups, DateTimeUtil.stringToZonedDateTime("2017-12-31T23:00:00+01:00", zone)));
		// a group announced for tomorrow is not current yet
		groups.add(new TaxRateGroup(ZonedDateTime.now().plusDays(1), 9, groups.get(0).getTaxCategories()));
		assertEquals(2, TaxUtil.getCurrentTaxRateGroup(groups).getGroupId());

		// a refund of 118.00 under group 1 carries 18% VAT: 118 * 18 / 118 = 18
		InvoiceRequest refund = request("{'items':[{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':118,'totalAmount':118.00}]}");
		// Group 1 charges 18% VAT, so 118 gross carries 18.0000 tax.
		assertEquals("18.0000", amounts(TaxUtil.calculateInvoice(refund, group(1))).get("Ђ"));
	}

	@Test
	void cardSigningAnswerIsReadAtTheDocumentedOffsets() throws Exception {
		long millis = 1_709_284_530_999L;
		for (int dataLength : new int[] {256, 512}) {
			byte[] data = Arrays.copyOf(INTERNAL_DATA, dataLength);
			// 65 = 8 time + 20 TIN + 20 buyer id + 1 + 1 types + 7 amount + 4 + 4 counters. The
			// TIN and buyer id are right-aligned after zero bytes. Trying data lengths 256 and 512
			// checks that the signature is read as the last 256 bytes.
			ByteBuffer answer = ByteBuffer.allocate(65 + dataLength + 256).putLong(millis)
					.put(new byte[11]).put(TIN.getBytes()).put(new byte[8]).put("10:123456789".getBytes())
					.put((byte) 2).put((byte) 1).put(new byte[] {0, 0, 0, 0, 0x21, 0x43, (byte) 0xA0}) // 218.00 * 10^4 = 0x2143A0
					.putInt(7).putInt(41).put(data).put(SIGNATURE);
			SignInvoiceResponse response = TaxUtil.parseSignInvoiceCardResponse(answer.array());

			// The 999 ms in the answer are dropped: both the time and its formatted text come back
			// at whole seconds.
			assertEquals(Instant.ofEpochSecond(1_709_284_530L), response.getSdcDateTime().toInstant());
			assertEquals(Instant.ofEpochSecond(1_709_284_530L), ZonedDateTime.parse(response.getSdcDateTimeFormatted()).toInstant());
			assertEquals(TIN, response.getTin());
			assertEquals("10:123456789", response.getBuyerId());
			assertEquals(2, response.getInvoiceType());
			assertEquals(1, response.getTransactionType());
			assertEquals(0, new BigDecimal("218.00").compareTo(response.getInvoiceAmount()));
			assertEquals(7, response.getTransactionCounter());
			assertEquals(41, response.getTotalCounter());
			// The parser returns the internal data and the signature as Base64 text.
			assertArrayEquals(data, Base64.getDecoder().decode(response.getInternalData()));
			assertArrayEquals(SIGNATURE, Base64.getDecoder().decode(response.getDigitalSignature()));
		}
	}

	@Test
	void invoiceResultAndVerificationUrlCarryTheSignedInvoice() throws Exception {
		InvoiceRequest request = request("{'invoiceType':'Normal','transactionType':'Sale','buyerId':'10:123456789',"
				+ "'payment':[{'amount':228.00,'paymentType':'Cash'}],'items':["
				+ "{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':120,'totalAmount':120.00},"
				+ "{'name':'Pivo','labels':['P','T','Ђ'],'quantity':4,'unitPrice':27,'totalAmount':108.00}]}");
		InvoiceResult result = sign(request, group(2), SDC_TIME, 12, 40).getResult();

		// The counter is type counter/total counter followed by a suffix: "PP" for this normal
		// sale, "KR" for the copy refund in TaxReceiptUtilTest.
		assertEquals("12/40PP", result.getInvoiceCounter());
		// Requester uid, signer uid and total counter. Here the certificate uid fills both uid
		// parts.
		assertEquals(UID + "-" + UID + "-40", result.getInvoiceNumber());
		assertEquals(0, new BigDecimal("228.00").compareTo(result.getTotalAmount()));
		// 20 + 2 + 6 + 16.6667 = 44.6667, with 4 decimals kept.
		assertEquals(0, new BigDecimal("44.6667").compareTo(result.getTotalTaxAmount())); // 20 + 2 + 6 + 16.6667
		assertEquals(2, result.getTaxGroupRevision());
		assertEquals(SDC_TIME.toEpochSecond(), ZonedDateTime.parse(result.getSdcDateTime()).toEpochSecond());
		assertTrue(result.getVerificationUrl().startsWith(VERIFICATION_URL));

		// version 1 | requester uid 8 | signer uid 8 | total counter LE 4 | type counter LE 4 | amount*10^4 LE 8
		// | sdc time ms BE 8 | invoice type 1 | transaction type 1 | buyer id length 1 | buyer id | internal data
		// | signature 256 | MD5 of all before 16
		byte[] part = Base64.getDecoder().decode(result.getVerificationUrl().substring(VERIFICATION_URL.length()));
		// 44 fixed bytes = 1 + 8 + 8 + 4 + 4 + 8 + 8 + 1 + 1 + 1. Adding 12 buyer id + 256 data +
		// 256 signature + 16 MD5 gives 588.
		assertEquals(44 + 12 + 256 + 256 + 16, part.length);
		ByteBuffer in = ByteBuffer.wrap(part).order(ByteOrder.LITTLE_ENDIAN);
		byte[] uids = new byte[16];
		assertEquals(3, in.get());
		in.get(uids);
		assertEquals(UID + UID, new String(uids));
		assertEquals(40, in.getInt());
		assertEquals(12, in.getInt());
		assertEquals(2_280_000L, in.getLong());
		// The order is switched only for the time field. The single-byte fields after it read the
		// same in either order.
		assertEquals(SDC_TIME.toEpochSecond() * 1000, in.order(ByteOrder.BIG_ENDIAN).getLong());
		assertEquals(0, in.get());
		assertEquals(0, in.get());
		byte[] buyerId = new byte[in.get()];
		in.get(buyerId);
		assertEquals("10:123456789", new String(buyerId));
		// The buyer id has just been read, so the position is the start of the internal data, and
		// the signature follows 256 bytes later.
		assertArrayEquals(INTERNAL_DATA, Arrays.copyOfRange(part, in.position(), in.position() + 256));
		assertArrayEquals(SIGNATURE, Arrays.copyOfRange(part, in.position() + 256, in.position() + 512));
		// The last 16 bytes must equal the MD5 of all the bytes before them.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(part, part.length - 16)),
				Arrays.copyOfRange(part, part.length - 16, part.length));
	}

	@Test
	void qrCodeEncodesTheVerificationUrlUnlessOmitted() throws Exception {
		String items = "'items':[{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':120,'totalAmount':120.00}]";
		// invoiceType and transactionType are given as numbers here. Both parse the same way as
		// their names do.
		Invoice invoice = sign(request("{'invoiceType':0,'transactionType':0," + items + "}"), group(2), SDC_TIME, 1, 1);
		TaxUtil.addQRCodeToResultIfNeeded(invoice);
		// The QR code is a Base64 GIF. It is read with ImageIO and decoded with ZXing back to the
		// URL text.
		byte[] gif = Base64.getDecoder().decode(invoice.getResult().getVerificationQRCode());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(gif)))));
		assertEquals(invoice.getResult().getVerificationUrl(), new MultiFormatReader().decode(bitmap).getText());

		// With omitQRCodeGen set to '1', addQRCodeToResultIfNeeded leaves the QR code null.
		Invoice omitted = sign(request("{'invoiceType':0,'transactionType':0,'options':{'omitQRCodeGen':'1'}," + items + "}"), group(2), SDC_TIME, 2, 2);
		TaxUtil.addQRCodeToResultIfNeeded(omitted);
		assertNull(omitted.getResult().getVerificationQRCode());
	}
}
