/*
 * Both tests act on process-wide singletons (AppState, AppSettings, EventManager, LocalApiServer)
 * and start from cardIn, which attaches the reader named in the settings and reads the card. The
 * first checks the local HTTP API before and after a port change and restores the port in finally.
 * The second signs one invoice, runs a local audit onto a temporary folder, loads the commands
 * written back there and exports the logs to the same folder.
 */
package com.garlator.sdccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.events.SystemEventType;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.protocols.taxcard.CardResponse;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.TaxUtil;
import com.garlator.sdccore.utils.helpers.FileDrive;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.taxcore.OfflineAudit;

/**
 * The program's start without a window (SdcApplication.startServices), its API restart, and the
 * action bar's drive actions on a folder standing in for the removable drive.
 */
class ProgramStartTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** The card in its reader and read, as CardPresenceNotifier leaves it. */
	private static AppState cardIn() throws Exception {
		StubEnvironment.card();
		AppState appState = AppState.getInstance();
		CardReader.getInstance().setCardTerminal(CardReader.getCardTerminalByName(AppSettings.getInstance().getDefaultSmartCardReaderName()));
		appState.setTerminalConnected(true);
		appState.setCardInserted(true);
		// readTaxCardInfo returns whether the read worked, and the assert stops the test here when
		// it did not.
		appState.setTaxCardInfoRead(CardReader.getInstance().readTaxCardInfo(appState));
		assertTrue(appState.isTaxCardInfoRead());
		return appState;
	}

	private static HttpResponse<String> get(int port, String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/" + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void startServesTheLocalApiAndARestartEventMovesItToTheNewPort() throws Exception {
		cardIn();
		// The server is a singleton, so it is stopped first and startServices starts it afresh
		// whatever an earlier test left running.
		LocalApiServer.getInstance().stop();
		SdcApplication application = new SdcApplication();
		try {
			application.startServices();
			assertTrue(Files.isDirectory(Path.of(FsUtil.DIR_AUDIT)));

			// 18085 is the sdcTcpPort value that the finally block puts back; attention answers
			// 200 with an empty body.
			HttpResponse<String> attention = get(18085, "v3/attention");
			assertEquals(200, attention.statusCode());
			assertEquals("", attention.body());
			HttpResponse<String> status = get(18085, "v3/status");
			assertEquals(200, status.statusCode());
			assertEquals(StubEnvironment.uid(), JsonParser.parseString(status.body()).getAsJsonObject().get("uid").getAsString());

			// What SettingsDialog does on Save.
			AppSettings.getInstance().setPropertyAndSave("sdcTcpPort", "18086");
			// The restart event moves the server: 18086 answers, and 18085 now refuses the
			// connection.
			EventManager.getInstance().postSystemEvent(SystemEventType.RestartApiServer);
			assertEquals(200, get(18086, "v3/attention").statusCode());
			assertThrows(ConnectException.class, () -> get(18085, "v3/attention"));
		} finally {
			// The application stops listening, the server stops, and the port setting goes back to
			// 18085, so later tests find the server where they expect it.
			EventManager.getInstance().removeListener(application);
			LocalApiServer.getInstance().stop();
			AppSettings.getInstance().setPropertyAndSave("sdcTcpPort", "18085");
		}
	}

	@Test
	void localAuditThenTaxCoreCommandsFromTheDriveEndTheAuditAndLogsAreExported(@TempDir Path drive) throws Exception {
		AppState appState = cardIn();
		String uid = StubEnvironment.uid();
		// An invoice signed on the card (turnover 1.00) and its audit package, as the invoice job leaves them.
		CardCommand.getInstance().selectApplet();
		assertEquals(CardOpCode.OK, CardCommand.getInstance().verifyPin(StubEnvironment.pin()).getOpCode());
		// All zero except byte 56 set to 100, which per the comment above is a turnover of 1.00.
		byte[] invoiceApdu = new byte[58];
		invoiceApdu[56] = 100;
		CardResponse signed = CardCommand.getInstance().signInvoice(invoiceApdu);
		assertEquals(CardOpCode.OK, signed.getOpCode());
		// The card's total counter names the package uid-uid-{counter}.json that the asserts below
		// look for.
		long totalCounter = TaxUtil.parseSignInvoiceCardResponse(signed.getData()).getTotalCounter();
		FsUtil.saveAuditPackage("{}", uid, totalCounter);
		String packageName = uid + "-" + uid + "-" + totalCounter + ".json";

		SdcApplication application = new SdcApplication();
		FileDrive fileDrive = new FileDrive("SDC_USB", drive.toString(), false, true);

		// localAudit copies the package and writes {uid}.arp.json under drive/{uid}; the sum read
		// from it is positive after the signed turnover, and the package name is recorded for the
		// end of the audit.
		application.localAudit(fileDrive);
		assertTrue(Files.exists(drive.resolve(uid).resolve(packageName)));
		long sum = JsonParser.parseString(Files.readString(drive.resolve(uid).resolve(uid + ".arp.json"))).getAsJsonObject().get("sum").getAsLong();
		assertTrue(sum > 0);
		assertEquals(packageName, FsUtil.readFileToString(FsUtil.FN_LOCAL_AUDIT_LATEST_INVOICE + "_" + uid));

		// OfflineAudit.main is run on the PKI path and the drive; loadCommands then finds exactly
		// one command on that drive.
		OfflineAudit.main(new String[] {StubEnvironment.PKI.toString(), drive.toString()});
		// That one command ends the audit: the card amount drops to 0 and the package moves from
		// DIR_AUDIT/{uid} to the {uid} backup folder.
		assertEquals("Uspešno izvršeno komandi: 1 od 1", application.loadCommands(fileDrive));
		assertEquals(0, appState.getCardCurrentAmount());
		assertTrue(Files.exists(Path.of(FsUtil.DIR_AUDIT, uid + "-" + FsUtil.DIR_NAME_AUDIT_BACKUP, packageName)));
		assertFalse(Files.exists(Path.of(FsUtil.DIR_AUDIT, uid, packageName)));
		// The card takes an end of audit once: the same file again is refused.
		assertEquals("Uspešno izvršeno komandi: 0 od 1", application.loadCommands(fileDrive));

		// exportLogs returns a message ending in the zip's name; the greedy regex removes
		// everything up to the last space.
		String zipName = application.exportLogs(fileDrive).replaceAll(".* ", "");
		try (ZipFile zip = new ZipFile(drive.resolve(zipName).toFile())) {
			// The archive must hold at least one entry under logs/sdc.
			assertTrue(zip.stream().anyMatch(entry -> entry.getName().startsWith("logs/sdc")));
		}
	}
}
