/*
 * Builds test inputs the way the running program receives them, and runs the signing steps without
 * a card. request parses POS JSON with the local API's mapper. groups reads tax rate groups from a
 * JSON file with the program's Gson. sign calculates the invoice, builds the command bytes, forms
 * a card answer from the first 57 bytes of those bytes, and turns the answer into an invoice
 * result. sign sets the certificate and verification URL in AppState only for that call and
 * restores the earlier values afterwards.
 */
package com.garlator.sdccore.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.LocalApiServer;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.Invoice;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.model.TaxCardCertificateSubject;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Inputs as the program gets them: POS JSON read by the local API's ObjectMapper, the TaxCore
 * stand-in's tax rate groups read with the program's Gson, a card answer echoing the request header.
 */
final class InvoiceFixture {

	static final String UID = "AB12CD34";
	static final String TIN = "100200300";
	static final String VERIFICATION_URL = "https://localhost:8443/v/?vl=";
	/**
	 * Internal data counts up from 0 to 255 and the signature counts down from 255 to 0. A parser
	 * reading at a wrong offset therefore yields mismatched bytes.
	 */
	static final byte[] INTERNAL_DATA = new byte[256];
	static final byte[] SIGNATURE = new byte[256];
	static {
		for (int i = 0; i < 256; i++) {
			INTERNAL_DATA[i] = (byte) i;
			SIGNATURE[i] = (byte) (255 - i);
		}
	}

	/**
	 * The resolver used by the local API supplies the mapper, so the parsing settings match those
	 * for real requests.
	 */
	private static final ObjectMapper MAPPER = new LocalApiServer.ObjectMapperResolver().getContext(InvoiceRequest.class);

	private InvoiceFixture() {
	}

	/** POS JSON written with ' for ". */
	static InvoiceRequest request(String json) throws Exception {
		// Every single quote becomes a double quote, so a name containing ' cannot be written in
		// this form.
		return MAPPER.readValue(json.replace('\'', '"'), InvoiceRequest.class);
	}

	static List<TaxRateGroup> groups() throws Exception {
		// The file is read and parsed on each call, so each call returns a new list that a caller
		// may change without affecting later calls.
		String data = Files.readString(StubEnvironment.ROOT.resolve("stubs/taxcore-data.json"));
		return JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(
				JsonParser.parseString(data).getAsJsonObject().get("taxRateGroups"), new TypeToken<List<TaxRateGroup>>() {}.getType());
	}

	/** Group 1 (from 2018: VAT 18/8, STT 5, PBL 0.4) or 2 (from 2022: VAT 20/10, STT 6, PBL 0.5). */
	static TaxRateGroup group(int groupId) throws Exception {
		// orElseThrow throws NoSuchElementException when no group has this id.
		return groups().stream().filter(g -> g.getGroupId() == groupId).findFirst().orElseThrow();
	}

	/** The steps of SdcInvoicesController from calculation to the invoice result, with a card answering at sdcTime. */
	static Invoice sign(InvoiceRequest request, TaxRateGroup group, ZonedDateTime sdcTime, int typeCounter, int totalCounter) throws Exception {
		CalculatedInvoice calculated = TaxUtil.calculateInvoice(request, group);
		// The group is attached to the calculated invoice because the invoice result is built from
		// that object.
		calculated.setTaxRateGroup(group);
		byte[] apdu = ApduUtil.convertInvoiceRequestToApduBytes(request, calculated, TIN, sdcTime);
		// 577 = 57 + 4 + 4 + 256 + 256. The echoed 57 bytes are the time, TIN, buyer id, the two
		// types and the amount. The counters follow in big-endian order, the ByteBuffer default.
		byte[] answer = ByteBuffer.allocate(577).put(apdu, 0, 57).putInt(typeCounter).putInt(totalCounter)
				.put(INTERNAL_DATA).put(SIGNATURE).array();

		TaxCardCertificateSubject subject = new TaxCardCertificateSubject();
		subject.setSerialNumber(UID);
		subject.setO("Pekara Klas");
		subject.setOu("Radnja 1");
		subject.setStreet("Glavna 1");
		subject.setL("Beograd");
		TaxCardCertificate certificate = new TaxCardCertificate();
		certificate.setSubject(subject);
		certificate.setTaxpayerTin(TIN);

		AppState appState = AppState.getInstance();
		// The earlier values are kept so finally can put them back in the shared AppState, even
		// when building the result throws.
		TaxCardCertificate previousCertificate = appState.getTaxCardCertificate();
		String previousUrl = appState.getTaxCoreVerificationUrl();
		try {
			appState.setTaxCardCertificate(certificate);
			appState.setTaxCoreVerificationUrl(VERIFICATION_URL);
			return new Invoice(request, TaxUtil.createInvoiceResult(appState, request, calculated,
					TaxUtil.parseSignInvoiceCardResponse(answer)));
		} finally {
			appState.setTaxCardCertificate(previousCertificate);
			appState.setTaxCoreVerificationUrl(previousUrl);
		}
	}
}
