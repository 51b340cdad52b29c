/*
 * Prints signed invoices as 40-column receipts and checks their text. receipt signs the request
 * with group 2, splits the printout on CRLF and requires every line to be exactly 40 characters.
 * The single checks can therefore compare whole padded lines.
 */
package com.garlator.sdccore.utils;

import static com.garlator.sdccore.utils.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaxReceiptUtilTest {

	/**
	 * The time has no fraction. The PFR time line is printed in the system default zone, so the
	 * expected text is formatted the same way.
	 */
	private static final ZonedDateTime SDC_TIME = ZonedDateTime.parse("2024-03-01T10:15:30+01:00");
	private static final String ITEMS = "'items':["
			+ "{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':120,'totalAmount':120.00},"
			+ "{'name':'Pivo','labels':['P','T','Ђ'],'quantity':4,'unitPrice':27,'totalAmount':108.00}]";

	/**
	 * The type counter and total counter appear together in the counter line ("12/40"), and the
	 * total counter also ends the invoice number.
	 */
	private static List<String> receipt(String json, int typeCounter, int totalCounter) throws Exception {
		String receipt = TaxReceiptUtil.createReceiptPrintout(sign(request(json), group(2), SDC_TIME, typeCounter, totalCounter), 40);
		// split drops the trailing empty string after the final CRLF, so the last list element is
		// the last printed line.
		assertTrue(receipt.endsWith("\r\n"));
		List<String> lines = List.of(receipt.split("\r\n"));
		lines.forEach(line -> assertEquals(40, line.length(), line));
		return lines;
	}

	@Test
	void normalSaleReceipt() throws Exception {
		List<String> lines = receipt("{'invoiceType':'Normal','transactionType':'Sale','cashier':'Ana',"
				+ "'payment':[{'amount':200.00,'paymentType':'Cash'},{'amount':28.00,'paymentType':2}]," + ITEMS + "}", 12, 40);

		assertEquals("============ FISKALNI RAČUN ============", lines.get(0));
		assertEquals("               100200300                ", lines.get(1));
		assertEquals("=========KRAJ FISKALNOG RAČUNA==========", lines.get(lines.size() - 1));
		// A normal sale carries no "NIJE" marking anywhere on the receipt.
		assertFalse(String.join("\n", lines).contains("NIJE"));
		for (String line : new String[] {
				"Kasir:                               Ana",
				"------------ PROMET PRODAJA ------------",
				"Naziv    Cena       Kol.          Ukupno",
				"Pivo (P,T,Ђ)                            ",
				"        27,00          4          108,00",
				"Ukupan iznos:                     228,00",
				"Gotovina:                         200,00",
				"Platna kartica:                    28,00",
				// label | name | rate (% or $ per quantity) | tax
				"Oznaka       Ime   Stopa           Porez",
				"Ђ            VAT  20,00%           36,67",
				"P            PBL   0,50$            2,00",
				"Ukupan iznos poreza:               44,67",
				"PFR vreme:" + String.format("%30s", SDC_TIME.withZoneSameInstant(ZoneId.systemDefault())
						.format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"))),
				"PFR broj računa:    AB12CD34-AB12CD34-40",
				"Brojač računa:                   12/40PP"}) {
			// Each expected line must appear somewhere in the receipt. Their order is not checked.
			assertTrue(lines.contains(line), line);
		}
	}

	@Test
	void copyOfRefundIsMarkedNotFiscalAndShowsNegativeItems() throws Exception {
		List<String> lines = receipt("{'invoiceType':'Copy','transactionType':'Refund',"
				+ "'referentDocumentNumber':'AB12CD34-AB12CD34-40','referentDocumentDT':'2024-03-01T10:15:30',"
				+ "'payment':[{'amount':228.00,'paymentType':'Cash'}]," + ITEMS + "}", 1, 41);

		// The copy is marked in the top border, in the bottom border and in a centred line, and it
		// has no "KRAJ" footer.
		assertEquals("======= OVO NIJE FISKALNI RAČUN ========", lines.get(0));
		assertEquals("========OVO NIJE FISKALNI RAČUN=========", lines.get(lines.size() - 1));
		assertTrue(lines.contains("        OVO NIJE FISKALNI RAČUN         "));
		assertFalse(String.join("\n", lines).contains("KRAJ"));
		// Refunded items show negative totals, while the refund total prints as positive 228,00.
		for (String line : new String[] {
				"Ref. broj:          AB12CD34-AB12CD34-40",
				"Ref. vreme:         01.03.2024. 10:15:30",
				"---------- KOPIJA REFUNDACIJA ----------",
				"       120,00          1         -120,00",
				"Ukupna refundacija:               228,00",
				"Brojač računa:                    1/41KR"}) {
			assertTrue(lines.contains(line), line);
		}
	}
}
