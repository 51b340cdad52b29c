/*
 * Checks the byte layout that ApduUtil builds for the card's sign-invoice command, and its reading
 * of the card's API version. Requests come from POS JSON through InvoiceFixture and are calculated
 * with tax group 2, so the amounts in the bytes follow TaxUtil's results.
 */
package com.garlator.sdccore.utils;

import static com.garlator.sdccore.utils.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garlator.sdccore.api.model.invoice.InvoiceRequest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApduUtilTest {

	/**
	 * The .999 fraction shows that the time field drops the milliseconds: the expected value is
	 * toEpochSecond() * 1000.
	 */
	private static final ZonedDateTime SDC_TIME = ZonedDateTime.parse("2024-03-01T10:15:30.999+01:00");

	private static byte[] apdu(String json) throws Exception {
		InvoiceRequest request = request(json);
		return ApduUtil.convertInvoiceRequestToApduBytes(request, TaxUtil.calculateInvoice(request, group(2)), TIN, SDC_TIME);
	}

	private static long amount7(ByteBuffer in) {
		byte[] amount = new byte[7];
		in.get(amount);
		// Signum 1 reads the 7 bytes as an unsigned big-endian number.
		return new BigInteger(1, amount).longValue();
	}

	private static byte[] zeroPadded(String text) {
		byte[] field = new byte[20];
		// Right-aligns the text in 20 zero bytes. This assumes ASCII text of at most 20
		// characters, since the copy is sized by text.length().
		System.arraycopy(text.getBytes(), 0, field, 20 - text.length(), text.length());
		return field;
	}

	@Test
	void signInvoiceRequestLayout() throws Exception {
		// time ms BE 8 | TIN 20 | buyer id 20 (zeros in front) | invoice type 1 | transaction type 1
		// | amount*10^4 BE 7 | category count 1 | per category: orderId 1 + tax*10^4 BE 7
		byte[] apdu = apdu("{'invoiceType':'Copy','transactionType':'Refund','buyerId':'10:123456789','items':["
				+ "{'name':'Pivo','labels':['P','T','Ђ'],'quantity':4,'unitPrice':27,'totalAmount':108.00},"
				+ "{'name':'Sok','labels':['Е'],'quantity':1,'unitPrice':110,'totalAmount':110.00}]}");
		// Fixed part 8 + 20 + 20 + 1 + 1 + 7 + 1 = 58 bytes, plus 8 per tax category: 3 categories
		// give 82.
		assertEquals(58 + 3 * 8, apdu.length);
		ByteBuffer in = ByteBuffer.wrap(apdu);
		assertEquals(SDC_TIME.toEpochSecond() * 1000, in.getLong());
		byte[] field = new byte[20];
		in.get(field);
		assertArrayEquals(zeroPadded(TIN), field);
		in.get(field);
		assertArrayEquals(zeroPadded("10:123456789"), field);
		// These asserts show Copy encoded as 2 and Refund as 1.
		assertEquals(2, in.get());
		assertEquals(1, in.get());
		// 108.00 + 110.00 = 218.00, and 218.00 * 10^4 = 2 180 000.
		assertEquals(2_180_000L, amount7(in));
		assertEquals(3, in.get());
		// PBL (3): 4 * 0.5; STT (4): 106 / 1.06 * 0.06; VAT (6): 100 * 20 / 120 + 110 * 10 / 110
		long[][] categories = {{3, 20_000}, {4, 60_000}, {6, 266_667}};
		for (long[] category : categories) {
			assertEquals(category[0], in.get());
			assertEquals(category[1], amount7(in));
		}
		assertFalse(in.hasRemaining());

		byte[] noBuyer = apdu("{'invoiceType':'Normal','transactionType':'Sale','items':["
				+ "{'name':'Sok','labels':['Е'],'quantity':1,'unitPrice':110,'totalAmount':110.00}]}");
		assertEquals(58 + 8, noBuyer.length);
		// With no buyer, offsets 28–47 are all zero. Normal Sale encodes as 0, 0. Offset 57 holds
		// the category count 1, followed by orderId 6.
		assertArrayEquals(new byte[20], Arrays.copyOfRange(noBuyer, 28, 48));
		assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(noBuyer, 48, 50));
		assertArrayEquals(new byte[] {1, 6}, Arrays.copyOfRange(noBuyer, 57, 59));
	}

	@Test
	void cardVersionPartsAreFourDecimalDigitsEach() {
		// Each part is 4 bytes, one decimal digit per byte: 0,0,1,2 gives 12, 0,0,0,3 gives 3, and
		// 0,1,0,5 gives 105.
		assertEquals("12.3.105", ApduUtil.parseApiVersion(new byte[] {0, 0, 1, 2, 0, 0, 0, 3, 0, 1, 0, 5}));
	}
}
