/*
 * Tests invoice-request validation in three stages: header checks via validateInvoiceRequest with
 * the fixture UID, item and tax-rate checks via validateInvoiceRequestItemsAndTaxRates with a
 * fixture tax rate group, and a check of the invoice that TaxUtil.calculateInvoice computes.
 * Requests are single-quoted JSON built from the fragments below and parsed by the fixture's
 * request(). Every assertion compares the complete error map, so one error too many or too few
 * fails the test.
 */
package com.garlator.sdccore.utils;

import static com.garlator.sdccore.utils.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garlator.sdccore.api.model.ModelError;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Each request is checked for its whole modelState: property path -> error codes. */
class ValidationUtilTest {

	/**
	 * SALE and CASH end in a comma and ITEM does not, so ITEM goes last inside the braces, or is
	 * followed by a fragment that starts with a comma, as in textFieldsAndOptions.
	 */
	private static final String SALE = "'invoiceType':'Normal','transactionType':'Sale',";
	private static final String CASH = "'payment':[{'amount':120.00,'paymentType':'Cash'}],";
	/**
	 * The item is self-consistent: 1 × 120 = 120.00, which also equals the single cash payment in
	 * CASH.
	 */
	private static final String ITEM = "'items':[{'name':'Hleb','labels':['Ђ'],'quantity':1,'unitPrice':120,'totalAmount':120.00}]";

	/**
	 * Flattens modelState into property path -> comma-joined codes. If a path appears in two
	 * entries, merge appends the codes, e.g. [2800] then [2805] give "2800,2805". A null
	 * modelState gives an empty map, so a passing request equals Map.of().
	 */
	private static Map<String, String> errors(ModelError modelError) {
		Map<String, String> errors = new TreeMap<>();
		if (modelError.getModelState() != null) {
			modelError.getModelState().forEach(e -> errors.merge(e.getProperty(), String.join(",", e.getErrors()), (a, b) -> a + "," + b));
		}
		return errors;
	}

	private static Map<String, String> header(String json) throws Exception {
		return errors(ValidationUtil.validateInvoiceRequest(request(json), UID));
	}

	private static Map<String, String> items(String json) throws Exception {
		return errors(ValidationUtil.validateInvoiceRequestItemsAndTaxRates(request(json), group(2)));
	}

	@Test
	void typesAndPayments() throws Exception {
		// The valid baseline; each later case changes one part of it.
		assertEquals(Map.of(), header("{" + SALE + CASH + ITEM + "}"));
		assertEquals(Map.of("payment", "2800"), header("{" + SALE + ITEM + "}"));
		// The first payment (amount 0, Cash) raises nothing, so only index 1 is reported. A
		// numeric transactionType is rejected just like an unknown name.
		assertEquals(Map.of("invoiceType", "2805", "transactionType", "2805", "payment[1].paymentType", "2805", "payment[1].amount", "2804"),
				header("{'invoiceType':'Bill','transactionType':7,'payment':[{'amount':0,'paymentType':'Cash'},"
						+ "{'amount':-1.00,'paymentType':'Bitcoin'}]," + ITEM + "}"));
	}

	@Test
	void referentDocument() throws Exception {
		assertEquals(Map.of("referentDocumentNumber", "2800", "referentDocumentDT", "2800"),
				header("{'invoiceType':'Normal','transactionType':'Refund'," + CASH + ITEM + "}"));
		// A Copy also needs referent fields. A number with nothing after its last dash and a date
		// without a time and offset are each rejected, with different codes.
		assertEquals(Map.of("referentDocumentNumber", "2806", "referentDocumentDT", "2805"),
				header("{'invoiceType':'Copy','transactionType':'Sale','referentDocumentNumber':'AB12CD34-AB12CD34-',"
						+ "'referentDocumentDT':'01.03.2024'," + CASH + ITEM + "}"));
		// An ISO-8601 date with an offset and a number with a trailing counter pass for Copy and
		// Refund.
		assertEquals(Map.of(), header("{'invoiceType':'Copy','transactionType':'Refund','referentDocumentNumber':'AB12CD34-AB12CD34-17',"
				+ "'referentDocumentDT':'2024-03-01T10:15:30+01:00'," + CASH + ITEM + "}"));
		// no tax rate group was in force at the referent date
		assertEquals(Map.of("referentDocumentDT", "2804"),
				errors(ValidationUtil.validateInvoiceRequestItemsAndTaxRates(request("{" + ITEM + "}"), null)));
	}

	@Test
	void textFieldsAndOptions() throws Exception {
		// Each value is one character longer than the length checked: 21, 51, 51 and 61.
		// buyerCostCenterId gets a different code from the others.
		String x21 = "x".repeat(21), x51 = "x".repeat(51);
		assertEquals(Map.of("buyerId", "2803", "cashier", "2803", "buyerCostCenterId", "2801", "invoiceNumber", "2803",
				"dateAndTimeOfIssue", "2805", "options.omitQRCodeGen", "2805", "options.omitTextualRepresentation", "2805"),
				header("{" + SALE + CASH + ITEM + ",'buyerId':'" + x21 + "','cashier':'" + x51 + "','buyerCostCenterId':'" + x51
						+ "','invoiceNumber':'" + "x".repeat(61) + "','dateAndTimeOfIssue':'yesterday',"
						+ "'options':{'omitQRCodeGen':'2','omitTextualRepresentation':'yes'}}"));
		// a cost center needs a buyer; an empty buyer id stops the checks after it (invoiceNumber '' passes)
		assertEquals(Map.of("buyerId", "2800"), header("{" + SALE + CASH + ITEM + ",'buyerCostCenterId':'77'}"));
		assertEquals(Map.of("buyerId", "2805"), header("{" + SALE + CASH + ITEM + ",'buyerId':'','invoiceNumber':''}"));
	}

	@Test
	void itemFields() throws Exception {
		// An empty list is reported on "items" itself, not per element.
		assertEquals(Map.of("items", "2800"), items("{'items':[]}"));
		// There are 13 entries and Map.of takes at most ten pairs, so Map.ofEntries is used. Item
		// 2 passes: 1.5 × 99.99 = 149.985, given as 149.99, and a string unitPrice and a 14-digit
		// gtin are accepted. Item 1's labels fail one by one, with 'X' and the two-letter 'ЂЕ'
		// getting different codes.
		assertEquals(new TreeMap<>(Map.ofEntries(
				Map.entry("items[0].name", "2800"), Map.entry("items[0].unitPrice", "2805"), Map.entry("items[0].quantity", "2805"),
				Map.entry("items[0].totalAmount", "2800"), Map.entry("items[0].labels", "2800"),
				Map.entry("items[1].unitPrice", "2804"), Map.entry("items[1].quantity", "2804"), Map.entry("items[1].totalAmount", "2804"),
				Map.entry("items[1].labels[0]", "2310"), Map.entry("items[1].labels[1]", "2805"), Map.entry("items[1].gtin", "2803"),
				Map.entry("items[3].unitPrice", "2800"), Map.entry("items[3].totalAmount", "2804"))),
				items("{'items':["
						+ "{'name':' ','labels':[],'unitPrice':'12,50','quantity':'two'},"
						+ "{'name':'Hleb','labels':['X','ЂЕ'],'unitPrice':1.555,'quantity':0,'totalAmount':-1,'gtin':''},"
						+ "{'name':'Mleko','labels':['Ђ','Е'],'unitPrice':'99.99','quantity':1.5,'totalAmount':149.99,'gtin':'86000000000012'},"
						+ "{'name':'Zlato','labels':['Ђ'],'quantity':1,'totalAmount':7205759403792.80}]}"));
	}

	@Test
	void invoiceTotalLimit() throws Exception {
		// each item is within its own bound, their sum is not
		String item = "{'name':'A','labels':['Ђ'],'unitPrice':999999999999.99,'quantity':5,'totalAmount':4999999999999.95}";
		// Each item totals 999999999999.99 × 5 = 4999999999999.95, so the invoice sums to
		// 9999999999999.90.
		InvoiceRequest request = request("{'items':[" + item + "," + item + "]}");
		assertEquals(Map.of(), errors(ValidationUtil.validateInvoiceRequestItemsAndTaxRates(request, group(2))));
		// The item stage passes, so the limit is only enforced once the total has been calculated.
		assertEquals(Map.of("invoice.totalAmount", "2804"), errors(ValidationUtil.validateCalculatedInvoice(TaxUtil.calculateInvoice(request, group(2)))));
	}
}
