package com.garlator.sdccore.protocols.taxapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.LocalApiServer;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.endpoints.v3.LicensedInvoices;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.utils.FsUtil;

import java.nio.file.Files;

/**
 * The state the online jobs start from: card read as CardPresenceNotifier reads it and a good PIN
 * as VerifyPinController records it after its checks (the licence check stays in force, so its
 * steps after the check are called); the TaxCore stand-in up.
 */
final class OnlineTestSupport {

	private OnlineTestSupport() {
	}

	static AppState cardWithPin() throws Exception {
		StubEnvironment.card();
		StubEnvironment.startTaxCore();
		FsUtil.createLocalFileStorage();
		FsUtil.createAuditDirectory();
		AppState appState = AppState.getInstance();
		appState.clearDataOnCardRemoval();
		CardReader.getInstance().setCardTerminal(CardReader.getCardTerminalByName(AppSettings.getInstance().getDefaultSmartCardReaderName()));
		appState.setTerminalConnected(true);
		appState.setCardInserted(true);
		assertTrue(CardReader.getInstance().readTaxCardInfo(appState));
		appState.setTaxCardInfoRead(true);
		TaxApiClient.getInstance().initializeSsl(appState);
		CardCommand.getInstance().selectApplet();
		assertEquals(CardOpCode.OK, CardCommand.getInstance().verifyPin(StubEnvironment.pin()).getOpCode());
		appState.setPinCode(StubEnvironment.pin());
		appState.setCardPinCodeEntered(true);
		return appState;
	}

	static int taxCoreLogLength() throws Exception {
		return Files.readString(StubEnvironment.DATA.resolve("taxcore.log")).length();
	}

	/** What the stand-in logged since logFrom, once it holds the text (it logs just after answering; 20 s at most). */
	static String taxCoreLog(int logFrom, String text) throws Exception {
		String log = "";
		for (int i = 0; i < 200 && !log.contains(text); i++) {
			Thread.sleep(100);
			log = Files.readString(StubEnvironment.DATA.resolve("taxcore.log")).substring(logFrom);
		}
		return log;
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Runs the online status loop until the stand-in logged the text (20 s at most), then stops it as the program's exit does. */
	static void runOnlineLoop(int logFrom, String until) throws Exception {
		TaxApiClient.getInstance().startOnlineNotifier(null);
		OnlineStatusNotifier notifier = TaxApiClient.getInstance().onlineStatusNotifier;
		try {
			taxCoreLog(logFrom, until);
		} finally {
			TaxApiClient.getInstance().stop();
			notifier.join(10000); // the running round ends first
		}
	}

	/** A sale signed as the POS asks for it, from behind the licence check (audit package saved, audit interval adjusted). */
	static void signInvoice() throws Exception {
		InvoiceRequest request = new LocalApiServer.ObjectMapperResolver().getContext(InvoiceRequest.class).readValue("{\"invoiceType\":\"Normal\","
				+ "\"transactionType\":\"Sale\",\"cashier\":\"Ana\",\"payment\":[{\"amount\":120,\"paymentType\":\"Cash\"}],"
				+ "\"items\":[{\"name\":\"Hleb\",\"labels\":[\"Ђ\"],\"unitPrice\":120,\"quantity\":1,\"totalAmount\":120}]}", InvoiceRequest.class);
		assertEquals(200, LicensedInvoices.sign(request).getStatus());
	}
}
