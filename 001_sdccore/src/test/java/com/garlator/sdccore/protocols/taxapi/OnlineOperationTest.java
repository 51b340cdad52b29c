/*
 * Checks how the SDC works online with the TaxCore server run by StubEnvironment, starting each
 * test from the card-and-PIN state that cardWithPin sets up. The tests drive the online status
 * loop, TaxCore commands, token renewal and the internet-availability flag through the singletons
 * TaxApiClient, AppState and EventManager. They share one server log file, so each test notes its
 * length first and inspects only what was appended after that. One test stops and restarts the
 * server, and the @AfterAll hook stops it when the class is done.
 */
package com.garlator.sdccore.protocols.taxapi;

import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.cardWithPin;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.count;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.taxCoreLog;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.taxCoreLogLength;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.model.TaxCoreApiToken;
import com.garlator.sdccore.api.model.TaxCoreCommandResponse;
import com.garlator.sdccore.events.NotificationSeverity;
import com.garlator.sdccore.events.SystemEvent;
import com.garlator.sdccore.events.SystemEventType;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.TaxUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Online operation with TaxCore (stand-in) once the PIN is entered. */
class OnlineOperationTest {

	/**
	 * Runs once after every test in the class, so a server restarted at the end of the last test
	 * is not left running.
	 */
	@AfterAll
	static void taxCoreDown() throws Exception {
		StubEnvironment.stopTaxCore();
	}

	@Test
	void onlineLoopInitializesSdcAndNotifiesStatus() throws Exception {
		AppState appState = cardWithPin();
		String uid = StubEnvironment.uid();
		// Removes any stored TaxCore configuration for this card, so the FsUtil check below proves
		// the loop wrote it in this run.
		FileUtils.deleteDirectory(new File(FsUtil.DIR_PARAMS_CONFIG, uid));
		// The log is shared by all tests, so only text written after this offset counts.
		int from = taxCoreLogLength();

		// Waits until the server logs online=true and then stops the loop; stopping sends
		// online=false, which the next line waits for.
		OnlineTestSupport.runOnlineLoop(from, "online=true");
		String log = taxCoreLog(from, "online=false");

		assertTrue(log.contains("GET /api/v3/sdc/token -> 200 uid " + uid), log);
		assertFalse(appState.getTaxCoreApiToken().isExpired());
		assertEquals(List.of(1, 2), appState.getAllTaxRateGroups().stream().map(g -> g.getGroupId()).collect(Collectors.toList()));
		// Of the two groups fetched, TaxUtil must choose group 2 as the current one.
		assertEquals(2, TaxUtil.getCurrentTaxRateGroup(appState.getAllTaxRateGroups()).getGroupId());
		assertEquals("Poreska uprava (lokalna zamena)", appState.getTaxCoreConfiguration().getOrganizationName());
		assertEquals("https://localhost:8443/v/?vl=", appState.getTaxCoreVerificationUrl());
		assertEquals("localhost", appState.getNtpServerUrl());
		assertTrue(FsUtil.isTaxCoreConfigurationOnFs(uid));
		assertEquals(4, count(log, "success=true"), log); // tax rates, configuration, verification URL, NTP URL acknowledged
		assertTrue(log.contains("PUT /api/v3/sdc/status -> 200 uid " + uid + " online=true"), log);
		assertTrue(log.contains("PUT /api/v3/sdc/status -> 200 uid " + uid + " online=false"), log); // told on stop
	}

	@Test
	void secureElementCommandRunAndAcknowledged() throws Exception {
		AppState appState = cardWithPin();
		String uid = StubEnvironment.uid();
		// A valid API token is fetched first because executeTaxCoreCommands needs it for its
		// acknowledgements.
		String token = OnlineStatusNotifier.getValidApiToken(appState);
		Signature signature = Signature.getInstance("SHA256withRSA");
		// The regex strips the PEM BEGIN and END lines, and the MIME decoder skips the line breaks
		// left in the Base64 body.
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
				Files.readString(StubEnvironment.PKI.resolve("taxcore-key.pk8.pem")).replaceAll("-----[A-Z ]+-----", "")))));
		signature.update(uid.getBytes(StandardCharsets.US_ASCII));
		// Directive layout: 8 ASCII bytes of the uid, then the 256-byte RSA signature over those
		// same bytes, 264 bytes in all; a uid shorter than 8 bytes makes the first arraycopy
		// throw.
		byte[] directive = new byte[8 + 256];
		System.arraycopy(uid.getBytes(StandardCharsets.US_ASCII), 0, directive, 0, 8);
		System.arraycopy(signature.sign(), 0, directive, 8, 256);
		byte[] forged = directive.clone();
		// Byte 20 is byte 12 of the signature (20 − 8), so the uid part stays intact and only the
		// signature check fails.
		forged[20] ^= 1;
		int from = taxCoreLogLength();

		// Two type-8 commands carry the valid and the altered directive, and a type-4 command has
		// an empty payload; only two responses are expected, so type 4 produces none.
		List<TaxCoreCommandResponse> responses = TaxApiClient.getInstance().executeTaxCoreCommands("["
				+ "{\"commandId\":\"se-good\",\"type\":8,\"uid\":\"" + uid + "\",\"payload\":\"" + Base64.getEncoder().encodeToString(directive) + "\"},"
				+ "{\"commandId\":\"se-bad\",\"type\":8,\"uid\":\"" + uid + "\",\"payload\":\"" + Base64.getEncoder().encodeToString(forged) + "\"},"
				+ "{\"commandId\":\"unknown\",\"type\":4,\"uid\":\"" + uid + "\",\"payload\":\"\"}]", token, appState);
		// se-bad is acknowledged last, so waiting for it ensures both PUTs are already in the log.
		String log = taxCoreLog(from, "se-bad");

		assertEquals(List.of("se-good:true", "se-bad:false"),
				responses.stream().map(r -> r.getCommandId() + ":" + r.getSuccess()).collect(Collectors.toList()));
		// each known command acknowledged (the stand-in did not queue these ids); the unknown type is not
		assertTrue(log.contains("PUT /api/v3/sdc/commands/se-good") && log.contains("PUT /api/v3/sdc/commands/se-bad"), log);
		assertFalse(log.contains("/api/v3/sdc/commands/unknown"), log);
	}

	@Test
	void tokenRenewedServerUnreachableInternetLostAndFound() throws Exception {
		AppState appState = cardWithPin();
		// The first call must obtain a token while the server is up; its value is kept for
		// comparison after renewal.
		assertTrue(OnlineStatusNotifier.initializeSDC(appState));
		TaxCoreApiToken first = appState.getTaxCoreApiToken();

		// expired token: a new one is read over the card's PKI
		first.setExpiresAtDate(ZonedDateTime.now().minusMinutes(1));
		assertTrue(OnlineStatusNotifier.initializeSDC(appState));
		assertNotEquals(first.getToken(), appState.getTaxCoreApiToken().getToken());

		// TaxCore down (connection refused): no token, so VerifyPinController falls back to ../fs;
		// calls answer code 0 and, not being a lost internet, leave the flag as it was
		StubEnvironment.stopTaxCore();
		// The token is expired again so initializeSDC has to contact the stopped server, and it
		// returns false.
		appState.getTaxCoreApiToken().setExpiresAtDate(ZonedDateTime.now().minusMinutes(1));
		assertFalse(OnlineStatusNotifier.initializeSDC(appState));
		// Loads the configuration stored on disk earlier, just as the offline path does.
		assertTrue(FsUtil.initializeSdcFromFs(appState));
		assertEquals(0, TaxApiClient.getInstance().notifyOnlineStatus(true, first.getToken(), appState).getCode());
		assertTrue(appState.isInternetAvailable());

		// internet lost (host not found) and found again: flag flips, the window is told each time
		AtomicInteger updates = new AtomicInteger();
		EventManager.EventListener listener = new EventManager.EventListener() {
			@Override
			public void onSystemEvent(SystemEvent event) {
				if (SystemEventType.UpdateUI == event.getSystemEventType()) {
					updates.incrementAndGet();
				}
			}

			@Override
			public void onNotification(NotificationSeverity severity, String message) {
			}
		};
		EventManager.getInstance().addListener(listener);
		// The original URL is saved so that the finally block can restore it for later tests.
		String baseUrl = TaxApiClient.getInstance().getTaxApiBaseUrl();
		try {
			// The .invalid domain never resolves, so the request fails as host-not-found, which
			// counts as lost internet.
			TaxApiClient.getInstance().setTaxApiBaseUrl("https://taxcore.invalid");
			assertEquals(0, TaxApiClient.getInstance().getEnvironments(appState).getCode());
			assertFalse(appState.isInternetAvailable());
			// One UpdateUI event for the change from true to false.
			assertEquals(1, updates.get());
			TaxApiClient.getInstance().setTaxApiBaseUrl(baseUrl);
			// The server was stopped above, so it must be running again before the next call can
			// succeed.
			StubEnvironment.startTaxCore();
			assertEquals(200, TaxApiClient.getInstance().getEnvironments(appState).getCode());
			assertTrue(appState.isInternetAvailable());
			// A second event for the change back to true.
			assertEquals(2, updates.get());
		} finally {
			// Restored even when an assertion fails, so the shared TaxApiClient and EventManager
			// do not affect other tests.
			TaxApiClient.getInstance().setTaxApiBaseUrl(baseUrl);
			EventManager.getInstance().removeListener(listener);
		}
	}
}
