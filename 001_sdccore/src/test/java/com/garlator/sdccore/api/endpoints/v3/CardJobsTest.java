/*
 * Drives the tax-card jobs against the stub card and TaxCore data: before each test the card is
 * plugged, inserted and read into the AppState singleton, and each test then takes that shared
 * state through PIN verification, configuration from TaxCore commands and invoice signing, either
 * by calling the v3 controllers directly or through the running local API over HTTP. The helpers
 * build TaxCore command JSON, bind invoice requests with the local API's own ObjectMapper, open
 * audit packages with the TaxCore RSA key and wait for listener notices by polling. AppState,
 * CardReader, CardCommand and AppSettings are singletons shared by every test, so tests that
 * change the card's PIN counter, the guard file or the printer width put them back in finally
 * blocks.
 */
package com.garlator.sdccore.api.endpoints.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.LocalApiServer;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.model.ModelError;
import com.garlator.sdccore.api.model.PropertyError;
import com.garlator.sdccore.api.model.TaxCoreCommandResponse;
import com.garlator.sdccore.api.model.TaxCoreConfiguration;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceResult;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.events.NotificationSeverity;
import com.garlator.sdccore.events.SystemEvent;
import com.garlator.sdccore.protocols.taxapi.TaxApiClient;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardPresenceNotifier;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.utils.FsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The card jobs: card monitoring, PIN entry and SDC initialisation, environment parameters,
 * invoice signing and the stored result, run from behind the licence
 * check with the stand-in card, and the HTTP gates in front of it.
 */
class CardJobsTest {

	/**
	 * The AppState singleton, fetched again before each test; it outlives the test, so every test
	 * has to leave it in a state the next setup can reset.
	 */
	private AppState appState;
	/**
	 * Serial number of the stub card from card.properties; it builds invoice numbers, the guard
	 * file name and the audit package paths.
	 */
	private String uid;

	/** The card in its reader and its info read, as CardPresenceNotifier does on insertion. */
	@BeforeEach
	void cardInserted() throws Exception {
		// Must come first: card() makes card.properties on the first run of a build, and uid()
		// below reads from that file.
		StubEnvironment.card();
		uid = StubEnvironment.uid();
		appState = AppState.getInstance();
		// Drops whatever an earlier test left behind (an entered PIN, a removed card or read
		// info), so every test starts from a freshly inserted card.
		appState.clearDataOnCardRemoval();
		// The reader name comes from the config.properties that card() has just written, so the
		// terminal lookup here depends on that write.
		CardReader.getInstance().setCardTerminal(CardReader.getCardTerminalByName(AppSettings.getInstance().getDefaultSmartCardReaderName()));
		appState.setTerminalConnected(true);
		appState.setCardInserted(true);
		// readTaxCardInfo reports whether the read worked; the assert stops the test early if the
		// card could not be read.
		appState.setTaxCardInfoRead(CardReader.getInstance().readTaxCardInfo(appState));
		assertTrue(appState.isTaxCardInfoRead());
	}

	/** CardPresenceNotifier notices terminal and card, reads the card and tells the listeners. */
	@Test
	void cardMonitoringNoticesTerminalAndCard() throws Exception {
		// Starts disconnected and empty, so the notifier has to find the terminal and the card and
		// read them itself instead of finding them already marked.
		appState.setTerminalConnected(false);
		appState.clearDataOnCardRemoval();
		List<String> notices = new ArrayList<>();
		// Each notice is stored as "severity message"; awaitNotice compares whole strings, so the
		// severity prefix has to match too.
		EventManager.EventListener listener = new EventManager.EventListener() {
			public void onSystemEvent(SystemEvent event) {
			}

			public void onNotification(NotificationSeverity severity, String message) {
				// Notices arrive on the notifier's thread while the test thread polls the same
				// list, hence the lock on both sides.
				synchronized (notices) {
					notices.add(severity + " " + message);
				}
			}
		};
		EventManager.getInstance().addListener(listener);
		CardReader.getInstance().start();
		// The notifier thread is kept so it can be joined in finally and checked after the block.
		CardPresenceNotifier notifier = CardReader.getInstance().getCardPresenceNotifier();
		try {
			// Waits for the notice that follows the notifier reading the inserted card; the
			// asserts below then check what that read put into AppState.
			awaitNotice(notices, "Info " + I18N.text("message.card.connected.sdc.not.init"));
			assertTrue(appState.isTerminalConnected() && appState.isCardInserted() && appState.isTaxCardInfoRead());
			assertEquals(uid, appState.getTaxCardCertificate().getSubject().getSerialNumber());
			assertEquals(2048, appState.getAuditPublicKey().getModulus().bitLength());
			assertEquals("3.0.1", appState.getCardApiVersion());
			assertTrue(appState.getCardMaxAmount() > 0);
			// Matches the URL that card() passed to setup.sh when the card's keys and certificate
			// were made.
			assertEquals("https://localhost:" + StubEnvironment.TAX_CORE_PORT, TaxApiClient.getInstance().getTaxApiBaseUrl());

			// Removing the card must clear the inserted flag, the read flag and the certificate,
			// as the asserts check.
			StubEnvironment.cardAction("remove");
			awaitNotice(notices, "Warning " + I18N.text("message.card.disconnected"));
			assertFalse(appState.isCardInserted() || appState.isTaxCardInfoRead());
			assertNull(appState.getTaxCardCertificate());

			StubEnvironment.cardAction("unplug");
			awaitNotice(notices, "Error " + I18N.text("message.card.terminal.disconnected"));
			assertFalse(appState.isTerminalConnected());

			// Cleared so the awaits below cannot be satisfied by the notices left over from the
			// first connection.
			synchronized (notices) {
				notices.clear();
			}
			StubEnvironment.cardAction("plug");
			StubEnvironment.cardAction("insert");
			// Both awaits scan the whole list, so it does not matter in which order the two
			// notices arrive.
			awaitNotice(notices, "Info " + I18N.text("message.card.terminal.connected"));
			awaitNotice(notices, "Info " + I18N.text("message.card.connected.sdc.not.init"));
			assertTrue(appState.isTaxCardInfoRead());
		} finally {
			// The join is capped at 10 s; the isAlive check after the finally block then proves
			// that stop() really ended the thread.
			CardReader.getInstance().stop();
			notifier.join(10000);
			EventManager.getInstance().removeListener(listener);
		}
		assertFalse(notifier.isAlive());
	}

	/** PIN entry after the licence gate: right PIN, then SDC initialisation from ../fs (no internet). */
	@Test
	void pinEntryInitialisesSdcFromFiles() throws Exception {
		// Writes the configuration files through offline TaxCore commands; the in-memory values
		// are nulled next, so the asserts below can only pass if initializeSdcFromFs reloads them
		// from those files.
		writeConfigurationAsTaxCoreCommands();
		appState.setAllTaxRateGroups(null);
		appState.setTaxCoreConfiguration(null);
		appState.setTaxCoreVerificationUrl(null);
		appState.setNtpServerUrl(null);

		// The applet is selected before the PIN is verified, as in every other test here.
		assertEquals(CardOpCode.OK, CardCommand.getInstance().selectApplet().getOpCode());
		assertEquals(CardOpCode.OK, CardCommand.getInstance().verifyPin(StubEnvironment.pin()).getOpCode());
		appState.setPinCode(StubEnvironment.pin());
		assertFalse(appState.isSdcInitialized());
		assertTrue(FsUtil.initializeSdcFromFs(appState));
		appState.setCardPinCodeEntered(true);

		assertTrue(appState.isSdcInitialized());
		// Two rate groups come from taxcore-data.json; the signing test uses group 1 (18 %) and
		// group 2 (20 %).
		assertEquals(2, appState.getAllTaxRateGroups().size());
		// Comes from the type 2 command, and the NTP host below from the type 1 command that
		// writeConfigurationAsTaxCoreCommands sent.
		assertEquals("https://localhost:8443/v/?vl=", appState.getTaxCoreVerificationUrl());
		assertEquals("localhost", appState.getNtpServerUrl());
	}

	/** Environment parameters once configured and the PIN entered (as VerifyPinController leaves the state). */
	@Test
	void environmentParametersOnceConfigured() throws Exception {
		pinEnteredAndConfigured();
		// Called directly rather than over HTTP, so the entity is the model object itself and not
		// JSON.
		Response response = new EnvParamsController().getEnvParams();
		assertEquals(200, response.getStatus());
		TaxCoreConfiguration configuration = (TaxCoreConfiguration) response.getEntity();
		assertEquals("LOCAL", configuration.getEnvironmentName());
		assertEquals("https://localhost:8443/v/?vl=", configuration.getEndpoints().get("root"));
	}

	/** The card's answers VerifyPinController maps to 2100 (wrong) and 2110 (locked). */
	@Test
	void wrongAndLockedPin() throws Exception {
		CardCommand card = CardCommand.getInstance();
		assertEquals(CardOpCode.OK, card.selectApplet().getOpCode());
		try {
			// Four wrong PINs (i runs from 1 to 4) each answer WrongPinCode; the fifth answers
			// AllowedPinEntriesExceeded, and after that even the right PIN is refused.
			for (int i = 1; i < 5; i++) {
				assertEquals(CardOpCode.WrongPinCode, card.verifyPin("9999").getOpCode());
			}
			assertEquals(CardOpCode.AllowedPinEntriesExceeded, card.verifyPin("9999").getOpCode());
			assertEquals(CardOpCode.AllowedPinEntriesExceeded, card.verifyPin(StubEnvironment.pin()).getOpCode());
		} finally {
			// Removing pinTriesLeft from the card's state file resets its try counter; without
			// this the card would stay locked for every later test in the build.
			Path state = StubEnvironment.PKI.resolve("card-state/state.properties");
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(state)) {
				properties.load(reader);
			}
			properties.remove("pinTriesLeft");
			try (Writer writer = Files.newBufferedWriter(state)) {
				properties.store(writer, null);
			}
		}
		// The right PIN passes again once the counter is gone, which shows the lock came only from
		// the stored counter.
		assertEquals(CardOpCode.OK, card.verifyPin(StubEnvironment.pin()).getOpCode());
	}

	/** The per-card guard file ../{uid}.properties, checked before the card gates. */
	@Test
	void pinGuardFileCountsAttempts() throws Exception {
		// The guard file sits in the data directory, the parent of the working directory, and is
		// named after the card's uid.
		Path guard = Paths.get("../" + uid + ".properties");
		VerifyPinController controller = new VerifyPinController();
		try {
			Files.deleteIfExists(guard);
			// With no guard file the controller answers 400 before it ever talks to the card.
			Response response = controller.verifyPin("1234");
			assertEquals(400, response.getStatus());

			Files.writeString(guard, "atomic=0\n");
			// With only a counter in the file, each wrong PIN answers 2100 and atomic goes 0 to 1,
			// then 2, then stays at 2.
			for (String atomic : new String[] {"1", "2", "2"}) {
				assertEquals("2100", controller.verifyPin("1234").getEntity());
				assertEquals(atomic, controller.loadProperties().getProperty("atomic"));
			}

			// With a plain-text pin entry, 9999 still answers 2100, but the counter stays at 0,
			// unlike the run above without a pin entry.
			Files.writeString(guard, "atomic=0\npin=1234\n");
			assertEquals("2100", controller.verifyPin("9999").getEntity());
			assertEquals("0", controller.loadProperties().getProperty("atomic"));

			// the PIN is kept as its SHA-256 hash; the right PIN passes to the licence check
			Files.writeString(guard, "atomic=0\npin=" + DigestUtils.sha256Hex("1234") + "\n");
			// The hashed entry matches 1234, so the guard lets the PIN through, while 9999 is
			// still refused with 2100.
			assertEquals("3202", controller.verifyPin("1234").getEntity());
			assertEquals("2100", controller.verifyPin("9999").getEntity());
		} finally {
			Files.deleteIfExists(guard);
		}
	}

	/** Signing and the stored result for every invoice and transaction type, behind the licence check. */
	@Test
	void signsEveryInvoiceAndTransactionType() throws Exception {
		pinEnteredAndConfigured();
		// Saved to config.properties; the finally block sets it back to 40, the value card()
		// writes, so later tests see the usual width.
		AppSettings.getInstance().setPropertyAndSave(AppSettings.KEY_POS_PRINTER_LINE_WIDTH_CHARS, "48");
		try {
			// A value of -1 means no invoice has been signed yet, so the first total is not
			// compared with anything.
			int previousTotal = -1;
			for (InvoiceType type : InvoiceType.values()) {
				for (InvoiceTransactionType transaction : InvoiceTransactionType.values()) {
					// Refunds and copies need a referent document; dating it 2020-05-01 puts it
					// under rate group 1.
					boolean referent = transaction == InvoiceTransactionType.Refund || type == InvoiceType.Copy;
					// Only Proforma Sale asks to leave out both the QR code and the text, so only
					// it expects a null journal and QR code below.
					boolean omit = type == InvoiceType.Proforma && transaction == InvoiceTransactionType.Sale;
					String requestId = "rq-" + type + "-" + transaction;
					// A request id for each combination lets the stored result be fetched again by
					// that id further down.
					Response response = sign(invoice(type, transaction, referent ? "2020-05-01T10:00:00" : null, omit), requestId);
					assertEquals(200, response.getStatus(), type + " " + transaction);
					assertEquals(requestId, response.getMetadata().getFirst("RequestId"));
					InvoiceResult result = (InvoiceResult) response.getEntity();

					int total = result.getTotalCounter();
					// Across all type and transaction combinations the total counter rises by
					// exactly one per signed invoice.
					assertTrue(previousTotal < 0 || total == previousTotal + 1);
					previousTotal = total;
					// The invoice number is uid, uid and the total joined by dashes; for total 7
					// it ends in "-7".
					assertEquals(uid + "-" + uid + "-" + total, result.getInvoiceNumber());
					// The counter text is the per-transaction-type counter, a slash and the total,
					// followed by the I18N short letters for the invoice type and the transaction
					// type.
					assertEquals(result.getTransactionTypeCounter() + "/" + total + I18N.text("text.invoice.type.short." + type)
							+ I18N.text("text.trans.type.short." + transaction), result.getInvoiceCounter());
					// rates at the referent document time (group 1, 18 %) for refunds and copies, else group 2 (20 %)
					assertEquals(referent ? 1 : 2, result.getTaxGroupRevision());
					// For a gross of 120 the tax is 120*18/118 = 18.30508, rounded to 18.3051 at
					// group 1, and 120*20/120 = 20 at group 2.
					assertEquals(0, new BigDecimal(referent ? "18.3051" : "20").compareTo(result.getTaxItems().get(0).getAmount()));
					assertEquals(0, new BigDecimal("120").compareTo(result.getTotalAmount()));
					assertVerificationUrl(result.getVerificationUrl());
					// The returned journal follows the 48-character width just set, while the
					// audited copy checked below stays at 40.
					assertEquals(omit ? null : 48, maxLineWidth(result.getJournal()));
					assertEquals(omit, result.getVerificationQRCode() == null);
					if (!omit) {
						assertTrue(result.getVerificationQRCode().startsWith("R0lGOD")); // GIF
					}

					// Audit packages are stored under DIR_AUDIT/uid/, and each file is named after
					// its invoice number.
					JsonObject audited = openAuditPackage(Paths.get(FsUtil.DIR_AUDIT, uid, uid + "-" + uid + "-" + total + ".json"));
					JsonObject auditedResult = audited.getAsJsonObject("result");
					assertEquals(result.getInvoiceNumber(), auditedResult.get("invoiceNumber").getAsString());
					assertEquals(omit ? null : 40, maxLineWidth(auditedResult.has("journal") ? auditedResult.get("journal").getAsString() : null));

					// The last invoice number and the last SDC timestamp are kept both on disk and
					// in AppState, and the two must agree; the timestamp must also be within 60 s
					// of now.
					assertEquals(result.getInvoiceNumber(), FsUtil.readLastInvoiceNumberFromFs(uid));
					assertEquals(result.getInvoiceNumber(), appState.getLastInvoiceNumber());
					assertEquals(appState.getLastSdcTimestamp(), FsUtil.readLastSdcTimestampFromFs());
					assertTrue(Math.abs(ZonedDateTime.now().toEpochSecond() - appState.getLastSdcTimestamp()) < 60);

					Response stored = new SdcInvoicesController().getLastSignedInvoice(requestId);
					assertEquals(200, stored.getStatus());
					assertEquals(result.getInvoiceNumber(), ((InvoiceResult) stored.getEntity()).getInvoiceNumber());
				}
			}
			// A request id that was never signed answers 404.
			assertEquals(404, new SdcInvoicesController().getLastSignedInvoice("unknown").getStatus());
		} finally {
			AppSettings.getInstance().setPropertyAndSave(AppSettings.KEY_POS_PRINTER_LINE_WIDTH_CHARS, "40");
		}
	}

	/** Validation errors of the request and of its items against the rate group in force. */
	@Test
	void signingRejectsInvalidRequests() throws Exception {
		pinEnteredAndConfigured();
		// An empty item list with no payment fails on the payment property with code 2800.
		String noPayment = "{\"invoiceType\":\"Normal\",\"transactionType\":\"Sale\",\"items\":[]}";
		assertErrors(sign(request(noPayment), null), "payment", "2800");
		// no tax rate group was in force at the referent document time
		assertErrors(sign(invoice(InvoiceType.Normal, InvoiceTransactionType.Refund, "2010-01-01T10:00:00", false), null),
				"referentDocumentDT", "2804");
	}

	/** A card session reset (applet and PIN lost): the controller reselects, re-verifies and retries once. */
	@Test
	void signingRetriesOnceAfterAppletLoss() throws Exception {
		// resetCard loses the selected applet and the PIN; signing still answers 200 because the
		// controller reselects and re-verifies with the PIN held in AppState.
		pinEnteredAndConfigured();
		CardReader.getInstance().resetCard();
		assertEquals(200, sign(invoice(InvoiceType.Normal, InvoiceTransactionType.Sale, null, false), null).getStatus());

		CardReader.getInstance().resetCard();
		// With a wrong PIN in AppState the one retry fails, giving code 1500 with no property
		// name.
		appState.setPinCode("9999");
		assertErrors(sign(invoice(InvoiceType.Normal, InvoiceTransactionType.Sale, null, false), null), null, "1500");
		// A right verify afterwards shows that the single failed retry did not lock the card.
		assertEquals(CardOpCode.OK, CardCommand.getInstance().verifyPin(StubEnvironment.pin()).getOpCode());
	}

	/** The gates in front of the licence check, through the local API as the POS calls it. */
	@Test
	void httpGates() throws Exception {
		Path guard = Paths.get("../" + uid + ".properties");
		String invoice = "{\"invoiceType\":\"Normal\",\"transactionType\":\"Sale\",\"payment\":[{\"amount\":120,\"paymentType\":\"Cash\"}],"
				+ "\"items\":[{\"name\":\"Hleb\",\"labels\":[\"Ђ\"],\"unitPrice\":120,\"quantity\":1,\"totalAmount\":120}]}";
		// Listens on the sdcTcpPort that card() wrote to config.properties.
		LocalApiServer.getInstance().start();
		try {
			// With no card data, every endpoint answers 1300: environment parameters as 200 with
			// the bare code, the invoice endpoints as 400 with the code in an errors array.
			appState.clearDataOnCardRemoval();
			assertEquals("200 1300", http("GET", "v3/environment-parameters", null, null));
			// Accept-Language de-DE is refused with 406, while sr-Latn-RS and no header at all
			// (further down) get through to the gates.
			assertEquals("406 {\"message\":\"Not acceptable\"}", http("POST", "v3/invoices", invoice, "de-DE"));
			assertTrue(http("POST", "v3/invoices", invoice, "sr-Latn-RS").matches("400 .*\"errors\":\\[\"1300\"\\].*"));
			assertTrue(http("GET", "v3/invoices/r1", null, null).matches("400 .*\"errors\":\\[\"1300\"\\].*"));

			// Runs the per-test setup again to insert and read the card; the gate then answers
			// 1500 until the PIN is entered.
			cardInserted();
			assertEquals("200 1500", http("GET", "v3/environment-parameters", null, null));
			assertTrue(http("POST", "v3/invoices", invoice, null).matches("400 .*\"errors\":\\[\"1500\"\\].*"));
			assertEquals("200 1500", http("GET", "v3/invoices/r1", null, null));
			// the guard file as the program's Enter PIN dialog makes it
			Files.writeString(guard, "atomic=0\npin=1\n");
			// With the guard file present, the right PIN over HTTP gets past the guard to the
			// licence check, which answers 3202.
			assertEquals("200 3202", http("POST", "v3/pin", StubEnvironment.pin(), null));
			// The post-PIN state is set directly, so the next invoice call reaches the licence
			// check and answers 3202.
			pinEnteredAndConfigured();
			assertTrue(http("POST", "v3/invoices", invoice, null).matches("400 .*\"errors\":\\[\"3202\"\\].*"));
		} finally {
			LocalApiServer.getInstance().stop();
			Files.deleteIfExists(guard);
		}
	}

	// ---- helpers ----

	/** The four TaxCore initialisation commands of stubs/taxcore-data.json, run offline. */
	private void writeConfigurationAsTaxCoreCommands() throws Exception {
		// Builds the commands from the same data file that the TaxCore server process is started
		// with.
		JsonObject data = JsonParser.parseString(Files.readString(StubEnvironment.ROOT.resolve("stubs/taxcore-data.json"))).getAsJsonObject();
		JsonObject configuration = data.getAsJsonObject("configuration");
		JsonArray commands = new JsonArray();
		// Command types 0, 7, 2 and 1 carry the tax rate groups, the whole configuration, the
		// verification URL root and the NTP server.
		commands.add(command(0, new Gson().toJson(data.get("taxRateGroups"))));
		commands.add(command(7, new Gson().toJson(configuration)));
		commands.add(command(2, configuration.getAsJsonObject("endpoints").get("root").getAsString()));
		commands.add(command(1, configuration.get("ntpServer").getAsString()));
		// One response is expected per command sent, four in all, and the configuration must then
		// be on disk for this uid.
		List<TaxCoreCommandResponse> responses = TaxApiClient.getInstance().executeTaxCoreCommands(commands.toString(), null, appState, false);
		assertEquals(4, responses.size());
		assertTrue(FsUtil.isTaxCoreConfigurationOnFs(uid));
	}

	/**
	 * Every command carries the card uid, and a commandId made from its type, such as "c7" for the
	 * configuration.
	 */
	private JsonObject command(int type, String payload) {
		JsonObject command = new JsonObject();
		command.addProperty("type", type);
		command.addProperty("payload", payload);
		command.addProperty("uid", uid);
		command.addProperty("commandId", "c" + type);
		return command;
	}

	/** The state VerifyPinController leaves after a right PIN on a configured card. */
	private void pinEnteredAndConfigured() throws Exception {
		writeConfigurationAsTaxCoreCommands();
		assertEquals(CardOpCode.OK, CardCommand.getInstance().selectApplet().getOpCode());
		assertEquals(CardOpCode.OK, CardCommand.getInstance().verifyPin(StubEnvironment.pin()).getOpCode());
		appState.setPinCode(StubEnvironment.pin());
		appState.setCardPinCodeEntered(true);
		// Writing the configuration and verifying the PIN are enough for isSdcInitialized to
		// report true.
		assertTrue(appState.isSdcInitialized());
	}

	private Response sign(InvoiceRequest request, String requestId) {
		// Goes straight to the controller's signing path behind the licence check, passing the
		// shared AppState.
		return new SdcInvoicesController().signLicensedInvoice(request, requestId, appState);
	}

	/**
	 * One item of 120 paid with 120 in cash; the referent number points to invoice 1 of this card,
	 * and omit sets both print options to "1".
	 */
	private InvoiceRequest invoice(InvoiceType type, InvoiceTransactionType transaction, String referentDT, boolean omit) throws Exception {
		return request("{\"invoiceType\":\"" + type + "\",\"transactionType\":\"" + transaction + "\",\"cashier\":\"Ana\","
				+ "\"payment\":[{\"amount\":120,\"paymentType\":\"Cash\"}],"
				+ (referentDT != null ? "\"referentDocumentNumber\":\"" + uid + "-" + uid + "-1\",\"referentDocumentDT\":\"" + referentDT + "\"," : "")
				+ (omit ? "\"options\":{\"omitQRCodeGen\":\"1\",\"omitTextualRepresentation\":\"1\"}," : "")
				+ "\"items\":[{\"name\":\"Hleb\",\"labels\":[\"Ђ\"],\"unitPrice\":120,\"quantity\":1,\"totalAmount\":120.00}]}");
	}

	/** Bound as the local API binds the body. */
	private static InvoiceRequest request(String json) throws Exception {
		// Uses the local API's mapper, so the binding matches what an HTTP request body would get.
		return new LocalApiServer.ObjectMapperResolver().getContext(InvoiceRequest.class).readValue(json, InvoiceRequest.class);
	}

	/**
	 * Checks only the first model-state entry, and expects exactly one code in it.
	 */
	private static void assertErrors(Response response, String property, String code) {
		assertEquals(400, response.getStatus());
		ModelError error = (ModelError) response.getEntity();
		PropertyError first = error.getModelState().get(0);
		assertEquals(property, first.getProperty());
		assertEquals(List.of(code), first.getErrors());
	}

	private void assertVerificationUrl(String url) throws Exception {
		String root = "https://localhost:8443/v/?vl=";
		assertTrue(url.startsWith(root));
		// After the root comes base64; its first byte must be 3, followed by 16 ASCII bytes that
		// equal uid+uid, which needs the two uids to be 16 characters together.
		byte[] part = Base64.getDecoder().decode(url.substring(root.length()));
		assertEquals(3, part[0]);
		assertEquals(uid + uid, new String(part, 1, 16, StandardCharsets.US_ASCII));
	}

	private static Integer maxLineWidth(String journal) {
		// Length of the longest journal line; an empty journal has no lines, so getAsInt would
		// throw.
		return journal == null ? null : journal.lines().mapToInt(String::length).max().getAsInt();
	}

	/** Opens an audit package with the TaxCore private key, as the TaxCore server does. */
	private static JsonObject openAuditPackage(Path file) throws Exception {
		JsonObject auditPackage = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// Strips the PEM header lines and all whitespace, leaving the bare base64 of the PKCS#8
		// key.
		String pem = Files.readString(StubEnvironment.PKI.resolve("taxcore-key.pk8.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		// The AES key and the IV are each RSA-encrypted on their own, so each one gets its own
		// doFinal.
		byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(auditPackage.get("key").getAsString()));
		byte[] iv = rsa.doFinal(Base64.getDecoder().decode(auditPackage.get("iv").getAsString()));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		// The payload is AES-CBC with PKCS5 padding; the plain text is the UTF-8 JSON whose
		// "result" the signing test compares.
		byte[] invoice = aes.doFinal(Base64.getDecoder().decode(auditPackage.get("payload").getAsString()));
		return JsonParser.parseString(new String(invoice, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void awaitNotice(List<String> notices, String notice) throws InterruptedException {
		// 150 polls of 100 ms give each notice about 15 s to arrive.
		for (int i = 0; i < 150; i++) {
			synchronized (notices) {
				if (notices.contains(notice)) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no notice \"" + notice + "\" in " + notices);
	}

	/** "status body" of a local API call. */
	private static String http(String method, String path, String body, String language) throws Exception {
		// Content-Type is always JSON, even for the PIN body sent to v3/pin.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + AppSettings.getInstance().getSdcTcpPort() + "/api/" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (language != null) {
			request.header("Accept-Language", language);
		}
		// The client is forced to HTTP/1.1.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Gives "status body" in one string, for example "200 1300", so the tests can compare or
		// regex-match in one step.
		return response.statusCode() + " " + response.body();
	}
}
